package com.taltatia.bricknet;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.taltatia.mortar.NativeGameLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AndroidLocationService
{
	private static boolean s_gpsConnected;
	private static HashMap<String, AndroidLocationRequest> s_locationRequests = new HashMap<String, AndroidLocationRequest>();
	private static List<AndroidLocationRequest> s_pendingRequests = new ArrayList<AndroidLocationRequest>();
	private static Activity s_activity;
	private static String TAG = "com.taltatia.bricknet.AndroidLocationService";
	private static Handler	s_handler;
	
	private static boolean s_useGPSLocationClient = true;
	
	public static void Initialise() 
	{
		Log.d(TAG, "Initialising AndroidLocationService");
	}
	
	public static void AppForegrounded()
	{
	}
	
	public static void AppBackgrounded()
	{
	}
	
    public static void SetGPSConnected(boolean gpsConnected)
    {
    	s_gpsConnected = gpsConnected;
    }
    
    public static boolean IsUsingGPSLocationClient()
    {
    	return s_useGPSLocationClient;
    }
    
    public static void NewLocationListener(String listenerName, boolean singleUpdate)
    {
    	// A listener of the same name is replaced, so the old one stops getting fixes.
    	RemoveLocationListener(listenerName);
    	
    	AndroidLocationRequest request = new AndroidLocationRequest(listenerName, singleUpdate);
    	LocationManager locationManager = (LocationManager) s_activity.getSystemService(Context.LOCATION_SERVICE);
    	
    	// It is kept under its name before it is registered, so that the first fix of a
    	// single-update listener always finds it to remove.
    	synchronized(s_locationRequests)
    	{
    		s_locationRequests.put(listenerName, request);
    	}
    	
    	try
    	{
    		// Fixes are delivered on the looper of the handler that the activity set, the main
    		// thread. Zero time and distance ask for every fix.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, request, s_handler.getLooper());
    	}
    	catch (SecurityException e)
    	{
    		// Location permission has not been granted at run time, so this listener gets nothing.
    		Log.e(TAG, "No location permission for listener " + listenerName);
    		synchronized(s_locationRequests)
    		{
    			s_locationRequests.remove(listenerName);
    		}
    	}
    }
    
    public static void RemoveLocationListener(String listenerName)
    {
    	AndroidLocationRequest request;
    	
    	// Fixes arrive on the main thread, while the engine calls in from its own thread.
    	synchronized(s_locationRequests)
    	{
    		request = s_locationRequests.remove(listenerName);
    	}
    	
    	if (request != null)
    	{
    		LocationManager locationManager = (LocationManager) s_activity.getSystemService(Context.LOCATION_SERVICE);
    		locationManager.removeUpdates(request);
    	}
    }
    
    public static void NewGeoFenceLocationListener(String listenerName, float radius, boolean enterFence)
    {
    }

    public static void GeoFenceExited(String listenerName) 
    {
    }
    
    public static void setActivity(Activity activity) 
    {
    	s_activity = activity;
    }
    
    public static void setHandler(Handler handler)
    {
    	s_handler = handler;
    }
    
    public static Handler GetHandler()
    {
    	return s_handler;
    }
    
	public static Location GetLastLocation()
	{
		LocationManager locationManager = (LocationManager) s_activity.getSystemService(Context.LOCATION_SERVICE);
		
		// This is null when the provider has no fix yet or permission is missing.
		try
		{
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "No location permission for the last location");
			return null;
		}
	}

    public static Activity GetActivity()
    {
    	return s_activity;
    }

    /**
     * Implemented in native code. The float accuracy from GotLocation is widened to double, and
     * the time arrives in whole seconds.
     */
    public static native void GotLocationNative(double latitude, double longitude, double altitude, double accuracy, long seconds);
    
    
    /**
     * Forwards one fix to native code. The location must not be null. The listener name is not
     * passed on.
     */
    public static void GotLocation(String listenerName, Location location)
    {
    	float accuracy = location.getAccuracy();
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double altitude = location.getAltitude();	
		// Location time is in milliseconds since the epoch. Integer division drops the remainder,
		// so 1,500 ms becomes 1 second.
		long time = location.getTime() / 1000L;
		
		// Native code is called while holding the shared game-lib lock. It cannot interleave with
		// other code that takes the same lock.
		synchronized(NativeGameLib.GetSyncObj())
		{
			AndroidLocationService.GotLocationNative(latitude, longitude, altitude, accuracy, time);
		}
    }
}
