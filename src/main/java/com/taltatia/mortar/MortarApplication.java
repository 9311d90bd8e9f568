package com.taltatia.mortar;

import android.app.Application;

/**
 * The app's Application class, named in the manifest.
 */
public class MortarApplication extends Application
{
    private static Application s_context = null;

    /**
     * Null until the application has been created.
     */
    public static Application getContext()
    {
        return s_context;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        s_context = this;
    }
}
