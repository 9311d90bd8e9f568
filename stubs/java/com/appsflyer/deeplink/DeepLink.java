package com.appsflyer.deeplink;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for AppsFlyer's DeepLink (com.appsflyer.deeplink): the parameters of a found deep link. */
public class DeepLink
{
    private final Map<String, String> values;

    public DeepLink(Map<String, String> values)
    {
        this.values = new HashMap<>(values);
    }

    public String getDeepLinkValue()
    {
        return values.get("deep_link_value");
    }

    /** Null when the link does not carry the key. */
    public String getStringValue(String key)
    {
        return values.get(key);
    }
}
