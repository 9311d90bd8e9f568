package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for UMP's UserMessagingPlatform (com.google.android.ump): one consent state for the
 * app, and forms that are never shown but reported dismissed without error on the main looper.
 */
public class UserMessagingPlatform
{
	private static final ConsentInformation sConsentInformation = new ConsentInformation();

	/** How many consent forms were loaded; read by tests in this package. */
	static int sFormLoads = 0;

	private UserMessagingPlatform()
	{
	}

	public static ConsentInformation getConsentInformation(Context context)
	{
		return sConsentInformation;
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		sFormLoads++;
		reportDismissed(listener);
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		reportDismissed(listener);
	}

	private static void reportDismissed(ConsentForm.OnConsentFormDismissedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
	}
}
