package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for AppsFlyer's AppsFlyerLib (com.appsflyer): keeps the settings it is given and the
 * events it logs. There is no attribution server: once started, it watches the app's activities,
 * and when one resumes with a URI in an intent not yet reported it reports app-open attribution
 * with the URI's query parameters and hands the same parameters as a found deep link to the
 * subscriber; without a URI, or on a later resume of the same intent, it reports nothing. The
 * state is package-private for tests in com.appsflyer.
 */
public class AppsFlyerLib
{
    static AppsFlyerLib instance = new AppsFlyerLib();

    String devKey;
    AppsFlyerConversionListener conversionListener;
    DeepLinkListener deepLinkListener;
    String oneLinkId;
    String customerUserId;
    boolean sharingFilterForPartners;
    int initCount;
    /** Each logged event as its name and a copy of its values. */
    final List<Map.Entry<String, Map<String, Object>>> loggedEvents = new ArrayList<>();
    /** The intents whose link was reported, so that each is reported once. */
    private final Set<Intent> reportedIntents = Collections.newSetFromMap(new WeakHashMap<>());

    public static AppsFlyerLib getInstance()
    {
        return instance;
    }

    public void init(String key, AppsFlyerConversionListener listener, Context context)
    {
        devKey = key;
        conversionListener = listener;
        initCount++;
    }

    public void start(Application application)
    {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityResumed(Activity activity)
            {
                Uri uri = activity.getIntent().getData();
                if (uri != null && reportedIntents.add(activity.getIntent()))
                {
                    reportLaunch(uri);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
    }

    private void reportLaunch(Uri uri)
    {
        Map<String, String> parameters = new HashMap<>();
        if (uri.isHierarchical())
        {
            for (String name : uri.getQueryParameterNames())
            {
                parameters.put(name, uri.getQueryParameter(name));
            }
        }

        if (conversionListener != null)
        {
            conversionListener.onAppOpenAttribution(parameters);
        }
        if (deepLinkListener != null)
        {
            deepLinkListener.onDeepLinking(new DeepLinkResult(new DeepLink(parameters)));
        }
    }

    public void subscribeForDeepLink(DeepLinkListener listener)
    {
        deepLinkListener = listener;
    }

    public void setAppInviteOneLink(String oneLinkId)
    {
        this.oneLinkId = oneLinkId;
    }

    /** Read by the share-link generator (com.appsflyer.share). */
    public String getAppInviteOneLink()
    {
        return oneLinkId;
    }

    public void setCustomerUserId(String userId)
    {
        customerUserId = userId;
    }

    /** With no partner named, data sharing is filtered for all partners. */
    public void setSharingFilterForPartners()
    {
        sharingFilterForPartners = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        loggedEvents.add(new AbstractMap.SimpleEntry<>(eventName, new HashMap<>(eventValues)));
    }
}
