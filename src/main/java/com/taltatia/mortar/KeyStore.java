package com.taltatia.mortar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values that the engine stores by key. They are kept in the app's shared preferences, so
 * a value stored in an earlier run is there before the engine starts.
 */
public class KeyStore
{
    private static final String PREFERENCES = "com.taltatia.mortar.KeyStore";

    private static SharedPreferences GetPreferences()
    {
        return MortarApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * "" for a key never stored.
     */
    public static String GetValue(String key)
    {
        return GetPreferences().getString(key, "");
    }

    public static void SetValue(String key, String value)
    {
        GetPreferences().edit().putString(key, value).apply();
    }
}
