/*
 * Callback for the user-data request: subclasses must handle a SocialUser result and an error,
 * while onProgress does nothing unless overridden.
 */
package com.obterex.sdk.social.vk.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

public abstract class OnVkGetUserDataListener {

    public abstract void onSuccess(SocialUser user);

    public abstract void onError(ObterexError error);

    public void onProgress() {}
}
