package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's BillingFlowParams (com.android.billingclient.api): the products of a purchase flow, each with its offer token. */
public class BillingFlowParams
{
    final List<ProductDetailsParams> m_products;

    private BillingFlowParams(List<ProductDetailsParams> products)
    {
        m_products = products;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<ProductDetailsParams> m_products;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products)
        {
            m_products = products;
            return this;
        }

        public BillingFlowParams build()
        {
            // Takes a null or empty list; Play Billing's build throws IllegalArgumentException for
            // either.
            return new BillingFlowParams(m_products);
        }
    }

    public static class ProductDetailsParams
    {
        final ProductDetails m_product;
        final String         m_offerToken;

        private ProductDetailsParams(ProductDetails product, String offerToken)
        {
            m_product    = product;
            m_offerToken = offerToken;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private ProductDetails m_product;
            private String         m_offerToken;

            public Builder setProductDetails(ProductDetails product)
            {
                m_product = product;
                return this;
            }

            public Builder setOfferToken(String offerToken)
            {
                m_offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build()
            {
                // No checks; Play Billing's build throws when the product details are unset.
                return new ProductDetailsParams(m_product, m_offerToken);
            }
        }
    }
}
