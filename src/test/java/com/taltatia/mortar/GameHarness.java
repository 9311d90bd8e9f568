package com.taltatia.mortar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.engine.EngineLog;
import stub.gl.StubGL;

/**
 * Runs MortarGameActivity as the platform would, and does the GL thread's part with the GL
 * stand-in: surface creation, size and frames are run on the view's own render thread. Reads what
 * the engine stand-in received.
 */
public class GameHarness
{
	public final ActivityController<MortarGameActivity> controller;
	public final MortarGameActivity activity;
	public final MortarGameView view;
	public final StubGL gl = new StubGL();
	private final List<String> record = new ArrayList<>();

	public GameHarness(Intent intent)
	{
		EngineLog.take();
		controller = Robolectric.buildActivity(MortarGameActivity.class, intent).setup();
		activity = controller.get();
		view = (MortarGameView)activity.mView;
		idle();
	}

	public static GameHarness launch()
	{
		return new GameHarness(new Intent(Intent.ACTION_MAIN));
	}

	/** Surface created and sized as the view, then frames until the game is initialised. */
	public GameHarness startGame()
	{
		onGlThread(() -> {
			view.mRenderer.onSurfaceCreated(gl.gl, null);
			view.mRenderer.onSurfaceChanged(gl.gl, view.getWidth(), view.getHeight());
		});
		// the device properties are read on a background thread; frames wait for them
		for (long end = System.currentTimeMillis() + 10000; !has("GameInit()") && System.currentTimeMillis() < end; )
			frame();
		if (!has("GameInit()"))
			fail("the game did not initialise: " + record);
		return this;
	}

	public void frame()
	{
		idle();
		onGlThread(() -> view.mRenderer.onDrawFrame(gl.gl));
		idle();
	}

	/** Runs the task on the render thread, after what is queued there, and waits for it. */
	public void onGlThread(Runnable task)
	{
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			try
			{
				task.run();
			}
			finally
			{
				done.countDown();
			}
		});
		try
		{
			if (!done.await(10, TimeUnit.SECONDS))
				fail("the render thread did not run the task");
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Everything the engine received since this harness started, or since clear(). */
	public List<String> lines()
	{
		record.addAll(EngineLog.take());
		return new ArrayList<>(record);
	}

	/** The lines since launch or clear() that start with one of the prefixes. */
	public List<String> lines(String... prefixes)
	{
		List<String> lines = lines();
		lines.removeIf(line -> Arrays.stream(prefixes).noneMatch(line::startsWith));
		return lines;
	}

	public void clear()
	{
		lines();
		record.clear();
	}

	public boolean has(String line)
	{
		return lines().contains(line);
	}

	/** Waits (idling the main thread) for a line that starts with the prefix; returns it. */
	public String await(String prefix)
	{
		for (int i = 0; i < 500; i++)
		{
			for (String line : lines())
				if (line.startsWith(prefix))
					return line;
			idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		fail("the engine received no " + prefix + " in " + record);
		return null;
	}
}
