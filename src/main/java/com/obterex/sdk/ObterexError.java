/*
 * Error values the SDK reports, each with a fixed numeric code grouped by area and an optional
 * extra text. fromCode maps a code back to its value, and toJsonString renders the code, name and
 * extra.
 */
package com.obterex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's errors. Each code is one of the SDK's error ids (the fp__error_NNNN resources); the
 * passport server answers with the same numbers.
 */
public enum ObterexError {
    // account
    UserNotLoggedIn(1101),
    InvalidSession(1102),
    SessionExpired(1103),
    FailedToConnectToAccountServer(1104),
    FailedToParseAccountResponse(1105),
    UnknownAccountType(1106),
    BadPlatformType(1107),
    EmailNotFound(1108),
    WrongPassword(1109),
    EmailAlreadyExists(1111),
    AccountBoundToOther(1112),
    FacebookAccountBoundToOther(1113),
    VkAccountBoundToOther(1114),
    WechatAccountBoundToOther(1115),
    GooglePlusAccountBoundToOther(1116),
    FailedToBindWithSocialID(1117),
    FailedChangePassword(1118),
    // social
    VkNotLoggedIn(2100),
    VkException(2101),
    VkUserCanceledAction(2102),
    WechatLoginFailed(2200),
    WechatUserCancel(2201),
    WechatGetUserDataFailed(2202),
    WechatNotInWhiteList(2203),
    // payment
    InitGoogleIabFailed(3000),
    GoogleIabFailedToBuy(3001),
    GoogleIabUserCanceled(3002),
    GoogleIabAlreadyOwned(3003),
    GoogleIabItemUnavailable(3100),
    GoogleIabFailedToConsume(3101),
    FailedToConnectPaymentServer(3102),
    UnsuccessfulPaymentResponsedata(3103),

    ErrorUnspecific(9999);

    /**
     * The codes above are distinct, so fromCode finds at most one match; a code with no value,
     * such as 1110, maps to ErrorUnspecific.
     */
    private final int code;
    /**
     * Held on the shared enum constant, so every holder of that constant sees the value last
     * passed to setExtra.
     */
    private String extra;

    ObterexError(int code) {
        this.code = code;
    }

    /**
     * Unknown codes give ErrorUnspecific.
     */
    public static ObterexError fromCode(int code) {
        // Linear scan over all values; for example, 3002 returns GoogleIabUserCanceled and 1234
        // falls through to ErrorUnspecific.
        for (ObterexError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return ErrorUnspecific;
    }

    public int getIntValue() {
        return code;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", name());
            // A null extra makes JSONObject.put remove the key, so an unset extra leaves no extra
            // field in the output.
            json.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
