package com.android.billingclient.api;

/** Stand-in for Play Billing's AcknowledgePurchaseParams (com.android.billingclient.api): the token to acknowledge. */
public class AcknowledgePurchaseParams
{
    final String m_token;

    private AcknowledgePurchaseParams(String token)
    {
        m_token = token;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String m_token;

        public Builder setPurchaseToken(String token)
        {
            m_token = token;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            // No check here; Play Billing's build throws if the token is unset.
            return new AcknowledgePurchaseParams(m_token);
        }
    }
}
