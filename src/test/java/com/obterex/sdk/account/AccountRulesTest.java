/*
 * Runs the account jobs against the test game server through AccountGame, which starts the game,
 * records what the delegate hears and runs an action until a named event arrives. Within a test,
 * state carries across restarts: session fields and LocalStorage values set before restart() are
 * what the next open reads. The tests cover a request signed with another game_key, tampered
 * cached sessions, whether a restart refreshes the session key, authenticate choosing login or
 * bind, and switchAccount putting back the old account when the switch fails.
 */
package com.obterex.sdk.account;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: request signature, error codes, the open-session branches,
 * bind versus login after authenticate, and the switch-account restore.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * A copy of the config with only game_key changed makes the server refuse the signature, and
     * that code must come back as the unspecific error.
     */
    @Test
    public void requestsSignedWithAnotherGameKeyAreRefusedAndAnUnknownCodeIsUnspecific() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        // The config is copied through toString before the put, so g.config keeps the right key
        // for any later use.
        SdkTestSupport.startGame(new JSONObject(g.config.toString()).put("game_key", "wrong-key"));
        g.run("loginError", () -> g.account.login(ObterexAccountType.Express));
        // the stand-in answers 1119 (bad signature), which the SDK does not name
        assertEquals(ObterexError.ErrorUnspecific, g.delegate.error);
        // No account exists, so the refusal came before anything was created on the server.
        assertEquals(0, g.server.accountCount());
    }

    /**
     * Three tampered caches, each followed by a restart that must open inactive ("open:false").
     */
    @Test
    public void expiredRejectedOrForeignCachedSessionsOpenInactive() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        g.guest();
        String key = g.session.getSessionKey();
        long now = System.currentTimeMillis() / 1000L;

        // One second in the past is enough to count as expired. The session still ends up Opened
        // and keeps its key, so expiry does not wipe the cache.
        g.session.setExpireOn(now - 1);
        g.restart();
        g.await("open:false");
        assertEquals(ObterexSession.State.Opened, g.session.state);
        assertEquals(key, g.session.getSessionKey());

        g.session.setExpireOn(now + 3600);
        // A key the server does not know also opens inactive, and the unknown key is left in place
        // as it was.
        g.session.setSessionKey("unknown");
        g.restart();
        g.await("open:false");
        assertEquals("unknown", g.session.getSessionKey());

        g.session.setSessionKey(key);
        // With the real key but an fpid it does not belong to, the open wipes both fpid and key
        // and nobody is logged in.
        g.session.setFpid("999");
        g.restart();
        g.await("open:false");
        assertEquals(ObterexSession.State.Opened, g.session.state);
        assertNull(g.session.getFpid());
        assertNull(g.session.getSessionKey());
        assertFalse(g.account.isUserLoggedIn());
    }

    /**
     * The refresh comes from the flag that logout leaves or from a stored session time that is too
     * old. It needs account_session_refreshable, and a guest with no stored time never refreshes.
     */
    @Test
    public void cachedSessionIsRefreshedAfterLogoutOrPastTheCacheTimeoutWhenRefreshable() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        g.guest();
        // The logout here leaves the refresh flag that the first restart below uses up.
        g.run("logout", g.account::logout);
        String fpid = g.guest();
        assertTrue("the refresh flag left by logout", refreshedOnRestart(g, g.config));
        assertFalse("the flag is spent", refreshedOnRestart(g, g.config));

        // The stored time is one day and one second back, which the check treats as older than
        // account_cache_timeout. The refresh changes only the key and keeps the fpid.
        String old = String.valueOf(System.currentTimeMillis() / 1000L - 86401);
        LocalStorageUtils.save("fp_session_ts", old);
        assertTrue("older than account_cache_timeout", refreshedOnRestart(g, g.config));
        assertEquals(fpid, g.session.getFpid());

        g.run("logout", g.account::logout);
        g.guest();
        LocalStorageUtils.save("fp_session_ts", old);
        // With account_session_refreshable false, neither the flag left by the logout above nor
        // the old time brings a new key.
        assertFalse("not refreshable", refreshedOnRestart(g,
                new JSONObject(g.config.toString()).put("account_session_refreshable", false)));

        LocalStorageUtils.wipe("fp_session_ts");
        // With no fp_session_ts at all, the restart keeps the key and the server must get a BI
        // record with that text.
        assertFalse("a guest session without a server time", refreshedOnRestart(g, g.config));
        SdkTestSupport.await(() -> g.server.getBiRecords().toString().contains("express login do not refresh"));
    }

    /** Restarts from config with the session cached as it is; whether it came back with a new key. */
    private static boolean refreshedOnRestart(AccountGame g, JSONObject config) throws Exception {
        // Taken before the restart and compared after it. Every restart here must open active and
        // then log in, and nothing else may be heard.
        String key = g.session.getSessionKey();
        g.restart(config);
        g.await("login");
        assertEquals(List.of("open:true", "login"), g.delegate.events);
        return !key.equals(g.session.getSessionKey());
    }

    @Test
    public void authenticateLogsInWhenInactiveAndBindsWhenActive() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        // what a VK sign-in hands on once the platform has answered
        g.run("login", () -> g.session.authenticate(ObterexAccountType.VK, vk("42", null)));
        String other = g.session.getFpid();
        assertEquals("vk:42", g.session.getSnsId());
        g.run("logout", g.account::logout);
        String guest = g.guest();

        // With the guest's fpid, authenticate binds instead. vk:42 already belongs to the first
        // account, so the error names it and the guest session stays Express.
        g.run("bindError", () -> g.session.authenticate(ObterexAccountType.VK, vk("42", guest)));
        assertEquals(ObterexError.VkAccountBoundToOther, g.delegate.error);
        assertTrue(g.delegate.error.toJsonString().contains("vk:42"));
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.Express, g.session.getAccountType());

        // A VK id that nobody holds binds to the same fpid and turns the account type to VK.
        g.run("bind", () -> g.session.authenticate(ObterexAccountType.VK, vk("7", guest)));
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.VK, g.session.getAccountType());
        assertEquals("vk:7", g.session.getSnsId());

        // Unbinding turns the account back into Express and clears the sns id.
        g.run("unbind", () -> g.account.unbind(ObterexAccountType.VK));
        assertEquals(guest, g.session.getFpid());
        assertEquals(ObterexAccountType.Express, g.session.getAccountType());
        assertNull(g.session.getSnsId());
    }

    /**
     * Builds the map a VK sign-in hands to authenticate. For example, vk("7", guest) gives
     * platform_id "vk:7", access_token "token-7" and the fpid, and leaving the fpid out makes it a
     * login.
     */
    private static Map<String, String> vk(String uid, String fpid) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("method", "login_with_sns");
        p.put("social_type", "vk");
        p.put("platform_id", "vk:" + uid);
        p.put("access_token", "token-" + uid);
        if (fpid != null) {
            p.put("fpid", fpid);
        }
        return p;
    }

    @Test
    public void switchAccountLogsInTheNewAccountAndRestoresTheOldOneWhenItFails() throws Exception {
        AccountGame g = new AccountGame(new JSONObject());
        String fpid = g.register("s@x.org");
        // WeChat cannot sign in here, so the switch fails. The delegate's session, the account
        // type, the logged-in flag and the current user must all be the registered account again,
        // and only switchError is heard.
        g.run("switchError", () -> g.account.switchAccount(ObterexAccountType.WeChat));
        assertEquals(ObterexError.WechatLoginFailed, g.delegate.error);
        assertEquals(fpid, g.delegate.session.getFpid());
        assertEquals(ObterexAccountType.Email, g.session.getAccountType());
        assertTrue(g.account.isUserLoggedIn());
        assertEquals(fpid, ContextUtils.getCurrentUser().getUid());
        assertFalse(g.delegate.has("loginError"));

        // Switching to Express logs in a new guest. The logout done inside the switch is not
        // passed on to the game.
        g.run("login", () -> g.account.switchAccount(ObterexAccountType.Express));
        assertNotEquals(fpid, g.session.getFpid());
        assertFalse("the switch's logout is not the game's", g.delegate.has("logout"));
        // The switch is over: the game hears the next logout.
        g.run("logout", () -> g.account.logout());
    }
}
