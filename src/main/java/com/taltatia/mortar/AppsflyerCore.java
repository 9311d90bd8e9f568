/*
 * Starts the AppsFlyer SDK once, keeps the attribution data it reports, builds invite share links
 * and passes deep link values to native code. Initialise posts InitialiseSync to the UI thread of
 * MortarGameActivity.sActivity. That step registers the deep link and conversion listeners,
 * applies the stored CCPA choice, starts the SDK, creates the first link generator, and only then
 * sets s_isInitialised. Listener callbacks replace the two static attribution maps, which the Get
 * methods copy into Bundles on request. Share link results and parsed deep links reach native code
 * through RunOnUiThread.
 */
package com.taltatia.mortar;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppsflyerCore 
{  
    private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String TAG = "AppsFlyerCore";
    
    /**
     * Set only as the last step of InitialiseSync, so it stays false until the posted UI task has
     * finished and stays false if that task throws.
     */
    private static boolean s_isInitialised = false;
    
    /**
     * Each callback replaces the whole map; both fields are null until the SDK reports data, which
     * is what the Has methods test.
     */
    private static Map<String, Object> s_installAttribution;
    private static Map<String, String> s_appOpenAttribution;

    private static LinkGenerator s_linkGenerator;
    
    public static boolean HasInstallAttributionData()
    {
        return s_installAttribution != null;
    }
    
    public static boolean HasAppOpenAttributionData()
    {
        return s_appOpenAttribution != null;
    }
    
    public static boolean IsInitialised()
    {
        return s_isInitialised;
    }
    
    public static Bundle GetInstallAttributionData()
    {
        Bundle result = new Bundle();
        
        // Reading the field once means the loop walks a single map even if a callback swaps the
        // field while it runs.
        Map<String, Object> installAttribution = s_installAttribution;
        if (installAttribution == null)
        {
            return result;
        }
        
        for (Map.Entry<String, Object> entry : installAttribution.entrySet()) 
        {            
            Object value = entry.getValue();
            // Null values are dropped and the rest are stored as strings through toString, so a
            // Boolean true becomes "true".
            if (value == null)
            {
                continue;
            }
            
            result.putString(entry.getKey(), value.toString());
        }
        
        return result;
    }
    
    public static Bundle GetAppOpenAttributionData()
    {
        Bundle result = new Bundle();
        
        Map<String, String> appOpenAttribution = s_appOpenAttribution;
        if (appOpenAttribution == null)
        {
            return result;
        }
        
        for (Map.Entry<String, String> entry : appOpenAttribution.entrySet()) 
        {            
            result.putString(entry.getKey(), entry.getValue());
        }
        
        return result;
    }
        
    /**
     * The guard only sees a flag set by a finished InitialiseSync, so IsInitialised can still be
     * false right after this call returns.
     */
    public static void Initialise(String oneLinkId, String userId)
    {
        // Ensure we only call this once.
        if (s_isInitialised)
        {
            return;
        }
        
        Log.d(TAG, "Initialise with userId: " + userId);
        
        // Without an activity there is no UI thread or application context to start the SDK with,
        // so nothing is posted.
        if (MortarGameActivity.sActivity == null)
        {
            Log.e(TAG, "Failed to initialise Provider_AppsFlyerBackend - activity is null");
            return;
        }


        // Do initialisation on UI thread.
        RunOnUiThread(() -> {
            try
            {
                // Do the initialisation
                InitialiseSync(oneLinkId, userId);
            }
            catch (Throwable e)
            {
                // Any Throwable from SDK setup is logged and dropped, which leaves s_isInitialised
                // false.
                Log.e(TAG, "Failed to initialise AppsFlyer SDK");
            }
        });
    }
    
    private static void InitialiseSync(String oneLinkId, String userId)
    {
        AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkId);
    
        // Deep link results are delivered to onDeepLinking.
        AppsFlyerLib.getInstance().subscribeForDeepLink(AppsflyerCore::onDeepLinking);

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Log.d(TAG, "Received install attribution data!");
                s_installAttribution = conversionData;
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.d(TAG, "Received app open attribution data");
                s_appOpenAttribution = conversionData;                
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // The listener given here is what fills s_installAttribution and s_appOpenAttribution.
        AppsFlyerLib.getInstance().init(DEV_KEY, conversionDataListener, MortarGameActivity.sActivity.getApplicationContext());
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        
        // An empty stored value is treated as "false", and only the exact string "true" enables
        // the partner sharing filter; "TRUE" or "1" leave sharing unfiltered.
        String ccpaRestricted = KeyStore.GetValue("CcpaRestricted");
        if (ccpaRestricted.equals(""))
        {
            ccpaRestricted = "false";
        }
        Log.i(TAG, "CCPA restriction: " + ccpaRestricted);
        if (ccpaRestricted.equals("true"))
        {
            AppsFlyerLib.getInstance().setSharingFilterForPartners();
        }

        Application application = MortarGameActivity.sActivity.getApplication();
        AppsFlyerLib.getInstance().start(application);

        // Create the link generator used for share links
        s_linkGenerator = ShareInviteHelper.generateInviteUrl(application);

        // Mark as initialised
        s_isInitialised = true;
    }
    
    /**
     * This relies on the generator created by InitialiseSync, so it needs Initialise to have
     * finished first. The link arrives later through the listener and is sent to native
     * OnShareLinkGenerated or OnShareLinkFailed on the UI thread.
     */
    public static void GenerateShareLink(Bundle bundle, String campaign, String channel)
    {    
        if (bundle != null)
        {
            // Add any additional data we want to pass on to this link.
            Set<String> keys = bundle.keySet();
            for (String key : keys)
            {
                // Bundle.getString returns null for values that are not Strings, so those keys are
                // left out of the link.
                String value = bundle.getString(key);
                if (value != null)
                {
                    s_linkGenerator.addParameter(key, value);
                }
            }
        }

        // A null campaign or channel leaves that field at the generator's default.
        if (campaign != null)
        {
            s_linkGenerator.setCampaign(campaign);
        }
            
        if (channel != null)
        {
            s_linkGenerator.setChannel(channel);
        }
            
        Application application = MortarGameActivity.sActivity.getApplication();
        // generateLink returns before the response; each callback posts its result to the UI
        // thread before calling native code.
        s_linkGenerator.generateLink(application, new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(final String link) {
                
                RunOnUiThread(() -> OnShareLinkGenerated(link));
            }
            
            @Override
            public void onResponseError(final String error) {
                
                RunOnUiThread(() -> OnShareLinkFailed(error));
            }
        });
        // The next link starts from a fresh generator, with none of this link's values.
        s_linkGenerator = ShareInviteHelper.generateInviteUrl(application);
    }
    
    // Called when deeplink is found.
    private static void onDeepLinking(DeepLinkResult result)
    {
        // Ensure we found deep link.
        if (result.getStatus() != DeepLinkResult.Status.FOUND)
        {
            // A result with any status other than FOUND ends here without a native call.
            return;
        }

        // Return if no deep link.
        DeepLink deepLink = result.getDeepLink();
        if (deepLink == null)
        {
            return;
        }

        // Parse deep link.
        try
        {
            // The map always holds eleven keys, deep_link_value and deep_link_sub1 through
            // deep_link_sub10, each with whatever the link returns for that name.
            final Map<String, String> deeplinkData = new HashMap<String, String>();
            deeplinkData.put("deep_link_value", deepLink.getDeepLinkValue());

            // Extract sub id's.
            for (int i = 1; i <= 10; ++i)
            {
                String id = "deep_link_sub" + i;
                deeplinkData.put(id, deepLink.getStringValue(id));
            }

            // The map is final and fully built before posting, so the UI-thread lambda can capture
            // it.
            RunOnUiThread(() -> OnDeeplinkValueParsed(deeplinkData));
        }
        catch (Exception e)
        {
            // A parse failure is only logged, and native code receives nothing for that link.
            Log.d(TAG, "Failed to parse deeplink data");
        }
    }
    
    private static void RunOnUiThread(Runnable toRun)
    {
        // Activity.runOnUiThread runs the task at once when already on the UI thread and otherwise
        // queues it there; sActivity must be non-null.
        MortarGameActivity.sActivity.runOnUiThread(toRun);
    }
    
    private static native void OnDeeplinkValueParsed(Map<String, String> deeplinkData);    
    private static native void OnShareLinkGenerated(String link);    
    private static native void OnShareLinkFailed(String error);
}
