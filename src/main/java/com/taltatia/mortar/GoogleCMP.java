/*
 * Runs the Google User Messaging Platform consent flow for an activity. The constructor asks for a
 * consent information update, and the consent form is loaded and shown only after that update has
 * succeeded and EnableFormLoad has been called, in whichever order the two arrive. Both paths meet
 * in LoadAndShowConsentFormIfRequired, whose synchronized checks let the form be requested at most
 * once. Done turns true when the update fails or the form is dismissed, and the dismissal path
 * also records whether privacy options must be offered. Consent is judged later from the
 * additional-consent string that is stored in default shared preferences.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleCMP implements ConsentManagementPlatform
{
	private static final String TAG = "MortarGoogleCMP";
	private static final String TCFIronsourceId = "2878";
	private static final String TCFStringPreferenceName = "IABTCF_AddtlConsent";

	private final ConsentInformation mConsentInformation;

	/**
	 * Set once the flow has ended, whether by success or by error; Done reports it.
	 */
	private boolean mDone = false;
	/**
	 * Guards LoadAndShowConsentFormIfRequired so that the form is requested at most once per
	 * instance.
	 */
	private boolean mIsFormLoadRequested = false;
	/**
	 * Set by EnableFormLoad; together with mConsentInfoUpdated it gates the form load.
	 */
	private boolean mCanRequestFormLoad = false;
	private boolean mConsentInfoUpdated = false;
	private boolean mPrivacyOptionsRequired = false;

	public GoogleCMP(Activity activity)
	{
		// Both flags come from intent extras and stay false when the activity was started without
		// extras.
		boolean googleCmpDebug = false;
		boolean googleCmpEeu = false;

		Bundle extras = activity.getIntent().getExtras();
		if (extras != null)
		{
			googleCmpDebug = extras.getBoolean("google_cmp_debug");
			googleCmpEeu = extras.getBoolean("google_cmp_eeu");
		}

		Log.d(TAG, String.format("googleCmpDebug = %b, googleCmpEeu = %b", googleCmpDebug, googleCmpEeu));

		ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();
		// Debug settings apply only with the google_cmp_debug extra, and the EEA debug geography
		// is added only when google_cmp_eeu is also set.
		if (googleCmpDebug)
		{
			ConsentDebugSettings.Builder debugSettingsBuilder = new ConsentDebugSettings.Builder(activity)
				.addTestDeviceHashedId("99733B7388244C21FDD5CA4E4B797225")
				.addTestDeviceHashedId("0B51D4DB194EFF9EB6FA4F4DD0BC3585");

			if (googleCmpEeu)
			{
				debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
			}

			paramsBuilder.setConsentDebugSettings(debugSettingsBuilder.build());
		}

		ConsentRequestParameters params = paramsBuilder.build();

		mConsentInformation = UserMessagingPlatform.getConsentInformation(activity);

		// This call is asynchronous: one of the two callbacks runs later, so the constructor
		// returns before consent information is known.
		mConsentInformation.requestConsentInfoUpdate(
				activity,
				params,
				() -> OnConsentInfoUpdateSuccess(activity),
				this::OnConsentInfoUpdateFailure);
	}

	private boolean IsPrivacyOptionsRequiredInternal()
	{
		return mConsentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}

	private void OnConsentInfoUpdateFailure(FormError formError)
	{
		Log.d(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
		mDone = true;
	}

	private void OnConsentInfoUpdateSuccess(Activity activity)
	{
		Log.d(TAG, "OnConsentInfoUpdateSuccess");

		synchronized (this)
		{
			mConsentInfoUpdated = true;
		}
		// load the dialog if EnableFormLoad has already been called before
		LoadAndShowConsentFormIfRequired(activity);
	}

	private void LoadAndShowConsentFormIfRequired(Activity activity)
	{
		synchronized (this)
		{
			// These checks run under the same lock as the flag writers. If the update callback and
			// EnableFormLoad race, only one of them gets past and sets mIsFormLoadRequested.
			if (!mConsentInfoUpdated)
			{
				Log.d(TAG, "Consent info is not updated yet");
				return;
			}
			if (!mCanRequestFormLoad)
			{
				Log.d(TAG, "Form load is not enabled yet");
				return;
			}
			if (mIsFormLoadRequested)
			{
				Log.d(TAG, "Consent already requested");
				return;
			}
			mIsFormLoadRequested = true;
		}

		Log.d(TAG, "Loading consent form if required");
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> OnConsentFormDismissed(activity, formError));
	}

	private void OnConsentFormDismissed(Activity activity, FormError formError)
	{
		// An error still ends the flow, but mPrivacyOptionsRequired stays false.
		if (formError != null)
		{
			Log.d(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
			mDone = true;
			return;
		}

		if (IsPrivacyOptionsRequiredInternal())
		{
			mPrivacyOptionsRequired = true;
		}

		Log.d(TAG, "Consent has been gathered.");
		Log.d(TAG, "TCF string = " + getTcfString(activity));
		mDone = true;
	}

	@Override
	public boolean IsConsentGiven(Activity activity)
	{
		String tcfString = getTcfString(activity);
		// When the preference is absent, the default string holds no id, so this returns false.
		return tcfString.contains(TCFIronsourceId);
	}

	private static String getTcfString(Activity activity)
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(TCFStringPreferenceName, "");
	}

	@Override
	public boolean Done()
	{
		return mDone;
	}

	@Override
	public void EnableFormLoad(Activity activity)
	{
		synchronized (this)
		{
			mCanRequestFormLoad = true;
		}

		// Posted to the UI thread so a call made on another thread can still start the form load;
		// it does nothing unless the update has also succeeded.
		activity.runOnUiThread(() -> LoadAndShowConsentFormIfRequired(activity));
	}

	@Override
	public void Reset(Activity activity)
	{
		// Clears the platform's stored consent state on the UI thread. The flags here are left as
		// they are, so this instance will not request the form again.
		activity.runOnUiThread(mConsentInformation::reset);
	}

	@Override
	public boolean ArePrivacyOptionsRequired()
	{
		return mPrivacyOptionsRequired;
	}

	@Override
	public void ShowPrivacyOptions(Activity activity)
	{
		// The outcome is only logged; neither mPrivacyOptionsRequired nor mDone changes here.
		activity.runOnUiThread(() -> UserMessagingPlatform.showPrivacyOptionsForm(
				activity,
				formError -> {
					if (formError != null) {
						Log.d(TAG, formError.getMessage());
					}
					else
					{
						Log.d(TAG, "privacy options set successfully");
					}
				}));
	}
}
