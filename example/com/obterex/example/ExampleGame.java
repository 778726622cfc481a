/*
 * Drives the SDK from a game's side inside a Robolectric test. A local GameServer answers the
 * SDK's HTTP calls, and an activity starts the SDK from a JSON config that points at that server;
 * the test then logs in as a guest. Control passes through the account delegate, whose login
 * success starts the payment helper. The helper's success or error sets a flag that the test polls
 * while idling the main looper. The static port must be set before the activity is built, and the
 * server is stopped whether or not the run completes.
 */
package com.obterex.example;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.stubs.BillingServiceStub;
import com.obterex.stubs.GameServer;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part: an activity that starts the SDK from its config, sets the account delegate,
 * forwards its lifecycle and opens the session, then logs in as a guest and starts the payment
 * helper. Run under Robolectric as the Android host, against the stand-ins of stubs/ on localhost:
 * {@code mvn -q test -Dtest=ExampleGame}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Shared by the config and the GameServer, so the SDK's requests carry the same id and key
     * that the server is constructed with.
     */
    static final String GAME_ID = "1";
    static final String GAME_KEY = "example-game-key";

    /**
     * Builds the SDK config as a JSON string with every endpoint under the local server's port.
     * The account, payment and social values are JSON objects, which ObterexSdk.initialize turns
     * into modules; the other keys are plain values it reads directly.
     */
    public static String config(int port) {
        String server = "http://127.0.0.1:" + port;
        return "{\"game_id\":\"" + GAME_ID + "\",\"game_key\":\"" + GAME_KEY + "\",\"package_channel\":\"example\","
                + "\"passport_client_endpoint\":\"" + server + "/passport/client\","
                + "\"passport_server_endpoint\":\"" + server + "/passport/server\","
                + "\"payment_server_endpoint\":\"" + server + "/payment\","
                + "\"bi_endpoint\":\"" + server + "/bi\",\"rum_endpoint\":\"" + server + "/rum\","
                + "\"account_session_refreshable\":true,\"account_cache_timeout\":86400,"
                + "\"account\":{\"enable_welcome_msg\":true},"
                + "\"payment\":{\"adapters\":[\"googleiab\"],\"googleiab\":{\"base64_encoded_public_key\":\"example-key\","
                + "\"payment_app_id\":\"example-pay\",\"products\":[\"gems\"]}},"
                + "\"social\":{\"adapters\":[\"vk\",\"wechat\"],\"vk\":{\"app_id\":\"123\"},"
                + "\"wechat\":{\"app_id\":\"wx-example\",\"app_key\":\"example-key\"}}}";
    }

    public static class GameActivity extends FragmentActivity
            implements ObterexAccount.Delegate, ObterexGoogleiabHelper.Delegate {

        /**
         * Static because Robolectric constructs the activity itself, so the test writes the server
         * port here before building it.
         */
        public static int port;
        /**
         * Set by either payment initialization callback and polled by the test loop to learn that
         * the helper has finished starting.
         */
        public boolean paymentStarted;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // initialize must run before the account calls below, since it sets the current
            // activity and sets up the account module from its section. Its checked JSONException
            // is rethrown unchecked because onCreate cannot declare it.
            try {
                ObterexSdk.initialize(this, config(port));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ObterexAccount.getInstance().setDelegate(this);
            ObterexAccount.getInstance().openSession();
        }

        @Override
        protected void onPause() {
            super.onPause();
            ObterexSdk.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            ObterexSdk.onResume();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            ObterexSdk.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onDestroy() {
            // The SDK's modules are told before the activity's own teardown runs.
            ObterexSdk.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onOpenSession(boolean isActiveNow) {
            System.out.println("delegate: onOpenSession(" + isActiveNow + ")");
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            System.out.println("delegate: onLoginSuccess fpid=" + session.getFpid()
                    + " type=" + session.getAccountType());
            // The payment helper is started only after a login succeeds, so its start follows the
            // guest login that the test triggers.
            ObterexGoogleiabHelper.getInstance().setDelegate(this);
            ObterexGoogleiabHelper.getInstance().startHelper();
        }

        @Override
        public void onLoginError(ObterexError error) {
            System.out.println("delegate: onLoginError " + error.toJsonString());
        }

        @Override
        public void onLogout() {
            System.out.println("delegate: onLogout");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            System.out.println("delegate: onBindAccountSuccess " + session);
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            System.out.println("delegate: onBindAccountError " + error.toJsonString());
        }

        @Override
        public void onUnbindAccountSuccess(ObterexSession session) {
            System.out.println("delegate: onUnbindAccountSuccess " + session);
        }

        @Override
        public void onUnbindAccountError(ObterexError error) {
            System.out.println("delegate: onUnbindAccountError " + error.toJsonString());
        }

        @Override
        public void onSwitchAccountError(ObterexError error, ObterexSession session) {
            System.out.println("delegate: onSwitchAccountError " + error.toJsonString());
        }

        @Override
        public void onResetPasswordPending(String fpid) {
            System.out.println("delegate: onResetPasswordPending " + fpid);
        }

        @Override
        public void onCloseUserCenter() {
            System.out.println("delegate: onCloseUserCenter");
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            System.out.println("delegate: onResetPasswordError " + error.toJsonString());
        }

        @Override
        public void onInitializeSuccess(JSONArray allProducts) {
            // Either outcome ends the test's wait, so an initialization error still lets the run
            // finish.
            paymentStarted = true;
            System.out.println("payment delegate: onInitializeSuccess " + allProducts);
        }

        @Override
        public void onInitializeError(ObterexError error) {
            paymentStarted = true;
            System.out.println("payment delegate: onInitializeError " + error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            System.out.println("payment delegate: onPurchaseSuccess " + productId);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            System.out.println("payment delegate: onPurchaseError " + error.toJsonString());
        }
    }

    @Test
    public void run() throws Exception {
        // The server's port comes from the passport.port system property, or 18080 when that is
        // unset.
        GameServer server = new GameServer(Integer.getInteger("passport.port", 18080), GAME_ID, GAME_KEY);
        try {
            // The device's Android id, as a real device has one.
            Settings.Secure.putString(
                    org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "example-android-id");
            // The host's part: Google Play's billing service, here the stand-in with the store's products.
            BillingServiceStub.install(org.robolectric.RuntimeEnvironment.getApplication(), new BillingServiceStub(
                    List.of(new BillingServiceStub.Product("gems", "inapp", 990000, "USD", "Gems", "$0.99"))));
            // Must come before buildActivity, because onCreate builds the config from this port.
            GameActivity.port = server.getPort();
            // setup drives the activity through create, start and resume, so the SDK is
            // initialized and a session opened before the next line runs.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Guest login; its result reaches onLoginSuccess, which starts the payment helper.
            ObterexAccount.getInstance().createNewExpressAccount();
            // Waits at most 500 rounds of about 10 ms each, roughly five seconds plus idling time,
            // and stops early once paymentStarted is set.
            for (int i = 0; i < 500 && !game.paymentStarted; i++) {
                // Runs the tasks queued on the main looper, so callbacks posted there are
                // delivered while the test thread waits.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Stops the server even when setup or the wait throws.
            server.stop();
        }
    }
}
