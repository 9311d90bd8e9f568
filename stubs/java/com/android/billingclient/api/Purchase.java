package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's Purchase (com.android.billingclient.api): a purchase held by the store, of one product. */
public class Purchase
{
    public @interface PurchaseState
    {
        int PURCHASED = 1;
        int PENDING   = 2;
    }

    final String m_type;
    final String m_token;
    final String m_product;
    final int    m_state;
    boolean      m_acknowledged;

    /**
     * Takes fields directly; Play Billing's Purchase is built from its JSON and signature.
     */
    Purchase(String type, String token, String product, int state)
    {
        m_type    = type;
        m_token   = token;
        m_product = product;
        m_state   = state;
    }

    public String getPurchaseToken()
    {
        return m_token;
    }

    public List<String> getProducts()
    {
        return List.of(m_product);
    }

    public int getPurchaseState()
    {
        return m_state;
    }

    public boolean isAcknowledged()
    {
        return m_acknowledged;
    }
}
