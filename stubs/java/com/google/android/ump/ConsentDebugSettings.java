package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for UMP's ConsentDebugSettings (com.google.android.ump): the debug geography that a
 * consent request asks for.
 */
public class ConsentDebugSettings
{
	public static final class DebugGeography
	{
		public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
		public static final int DEBUG_GEOGRAPHY_EEA = 1;

		private DebugGeography()
		{
		}
	}

	final int mDebugGeography;

	private ConsentDebugSettings(int debugGeography)
	{
		mDebugGeography = debugGeography;
	}

	public static class Builder
	{
		private int mDebugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

		public Builder(Context context)
		{
		}

		/** The stand-in treats every device as a test device, so the id is not kept. */
		public Builder addTestDeviceHashedId(String hashedDeviceId)
		{
			return this;
		}

		public Builder setDebugGeography(int debugGeography)
		{
			mDebugGeography = debugGeography;
			return this;
		}

		public ConsentDebugSettings build()
		{
			return new ConsentDebugSettings(mDebugGeography);
		}
	}
}
