/*
 * Gson parses the email lookup reply into this: a success flag and a uid.
 */
package com.cyvatix.idphoto.util.userid;

public class TempUserIDData {
    public boolean success;
    public String uid;
}
