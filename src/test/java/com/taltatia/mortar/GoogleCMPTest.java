package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.android.ump.UmpTestAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleCMPTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds an activity with the given extras, enables the form at once and idles the main looper
	 * so the update and any form load finish before returning.
	 */
	private static GoogleCMP finished(Intent intent)
	{
		Activity a = Robolectric.buildActivity(Activity.class, intent).setup().get();
		GoogleCMP cmp = new GoogleCMP(a);
		cmp.EnableFormLoad(a);
		GameHarness.idle();
		return cmp;
	}

	@Test
	public void formIsLoadedOnceWhetherEnabledBeforeOrAfterTheUpdate()
	{
		// The load counter is shared across tests, so counts are taken relative to its value at
		// the start.
		int loads = UmpTestAccess.formLoads();
		GoogleCMP early = new GoogleCMP(activity);
		early.EnableFormLoad(activity);
		// Done stays false until the main looper runs the update's callbacks.
		assertFalse(early.Done());
		GameHarness.idle();
		assertTrue(early.Done());
		// A second enable after the form has loaded must not load it again.
		early.EnableFormLoad(activity);
		GameHarness.idle();
		assertEquals(loads + 1, UmpTestAccess.formLoads());

		GoogleCMP late = new GoogleCMP(activity);
		GameHarness.idle();
		// Without EnableFormLoad a finished update is not enough to be done, and no form is
		// loaded.
		assertFalse(late.Done());
		assertEquals(loads + 1, UmpTestAccess.formLoads());
		late.EnableFormLoad(activity);
		GameHarness.idle();
		assertTrue(late.Done());
		assertEquals(loads + 2, UmpTestAccess.formLoads());
	}

	@Test
	public void updateFailureEndsWithoutForm()
	{
		int loads = UmpTestAccess.formLoads();
		UmpTestAccess.setOffline(true);
		try
		{
			GoogleCMP cmp = finished(new Intent());
			assertTrue(cmp.Done());
			assertEquals(loads, UmpTestAccess.formLoads());
		}
		finally
		{
			UmpTestAccess.setOffline(false);
		}
	}

	@Test
	public void consentIsGivenOnlyWhenAddtlConsentHolds2878()
	{
		GoogleCMP cmp = new GoogleCMP(activity);
		assertFalse(cmp.IsConsentGiven(activity));
		// commit() writes synchronously, so the next check already sees the value; only the string
		// with 2878 gives consent.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_AddtlConsent", "2~1.35.2878~dv.").commit();
		assertTrue(cmp.IsConsentGiven(activity));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_AddtlConsent", "2~1.35.2877~dv.").commit();
		assertFalse(cmp.IsConsentGiven(activity));
	}

	@Test
	public void privacyOptionsAreRequiredOnlyInDebugEea()
	{
		Intent intent = new Intent().putExtra("google_cmp_debug", true).putExtra("google_cmp_eeu", true);
		assertTrue(finished(intent).ArePrivacyOptionsRequired());
		// putExtra changes and returns the same intent, so each line overrides one extra of the
		// line before; only debug and EEA both true require options.
		assertFalse(finished(intent.putExtra("google_cmp_debug", false)).ArePrivacyOptionsRequired());
		assertFalse(finished(intent.putExtra("google_cmp_debug", true).putExtra("google_cmp_eeu", false)).ArePrivacyOptionsRequired());
		assertFalse(finished(new Intent()).ArePrivacyOptionsRequired());
	}
}
