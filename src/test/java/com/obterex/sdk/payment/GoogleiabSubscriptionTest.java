package com.obterex.sdk.payment;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obterex.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A subscription bought, then the owned purchases checked at the next start. */
@RunWith(RobolectricTestRunner.class)
public class GoogleiabSubscriptionTest {

    @Test
    public void subscriptionIsFoundAtTheNextStartAndUnfinishedPurchasesAreSentAgain() throws Exception {
        GameServer server = SdkTestSupport.startServer();
        Game game = new Game(server);
        game.start();
        game.stub.setPaidSigner(Game.KEYS.getPrivate());
        assertEquals("paid:vip:s1", game.buyAndCheckout("vip", "s1"));
        assertFalse(game.helper.CanCheckSubsStatus());
        assertFalse(game.helper.getSubsForProductId("vip"));

        // An in-app purchase paid but never sent (e.g. the game was closed).
        game.own("inapp", "gems", "GPA.9", false);
        game.start();
        await(() -> game.events.contains("paid:gems:x"));
        assertTrue(game.helper.CanCheckSubsStatus());
        assertTrue(game.helper.getSubsForProductId("vip"));
        Game.settle();
        // The recorded subscription is not sent again; the in-app one was consumed.
        assertEquals(2, server.getPayments().size());
        assertEquals("paid:gems:y", game.buyAndCheckout("gems", "y"));
        server.stop();
    }
}
