package com.taltatia.mortar;

import android.app.Activity;
import android.os.Handler;

/**
 * Set by MortarGameActivity.onCreate: the game activity and a handler on the main thread.
 */
public class Advertising
{
    public static Activity activity = null;
    public static Handler handler = null;
}
