/*
 * Callback for the game-friends request: subclasses must handle a JSONArray result and an error,
 * while onProgress does nothing unless overridden.
 */
package com.obterex.sdk.social.vk.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

public abstract class OnVkGetGameFriendsListener {

    public abstract void onSuccess(JSONArray friendsInGame);

    public abstract void onError(ObterexError error);

    public void onProgress() {}
}
