/*
 * Robolectric tests of the SDK's social features, each with a fresh GameServer and a game activity
 * started from a config that has a social section. They cover VK calls before and after a saved
 * sign-in token, WeChat login without the WeChat app, and WeChat auth responses handed straight to
 * the helper or through WXEntryActivity. They also cover a WeChat pay result passed through
 * WXPayEntryActivity to Unity. Every error callback appends to one list, so each test asserts the
 * whole ordered sequence of errors it expects. The WeChat tests set the helper's loginCallback
 * field directly instead of going through login.
 */
package com.obterex.sdk.social;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obterex.gog.cn.wxapi.WXEntryActivity;
import com.obterex.gog.cn.wxapi.WXPayEntryActivity;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.social.vk.ObterexVkHelper;
import com.obterex.sdk.social.vk.listeners.OnVkGetGameFriendsListener;
import com.obterex.sdk.social.vk.listeners.OnVkGetUserDataListener;
import com.obterex.sdk.social.vk.listeners.OnVkSendGameRequestListener;
import com.obterex.sdk.social.vk.listeners.OnVkShareListener;
import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.obterex.stubs.GameServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.obterex.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private GameServer server;
    private FragmentActivity game;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time; it is
     * shared by callback, shareListener and the inline VK listeners.
     */
    private final List<ObterexError> errors = new ArrayList<ObterexError>();

    /**
     * Success results are ignored; only errors are kept for the assertions.
     */
    private final ObterexCallback callback = new ObterexCallback() {
        @Override public void onSuccess(JSONObject result) { }
        @Override public void onError(ObterexError error) { errors.add(error); }
    };

    private final OnVkShareListener shareListener = new OnVkShareListener() {
        @Override public void onSuccess(String shareResults) { }
        @Override public void onError(ObterexError error) { errors.add(error); }
    };

    @Before
    public void startGame() throws Exception {
        server = SdkTestSupport.startServer();
        game = SdkTestSupport.startGame(SdkTestSupport.config(server, null, null, SdkTestSupport.socialSection()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the single Bundle argument that the Social API calls take, naming the network in
     * social_type.
     */
    private static Bundle type(String socialType) {
        Bundle bundle = new Bundle();
        bundle.putString("social_type", socialType);
        return bundle;
    }

    @Test
    public void vkRefusesEachCallBeforeLoginThenSharesTextThroughVksDialog() throws Exception {
        ObterexVkHelper vk = ObterexVkHelper.getInstance();
        // No VK token is saved yet, so all five calls below are expected to fail with
        // VkNotLoggedIn, even the two shares that point at an image file that does not exist.
        vk.getUserData(new OnVkGetUserDataListener() {
            @Override public void onSuccess(SocialUser user) { }
            @Override public void onError(ObterexError error) { errors.add(error); }
        });
        vk.getGameFriends(new OnVkGetGameFriendsListener() {
            @Override public void onSuccess(JSONArray friendsInGame) { }
            @Override public void onError(ObterexError error) { errors.add(error); }
        });
        vk.sendGameRequest("42", "join me", new OnVkSendGameRequestListener() {
            @Override public void onSuccess(String otherData) { }
            @Override public void onError(ObterexError error) { errors.add(error); }
        });
        vk.shareText("title", "message", "http://127.0.0.1/", "/nonexistent.png", shareListener);
        vk.shareImage("message", "/nonexistent.png", shareListener);
        assertEquals(5, errors.size());
        for (ObterexError error : errors) {
            assertEquals(ObterexError.VkNotLoggedIn, error);
        }

        // A VK user signed in on this device (the token VK's sign-in leaves).
        Map<String, String> token = new HashMap<String, String>();
        // These fields make a token as VK's sign-in would; saved under the preferences key VK's
        // SDK reads, it makes isUserLoggedIn true.
        token.put(VKAccessToken.ACCESS_TOKEN, "vk-token");
        token.put(VKAccessToken.USER_ID, "42");
        token.put(VKAccessToken.EXPIRES_IN, "0");
        VKAccessToken.tokenFromParameters(token)
                .saveTokenToSharedPreferences(game, "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        assertEquals(Boolean.TRUE, ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, type("VK")));

        // A real, decodable 4 by 4 PNG this time, unlike the missing path above, so the share can
        // go on to open its dialog.
        File image = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        vk.shareText("title", "message", "http://127.0.0.1/", image.getPath(), shareListener);
        // Fragment transactions are committed on the main looper, so it is idled before the dialog
        // is looked up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG"));

        // Logout is expected to drop the saved token, turning isUserLoggedIn back to false.
        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, type("VK"));
        assertEquals(Boolean.FALSE, ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, type("VK")));
    }

    @Test
    public void wechatLoginWithoutTheAppFailsAndIsRecorded() throws Exception {
        // No WeChat app is installed under Robolectric, so login fails at once and the error
        // reaches the callback before the call returns.
        ObterexSdk.callApi("Social.login", type("WeChat"), callback);
        assertEquals(List.of(ObterexError.WechatLoginFailed), errors);
        // The social_auth BI event may arrive later, so the test polls for it before checking that
        // it records a failure.
        await(() -> server.getBiRecords().toString().contains("\"social_auth\""));
        assertTrue(server.getBiRecords().toString().contains("\"success\":false"));
    }

    @Test
    public void wechatAuthResponsesReachTheLoginCallback() {
        ObterexWechatHelper wechat = ObterexWechatHelper.getInstance();
        wechat.loginCallback = callback;
        // Four responses go in but only three errors are expected, in this order, so not every
        // response reaches the callback.
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM};
        for (int code : codes) {
            wechat.onResp(authResp(code, "fp_wechat_sdk"));
        }
        wechat.onResp(authResp(BaseResp.ErrCode.ERR_USER_CANCEL, "another_state"));
        assertEquals(List.of(ObterexError.WechatUserCancel, ObterexError.WechatUserCancel,
                ObterexError.WechatLoginFailed), errors);
    }

    @Test
    public void wxEntryActivityHandsTheAuthResponseToTheLoginAndCloses() {
        ObterexWechatHelper.getInstance().loginCallback = callback;
        // Each entry screen is built from the intent that the WeChat SDK itself starts, so it
        // reads the response as it would when WeChat opens it.
        WXEntryActivity cancelled = Robolectric.buildActivity(WXEntryActivity.class,
                fromWechat(authResp(BaseResp.ErrCode.ERR_USER_CANCEL, "fp_wechat_sdk"), WXEntryActivity.class)).setup().get();
        WXEntryActivity otherState = Robolectric.buildActivity(WXEntryActivity.class,
                fromWechat(authResp(BaseResp.ErrCode.ERR_OK, "another_state"), WXEntryActivity.class)).setup().get();
        // A cancel carrying the login state gives WechatUserCancel, while an OK carrying another
        // state gives WechatNotInWhiteList.
        assertEquals(List.of(ObterexError.WechatUserCancel, ObterexError.WechatNotInWhiteList), errors);
        // Both screens finish after handing on the response, whatever its result.
        assertTrue(cancelled.isFinishing() && otherState.isFinishing());
    }

    @Test
    public void wxPayEntryActivityHandsThePayResultToUnity() throws Exception {
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        pay.prepayId = "prepay-1";
        pay.extData = "order-7";
        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWechat(pay, WXPayEntryActivity.class)).setup().get();

        assertTrue(screen.isFinishing());
        // messages holds one array per message sent to Unity; element 2 is the text of the
        // message, here the JSON pay result.
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject result = new JSONObject(UnityPlayer.messages.get(0)[2]);
        assertTrue(result.getBoolean("success"));
        // errCode comes back as a string, and extData is carried through unchanged from the
        // PayResp.
        assertEquals("0", result.getString("errCode"));
        assertEquals("prepay-1", result.getString("prepayId"));
        assertEquals("invalid", result.getString("transaction"));
        assertEquals("order-7", result.getString("extData"));
    }

    private static SendAuth.Resp authResp(int errCode, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        return resp;
    }

    /**
     * The intent the WeChat app opens the game's entry screen with, carrying the response.
     */
    private static Intent fromWechat(BaseResp resp, Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields into the bundle that the entry screen later reads
        // back.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = screen.getName();
        args.bundle = bundle;
        // Under Robolectric the activity start is only recorded, and getNextStartedActivity takes
        // that recorded intent so the test can build the screen itself.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    }
}
