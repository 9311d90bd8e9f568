package com.taltatia.mortar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.engine.EngineLog;

/**
 * The start (not a test; `mvn test` does not run it): runs the app with Robolectric as its host,
 * as Android would, from the launcher activity into the game, and prints each screen it reaches
 * and what the engine stand-in received. A deep-link URI may be given with -Duri=...
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		String uri = System.getProperty("uri", "");
		if (!uri.isEmpty())
			launch.setData(Uri.parse(uri));

		ActivityController<? extends Activity> splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		GameHarness.idle();
		SplashActivity splashActivity = (SplashActivity)splash.get();
		screen(splashActivity, "video " + shadowOf(splashActivity.videoView).getVideoURIString());
		shadowOf(splashActivity.videoView).getOnCompletionListener().onCompletion(null);

		Intent next = shadowOf(splashActivity).getNextStartedActivity();
		print("splash finished: " + splashActivity.isFinishing() + ", starts " + next.getComponent().getShortClassName());
		GameHarness game = new GameHarness(next);
		screen(game.activity, "view " + game.view.getClass().getSimpleName());
		game.startGame();
		for (int i = 0; i < 3; i++)
			game.frame();
		print("frames drawn through the view's renderer, GL calls: " + game.gl.calls.get());
		game.controller.pause();
		game.onGlThread(() -> {});
		game.controller.stop().destroy();
		GameHarness.idle();
		print("game screen destroyed");
		print("the engine received:");
		for (String line : game.lines())
			print("  " + line);
	}

	private static void screen(Activity activity, String detail)
	{
		print("screen: " + activity.getClass().getSimpleName() + " (" + detail + ")");
	}

	private static void print(String line)
	{
		System.out.println("[start] " + line);
	}
}
