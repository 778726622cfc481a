/*
 * Robolectric tests of the rules under the payment jobs, run through a Game fixture against one
 * class-wide GameServer. They cover how buy maps a checkout's activity result and RESPONSE_CODE to
 * an error, and how a failed send ends and is made again at the next start. They also cover how
 * signatures on bought and owned purchases are checked, and which owned subscriptions are sent.
 * The server collects payments across tests, so sentSince looks only at those added after a count
 * taken at the start of the test. The @After hook turns the payment endpoint back on in case a
 * test left it down.
 */
package com.obterex.sdk.payment;

import android.app.Activity;
import android.content.Intent;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.stubs.GameServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obterex.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the payment jobs rest on: buy's error mapping, resending, signatures, subscription records. */
@RunWith(RobolectricTestRunner.class)
public class GoogleiabRulesTest {
    private static GameServer server;

    @BeforeClass public static void startServer() throws Exception { server = SdkTestSupport.startServer(); }
    @AfterClass public static void stopServer() { server.stop(); }
    @After public void destroy() { server.setPaymentDown(false); ObterexSdk.onDestroy(); }

    /** Product ids of the payments accepted since the given count, sorted. */
    private static List<String> sentSince(int count) {
        List<Map<String, String>> payments = server.getPayments();
        // Sorting makes the check independent of the order in which the SDK sends the purchases;
        // for example, a, b, b and c compare equal whatever order they arrived in.
        return payments.subList(count, payments.size()).stream().map(p -> p.get("product_id")).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void buyMapsTheCheckoutResponseToAnError() throws Exception {
        Game game = new Game(server);
        game.start();
        // Each row holds the activity result code, the RESPONSE_CODE extra and the expected error;
        // a canceled activity and RESPONSE_CODE 1 both give a user cancel.
        Object[][] cases = {
                {Activity.RESULT_CANCELED, 1, "GoogleIabUserCanceled"}, // -1005
                {Activity.RESULT_OK, 1, "GoogleIabUserCanceled"},
                {Activity.RESULT_OK, 7, "GoogleIabAlreadyOwned"},
                {Activity.RESULT_OK, 4, "GoogleIabItemUnavailable"},
                {Activity.RESULT_OK, 6, "GoogleIabFailedToBuy"}};
        for (Object[] c : cases) {
            assertEquals("error:" + c[2], game.next(() -> {
                game.helper.buy("gems", "m");
                // The intent holds no purchase data, so no row can end in a paid buy.
                game.checkout((Integer) c[0], new Intent().putExtra("RESPONSE_CODE", (Integer) c[1]));
            }));
        }
    }

    @Test
    public void threeTransportFailuresEndTheSendingAndTheNextStartSendsAgain() throws Exception {
        Game game = new Game(server);
        game.start();
        game.stub.setPaidSigner(Game.KEYS.getPrivate());
        int sent = server.getPayments().size();
        server.setPaymentDown(true);
        // The purchase is paid and owned, but every send gets HTTP 503, so the buy ends with this
        // error.
        assertEquals("error:FailedToConnectPaymentServer", game.buyAndCheckout("gems", "r1"));
        server.setPaymentDown(false);
        Game.settle();
        // Exactly three failure records are expected: the sending ended after three tries rather
        // than carrying on once the server came back.
        assertEquals(3, server.getRumRecords().stream().filter(r -> r.contains("\"result\":\"failure\"")).count());

        // The purchase was never consumed, so it is still owned; the next start finds it and sends
        // it once.
        game.start();
        await(() -> game.events.contains("paid:gems:r1"));
        assertEquals(List.of("gems"), sentSince(sent));
    }

    @Test
    public void aBadSignatureIsRefused() throws Exception {
        Game game = new Game(server);
        game.start();
        // A key pair other than Game.KEYS, so the signature on the purchase is expected not to
        // verify.
        game.stub.setPaidSigner(Game.keys().getPrivate());
        int sent = server.getPayments().size();
        assertEquals("error:GoogleIabFailedToBuy", game.buyAndCheckout("gems", "b1"));

        // Nor is the badly signed purchase taken from the owned ones at the next start.
        game.stub.setPaidSigner(Game.KEYS.getPrivate());
        // b1 is still owned with its bad signature, so this start sees it next to vip and must
        // send only vip.
        game.own("subs", "vip", "GPA.1", true);
        game.start();
        await(() -> game.events.contains("paid:vip:x"));
        Game.settle();
        assertEquals(List.of("vip"), sentSince(sent));
    }

    @Test
    public void aSubscriptionIsRecordedByOrderAndSentOnlyWhenNewAndRenewing() throws Exception {
        Game game = new Game(server);
        game.stub.setPaidSigner(Game.KEYS.getPrivate());
        int sent = server.getPayments().size();
        // The subscription off is owned with false as the last argument and is expected to be
        // neither sent nor reported by getSubsForProductId.
        game.own("subs", "a", "GPA.1", true);
        game.own("subs", "off", "GPA.2", false);
        game.own("subs", "b", "GPA.3", true);
        game.start();
        await(() -> game.events.contains("paid:b:x") && game.events.contains("paid:a:x"));

        game.own("subs", "b", "GPA.4", true); // renewed: a new order replaces the record
        game.start();
        // The events are counted, since contains is already true from the first start.
        await(() -> game.events.stream().filter("paid:b:x"::equals).count() == 2);

        game.own("subs", "c", "GPA.5", true);
        // a and b are unchanged since the last start, so only c is new.
        game.start();
        await(() -> game.events.contains("paid:c:x"));
        Game.settle();
        assertEquals(List.of("a", "b", "b", "c"), sentSince(sent));
        // Index sent + 2 is the third payment in arrival order; the first start sent a and b, so
        // the third is the renewal of b.
        assertEquals("GPA.4", server.getPayments().get(sent + 2).get("order_id"));
        assertTrue(game.helper.getSubsForProductId("a"));
        assertFalse(game.helper.getSubsForProductId("off"));
    }
}
