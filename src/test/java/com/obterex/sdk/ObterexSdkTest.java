/*
 * Robolectric test that starts the SDK against a local GameServer and checks one flow end to end.
 * Start-up sets up the modules from the config sections, and callApi routes calls made by name
 * into the social module. An activity result forwarded through ObterexSdk then reaches VK's login
 * callback, and the resulting BI record arrives at the server.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.stubs.GameServer;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.obterex.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkTest {

    @Test
    public void startSetsUpModulesFromTheirSectionsAndHandsThemTheGame() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        // The config has an empty account section, no payment section and the VK plus WeChat
        // social section, so the checks below can tell the three cases apart.
        FragmentActivity game = SdkTestSupport.startGame(SdkTestSupport.config(server,
                new JSONObject(), null, SdkTestSupport.socialSection()));

        // Start-up has to write at least one line under the CI_Version log tag.
        assertFalse(ShadowLog.getLogsForTag("CI_Version").isEmpty());
        assertTrue(ObterexAccount.getInstance().isModuleInitialized());
        assertTrue(ObterexSocial.getInstance().isModuleInitialized());
        // vk is listed among the social adapters. facebook is not, and googleiab has no payment
        // section at all, so both count as disabled.
        assertTrue(ObterexSdk.isModuleHelperEnabled("social", "vk"));
        assertFalse(ObterexSdk.isModuleHelperEnabled("social", "facebook"));
        assertFalse(ObterexSdk.isModuleHelperEnabled("payment", "googleiab"));
        // With no payment section in the SDK config, the section handed to the module is used.
        ObterexPayment.getInstance().initialize(new JSONObject("{\"adapters\":[\"googleiab\"],\"googleiab\":"
                + "{\"base64_encoded_public_key\":\"k\",\"payment_app_id\":\"p\",\"products\":[]}}"));
        assertTrue(ObterexPayment.getInstance().isModuleInitialized());

        // callApi reaches the social module: a VK login opens VK's sign-in screen.
        final ObterexError[] error = new ObterexError[1];
        Bundle vk = new Bundle();
        vk.putString("social_type", "VK");
        ObterexSdk.callApi("Social.login", vk, new ObterexCallback() {
            @Override public void onSuccess(JSONObject result) { }
            @Override public void onError(ObterexError e) { error[0] = e; }
        });
        Intent signIn = shadowOf(game).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), signIn.getComponent().getClassName());
        // This overload of callApi returns the called method's result. Boolean.FALSE shows that
        // the call reached the social module and that no VK user is logged in yet.
        assertEquals(Boolean.FALSE, ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, vk));

        // The game's forwarded activity result reaches the module: VK's cancelled sign-in fails,
        // and the SDK's BI record of it reaches the collector.
        ObterexSdk.onActivityResult(VKServiceActivity.VKServiceType.Authorization.getOuterCode(),
                Activity.RESULT_CANCELED, new Intent());
        assertEquals(ObterexError.VkException, error[0]);
        // The BI record reaches the server through Volley on another path, so await idles the main
        // looper until the record appears.
        await(() -> server.getBiRecords().toString().contains("sdk_log"));
        server.stop();
    }
}
