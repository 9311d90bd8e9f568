/*
 * Checks GooglePlayAppStoreUtils against the running game's own package: installed apps are found
 * and opened through their launcher activity, and store pages become a market details intent.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.taltatia.mortar.GameHarness;
import com.taltatia.mortar.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayAppStoreUtilsTest
{
	@Test
	public void installedAppsAreOpenedAndStoreLinksGoToTheMarket()
	{
		GameHarness game = GameHarness.launch();
		String self = game.activity.getPackageName();
		assertTrue(GooglePlayAppStoreUtils.IsAppInstalled(self));
		assertFalse(GooglePlayAppStoreUtils.IsAppInstalled("com.example.absent"));
		assertFalse(GooglePlayAppStoreUtils.OpenInstalledApp("com.example.absent"));
		// A failed open must not start any activity.
		assertNull(shadowOf(game.activity).getNextStartedActivity());
		assertTrue(GooglePlayAppStoreUtils.OpenInstalledApp(self));
		Intent launch = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(GooglePlayAppStoreUtils.OpenAppStorePage("com.example.absent"));
		Intent store = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.absent", store.getDataString());
		// From here Robolectric throws ActivityNotFoundException when nothing resolves an intent,
		// so the same store request is expected to return false.
		shadowOf(game.activity.getApplication()).checkActivities(true);
		assertFalse(GooglePlayAppStoreUtils.OpenAppStorePage("com.example.absent"));
	}
}
