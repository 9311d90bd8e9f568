package com.google.android.gms.appset;

import android.content.Context;

/**
 * Stand-in for Google Play services' AppSet entry point (com.google.android.gms.appset).
 */
public final class AppSet
{
    private AppSet()
    {
    }

    public static AppSetIdClient getClient(Context context)
    {
        return new AppSetIdClient(context.getPackageName());
    }
}
