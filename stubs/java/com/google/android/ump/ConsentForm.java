package com.google.android.ump;

/**
 * Stand-in for UMP's ConsentForm (com.google.android.ump): only its dismissal listener, as the
 * stand-in never shows a form.
 */
public interface ConsentForm
{
	interface OnConsentFormDismissedListener
	{
		/** formError is null when the form closed normally. */
		void onConsentFormDismissed(FormError formError);
	}
}
