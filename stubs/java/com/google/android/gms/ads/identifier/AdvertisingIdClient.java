package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier):
 * the device's advertising id, one random id made on first request and kept. Limited ad tracking
 * is off unless a test turns s_limitAdTracking on.
 */
public class AdvertisingIdClient
{
    static volatile boolean s_limitAdTracking = false;
    private static String s_advertisingId = null;

    private AdvertisingIdClient()
    {
    }

    /**
     * Must not be called on the main thread, as it would block there.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (s_advertisingId == null)
        {
            s_advertisingId = UUID.randomUUID().toString();
        }
        return new Info(s_advertisingId, s_limitAdTracking);
    }

    public static final class Info
    {
        private final String m_id;
        private final boolean m_limitAdTracking;

        private Info(String id, boolean limitAdTracking)
        {
            m_id = id;
            m_limitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return m_id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return m_limitAdTracking;
        }
    }
}
