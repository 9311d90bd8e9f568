/*
 * Callbacks for the game activity's results and for its start, resume, pause, stop and destroy,
 * each handed the activity.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;

/**
 * Registered with MortarGameActivity.RegisterMortarActivityEventListener; hears the game
 * activity's lifecycle and results.
 */
public interface MortarActivityEventListener
{
    /**
     * requestCode lets a listener tell whether a result answers a request it started itself.
     */
    void OnMortarActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void OnMortarActivityStart(Activity activity);

    void OnMortarActivityResume(Activity activity);

    void OnMortarActivityPause(Activity activity);

    void OnMortarActivityStop(Activity activity);

    void OnMortarActivityDestory(Activity activity);
}
