/*
 * Holds the product type for a purchase query; build accepts it unset, where Play Billing throws.
 */
package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryPurchasesParams (com.android.billingclient.api): the product type to query. */
public class QueryPurchasesParams
{
    final String m_type;

    private QueryPurchasesParams(String type)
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

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams(m_type);
        }
    }
}
