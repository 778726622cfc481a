/*
 * Holds the SDK's global settings and its registered modules, all as static state. initialize
 * copies the config's plain values into static fields and helper classes. It then loads a module
 * class by name for each object-valued section, through that class's static getInstance, and
 * initializes it with the section. Lifecycle calls, login and logout are fanned out to the modules
 * in registration order. callApi dispatches a "Module.method" string to a public method of a
 * registered module by reflection.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.Version;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start. The game calls initialize() in its activity's onCreate and forwards the
 * activity's lifecycle; each config section present ("account", "payment", "social") names a
 * module, which is set up with that section and handed the lifecycle.
 */
public class ObterexSdk {

    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();

    /** The time in seconds when the SDK was started from its config. */
    public static long configServerTs;
    /** account_cache_timeout of the config, in seconds. */
    public static long accountCacheTimeout;
    public static boolean accountSessionRefreshable;
    /** The SDK config as given to initialize. */
    public static String defaultConfigString;
    public static String paymentServerEndpoint;

    private static String packageChannel;

    /**
     * Keyed by lower-cased section name; insertion order fixes the order in which modules receive
     * lifecycle and login calls.
     */
    private static final Map<String, BaseModule> modules = new LinkedHashMap<String, BaseModule>();

    public static void initialize(Activity activity, String config) throws JSONException {
        // Set before the config is parsed, so a malformed config still leaves the activity and
        // storage context in place.
        ContextUtils.setCurrentActivity(activity);
        LocalStorageUtils.setContext(activity.getApplicationContext());

        JSONObject sdkConfig = new JSONObject(config);
        defaultConfigString = config;
        // Taken from the device clock in whole seconds when initialize runs.
        configServerTs = System.currentTimeMillis() / 1000L;
        // Missing keys fall back to 0 seconds, false and null respectively.
        accountCacheTimeout = sdkConfig.optLong("account_cache_timeout", 0);
        accountSessionRefreshable = sdkConfig.optBoolean("account_session_refreshable", false);
        paymentServerEndpoint = sdkConfig.optString("payment_server_endpoint", null);
        packageChannel = sdkConfig.optString("package_channel", null);
        ContextUtils.setGame(sdkConfig.optString("game_id", null), sdkConfig.optString("game_key", null));
        RuntimeConstantsUtils.setPassportEndpoints(sdkConfig.optString("passport_client_endpoint", null),
                sdkConfig.optString("passport_server_endpoint", null));
        ObterexBi.getInstance().setEndpoint(sdkConfig.optString("bi_endpoint", null));
        ObterexRum.getInstance().setEndpoint(sdkConfig.optString("rum_endpoint", null));
        Version.print();

        Iterator<String> keys = sdkConfig.keys();
        while (keys.hasNext()) {
            String name = keys.next().toLowerCase();
            JSONObject section = sdkConfig.optJSONObject(name);
            // Skips values that are not JSON objects, such as game_id or the numeric timeout. Also
            // skips sections whose module is already registered, so a second initialize leaves
            // existing modules as they were.
            if (section == null || modules.containsKey(name)) {
                continue;
            }
            // e.g. "account" -> com.obterex.sdk.account.ObterexAccount.getInstance()
            String className = String.format("com.obterex.sdk.%s.Obterex%c%s",
                    name, Character.toUpperCase(name.charAt(0)), name.substring(1));
            // A missing class or a failing initialize is logged and that section is skipped; the
            // loop goes on with the remaining sections.
            try {
                BaseModule module = (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
                module.initialize(section);
                // Registered only after initialize returns without throwing, so callApi and
                // lifecycle calls never reach a module whose initialize failed.
                modules.put(name, module);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to set up module " + name, e);
            }
        }
        Log.i(LOG_TAG, "Enabled modules: " + modules.keySet());
    }

    /**
     * Calls "Module.method" with the params and the callback, e.g. "Social.login".
     */
    public static void callApi(String api, Bundle params, ObterexCallback callback) {
        // Every runtime failure of the dispatch is turned into ErrorUnspecific on the callback,
        // including an unknown module, an unmet login requirement or an exception from the method
        // itself. The callback must not be null.
        try {
            callApi(api, new Class[]{Bundle.class, ObterexCallback.class}, params, callback);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "callApi " + api + " failed", e);
            callback.onError(ObterexError.ErrorUnspecific);
        }
    }

    /**
     * Calls "Module.method" with the given parameter types and returns its result. An unknown
     * module or method, or a module that needs a logged-in user before login, throws.
     */
    public static Object callApi(String api, Class[] types, Object... args) {
        // For "Social.login" this gives module "social" and method "login". A string with no dot
        // fails at the method look-up and is wrapped like any other failure.
        String[] parts = api.split("\\.");
        BaseModule module = modules.get(parts[0].toLowerCase());
        if (module == null) {
            throw new IllegalStateException("Module not enabled: " + parts[0]);
        }
        // Logged in means the current user's uid is non-null, as set by logUserLogin and cleared
        // by logUserLogout.
        if (module.isUserLoginRequired() && ContextUtils.getCurrentUser().getUid() == null) {
            throw new IllegalStateException(ObterexError.UserNotLoggedIn.toJsonString());
        }
        try {
            // getMethod finds only public methods whose parameter types match the given types
            // exactly.
            Method method = module.getClass().getMethod(parts[1], types);
            return method.invoke(module, args);
        } catch (Exception e) {
            // Wraps look-up failures and, through InvocationTargetException, exceptions thrown by
            // the called method.
            throw new IllegalStateException("callApi " + api + " failed", e);
        }
    }

    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        BaseModule module = modules.get(moduleName.toLowerCase());
        return module != null && module.isHelperEnabled(helperName);
    }

    public static String getPackageChannel() {
        return packageChannel;
    }

    public static void logUserLogin(String fpid) {
        // The uid is set before modules are told, so a module can already pass callApi's login
        // check from within onUserLogin.
        ContextUtils.getCurrentUser().setUid(fpid);
        for (BaseModule module : modules.values()) {
            module.onUserLogin(fpid);
        }
        traceUserEvent("user_login", fpid);
    }

    public static void logUserLogout() {
        // Read before clearing so that the user_logout event still carries the leaving user's
        // fpid.
        String fpid = ContextUtils.getCurrentUser().getUid();
        ContextUtils.getCurrentUser().setUid(null);
        for (BaseModule module : modules.values()) {
            module.onUserLogout();
        }
        traceUserEvent("user_logout", fpid);
    }

    public static void logNewUser(String fpid) {
        traceUserEvent("new_user", fpid);
    }

    public static void logPayment(String sku, String orderId, String throughCargo, JSONObject data) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("product_id", sku);
            properties.put("order_id", orderId);
            properties.put("through_cargo", throughCargo);
            properties.put("data", data);
            ObterexBi.getInstance().traceEvent("payment", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void traceUserEvent(String event, String fpid) {
        try {
            ObterexBi.getInstance().traceEvent(event, new JSONObject().put("fpid", fpid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onPause() {
        // Each lifecycle call reaches the modules in registration order.
        for (BaseModule module : modules.values()) {
            module.onPause();
        }
    }

    public static void onResume() {
        for (BaseModule module : modules.values()) {
            module.onResume();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (BaseModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public static void onDestroy() {
        for (BaseModule module : modules.values()) {
            module.onDestroy();
        }
    }
}
