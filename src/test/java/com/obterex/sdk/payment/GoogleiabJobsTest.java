/*
 * Robolectric tests that run the SDK's payment module and its Google Play billing helper through a
 * Game fixture. They check set-up and product details, an unpaid buy followed by a paid one, and
 * the release of billing on logout and on destroy. One GameServer serves the whole class and keeps
 * the payments of every test, so payment checks compare with a count taken just before the buy.
 * The @After hook calls ObterexSdk.onDestroy after each test.
 */
package com.obterex.sdk.payment;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.stubs.GameServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.obterex.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment module and the Google Play helper from the SDK's start: setup, buy, logout and destroy. */
@RunWith(RobolectricTestRunner.class)
public class GoogleiabJobsTest {
    // The helper keeps its first config (server, public key): one server for the class.
    private static GameServer server;

    @BeforeClass public static void startServer() throws Exception { server = SdkTestSupport.startServer(); }
    @AfterClass public static void stopServer() { server.stop(); }
    @After public void destroy() { ObterexSdk.onDestroy(); }

    @Test
    public void startSetsUpTheModuleAndTheHelperReadsTheProducts() throws Exception {
        Game game = new Game(server);
        assertTrue(ObterexPayment.getInstance().isModuleInitialized());
        assertTrue(game.helper.isHelperInitialized());

        assertEquals("init", game.start());
        assertEquals(2, game.products.length());
        // price_currency_code is a field of each details JSON that the billing service builds, so
        // finding USD shows that those details reach game.products as they are.
        assertTrue(game.products.toString().contains("\"price_currency_code\":\"USD\""));
        assertTrue(game.helper.canMakePurchases());
    }

    @Test
    public void buyUnpaidIsCanceledAndPaidIsSentToTheServerAndConsumed() throws Exception {
        Game game = new Game(server);
        game.start();
        // The billing service starts unpaid: its checkout ends with RESULT_CANCELED and
        // RESPONSE_CODE 1, which is expected to come back as a user cancel.
        assertEquals("error:GoogleIabUserCanceled", game.buyAndCheckout("gems", "c1"));
        // The same cancel is expected when the test feeds the checkout result in itself; the later
        // paid payment is expected to carry this call's s7 as its appservid.
        assertEquals("error:GoogleIabUserCanceled", game.next(() -> {
            game.helper.buy("gems", "s7", "c2");
            game.checkout(game.stub.checkoutResultCode(), game.stub.checkoutData());
        }));

        // From here getBuyIntent creates a purchase signed with the private key of Game.KEYS, so
        // each checkout ends paid.
        game.stub.setPaidSigner(Game.KEYS.getPrivate());
        // Taken before the buy, since the shared server already holds payments from earlier tests.
        int sent = server.getPayments().size();
        assertEquals("paid:gems:c3", game.buyAndCheckout("gems", "c3"));
        List<Map<String, String>> payments = server.getPayments();
        Map<String, String> payment = payments.get(payments.size() - 1);
        assertEquals(sent + 1, payments.size());
        assertEquals(Game.UID, payment.get("uid"));
        assertEquals("0.99", payment.get("amount"));
        assertEquals("s7", payment.get("appservid"));
        // Consumed: the same product can be bought again.
        assertEquals("paid:gems:c4", game.buyAndCheckout("gems", "c4"));
        // The BI record may arrive after buyAndCheckout returns, so the test polls for it by its
        // through_cargo, which is the last argument of the buy.
        await(() -> server.getBiRecords().toString().contains("\"through_cargo\":\"c4\""));
    }

    @Test
    public void logoutAndDestroyReleaseBillingAndBuyBeforeStartFails() throws Exception {
        Game game = new Game(server);
        // The list is read once and its size checked later, so the test relies on it growing as
        // billing connections are unbound.
        List<?> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        assertEquals("error:GoogleIabFailedToBuy", game.next(() -> game.helper.buy("gems", "c")));

        game.start();
        ObterexSdk.logUserLogout();
        // Logout unbinds the one connection that start made.
        assertEquals(1, unbound.size());
        assertEquals("error:GoogleIabFailedToBuy", game.next(() -> game.helper.buy("gems", "c")));

        ObterexSdk.logUserLogin(Game.UID);
        // Logging in and starting again binds a new connection, which destroy then releases as the
        // second unbind.
        game.start();
        ObterexSdk.onDestroy();
        assertEquals(2, unbound.size());
        assertEquals("error:GoogleIabFailedToBuy", game.next(() -> game.helper.buy("gems", "c")));
        // After destroy the helper also reports that purchases cannot be made.
        assertFalse(game.helper.canMakePurchases());
    }
}
