package com.android.billingclient.api;

/** Stand-in for Play Billing's PurchaseHistoryRecord (com.android.billingclient.api): a past purchase, its token and its original JSON. */
public class PurchaseHistoryRecord
{
    final String m_type;
    final String m_token;
    final String m_json;

    PurchaseHistoryRecord(String type, String token, String json)
    {
        m_type  = type;
        m_token = token;
        m_json  = json;
    }

    public String getPurchaseToken()
    {
        return m_token;
    }

    public String getOriginalJson()
    {
        return m_json;
    }
}
