/*
 * Builds a Volley POST request that sends a parameter map as the form body, optionally with an
 * Authorization header, and parses the reply body as a JSONObject. Volley reads getParams and
 * getHeaders when it sends the request and runs parseNetworkResponse on its worker thread. It then
 * passes the parsed object to deliverResponse, while a parse failure goes to the error listener as
 * a ParseError.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form POST whose answer is a JSON object.
 */
public class ObterexJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;

    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
        // Caching is off, so every call reaches the server and no stored reply is handed back.
        setShouldCache(false);
    }

    /**
     * Sent as the Authorization header.
     */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call; when auth is null it stays empty and no Authorization
        // header is sent.
        Map<String, String> headers = new HashMap<String, String>();
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and UTF-8 is used when none is
            // given; for example, "application/json; charset=ISO-8859-1" is decoded as Latin-1.
            String body = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            // A body that is not a JSON object, or an unknown charset, becomes a ParseError for
            // the error listener, and the success listener is not called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
