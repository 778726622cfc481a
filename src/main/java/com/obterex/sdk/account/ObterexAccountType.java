/*
 * Each account type carries a login group, whose api string is sent as the request method when
 * refreshing a session, plus a short platform code. fromString turns text back into a type,
 * accepting both full names and the two-letter codes.
 */
package com.obterex.sdk.account;

import android.util.Log;

public enum ObterexAccountType {
    Express(Group.Express),
    Email(Group.Email),
    Mobile(Group.Mobile),
    Facebook(Group.Social, "fb"),
    VK(Group.Social, "vk"),
    WeChat(Group.Social, "wx"),
    GooglePlus(Group.Social, "gp");

    /**
     * Types without their own code get "fp", so getSocialPlatform never returns null.
     */
    ObterexAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    ObterexAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return group;
    }

    public String getApi() {
        return group.api;
    }

    /**
     * Returns the enum name, such as "VK", not the short code; the session code sends this as the
     * social_type bundle entry.
     */
    public String getSocialType() {
        if (group.equals(Group.Social)) {
            return name();
        }

        return null;
    }

    public String getSocialPlatform() {
        return platform;
    }

    /**
     * Matching is done on the lower-cased text, so "FB", "fb" and "Facebook" all give Facebook.
     * Null and unrecognised text both return null, but only null logs a warning.
     */
    public static ObterexAccountType fromString(String str)
    {
        if (str == null)
        {
            Log.w("ObterexAccountType", "DebugAccountType " +
                    "ObterexAccountType fromString name = null");
            return null;
        }

        switch (str.toLowerCase())
        {
            case "express":
                return Express;
            case "email":
                return Email;
            case "mobile":
                return Mobile;
            case "facebook":
            case "fb":
                return Facebook;
            case "vk":
                return VK;
            case "wechat":
            case "wx":
                return WeChat;
            case "googleplus":
            case "gp":
                return GooglePlus;
            default:
                return null;
        }
    }

    private final String platform;
    private final Group group;

    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Mobile("todo"),
        Social("login_with_sns");

        private final String api;

        Group(String api) {
            this.api = api;
        }

    }


}
