/*
 * Thin wrappers over Android Base64 and URLDecoder.
 */
package com.cyvatix.idphoto.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 编码解码
 */
public class DMEncodeUtils {

    public static byte[] base64Decode(String input) {
        // Null or empty input yields an empty array instead of reaching the decoder.
        if (input == null || input.length() == 0)
            return new byte[0];

        return Base64.decode(input, Base64.NO_WRAP);
    }

    public static String urlDecode(String input) {
        try {
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 is unavailable, the text comes back undecoded.
            return input;
        }
    }
}
