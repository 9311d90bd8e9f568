package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for AppsFlyer's LinkGenerator (com.appsflyer.share): builds an invite link, without a
 * server, as https://app.onelink.me/ONELINK_ID?pid=af_app_invites&c=CAMPAIGN&af_channel=CHANNEL
 * followed by the added parameters in the order they were added, all query-encoded. The host
 * app.onelink.me is a placeholder on the OneLink domain pattern; ONELINK_ID is the one set on
 * AppsFlyerLib when the link is generated, and without one the listener gets an error. Campaign,
 * channel and parameters stay set for later links.
 */
public class LinkGenerator
{
    private String campaign;
    private String channel;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public interface ResponseListener
    {
        void onResponse(String link);

        void onResponseError(String error);
    }

    public void addParameter(String key, String value)
    {
        parameters.put(key, value);
    }

    public void setCampaign(String campaign)
    {
        this.campaign = campaign;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public void generateLink(Context context, ResponseListener listener)
    {
        String oneLinkId = AppsFlyerLib.getInstance().getAppInviteOneLink();
        if (oneLinkId == null || oneLinkId.isEmpty())
        {
            listener.onResponseError("No OneLink id set");
            return;
        }

        Uri.Builder builder = new Uri.Builder().scheme("https").authority("app.onelink.me").appendPath(oneLinkId)
                .appendQueryParameter("pid", "af_app_invites");
        if (campaign != null)
        {
            builder.appendQueryParameter("c", campaign);
        }
        if (channel != null)
        {
            builder.appendQueryParameter("af_channel", channel);
        }
        for (Map.Entry<String, String> parameter : parameters.entrySet())
        {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        listener.onResponse(builder.build().toString());
    }
}
