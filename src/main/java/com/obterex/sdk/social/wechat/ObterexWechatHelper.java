/*
 * Runs the WeChat sign-in for the SDK through one shared instance. Calling `initialize` registers
 * the app, then `login` sends an auth request to the WeChat app. The host passes the reply intent
 * to `handleIntent`, and the reply arrives at `onResp`. From there the auth code is exchanged for
 * a token, the token is used to fetch the user profile, and the result reaches the stored
 * `loginCallback` as user JSON. Each failure step reports to `AccountEagle.socialAuth` and to the
 * callback, and most also log a BI event. The static app credentials and the instance token fields
 * carry state between these asynchronous steps.
 */
package com.obterex.sdk.social.wechat;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.tools.KGLog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public final class ObterexWechatHelper extends BaseSocialHelper {
  static {
      Log.d("CI_Version","DW SDK lib:com.obterex.sdk.social.wechat,Version:"+BuildConfig.ciSDKVersion+",commitId:"+BuildConfig.ciGitCommitId+",buildTime:"+BuildConfig.ciBuildTime);
  }
  /**
   * Lazily created and never replaced. `onResp` and the not-installed path reach the callback
   * through `getInstance()`, so they see whatever `login` stored on this object.
   */
  private static ObterexWechatHelper instance = null;

  private static final String LOG_TAG = ObterexWechatHelper.class.getSimpleName();

  /**
   * Set by `initialize`, cleared by `setInitialized(false)`, and read when building the
   * token-exchange URL.
   */
  private static String APP_ID = null;
  private static String APP_SECRET = null;

  private SocialUser user = null;
  public IWXAPI api = null;
  private String authCode = null;
  private String authToken = null;
  private String authOpenId = null;

  /**
   * Overwritten by each `login` call, so only the most recent caller hears the outcome of a flow
   * already in progress.
   */
  public ObterexCallback loginCallback = null;

  public static ObterexWechatHelper getInstance() {
    if (instance == null) {
      instance = new ObterexWechatHelper();
    }
    return instance;
  }

  @Override
  public void initialize(JSONObject helperConfig) throws Exception {
    // Repeat calls keep the first config until `setInitialized(false)` resets the flag.
    if(this.isHelperInitialized()){
      return;
    }
    KGLog.i(LOG_TAG, "ObterexWechatHelper initialize config = " + helperConfig.toString());
    // `getString` throws if a key is absent, so the exception leaves `initialize` with the helper
    // still uninitialized.
    APP_ID = helperConfig.getString("app_id");
    APP_SECRET = helperConfig.getString("app_key");

    // With either value empty, only a warning is logged and the flags stay false, so a later call
    // can retry.
    if (!TextUtils.isEmpty(APP_ID) && !TextUtils.isEmpty(APP_SECRET)) {
      KGLog.d(LOG_TAG,"appid"+ APP_ID);
      api = WXAPIFactory.createWXAPI(ContextUtils.getCurrentActivity(), APP_ID);
      api.registerApp(APP_ID);

      // Both flags are set only after `registerApp` has returned.
      this.helperConfig = helperConfig;
      this.helperInitialized = true;
    } else {
      Log.w(LOG_TAG,"wechar appid or appkey not set");
    }
  }


  @Override
  public void setInitialized(boolean initialized) {
    try{
      super.setInitialized(initialized);
      // Only a reset to false clears credentials, tokens and the cached user. Setting true leaves
      // them as they are.
      if (!initialized) {
        // Clear credentials and cached user data
        APP_ID = null;
        APP_SECRET = null;
        authCode = null;
        authToken = null;
        authOpenId = null;
        user = null;
        if(this.api != null) {
          this.api.unregisterApp();
        }
      }
    }catch (Throwable e){
      Log.w(LOG_TAG,"setInitialized error",e);
    }
  }

  @Override
  public void login(final ObterexCallback loginCallback) {
    KGLog.i(LOG_TAG,"ObterexWechatHelper login.");
    this.loginCallback = loginCallback;
    // `api` is only created by a successful `initialize`, so that must run first.
    if(!api.isWXAppInstalled()){
      // The not-installed path sends no request and logs no BI event. It reports
      // `WechatLoginFailed` at once.
      Toast.makeText(ContextUtils.getCurrentActivity(),"请安装微信客户端",Toast.LENGTH_LONG).show();
      int errorCode = ObterexError.WechatLoginFailed.getIntValue();
      JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.WeChat, null, null);
      AccountEagle.socialAuth(authInfo, false, errorCode, "not installed wechat");
      getInstance().loginCallback.onError(ObterexError.WechatLoginFailed);
      return;
    }

    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    // `onResp` compares the reply's state to this same literal, so both must change together.
    req.state = "fp_wechat_sdk";
    api.sendReq(req);
  }

  @Override
  public boolean isUserLoggedIn() {
    return true;
  }

  @Override
  public String getPlatformName() {
    return "wx";
  }

  @Override
  public void logout() {

  }

  public void onReceivedWechatAuthCode(String code){
    KGLog.i(LOG_TAG,"setWechatAuthCode code = "+code);
    this.authCode = code;
    // A null code starts no request and fires no callback.
    if(this.authCode!=null){
      requestWechatTokenWithCode(this.authCode);
    }
  }

  public void requestWechatTokenWithCode(String code) {
    //正式获取Token，通过code去请求获取token
    String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code";
    KGLog.i(LOG_TAG, "requestWechatTokenWithCode appid = "+APP_ID);
    // The whole response body goes to `getWechatUserInfo`, which does the parsing. A network error
    // instead ends the flow with `WechatGetUserDataFailed`.
    ObterexStringRequest stringRequest = new ObterexStringRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<String>() {
      @Override
      public void onResponse(String s) {
        KGLog.i(LOG_TAG, "requestWechatTokenWithCode response received");
        getWechatUserInfo(s);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        int errorCode = ObterexError.WechatGetUserDataFailed.getIntValue();
        JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.WeChat, null, null);
        AccountEagle.socialAuth(authInfo, false, errorCode, volleyError.toString());
        if(loginCallback != null) {
          loginCallback.onError(ObterexError.WechatGetUserDataFailed);
        }
        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] requestWechatTokenWithCode onErrorResponse error = "+volleyError.toString());
      }
    });

    // 20000 ms, so each of the two requests can wait up to 20 seconds.
    stringRequest.setTimeoutMillis(20000);
    NetworkUtils.add(stringRequest);
  }

  public void getWechatUserInfo(String tokenInfo) {
    try {
      // If the body is not JSON or lacks `access_token` or `openid`, an exception is thrown. The
      // outer catch then reports `WechatGetUserDataFailed` and no profile request is sent.
      JSONObject obj = new JSONObject(tokenInfo);
      String accessToken = obj.getString("access_token");
      // Stored on the instance because the profile listener below reads `authToken` when it builds
      // the user and the auth info.
      this.authToken = accessToken;
      String openid = obj.getString("openid");
      this.authOpenId = openid;

      String url = "https://api.weixin.qq.com/sns/userinfo?openid=" + openid + "&access_token=" + accessToken;
      KGLog.i(LOG_TAG, "getWechatUserInfo openid = "+openid);
      ObterexStringRequest stringRequest = new ObterexStringRequest(com.android.volley.Request.Method.GET, url, null
          , new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
          try {
            // If the request decoded the body as ISO-8859-1, this recovers the raw bytes and
            // decodes them as UTF-8, so non-Latin nicknames come out intact.
            String response  = new String(s.getBytes("ISO-8859-1"),"UTF-8");
            KGLog.i(LOG_TAG, "getWechatUserInfo response = " + response);
            JSONObject userInfo = new JSONObject(response);
            String openid = userInfo.getString("openid");
            String userName = userInfo.getString("nickname");
            KGLog.i(LOG_TAG, "getWechatUserInfo userName = " + userName);
            // Any missing profile key throws here. The catch then reports failure even though the
            // token exchange succeeded.
            String sex = userInfo.getString("sex");
            String icon = userInfo.getString("headimgurl");
            user = new SocialUser(openid, icon, userName, sex, "", authToken);
            KGLog.i(LOG_TAG, "Wechat get user info user.toJson = " + user.toJson());
            JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.WeChat, openid, authToken);
            // Success is reported with code 0 before the caller's `onSuccess`, and only this path
            // passes a real openid and token.
            AccountEagle.socialAuth(authInfo, true, 0, "ok");
            if(loginCallback != null) {
              loginCallback.onSuccess(user.toJson());
            }
          } catch (Exception e) {
            KGLog.w(LOG_TAG, "getWechatUserInfo.onResponse.catch", e);
            int errorCode = ObterexError.WechatGetUserDataFailed.getIntValue();
            JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.WeChat, null, null);
            AccountEagle.socialAuth(authInfo, false, errorCode, e.getMessage());
            if(loginCallback != null) {
              loginCallback.onError(ObterexError.WechatGetUserDataFailed);
            }
            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onResponse2 exception");
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          int errorCode = ObterexError.WechatGetUserDataFailed.getIntValue();
          JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.WeChat, null, null);
          AccountEagle.socialAuth(authInfo, false, errorCode, volleyError.getMessage());
          if(loginCallback != null) {
            loginCallback.onError(ObterexError.WechatGetUserDataFailed);
          }
          ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onErrorResponse = "+volleyError.toString());
        }
      });
      stringRequest.setTimeoutMillis(20000);
      NetworkUtils.add(stringRequest);
    } catch (Exception e) {
      Log.w(LOG_TAG, "getWechatUserInfo.catch error", e);
      int errorCode = ObterexError.WechatGetUserDataFailed.getIntValue();
      JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.WeChat, null, null);
      AccountEagle.socialAuth(authInfo, false, errorCode, e.getMessage());
      if(loginCallback != null) {
        loginCallback.onError(ObterexError.WechatGetUserDataFailed);
      }
      ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexWechatHelper] getWechatUserInfo onResponse1 exception");
    }
  }


  /**
   * Does nothing before `initialize`, so a reply arriving then never reaches `onResp`.
   */
  public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
    if(api!=null) {
      api.handleIntent(intent, eventHandler);
    }
  }

  public void onResp(BaseResp resp) {
    // Replies that are not auth replies, or that carry a different state, are ignored without any
    // callback.
    if (resp instanceof SendAuth.Resp) {
      SendAuth.Resp authResp = (SendAuth.Resp) resp;
      if("fp_wechat_sdk".equals(authResp.state)) {
        switch (authResp.errCode) {
          case BaseResp.ErrCode.ERR_OK:
            String code = authResp.code;
            Log.i("WXEntryActivity", "WXEntryActivity onResp"
                + " code = " + code
                + " state = " + authResp.state
                + " url = " + authResp.url
                + " lang = " + authResp.lang
                + " country = " + authResp.country);
            // Goes on to the token exchange. The caller hears nothing until the profile step ends.
            getInstance().onReceivedWechatAuthCode(code);
            break;
          case BaseResp.ErrCode.ERR_USER_CANCEL:
          // User cancel and auth denied both map to `WechatUserCancel`. Every other error code
          // becomes `WechatLoginFailed`.
          case BaseResp.ErrCode.ERR_AUTH_DENIED:
            getInstance().loginCallback.onError(ObterexError.WechatUserCancel);
            break;
          default:
            getInstance().loginCallback.onError(ObterexError.WechatLoginFailed);
            break;
        }
      }
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only logs. WeChat results reach this helper through `handleIntent` and `onResp` instead.
    KGLog.i(LOG_TAG, "ObterexWechatHelper onActivityResult = "+requestCode+" "+resultCode);
  }

}
