/*
 * Sends passport account requests through Volley and reports each outcome to a caller's listener.
 * request first adds device, language and game fields to the caller's map, then picks the server
 * or client endpoint. It signs the final map with an HMAC over its key=value pairs and queues the
 * request. Both response callbacks notify the listener and record a monitoring trace that shares
 * one request ID and start timestamp. The caller's map is changed in place, so the caller sees the
 * added fields afterwards.
 */
package com.obterex.sdk.account;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    /**
     * onSuccess receives the "data" object of a response whose status is 1. onError receives a
     * mapped server error code, a parse failure or a connection failure.
     */
    public interface OnRequestListener {
        void onSuccess(JSONObject data);
        void onError(ObterexError error);
    }

    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    /**
     * Uses the client endpoint.
     */
    public static void request(Map<String, String> parameters, final OnRequestListener listener) {
        request(parameters, false, listener);
    }

    /**
     * The map must be mutable because buildBaseParameters writes into it. The listener must be
     * non-null because both callbacks call it without a check.
     */
    public static void request(Map<String, String> parameters, boolean serverApi, final OnRequestListener listener) {
        buildBaseParameters(parameters);

        String url = "";
        if (serverApi) {
            url = RuntimeConstantsUtils.getPassportServerEndpoint();
        } else {
            url = RuntimeConstantsUtils.getPassportClientEndpoint();
        }

        Log.i(LOG_TAG, "Request URL: " + url);
        Log.i(LOG_TAG, "Request parameters: " + parameters.keySet());

        // The trace service name comes from the "method" parameter and falls back to
        // "passport-request" when that parameter is absent.
        String rumServiceName = parameters.containsKey("method")? parameters.get("method"): "passport-request";
        String rumSourceName = "sdk";
        String rumServiceUrl = url;
        String rumTargetUserId = parameters.containsKey("fpid")? parameters.get("fpid"): "";

        // the same request ID is used for both the success and the failure trace
        String rumRequestId = UUID.randomUUID().toString();

        // The start time is captured before the request is queued. Both callbacks measure latency
        // from it and cast the result to int.
        final long rumRequestTs = System.currentTimeMillis();

        ObterexJsonRequest request = new ObterexJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                final long rumResponseTs = System.currentTimeMillis();
                final int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
               Log.i(LOG_TAG,"account Request waste time:" + rumRequestLatency);
                try {

                    // A status of 1 means success. Any other status reads the "error" code
                    // instead. A missing "status", "data" or "error" key throws JSONException,
                    // which ends in the parse-failure error.
                    if (response.getInt("status") == 1) {
                        Log.i(LOG_TAG, "json request callback response = " + response.toString());
                        listener.onSuccess(response.getJSONObject("data"));
                    } else {
                        int errorCode = response.getInt("error");
                        listener.onError(ObterexError.fromCode(errorCode));
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                "[sdk-account][RequestHelper] passport onResponse error = " + ObterexError.fromCode(errorCode).toJsonString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(ObterexError.FailedToParseAccountResponse);
                } finally {
                    // The finally block also runs after a parse failure, so the trace records
                    // "success" whenever the server answered. The size is the count of top-level
                    // JSON keys, not bytes.
                    int rumResponseSize = response.length();

                    ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, "success",
                            rumRequestLatency, 0, rumResponseSize, rumTargetUserId,
                            rumRequestId, rumSourceName, rumRequestTs, rumResponseTs);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Every Volley error, whatever its cause, maps to the same connection
                        // failure.
                        listener.onError(ObterexError.FailedToConnectToAccountServer);
                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                "[sdk-account][RequestHelper] passport onErrorResponse VolleyError = " + error.toString());

                        // to trace error responses
                        String rumActionResult = "failure";
                        int rumResponseSize = 0;
                        long rumResponseTs = System.currentTimeMillis();
                        int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);

                        ObterexRum.getInstance().traceServiceMonitoring(rumServiceName, rumServiceUrl, rumActionResult,
                                rumRequestLatency, 0, rumResponseSize, rumTargetUserId,
                                rumRequestId, rumSourceName, rumRequestTs, rumResponseTs);

                    }
                });

        Log.e(LOG_TAG, "makeSignatureV3(parameters):"+makeSignatureV3(parameters));

        // The signature covers the map entries present at this point. Any entry added after this
        // line would not be covered by it.
        request.setAuth(makeSignatureV3(parameters));
        NetworkUtils.add(request);
    }

    /**
     * "l" is set only when absent. "imei" is set when a device ID exists. "android_id" and
     * "origin_guid" are set only when an Android ID is known. "game_id" always overwrites any
     * existing value.
     */
    private static void buildBaseParameters(Map<String, String> parameters) {
        Context context = ContextUtils.getCurrentActivity();

        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        String imei = DeviceUtils.getDeviceId(context);
        if (imei != null) {
            parameters.put("imei", imei);
        }

        String androidId = DeviceUtils.getAndroidId(context);
        String macAddr = DeviceUtils.getMacAddress(context);

        if (androidId != null) {
            // The device string is the Android ID with the MAC appended when one exists. For
            // example, an ID "abc" and a MAC "m1" give MD5 of "abcm1" as origin_guid.
            String deviceId = androidId;
            if (macAddr != null) {
                deviceId += macAddr;
            }
            parameters.put("android_id", androidId);
            if (deviceId != null)
                parameters.put("origin_guid", DeviceUtils.md5(deviceId));

            // guid is added only for express_signin, and it is derived from the same concatenated
            // device string.
            if ("express_signin".equals(parameters.get("method")))
            {
                parameters.put("guid", LocalStorageUtils.retrieveOrCreateGuid(deviceId));
            }
        }

        parameters.put("game_id", ContextUtils.getGameId());

        // When the flag is off, the key is left out entirely rather than sent as "false".
        if (ObterexSdk.accountSessionRefreshable) {
            parameters.put("session_refreshable", "true");
        }
    }

    /**
     * Joins the entries as raw key=value pairs separated by "&", in the map's iteration order and
     * without URL encoding. For example, a=1 and b=2 give "a=1&b=2". That string is HMAC-SHA256
     * keyed with the game key, and the header takes the form "FP <gameId>:<hmac>". The method
     * returns null if the algorithm or key is rejected.
     */
    private static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry: parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }

        String signature = null;
        try {
            String hmac = DeviceUtils.encryptHmacSha256(sb.toString(), ContextUtils.getGameKey());
            signature = String.format("FP %s:%s", ContextUtils.getGameId(), hmac);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Builds the same "&"-joined key=value string as the signature, but with each key and value
     * URL-encoded as UTF-8. It follows the map's iteration order.
     */
    private static String getQuery(Map<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        Log.e(LOG_TAG, "httpurlConnection request params:" + params.keySet());
        return result.toString();
    }
}
