/*
 * Extends Volley's StringRequest to send a given parameter map as the form body and to set a
 * single fixed timeout.
 */
package com.obterex.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A request whose answer is text, with its form parameters and a timeout.
 */
public class ObterexStringRequest extends StringRequest {

    private final Map<String, String> params;

    public ObterexStringRequest(int method, String url, Map<String, String> params,
                                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        // Zero retries: a request that runs past timeoutMillis fails once to the error listener
        // and is not resent; for example, 5000 gives one 5-second attempt.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
