package com.android.billingclient.api;

/** Stand-in for Play Billing's ConsumeParams (com.android.billingclient.api): the token to consume. */
public class ConsumeParams
{
    final String m_token;

    private ConsumeParams(String token)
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

        public ConsumeParams build()
        {
            // No check here; Play Billing's build throws if the token is unset.
            return new ConsumeParams(m_token);
        }
    }
}
