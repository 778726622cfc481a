/*
 * Builds a single payment module that reads a list of adapter names from JSON config, resolves a
 * helper class for each by reflection, initializes it with its own config object and keeps it in a
 * map. The config comes from the "payment" section of the SDK's default config string when that
 * section exists, and otherwise from the argument to initialize. After a successful initialize,
 * every lifecycle, activity-result and login callback is passed on to each stored helper. Before
 * that, or when no adapter is configured, the map is empty and these callbacks do nothing.
 */
package com.obterex.sdk.payment;

import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexPayment extends BaseModule {

    private static final String LOG_TAG = ObterexPayment.class.getSimpleName();

    /**
     * Created eagerly at class load; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final ObterexPayment instance = new ObterexPayment();

    /**
     * Keys are lowercased adapter names. A name listed twice reuses the same key, so the helper is
     * initialized twice and stored once. HashMap gives no fixed order, so callbacks reach helpers
     * in no set sequence.
     */
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<String, BasePaymentHelper>();

    public static ObterexPayment getInstance() {
        return instance;
    }

    private ObterexPayment() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // After one successful run, later calls return here, so a different config argument has no
        // effect.
        if (isModuleInitialized()) {
            return;
        }

        /* Use the payment section of the default SDK config when it is available,
        * instead of the config argument. */
        JSONObject defaultConfig = ObterexSdk.defaultConfigString != null ? new JSONObject(ObterexSdk.defaultConfigString) : null;
        if (defaultConfig != null && defaultConfig.has("payment")) {
            // Any exception, such as a missing "adapters" array or an unresolvable helper class,
            // stops the loop at that adapter and reaches the caller. Helpers already stored stay in
            // the map, but moduleInitialized stays false, so a later call runs the loop again.
            try {
                if (defaultConfig.has("payment")) {
                    JSONObject paymentDefaultConfig = defaultConfig.getJSONObject("payment");
                    JSONArray helpers = paymentDefaultConfig.getJSONArray("adapters");
                    for(int i=0; i<helpers.length(); ++i) {
                        // Lowercasing means an adapter listed as "Google" must have its settings
                        // under the key "google".
                        String helperName = helpers.getString(i).toLowerCase();
                        // An adapter with no matching config object is logged and skipped rather
                        // than aborting the rest of the list.
                        if (paymentDefaultConfig.has(helperName)) {

                            JSONObject helperConfig = paymentDefaultConfig.getJSONObject(helperName);
                            BasePaymentHelper helperInstance = getHelper(helperName);
                            helperInstance.initialize(helperConfig);
                            paymentHelpers.put(helperName, helperInstance);
                        } else {
                            Log.e(LOG_TAG, "Payment adapter config error, please check !!!");
                        }
                    }
                    Log.i(LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
                    // The stored module config is the payment section, not the argument that was
                    // passed in.
                    moduleConfig = paymentDefaultConfig;
                    moduleInitialized = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            try {
                // A null config throws NullPointerException here, which the catch below prints and
                // rethrows.
                JSONArray helpers = config.getJSONArray("adapters");
                for(int i=0; i<helpers.length(); ++i) {
                    String helperName = helpers.getString(i).toLowerCase();
                    if (config.has(helperName)) {

                        JSONObject helperConfig = config.getJSONObject(helperName);
                        BasePaymentHelper helperInstance = getHelper(helperName);
                        helperInstance.initialize(helperConfig);
                        paymentHelpers.put(helperName, helperInstance);
                    } else {
                        Log.e(LOG_TAG, "Payment adapter config error, please check !!!");
                    }
                }
                Log.i(LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
                moduleConfig = config;
                moduleInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    // Resolves e.g. "google" to com.obterex.sdk.payment.google.ObterexGoogleHelper.getInstance()
    private BasePaymentHelper getHelper(String helperName)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        // Only the first letter is upper-cased, so "paypal" resolves to
        // com.obterex.sdk.payment.paypal.ObterexPaypalHelper.
        String className = String.format(
                "com.obterex.sdk.payment.%s.Obterex%c%sHelper",
                helperName,
                Character.toUpperCase(helperName.charAt(0)), helperName.substring(1)
        );
        // If the static getInstance returns an object that is not a BasePaymentHelper, this cast
        // throws ClassCastException.
        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onDestroy() {
        // Helpers stay in the map after being destroyed, so later callbacks still reach them.
        for(String key: paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = paymentHelpers.get(key);
            paymentHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every helper receives every activity result whatever the requestCode, so each helper has
        // to ignore codes it did not start.
        for(String key: paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = paymentHelpers.get(key);
            paymentHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        // The same uid is passed to each helper, including any whose initialize call failed part
        // way.
        for(String key: paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = paymentHelpers.get(key);
            paymentHelper.onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        for(String key: paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = paymentHelpers.get(key);
            paymentHelper.onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for(String key: paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = paymentHelpers.get(key);
            paymentHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        for(String key: paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = paymentHelpers.get(key);
            paymentHelper.onResume();
        }
    }
}
