package com.taltatia.mortar;

import android.app.Activity;

/**
 * A consent management platform, handed to the engine by MortarGameActivity.onCreate.
 */
public interface ConsentManagementPlatform
{
    boolean IsConsentGiven(Activity activity);

    boolean Done();

    void EnableFormLoad(Activity activity);

    void Reset(Activity activity);

    boolean ArePrivacyOptionsRequired();

    void ShowPrivacyOptions(Activity activity);
}
