/*
 * Binds an email from a guest's user center. The window shows the bind at once, but the delegate
 * hears "bind" only when the center closes, together with closeUserCenter. A failed bind in the
 * next guest's center is likewise held back and reaches the game as bindError when that user logs
 * out from the center.
 */
package com.obterex.sdk.account.views;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCenterBindTest {

    @Test
    public void bindByEmailShowsInTheUserCenterAndReachesTheDelegateOnClose() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject(), null);
        ObterexAccount account = ObterexAccount.getInstance();
        account.login(ObterexAccountType.Express);
        SdkTestSupport.await(() -> delegate.has("login"));

        account.showUserCenter();
        Windows.click("Bind account");
        Windows.type("bob@example.org", "secret");
        Windows.click("Bind email");
        Windows.awaitMessage("Account bound");
        assertEquals(account.getSession().getFpid(), server.findFpidByEmail("bob@example.org"));
        // The bind is already on the server, yet the game has not heard of it while the center is
        // open.
        assertFalse(delegate.has("bind"));

        Windows.click("Close");
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertTrue(delegate.has("closeUserCenter"));
        assertTrue(delegate.has("bind"));

        // a failed bind held back in the next user's center reaches the game when they log out
        account.logout();
        // Cleared so the wait below sees the new guest's login and not the first one.
        delegate.events.clear();
        account.createNewExpressAccount();
        SdkTestSupport.await(() -> delegate.has("login"));
        account.showUserCenter();
        Windows.click("Bind account");
        // The email already bound, with the wrong password, fails with 1109 inside the window.
        Windows.type("bob@example.org", "wrong");
        Windows.click("Bind email");
        Windows.awaitMessage("1109");
        Windows.click("Log out");
        assertTrue(delegate.has("bindError"));
        server.stop();
    }
}
