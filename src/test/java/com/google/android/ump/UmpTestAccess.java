package com.google.android.ump;

/** Lets tests cut the UMP stand-in off the network and count the forms it loaded. */
public final class UmpTestAccess
{
	public static void setOffline(boolean offline)
	{
		ConsentInformation.sOffline = offline;
	}

	public static int formLoads()
	{
		return UserMessagingPlatform.sFormLoads;
	}
}
