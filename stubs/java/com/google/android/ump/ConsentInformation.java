package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for UMP's ConsentInformation (com.google.android.ump): the app's consent state. An
 * update succeeds on the main looper, after the call returns, and makes privacy options required
 * only when the request's debug settings ask for the EEA geography. No consent string is written.
 */
public class ConsentInformation
{
	public enum PrivacyOptionsRequirementStatus
	{
		UNKNOWN,
		NOT_REQUIRED,
		REQUIRED
	}

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError formError);
	}

	private static final int INTERNET_ERROR = 2;

	/** While true (set by tests in this package), updates fail as when there is no connection. */
	static boolean sOffline = false;

	private PrivacyOptionsRequirementStatus mPrivacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

	ConsentInformation()
	{
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());
		if (sOffline)
		{
			mainHandler.post(() -> onFailure.onConsentInfoUpdateFailure(new FormError(INTERNET_ERROR, "No internet connection")));
			return;
		}

		ConsentDebugSettings debugSettings = params.mDebugSettings;
		boolean eea = debugSettings != null && debugSettings.mDebugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
		mainHandler.post(() -> {
			mPrivacyOptionsRequirementStatus = eea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
			onSuccess.onConsentInfoUpdateSuccess();
		});
	}

	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
	{
		return mPrivacyOptionsRequirementStatus;
	}

	public void reset()
	{
		mPrivacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
	}
}
