/*
 * Holds the SDK's single login session and moves it through the Closed, Opened and Active states,
 * reporting each outcome to ObterexAccount. The static initializer restores a stored copy as
 * Closed. open() then checks the cached key, using its local expiry and optionally a server
 * check_session call, and leaves the session Opened or Active. authenticate() logs in, or binds a
 * second account when already Active. unbind() removes a bound email or social account, and
 * refreshSession() logs in again with the stored credentials. Successful server responses end in
 * save(), which writes the whole object to local storage only while Active.
 */
package com.obterex.sdk.account;

import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSession implements Serializable {
    /**
     * Java serialization rejects a stored object whose class has a different serialVersionUID, so
     * changing this value makes copies written by save() unreadable.
     */
    private static final long serialVersionUID = 5549139487452678817L;

    private static final String LOG_TAG = ObterexSession.class.getSimpleName();
    private static final String KEY_SESSION = "session";
    private static final String KEY_UID_CREATE_TS = "created_ts";

    private static final String KEY_FIRST_LOGIN_MILLIS = "first_login_millis";
    private static final String KEY_IS_NEW_USER = "is_new";
    /**
     * The one shared session; only the static initializer assigns it, and the callbacks below
     * write through it.
     */
    private static ObterexSession instance;

    private boolean isFromCache = false;
    /**
     * Closed until open(), a logout or a successful login moves it on; authenticate and unbind
     * refuse to run while Closed.
     */
    public State state = State.Closed;
    private String fpid;
    private String sessionKey;
    /**
     * Expiry in epoch seconds, set to now/1000 plus the server's expire_in or session_expire_in
     * value.
     */
    private long expireOn;
    private String email;
    private ObterexAccountType accountType;
    private String snsPlatform;
    private String snsId;
    private String snsName;
    private String snsAccessToken;

    /**
     * Epoch milliseconds of the first Active save, loaded from its own storage key; 0 means none
     * has been recorded.
     */
    private long firstLoginMillis;

    // Restore the cached session, if any; a restored session starts closed
    static {
        instance = (ObterexSession) LocalStorageUtils.readObject(KEY_SESSION);
        if (instance == null) {
            instance = new ObterexSession();
        } else {
            instance.setFromCache(true);
            // Forcing Closed means a restored session must go through open() before authenticate
            // or unbind will run.
            instance.setState(State.Closed);
        }
    }

    /**
     * Private, so the static initializer is the only place a session is created.
     */
    private ObterexSession() {

    }

    public static ObterexSession getInstance() {
        return instance;
    }

    /**
     * Only an Active session is written, and Opened or Closed sessions leave the stored copy as it
     * was. The first successful save also records the first-login time, before the session is
     * written, so the stored copy holds it.
     */
    public void save() {
        if (isActive()) {
            saveFirstLoginIfNeeded();
            LocalStorageUtils.writeObject(KEY_SESSION, this);
            Log.i(LOG_TAG, "[ObterexSession] save session to local, fpid = " + fpid);
        }
    }

    /**
     * Drops the session's data and its stored copy.
     */
    protected void clear() {
        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        // state and firstLoginMillis are not touched: callers set state themselves, and the
        // first-login time lives under a separate key, so it outlives the wipe.
        LocalStorageUtils.wipe(KEY_SESSION);
    }

    /**
     * After this, authenticate and unbind are refused until open() runs again.
     */
    public void close() {
        state = State.Closed;
        clear();
    }

    public void logout(){
        deactive();
        Log.i(LOG_TAG, "[ObterexSession] logout session, fpid = " + fpid);
        ObterexAccount.getInstance().onLogout();
    }

    /**
     * Used by logout(); a social session also logs out of its platform first.
     */
    public void deactive() {
        // Log out of the social platform if needed
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }

        // Mark the session inactive and clear the cache
        state = State.Opened;
        clear();
    }

    public void open() {
        // A fresh or cleared session has no fpid or key; it is reported as not opened and keeps
        // state Opened.
        if (null != this.fpid && null != this.sessionKey) {
            Calendar calendar = Calendar.getInstance();
            // expireOn is in seconds and Calendar takes milliseconds, so 1,700,003,600 becomes
            // 1,700,003,600,000.
            calendar.setTimeInMillis(expireOn * 1000L);
            // The expiry must be strictly later than now; an expiry equal to the current time
            // counts as expired.
            if (calendar.after(Calendar.getInstance())) {
                if (ObterexAccount.getInstance().isEnableCheckSession()) {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("method", "check_session");
                    parameters.put("session_key", this.sessionKey);

                    // Until this callback runs, state keeps its earlier value, which is Closed for
                    // a restored session.
                    RequestHelper.request(parameters,true, new RequestHelper.OnRequestListener() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                // The server must return the same fpid. A missing or different
                                // fpid is treated as an invalid session, and both the data and the
                                // stored copy are wiped.
                                if (jsonObject.has("fpid") && fpid.equals(jsonObject.getString("fpid"))) {
                                    // expire_in counts seconds from now: at 1,700,000,000 s with
                                    // expire_in 86,400, the new expiry is 1,700,086,400.
                                    expireOn = System.currentTimeMillis() / 1000L + jsonObject.getLong("expire_in");
                                    // If the session is via social platform: ensure token is still available
                                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("social_type", accountType.getSocialType());
                                        boolean isSocialLoggedIn = (Boolean)ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, bundle);
                                        if (isSocialLoggedIn) {
                                            state = State.Active;
                                            ObterexAccount.getInstance().onOpenSession(true);
                                        } else {
                                            // If the social token is gone and switching to a bound
                                            // account is enabled, the session stays Opened and the
                                            // app is asked to log in socially again, keeping the
                                            // cached data. Otherwise the problem is only logged
                                            // and the session goes Active.
                                            if (ObterexAccount.getInstance().isEnableSwitchToBoundAccount()) {
                                                state = State.Opened;
                                                ObterexAccount.getInstance().needSocialReLogin();
                                            } else {
                                                Log.e(LOG_TAG, "Social session expired");
                                                state = State.Active;
                                                ObterexAccount.getInstance().onOpenSession(true);
                                            }
                                        }
                                    } else {
                                        state = State.Active;
                                        ObterexAccount.getInstance().onOpenSession(true);
                                    }
                                } else {
                                    state = State.Opened;
                                    clear();
                                    ObterexAccount.getInstance().onOpenSession(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                state = State.Opened;
                                clear();
                                ObterexAccount.getInstance().onOpenSession(false);
                            }
                        }

                        @Override
                        public void onError(ObterexError error) {
                            // A request error keeps the data and the stored copy, unlike a
                            // mismatch or parse failure, so a later open() can try again.
                            state = State.Opened;
                            ObterexAccount.getInstance().onOpenSession(false);

                        }
                    });
                } else {
                    // With the server check turned off, the local expiry alone decides.
                    state = State.Active;
                    ObterexAccount.getInstance().onOpenSession(true);
                }

            } else {
                // An expired session keeps its data but is reported as not opened.
                state = State.Opened;
                ObterexAccount.getInstance().onOpenSession(false);
            }
        } else {
            state = State.Opened;
            ObterexAccount.getInstance().onOpenSession(false);
        }
    }

    /**
     * Repeats the login call named by the account type's api string, using the stored social or
     * email details. Only fpid and sessionKey are replaced; expireOn keeps its old value.
     */
    public void refreshSession(final OnRefreshSessionListener refreshSessionListener) {
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("method", accountType.getApi());

        // Express logins send the method alone; every other type also sends snsId as platform_id,
        // plus whichever optional fields are set.
        if (accountType != ObterexAccountType.Express)
        {
            loginParams.put("platform_id", snsId);

            if (email != null) {
                loginParams.put("platform_email", email);
            }

            if (snsName != null) {
                loginParams.put("platform_name", snsName);
            }

            if (snsAccessToken != null) {
                loginParams.put("access_token", snsAccessToken);
            }
        }

        Log.i(LOG_TAG, "[ObterexSession] refreshSession method = " + loginParams.get("method"));
        RequestHelper.request(loginParams, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    instance.fpid = jsonObject.getString("fpid");
                    instance.sessionKey = jsonObject.getString("session_key");
                    if (jsonObject.has("server_time")) {
                        // The server time is kept as text under "fp_session_ts"; authenticate and
                        // unbind store it the same way.
                        LocalStorageUtils.save("fp_session_ts", jsonObject.getString("server_time"));
                    }

                    // save() writes only when Active, so a refresh made while Opened changes the
                    // in-memory session only.
                    save();

                    // The listener gets exactly one result, and false covers both request errors
                    // and missing fields.
                    refreshSessionListener.refreshSessionFinish(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshSessionListener.refreshSessionFinish(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                refreshSessionListener.refreshSessionFinish(false);
            }
        });
    }

    /**
     * parameters is sent unchanged as the request. On success, unbinding an email clears it and
     * turns an Email session into Express. Unbinding a social account logs out of that platform,
     * drops all sns fields and turns the session into Express.
     */
    public void unbind(final ObterexAccountType unbindAccountType, final Map<String, String> parameters) {
        if (!isOpened()) {
            Log.e(LOG_TAG, "In authenticate(): session not opened.");
            ObterexAccount.getInstance().onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }

        RequestHelper.request(parameters,new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Whatever was unbound, the server's new fpid and key replace the old ones,
                    // and the session becomes Active and is saved.
                    if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                        if (instance.getAccountType().getGroup().equals(ObterexAccountType.Group.Email)) {
                            instance.setAccountType(ObterexAccountType.Express);
                        }
                        instance.email = null;
                    } else if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("social_type", unbindAccountType.getSocialType());
                        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                        instance.snsAccessToken = null;
                        instance.snsId = null;
                        instance.snsName = null;
                        instance.snsPlatform = null;

                        instance.setAccountType(ObterexAccountType.Express);
                    }

                    instance.fpid = jsonObject.getString("fpid");
                    instance.sessionKey = jsonObject.getString("session_key");
                    // Note the key is session_expire_in here, the same as in authenticate, while
                    // check_session uses expire_in.
                    instance.expireOn = System.currentTimeMillis() / 1000L + jsonObject.getLong("session_expire_in");
                    instance.state = State.Active;
                    if (jsonObject.has("server_time")) {
                        LocalStorageUtils.save("fp_session_ts", jsonObject.getString("server_time"));
                    }

                    save();

                    ObterexAccount.getInstance().onUnbindAccountSuccess(instance);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ObterexAccount.getInstance().onUnbindAccountError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                Log.i(LOG_TAG, "[ObterexSession] Unbind error = " + error.toString());

                // An invalid session triggers one refreshSession and then the whole unbind again
                // with the same parameters. If the refresh fails, the caller gets SessionExpired
                // instead of the original error.
                if (error == ObterexError.InvalidSession) {
                    refreshSession(new OnRefreshSessionListener() {
                        @Override
                        public void refreshSessionFinish(boolean success) {
                            if (success) {
                                unbind(unbindAccountType, parameters);
                            } else {
                                ObterexAccount.getInstance().onUnbindAccountError(ObterexError.SessionExpired);
                            }
                        }
                    });
                } else {
                    ObterexAccount.getInstance().onUnbindAccountError(error);
                }
            }
        });

    }

    /**
     * One call serves both login and binding. If the session was Active before the request, the
     * response is treated as a bind and reported through the bind callbacks; otherwise it is a
     * login.
     */
    public void authenticate(final ObterexAccountType accountType, final Map<String, String> parameters) {
        // A Closed session returns here without calling any ObterexAccount callback.
        if (!isOpened()) {
            Log.e(LOG_TAG, "In authenticate(): session not opened.");
            return;
        }

        // Captured before the request because the callback's clear() and the new fpid overwrite
        // both values.
        final boolean oldStateIsActive = isActive();
        final String oldFpid = this.fpid;

        RequestHelper.request( parameters, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Login succeeded.
                try {

                    if (oldStateIsActive) {
                        if (jsonObject.has("fpid")) {
                            // For binding: if the two accounts are the same, ignore the warning.
                            String newFpid = jsonObject.getString("fpid");
                            // When binding, a different fpid means the credential already belongs
                            // to another user. The current session is left untouched by returning
                            // before clear().
                            if (!oldFpid.equals(newFpid)) {
                                // Warn the user the account is bound to another uid
                                if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("social_type", accountType.getSocialType());
                                    ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                                }

                                String platformId = null;
                                if (parameters.containsKey("platform_id")) {
                                    platformId = parameters.get("platform_id");
                                }
                                ObterexError error;
                                // Only the four social types have their own error; Express, Email
                                // and Mobile get the generic AccountBoundToOther.
                                switch (accountType) {
                                    case Facebook: {
                                        error = ObterexError.FacebookAccountBoundToOther;
                                        break;
                                    }
                                    case VK: {
                                        error = ObterexError.VkAccountBoundToOther;
                                        break;
                                    }
                                    case WeChat: {
                                        error = ObterexError.WechatAccountBoundToOther;
                                        break;
                                    }
                                    case GooglePlus: {
                                        error = ObterexError.GooglePlusAccountBoundToOther;
                                        break;
                                    }
                                    default: {
                                        error = ObterexError.AccountBoundToOther;
                                        break;
                                    }
                                }
                                // The extra is null when the request had no platform_id, as in an
                                // email bind.
                                error.setExtra(platformId);
                                ObterexAccount.getInstance().onBindAccountError(error);
                                return;
                            }

                        }
                    }

                    // clear all data from the previous session
                    clear();

                    // userType stays null for Mobile, which matches no branch, and for Express
                    // logins without an email.
                    String userType = null;
                    instance.accountType = accountType;
                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        // Stores the enum name, such as "Facebook", not the short code from
                        // getSocialPlatform().
                        snsPlatform = accountType.name();
                        snsId = parameters.get("platform_id");
                        snsName = parameters.get("platform_name");
                        snsAccessToken = parameters.get("access_token");
                        email = parameters.get("platform_email");
                        userType = parameters.get("social_type");

                    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                        email = parameters.get("email");
                        userType = "email";

                    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Express)) {
                        // An Express login whose server account has a non-null email is recorded
                        // as an Email session.
                        if (jsonObject.has("email") && !jsonObject.isNull("email")) {
                            instance.accountType = ObterexAccountType.Email;
                            email = jsonObject.getString("email");
                            userType = "email";
                        }
                    }

                    instance.fpid = jsonObject.getString("fpid");
                    instance.sessionKey = jsonObject.getString("session_key");
                    instance.expireOn = System.currentTimeMillis() / 1000L + jsonObject.getLong("session_expire_in");
                    instance.state = State.Active;

                    if (jsonObject.has("server_time")) {
                        LocalStorageUtils.save("fp_session_ts", jsonObject.getString("server_time"));
                    }

                    // State is already Active, so this write happens, and the first save ever also
                    // records the first-login time.
                    save();

                    // A created_ts other than "0" updates the current user and stores it with the
                    // fpid, e.g. {"fpid":"a1","created_ts":1700000000} under the key "created_ts".
                    if (jsonObject.has(KEY_UID_CREATE_TS) && !"0".equals(jsonObject.getString(KEY_UID_CREATE_TS))) {
                        ContextUtils.getCurrentUser().update(userType, snsId, email, jsonObject.getString(KEY_UID_CREATE_TS));

                        JSONObject jo = new JSONObject();
                        jo.put("fpid", instance.fpid);
                        long createTimeStamp = Long.parseLong(jsonObject.getString(KEY_UID_CREATE_TS), 10);
                        jo.put("created_ts", createTimeStamp);
                        Log.i(LOG_TAG, "created_ts:" + jo);
                        LocalStorageUtils.save("created_ts", jo.toString());
                    } else {
                        Log.i(LOG_TAG, "ObterexSession fpid is not new user");
                    }

                    // Checked separately from created_ts: only an explicit is_new of true logs a
                    // new user.
                    if (jsonObject.has(KEY_IS_NEW_USER)) {
                        if (jsonObject.getBoolean(KEY_IS_NEW_USER)) {
                            ObterexSdk.logNewUser(jsonObject.getString("fpid"));
                        }
                    }

                    // The callback is chosen by the state captured before the request, not the
                    // current state, which is now Active.
                    if (!oldStateIsActive) {
                        ObterexAccount.getInstance().onLoginSuccess(instance);
                    } else {
                        ObterexAccount.getInstance().onBindAccountSuccess(instance);
                    }

                } catch (JSONException e) {
                    // A parse failure after clear() has already wiped the previous session's data.
                    e.printStackTrace();
                    if (!oldStateIsActive) {
                        // ObterexAccount's isSwitchAccountLogin flag sends login failures to the
                        // switch-account callback instead.
                        if(!ObterexAccount.getInstance().isSwitchAccountLogin) {
                            ObterexAccount.getInstance().onLoginError(ObterexError.FailedToParseAccountResponse);
                        }else{
                            ObterexAccount.getInstance().onSwitchAccountError(ObterexError.FailedToParseAccountResponse);
                        }
                    } else {
                        ObterexAccount.getInstance().onBindAccountError(ObterexError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                // Login failed.
                if (!oldStateIsActive) {
                    if(!ObterexAccount.getInstance().isSwitchAccountLogin) {
                        ObterexAccount.getInstance().onLoginError(error);
                    }else{
                        ObterexAccount.getInstance().onSwitchAccountError(error);
                    }
                } else {
                    ObterexAccount.getInstance().onBindAccountError(error);
                }
            }
        });

    }

    /**
     * Called only from save(); a stored value of 0, or nothing stored, is replaced by the current
     * time in milliseconds.
     */
    private void saveFirstLoginIfNeeded() {
        if (isActive()) { //Check the session is active
            firstLoginMillis = LocalStorageUtils.retrieveLong(KEY_FIRST_LOGIN_MILLIS, 0L);
            if (firstLoginMillis == 0L) {
                Log.i(LOG_TAG, "This is the first time the user logs in");
                firstLoginMillis = System.currentTimeMillis();
                LocalStorageUtils.save(KEY_FIRST_LOGIN_MILLIS, firstLoginMillis);
            }
        }
    }

    /**
     * True only while Active and before any save() has stored a first-login time; it also reloads
     * firstLoginMillis from storage.
     */
    public boolean isFirstLogin() {
        if (isActive()) { //Check the session is active
            firstLoginMillis = LocalStorageUtils.retrieveLong(KEY_FIRST_LOGIN_MILLIS, 0L);
            if (firstLoginMillis == 0L) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        return state.equals(State.Active);
    }

    /**
     * Both Opened and Active count as opened.
     */
    public boolean isOpened() {
        return !state.equals(State.Closed);
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }


    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    /**
     * Stays 0 until save() or isFirstLogin() loads or records the value.
     */
    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public void setFromCache(boolean isFromCache) {
        this.isFromCache = isFromCache;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A null type is accepted but logged.
     */
    public void setAccountType(ObterexAccountType accountType) {
        if (accountType == null)
        {
            Log.w(LOG_TAG, "DebugAccountType " +
                    "ObterexSession setAccountType accountType = null");
        }
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    @Override
    public String toString() {
        // Shows the session key but no account or social data.
        return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
    }

    /**
     * Returns null if building the JSON fails. The access token and state are not included, and
     * org.json drops keys whose value is null.
     */
    public String toJsonString() {
        String str = null;
        if (accountType == null)
        {
            Log.w(LOG_TAG, "DebugAccountType " +
                    "ObterexSession toJsonString accountType = null");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("email", email);
            json.put("expire_on", expireOn);
            json.put("account_type", accountType.name());
            json.put("sns_platform", snsPlatform);
            json.put("sns_id", snsId);
            json.put("sns_name", snsName);
            str = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Closed: not yet opened or restored. Opened: opened, with no valid login. Active: logged in,
     * and the only state that save() writes.
     */
    public enum State {
        Closed, Opened, Active
    }

    /**
     * Called once per refreshSession, with false for both request and parse failures.
     */
    public interface OnRefreshSessionListener {
        void refreshSessionFinish(boolean isSuccess);
    }
}
