package com.obterex.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A module of the SDK (account, payment, social), set up by ObterexSdk from its config section
 * and handed the game's lifecycle.
 */
public abstract class BaseModule {

    protected JSONObject moduleConfig;
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * A module that needs a logged-in user refuses ObterexSdk.callApi before login.
     */
    public boolean isUserLoginRequired() {
        return false;
    }

    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }
}
