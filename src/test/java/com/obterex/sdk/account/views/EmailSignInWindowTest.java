/*
 * Registers through the login window's email form, then signs in with a wrong password. The error
 * must stay in the window, and forgot password sends a reset that the server records for the same
 * address.
 */
package com.obterex.sdk.account.views;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.stubs.GameServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInWindowTest {

    @Test
    public void wrongPasswordShowsTheErrorInTheWindowAndForgotPasswordSendsAReset() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject(), null);
        ObterexAccount account = ObterexAccount.getInstance();
        account.login();
        Windows.click("Sign in with email");
        Windows.type("ann@example.org", "right");
        // Register on the same form creates the account and logs in, and the logout after it
        // leaves a known email for the failed sign-in.
        Windows.click("Register");
        SdkTestSupport.await(() -> delegate.has("login"));
        account.logout();

        account.login();
        Windows.click("Sign in with email");
        Windows.type("ann@example.org", "wrong");
        Windows.click("Sign in");
        Windows.awaitMessage("1109");
        assertFalse(delegate.has("loginError"));
        // Two windows stay stacked, the login window and the email form, because a sign-in error
        // keeps the player in the window and does not reach the delegate.
        assertEquals(2, WindowManager.getInstance().getStackSize());

        Windows.click("Forgot password?");
        Windows.click("Send");
        Windows.awaitMessage("sent");
        assertEquals(List.of("ann@example.org"), server.getResetRequests());
        server.stop();
    }
}
