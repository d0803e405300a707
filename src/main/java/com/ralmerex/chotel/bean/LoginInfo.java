/*
 * Only getters. success is kept as a String, so it must be compared as text rather than read as a
 * boolean.
 */
package com.ralmerex.chotel.bean;

/**
 * The token endpoint's reply; success is the text "true" when it worked. A member's token
 * carries the member's id, a client token none.
 */
public class LoginInfo {
    private String access_token;
    private String refresh_token;
    private String success;
    private String message;
    private String user_id;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getUser_id() {
        return user_id;
    }
}
