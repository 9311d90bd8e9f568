package com.taltatia.mortar;

import static com.android.billingclient.api.BillingStore.*;
import static com.android.billingclient.api.Purchase.PurchaseState.*;
import static com.taltatia.mortar.GooglePlayBilling.*;
import static org.junit.Assert.*;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.engine.EngineLog;

/** GooglePlayBilling as the engine drives it, over the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest
{
    /**
     * Every billing callback to the engine starts with this; expect() strips it, so
     * GooglePlayBilling.NativeOnConnect(0) is compared as Connect(0).
     */
    private static final String ON = "GooglePlayBilling.NativeOn";

    @Before
    public void reset() throws Exception
    {
        // GooglePlayBilling keeps all its state in static fields: each test starts without any.
        for (Field f : GooglePlayBilling.class.getDeclaredFields())
            if (!Modifier.isFinal(f.getModifiers()))
            {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? false : null);
            }
        clear();
        // Drains the engine log so expect() sees only this test's callbacks.
        EngineLog.take();
    }

    /** The engine's billing calls, less their prefix, after the main looper ran what was posted. */
    private static void expect(String... lines)
    {
        // Idling first runs the callbacks the billing code posted to the main looper; taking the
        // log empties it, so each call checks only what happened since the last one.
        GameHarness.idle();
        List<String> got = EngineLog.take();
        got.removeIf(l -> !l.startsWith(ON));
        got.replaceAll(l -> l.substring(ON.length()));
        assertEquals(Arrays.asList(lines), got);
    }

    private static void connect()
    {
        SetActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(Initialize());
        assertTrue(Connect());
        // SetActivity rejects null, so a real activity is set before Initialize, which reports
        // true, and Connect, which reports code 0.
        expect("Initialize(true)", "Connect(0)");
    }

    private static void launched(int code)
    {
        assertEquals(0, code);
        expect("LaunchBilling(0)", "UpdatePurchasesBegin()", "UpdatePurchasesEnd(1)");
    }

    @Test
    public void connectsOnlyOnceInitialisedWithAnActivity()
    {
        assertFalse(SetActivity(null));
        // Without an activity Initialize reports false, and Connect returns false with no callback
        // at all.
        assertFalse(Initialize());
        assertFalse(Connect());
        expect("Initialize(false)");
        connect();
        assertTrue(IsConnected());
        disconnect();
        expect("Disconnect()");
        assertFalse(IsConnected());
    }

    @Test
    public void reportsSubscriptionOffersThenInAppProducts()
    {
        // Prices are in micros: 4990000 is shown as $4.99 with value 4.99, and 500000 as €0.50
        // with value 0.5.
        inapp("gem", 4990000, "USD");
        inapp("coin", 500000, "EUR");
        offer("sub", "monthly", null, "t1", "USD", 2990000);
        // This offer has phases 0, 1.99 and 2.99; the expected report uses 1.99, the first phase
        // with a price above zero.
        offer("sub", "monthly", "trial", "t2", "USD", 0, 1990000, 2990000);
        connect();
        // A failed first in-app query reports no products, and still Begin and End.
        disconnect();
        // While disconnected the query still reports Begin, then no products and End with -1.
        QueryProducts("sub", "subs", "gem", "coin");
        expect("Disconnect()", "QueryProductsBegin()", "QueryProductsEnd(-1)");
        Connect();
        expect("Connect(0)");
        assertTrue(QueryProducts("sub", "subs", "gem", "coin"));
        String gem = "QueryProducts(gem, , $4.99, USD, 4.99)", coin = "QueryProducts(coin, , €0.50, EUR, 0.5)";
        // Subscription offers come before in-app products; an offer with no id shows as
        // sub:monthly: with an empty last part, and in-app products have an empty token.
        expect("QueryProductsBegin()", "QueryProducts(sub:monthly:, t1, $2.99, USD, 2.99)",
                "QueryProducts(sub:monthly:trial, t2, $1.99, USD, 1.99)", gem, coin, "QueryProductsEnd(0)");
        // The in-app query fails: no subscription query, the last in-app answer is reported again.
        disconnect();
        QueryProducts("sub", "subs", "gem", "coin");
        expect("Disconnect()", "QueryProductsBegin()", gem, coin, "QueryProductsEnd(-1)");
    }

    @Test
    public void reportsPurchasesAndRecords()
    {
        hold(purchase("subs", "s1", "sub", PURCHASED), purchase("subs", "s2", "sub", PENDING),
                purchase("inapp", "i1", "gem", PURCHASED), purchase("inapp", "i2", "coin", PENDING));
        // A record whose JSON cannot be parsed is still reported, with an empty product id.
        record("inapp", "r1", "{\"productId\":\"gem\"}");
        record("inapp", "r2", "{bad");
        connect();
        QueryPurchases("subs");
        // Both subscriptions are listed whatever their state, but only the purchased in-app one;
        // the last field is 0 for subscriptions and 1 for the in-app purchase.
        expect("QueryPurchasesBegin()", "QueryPurchases(false, s1, sub, 0)", "QueryPurchases(false, s2, sub, 0)",
                "QueryPurchases(false, i1, gem, 1)", "QueryPurchasesEnd(0)");
        QueryRecords("inapp");
        expect("QueryRecordsBegin()", "QueryRecords(r1, gem)", "QueryRecords(r2, )", "QueryRecordsEnd(0)");
        // A failed in-app query ends with ERROR, whatever its code, and without purchases.
        disconnect();
        QueryPurchases("subs");
        expect("Disconnect()", "QueryPurchasesBegin()", "QueryPurchasesEnd(6)");
    }

    @Test
    public void launchesFlowsThatEndUnpaid()
    {
        inapp("gem", 4990000, "USD");
        offer("sub", "monthly", "trial", "t2", "USD", 0, 1990000);
        offer("sub", "monthly", null, "t1", "USD", 2990000);
        offer("sub", "yearly", "promo", "t3", "USD", 9990000);
        connect();
        QueryProducts("sub", "subs", "gem", "gem");
        GameHarness.idle();
        EngineLog.take();
        // -4 comes back with no callback for an unqueried product, an unknown token, another
        // product's token, an offer id under the wrong base plan and a plan with no offer-less
        // offer.
        assertEquals(-4, LaunchBillingIAP("coin"));
        assertEquals(-4, LaunchBillingByProductIdAndOfferToken("sub", "t9"));
        assertEquals(-4, LaunchBillingByProductIdAndOfferToken("gem", "t1"));
        assertEquals(-4, LaunchBillingByProductIdAndOfferId("sub", "monthly", "promo"));
        assertEquals(-4, LaunchBillingByProductIdAndOfferId("sub", "yearly", ""));
        expect();
        // Valid launches: the in-app product, a known token, the monthly plan's base offer chosen
        // by an empty offer id, and the yearly promo offer.
        launched(LaunchBillingIAP("gem"));
        launched(LaunchBillingByProductIdAndOfferToken("sub", "t2"));
        launched(LaunchBillingByProductIdAndOfferId("sub", "monthly", ""));
        launched(LaunchBillingByProductIdAndOfferId("sub", "yearly", "promo"));
        disconnect();
        expect("Disconnect()");
        // Disconnected, the launch returns -1 and reports it as well.
        assertEquals(-1, LaunchBillingIAP("gem"));
        expect("LaunchBilling(-1)");
    }

    @Test
    public void forwardsPurchasedUpdatesAcknowledgesAndConsumes()
    {
        connect();
        // Only the purchased item of the update is forwarded; the second update is expected to
        // list u1 again along with u3.
        buyOutside(purchase("inapp", "u1", "gem", PURCHASED), purchase("inapp", "u2", "coin", PENDING));
        expect("UpdatePurchasesBegin()", "UpdatePurchases(false, u1, gem)", "UpdatePurchasesEnd(0)");
        buyOutside(purchase("subs", "u3", "sub", PURCHASED));
        expect("UpdatePurchasesBegin()", "UpdatePurchases(false, u1, gem)", "UpdatePurchases(false, u3, sub)",
                "UpdatePurchasesEnd(0)");
        assertTrue(Acknowledge("u3"));
        // The unknown token u9 and a second consume of u1 report 8,
        // BillingResponseCode.ITEM_NOT_OWNED, with the token echoed on Consume.
        Acknowledge("u9");
        assertTrue(Consume("u1"));
        Consume("u1");
        expect("Acknowledge(0)", "Acknowledge(8)", "Consume(0, u1)", "Consume(8, u1)");
    }
}
