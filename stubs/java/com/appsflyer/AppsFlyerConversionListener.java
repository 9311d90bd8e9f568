package com.appsflyer;

import java.util.Map;

/** Stand-in for AppsFlyer's AppsFlyerConversionListener (com.appsflyer): receives attribution data. */
public interface AppsFlyerConversionListener
{
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
