package com.appsflyer.share;

import android.content.Context;

/** Stand-in for AppsFlyer's ShareInviteHelper (com.appsflyer.share): hands out invite-link generators. */
public class ShareInviteHelper
{
    public static LinkGenerator generateInviteUrl(Context context)
    {
        return new LinkGenerator();
    }
}
