package com.taltatia.mortar;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The bridge to the native game engine. Every native method here is implemented by the engine
 * library that TryLoadGameLibrary loads.
 */
public class NativeGameLib
{
	private static final String TAG = "taltatia.Mortar";
	private static final String GAME_LIBRARY = "game";

	private static final Object s_syncObj = new Object();
	/**
	 * Java tasks for the native thread; GameManager.Render drains them once a frame.
	 */
	private static final ConcurrentLinkedQueue<Runnable> s_nativeThreadTasks = new ConcurrentLinkedQueue<>();

	/**
	 * A missing library is logged, so the app still starts; its native calls then fail.
	 */
	public static void TryLoadGameLibrary()
	{
		try
		{
			System.loadLibrary(GAME_LIBRARY);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Failed to load the game library: " + t.getMessage());
		}
	}

	/**
	 * Native callbacks from other threads take this lock, so they never overlap.
	 */
	public static Object GetSyncObj()
	{
		return s_syncObj;
	}

	public static void queueNativeThreadTask(Runnable task)
	{
		s_nativeThreadTasks.add(task);
	}

	/**
	 * Runs the tasks queued so far; a task queued while they run waits for the next frame.
	 */
	public static void runNativeThreadTasks()
	{
		for (int count = s_nativeThreadTasks.size(); count > 0; count--)
		{
			Runnable task = s_nativeThreadTasks.poll();
			if (task == null)
				return;
			task.run();
		}
	}

	public static native void InitDeviceProperties();
	public static native void InitFileManager(String apkPath, String dataDir, String cacheDir, String externalDir, boolean isExpansion);
	public static native int GLESVersion();
	public static native void SystemInit(int width, int height, String language);
	public static native void GameInit();
	public static native boolean step();
	public static native boolean gameRequestedQuit();
	public static native boolean gameRequestedRestart();
	public static native void confirmQuitRequest(boolean quit);
	public static native boolean onResumeStep();
	public static native void onResume(int[] splashPixels, int width, int height, boolean hasAlpha);
	public static native void onResumeSoft();
	public static native void onPause();
	public static native boolean trySaveOnExit(int timeoutMillis);
	public static native void saveOnExit();
	public static native void onFocusRetrieved();
	public static native void onFocusLost();
	public static native void pauseAudioSL();
	public static native void resumeAudioSL();

	public static native void keyEvent(int keyCode, boolean down, boolean isCanceled, int deviceId);
	public static native void touchEvent(int pointerId, int action, float x, float y);
	public static native void joystickEvent(int deviceId, float x, float y, float z, float rz);
	public static native void gameControllerConnected(int deviceId, String name);
	public static native void gameControllerDisconnected(int deviceId, String name);

	public static native void keyboardUpdateText(String text, int selectionStart, int selectionEnd, int composeStart, int composeEnd);
	public static native boolean keyboardProcessDone();
	public static native void keyboardProcessCancelled();

	public static native long CreateMessage(String type, String from, String to);
	public static native void AddIntValueToMessage(long message, String key, long value);
	public static native void AddDoubleValueToMessage(long message, String key, double value);
	public static native void AddStringValueToMessage(long message, String key, String value);
	public static native void DispatchMessage(long message);

	public static native void SetConsentManagementPlatform(ConsentManagementPlatform platform);
}
