package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's QueryProductDetailsParams (com.android.billingclient.api): the products to query, each an id and a type. */
public class QueryProductDetailsParams
{
    final List<Product> m_products;

    private QueryProductDetailsParams(List<Product> products)
    {
        m_products = products;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<Product> m_products;

        public Builder setProductList(List<Product> products)
        {
            m_products = products;
            return this;
        }

        public QueryProductDetailsParams build()
        {
            // Takes any list; Play Billing's build rejects a null or empty list or mixed types.
            return new QueryProductDetailsParams(m_products);
        }
    }

    public static class Product
    {
        final String m_id;
        final String m_type;

        private Product(String id, String type)
        {
            m_id   = id;
            m_type = type;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private String m_id;
            private String m_type;

            public Builder setProductId(String id)
            {
                m_id = id;
                return this;
            }

            public Builder setProductType(String type)
            {
                m_type = type;
                return this;
            }

            public Product build()
            {
                // Unlike Play Billing's, there is no check for an unset id or type.
                return new Product(m_id, m_type);
            }
        }
    }
}
