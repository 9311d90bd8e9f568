package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Test side of the billing stand-in: fills its store and stops its service. */
public final class BillingStore
{
    public static void clear()
    {
        BillingClient.s_products.clear();
        BillingClient.s_purchases.clear();
        BillingClient.s_records.clear();
        BillingClient.s_connected.clear();
    }

    public static void inapp(String id, long micros, String currency)
    {
        BillingClient.s_products.add(new ProductDetails(id, "inapp", new ProductDetails.OneTimePurchaseOfferDetails(micros, currency), null));
    }

    /** Adds an offer (null offer: the base plan) to subscription id, one pricing phase per price. */
    public static void offer(String id, String plan, String offer, String token, String currency, long... micros)
    {
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        for (long m : micros)
            phases.add(new ProductDetails.PricingPhase(m, currency));
        ProductDetails.SubscriptionOfferDetails o = new ProductDetails.SubscriptionOfferDetails(plan, offer, token, new ProductDetails.PricingPhases(phases));
        for (ProductDetails p : BillingClient.s_products)
            if (p.m_id.equals(id))
            {
                p.m_offers.add(o);
                return;
            }
        BillingClient.s_products.add(new ProductDetails(id, "subs", null, new ArrayList<>(List.of(o))));
    }

    public static Purchase purchase(String type, String token, String product, int state)
    {
        return new Purchase(type, token, product, state);
    }

    /** Purchases the store already holds. */
    public static void hold(Purchase... purchases)
    {
        BillingClient.s_purchases.addAll(List.of(purchases));
    }

    /** Purchases made outside the app (tests alone can pay): connected clients get them as an update. */
    public static void buyOutside(Purchase... purchases)
    {
        BillingClient.s_purchases.addAll(List.of(purchases));
        for (BillingClient client : BillingClient.s_connected)
            BillingClient.post(() -> client.m_purchasesListener.onPurchasesUpdated(
                    BillingClient.result(BillingClient.BillingResponseCode.OK, ""), List.of(purchases)));
    }

    public static void record(String type, String token, String json)
    {
        BillingClient.s_records.add(new PurchaseHistoryRecord(type, token, json));
    }

    public static void disconnect()
    {
        BillingClient.disconnectAll();
    }
}
