package com.obterex.sdk;

import org.json.JSONObject;

/**
 * Receives the result of an asynchronous SDK call.
 */
public interface ObterexCallback {

    void onSuccess(JSONObject result);

    void onError(ObterexError error);
}
