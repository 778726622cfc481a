package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides social network capability
 */
public class ObterexSocial extends BaseModule {

    private static final String LOG_TAG = ObterexSocial.class.getSimpleName();

    private static final ObterexSocial instance = new ObterexSocial();

    private Map<String,BaseSocialHelper> socialHelpers = new HashMap<String, BaseSocialHelper>();

    /**
     * Get an instance of Obterex Social
     *
     * @return an instance of Obterex Social
     */
    public static ObterexSocial getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        if (!isModuleInitialized()) {
            // A social section in the default config string takes precedence, and the config
            // argument is then ignored entirely.
            JSONObject defaultConfig = ObterexSdk.defaultConfigString!=null ? new JSONObject(ObterexSdk.defaultConfigString) : null;
            if(defaultConfig!=null && defaultConfig.has("social")){
                try {
                    if(defaultConfig.has("social")){
                        JSONObject socialDefaultConfig=defaultConfig.getJSONObject("social");
                        JSONArray helpers = socialDefaultConfig.getJSONArray("adapters");
                        for (int i = 0; i < helpers.length(); i++) {
                            // Helper names are lowercased so map keys match the lowercased
                            // social_type used by login, logout and isUserLoggedIn.
                            String helperName = helpers.getString(i).toLowerCase();
                            JSONObject helperConfig = socialDefaultConfig.getJSONObject(helperName);
                            BaseSocialHelper helperInstance = getHelper(helperName);
                            helperInstance.initialize(helperConfig);
                            socialHelpers.put(helperName, helperInstance);
                        }
                        Log.i(LOG_TAG, "socialDefaultConfig Enabled helpers: " + socialHelpers.keySet());
                        moduleConfig=socialDefaultConfig;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    throw e;
                }
            }else{
                // In both paths, exceptions propagate and moduleInitialized stays false. Helpers
                // already added remain in the map.
                JSONArray helpers = config.getJSONArray("adapters");
                for (int i = 0; i < helpers.length(); i++) {
                    String helperName = helpers.getString(i).toLowerCase();
                    JSONObject helperConfig = config.getJSONObject(helperName);
                    BaseSocialHelper helperInstance = getHelper(helperName);
                    helperInstance.initialize(helperConfig);
                    socialHelpers.put(helperName, helperInstance);
                }
                Log.i(LOG_TAG, "Enabled helpers: " + socialHelpers.keySet());
                moduleConfig=config;
            }
            // Reached only when no exception escaped, so a second call after success is a no-op.
            moduleInitialized = true;
        }
    }



    @Override
    public boolean isHelperEnabled(String helperName) {
        // A helper counts as enabled only if it was registered and reports itself initialized.
        return isModuleInitialized() &&
                socialHelpers.containsKey(helperName) &&
                socialHelpers.get(helperName).isHelperInitialized();
    }

    /**
     * Login to social network.
     *
     * <p>
     *     <ul>
     *         <li>social_type: Type of social network</li>
     *     </ul>
     * </p>
     *
     * @param params parameters to be passed in to identify which user to login.
     * @param callback callback to listen for logged in user.
     */
    public void login(Bundle params, ObterexCallback callback) {
        // A missing social_type, or one with no registered helper, ends in a NullPointerException.
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        helper.login(callback);
    }

    /**
     * Logout from social network
     * <p>
     *     <ul>
     *         <li>social_type: Type of social network</li>
     *     </ul>
     * </p>
     *
     * @param params parameters to be passed in to identify which user to logout.
     */
    public void logout(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        helper.logout();
    }

    /**
     * Check if the user is logged in.
     * <p>
     *     <ul>
     *         <li>social_type: Type of social network</li>
     *     </ul>
     * </p>
     *
     * @param params parameters to be passed in to identify which user to check.
     * @return true if user is logged in
     */
    public boolean isUserLoggedIn(Bundle params){
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        return helper.isUserLoggedIn();
    }

    private BaseSocialHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        // Builds the helper class name from the lowercased name, so "facebook" becomes
        // com.obterex.sdk.social.facebook.ObterexFacebookHelper. An empty name throws at
        // charAt(0).
        String className = String.format("com.obterex.sdk.social.%s.Obterex%c%sHelper",
                helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onResume() {
        // HashMap iteration order is unspecified, so helpers receive lifecycle callbacks in no
        // fixed order.
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (String key: socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            helper.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
