package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient (com.android.billingclient.api): a client of a store
 * that answers unpaid. It connects; it knows only the products, purchases and history records that
 * tests of this package put in its store; every purchase flow ends with the user cancelling.
 * Calls made while not connected answer SERVICE_DISCONNECTED. Answers are posted to the main
 * looper, so they come after the call returns.
 */
public class BillingClient
{
    public @interface BillingResponseCode
    {
        int SERVICE_DISCONNECTED = -1;
        int OK                   = 0;
        int USER_CANCELED        = 1;
        int ERROR                = 6;
        int ITEM_NOT_OWNED       = 8;
    }

    public @interface ProductType
    {
        String INAPP = "inapp";
        String SUBS  = "subs";
    }

    // The store, one for all clients as on a device. Only tests of this package fill it.
    static final List<ProductDetails>        s_products  = new ArrayList<>();
    static final List<Purchase>              s_purchases = new ArrayList<>();
    static final List<PurchaseHistoryRecord> s_records   = new ArrayList<>();
    // Clients whose connection to the billing service is set up.
    static final List<BillingClient>         s_connected = new ArrayList<>();

    final PurchasesUpdatedListener m_purchasesListener;
    private BillingClientStateListener     m_stateListener;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        m_purchasesListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener m_listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            m_listener = listener;
            return this;
        }

        // Pending purchases are always reported, as to a client that enabled them.
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(m_listener);
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        m_stateListener = listener;
        post(() ->
        {
            if (!s_connected.contains(this))
            {
                s_connected.add(this);
            }
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    // The billing service goes away: every connected client loses its connection and is told.
    static void disconnectAll()
    {
        for (BillingClient client : s_connected)
        {
            post(client.m_stateListener::onBillingServiceDisconnected);
        }
        s_connected.clear();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        BillingResult result = connection();
        List<ProductDetails> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            for (QueryProductDetailsParams.Product wanted : params.m_products)
            {
                for (ProductDetails product : s_products)
                {
                    if (product.m_id.equals(wanted.m_id) && product.m_type.equals(wanted.m_type))
                    {
                        found.add(product);
                    }
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        BillingResult result = connection();
        List<Purchase> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            for (Purchase purchase : s_purchases)
            {
                if (purchase.m_type.equals(params.m_type))
                {
                    found.add(purchase);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener)
    {
        BillingResult result = connection();
        List<PurchaseHistoryRecord> found = null;
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            found = new ArrayList<>();
            for (PurchaseHistoryRecord record : s_records)
            {
                if (record.m_type.equals(params.m_type))
                {
                    found.add(record);
                }
            }
        }
        final List<PurchaseHistoryRecord> answer = found;
        post(() -> listener.onPurchaseHistoryResponse(result, answer));
    }

    // The flow is shown; the user leaves it without paying, so no purchase follows.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingResult result = connection();
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            post(() -> m_purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        Purchase purchase = held(params.m_token);
        BillingResult result = ownership(purchase);
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            purchase.m_acknowledged = true;
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        Purchase purchase = held(params.m_token);
        BillingResult result = ownership(purchase);
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            s_purchases.remove(purchase);
        }
        post(() -> listener.onConsumeResponse(result, params.m_token));
    }

    // Connected, a purchase the store holds is OK and a missing one ITEM_NOT_OWNED.
    private BillingResult ownership(Purchase purchase)
    {
        BillingResult result = connection();
        if (result.getResponseCode() == BillingResponseCode.OK && purchase == null)
        {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
        return result;
    }

    private BillingResult connection()
    {
        return s_connected.contains(this)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    private static Purchase held(String token)
    {
        for (Purchase purchase : s_purchases)
        {
            if (purchase.m_token.equals(token))
            {
                return purchase;
            }
        }
        return null;
    }

    static BillingResult result(int code, String message)
    {
        return new BillingResult(code, message);
    }

    static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
