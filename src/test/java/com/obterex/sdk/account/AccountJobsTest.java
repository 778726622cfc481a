/*
 * Robolectric tests that run each account operation through AccountGame against a local GameServer
 * and check the outcome three ways: the events the delegate recorded, the session and current-user
 * state left in the SDK, and what the server stored or received. Each test starts from a new
 * AccountGame with an empty account section. Its setup closes any cached session and waits for
 * open:false before the test acts.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.vk.sdk.VKServiceActivity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.obterex.sdk.account.AccountGame.credentials;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each as the game runs it against the passport stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Reads the text of the most recent popup window, where the welcome message appears after a
     * login. It expects that popup's content view to be a TextView.
     */
    private static String welcomeText() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getText().toString();
    }

    @Test
    public void cachedSessionIsCheckedAndLogsInOnTheNextStart() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        String fpid = g.guest();
        // Restarting while the guest session is still cached makes openSession report open:true
        // and then log in with the cached session, without another guest call.
        g.restart();
        g.await("login");
        // Comparing the exact list also checks the order: the open event with a cached session
        // comes before the login event.
        assertEquals(List.of("open:true", "login"), g.delegate.events);
        assertEquals(fpid, g.session.getFpid());
        assertTrue(g.account.isUserLoggedIn());
    }

    @Test
    public void guestLoginWelcomesTheUserLogoutEndsItAndNewGuestIsAnotherAccount() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        String guest = g.guest();
        assertEquals(ObterexAccountType.Express, g.session.getAccountType());
        // The welcome text uses the guest's fpid as the display name.
        assertEquals("Welcome, " + guest + "!", welcomeText());
        assertEquals(guest, ContextUtils.getCurrentUser().getUid());

        g.run("logout", g.account::logout);
        assertFalse(g.account.isUserLoggedIn());
        // Logout clears both the current user's uid and the session object stored under the
        // session key.
        assertNull(ContextUtils.getCurrentUser().getUid());
        assertNull(LocalStorageUtils.readObject("session"));
        // A plain guest login after logout gets the same fpid back. createNewExpressAccount below
        // makes a second account instead, so the server then counts two.
        assertEquals(guest, g.guest());

        g.run("logout", g.account::logout);
        g.run("login", g.account::createNewExpressAccount);
        assertNotEquals(guest, g.session.getFpid());
        assertEquals(2, g.server.accountCount());
    }

    @Test
    public void registerThenEmailSignIn() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        String fpid = g.register("a@x.org");
        // register logs the user in straight away, and the server has linked the email to the new
        // fpid.
        assertEquals(fpid, g.server.findFpidByEmail("a@x.org"));
        g.run("logout", g.account::logout);
        // A second registration with the same email is refused, and the refusal arrives as a login
        // error.
        g.run("loginError", () -> g.account.register("a@x.org", "other"));
        assertEquals(ObterexError.EmailAlreadyExists, g.delegate.error);

        // A wrong password and an unknown email give different errors, so the difference the
        // server reports reaches the delegate.
        g.run("loginError", () -> g.account.login(ObterexAccountType.Email, credentials("a@x.org", "bad")));
        assertEquals(ObterexError.WrongPassword, g.delegate.error);
        g.run("loginError", () -> g.account.login(ObterexAccountType.Email, credentials("b@x.org", "pw")));
        assertEquals(ObterexError.EmailNotFound, g.delegate.error);
        g.run("login", () -> g.account.login(ObterexAccountType.Email, credentials("a@x.org", "pw")));
        assertEquals(fpid, g.session.getFpid());
        assertEquals(ObterexAccountType.Email, g.session.getAccountType());
        assertEquals("Welcome, a@x.org!", welcomeText());
        // The password reaches neither the log nor the RUM records.
        SdkTestSupport.await(() -> g.server.getRumRecords().toString().contains("\"service\":\"signup\""));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("password=")));
        assertFalse(g.server.getRumRecords().toString().contains("password="));

        g.run("logout", g.account::logout);
        // An email containing $1 must still appear unchanged in the welcome text.
        g.register("$1@x.org");
        assertEquals("Welcome, $1@x.org!", welcomeText());
    }

    @Test
    public void socialLoginAndBindStopAtThePlatformAndTheErrorReachesTheDelegate() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        // A VK login only starts VK's sign-in activity. The test then returns a cancelled result
        // through ObterexSdk.onActivityResult, as the game would.
        g.account.login(ObterexAccountType.VK);
        Intent signIn = shadowOf(g.activity).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), signIn.getComponent().getClassName());
        g.run("loginError", () -> ObterexSdk.onActivityResult(
                VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_CANCELED, new Intent()));
        assertEquals(ObterexError.VkException, g.delegate.error);
        // A WeChat login needs no forwarded result here; its error reaches the delegate by itself.
        g.run("loginError", () -> g.account.login(ObterexAccountType.WeChat));
        assertEquals(ObterexError.WechatLoginFailed, g.delegate.error);

        String guest = g.guest();
        // A failed social bind leaves the guest session as it was and creates no account on the
        // server, so the count stays at one.
        g.run("bindError", () -> g.account.bind(ObterexAccountType.WeChat));
        assertEquals(ObterexError.FailedToBindWithSocialID, g.delegate.error);
        assertEquals(guest, g.session.getFpid());
        assertEquals(1, g.server.accountCount());
    }

    @Test
    public void bindEmailToTheGuestThenUnbindIt() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        g.register("taken@x.org");
        g.run("logout", g.account::logout);
        String guest = g.guest();

        g.run("bindError", () -> g.account.bind(ObterexAccountType.Email, credentials("taken@x.org", "pw")));
        assertEquals(ObterexError.AccountBoundToOther, g.delegate.error);
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.Express, g.session.getAccountType());

        // Binding a free email keeps the guest's fpid and changes the session type to Email, and
        // the server maps the email to that same fpid.
        g.run("bind", () -> g.account.bind(ObterexAccountType.Email, credentials("g@x.org", "pw")));
        assertEquals(guest, g.server.findFpidByEmail("g@x.org"));
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.Email, g.session.getAccountType());
        assertEquals("g@x.org", g.session.getEmail());

        // Unbinding reverses the bind: the server drops the email mapping, and the session goes
        // back to Express with no email.
        g.run("unbind", () -> g.account.unbind(ObterexAccountType.Email));
        assertNull(g.server.findFpidByEmail("g@x.org"));
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.Express, g.session.getAccountType());
        assertNull(g.session.getEmail());
    }

    @Test
    public void changePasswordThenResetPassword() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        g.register("c@x.org");
        // The outcome goes only to the change-password window, so the collectors show when it is in.
        g.account.changePassword("bad", "new");
        // Waiting for this BI text before the second change keeps the two password requests in
        // order.
        SdkTestSupport.await(() -> g.server.getBiRecords().toString().contains("1109"));
        g.account.changePassword("pw", "new");
        // Two change_password RUM records mean that both attempts, the failing one and the
        // successful one, have been answered.
        SdkTestSupport.await(() -> g.server.getRumRecords().stream().filter(r -> r.contains("change_password")).count() == 2);
        g.run("logout", g.account::logout);
        // The old password now fails and the new one works, which shows the second change took
        // effect on the server.
        g.run("loginError", () -> g.account.login(ObterexAccountType.Email, credentials("c@x.org", "pw")));
        assertEquals(ObterexError.WrongPassword, g.delegate.error);
        g.run("login", () -> g.account.login(ObterexAccountType.Email, credentials("c@x.org", "new")));

        // For a known email, resetPassword reports resetPending and the server records exactly one
        // reset request. For an unknown email it reports EmailNotFound.
        g.run("resetPending", () -> g.account.resetPassword("c@x.org"));
        assertEquals(List.of("c@x.org"), g.server.getResetRequests());
        g.run("resetError", () -> g.account.resetPassword("none@x.org"));
        assertEquals(ObterexError.EmailNotFound, g.delegate.error);
    }

    @Test
    public void availableAccountTypesKeepTheEnabledSocialOnesAndAreCached() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        Object[] got = new Object[2];
        ObterexAccount.OnGetAccountTypesListener listener = new ObterexAccount.OnGetAccountTypesListener() {
            // The first success fills slot 0 and any later success fills slot 1. An error also
            // goes to slot 0, which then fails the set comparison below.
            @Override public void onSuccess(Set<ObterexAccountType> types) { got[got[0] == null ? 0 : 1] = types; }
            @Override public void onError(ObterexError error) { got[0] = error; }
        };
        g.account.getAvailableAccountTypes(listener);
        SdkTestSupport.await(() -> got[0] != null);
        // The expected set is Express and Email plus the VK and WeChat types enabled in the social
        // section.
        assertEquals(EnumSet.of(ObterexAccountType.Express, ObterexAccountType.Email, ObterexAccountType.VK,
                ObterexAccountType.WeChat), got[0]);
        // The server is now limited to express sign-in, yet the second call hands back the very
        // same set object with no waiting. This shows the first result was cached and the server
        // was not asked again.
        g.server.setSigninMethods(List.of("express"));
        g.account.getAvailableAccountTypes(listener);
        assertSame(got[0], got[1]);
    }
}
