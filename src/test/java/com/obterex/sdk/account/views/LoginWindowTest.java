/*
 * Opens the login window, checks that it hides on pause and shows again on resume, then presses
 * the guest button. That must create one account, log in and close the window, leaving an empty
 * window stack.
 */
package com.obterex.sdk.account.views;

import android.app.Dialog;
import android.view.View;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LoginWindowTest {

    @Test
    public void guestButtonLogsInAndClosesTheWindowWhichHidesWhilePaused() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject(), null);
        ObterexAccount.getInstance().login();
        // Taken before pausing, so the same dialog is checked for hiding, closing and visibility.
        Dialog login = Windows.top();

        // Pausing hides the window's decor view rather than dismissing the dialog, and resume
        // shows it again.
        ObterexSdk.onPause();
        assertEquals(View.GONE, login.getWindow().getDecorView().getVisibility());
        ObterexSdk.onResume();
        assertEquals(View.VISIBLE, login.getWindow().getDecorView().getVisibility());

        Windows.click("Play as guest");
        SdkTestSupport.await(() -> delegate.has("login"));
        assertFalse(login.isShowing());
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertEquals(1, server.accountCount());
        server.stop();
    }
}
