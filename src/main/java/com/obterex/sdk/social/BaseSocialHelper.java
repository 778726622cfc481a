/*
 * Base type for one social platform adapter. Subclasses supply initialize, login, logout, the
 * logged-in check and the platform name. The initialized flag and the lifecycle hooks for resume,
 * destroy and activity results live here; the hooks default to doing nothing, so a subclass
 * overrides only the ones its platform needs.
 */
package com.obterex.sdk.social;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * A social platform, loaded by ObterexSocial from the config's adapters.
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;
    /**
     * Only setInitialized changes this flag, and initialize is abstract here, so a successful
     * initialize has to be followed by setInitialized(true).
     */
    protected boolean helperInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public void setInitialized(boolean initialized) {
        this.helperInitialized = initialized;
    }

    /**
     * The callback gets the user's SocialUser JSON, or the error.
     */
    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    /**
     * Uses the concrete subclass's simple name, so each adapter class gets its own name without
     * overriding this method.
     */
    public String getHelperName() {
        return getClass().getSimpleName();
    }

    public abstract String getPlatformName();

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
