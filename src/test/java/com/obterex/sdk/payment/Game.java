/*
 * Sets up a game whose Play billing is BillingServiceStub, offering one in-app product and one
 * subscription. The payment section's key is a fresh RSA public key, a fixed uid is logged in and
 * the instance is the helper's delegate. Each callback appends one string to events, and next()
 * runs an action and returns the first event after it, so a test reads results in order.
 * buyAndCheckout ends the checkout by passing the stub's result through
 * ObterexSdk.onActivityResult, as a game does.
 */
package com.obterex.sdk.payment;

import android.support.v4.app.FragmentActivity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.stubs.BillingServiceStub;
import com.obterex.stubs.BillingServiceStub.Product;
import com.obterex.stubs.GameServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game with the payment section started and a user logged in, on a device whose Play billing is
 * the stand-in; records what the payment helper's delegate receives, one line an event.
 */
class Game implements ObterexGoogleiabHelper.Delegate {
    /**
     * One pair per class load, shared by every Game. The public key goes into the config as base64
     * of its standard encoding.
     */
    static final KeyPair KEYS = keys();
    static final String UID = "1000001";

    final List<String> events = new ArrayList<>();
    /**
     * 990000 and 4990000 match the shown prices at a million units to the dollar.
     */
    final BillingServiceStub stub = new BillingServiceStub(List.of(
            new Product("gems", "inapp", 990000, "USD", "Gems", "$0.99"),
            new Product("vip", "subs", 4990000, "USD", "VIP", "$4.99")));
    /**
     * The helper is one shared instance, so each new Game replaces the delegate set by the one
     * before.
     */
    final ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
    final FragmentActivity activity;
    JSONArray products;

    Game(GameServer server) throws Exception {
        // Installed before startGame, so the billing service is in place when the game starts.
        BillingServiceStub.install(RuntimeEnvironment.getApplication(), stub);
        JSONObject googleiab = new JSONObject().put("payment_app_id", "pay-1")
                .put("base64_encoded_public_key", Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()))
                .put("products", new JSONArray().put("gems").put("vip"));
        JSONObject payment = new JSONObject().put("adapters", new JSONArray().put("googleiab")).put("googleiab", googleiab);
        activity = SdkTestSupport.startGame(SdkTestSupport.config(server, null, payment, null));
        // The payment section runs with this user logged in.
        ObterexSdk.logUserLogin(UID);
        helper.setDelegate(this);
    }

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the action and returns the next event it leads to. */
    String next(Runnable action) throws InterruptedException {
        // Counted before the action runs, so an event the action adds at once is still caught.
        // Only the event at index n is returned, even if more follow it.
        int n = events.size();
        action.run();
        SdkTestSupport.await(() -> events.size() > n);
        return events.get(n);
    }

    /** Lets late answers arrive, before checking that something was not sent. */
    static void settle() throws InterruptedException {
        // Waits 300 ms in all, so an answer that should not come has time to show up in events.
        long end = System.currentTimeMillis() + 300;
        SdkTestSupport.await(() -> System.currentTimeMillis() > end);
    }

    /** Owns a signed purchase made elsewhere: token "t-" + productId, bought at 1000. */
    void own(String type, String productId, String orderId, boolean autoRenewing) throws Exception {
        // For example, own("subs", "vip", "o1", true) stores token "t-vip" with autoRenewing true,
        // and in-app purchases get no autoRenewing field.
        JSONObject purchase = new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("purchaseTime", 1000).put("developerPayload", "x").put("purchaseToken", "t-" + productId);
        stub.own(type, type.equals("subs") ? purchase.put("autoRenewing", autoRenewing) : purchase);
    }

    String start() throws InterruptedException {
        // Ends on "init" or "initError:..." from the helper's start-up.
        return next(helper::startHelper);
    }

    /** Buys and ends the checkout as Play does; the game forwards the result to the SDK. */
    String buyAndCheckout(String productId, String cargo) throws InterruptedException {
        return next(() -> {
            helper.buy(productId, cargo);
            // Ends the checkout right after buy, with the result code and data the stub prepared.
            checkout(stub.checkoutResultCode(), stub.checkoutData());
        });
    }

    void checkout(int resultCode, android.content.Intent data) {
        // The request code is taken from the last intent sender request on the activity, so it
        // matches the one the helper started the checkout with.
        ObterexSdk.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    /**
     * products is stored before the event is added, so a test that sees "init" can read it.
     */
    @Override public void onInitializeSuccess(JSONArray allProducts) { products = allProducts; events.add("init"); }
    @Override public void onInitializeError(ObterexError e) { events.add("initError:" + e); }
    @Override public void onPurchaseSuccess(String productId, String cargo) { events.add("paid:" + productId + ":" + cargo); }
    @Override public void onPurchaseError(ObterexError e) { events.add("error:" + e); }
}
