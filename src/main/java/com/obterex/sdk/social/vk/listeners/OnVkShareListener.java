/*
 * Callback for sharing: subclasses must handle a string result and an error, while onProgress does
 * nothing unless overridden.
 */
package com.obterex.sdk.social.vk.listeners;

import com.obterex.sdk.ObterexError;

public abstract class OnVkShareListener {

    public abstract void onSuccess(String shareResults);

    public abstract void onError(ObterexError error);

    public void onProgress() {}
}
