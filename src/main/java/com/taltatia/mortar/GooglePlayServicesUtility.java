/*
 * Supplies device identifiers to native code through callbacks. GetAdvertisingId returns a request
 * id immediately, reads the advertising id on a single background thread, and posts the outcome to
 * the main thread, where the native OnAdvertisingIdResult receives it with that id. RequestHBID
 * asks the app-set client for its id and calls the native OnHBIDResult only when that succeeds,
 * with no request id.
 */
package com.taltatia.mortar;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class GooglePlayServicesUtility
{
    private static final String TAG = "taltatia.Mortar";
    /**
     * Sent instead of a real id when tracking is limited or any lookup step fails, so the callback
     * always gets a string.
     */
    private static final String emptyAdId = "00000000-0000-0000-0000-000000000000";

    /**
     * A single worker thread, so lookups run off the main thread and one after another in
     * submission order.
     */
    private static final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    // Get the main looper (UI thread's Looper)
    private static final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private static final AtomicInteger m_requestId = new AtomicInteger();

    public static int GetAdvertisingId()
    {
        Log.d(TAG, "Calling GooglePlayServicesUtility::GetAdvertisingId()");

        final Application context = MortarApplication.getContext();


        // Availability is only logged; the lookup is attempted either way, and the caught
        // exceptions cover the unavailable case.
        int availabilityStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availabilityStatus == ConnectionResult.SUCCESS) {
            // Google Play Services is available.
            Log.d(TAG, "GetAdvertisingId: GooglePlayServices Available");
        } else {
            // Google Play Services is not available; handle the error.
            Log.d(TAG, "GetAdvertisingId: GooglePlayServices Not available: error " + availabilityStatus);
        }

        // Counts up from 0 across all calls so native code can match each result to its request.
        final int requestId = m_requestId.getAndIncrement();

        m_executor.submit(() -> {
            String adId = emptyAdId;
            try
            {
                // This call blocks and throws IllegalStateException on the main thread, which is
                // why it runs on the executor.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                if (adInfo != null)
                {
                    if(adInfo.isLimitAdTrackingEnabled())
                    {
                        // if tracking is limited the ad id is zeroed out
                        adId = emptyAdId;
                    }
                    else
                    {
                        adId = adInfo.getId();
                        Log.d(TAG, "Retrieved advertising id: " + adId);
                    }
                }
                else
                {
                    Log.d(TAG, "No advertiser id info found: adInfo is null");
                }
            }
            catch (IOException e)
            {
                Log.d(TAG, "Can not get advertiser id, is the version too old?");
            }
            catch (IllegalStateException e)
            {
                Log.d(TAG, "Can't get advertiser id: getAdvertisingIdInfo Can't be called in the main thread! Execute from a different thread");
            }
            catch (GooglePlayServicesRepairableException e)
            {
                Log.d(TAG, "Can't get advertiser id: Encountered recoverable error");
            }
            catch (GooglePlayServicesNotAvailableException e)
            {
                Log.d(TAG, "Can't get advertiser id: Google play services unavailable");
            }

            final String adIdResult = adId;

            // Posting hands the result to the main thread, so the native callback never runs on
            // the worker thread.
            m_mainHandler.post(() -> {
                Log.d(TAG, adIdResult);
                OnAdvertisingIdResult(requestId, adIdResult);
            });

            return true;
        });

        return requestId;
    }

    public static void RequestHBID() {
        AppSetIdClient client = AppSet.getClient(MortarApplication.getContext());
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();
        // Only success is handled; a failed task produces no OnHBIDResult call.
        task.addOnSuccessListener(info -> {
            OnHBIDResult(info.getId());
        });
    }

    private native static void OnAdvertisingIdResult( int requestId, String advertisingId );
    public native static void OnHBIDResult( String hbid );
}
