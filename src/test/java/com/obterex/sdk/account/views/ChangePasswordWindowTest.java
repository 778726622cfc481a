/*
 * Registers an email account, opens the change-password form from the user center and submits it
 * twice. A wrong first input must put the server's 1109 in the window message, and the registered
 * password must bring the change message.
 */
package com.obterex.sdk.account.views;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordWindowTest {

    @Test
    public void changePasswordFromTheUserCenterShowsErrorsThenTheChange() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        SdkTestSupport.RecordingDelegate delegate = Windows.start(server, new JSONObject(), null);
        ObterexAccount account = ObterexAccount.getInstance();
        account.register("cy@example.org", "old");
        SdkTestSupport.await(() -> delegate.has("login"));

        account.showUserCenter();
        Windows.click("Change password");
        Windows.type("not-old", "new");
        Windows.click("Change password");
        Windows.awaitMessage("1109");
        // The first input takes the password given at register.
        Windows.type("old", "new");
        Windows.click("Change password");
        Windows.awaitMessage("Password changed");
        server.stop();
    }
}
