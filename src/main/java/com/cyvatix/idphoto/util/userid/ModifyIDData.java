/*
 * Gson parses the ID-change reply into this: a success flag and the replacement ID.
 */
package com.cyvatix.idphoto.util.userid;

public class ModifyIDData {
    public boolean success;
    public String newdevice;
}
