package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The support service's side of the app.
 */
public class Provider_HelpshiftBackend
{
    private static final String MESSAGE_TYPE = "helpshift_notification";

    /**
     * A notification of the support service opened the app: its extras reach the engine as a
     * message of their own kind.
     */
    public static void HandleIntent(Activity activity, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        Object objectFrom = bundle.get("from");
        Object objectTo = bundle.get("to");
        long msg = NativeGameLib.CreateMessage(MESSAGE_TYPE, objectFrom != null ? objectFrom.toString() : "", objectTo != null ? objectTo.toString() : "");
        MortarGameActivity.AppendBundleToMessage(bundle, msg);
        NativeGameLib.DispatchMessage(msg);
    }
}
