/*
 * Robolectric test that registers location listeners through AndroidLocationService, feeds fixes
 * through the shadow LocationManager and checks which fixes reach the engine, as logged by
 * GameHarness.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.taltatia.mortar.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocationServiceTest
{
	private static Location fix(double latitude, long millis)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(-0.12);
		l.setAltitude(10);
		l.setAccuracy(5);
		l.setTime(millis);
		return l;
	}

	@Test
	public void listenersHandFixesToTheEngine()
	{
		GameHarness game = GameHarness.launch();
		game.clear();
		ShadowLocationManager platform = shadowOf((LocationManager)game.activity.getSystemService(Context.LOCATION_SERVICE));
		AndroidLocationService.NewLocationListener("each", false);
		// Registering the same name twice still gives one delivery per fix, as the expected lines
		// show.
		AndroidLocationService.NewLocationListener("each", false);
		AndroidLocationService.NewLocationListener("once", true);
		AndroidLocationService.NewLocationListener("removed", false);
		AndroidLocationService.RemoveLocationListener("removed");
		// The fix time is in milliseconds, but the engine line shows 1700000000, so the extra 999
		// ms are cut to whole seconds.
		platform.simulateLocation(fix(51.5, 1700000000999L));
		GameHarness.idle();
		platform.simulateLocation(fix(52, 1700000005000L));
		GameHarness.idle();
		// The first fix reaches each and once; the second reaches only each, because once removed
		// itself. The listener named removed gets neither fix.
		assertEquals(Arrays.asList("AndroidLocationService.GotLocationNative(51.5, -0.12, 10, 5, 1700000000)",
				"AndroidLocationService.GotLocationNative(51.5, -0.12, 10, 5, 1700000000)",
				"AndroidLocationService.GotLocationNative(52, -0.12, 10, 5, 1700000005)"), game.lines());
		assertEquals(52, AndroidLocationService.GetLastLocation().getLatitude(), 0);
	}
}
