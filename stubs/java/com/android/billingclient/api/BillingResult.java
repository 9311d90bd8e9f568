package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingResult (com.android.billingclient.api): a response code and a debug message. */
public class BillingResult
{
    private final int    m_code;
    private final String m_message;

    BillingResult(int code, String message)
    {
        m_code    = code;
        m_message = message;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public int getResponseCode()
    {
        return m_code;
    }

    public String getDebugMessage()
    {
        return m_message;
    }

    public static class Builder
    {
        private int m_code;

        public Builder setResponseCode(int code)
        {
            m_code = code;
            return this;
        }

        public BillingResult build()
        {
            // The message is always empty; Play Billing's builder also has setDebugMessage.
            return new BillingResult(m_code, "");
        }
    }
}
