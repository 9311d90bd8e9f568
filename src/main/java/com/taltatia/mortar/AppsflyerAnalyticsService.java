/*
 * Forwards game analytics events to the AppsFlyer SDK through static calls. Each typed Emit method
 * packs its arguments into a new map under fixed af_ keys. It then hands that map and an event
 * name to EmitInternal. EmitInternal merges every entry of the caller's Bundle into the map and
 * logs the event against MortarGameActivity.sActivity, so sending depends on that activity field
 * being set.
 */
package com.taltatia.mortar;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppsflyerAnalyticsService 
{
    private static final String TAG = "AppsFlyer";               
    
    public static void SetUserId(String userId)
    {
        Log.d(TAG, "Setting customerId");
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public static void Emit(String eventId, Bundle bundle)
    {
        // Passing null values makes EmitInternal start from an empty map, so only the Bundle's
        // entries are sent with the event.
        EmitInternal(eventId, null, bundle);
    }

    public static void EmitAdShown(String adNetwork, String adEvent, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_adrev_ad_type", adNetwork);
        eventValues.put("af_adrev_placement_id", adEvent);
        EmitInternal("af_ad_view", eventValues, bundle);
    }

    public static void EmitAdClicked(String adNetwork, String adEvent, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_adrev_ad_type", adNetwork);
        eventValues.put("af_adrev_placement_id", adEvent);
        EmitInternal("af_ad_click", eventValues, bundle);
    }

    public static void EmitIAPBegin(String productId, double amount, String currency, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_price", amount);
        eventValues.put("af_content_id", productId);
        eventValues.put("af_currency", currency);
        EmitInternal("af_initiated_checkout", eventValues, bundle);
    }

    public static void EmitIAPPurchased(String productId, double amount, String currency, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_revenue", amount);
        eventValues.put("af_content_id", productId);
        eventValues.put("af_currency", currency);
        EmitInternal("af_purchase", eventValues, bundle);
    }

    public static void EmitLevelUp(long level, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // The long level is narrowed to int, so values outside the int range wrap; for example
        // 4294967297 is sent as 1.
        eventValues.put("af_level", (int)level);
        EmitInternal("af_level_achieved", eventValues, bundle);
    }

    public static void EmitTutorialComplete(long tutorialId, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // The id is narrowed to int and sent as its decimal string, so a tutorialId of 7 arrives
        // as "7" rather than as a number.
        eventValues.put("af_content_id", Integer.toString((int)tutorialId));
        EmitInternal("af_tutorial_completion", eventValues, bundle);
    }

    public static void EmitAchievementUnlocked(String achievementDescription, Bundle bundle)
    {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_description", achievementDescription);
        EmitInternal("af_achievement_unlocked", eventValues, bundle);
    }

    private static void EmitInternal(String eventId, Map<String, Object> eventValues, Bundle bundle)
    {
        Log.d(TAG, "Emitting Appsfyler event: " + eventId);
        if (eventValues == null)
        {
           // A fresh map lets the Bundle loop below share one code path with the typed methods.
           eventValues = new HashMap<String, Object>();
        }
        // Bundle entries are copied after the typed values, so a bundle key equal to an af_ key
        // (for example af_currency) replaces the value the typed method put there.
        Set<String> keys = bundle.keySet();
        for (String key : keys)
        {
            eventValues.put(key, bundle.get(key));
        }

        // Values keep their Bundle types here and are not converted to strings, unlike the
        // attribution bundles in AppsflyerCore.
        AppsFlyerLib.getInstance().logEvent(MortarGameActivity.sActivity, eventId, eventValues);
    }
}
