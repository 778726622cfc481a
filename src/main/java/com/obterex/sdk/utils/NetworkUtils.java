/*
 * Builds a single Volley queue lazily on the first add, from the current activity's application
 * context. The method is synchronized, so concurrent first calls build only one queue.
 */
package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley request queue.
 */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    public static synchronized <T> Request<T> add(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        return requestQueue.add(request);
    }
}
