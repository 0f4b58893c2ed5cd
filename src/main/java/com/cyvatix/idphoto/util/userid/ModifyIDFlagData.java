/*
 * Gson parses the flag-query reply into this: a success flag and the flag string.
 */
package com.cyvatix.idphoto.util.userid;

public class ModifyIDFlagData {
    public boolean success;
    public String flag;
}
