/*
 * Gson reads only these five keys and ignores the rest of the body; with no setters, a User stays
 * as parsed.
 */
package com.garratix.rn.home.bean;

/**
 * The signed-in user, parsed from the whole user/self response body.
 */
public class User {
    private String _id;
    private String nickname;
    private String username;
    private String desc;
    private String avatar;

    public String get_id() {
        return _id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUsername() {
        return username;
    }

    public String getDesc() {
        return desc;
    }

    public String getAvatar() {
        return avatar;
    }
}
