package com.google.android.ump;

/**
 * Stand-in for UMP's FormError (com.google.android.ump): why a consent request or form failed.
 */
public class FormError
{
	private final int mErrorCode;
	private final String mMessage;

	FormError(int errorCode, String message)
	{
		mErrorCode = errorCode;
		mMessage = message;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getMessage()
	{
		return mMessage;
	}
}
