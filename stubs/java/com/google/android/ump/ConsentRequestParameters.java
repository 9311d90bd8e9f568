package com.google.android.ump;

/**
 * Stand-in for UMP's ConsentRequestParameters (com.google.android.ump): a consent info request,
 * with or without debug settings.
 */
public class ConsentRequestParameters
{
	final ConsentDebugSettings mDebugSettings;

	private ConsentRequestParameters(ConsentDebugSettings debugSettings)
	{
		mDebugSettings = debugSettings;
	}

	public static class Builder
	{
		private ConsentDebugSettings mDebugSettings = null;

		public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings)
		{
			mDebugSettings = debugSettings;
			return this;
		}

		public ConsentRequestParameters build()
		{
			return new ConsentRequestParameters(mDebugSettings);
		}
	}
}
