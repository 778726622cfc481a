package com.obterex.gog.cn;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands WeChat results to the game's Unity player. UnityPlayer is in the game's Unity jar, which
 * is not on the SDK's class path, so it is called by reflection.
 */
public class WechatFacade {

    private static final String LOG_TAG = WechatFacade.class.getSimpleName();
    private static final String UNITY_OBJECT = "WechatFacade";
    private static final String UNITY_METHOD = "OnPaymentResult";

    /**
     * Sends {"success", "extData", and each entry of the result} as JSON.
     */
    public static void NotifyPaymentResultToUnity(boolean success, HashMap<String, String> result, String extData) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", success);
            json.put("extData", extData);
            for (Map.Entry<String, String> entry : result.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, UNITY_OBJECT, UNITY_METHOD, json.toString());
        } catch (JSONException | ReflectiveOperationException e) {
            Log.e(LOG_TAG, "Failed to notify Unity of the payment result", e);
        }
    }
}
