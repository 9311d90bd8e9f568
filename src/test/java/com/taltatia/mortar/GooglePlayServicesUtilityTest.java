/*
 * Checks the two device identifiers the utility reports to the engine: the advertising id and the
 * app set id. Each test launches the harness, triggers a request and looks for the logged callback
 * line that carries the result.
 */
package com.taltatia.mortar;

import static org.junit.Assert.*;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesUtilityTest
{
	@Test
	public void advertisingIdIsReportedForItsRequestOrZeroedWhenLimited() throws Exception
	{
		GameHarness g = GameHarness.launch();
		String reported = "GooglePlayServicesUtility.OnAdvertisingIdResult(";
		int id = GooglePlayServicesUtility.GetAdvertisingId();
		// The reported value must be a lowercase hex, UUID-shaped string and must not be the
		// zeroed id.
		assertTrue(g.await(reported + id + ", ").matches(".*, [0-9a-f]{8}-[0-9a-f-]{27}\\)") && !g.has(reported + id + ", 00000000-0000-0000-0000-000000000000)"));

		// Sets the private static limit-ad-tracking flag by reflection so the next request sees
		// tracking limited. The finally block turns it back off so other tests are unaffected.
		Field limited = AdvertisingIdClient.class.getDeclaredField("s_limitAdTracking");
		limited.setAccessible(true);
		limited.set(null, true);
		try
		{
			id = GooglePlayServicesUtility.GetAdvertisingId();
			assertEquals(reported + id + ", 00000000-0000-0000-0000-000000000000)", g.await(reported + id + ", "));
		}
		finally
		{
			limited.set(null, false);
		}
	}

	@Test
	public void appSetIdIsReported()
	{
		GameHarness g = GameHarness.launch();
		GooglePlayServicesUtility.RequestHBID();
		// Reads the app set id through the same client, so the expected line matches whatever id
		// the environment hands out.
		Task<AppSetIdInfo> info = AppSet.getClient(g.activity).getAppSetIdInfo();
		GameHarness.idle();
		assertTrue(g.has("GooglePlayServicesUtility.OnHBIDResult(" + info.getResult().getId() + ")"));
	}
}
