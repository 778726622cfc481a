/*
 * Builds one flat JSON record for each monitored service call and passes it to ObterexBi.send,
 * together with the endpoint held by the one shared instance. The endpoint is whatever setEndpoint
 * last stored, so a trace made before that call goes out with a null endpoint. The game id is read
 * from ContextUtils on every call rather than kept here.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends service-monitoring records as JSON to rum_endpoint of the SDK config; with no endpoint
 * set, a record is only logged.
 */
public class ObterexRum {

    private static final String LOG_TAG = ObterexRum.class.getSimpleName();

    /**
     * Created eagerly and shared by every caller, so one setEndpoint call changes the target of
     * all later traces.
     */
    private static final ObterexRum instance = new ObterexRum();

    private String endpoint;

    public static ObterexRum getInstance() {
        return instance;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void traceServiceMonitoring(String service, String url, String result, int latency,
                                       int code, int size, String targetUser, String requestId,
                                       String source, long requestTs, long responseTs) {
        // JSONObject.put drops a key whose value is null, so a null targetUser or requestId leaves
        // that key out of the record. If building the record throws JSONException, the stack trace
        // is printed and no record is sent.
        try {
            JSONObject record = new JSONObject();
            record.put("game_id", ContextUtils.getGameId());
            record.put("service", service);
            record.put("url", url);
            record.put("result", result);
            record.put("latency", latency);
            record.put("code", code);
            record.put("size", size);
            record.put("target_user", targetUser);
            record.put("request_id", requestId);
            record.put("source", source);
            record.put("request_ts", requestTs);
            record.put("response_ts", responseTs);
            ObterexBi.send(LOG_TAG, endpoint, record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
