package com.appsflyer.deeplink;

/**
 * Stand-in for AppsFlyer's DeepLinkResult (com.appsflyer.deeplink): the outcome of a deep-link
 * lookup. The stand-in reports only deep links it found.
 */
public class DeepLinkResult
{
    public enum Status
    {
        FOUND
    }

    private final DeepLink deepLink;

    public DeepLinkResult(DeepLink deepLink)
    {
        this.deepLink = deepLink;
    }

    public Status getStatus()
    {
        return Status.FOUND;
    }

    public DeepLink getDeepLink()
    {
        return deepLink;
    }
}
