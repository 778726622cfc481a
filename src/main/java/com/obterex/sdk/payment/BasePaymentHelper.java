/*
 * Abstract base for a payment channel: subclasses must implement initialize and canMakePurchases,
 * and may override the lifecycle and login hooks, which do nothing here.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A payment channel, loaded by ObterexPayment from the config's adapters.
 */
public abstract class BasePaymentHelper {

    protected JSONObject helperConfig;
    /**
     * Starts false and nothing here sets it, so isHelperInitialized reports true only after a
     * subclass sets it.
     */
    protected boolean helperInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract boolean canMakePurchases();

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
