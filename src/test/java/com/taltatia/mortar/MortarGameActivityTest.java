/*
 * Tests how MortarGameActivity serves the engine. It covers deep links and notifications turned
 * into DispatchMessage lines, a single immersive-mode reapply chain, and audio around pause,
 * screen lock and touch. It also covers the market check and update dialogs, the notification
 * permission, sharing and web links, the order in which lifecycle listeners are called, and
 * KeyStore values that outlive the activity. Tests launch or build the harness with a starting
 * intent, then read the engine's logged calls by prefix or inspect Robolectric shadows for
 * dialogs, started activities and permission requests.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.firebase.messaging.ForwardedMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MortarGameActivityTest
{
	@Test
	public void aDeepLinkReachesTheEngineAsOneUriMessage()
	{
		// The query repeats id, and the message is expected to contain id=3. The boolean extra is
		// expected as sound=1 and the float as speed=0.5.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mortargame://open/level?id=3&id=4&mode=hard"))
				.putExtra("sound", true).putExtra("speed", 0.5f);
		// Passing the link to the constructor makes it the launch intent, which is why the message
		// carries received_on_open=1.
		GameHarness game = new GameHarness(link);
		List<String> messages = game.lines("DispatchMessage(");
		assertEquals(1, messages.size());
		String message = messages.get(0);
		// The fixed head gives the kind "uri", the scheme and an empty third field. The order of
		// the remaining map entries is not fixed, so each one is checked with contains.
		assertTrue(message, message.startsWith("DispatchMessage(uri, mortargame, , {received_on_open=1, "));
		for (String value : new String[] { "sound=1", "speed=0.5", "uri=mortargame://open/level?id=3&id=4&mode=hard",
				"uri_scheme=mortargame", "uri_host=open", "uri_path=/level", "id=3", "mode=hard" })
			assertTrue(value, message.contains(value));

		game.clear();
		// A link that arrives after launch carries received_on_open=0, and a URI with no path
		// gives an empty uri_path.
		game.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mortargame://shop")));
		assertEquals(List.of("DispatchMessage(uri, mortargame, , {received_on_open=0, uri=mortargame://shop, "
				+ "uri_scheme=mortargame, uri_host=shop, uri_path=})"), game.lines("DispatchMessage("));
		// take returns the intents the activity forwarded to messaging; the last one is expected
		// to have the c2dm RECEIVE action.
		List<Intent> forwarded = ForwardedMessages.take();
		assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.get(forwarded.size() - 1).getAction());
	}

	@Test
	public void notificationsReachTheEngineByKind()
	{
		Bundle relayed = new Bundle();
		relayed.putString("from", "server");
		relayed.putString("to", "player");
		// A launch from the launcher activity with source_extras becomes a remote_notification
		// whose second and third fields are the bundle's "from" and "to" values.
		GameHarness game = new GameHarness(new Intent().putExtra("origin", "MortarGameLauncherActivity").putExtra("source_extras", relayed));
		// The local_notification flag makes its "from" value the source, with received_on_open=0
		// because the app was already open.
		game.controller.newIntent(new Intent().putExtra("local_notification", true).putExtra("from", "game"));
		// A helpshift origin gives helpshift_notification with empty source fields, and the other
		// extras, such as issue=42, are passed as parameters.
		game.controller.newIntent(new Intent().putExtra("origin", "helpshift").putExtra("issue", "42"));
		List<String> messages = game.lines("DispatchMessage(");
		assertEquals(3, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("DispatchMessage(remote_notification, server, player, {received_on_open=1, "));
		assertTrue(messages.get(1), messages.get(1).startsWith("DispatchMessage(local_notification, game, , {received_on_open=0, "));
		assertTrue(messages.get(2), messages.get(2).startsWith("DispatchMessage(helpshift_notification, , , {"));
		assertTrue(messages.get(2), messages.get(2).contains("issue=42"));
		// Two of the three intents are expected to be forwarded.
		assertEquals(2, ForwardedMessages.take().size());
	}

	@Test
	public void focusGainsKeepOneImmersiveReapplyChain()
	{
		GameHarness game = GameHarness.launch();
		// Two focus gains in a row, followed by three seconds of looper time, must log "Setting"
		// only once, so the second gain cannot start a second chain.
		game.activity.onWindowFocusChanged(true);
		game.activity.onWindowFocusChanged(true);
		ShadowLog.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// each run of the chain reapplies the flags, which logs once under "Setting"
		assertEquals(1, ShadowLog.getLogsForTag("Setting").size());
	}

	@Test
	public void soundFollowsPauseTheScreenLockAndTouches()
	{
		GameHarness game = GameHarness.launch();
		long now = SystemClock.uptimeMillis();
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
		// Touching first, then running the GL thread, means audio is already in its resumed state
		// when the pause is tested.
		game.view.dispatchTouchEvent(touch);
		game.onGlThread(() -> {});
		game.clear();
		game.controller.pause();
		game.onGlThread(() -> {});
		// the save is tried on the UI thread, the pauses are queued to the render thread
		assertEquals(Set.of("trySaveOnExit(3000)", "pauseAudioSL()", "onPause()"), Set.copyOf(game.lines("trySave", "saveOnExit", "pauseAudio", "onPause")));
		game.controller.resume();
		game.onGlThread(() -> {});
		assertTrue(game.has("onResumeSoft()"));

		game.view.dispatchTouchEvent(touch);
		game.onGlThread(() -> {});
		game.clear();
		// Screen-off is expected to pause audio, and user-present to resume it.
		game.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		GameHarness.idle();
		game.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		GameHarness.idle();
		game.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		GameHarness.idle();
		// After the second screen-off, the touch is what resumes audio, giving the fourth expected
		// line.
		game.view.dispatchTouchEvent(touch);
		game.onGlThread(() -> {});
		assertEquals(List.of("pauseAudioSL()", "resumeAudioSL()", "pauseAudioSL()", "resumeAudioSL()"), game.lines("pauseAudio", "resumeAudio"));
	}

	private static AlertDialog failMarketCheck(String title, String message)
	{
		GameHarness game = GameHarness.launch();
		// The title and message are string resource names, and the dialog shows the text they
		// resolve to.
		game.activity.failMarketCheck(title, message);
		GameHarness.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aFailedMarketCheckExplainsAndQuitEndsTheGame()
	{
		AlertDialog dialog = failMarketCheck("unlicensed_dialog_title", "unlicensed_dialog_body");
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		assertEquals("This copy of the game is not licensed. Please buy it from the store.", shadowOf(dialog).getMessage());
		// The positive button is expected to finish the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		assertTrue(MortarGameActivity.sActivity.isFinishing());

		// A message name with no resource falls back to the unknown-error text followed by the
		// name, while a title with no resource is shown as given.
		dialog = failMarketCheck("unlicensed_dialog_title", "no_such_text");
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		assertEquals("Unknown license validation error message: no_such_text", shadowOf(dialog).getMessage());
		assertEquals("Licence server down", shadowOf(failMarketCheck("Licence server down", "no_such_text")).getTitle());
	}

	@Test
	public void theActivityServesTheEngine()
	{
		GameHarness game = GameHarness.launch();
		MortarGameActivity activity = game.activity;
		activity.UpdateDialog("market://details?id=com.taltatia.jetpack.classic");
		GameHarness.idle();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The update dialog's positive button is expected to start an activity for the given
		// market URI.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		assertEquals("market://details?id=com.taltatia.jetpack.classic", shadowOf(activity).getNextStartedActivity().getDataString());

		assertFalse(activity.RequestNotificationPermission());
		Object request = shadowOf(activity).getLastRequestedPermission();
		// Before the permission is granted, each call returns false. The second call leaves the
		// same request as the last one, so it does not request again.
		assertFalse(activity.RequestNotificationPermission());
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		activity.onRequestPermissionsResult(14, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The permission result for request code 14 and the app-level grant together are expected
		// to make the call return true.
		assertTrue(activity.RequestNotificationPermission());

		MortarGameActivity.ShareText(activity, "Join me");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// ShareText is expected to start a chooser that wraps an ACTION_SEND with type text/plain
		// and the given text.
		assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "Join me"),
				List.of(chooser.getAction(), share.getAction(), share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));

		assertTrue(activity.showWebHtml("https://example.com/"));
		assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity.getApplication()).checkActivities(true);
		// Once checkActivities is on, a URI that no activity handles makes showWebHtml return
		// false.
		assertFalse(activity.showWebHtml("nothing://opens-this"));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		// With activities now checked, clicking update again is expected to leave the activity
		// running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void listenersHearTheLifecycleInOrderAndNotifiersGetTheActivity()
	{
		List<String> heard = new ArrayList<>();
		List<MortarActivityEventListener> listeners = List.of(new Recorder("A", heard), new Recorder("B", heard));
		ActivityNotifier notifier = activity -> heard.add("notified " + (activity == MortarGameActivity.sActivity));
		listeners.forEach(MortarGameActivity::RegisterMortarActivityEventListener);
		MortarGameActivity.s_activityNotifiers.add(notifier);
		try
		{
			GameHarness game = GameHarness.launch();
			game.activity.onActivityResult(1, Activity.RESULT_OK, null);
			game.controller.pause().stop().destroy();
			// Start and resume reach A and then B in registration order, and the notifier runs
			// after resume. Pause, stop and destroy reach B first, then A.
			assertEquals(List.of("A start", "B start", "A resume", "B resume", "notified true", "A result", "B result",
					"B pause", "A pause", "B stop", "A stop", "B destroy", "A destroy"), heard);
		}
		finally
		{
			// The registry and the notifier list are static, so they are emptied here even when an
			// assertion fails.
			listeners.forEach(MortarGameActivity::UnregisterMortarActivityEventListener);
			MortarGameActivity.s_activityNotifiers.remove(notifier);
		}
	}

	@Test
	public void storedValuesOutliveTheActivity()
	{
		// The first activity is fully destroyed before the value is stored, so only persisted
		// state can reach the next launch.
		GameHarness.launch().controller.pause().stop().destroy();
		KeyStore.SetValue("PlayerName", "Barry");
		GameHarness.launch();
		assertEquals("Barry", KeyStore.GetValue("PlayerName"));
		// A key that was never stored reads back as an empty string.
		assertEquals("", KeyStore.GetValue("NeverStored"));
	}

	/**
	 * Appends its name and the event to a shared list, so the order of calls across listeners can
	 * be asserted.
	 */
	private static class Recorder implements MortarActivityEventListener
	{
		private final String name;
		private final List<String> heard;

		Recorder(String name, List<String> heard)
		{
			this.name = name;
			this.heard = heard;
		}

		public void OnMortarActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { heard.add(name + " result"); }
		public void OnMortarActivityStart(Activity activity) { heard.add(name + " start"); }
		public void OnMortarActivityResume(Activity activity) { heard.add(name + " resume"); }
		public void OnMortarActivityPause(Activity activity) { heard.add(name + " pause"); }
		public void OnMortarActivityStop(Activity activity) { heard.add(name + " stop"); }
		public void OnMortarActivityDestory(Activity activity) { heard.add(name + " destroy"); }
	}
}
