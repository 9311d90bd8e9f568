/*
 * Robolectric tests of UserDataConsentActivity. They check that RequestConsent opens the consent
 * screen until a consent is stored, and otherwise tells the engine at once. Engine calls are read
 * as strings from EngineLog.take(). Each helper drains that log before it acts, so a test compares
 * only the calls its own steps caused. Most tests build the screen directly with an
 * "isEeaOrUnknown" extra, set an age on the seek bar and press accept. Accept only closes the
 * screen when the needed inputs are given, and it then sets the COPPA and GDPR flags that the
 * tests read back.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class UserDataConsentActivityTest
{
	/**
	 * The single log entry written when consent is reported to the engine.
	 */
	private static final List<String> ACQUIRED = List.of("UserDataConsentActivity.OnConsentAcquired()");

	/** RequestConsent for the country: the consent screen it launched, or null when the engine was told at once. */
	private static UserDataConsentActivity request(String country)
	{
		// Drains earlier entries so that only this request's engine calls are compared below.
		EngineLog.take();
		boolean launched = UserDataConsentActivity.RequestConsent(null, country);
		// The next activity started from the application context, or null when nothing was
		// started.
		Intent intent = shadowOf(MortarApplication.getContext()).getNextStartedActivity();
		assertEquals(launched, intent != null);
		// Either the screen is launched and the engine hears nothing yet, or no screen appears and
		// the engine gets OnConsentAcquired at once.
		assertEquals(launched ? List.of() : ACQUIRED, EngineLog.take());
		// setup() runs create, start and resume, so the views can be found and clicked.
		return launched ? Robolectric.buildActivity(UserDataConsentActivity.class, intent).setup().get() : null;
	}

	/**
	 * Opens the screen without RequestConsent, so the EEA flag is chosen by the test and nothing
	 * is stored beforehand.
	 */
	private static UserDataConsentActivity screen(boolean eea)
	{
		EngineLog.take();
		return Robolectric.buildActivity(UserDataConsentActivity.class, new Intent().putExtra("isEeaOrUnknown", eea)).setup().get();
	}

	private static void age(UserDataConsentActivity screen, int age)
	{
		((SeekBar) screen.findViewById(R.id.age_select_bar)).setProgress(age);
	}

	/**
	 * True when the press was accepted and the screen finished. A refused press leaves it open.
	 */
	private static boolean accept(UserDataConsentActivity screen)
	{
		screen.findViewById(R.id.button_accept).performClick();
		return screen.isFinishing();
	}

	/** Presses accept and gives the largest scale that the view reaches in the next frames. */
	private static float pressScale(UserDataConsentActivity screen, int id)
	{
		// The press must be refused, so the screen stays open and animates the input that is still
		// missing.
		assertFalse(accept(screen));
		float max = 0;
		// Runs up to 100 main-looper tasks and keeps the peak scale. A highlighted view peaks near
		// 1.2, and an untouched one stays at 1.0.
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
			max = Math.max(max, screen.findViewById(id).getScaleX());
		}
		return max;
	}

	@Test
	public void requestConsentLaunchesTheScreenUntilConsentIsStored()
	{
		UserDataConsentActivity screen = request("US");
		assertFalse(screen.getIntent().getBooleanExtra("isEeaOrUnknown", true));
		age(screen, 30);
		// Outside the EEA an age alone is enough, and accepting stores the consent.
		accept(screen);
		// With consent stored, a second US request opens no screen and reports consent at once.
		assertNull(request("US"));
		// An empty country still opens the screen, flagged as EEA-or-unknown, even though the US
		// consent was stored.
		assertTrue(request("").getIntent().getBooleanExtra("isEeaOrUnknown", false));
		screen = request("FR");
		age(screen, 30);
		((CheckBox) screen.findViewById(R.id.checkbox_read_and_accept)).setChecked(true);
		accept(screen);
		assertNull(request("FR"));

		// Overwriting the stored "version" with 1 makes the stored consent no longer count, so the
		// screen opens again.
		MortarApplication.getContext().getSharedPreferences("com.taltatia.mortar.UserDataConsent", 0).edit().putInt("version", 1).commit();
		assertNotNull(request("US"));
	}

	@Test
	public void ageBarShowsTheAgeAndMovesFillAndThumb()
	{
		UserDataConsentActivity screen = screen(false);
		SeekBar bar = screen.findViewById(R.id.age_select_bar);
		TextView text = screen.findViewById(R.id.text_age_picker);
		ViewGroup.LayoutParams fill = screen.findViewById(R.id.age_select_bar_fill).getLayoutParams();
		ViewGroup.MarginLayoutParams thumb = (ViewGroup.MarginLayoutParams) screen.findViewById(R.id.age_picker_widget).getLayoutParams();
		bar.setProgress(bar.getMax());
		assertEquals(String.valueOf(bar.getMax()), text.getText().toString());
		// At full progress the fill is 290 dp wide, converted to pixels by the display density.
		assertEquals((int) (290 * screen.getResources().getDisplayMetrics().density), fill.width);
		// The thumb's start margin follows the fill width, so the thumb sits at the end of the
		// fill.
		assertEquals(fill.width, thumb.getMarginStart());
		bar.setProgress(0);
		// Progress 0 means no age chosen: the text shows "-" and both fill and thumb collapse to
		// 0.
		assertEquals("-", text.getText().toString());
		assertEquals(0, fill.width);
		assertEquals(0, thumb.getMarginStart());
	}

	@Test
	public void inTheEeaAcceptNeedsAnAgeAndTheCheckbox()
	{
		UserDataConsentActivity screen = screen(true);
		// With no age set, pressing accept pulses the age thumb.
		assertEquals(1.2f, pressScale(screen, R.id.age_picker_thumb), 0.01f);
		age(screen, 12);
		// Once an age is set the thumb stops pulsing, and the unticked checkbox pulses instead.
		assertEquals(1.0f, pressScale(screen, R.id.age_picker_thumb), 0.01f);
		assertEquals(1.2f, pressScale(screen, R.id.checkbox_read_and_accept), 0.01f);
		// Refused presses send nothing to the engine.
		assertEquals(List.of(), EngineLog.take());
		((CheckBox) screen.findViewById(R.id.checkbox_read_and_accept)).setChecked(true);
		assertTrue(accept(screen));
		assertEquals(ACQUIRED, EngineLog.take());
		// Age 12 in the EEA with the box ticked gives all three flags true.
		assertTrue(UserDataConsentActivity.IsCoppaRestricted());
		assertTrue(UserDataConsentActivity.IsGdprRestricted());
		assertTrue(UserDataConsentActivity.IsGdprConsentGiven());
	}

	@Test
	public void outsideTheEeaAnAgeAloneAcceptsAndSetsTheRestrictions()
	{
		UserDataConsentActivity screen = screen(false);
		age(screen, 13);
		assertTrue(accept(screen));
		assertEquals(ACQUIRED, EngineLog.take());
		// Age 13 lifts the COPPA restriction but still counts as GDPR-restricted, with no consent
		// given because there is no checkbox.
		assertFalse(UserDataConsentActivity.IsCoppaRestricted());
		assertTrue(UserDataConsentActivity.IsGdprRestricted());
		assertFalse(UserDataConsentActivity.IsGdprConsentGiven());
		screen = screen(false);
		age(screen, 16);
		assertTrue(accept(screen));
		// At age 16 the GDPR restriction is lifted as well.
		assertFalse(UserDataConsentActivity.IsGdprRestricted());
	}

	@Test
	public void backClosesWithoutSaving()
	{
		UserDataConsentActivity screen = screen(false);
		age(screen, 30);
		// Back closes the screen without telling the engine.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals(List.of(), EngineLog.take());
		// Nothing was stored, so a later US request opens the screen again.
		assertNotNull(request("US"));
	}
}
