package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails (com.android.billingclient.api): a product of the
 * store, in-app with its one-time price, or a subscription with its offers, each a base plan, an
 * optional offer id, an offer token and its pricing phases.
 */
public class ProductDetails
{
    final String                         m_id;
    final String                         m_type;
    final OneTimePurchaseOfferDetails    m_oneTime;
    final List<SubscriptionOfferDetails> m_offers;

    // An in-app product has a one-time price and no offers; a subscription has offers only.
    ProductDetails(String id, String type, OneTimePurchaseOfferDetails oneTime, List<SubscriptionOfferDetails> offers)
    {
        m_id      = id;
        m_type    = type;
        m_oneTime = oneTime;
        m_offers  = offers;
    }

    public String getProductId()
    {
        return m_id;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return m_oneTime;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return m_offers;
    }

    public static class OneTimePurchaseOfferDetails
    {
        final long   m_micros;
        final String m_currency;

        OneTimePurchaseOfferDetails(long micros, String currency)
        {
            m_micros   = micros;
            m_currency = currency;
        }

        public long getPriceAmountMicros()
        {
            return m_micros;
        }

        public String getPriceCurrencyCode()
        {
            return m_currency;
        }
    }

    public static class SubscriptionOfferDetails
    {
        final String        m_basePlanId;
        final String        m_offerId;
        final String        m_token;
        final PricingPhases m_phases;

        // A null offer id is the base plan itself.
        SubscriptionOfferDetails(String basePlanId, String offerId, String token, PricingPhases phases)
        {
            m_basePlanId = basePlanId;
            m_offerId    = offerId;
            m_token      = token;
            m_phases     = phases;
        }

        public String getBasePlanId()
        {
            return m_basePlanId;
        }

        public String getOfferId()
        {
            return m_offerId;
        }

        public String getOfferToken()
        {
            return m_token;
        }

        public PricingPhases getPricingPhases()
        {
            return m_phases;
        }
    }

    public static class PricingPhases
    {
        final List<PricingPhase> m_list;

        PricingPhases(List<PricingPhase> list)
        {
            m_list = list;
        }

        public List<PricingPhase> getPricingPhaseList()
        {
            return m_list;
        }
    }

    public static class PricingPhase
    {
        final long   m_micros;
        final String m_currency;

        PricingPhase(long micros, String currency)
        {
            m_micros   = micros;
            m_currency = currency;
        }

        public long getPriceAmountMicros()
        {
            return m_micros;
        }

        public String getPriceCurrencyCode()
        {
            return m_currency;
        }

        // The price in the default locale's currency style, in this phase's currency.
        public String getFormattedPrice()
        {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(m_currency));
            return format.format(m_micros / 1000000.0);
        }
    }
}
