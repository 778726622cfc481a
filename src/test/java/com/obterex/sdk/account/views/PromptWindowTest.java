/*
 * Changes a logged-in Express session to VK with an sns id, so opening it asks the player to sign
 * in again. "Sign in again" must start the VK sign-in activity. After needSocialReLogin brings the
 * prompt back, "Not now" opens the session active as the Express account and leaves no window
 * stacked.
 */
package com.obterex.sdk.account.views;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.stubs.GameServer;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptWindowTest {

    @Test
    public void switchToBoundAccountPromptSignsInAgainOrGoesOnAsGuest() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        // The social section makes VK sign-in available, so the prompt offers it.
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject(), SdkTestSupport.socialSection());
        ObterexAccount account = ObterexAccount.getInstance();
        account.login(ObterexAccountType.Express);
        SdkTestSupport.await(() -> delegate.has("login"));
        // A cached VK session whose VK sign-in is gone: opening it asks for the prompt.
        ObterexSession session = account.getSession();
        session.setAccountType(ObterexAccountType.VK);
        session.setSnsId("vk:1");
        account.openSession();

        Windows.click("Sign in again");
        // The next activity started from the current activity must be the VK service activity.
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(ContextUtils.getCurrentActivity()).getNextStartedActivity().getComponent().getClassName());

        // The VK sign-in above is left unfinished. This call brings the prompt back so the other
        // button can be tried.
        account.needSocialReLogin();
        Windows.click("Not now");
        assertTrue(delegate.has("open:true"));
        // Going on as a guest turns the session back to Express and keeps the user logged in.
        assertEquals(ObterexAccountType.Express, session.getAccountType());
        assertTrue(account.isUserLoggedIn());
        assertEquals(0, WindowManager.getInstance().getStackSize());
        server.stop();
    }
}
