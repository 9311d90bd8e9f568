/*
 * Tests manual and silent sign-in, and supplies the start and signIn helpers that the other Play
 * Games tests import statically. signIn drives the flow by answering the activity that the manager
 * launches for a result, so any test can supply a named account or a cancel. Listener calls are
 * captured through a dynamic proxy and compared with the logged lines.
 */
package com.taltatia.mortar;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySignInTest
{
	static GameHarness start()
	{
		GameHarness g = GameHarness.launch();
		// Initialise needs the launched activity, so it runs after launch. clear then drops the
		// launch and init lines so each test's assertions start from nothing.
		GooglePlaySignIn.Initialise(true, g.activity, MortarGameActivity.GetMainViewId(), MortarGameActivity.GetPlayGamesWebClientId());
		g.clear();
		return g;
	}

	/** Plays the sign-in screen: answers its intent with the named account, or cancels (null). */
	static void signIn(GameHarness g, String name)
	{
		GooglePlaySignIn.GetInstance().SignInManually(g.activity);
		GameHarness.idle();
		// The answer is sent against the very intent the manager started, so receiveResult routes
		// it to that request. The account name extra is what later results show as the holder
		// name, such as Runner.
		shadowOf(g.activity).receiveResult(shadowOf(g.activity).getNextStartedActivityForResult().intent,
				name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				name == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
		GameHarness.idle();
	}

	@Test
	public void silentSignInSucceedsOnlyAfterASignIn()
	{
		GameHarness g = start();
		GooglePlaySignIn s = GooglePlaySignIn.GetInstance();
		List<String> heard = new ArrayList<>();
		// The proxy records each method's name with its first argument, or with nothing when there
		// are no arguments, for example OnSignOutCompleted(true).
		s.SetListener((GooglePlaySignIn.GooglePlaySignInListener)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {GooglePlaySignIn.GooglePlaySignInListener.class},
				(p, m, a) -> heard.add(m.getName() + "(" + (a == null ? "" : a[0]) + ")")));
		s.SignOut(g.activity);
		GameHarness.idle();
		assertFalse(s.IsSignedIn(g.activity));
		// With no account yet, this silent SignIn is expected to fail. After the manual sign-in,
		// the same call is expected to succeed.
		s.SignIn(g.activity);
		GameHarness.idle();
		signIn(g, "Ann");
		assertTrue(s.IsSignedIn(g.activity));
		s.SignIn(g.activity);
		GameHarness.idle();
		s.SetListener(null);

		assertEquals(asList("OnSignOutCompleted(true)", "OnSignInStarted()", "OnSignInFailed()", "OnManualSignInStarted()",
				"OnManualSignInSuccess()", "OnSignInStarted()", "OnSignInSuccess()"), heard);
		// Prefixing each heard call with the class name must reproduce the logged lines exactly,
		// so the listener and the log agree.
		heard.replaceAll(h -> "GooglePlaySignIn." + h);
		assertEquals(heard, g.lines("GooglePlaySignIn."));
	}

	@Test
	public void cancelledSignInIsReportedCancelled()
	{
		GameHarness g = start();
		// A null name answers with RESULT_CANCELED and no data, which is expected to report
		// OnManualSignInFailed(true).
		signIn(g, null);
		assertEquals(asList("GooglePlaySignIn.OnManualSignInStarted()", "GooglePlaySignIn.OnManualSignInFailed(true)"), g.lines("GooglePlaySignIn."));
	}
}
