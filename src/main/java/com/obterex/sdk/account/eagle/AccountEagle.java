package com.obterex.sdk.account.eagle;

import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.bi.ObterexBi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BI records of social sign-ins.
 */
public class AccountEagle {

    /**
     * The account type and the platform's open id; the token itself is not recorded, only
     * whether there is one.
     */
    public static JSONObject authInfo(ObterexAccountType accountType, String openId, String token) {
        JSONObject info = new JSONObject();
        try {
            info.put("account_type", accountType.name());
            info.put("open_id", openId);
            info.put("has_token", token != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Sends the outcome of a social sign-in as the "social_auth" event.
     */
    public static void socialAuth(JSONObject authInfo, boolean success, int code, String msg) {
        try {
            authInfo.put("success", success);
            authInfo.put("code", code);
            authInfo.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ObterexBi.getInstance().traceEvent("social_auth", authInfo);
    }
}
