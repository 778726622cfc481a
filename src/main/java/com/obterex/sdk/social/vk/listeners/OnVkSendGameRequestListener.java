/*
 * Callback for sending a game request: subclasses must handle a string result and an error, while
 * onProgress does nothing unless overridden.
 */
package com.obterex.sdk.social.vk.listeners;

import com.obterex.sdk.ObterexError;

public abstract class OnVkSendGameRequestListener {

    public abstract void onSuccess(String otherData);

    public abstract void onError(ObterexError error);

    public void onProgress() {}
}
