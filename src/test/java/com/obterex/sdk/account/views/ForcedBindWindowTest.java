/*
 * force_binding_after_seconds is 0, so opening a logged-in session again at once shows the forced
 * bind window in place of a login. The login the window holds back reaches the delegate as a
 * second "login", only when the window closes through a bind or through Back with nothing to bind.
 * The window stack must then be empty.
 */
package com.obterex.sdk.account.views;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.stubs.GameServer;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ForcedBindWindowTest {

    @Test
    public void forcedBindWindowClosesOnTheBindAndFinishesTheLogin() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject()
                .put("enable_force_binding_window", true).put("force_binding_after_seconds", 0), null);
        ObterexAccount account = ObterexAccount.getInstance();
        account.login(ObterexAccountType.Express);
        SdkTestSupport.await(() -> delegate.has("login"));
        // Opening again after the first login shows the forced bind window, because the first
        // login is already 0 seconds old.
        account.openSession();

        Windows.type("dan@example.org", "secret");
        Windows.click("Bind email");
        // The second login marks the end of the bind. A forced bind is heard only as that login,
        // never as a bind event.
        SdkTestSupport.await(() -> Collections.frequency(delegate.events, "login") == 2);
        assertEquals(0, WindowManager.getInstance().getStackSize());
        // The email is now bound to the fpid that is logged in.
        assertEquals(account.getSession().getFpid(), server.findFpidByEmail("dan@example.org"));
        assertFalse(delegate.has("bind"));
        server.stop();
    }

    @Test
    public void backOnAForcedBindWindowWithNothingToBindFinishesTheLogin() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        // With only express and email sign-in, an email account has nothing left to bind, so Back
        // must still finish the login.
        server.setSigninMethods(List.of("express", "email"));
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject()
                .put("enable_force_binding_window", true).put("force_binding_after_seconds", 0), null);
        ObterexAccount account = ObterexAccount.getInstance();
        // The session must open inactive first, so register starts a fresh login.
        SdkTestSupport.await(() -> delegate.has("open:false"));
        account.register("eve@example.org", "secret");
        SdkTestSupport.await(() -> delegate.has("login"));
        account.openSession();

        Windows.click("Back");
        SdkTestSupport.await(() -> Collections.frequency(delegate.events, "login") == 2);
        assertEquals(0, WindowManager.getInstance().getStackSize());
        server.stop();
    }
}
