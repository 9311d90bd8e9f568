/*
 * Holds the product type for a purchase-history query; build accepts it unset, where Play Billing
 * throws.
 */
package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryPurchaseHistoryParams (com.android.billingclient.api): the product type to query. */
public class QueryPurchaseHistoryParams
{
    final String m_type;

    private QueryPurchaseHistoryParams(String type)
    {
        m_type = type;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String m_type;

        public Builder setProductType(String type)
        {
            m_type = type;
            return this;
        }

        public QueryPurchaseHistoryParams build()
        {
            return new QueryPurchaseHistoryParams(m_type);
        }
    }
}
