package com.obterex.sdk.bi;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends BI events as JSON to bi_endpoint of the SDK config; with no endpoint set, an event is only
 * logged.
 */
public class ObterexBi {

    private static final String LOG_TAG = ObterexBi.class.getSimpleName();

    private static final ObterexBi instance = new ObterexBi();

    public enum SDKLogLevel {
        error, info
    }

    private String endpoint;

    public static ObterexBi getInstance() {
        return instance;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void traceEvent(String event, JSONObject properties) {
        try {
            JSONObject record = new JSONObject();
            record.put("event", event);
            record.put("game_id", ContextUtils.getGameId());
            record.put("fpid", ContextUtils.getCurrentUser().getUid());
            record.put("ts", System.currentTimeMillis());
            record.put("properties", properties);
            send(LOG_TAG, endpoint, record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An "sdk_log" event with the level and the message.
     */
    public void traceSDKLogEvent(SDKLogLevel level, String message) {
        try {
            JSONObject log = new JSONObject();
            log.put("sdk_log_fpid", ContextUtils.getCurrentUser().getUid());
            log.put("sdk_log_message", message);
            log.put("log_level", level.name());
            traceEvent("sdk_log", log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the record to the endpoint, or only logs it when there is none. Shared with RUM.
     */
    public static void send(String tag, String endpoint, JSONObject record) {
        Log.i(tag, record.toString());
        if (endpoint != null) {
            NetworkUtils.add(new JsonObjectRequest(endpoint, record, null, null));
        }
    }
}
