package com.appsflyer.deeplink;

/** Stand-in for AppsFlyer's DeepLinkListener (com.appsflyer.deeplink): receives a deep-link result. */
public interface DeepLinkListener
{
    void onDeepLinking(DeepLinkResult result);
}
