package com.obterex.sdk.account;

import com.obterex.sdk.utils.ContextUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obterex.sdk.account.AccountGame.credentials;
import static org.junit.Assert.assertEquals;

/**
 * Once the first login is older than force_binding_after_seconds, opening the session asks for a
 * binding (the bind window) and the game hears of the login only when the bind ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedBindingTest {

    @Test
    public void bindingIsForcedOnceTheFirstLoginIsOlderThanTheSetTime() throws Exception {
        AccountGame g = new AccountGame(new JSONObject()
                .put("enable_force_binding_window", true).put("force_binding_after_seconds", 3));
        String guest = g.guest();
        // the stored session keeps the first-login time
        g.relaunch();
        g.await("login");

        Thread.sleep(3100);
        g.relaunch();
        g.await("open:true");
        assertEquals(List.of("open:true"), g.delegate.events);

        g.run("login", () -> g.account.bind(ObterexAccountType.Email, credentials("f@x.org", "pw")));
        assertEquals(List.of("login"), g.delegate.events);
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.Email, g.session.getAccountType());
        // the forced bind finishes the login as any login does
        assertEquals(guest, ContextUtils.getCurrentUser().getUid());
    }
}
