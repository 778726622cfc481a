package com.obterex.sdk.account;

import android.support.v4.app.FragmentActivity;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.SdkTestSupport.RecordingDelegate;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stubs.GameServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A game that starts the SDK against the stand-in and waits for what its account delegate hears.
 */
final class AccountGame {

    final ObterexAccount account = ObterexAccount.getInstance();
    ObterexSession session = ObterexSession.getInstance();
    final GameServer server;
    final JSONObject config;
    FragmentActivity activity;
    RecordingDelegate delegate;

    /** Starts with no cached session and opens it (onOpenSession(false)). */
    AccountGame(JSONObject accountSection) throws Exception {
        server = SdkTestSupport.startServer();
        config = SdkTestSupport.config(server, accountSection, null, SdkTestSupport.socialSection());
        activity = SdkTestSupport.startGame(config);
        session.close();
        account.isSwitchAccountLogin = false;
        restart();
        await("open:false");
    }

    void restart() throws Exception {
        restart(config);
    }

    /** The game starts again from this config with the session cached as it stands, and opens it. */
    void restart(JSONObject config) throws Exception {
        activity = SdkTestSupport.startGame(config);
        delegate = new RecordingDelegate();
        account.setDelegate(delegate);
        session.setState(ObterexSession.State.Closed);
        account.openSession();
    }

    /**
     * A new process: the session read back from storage as ObterexSession's loading does, no
     * current user yet, then the restart.
     */
    void relaunch() throws Exception {
        Field instance = ObterexSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        session = (ObterexSession) LocalStorageUtils.readObject("session");
        session.setFromCache(true);
        instance.set(null, session);
        ContextUtils.getCurrentUser().setUid(null);
        restart();
    }

    /** Runs the action and waits until the delegate hears the event. */
    void run(String event, Runnable action) throws InterruptedException {
        delegate.events.clear();
        action.run();
        await(event);
    }

    void await(String event) throws InterruptedException {
        SdkTestSupport.await(() -> delegate.has(event));
    }

    String guest() throws InterruptedException {
        run("login", () -> account.login(ObterexAccountType.Express));
        return session.getFpid();
    }

    String register(String email) throws InterruptedException {
        run("login", () -> account.register(email, "pw"));
        return session.getFpid();
    }

    static Map<String, String> credentials(String email, String password) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("email", email);
        p.put("password", password);
        return p;
    }
}
