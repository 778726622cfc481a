/*
 * Shared setup for the Robolectric SDK tests. It starts a GameServer with a fixed game id and key,
 * builds SDK config JSON that points every endpoint at that server, starts a FragmentActivity and
 * initializes the SDK from it. It can also poll the main looper until an asynchronous condition
 * holds. RecordingDelegate turns account callbacks into an ordered list of event strings, so tests
 * can wait for an event and assert the order in which the account module reported them.
 */
package com.obterex.sdk;

import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.stubs.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as a game does, against the game-server stand-in on localhost.
 */
public final class SdkTestSupport {

    /**
     * startServer and config both pass these same values, so the server and the SDK agree on the
     * game.
     */
    public static final String GAME_ID = "1";
    public static final String GAME_KEY = "test-game-key";

    private SdkTestSupport() {
    }

    public static GameServer startServer() throws Exception {
        // Port 0 is passed rather than a fixed number; config reads the actual port back through
        // getPort.
        return new GameServer(0, GAME_ID, GAME_KEY);
    }

    /**
     * The SDK config with the stand-in's endpoints and the given module sections (null leaves
     * a section out).
     */
    public static JSONObject config(GameServer server, JSONObject account, JSONObject payment,
                                    JSONObject social) throws Exception {
        // All endpoints share this base URL and differ only by path, so one server answers
        // passport, payment, BI and RUM traffic.
        String url = "http://127.0.0.1:" + server.getPort();
        return new JSONObject()
                .put("game_id", GAME_ID).put("game_key", GAME_KEY).put("package_channel", "test")
                .put("passport_client_endpoint", url + "/passport/client")
                .put("passport_server_endpoint", url + "/passport/server")
                .put("payment_server_endpoint", url + "/payment")
                .put("bi_endpoint", url + "/bi").put("rum_endpoint", url + "/rum")
                .put("account_session_refreshable", true).put("account_cache_timeout", 86400)
                .putOpt("account", account).putOpt("payment", payment).putOpt("social", social);
    }

    public static JSONObject socialSection() throws Exception {
        // Lists vk and wechat as adapters, each with an app id. There is no facebook entry, which
        // is why the SDK test sees facebook as disabled.
        return new JSONObject("{\"adapters\":[\"vk\",\"wechat\"],\"vk\":{\"app_id\":\"123\"},"
                + "\"wechat\":{\"app_id\":\"wx-test\",\"app_key\":\"wx-key\"}}");
    }

    /**
     * A game activity that starts the SDK in its onCreate, on a device with an Android id.
     */
    public static FragmentActivity startGame(JSONObject config) throws Exception {
        // DeviceUtils.getAndroidId reads this secure setting, so writing it before initialize
        // gives the SDK a known device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-android-id");
        // setup drives the activity through create, start and resume, so initialize runs on an
        // activity that is already resumed.
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ObterexSdk.initialize(game, config.toString());
        return game;
    }

    /**
     * Runs the main looper until the condition holds (Volley answers arrive there).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep between polls, so a condition that never
        // holds fails after about 10 seconds plus idling time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle and a final check after the loop, so work posted by the last response runs
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Records what the account delegate receives, one line an event.
     */
    public static class RecordingDelegate implements ObterexAccount.Delegate {
        /**
         * Events are strings such as open:true or loginError, appended in the order they arrive;
         * AccountGame clears the list before each action.
         */
        public final List<String> events = new ArrayList<String>();
        public ObterexSession session;
        public ObterexError error;

        public boolean has(String event) {
            return events.contains(event);
        }

        /**
         * Every event overwrites both session and error, so only the latest event's values remain;
         * a login after a loginError, for example, leaves error null.
         */
        private void record(String event, ObterexSession session, ObterexError error) {
            events.add(event);
            this.session = session;
            this.error = error;
        }

        @Override public void onOpenSession(boolean isActiveNow) { record("open:" + isActiveNow, null, null); }
        @Override public void onLoginSuccess(ObterexSession s) { record("login", s, null); }
        @Override public void onLoginError(ObterexError e) { record("loginError", null, e); }
        @Override public void onLogout() { record("logout", null, null); }
        @Override public void onBindAccountSuccess(ObterexSession s) { record("bind", s, null); }
        @Override public void onBindAccountError(ObterexError e) { record("bindError", null, e); }
        @Override public void onUnbindAccountSuccess(ObterexSession s) { record("unbind", s, null); }
        @Override public void onUnbindAccountError(ObterexError e) { record("unbindError", null, e); }
        @Override public void onSwitchAccountError(ObterexError e, ObterexSession s) { record("switchError", s, e); }
        @Override public void onResetPasswordPending(String fpid) { record("resetPending", null, null); }
        @Override public void onCloseUserCenter() { record("closeUserCenter", null, null); }
        @Override public void onResetPasswordError(ObterexError e) { record("resetError", null, e); }
    }
}
