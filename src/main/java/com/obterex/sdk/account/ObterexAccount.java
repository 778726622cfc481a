/*
 * Runs the SDK's account flows on one shared ObterexAccount instance. It reads feature flags from
 * a JSON config and opens the session. It turns login, register, bind, unbind, switch and password
 * calls either into ObterexSession.authenticate/unbind calls or into direct RequestHelper
 * requests. Social account types first sign in through ObterexSdk.callApi("Social.login"), and the
 * returned uid and access token are folded into the request parameters. Outcomes come back through
 * the protected on* methods, which send each one either to a WindowManager screen in the stack or
 * to the Delegate, so setDelegate must precede openSession. The isSwitchAccountLogin and
 * forceBindingFlag fields carry state across these asynchronous steps, and jobQueue holds back
 * delegate bind callbacks while the user center is open.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements account related operations including login, logout,
 * binding, unbinding, account switching, and account settings.
 */
public class ObterexAccount extends BaseModule {

  /**
   * Interface definition for a callback to receive the result of getting
   * available account types.
   *
   * @see ObterexAccount#getAvailableAccountTypes(OnGetAccountTypesListener)
   */
  public interface OnGetAccountTypesListener {

    /**
     * Called when account srv notifies that request is successful.
     *
     * @param availableAccountTypes a set of available account types.
     */
    void onSuccess(Set<ObterexAccountType> availableAccountTypes);

    /**
     * Called when account srv notifies request failure.
     *
     * @param error the error.
     */
    void onError(ObterexError error);
  }

  /**
   * Interface definition for a callback to receive the result of account
   * related operations.
   *
   */
  public static interface Delegate {

    /**
     * Called when starting the SDK session. This is the first step required
     * before you use other features in the SDK.
     *
     * @param isActiveNow if this is true, that means the user is logged in
     * automatically from the cached session. If this is false, then there is
     * no cached session, thus you need to call ObterexAccount.login() once
     * this callback is received.
     */
    void onOpenSession(boolean isActiveNow);

    /**
     * Called when a user successfully logs in to the game.
     *
     * @param session the retrieved user session information.
     */
    void onLoginSuccess(ObterexSession session);

    /**
     * Called when login fails.
     *
     * @param error the ObterexError object.
     */
    void onLoginError(ObterexError error);

    /**
     * Called after the user session expires or the user logs out manually.
     */
    void onLogout();

    /**
     * Called when a user binds an extra account successfully.
     *
     * @param session the updated user session information.
     */
    void onBindAccountSuccess(ObterexSession session);

    /**
     * Called when the request to bind an extra account is failed.
     *
     * @param error the error.
     */
    void onBindAccountError(ObterexError error);

    /**
     * Called when an account you logged in is unbound successfully.
     *
     * @param session the updated user session information.
     */
    void onUnbindAccountSuccess(ObterexSession session);

    /**
     * Called when the request to unbind an account was failed.
     *
     * @param error the error.
     */
    void onUnbindAccountError(ObterexError error);

    /**
     * Called when an account switch action was failed.
     *
     * @param error the error.
     * @param session the session restored from the cache, if any.
     */
    void onSwitchAccountError(ObterexError error, ObterexSession session);

    /**
     * Called when request to reset a user password was successfully
     * submitted.
     *
     * @param fpid the Obterex ID.
     */
    void onResetPasswordPending(String fpid);

    /**
     * Called when a user manually closes the user center window.
     */
    void onCloseUserCenter();

    /**
     * Called when the request to set a new password was rejected.
     *
     * @param error the error.
     */
    void onResetPasswordError(ObterexError error);
  }

  private static final String LOG_TAG = ObterexAccount.class.getSimpleName();

  /**
   * Eager singleton returned by getInstance(); all account flags and flow state below live on this
   * one object, while the session itself lives in ObterexSession.getInstance().
   */
  private static final ObterexAccount instance = new ObterexAccount();

  public static ObterexAccount getInstance() {
    return instance;
  }

  /*
    Local storage keys.
   */
  private static final String KEY_RECENTLY_SESSION = "CONTEXT_UTILS_RECENTLY_SESSION";
  /**
   * Set to "1" by onLogout(); when onOpenSession takes the refreshable branch and finds it
   * present, it forces a session refresh and wipes the key once that refresh ends.
   */
  private static final String KEY_SESSION_REFRESH_FLAG = "OBTEREX_ACCOUNT_SESSION_REFRESH_FLAG";

  /**
   * Static queue of delegate callbacks that onBindAccountSuccess and onBindAccountError hold back
   * while the user center is in the window stack; runJobsInQueue drains it, and each add is
   * preceded by clear().
   */
  private static final JobQueue jobQueue = new JobQueue();

  /**
   * Receives every outcome that no window handles; most on* methods call it without a null check,
   * so it has to be set before any flow starts.
   */
  private ObterexAccount.Delegate delegate;

  private boolean enableWelcomeMessage = true;
  private boolean enableForceBinding = false;
  /**
   * Default delay before the forced bind window: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms (three
   * days), small enough to fit in an int before widening to long; initialize() replaces it with
   * force_binding_after_seconds * 1000, e.g. 3600 gives 3,600,000 ms.
   */
  private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000;
  private boolean enableBindAccountInUserCenter = true;
  private boolean enableSwitchAccountInUserCenter = true;
  private boolean enableLogoutInUserCenter = true;
  private boolean enableSwitchToBoundAccount = true;
  private boolean enableChangePassword = true;
  private boolean enableFanpage = false;
  private boolean enableCheckSession = true;

  /**
   * Assigned only when the config carries both enable_fanpage and fanpage_url; otherwise the
   * fanpage stays disabled and this stays null.
   */
  private String fanpageUrl;

  /**
   * True while a bind started by openSessionSuccess is pending; the bind success, bind error and
   * bind cancel paths outside the user center clear it and finish the login with onLoginSuccess
   * instead of reporting a bind result.
   */
  private boolean forceBindingFlag;

  /**
   * Process-wide cache filled by the first successful getAvailableAccountTypes reply; null means
   * not fetched yet, and once set, later calls answer from it with no request.
   */
  private static Set<ObterexAccountType> availableAccountTypes;


  public boolean accountSessionRefreshable;
  public long accountCacheTimeout ;


  /**
   * Copies optional flags from the config, and any key that is absent keeps its field default; a
   * second call only logs a warning, so the first config wins. A present key whose value
   * getBoolean or getLong cannot convert throws out of here before moduleInitialized is set, while
   * flags read earlier in the method keep their new values.
   */
  @Override
  public void initialize(JSONObject config) throws Exception {
    if (isModuleInitialized()) {
      Log.w(LOG_TAG, "ObterexAccount.initialize() is called more than once, please check your codes.");
      return;
    }
    if (config.has("enable_welcome_msg")) {
      this.enableWelcomeMessage = config.getBoolean("enable_welcome_msg");
    }

    if (config.has("enable_force_binding_window")) {
      this.enableForceBinding = config.getBoolean("enable_force_binding_window");
      // The delay is read only inside this branch, so force_binding_after_seconds has no effect
      // unless enable_force_binding_window is also present.
      if (config.has("force_binding_after_seconds")) {
        this.forceBindingAfterMillis = config.getLong("force_binding_after_seconds") * 1000;
      }
    }

    if (config.has("enable_bind_account")) {
      this.enableBindAccountInUserCenter = config.getBoolean("enable_bind_account");
    }

    if (config.has("enable_switch_account")) {
      this.enableSwitchAccountInUserCenter = config.getBoolean("enable_switch_account");
    }

    if (config.has("enable_change_password")) {
      this.enableChangePassword = config.getBoolean("enable_change_password");
    }

    if (config.has("enable_logout")) {
      this.enableLogoutInUserCenter = config.getBoolean("enable_logout");
    }

    if (config.has("enable_switch_to_bound_account")) {
      this.enableSwitchToBoundAccount = config.getBoolean("enable_switch_to_bound_account");
    }

    if (config.has("enable_fanpage") && config.has("fanpage_url")) {
      this.enableFanpage = config.getBoolean("enable_fanpage");
      this.fanpageUrl = config.getString("fanpage_url");
    }

    if (config.has("enable_check_session")) {
      this.enableCheckSession = config.getBoolean("enable_check_session");
    }

    moduleConfig = config;
    moduleInitialized = true;
  }

  public void setDelegate(ObterexAccount.Delegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Opening is handed to ObterexSession.open(); with no delegate set, nothing is opened and only
   * an error is logged.
   */
  public void openSession() {
    if (delegate == null) {
      Log.e(LOG_TAG, "Delegate not set, please call setDelegate() first.");
    } else {
      ObterexSession.getInstance().open();
    }
  }

  /**
   * With no account type, login ends up showing the login window rather than sending any request.
   */
  public void login() {
    this.login(null, null);
  }

  public void login(ObterexAccountType accountType) {
    this.login(accountType, null);
  }

  /**
   * Three routes: a null type opens the login window, a social type first signs in with the
   * platform through Social.login, and any other type authenticates at once with the given
   * parameters plus method. A call made while already logged in, or before the session is open,
   * returns without reporting anything to the delegate.
   */
  public void login(final ObterexAccountType accountType, Map<String, String> parameters) {
    if (isUserLoggedIn()) {
      // already logged in, ignore
      return;
    }
    if (!getSession().isOpened()) {
      Log.e(LOG_TAG, "Session not open, please call openSession() first().");
      return;
    }
    if (accountType == null) {
      WindowManager.getInstance().showLogin();
    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
      // handle SNS login here
      Bundle socialParams = new Bundle();
      socialParams.putString("social_type", accountType.getSocialType());
      // Only the success callback continues to server authentication; login() itself returns as
      // soon as this call is made.
      ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
        @Override
        public void onSuccess(JSONObject userInfo) {
          Log.i(LOG_TAG, "Social Login Success");
          try {
            Map<String, String> loginParams = new HashMap<String, String>();
            loginParams.put("method", accountType.getApi());
            loginParams.put("social_type", accountType.getSocialPlatform());
            // platform_id joins the social platform code and the platform uid with a colon, e.g.
            // platform "xx" and uid "42" give "xx:42"; unbind(type, id) later checks for this
            // colon.
            loginParams
                .put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(),
                    userInfo.getString("uid")));
            loginParams.put("access_token", userInfo.getString("access_token"));
            // email and name are optional in the platform reply and are sent only when present;
            // uid and access_token are required and throw when absent.
            if (userInfo.has("email")) {
              loginParams.put("platform_email", userInfo.getString("email"));
            }
            if (userInfo.has("name")) {
              loginParams.put("platform_name", userInfo.getString("name"));
            }

            //Handle account switching.
            if (isSwitchAccountLogin) {
              // do_not_create=true is added only for a switch login; a plain login leaves the key
              // out of the map.
              loginParams.put("do_not_create", "true");
            }

            getSession().authenticate(accountType, loginParams);

          } catch (JSONException e) {
            // A uid or access_token missing from the social reply lands here; the failure goes to
            // the switch or the login error path, chosen by isSwitchAccountLogin, which is then
            // reset.
            e.printStackTrace();
            // 增加account switch失败回调。
            if (!isSwitchAccountLogin) {
              onLoginError(ObterexError.ErrorUnspecific);
            } else {
              onSwitchAccountError(ObterexError.ErrorUnspecific);
            }
            isSwitchAccountLogin = false;

          }
        }

        @Override
        public void onError(ObterexError error) {
          // Social sign-in failures take the same split, and clearing the flag afterwards makes a
          // later plain login report through onLoginError again.
          if (!isSwitchAccountLogin) {
            onLoginError(error);
          } else {
            onSwitchAccountError(error);
          }
          isSwitchAccountLogin = false;
        }
      });
    } else {
      // The caller's map is changed in place by adding method; a null map is replaced by a new one
      // first.
      if (parameters == null) {
        parameters = new HashMap<String, String>();
      }
      parameters.put("method", accountType.getApi());
      getSession().authenticate(accountType, parameters);
    }
  }

  /**
   * Login using already-saved account type. This is different from
   * function login(ObterexAccountType accountType, Map<String,
   * String> parameters), which is directly called when user enter UI
   * and try to login with an account type.
   */
  private void loginWithCurrentAccountType() {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("method", getSession().getAccountType().getApi());
    // Identity comes from the cached session: Express sends only method, while the other types
    // resend platform_id and whichever of email, name and access token are cached.
    if (getSession().getAccountType() != ObterexAccountType.Express) {
      // for express login, we do not need to set the following.
      parameters.put("platform_id", getSession().getSnsId());
      if (getSession().getEmail() != null) {
        parameters.put("platform_email", getSession().getEmail());
      }
      if (getSession().getSnsName() != null) {
        parameters.put("platform_name", getSession().getSnsName());
      }
      if (getSession().getSnsAccessToken() != null) {
        parameters.put("access_token", getSession().getSnsAccessToken());
      }
    }
    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        try {
          // TODO: change these get statements to prevent raising exception.
          getSession().setFpid(response.getString("fpid"));
          getSession().setSessionKey(response.getString("session_key"));
          if (response.has("server_time")) {
            // This server time becomes fp_session_ts, which onOpenSession compares against
            // ObterexSdk.configServerTs to decide whether to refresh.
            LocalStorageUtils.save("fp_session_ts", response.getString("server_time"));
          }
          // Expiry is kept in seconds: current time in seconds plus session_expire_in, e.g. 1000 +
          // 3600 = 4600.
          getSession().setExpireOn(
                  System.currentTimeMillis() / 1000 + response.getLong("session_expire_in"));
          // State is made Active and saved before onLoginSuccess, so the stored session is already
          // active when the delegate hears of the login.
          getSession().state = ObterexSession.State.Active;
          getSession().save();
          onLoginSuccess(getSession());
        } catch (JSONException e) {
          e.printStackTrace();
          // A missing fpid, session_key or session_expire_in ends here as a parse failure; values
          // set before the failing read stay on the session.
          onLoginError(ObterexError.FailedToParseAccountResponse);
        }
      }

      @Override
      public void onError(ObterexError error) {
        onLoginError(error);
      }
    });
  }

  /**
   * Sign-up goes through the Email account type with method signup; email and password are passed
   * on as given, with no checks here.
   */
  public void register(String email, String password) {
    if (isUserLoggedIn()) {
      Log.e(LOG_TAG, "User has already logged in, try to logout first.");
      return;
    }
    if (!getSession().isOpened()) {
      Log.e(LOG_TAG, "Session not open, please call openSession() first.");
      return;
    }
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("method", "signup");
    parameters.put("email", email);
    parameters.put("password", password);
    getSession().authenticate(ObterexAccountType.Email, parameters);
  }

  /**
   * The new guid is the MD5 of the Android ID followed by the current time in milliseconds, so it
   * changes with the time; it is saved under guid before the Express login, which runs only if no
   * user is logged in.
   */
  public void createNewExpressAccount() {
    Context context = ContextUtils.getCurrentActivity();

    String androidId = DeviceUtils.getAndroidId(context);
    String originGuid = androidId + System.currentTimeMillis();
    String guid = DeviceUtils.md5(originGuid);

    LocalStorageUtils.save("guid", guid);

    login(ObterexAccountType.Express);
  }

  /**
   * Nothing happens unless a user is logged in. Social logout is sent through callApi with no
   * callback, and session.logout() is called next whatever that call's result.
   */
  public void logout() {
    if (!isUserLoggedIn()) {
      Log.w(LOG_TAG, "User not logged in.");
      return;
    }
    ObterexSession session = getSession();
    ObterexAccountType accountType = session.getAccountType();

    // logout from facebook
    ObterexFacebookHelper.getInstance().logout();

    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
      Bundle socialParams = new Bundle();
      socialParams.putString("social_type", accountType.getSocialType());
      ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, socialParams);
    }
    session.logout();
  }

  public void bind() {
    this.bind(null, null);
  }

  public void bind(ObterexAccountType accountType) {
    this.bind(accountType, null);
  }

  /**
   * Binding needs a logged-in user. A null type opens the bind window, Express is refused through
   * onBindAccountError, a social type signs in through Social.login and authenticates with the
   * current fpid, and any other type is sent as a signup carrying the current fpid.
   */
  public void bind(final ObterexAccountType accountType, Map<String, String> parameters) {
    if (!isUserLoggedIn()) {
      Log.e(LOG_TAG, "User is not logged in.");
      return;
    }
    if (accountType == null) {
      WindowManager.getInstance().showBind();
    } else if (accountType.equals(ObterexAccountType.Express)) {
      // User is not allowed to try to bind a express account
      onBindAccountError(ObterexError.ErrorUnspecific);
    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
      // handle SNS bind here
      Bundle socialParams = new Bundle();
      socialParams.putString("social_type", accountType.getSocialType());

      // Always bind one by one. Sign-out previous account before new bind call.
      ObterexFacebookHelper.getInstance().logout();

      ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
        @Override
        public void onSuccess(JSONObject userInfo) {
          Log.i(LOG_TAG, "Social Login Success");
          try {
            Map<String, String> bindParams = new HashMap<String, String>();
            bindParams.put("method", accountType.getApi());
            // The fpid of the logged-in user is the one field this map adds to the parameters that
            // login() builds for the same platform reply.
            bindParams.put("fpid", getSession().getFpid());
            bindParams
                .put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(),
                    userInfo.getString("uid")));
            bindParams.put("access_token", userInfo.getString("access_token"));
            if (userInfo.has("email")) {
              bindParams.put("platform_email", userInfo.getString("email"));
            }
            if (userInfo.has("name")) {
              bindParams.put("platform_name", userInfo.getString("name"));
            }

            getSession().authenticate(accountType, bindParams);
          } catch (JSONException e) {
            e.printStackTrace();
            onBindAccountError(ObterexError.FailedToBindWithSocialID);
          }
        }

        @Override
        public void onError(ObterexError error) {
          Log.e(LOG_TAG, "ObterexSdk CallApi Social.login error = " + error.toString());
          // Every social sign-in failure is reported as FailedToBindWithSocialID; the platform's
          // own error is only logged.
          onBindAccountError(ObterexError.FailedToBindWithSocialID);
        }
      });
    } else {
      if (parameters == null) {
        parameters = new HashMap<String, String>();
      }
      // Same method as register(), told apart only by the logged-in user's fpid added to the map.
      parameters.put("method", "signup");
      parameters.put("fpid", getSession().getFpid());
      getSession().authenticate(accountType, parameters);
    }
  }

  /**
   * Works out the third-party id from the session: the session email for Email-group types, or the
   * session sns id for a social type equal to the session's current type. Other groups, or a
   * missing id, are reported through onUnbindAccountError and stop here.
   */
  public void unbind(ObterexAccountType accountType) {
    if (!isUserLoggedIn()) {
      Log.e(LOG_TAG, "User is not logged in.");
      this.delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
      return;
    }
    String thirdPartyId = null;
    if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {

      String emailInSession = ObterexSession.getInstance().getEmail();
      if (emailInSession != null) {
        thirdPartyId = ObterexSession.getInstance().getEmail();
      } else {
        Log.e(LOG_TAG, "Unbind with email called when email in session is null");
        this.delegate.onUnbindAccountError(ObterexError.EmailNotFound);
        return;
      }
    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
      // Only the social type the session is logged in with can be unbound this way, since only its
      // sns id is cached.
      if (!ObterexSession.getInstance().getAccountType().equals(accountType)
          || ObterexSession.getInstance().getSnsId() == null) {
        Log.e(LOG_TAG, "Unbind with " + accountType + "called, when current accountType is "
            + ObterexSession.getInstance().getAccountType());
        this.delegate.onUnbindAccountError(ObterexError.BadPlatformType);
        return;
      }
      thirdPartyId = ObterexSession.getInstance().getSnsId();
    } else {
      Log.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
      this.delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
      return;
    }
    unbind(accountType, thirdPartyId);
  }

  /**
   * Builds the unbind request: platform_id for social types or the session email for Email types,
   * plus method, session_key and any device identifiers, then hands it to ObterexSession.unbind();
   * for Email types the thirdPartyId argument is not read.
   */
  public void unbind(ObterexAccountType accountType, String thirdPartyId) {
    if (!isUserLoggedIn()) {
      Log.e(LOG_TAG, "User is not logged in when trying to unbind");
      this.delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
      return;
    }
    Map<String, String> queryParams = new HashMap<String, String>();

    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
      // prefix the social platform unless the id already carries its two-letter code
      if (thirdPartyId.indexOf(":") != 2) {
        // Example: "42" has no colon (indexOf gives -1) and becomes "<platform>:42", while "ab:42"
        // has it at index 2 and is sent unchanged.
        thirdPartyId = accountType.getSocialPlatform() + ":" + thirdPartyId;
      }
      queryParams.put("platform_id", thirdPartyId);
    } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
      queryParams.put("email", ObterexSession.getInstance().getEmail());
    } else {
      Log.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
      this.delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
      return;
    }
    queryParams.put("method", "unbind");
    queryParams.put("session_key", ObterexSession.getInstance().getSessionKey());

    Context context = ContextUtils.getCurrentActivity();

    String androidId = DeviceUtils.getAndroidId(context);
    String macAddress = DeviceUtils.getMacAddress(context);
    // Device fields are added only when an Android ID is available: origin_guid is the MD5 of the
    // Android ID followed by the MAC address when one is known, and guid comes from
    // retrieveOrCreateGuid given that unhashed string.
    if (androidId != null) {
      String originGuid = androidId;
      if (macAddress != null) {
        originGuid += macAddress;
      }

      queryParams.put("android_id", androidId);
      if (originGuid != null) {
        queryParams.put("origin_guid", DeviceUtils.md5(originGuid));
      }

      String guid = LocalStorageUtils.retrieveOrCreateGuid(originGuid);

      queryParams.put("guid", guid);
    }

    ObterexSession.getInstance().unbind(accountType, queryParams);
  }

  /**
   * Shared across the asynchronous switch steps: it is set before logout() and has to still be
   * true when the new login's result arrives, since that result is routed by it.
   */
  public boolean isSwitchAccountLogin = false;

  /**
   * Saves the current session as JSON under KEY_RECENTLY_SESSION, logs out, then starts a login of
   * the given type; onSwitchAccountError reads that JSON back to restore the previous user. With
   * no account type on the session nothing is switched and only a warning is logged.
   */
  public void switchAccount(ObterexAccountType accountType) {
    // 切换账号前再保存一次当前session
    if (ObterexSession.getInstance().getAccountType() == null) {
      Log.w(LOG_TAG,
          "DebugAccountType ObterexAccount Session Accounttype = null");
    } else {
      // While this flag is true, onLogout() neither logs a logout nor calls delegate.onLogout(),
      // and login failures go to onSwitchAccountError instead of onLoginError. The login's success
      // or its switch error sets it back to false.
      isSwitchAccountLogin = true;

      LocalStorageUtils.save(KEY_RECENTLY_SESSION, ObterexSession.getInstance().toJsonString());
      logout();
      // login() returns early while a user is still logged in or the session is not open, so the
      // switch depends on logout() having ended the active state.
      login(accountType);
    }
  }

  /**
   * Unlike the other requests this one also sends game_id and game_key, and its result is
   * delivered only to a change-password window in the stack; the delegate is not called.
   */
  public void changePassword(String oldPassword, String newPassword) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("game_id", ContextUtils.getGameId());
    parameters.put("game_key", ContextUtils.getGameKey());
    parameters.put("method", "change_password");
    parameters.put("fpid", ObterexSession.getInstance().getFpid());
    parameters.put("old_password", oldPassword);
    parameters.put("new_password", newPassword);

    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject data) {
        try {
          Log.i(LOG_TAG, "changePassword success = " + data.toString());
          onChangePasswordPending(data.getString("fpid"));
        } catch (JSONException e) {
          e.printStackTrace();
          onChangePasswordError(ObterexError.FailedChangePassword);
        }
      }

      @Override
      public void onError(ObterexError error) {
        Log.i(LOG_TAG, "changePassword error = " + error.toString());
        onChangePasswordError(error);
      }
    });
  }

  /**
   * A reply counts as success only if it carries fpid; one without it is reported as a parse
   * failure. Results go to the reset-password window when it is in the stack, else to the
   * delegate.
   */
  public void resetPassword(String email) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("method", "reset_password");
    parameters.put("email", email);

    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject data) {
        try {
          onResetPasswordPending(data.getString("fpid"));
        } catch (JSONException e) {
          e.printStackTrace();
          onResetPasswordError(ObterexError.FailedToParseAccountResponse);
        }
      }

      @Override
      public void onError(ObterexError error) {
        onResetPasswordError(error);
      }
    });
  }

  public void showUserCenter() {
    if (!isUserLoggedIn()) {
      Log.e(LOG_TAG, "User is not logged in.");
      return;
    }
    WindowManager.getInstance().showUserCenter();
  }

  /**
   * Answers at once from the static cache when it is filled, otherwise asks the server with
   * retrieve_signin_methods. The listener receives the cached set itself, and once cached it is
   * not rebuilt for the rest of the process.
   */
  public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
    if (availableAccountTypes != null) {
      listener.onSuccess(availableAccountTypes);
    } else {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("method", "retrieve_signin_methods");
      parameters.put("game_id", ContextUtils.getGameId());
      RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
        @Override
        public void onSuccess(JSONObject data) {
          try {
            JSONArray rawAccountTypes = data.getJSONArray("signin_methods");
            if (rawAccountTypes == null) {
              listener.onError(ObterexError.FailedToParseAccountResponse);
            } else {
              availableAccountTypes = new HashSet<ObterexAccountType>();
              for (int i = 0; i < rawAccountTypes.length(); i += 1) {
                // Names are lowercased before lookup. Names that ObterexAccountType.fromString
                // does not recognise are logged and left out.
                String accountTypeString = rawAccountTypes.getString(i).toLowerCase();
                ObterexAccountType accountType = ObterexAccountType.fromString(accountTypeString);
                if (accountType == null) {
                  Log.w(LOG_TAG, "Unrecognized account type: " + accountTypeString);
                } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                  // A social type is kept only if its helper is enabled under the social module,
                  // looked up by the lowercased enum name; non-social types are always kept.
                  if (ObterexSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase())) {
                    availableAccountTypes.add(accountType);
                  } else {
                    Log.w(LOG_TAG,
                        String.format("Social module %s not enabled.", accountType.name()));
                  }
                } else {
                  availableAccountTypes.add(accountType);
                }
              }
              listener.onSuccess(availableAccountTypes);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(ObterexError.FailedToParseAccountResponse);
          }
        }

        @Override
        public void onError(ObterexError error) {
          listener.onError(error);
        }
      });
    }
  }

  /**
   * Logged in means the shared session is Active, not merely opened: login and register need it
   * opened, while bind, unbind, logout and the user center need it active.
   */
  public boolean isUserLoggedIn() {
    return getSession().isActive();
  }

  public ObterexSession getSession() {
    return ObterexSession.getInstance();
  }

  public void needSocialReLogin() {
    WindowManager.getInstance().showSwitchToBoundAccount();
  }

  /**
   * Signs in again with the platform of the cached account type. If the returned platform id
   * equals the session's sns id it authenticates with the fresh token; otherwise the new id, token
   * and name go onto the session and the mismatch window opens. Any failure reports
   * onOpenSession(false).
   */
  public void socialReLogin() {
    final ObterexAccountType accountType = getSession().getAccountType();
    Bundle socialParams = new Bundle();
    socialParams.putString("social_type", accountType.getSocialType());
    ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
      @Override
      public void onSuccess(JSONObject userInfo) {
        try {
          ObterexSession session = getSession();
          String platformId =
              String.format("%s:%s", accountType.getSocialPlatform(), userInfo.getString("uid"));
          String accessToken = userInfo.getString("access_token");
          String email = null;
          String name = null;
          if (userInfo.has("email")) {
            email = userInfo.getString("email");
          }
          if (userInfo.has("name")) {
            name = userInfo.getString("name");
          }
          if (platformId.equals(getSession().getSnsId())) {
            // platform_id matches sns_id in session
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("method", accountType.getApi());
            parameters.put("platform_id", platformId);
            parameters.put("access_token", accessToken);
            if (email != null) {
              parameters.put("platform_email", email);
            }
            if (name != null) {
              parameters.put("platform_name", name);
            }
            session.authenticate(accountType, parameters);
          } else {
            // Storing the new identity before the mismatch window opens is what lets
            // onAccountMismatchContinue send it; the email is not stored.
            session.setSnsId(platformId);
            session.setSnsAccessToken(accessToken);
            session.setSnsName(name);
            WindowManager.getInstance().showAccountMismatch();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          onOpenSession(false);
        }
      }

      @Override
      public void onError(ObterexError error) {
        onOpenSession(false);
      }
    });
  }

  /**
   * The delegate gets onOpenSession(true) and then onLoginSuccess, the same pair
   * openSessionSuccess gives, but without the forced-bind check.
   */
  public void onSwitchToSocialLoginCancel() {
    final ObterexSession session = getSession();
    // Declining the social re-login keeps the user on the cached session, now downgraded to
    // Express, made Active and saved.
    session.setAccountType(ObterexAccountType.Express);
    session.setState(ObterexSession.State.Active);
    session.save();
    this.delegate.onOpenSession(true);
    onLoginSuccess(session);
  }

  public void onBindCancel() {
    // Declining the forced binding ends it as a failed forced bind does: the login finishes.
    if (forceBindingFlag) {
      forceBindingFlag = false;
      onLoginSuccess(getSession());
    }
  }

  public void onAccountMismatchCancel() {
    // relogin
    socialReLogin();
  }

  /**
   * Authenticates with the identity socialReLogin stored on the session, so it only makes sense
   * after a mismatch; no email is sent because none was stored.
   */
  public void onAccountMismatchContinue() {
    ObterexSession session = getSession();
    ObterexAccountType accountType = session.getAccountType();
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("method", accountType.getApi());
    parameters.put("platform_id", session.getSnsId());
    parameters.put("access_token", session.getSnsAccessToken());
    if (session.getSnsName() != null) {
      parameters.put("platform_name", session.getSnsName());
    }
    session.authenticate(accountType, parameters);
  }

  /**
   * Decides whether the cached session needs a server refresh before the app is told it is open.
   * If not active, the delegate hears onOpenSession(false) at once. Active Express or Email
   * sessions with an fpid and session key but no fp_session_ts open without a refresh. Otherwise,
   * with refresh enabled globally, a pending logout flag or missing timestamp forces a refresh and
   * a stale timestamp triggers one; each active branch ends in openSessionSuccess.
   */
  protected void onOpenSession(boolean active) {
    Log.i(LOG_TAG, "[ObterexAccount] onOpenSession ObterexSdk.configServerTs = "
        + ObterexSdk.configServerTs);
    Log.i(LOG_TAG, "[ObterexAccount] onOpenSession ObterexSdk.accountCacheTimeout = "
            + ObterexSdk.accountCacheTimeout);
    Log.i(LOG_TAG, "[ObterexAccount] onOpenSession getSession().sessionTs = "
        + LocalStorageUtils.retrieve("fp_session_ts", null));
    if (!active) {
      this.delegate.onOpenSession(active);
    } else {
      final String sessionTs = LocalStorageUtils.retrieve("fp_session_ts", null);
      if (getSession().getFpid() != null
              && getSession().getSessionKey() != null
              && (getSession().getAccountType() == ObterexAccountType.Express
                      || getSession().getAccountType() == ObterexAccountType.Email)
              && sessionTs == null) {
        openSessionSuccess();

        //  express or email login without session refresh.
        try {
          JSONObject log = new JSONObject();
          log.put("sdk_log_fpid", getSession().getFpid());
          log.put("sdk_log_session_key", getSession().getSessionKey());
          if (getSession().getAccountType() == ObterexAccountType.Email) {
            log.put("sdk_log_account_type", "email");
          } else if (getSession().getAccountType() == ObterexAccountType.Express) {
            log.put("sdk_log_account_type", "express");
          }
          log.put("sdk_log_message", "express login do not refresh");
          log.put("log_level", "info");
          // Any failure building or sending this trace is printed and ignored; the session was
          // already opened just above.
          ObterexBi.getInstance().traceEvent("sdk_log", log);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }else if (ObterexSdk.accountSessionRefreshable) {
        String refreshFlag = LocalStorageUtils.retrieve(KEY_SESSION_REFRESH_FLAG, null);

        // The flag is wiped only in this branch and only after the refresh ends, whether it
        // succeeded or not.
        if (refreshFlag != null || sessionTs == null) {
          ////  global accountSessionRefreshable true  Force refresh session
          getSession().refreshSession(new ObterexSession.OnRefreshSessionListener() {

            @Override
            public void refreshSessionFinish(boolean success) {
              openSessionSuccess();
              LocalStorageUtils.wipe(KEY_SESSION_REFRESH_FLAG);
            }
          });
        } else {
          //// global accountSessionRefreshable true  Judging refresh session
          long session_ts = Long.parseLong(sessionTs);

          // Refresh only when both config values are non-zero and the stored timestamp is non-zero
          // and too old, e.g. configServerTs 1000, session_ts 400, timeout 500: 1000 - 400 = 600 >
          // 500, so refresh; with session_ts 600 the gap is 400 and the session opens as is.
          if (ObterexSdk.configServerTs != 0
                  && ObterexSdk.accountCacheTimeout != 0
                  && sessionTs != null
                  && session_ts != 0
                  && ObterexSdk.configServerTs - session_ts > ObterexSdk.accountCacheTimeout) {
            getSession().refreshSession(new ObterexSession.OnRefreshSessionListener() {

              @Override
              public void refreshSessionFinish(boolean success) {
                // The refresh result is not checked: success and failure both go on to open the
                // session.
                openSessionSuccess();
              }
            });
          } else {
            openSessionSuccess();
          }
        }
      } else {
        //// global accountSessionRefreshable false  no refresh session
        Log.i(LOG_TAG, "[ObterexAccount] ObterexSdk.accountSessionRefreshable is false.");
        openSessionSuccess();
      }
    }
  }

  /**
   * The delegate always gets onOpenSession(true) first, and the login result follows either
   * directly or after the forced bind. With the three-day default, a first login at 0 ms and now
   * 300,000,000 ms gives 300,000,000 > 259,200,000, so the bind window opens.
   */
  private void openSessionSuccess() {
    this.delegate.onOpenSession(true);
    long persistedElapsed = System.currentTimeMillis() - getSession().getFirstLoginMillis();
    // Force binding counts from the first login, not from the last one. Once the delay has passed,
    // the bind window opens instead of onLoginSuccess. forceBindingFlag makes the bind result end
    // in onLoginSuccess.
    if (enableForceBinding && persistedElapsed > forceBindingAfterMillis) {
      forceBindingFlag = true;
      this.bind();
    } else {
      onLoginSuccess(getSession());
    }
  }

  /**
   * Every successful login ends here: it clears the switch flag, records the fpid as the most
   * recent user, tells any stacked windows, logs the login and calls the delegate before the
   * optional welcome popup.
   */
  protected void onLoginSuccess(ObterexSession session) {
    isSwitchAccountLogin = false;
    //记录用户最近登录的userID
    LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());

    // Windows are only told when the stack is non-empty, e.g. a cached session opened without any
    // UI skips this.
    if (WindowManager.getInstance().getStackSize() != 0) {
      WindowManager.getInstance().onLoginSuccess();
    }

    ObterexSdk.logUserLogin(session.getFpid());

    this.delegate.onLoginSuccess(session);

    // The welcome message is shown after this.delegate.onLoginSuccess() is called.
    if (enableWelcomeMessage) {
      showLoginWelcome();
    }
  }

  /**
   * An error goes to the main login window when it is in the stack, otherwise to the delegate,
   * never to both.
   */
  protected void onLoginError(ObterexError error) {
    if (WindowManager.getInstance().isMainLoginInStack()) {
      WindowManager.getInstance().onLoginError(error);
    } else {
      this.delegate.onLoginError(error);
    }
  }

  /**
   * Outside the user center, a forced bind finishes the login and a normal bind reaches the
   * delegate directly. Inside it, the delegate call is queued for runJobsInQueue and the windows
   * are told.
   */
  protected void onBindAccountSuccess(final ObterexSession session) {
    if (!WindowManager.getInstance().isUserCenterInStack()) {
      WindowManager.getInstance().onBindAccountSuccess();
      if (forceBindingFlag) {
        forceBindingFlag = false;
        onLoginSuccess(session);
      } else {
        this.delegate.onBindAccountSuccess(session);
      }
    } else {
      // clear() before add keeps only the newest result, so two binds with no drain in between
      // deliver one callback.
      jobQueue.clear();
      jobQueue.add(new JobQueue.Job() {
        @Override
        public void run() {
          delegate.onBindAccountSuccess(session);
        }
      });
      WindowManager.getInstance().onBindAccountSuccess();
    }
  }

  /**
   * A failed forced bind is not passed on as an error: the windows are told the login succeeded
   * and onLoginSuccess runs, so the user goes on unbound.
   */
  protected void onBindAccountError(final ObterexError error) {
    if (!WindowManager.getInstance().isUserCenterInStack()) {
      if (forceBindingFlag) {
        forceBindingFlag = false;
        WindowManager.getInstance().onLoginSuccess();
        onLoginSuccess(getSession());
      } else {
        WindowManager.getInstance().onBindAccountError(error);
        this.delegate.onBindAccountError(error);
      }
    } else {
      jobQueue.clear();
      jobQueue.add(new JobQueue.Job() {
        @Override
        public void run() {
          delegate.onBindAccountError(error);
        }
      });
      WindowManager.getInstance().onBindAccountError(error);
    }
  }

  protected void onUnbindAccountSuccess(ObterexSession session) {
    this.delegate.onUnbindAccountSuccess(session);
  }

  protected void onUnbindAccountError(ObterexError error) {
    this.delegate.onUnbindAccountError(error);
  }

  /**
   * Restores the user saved by switchAccount: the JSON under KEY_RECENTLY_SESSION is copied field
   * by field onto the shared session, marked Active and from-cache, and saved; the delegate then
   * gets the error together with that session. fpid and session_key are required, and if a read
   * throws, the restore stops partway and the delegate still receives the session as it then
   * stands.
   */
  protected void onSwitchAccountError(ObterexError error) {
    isSwitchAccountLogin = false;
    //加载临时session缓存中的用户信息

    String recentlySession = LocalStorageUtils.retrieve(KEY_RECENTLY_SESSION, null);
    Log.i(LOG_TAG, "recentlySession found = " + (recentlySession != null));
    if (recentlySession != null) {
      try {
        JSONObject sessionObject = new JSONObject(recentlySession);
        ObterexSession.getInstance().setFromCache(true);

        ObterexSession.getInstance().setFpid(sessionObject.getString("fpid"));
        ObterexSession.getInstance().setSessionKey(sessionObject.getString("session_key"));
        ObterexSession.getInstance().setState(ObterexSession.State.Active);

        if (sessionObject.has("account_type")) {
          ObterexSession.getInstance().setAccountType(
              ObterexAccountType.fromString(sessionObject.getString
                  ("account_type")));
        } else {
          Log.w(LOG_TAG,
              "DebugAccountType ObterexAccount retrieve accountType = null");
        }
        if (sessionObject.has("email")) {
          ObterexSession.getInstance().setEmail(sessionObject.getString("email"));
        }
        if (sessionObject.has("expire_on")) {
          // A non-numeric expire_on makes parseLong throw into the catch below, so the sns fields
          // after it are not restored and save() is skipped.
          ObterexSession.getInstance().setExpireOn(Long.parseLong(sessionObject.getString
              ("expire_on")));
        }

        if (sessionObject.has("sns_name")) {
          ObterexSession.getInstance().setSnsName(sessionObject.getString("sns_name"));
        }

        if (sessionObject.has("sns_id")) {
          ObterexSession.getInstance().setSnsId(sessionObject.getString("sns_id"));
        }

        if (sessionObject.has("sns_platform")) {
          ObterexSession.getInstance().setSnsPlatform(sessionObject.getString("sns_platform"));
        }
        ObterexSession.getInstance().save();

        ObterexSdk.logUserLogin(ObterexSession.getInstance().getFpid());
        Log.i(LOG_TAG, ContextUtils.getCurrentUser().getUid());

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    Log.i(LOG_TAG, "currency session" + ObterexSession.getInstance().toString());


    delegate.onSwitchAccountError(error, ObterexSession.getInstance());
  }

  protected void onChangePasswordPending(String fpid) {
    if (WindowManager.getInstance().isChangePasswordInStack()) {
      WindowManager.getInstance().onChangePasswordPending(fpid);
    }
  }

  protected void onChangePasswordError(ObterexError error) {
    if (WindowManager.getInstance().isChangePasswordInStack()) {
      WindowManager.getInstance().onChangePasswordError(error);
    }
  }

  protected void onResetPasswordPending(String fpid) {
    if (WindowManager.getInstance().isResetPasswordInStack()) {
      WindowManager.getInstance().onResetPasswordPending(fpid);
    } else {
      this.delegate.onResetPasswordPending(fpid);
    }
  }

  protected void onResetPasswordError(ObterexError error) {
    if (WindowManager.getInstance().isResetPasswordInStack()) {
      WindowManager.getInstance().onResetPasswordError(error);
    } else {
      this.delegate.onResetPasswordError(error);
    }
  }

  /**
   * Always writes the refresh flag, including during a switch, so the next active open with
   * refresh enabled refreshes the session; the user center window is told only when it is in the
   * stack.
   */
  protected void onLogout() {
    if (WindowManager.getInstance().isUserCenterInStack()) {
      WindowManager.getInstance().onLogout();
    }
    LocalStorageUtils.save(KEY_SESSION_REFRESH_FLAG,"1");

    if (!isSwitchAccountLogin) {
      ObterexSdk.logUserLogout();
      this.delegate.onLogout();
    }
  }

  public void onCloseUserCenter() {
    this.delegate.onCloseUserCenter();
  }

  /**
   * Builds a popup from the welcome layout whose string holds a "{}" placeholder, filled by
   * account group: the fpid for Express, the sns name plus type name for Social (the fpid when
   * there is no name), the email for Email. It shows only for an opened session with an account
   * type, full width and 200 px high at the top of the visible frame.
   */
  private void showLoginWelcome() {
    Activity activity = ContextUtils.getCurrentActivity();

    final Window window = activity.getWindow();

    if (window == null) {
      Log.w(LOG_TAG, "Could not get current active window.");
      return;
    }
    LayoutInflater activityInflater =
        (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View popupView = activityInflater.inflate(R.layout.fp__account_login_welcome, null);

    String welcomeMsg = activity.getResources().getString(R.string.fp__account_login_welcome);
    ObterexSession session = getSession();
    if (session.isOpened() && session.getAccountType() != null) {
      switch (session.getAccountType().getGroup()) {
        case Express:
          // replace takes the name as plain text, so a "$" or a backslash in it is kept.
          welcomeMsg = welcomeMsg.replace("{}", session.getFpid());
          break;
        case Social:
          if (session.getSnsName() == null) {
            welcomeMsg = welcomeMsg.replace("{}", session.getFpid());
          } else {
            // Example: sns name "N" with enum constant T as account type gives "N (T)".
            welcomeMsg =
                welcomeMsg.replace("{}",
                    session.getSnsName() + " (" + session.getAccountType().name() + ")");
          }
          break;
        case Email:
          welcomeMsg = welcomeMsg.replace("{}", session.getEmail());
          break;
        default:
          Log.e(LOG_TAG, "Error in showLoginWelcome(): Unknown login type.");
          break;
      }
      TextView tv = popupView.findViewById(R.id.fp__account_login_welcome_msg);
      if (welcomeMsg != null) {
        tv.setText(welcomeMsg);
        final PopupWindow welcomePopup = new PopupWindow(popupView);
        if (welcomePopup != null) {
          welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
          welcomePopup.setHeight(200);

          welcomePopup.setAnimationStyle(R.style.fp__account_login_welcome_popup_slide);
          // automatically disappear after a period
          new Handler().postDelayed(new Runnable() {
            public void run() {
              // The Handler runs on the calling thread's Looper; isShowing is checked because the
              // popup may already be gone when the 3000 ms delay ends.
              if (welcomePopup != null && welcomePopup.isShowing()) {
                welcomePopup.dismiss();
              }
            }
          }, 3000);

          Rect rectangle = new Rect();
          // rectangle.top is the top of the window's visible display frame, so the popup is placed
          // below the status bar area.
          window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
          welcomePopup.showAtLocation(
              (View) activity.getWindow().getDecorView().findViewById(android.R.id.content),
              Gravity.TOP, 0, rectangle.top);
        }
      }
    }
  }

  /**
   * These getters expose the flags read in initialize(); until it succeeds they return the field
   * defaults.
   */
  public boolean isEnableBindAccountInUserCenter() {
    return enableBindAccountInUserCenter;
  }

  public boolean isEnableSwitchAccountInUserCenter() {
    return enableSwitchAccountInUserCenter;
  }

  public boolean isEnableChangePassword() {
    return enableChangePassword;
  }

  public boolean isEnableLogoutInUserCenter() {
    return enableLogoutInUserCenter;
  }

  public boolean isEnableFanpage() {
    return enableFanpage;
  }

  public String getFanpageUrl() {
    return fanpageUrl;
  }

  public boolean isEnableSwitchToBoundAccount() {
    return enableSwitchToBoundAccount;
  }

  public boolean isEnableCheckSession() {
    return enableCheckSession;
  }

  /**
   * Lifecycle events are forwarded only to the window manager.
   */
  @Override
  public void onPause() {
    WindowManager.getInstance().onPause();
  }

  @Override
  public void onResume() {
    WindowManager.getInstance().onResume();
  }

  /**
   * Runs and removes queued jobs until poll() returns null, on the caller's thread; since every
   * bind result clears the queue before adding, there is at most one job per result.
   */
  public void runJobsInQueue() {
    while (true) {
      JobQueue.Job job = jobQueue.poll();
      if (job == null) {
        break;
      }
      job.run();
    }
  }
}
