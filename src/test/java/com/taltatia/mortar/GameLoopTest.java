package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stub.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest
{
	private static void press(GameHarness game, int keyCode)
	{
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void framesInitialiseTheEngineThenStepIt()
	{
		GameHarness game = GameHarness.launch().startGame();
		game.frame();
		List<String> lines = game.lines();
		// startGame has already waited for GameInit(), so init is a real index and the checks
		// compare positions around it.
		int init = lines.indexOf("GameInit()");
		assertTrue(lines.indexOf("InitDeviceProperties()") < init);
		// The expected SystemInit arguments are the view's own width and height and the language
		// en.
		assertTrue(lines.contains("SystemInit(" + game.view.getWidth() + ", " + game.view.getHeight() + ", en)"));
		assertTrue(lines.subList(init, lines.size()).contains("step()"));
		// InitFileManager may arrive after GameInit, so it is awaited; of its comma-separated
		// arguments the second to fourth must end in a slash, and the first is not checked.
		String[] paths = game.await("InitFileManager(").replace("InitFileManager(", "").split(", ");
		for (int i = 1; i <= 3; i++)
			assertTrue(paths[i], paths[i].endsWith("/"));
	}

	@Test
	public void keysPressedBeforeInitAreDroppedAndLaterOnesReachTheNextFrame()
	{
		GameHarness game = GameHarness.launch();
		// A is pressed before startGame, while the engine is not initialised, and must never reach
		// it.
		press(game, KeyEvent.KEYCODE_A);
		game.startGame();
		press(game, KeyEvent.KEYCODE_B);
		press(game, KeyEvent.KEYCODE_VOLUME_UP);
		// Keys pressed after init are held until a frame runs, so nothing has arrived yet.
		assertFalse(game.lines().toString().contains("keyEvent("));
		game.frame();
		// Only B is expected; the volume key is not forwarded.
		assertEquals(List.of("keyEvent(" + KeyEvent.KEYCODE_B + ", true, false, -1)"), game.lines("keyEvent("));
	}

	@Test
	public void backAsksToQuitAndOnlyQuitEndsTheGame()
	{
		GameHarness game = GameHarness.launch().startGame();
		press(game, KeyEvent.KEYCODE_BACK);
		// The dialog is looked up only after a frame, so the back press goes through the game loop
		// first.
		game.frame();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Cancelling reports false to the engine on the next frame and leaves the activity
		// running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		game.frame();
		assertTrue(game.has("confirmQuitRequest(false)"));
		assertFalse(game.activity.isFinishing());

		press(game, KeyEvent.KEYCODE_BACK);
		game.frame();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.frame();
		assertTrue(game.has("confirmQuitRequest(true)"));
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void aRestartRequestSchedulesTheRelaunchAndFinishes()
	{
		GameHarness game = GameHarness.launch().startGame();
		EngineLog.requestRestart();
		game.frame();
		AlarmManager alarms = (AlarmManager)game.activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The relaunch is an alarm whose pending intent targets MortarGameActivity itself.
		assertEquals(MortarGameActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void aTaskQueuedByABridgeRunsOnTheNextFrame()
	{
		GameHarness game = GameHarness.launch().startGame();
		GooglePlaySignIn.Initialise(false, game.activity, MortarGameActivity.GetMainViewId(), MortarGameActivity.GetPlayGamesWebClientId());
		GooglePlaySnapshotManager.Initialise();
		GooglePlaySignIn.GetInstance().SignOut(game.activity);
		game.await("GooglePlaySignIn.OnSignOutCompleted(");
		// The commit is made after sign-out completed, so it fails; idling the main looper alone
		// delivers nothing, and only the next frame passes the result to the engine.
		int id = GooglePlaySnapshotManager.GetInstance().CommitSnapshot(game.activity, "save", null, new GooglePlaySnapshotManager.MetadataChange());
		GameHarness.idle();
		assertFalse(game.lines().toString().contains("OnSnapshotCommitted"));
		game.frame();
		assertTrue(game.lines().toString().contains("GooglePlaySnapshotManager.OnSnapshotCommitted(" + id + ", SnapshotCommitResult{isSuccess=false"));
	}

	/** The background work manager's workers are kept for the test to run. */
	private static List<Runnable> holdBackgroundWorkers(GameHarness game)
	{
		List<Runnable> workers = new ArrayList<>();
		// The manager gets workers::add, so each Runnable it would hand on is collected in the
		// list and runs only when the test calls it.
		game.activity.mBackgroundWorkMan = new AppBackgroundWorkManager(workers::add);
		return workers;
	}

	@Test
	public void backgroundWorkStopsOnResume()
	{
		GameHarness game = GameHarness.launch().startGame();
		List<Runnable> workers = holdBackgroundWorkers(game);
		// Pausing hands over the first worker; resuming before it runs must cancel the work, so
		// the worker does nothing.
		game.controller.pause();
		game.controller.resume();
		workers.get(0).run();
		assertTrue(game.has("AppBackgroundWorkManager.CancelAllWork()"));
		assertFalse(game.lines().contains("AppBackgroundWorkManager.DoBackgroundWork()"));
	}

	@Test
	public void backgroundWorkRunsAfterPause()
	{
		GameHarness game = GameHarness.launch().startGame();
		List<Runnable> workers = holdBackgroundWorkers(game);
		game.controller.pause();
		// The empty task waits until every task already queued on the render thread has run,
		// before the worker starts.
		game.onGlThread(() -> {});
		workers.get(0).run();
		// With no resume, the worker is expected to call DoBackgroundWork three times.
		assertEquals(3, game.lines().stream().filter("AppBackgroundWorkManager.DoBackgroundWork()"::equals).count());
	}
}
