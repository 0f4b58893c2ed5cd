/*
 * Serialises any object to JSON through one shared Gson instance.
 */
package com.cyvatix.idphoto.util;

import com.google.gson.Gson;

public class DMGsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
