package com.taltatia.mortar;

import android.app.Activity;

/**
 * Added to MortarGameActivity.s_activityNotifiers; handed the game activity on every resume.
 */
public interface ActivityNotifier
{
    void setActivity(Activity activity);
}
