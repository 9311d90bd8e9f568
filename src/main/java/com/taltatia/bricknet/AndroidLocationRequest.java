package com.taltatia.bricknet;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A named listener that AndroidLocationService registers with the LocationManager. Each fix is
 * handed to native code through AndroidLocationService.GotLocation.
 */
public class AndroidLocationRequest implements LocationListener
{
	private String m_name;
	private boolean m_singleUpdate;
	
	public AndroidLocationRequest(String name, boolean singleUpdate)
	{
		m_name = name;
		m_singleUpdate = singleUpdate;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// A single-update listener unregisters itself before handing on its first fix, so no
		// later fix reaches it.
		if (m_singleUpdate)
		{
			AndroidLocationService.RemoveLocationListener(m_name);
		}
		
		AndroidLocationService.GotLocation(m_name, location);
	}
	
	// Before API 29 these have no default body, so they are implemented here and ignored.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
