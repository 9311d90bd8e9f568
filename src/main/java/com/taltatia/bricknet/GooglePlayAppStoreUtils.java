/*
 * Static helpers that check whether a package is installed, launch it, or open its page in the app
 * store. Each helper uses the activity given to setActivity, which must be set before any call.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayAppStoreUtils 
{
	private static final String TAG = "GooglePlayAppStoreUtils"; 
	
	private static Activity s_activity = null;
	
	public static void setActivity(Activity activity)
	{
		s_activity = activity;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which becomes false.
	 */
	public static boolean IsAppInstalled(String packageName)
	{
		PackageManager pm = s_activity.getPackageManager();
		boolean installed = false;
		try 
		{
		   pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		   installed = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			installed = false;
		}
		
		return installed;
	}
	
	/**
	 * Returns false when the package is missing or has no launch intent; true means the launch was
	 * requested.
	 */
	public static boolean OpenInstalledApp(String packageName)
	{
		boolean packageInstalled = IsAppInstalled(packageName);
		if (!packageInstalled)
		{
			return false;
		}
		
		PackageManager packageManager = s_activity.getPackageManager();
		if (packageManager == null)
		{
			return false;
		}
		
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent == null)
		{
			return false;
		}
		
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		s_activity.startActivity(intent);		
		
		return true;
	}
	
	public static boolean OpenAppStorePage(String packageName)
	{
		// Store links use the market scheme with the package name as the id.
		String marketLink = "market://details?id=" + packageName;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(marketLink));
		try
		{
			s_activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// No app on the device handles store links.
			return false;
		}
		
		return true;
	}
}
