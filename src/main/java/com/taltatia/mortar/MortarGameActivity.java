/*
 * Hosts the native game in one full-screen Android activity. onCreate builds a FrameLayout around
 * the game view's surface, applies fullscreen and immersive window flags, and hands the activity
 * to optional modules that are called by class name through GeneralUtilities. Lifecycle callbacks,
 * focus changes and received intents go to NativeGameLib, mostly as runnables queued on the view's
 * render thread, and to the registered MortarActivityEventListener objects. Those listeners are
 * notified in registration order on start, resume and activity results, and in reverse order on
 * pause, stop and destroy. Static state such as sActivity, Advertising.handler and the listener
 * lists is set up by onCreate, so the static helpers assume onCreate has already run.
 */
package com.taltatia.mortar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.MessageForwardingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MortarGameActivity extends Activity
{
	private static final int MENU_REQUEST_CODE = 69;

	/**
	 * Each entry is given this activity through setActivity on every onResume. The list is static,
	 * so entries outlive any single activity instance and are re-pointed after a recreation.
	 */
	public static List<ActivityNotifier> s_activityNotifiers = new ArrayList<>();
	/**
	 * Static and shared by all instances. ArrayList allows duplicates, so a listener registered
	 * twice is notified twice, and Unregister removes only one occurrence.
	 */
	public static List<MortarActivityEventListener> s_activityListeners = new ArrayList<>();
	/**
	 * Request codes that let onRequestPermissionsResult tell the storage request and the
	 * notification request apart.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 13;
	private static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 14;
	private static final boolean supportLegacyBilling = false;
    /**
     * True while no notification permission request is outstanding. RequestNotificationPermission
     * clears it and onRequestPermissionsResult sets it again. Because it is static, it keeps its
     * value across activity recreation within the same process.
     */
    private static boolean m_notificationPermissionRequestFinished = true;
	/**
	 * Runs once when the class is loaded, so the native library load is attempted before any
	 * instance exists and before any NativeGameLib call made from this class.
	 */
	static
	{
		NativeGameLib.TryLoadGameLibrary();
	}

	/**
	 * Assigned in onCreate only after the expansion check has passed, so an instance that hands
	 * off and finishes never becomes sActivity. Most static helpers dereference it directly, so
	 * they must only be called after onCreate.
	 */
	public static MortarGameActivity sActivity;

	/**
	 * A single worker thread, so submitted tasks run one at a time in submission order; it is
	 * shared with mBackgroundWorkMan.
	 */
	ExecutorService mExecutorService;
	/**
	 * Told OnGoingBackground at the start of onPause and OnGoingForeground right after
	 * super.onResume.
	 */
	AppBackgroundWorkManager mBackgroundWorkMan;
	/**
	 * Null until onCreate assigns it from CreateMotionHandler, which always returns a handler
	 * object.
	 */
	private MotionInputHandler mMotionInputHandler;

	/**
	 * Registered in onCreate for screen-on, screen-off and user-present broadcasts. Only
	 * screen-off and user-present reach SoundStateManager; screen-on matches the filter but falls
	 * through both branches.
	 */
	public static class ScreenReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				SoundStateManager.onRecieveScreenOff();
			}
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				SoundStateManager.onRecieveUserPresent();
			}
		}
	}

	/**
	 * Runs before onCreate, so the executor and background work manager exist before any lifecycle
	 * callback uses them.
	 */
	public MortarGameActivity()
	{
		mExecutorService = Executors.newFixedThreadPool(1);
		mBackgroundWorkMan = new AppBackgroundWorkManager(mExecutorService);

		mMotionInputHandler = null;
	}

	/**
	 * Null until onCreate constructs it. Many callbacks check it and call NativeGameLib directly
	 * on the current thread when it is absent, instead of queueing to the render thread.
	 */
	IMortarGameView mView = null;
	/**
	 * Its id is GetMainViewId(), which is how GetView finds it. It is also passed to the web view
	 * module as the layout to attach to.
	 */
	public FrameLayout mViewContainer = null;
	/**
	 * Stays null if construction throws in onCreate; onPause and onResume check for null before
	 * using it.
	 */
	public AndroidGameControllerManager mAndroidGameControllerManager = null;

	/**
	 * Set before onCreate hands off to the downloader or consent activity. It makes onCreate
	 * return early and makes onDestroy skip cleanup and killProcess, which would otherwise end the
	 * process that now hosts the new activity.
	 */
	protected boolean m_isLaunchingOtherActivity = false;

	/**
	 * Forwards text committed by the soft keyboard to the native side, with its range, cursor
	 * position and input id; null text is dropped.
	 */
	private class NativeTextInputListener implements TextInputListener
	{
		public void onCommitText(String text, int start, int end, int newCursorPosition, int textInputId)
		{
			if (text != null)
			{
				NativeGameLib.keyboardUpdateText(text, start, end, newCursorPosition, textInputId);
			}
		}
	}

	/**
	 * Read from the application meta-data key keepScreenOn in onCreate, where a missing key gives
	 * false. When true, both onCreate and every RestoreImmersiveMode call add FLAG_KEEP_SCREEN_ON.
	 */
	private boolean keepScreenOn = false;

	/**
	 * Reapplies immersive mode on a 3000 ms loop. isPosted records whether a delayed run is
	 * already queued on the decor view, so at most one run is pending at a time.
	 */
	class ImmersiveModeRunnable implements Runnable
	{
		public boolean isPosted = false;

		public void run()
		{
			// Cleared before the call because RestoreImmersiveMode only reposts when no run is
			// marked pending. Its return value then records whether the next run was scheduled.
			isPosted = false;
			isPosted = RestoreImmersiveMode();
		}
	};

	private final ImmersiveModeRunnable restoreImmersiveModeRunnable = new ImmersiveModeRunnable();
	/**
	 * False until the first SetImmersiveMode. Nothing here sets it back, so once set, the reapply
	 * loop keeps going for the life of the activity.
	 */
	private boolean shouldBeImmersive = false;

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// Called only for configuration changes the manifest declares as handled.
		// setSizeFromLayout makes the surface follow the new layout size again, replacing any
		// fixed size set by SetScreenResolution.
		Log.i("Mortar.Taltatia", "OnConfigurationChanged");
		super.onConfigurationChanged(config);

		// Re-layout the view and resize the surface to match.
		if (mView != null)
		{
			mView.forceLayout();
			mView.getHolder().setSizeFromLayout();
		}
	}

	/**
	 * Returns false without running the runnable when no view exists, so callers must handle that
	 * case; it requires sActivity to be set.
	 */
	public static boolean QueueEventOnRenderThread(Runnable runnable)
	{
		if (sActivity.mView != null)
		{
			sActivity.mView.queueEvent(runnable);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns null until the first onCreate has assigned sActivity.
	 */
	public static Activity GetActivity()
	{
		return sActivity;
	}

	/**
	 * Returns the FrameLayout container found by its id, not the game surface itself.
	 */
	public static View GetView()
	{
		return sActivity.findViewById(GetMainViewId());
	}

	// Sets the fixed surface size and passes it on to the game view
	public static void SetScreenResolution(int width, int height)
	{
		// Advertising.handler is created on the main thread in onCreate, so this work runs on the
		// UI thread and the method can be called from any thread. Failures, including a missing
		// view, are logged instead of thrown.
		Advertising.handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					sActivity.mView.getHolder().setFixedSize(width, height);
					sActivity.mView.UpdateScreenSize(width, height);
				}
				catch (Exception e)
				{
					Log.i("taltatia.Mortar", "Failed to set screen resolution, reason: " + e.getMessage());
				}
			}
		});
	}

	public static void RegisterMortarActivityEventListener(MortarActivityEventListener listener)
	{
		// Not synchronized, so call it from the main thread. Changing the list from inside a
		// start, resume or result callback alters it mid-iteration, which the ArrayList iterator
		// rejects with ConcurrentModificationException.
		s_activityListeners.add(listener);
	}

	public static void UnregisterMortarActivityEventListener(MortarActivityEventListener listener)
	{
		s_activityListeners.remove(listener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Optional modules, called by class name, receive the result first; the registered
		// listeners follow in registration order.
		super.onActivityResult(requestCode, resultCode, data);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GooglePlaySignIn", "OnActivityResult", Activity.class, int.class, int.class, Intent.class, this, requestCode, resultCode, data);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.KakaoAndroid", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungIAPManager", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidShareService", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data);

		for (MortarActivityEventListener listener : s_activityListeners)
		{
			listener.OnMortarActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Handler messages run in posting order, so once the marker runnable releases the semaphore,
	 * everything posted earlier has run. The wait gives up after 100 ms either way. When called on
	 * the main thread itself, the marker cannot run while that thread waits, so the call simply
	 * takes the full 100 ms.
	 */
	public void waitForPendingEvents()
	{
		final Semaphore sema = new Semaphore(0);
		Advertising.handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					sema.release();
				}
				catch (Exception e)
				{

				}
			}
		});
		try
		{
			sema.tryAcquire(100, TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
		}
	}

	private void SetImmersiveMode()
	{
		shouldBeImmersive = true;
		// RestoreImmersiveMode returns false when it did not post, so the |= keeps isPosted true
		// when a delayed run was already queued. Example: the first call posts and isPosted
		// becomes true. A later focus gain gets false back, and isPosted stays true.
		restoreImmersiveModeRunnable.isPosted |= RestoreImmersiveMode();
	}

	/**
	 * Returns true only when this call has just queued the delayed reapply run.
	 */
	private boolean RestoreImmersiveMode()
	{
		if (!shouldBeImmersive)
			return false;

		// Prefer the immersive sticky system UI flags (looked up by reflection);
		// otherwise fall back to the fullscreen window flags.
		boolean immersiveApplied = false;
		try
		{
			// The version constant, the method and the flags are all looked up by reflection. Any
			// missing member throws into the empty catch, which leaves immersiveApplied false and
			// selects the window-flag fallback below.
			Field kitkatCodeField = Build.VERSION_CODES.class.getField("KITKAT");
			if (Build.VERSION.SDK_INT >= kitkatCodeField.getInt(null))
			{
				if (mView != null)
				{
					Method m = View.class.getMethod("setSystemUiVisibility", int.class);
					if (mView != null)
					{
						SurfaceView surfaceView = mView.getSurfaceView();
						// Combines sticky immersive, stable layout, layout behind the navigation
						// and status bars, and hiding both bars. The flags are applied to the
						// game's surface view, not to the decor view.
						int val = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null);
						val |= View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_STABLE").getInt(null);
						val |= View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION").getInt(null);
						val |= View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN").getInt(null);
						val |= View.class.getDeclaredField("SYSTEM_UI_FLAG_HIDE_NAVIGATION").getInt(null);
						val |= View.class.getDeclaredField("SYSTEM_UI_FLAG_FULLSCREEN").getInt(null);
						m.invoke(surfaceView, val);
						immersiveApplied = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		if (!immersiveApplied)
		{
			// The same fullscreen flags onCreate sets. They are used when the view is missing or
			// the reflective path failed.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// On Android P and later, the window may draw into short-edge display cutouts. This is
			// reapplied on every call.
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
			Log.i("Setting", "Enabling display in cutouts");
		}

		if (keepScreenOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (!restoreImmersiveModeRunnable.isPosted)
		{
			// The returned flag is true only when posting succeeded, and it becomes the caller's
			// new isPosted.
			return getWindow().getDecorView().postDelayed(restoreImmersiveModeRunnable, 3000);
		}

		return false;
	}

	public void restartApp()
	{
		// Runs on the UI thread, so it can be called from any thread. It schedules the current
		// launch intent to start again 3000 ms later through a wall-clock (RTC) alarm, then
		// finishes this activity.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(getIntent());

				// FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
				// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any matching
				// pending intent already registered.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, flags);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);
				finish();
			}
		});
	}

	/**
	 * Every key except these six goes to the game view and is reported as consumed, even when
	 * there is no view. For example, KEYCODE_BACK is registered and returns true, so the default
	 * back handling never finishes the activity. The six listed keys return false, so the system
	 * still handles volume, call and home.
	 */
	protected boolean ProcessKeyEvent(int keyCode, KeyEvent event)
	{
		// Ignore the home, menu, call and volume up/down keys
		if (keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL
			&& keyCode != KeyEvent.KEYCODE_ENDCALL && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (mView != null)
			{
				mView.RegisterKeyEvent(event);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Down and up events pass the same filter, so the game always sees matching pairs.
		return ProcessKeyEvent(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return ProcessKeyEvent(keyCode, event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Every generic motion event is consumed and never passed to super, so no other view
		// receives joystick or hover input.
		mMotionInputHandler.onMotionEvent(event);
		return true;
	}

	/**
	 * Returns null when the activity has no meta-data or is not found in the manifest; the caller
	 * treats null as "feature off".
	 */
	private Bundle getActivityMetaDataBundle()
	{
		try
		{
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			Bundle bundle = activityInfo.metaData;
			if (bundle != null)
			{
				return bundle;
			}
			else
			{
				Log.i("taltatia.Mortar", "No meta-data for this activity!");
			}
		}
		catch (NameNotFoundException e)
		{
			Log.e("taltatia.Mortar", "Couldn't find this class in the AndroidManifest!");
			e.printStackTrace();
		}

		return null;
	}

	private void LaunchGooglePlayExpansionDownloader()
	{
		// Set first so onCreate returns early and onDestroy skips cleanup. The original intent
		// travels along as an extra so it can be replayed after the download.
		m_isLaunchingOtherActivity = true;
		Intent downloaderActivityIntent = new Intent();
		downloaderActivityIntent.setClassName(this, "com.taltatia.mortar.ExpansionDownloaderActivity");
		downloaderActivityIntent.putExtra("com.taltatia.originalIntent", getIntent());
		startActivity(downloaderActivityIntent);
		finish();
	}

	public static String GetExpansionFileVersion()
	{
		// Returns an empty string before onCreate has assigned sActivity; otherwise it returns the
		// string form of the reflected call's result.
		if (sActivity != null)
		{
			return GeneralUtilities.CallClassMethodAndReturn(null, "com.taltatia.mortar.ExpansionDownloaderActivity", "GetXApkFileVersion", Context.class, sActivity)
					.toString();
		}
		return "";
	}

	/**
	 * Acts only when the manifest meta-data flag is true. Files not yet delivered cause a handoff
	 * to the downloader. Delivered files without write-storage permission cause a permission
	 * request, and a denial later finishes the activity in onRequestPermissionsResult.
	 */
	private void EnsureGooglePlayExpansionsAreDownloaded()
	{
		Bundle bundle = getActivityMetaDataBundle();
		if (bundle != null && bundle.getBoolean("com.taltatia.usesGooglePlayExpansionFiles"))
		{
			// Check if the expansions have already been downloaded from Google Play.
			final boolean expansionFilesDelivered = GeneralUtilities.CallClassMethodReturnBool(null, "com.taltatia.mortar.ExpansionDownloaderActivity",
					"expansionFilesDelivered", false, Context.class, this);

			if (!expansionFilesDelivered)
			{
				LaunchGooglePlayExpansionDownloader();
			}
			else
			{
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					Log.e("taltatia.Mortar", "WRITE_EXTERNAL_STORAGE not granted!");
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
				}
			}
		}
	}

	private void LaunchUserDataConsentActivity()
	{
		// The same handoff pattern as the expansion downloader: set the flag, pass the original
		// intent along, start the consent activity, and finish.
		m_isLaunchingOtherActivity = true;
		Intent consentActivityIntent = new Intent();
		consentActivityIntent.setClassName(this, UserDataConsentActivity.class.getName());
		consentActivityIntent.putExtra("com.taltatia.originalIntent", getIntent());
		startActivity(consentActivityIntent);
		finish();
	}

	public static void ShareText(Activity activity, String message)
	{
		// Sends plain text through the system chooser with no title.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Returns true only when the permission is not granted and the platform says no rationale
	 * should be shown. That is the case before the first request and after a permanent denial, but
	 * not after a single denial.
	 */
	private boolean ShouldShowRequest() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
				PackageManager.PERMISSION_GRANTED) {
			return !ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.POST_NOTIFICATIONS);
		} else {
			return false;
		}
	}

	/**
	 * The return value means "no request in flight", not "granted". Example: permission not
	 * granted on first use, so the flag clears, the system prompt starts and false is returned.
	 * After the result the flag is true again, and a later call with the permission granted
	 * returns true without prompting.
	 */
	public boolean RequestNotificationPermission()
	{
		// Make sure to request only once at a time.
		if(m_notificationPermissionRequestFinished && ShouldShowRequest()) {
			m_notificationPermissionRequestFinished = false;
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
					POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
		}

		return m_notificationPermissionRequestFinished;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Make sure the AsyncTask class is loaded up front.
		try
		{
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignore)
		{
		}

		super.onCreate(savedInstanceState);

		// Do this as early as possible - e.g. before checking intent.
		EnsureGooglePlayExpansionsAreDownloaded();
		// After a handoff the activity is already finishing, so onCreate skips creating the view,
		// setting sActivity and wiring up the modules.
		if (m_isLaunchingOtherActivity)
			return;

		sActivity = this;

		if (getApplicationInfo().metaData != null)
		{
			keepScreenOn = getApplicationInfo().metaData.getBoolean("keepScreenOn");
		}

		// Create our default notification channel
		LocalNotificationService.CreateDefaultNotificationChannel();

		// Registered at runtime. ScreenReceiver acts on screen-off and user-present only.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		BroadcastReceiver receiver = new ScreenReceiver();
		registerReceiver(receiver, filter);

		// this tells android that the hardware (ie buttons) volume keys
		// dictate the stream that will be adjusted (ie music as opposed
		// to ringer, which could mute us)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fullscreen flags are set up front as well
		Log.i("Version SDK", "" + Build.VERSION.SDK_INT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Log.i("Setting", "fullscreen");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
			Log.i("Setting", "Enabling display in cutouts");
		}

		if (keepScreenOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Built with the application context and given the main view id so GetView can find it.
		mViewContainer = new FrameLayout(getApplication());
		mViewContainer.setId(GetMainViewId());

		// Created before SetImmersiveMode, because RestoreImmersiveMode applies the system UI
		// flags to the surface view only when mView is non-null.
		mView = MortarGameView.Construct(getApplication(), this);

		// The game view's surface is the first child of the container.
		mViewContainer.addView(mView.getSurfaceView());

		setContentView(mViewContainer);

		SetImmersiveMode();

		// advertising stuff
		Advertising.activity = this;
		// Created on the main thread, so it is bound to the main looper. SetScreenResolution,
		// waitForPendingEvents and the location module all post to it, so they need onCreate to
		// have reached this line.
		Advertising.handler = new Handler();

		// Hand the activity to optional modules, looked up by class name
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidLocationService", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidLocationService", "setHandler", Handler.class, Advertising.handler);

		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidWebViewService", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidWebViewService", "setFrameLayout", FrameLayout.class, mViewContainer);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.TwitterAndroid", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.unity3d.player.UnityPlayer", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Placements", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.TaltatiaPlusUtils", "setActivity", Activity.class, this);

		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GooglePlayBilling", "SetActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GooglePlayAppStoreUtils", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AmazonAppStoreUtils", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.SkyNet_BricknetIAP", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.KakaoAndroid", "setActivity", Activity.class, this);
		// Besides receiving the activity, this module also gets the saved instance state during
		// creation.
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onCreate", Bundle.class, Activity.class, savedInstanceState, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FortumoBillingManager", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onCreate", Bundle.class, savedInstanceState);

		GeneralUtilities.CallStaticClassMethod("com.taltatia.bluetoothle.BTLEController", "setActivity", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.BackgroundWebRequest", "setActivity", Activity.class, this);

		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidShareService", "setActivity", Activity.class, this);		

		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.KTPlayAdaptor", "setActivity", Activity.class, this);

		String inviteLinkTemplate = getString(R.string.appsflyer_invite_link_template);
		// The invite link template comes from a string resource; the second argument is passed as
		// an empty string.
		AppsflyerCore.Initialise(inviteLinkTemplate, "");

		// With fromBootstrap true, the launch intent's message carries received_on_open = 1 and is
		// not forwarded to the messaging service. It runs after the view exists.
		HandleReceivedIntent(getIntent(), true);

		// InitLicense and CleanupLicense have empty bodies here. Both are package-private and not
		// final, so a subclass in this package can supply them.
		InitLicense();

		SoftKeyboard.setTextInputListener(new NativeTextInputListener());
		// The listener is set before Prepare so committed text has a destination from the start.
		SoftKeyboard.Prepare(mView);

		mMotionInputHandler = CreateMotionHandler();

		try
		{
			mAndroidGameControllerManager = new AndroidGameControllerManager(this);
			Log.i("taltatia.Mortar", "Created AndroidGameControllerManager");
		}
		catch (NoClassDefFoundError e)
		{
			Log.i("taltatia.Mortar", "Failed to find class for AndroidControllerManager");
		}
		catch (Exception e)
		{
			Log.i("taltatia.Mortar", "Failed to create AndroidControllerManager");
		}

		// Setup supported consent management platform
		NativeGameLib.SetConsentManagementPlatform(new GoogleCMP(this));
	}

	public MotionInputHandler getMotionInputHandler()
	{
		return mMotionInputHandler;
	}

	/**
	 * Catches any Throwable, including class-loading errors, and falls back to
	 * NullMotionInputHandler, so dispatchGenericMotionEvent always has an object to call after
	 * onCreate.
	 */
	protected static MotionInputHandler CreateMotionHandler()
	{
		try
		{
			return new MotionInputHandler();
		}
		catch (Throwable t)
		{
			Log.e("taltatia.Mortar", "Failed to create Motion hander, reason: " + t.getMessage());

			return new NullMotionInputHandler();
		}
	}

	public void shutdownApp()
	{
		// Posting finish to the UI thread lets dialog buttons and native threads call this safely.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Order on pause: background work, the sound pause queued on the render thread, super,
		// controllers, modules, listeners in reverse, the native pause, and the save. Queued work
		// runs after any render-thread events already waiting.
		mBackgroundWorkMan.OnGoingBackground();

		if (mView != null)
		{
			mView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					SoundStateManager.onPause();
				}
			});
		}
		else
		{
			SoundStateManager.onPause();
		}

		super.onPause();

		// notify controller manager that the activity has been paused. It should pause listening to input changes.
		if (mAndroidGameControllerManager != null)
		{
			mAndroidGameControllerManager.onPause();
		}

		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onPause");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_AdColonyBackend", "onPause");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager", "onPause");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onPause");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.KTPlayAdaptor", "onPause");

		// Reverse registration order, so the listener registered last is paused first.
		for(ListIterator<MortarActivityEventListener> it = s_activityListeners.listIterator(s_activityListeners.size()); it.hasPrevious();)
		{
			it.previous().OnMortarActivityPause(this);
		}

		if (mView != null)
		{
			// Pause the game on the render thread.
			//
			mView.queueEvent(new Runnable()
			{
				public void run()
				{
					// Queued after the sound pause, so the render thread pauses sound first and
					// then the game.
					NativeGameLib.onPause();
				}
			});
		}
		else
		{
			NativeGameLib.onPause();
		}

		// Try to save natively; otherwise queue the save
		if (!NativeGameLib.trySaveOnExit(3000))
		{
			if (mView != null)
			{
				// asynchronous so we can process any state saves in the sequence prior
				//
				mView.queueEvent(new Runnable()
				{
					public void run()
					{
						NativeGameLib.saveOnExit();
					}
				});
			}
			else
			{
				// Without a view, the save runs directly on the main thread.
				NativeGameLib.saveOnExit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The saved-state bundle reaches this one module after the platform has written its own
		// state.
		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onSaveInstanceState", Bundle.class, outState);
	}

	@Override
	protected void onResume()
	{
		// Order on resume: super, background work, view resume, the native soft resume queued on
		// the render thread, controllers, modules, listeners in registration order, and finally
		// the notifiers.
		super.onResume();
		mBackgroundWorkMan.OnGoingForeground();

		if (mView != null)
		{
			// Resumes the view that onStop paused, before onResumeSoft is queued onto it.
			mView.onResume();
		}

		if (mView != null)
		{
			mView.queueEvent(new Runnable()
			{
				public void run()
				{
					NativeGameLib.onResumeSoft();
				}
			});
		}
		else
		{
			NativeGameLib.onResumeSoft();
		}

		// notify controller manager that the activity has been resumed. It should begin listening to input changes.
		if (mAndroidGameControllerManager != null)
		{
			mAndroidGameControllerManager.onResume();
		}

		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onResume");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_AdColonyBackend", "onResume", Activity.class, this);
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager", "onResume");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onResume");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.MortarAmazonIAP", "onResume");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.KTPlayAdaptor", "onResume");

		for (MortarActivityEventListener listener : s_activityListeners)
		{
			listener.OnMortarActivityResume(this);
		}
		for (ActivityNotifier notifier : s_activityNotifiers)
		{
			// Re-points every notifier at this instance on each resume, so they never hold an
			// older activity after recreation.
			notifier.setActivity(this);
		}
		Log.d("com.taltatia.mortar", "MortarGameActivity OnResume");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		for (MortarActivityEventListener listener : s_activityListeners)
		{
			// Registration order, the mirror of the reverse order used in onStop.
			listener.OnMortarActivityStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		// notify the surface that the activity has been stopped so that it can stop updating.
		if (mView != null)
		{
			// The view is paused in onStop, not onPause, so it keeps running while the activity is
			// paused but still visible.
			mView.onPause();
		}
		super.onStop();

		for(ListIterator<MortarActivityEventListener> it = s_activityListeners.listIterator(s_activityListeners.size()); it.hasPrevious();)
		{
			it.previous().OnMortarActivityStop(this);
		}
	}

	/**
	 * Maps each entry to a typed value in the native message: Boolean becomes 1 or 0, Integer and
	 * Long become integers, Float and Double become doubles, and String and Uri become strings.
	 * For example, a bundle holding count 3 and ok true adds the integers 3 and 1. Null and other
	 * types are logged and skipped.
	 */
	static void AppendBundleToMessage(Bundle bundle, long msg)
	{
		for (String key : bundle.keySet())
		{
			Object value = bundle.get(key);
			if (value instanceof Boolean)
			{
				NativeGameLib.AddIntValueToMessage(msg, key, ((Boolean)value) ? 1 : 0);
			}
			else if (value instanceof Integer)
			{
				NativeGameLib.AddIntValueToMessage(msg, key, ((Integer)value).intValue());
			}
			else if (value instanceof Long)
			{
				NativeGameLib.AddIntValueToMessage(msg, key, ((Long)value).longValue());
			}
			else if (value instanceof Float)
			{
				NativeGameLib.AddDoubleValueToMessage(msg, key, ((Float)value).floatValue());
			}
			else if (value instanceof Double)
			{
				NativeGameLib.AddDoubleValueToMessage(msg, key, ((Double)value).doubleValue());
			}
			else if (value instanceof String)
			{
				NativeGameLib.AddStringValueToMessage(msg, key, (String)value);
			}
			else if (value instanceof Uri)
			{
				NativeGameLib.AddStringValueToMessage(msg, key, value.toString());
			}
			else
			{
				Log.e("com.taltatia.mortar", "Unsupported bundle value type for " + key + ":" + value);
			}
		}
	}

	private void DispatchUriMessage(Intent intent, boolean fromBootStrap)
	{
		// Only a data URI with a scheme produces a message. Its type is "uri" and its name is the
		// scheme.
		Uri uri = intent.getData();
		if (uri != null)
		{
			String theScheme = uri.getScheme();
			if (theScheme != null)
			{
				long msg = NativeGameLib.CreateMessage("uri", theScheme, "");
				NativeGameLib.AddIntValueToMessage(msg, "received_on_open", fromBootStrap ? 1 : 0);
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					AppendBundleToMessage(bundle, msg);
				}
				// Each field sits in its own try, so one failure still lets the remaining fields
				// and the dispatch go through.
				try
				{
					NativeGameLib.AddStringValueToMessage(msg, "uri", uri.toString());
				}
				catch (Exception e)
				{
					Log.e("com.taltatia.mortar", "DispatchUriMessage " + e);
				}
				try
				{
					NativeGameLib.AddStringValueToMessage(msg, "uri_scheme", uri.getScheme());
				}
				catch (Exception e)
				{
					Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
				}
				try
				{
					NativeGameLib.AddStringValueToMessage(msg, "uri_host", uri.getHost());
				}
				catch (Exception e)
				{
					Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
				}
				try
				{
					NativeGameLib.AddStringValueToMessage(msg, "uri_path", uri.getPath());
				}
				catch (Exception e)
				{
					Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
				}
				try
				{
					// getQueryParameterNames throws UnsupportedOperationException for an opaque
					// (non-hierarchical) URI. The catch then skips all query keys but still
					// dispatches.
					Set<String> paramKeySet = uri.getQueryParameterNames();
					for (String key : paramKeySet)
					{
						List<String> paramValueList = uri.getQueryParameters(key);
						// Mortar scripting does not know indices,
						// so only the first value is passed on
						//
						NativeGameLib.AddStringValueToMessage(msg, key, paramValueList.get(0));
					}
				}
				catch (Exception e)
				{
					Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
				}
				NativeGameLib.DispatchMessage(msg);
			}
		}
	}

	private void DispatchRemoteMessage(Intent intent, boolean fromBootStrap)
	{
		// Intents without extras produce no message.
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;

		String origin = bundle.getString("origin");
		if (origin != null && origin.equals("helpshift"))
		{
			// This origin is handed to Provider_HelpshiftBackend and produces no native message.
			Provider_HelpshiftBackend.HandleIntent(this, intent);
			return;
		}
		if (origin != null && origin.equals("MortarGameLauncherActivity"))
		{
			// Intents relayed by the launcher activity nest the real payload under source_extras;
			// when that is missing, the next check returns.
			bundle = bundle.getBundle("source_extras");
		}
		if (bundle == null)
			return;

		Object objectFrom = bundle.get("from");
		Object objectTo = bundle.get("to");
		String messageType = "remote_notification";
		// The type is remote_notification unless local_notification is true. from and to are
		// turned into strings and default to empty.
		if (bundle.getBoolean("local_notification", false))
		{
			messageType = "local_notification";
		}

		long msg = NativeGameLib.CreateMessage(messageType, objectFrom != null ? objectFrom.toString() : "", objectTo != null ? objectTo.toString() : "");
		NativeGameLib.AddIntValueToMessage(msg, "received_on_open", fromBootStrap ? 1 : 0);
		if (bundle != null)
		{
			// The whole bundle is appended, so origin, from and to also appear as keys in the
			// message.
			AppendBundleToMessage(bundle, msg);
		}
		NativeGameLib.DispatchMessage(msg);
	}
	
	private void HandleReceivedIntent(Intent intent, boolean fromBootstrap)
	{
		Log.d("com.taltatia.mortar", "Intent received (onCreate=" + fromBootstrap + "): " + intent);
		Log.d("com.taltatia.mortar", "Intent received data: " + intent.getData());
		Log.d("com.taltatia.mortar", "Intent received extras: " + intent.getExtras());

		// Data takes priority over extras, so an intent carrying both produces only the uri
		// message, with its extras appended.
		if (intent.getData() != null)
		{
				// Data is available, so lets dispatch a message to indicate the
				// app was opened via a URI.
				//
				DispatchUriMessage(intent, fromBootstrap);
		}
		else if (intent.getExtras() != null)
		{
			// Extras is available, we are probably launched via a remote / local push notification.
			//
			DispatchRemoteMessage(intent, fromBootstrap);
		}

		// Every intent that arrives through onNewIntent is also forwarded to the messaging service
		// as a RECEIVE action, whether or not it came from a notification.
		if (!fromBootstrap)
		{
			// A message was sent to this app while it was in the background, make sure
			// that any services that were expecting to handle this message do
			Log.d("com.taltatia.mortar", "A message was sent to this app while it was in the background.");
			Intent newIntent = new Intent(this, MessageForwardingService.class);
			newIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
			newIntent.putExtras(intent);
			newIntent.setData(intent.getData());
			MessageForwardingService.enqueueWork(this, newIntent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent is not called, so getIntent() still returns the launch intent, which
		// restartApp and the handoffs copy.
		HandleReceivedIntent(intent, false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// On gaining focus, the native call is queued on the render thread while the touch
			// handler is told at once on the UI thread.
			if (mView != null)
			{
				mView.queueEvent(new Runnable()
				{
					public void run()
					{
						NativeGameLib.onFocusRetrieved();
					}
				});

				mView.getTouchInputHandler().onFocusRetrieved();
			}

			// Always own the immersion!
			//
			SetImmersiveMode();
		}
		else
		{
			// Focus loss mirrors the gain path but leaves immersive mode untouched.
			if (mView != null)
			{
				mView.queueEvent(new Runnable()
				{
					public void run()
					{
						NativeGameLib.onFocusLost();
					}
				});

				mView.getTouchInputHandler().onFocusLost();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.i("com.taltatia.mortar", "onDestroy called");
		super.onDestroy();

		// A handoff activity skips all cleanup and, importantly, the process kill below.
		if (m_isLaunchingOtherActivity)
			return;

		// Safely cleanup the 3rd party licensing stuff
		//
		CleanupLicense();

		GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onDestroy");
		GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungIAPManager", "onDestroy");

		// Reverse registration order, like onPause and onStop.
		for(ListIterator<MortarActivityEventListener> it = s_activityListeners.listIterator(s_activityListeners.size()); it.hasPrevious();)
		{
			it.previous().OnMortarActivityDestory(this);
		}

		// Ends the process, so the static lists, sActivity and the flags never carry into a later
		// launch; nothing after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// Looks up a resource id of this package by name and type.
	//
	final int getLocalResourceIdentifier(String name, String type)
	{
		// Returns 0 for null arguments and, through getIdentifier, for unknown names; callers
		// treat 0 as "not found".
		if (name == null || type == null)
			return 0;

		return getResources().getIdentifier(name, type, this.getPackageName());
	}

	public final void failMarketCheck(String titleName, String messageName)
	{
		Log.e("taltatia.Mortar", "Market check failed, message: " + messageName);

		// Example: the title resolves but message name foo does not. The raw path then shows the
		// title's resource text and "Unknown license validation error message: foo".
		int titleId = getLocalResourceIdentifier(titleName, "string");
		int messageId = getLocalResourceIdentifier(messageName, "string");

		// Use the resource ids when the message resolves, otherwise raw strings.
		//
		if (messageId != 0)
		{
			failMarketCheck(titleId, messageId);
		}
		else
		{
			failMarketCheck_RawStrings(titleId != 0 ? getResources().getString(titleId) : titleName,
					"Unknown license validation error message: " + messageName);
		}
	}

	public final void failMarketCheck(int titleId, int messageId)
	{
		Log.e("taltatia.Mortar", "Market check failed, titleID: " + titleId + ", messageID: " + messageId);

		// The dialog cannot be cancelled and its only button shuts the app down. The builder is
		// kept in a field for onCreateDialog to consume.
		failMarketCheckDialogBuilder = new AlertDialog.Builder(this).setCancelable(false).setMessage(messageId).setOnKeyListener(new AlertDialogKeyListener())
				.setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						MortarGameActivity.this.shutdownApp();
					}
				});

		// A title id of 0 means the dialog is shown without a title.
		if (titleId != 0)
		{
			failMarketCheckDialogBuilder.setTitle(titleId);
		}

		// onCreateDialog runs only on the first showDialog for an id; later calls show the dialog
		// already created for that id.
		showDialog(DIALOG_FAIL_MARKET_CHECK);
	}

	public final void UpdateDialog(final String Marketplace)
	{
		// A cancelable dialog. Update opens the Marketplace URL and ignores the result of
		// showWebHtml; Play just dismisses it.
		UpdateDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.new_version_title).setMessage(R.string.new_version_body)
				.setOnKeyListener(new AlertDialogKeyListener()).setCancelable(true)
				.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// When no app on the device opens the store link, the game goes on.
						showWebHtml(Marketplace);
					}
				})
				.setNegativeButton(R.string.play_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

		showDialog(DIALOG_NEWVERSIONCHECK);
	}

	public final void failMarketCheck_RawStrings(String title, String message)
	{
		// The same quit-only dialog as the id-based version, but with literal text; the title is
		// skipped when null.
		failMarketCheckDialogBuilder = new AlertDialog.Builder(this).setCancelable(false).setMessage(message).setOnKeyListener(new AlertDialogKeyListener())
				.setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						MortarGameActivity.this.shutdownApp();
					}
				});

		if (title != null)
		{
			failMarketCheckDialogBuilder.setTitle(title);
		}

		showDialog(DIALOG_FAIL_MARKET_CHECK);
	}

	// Consumes every key except home and back.
	private static class AlertDialogKeyListener implements DialogInterface.OnKeyListener
	{
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Returning false lets back reach the dialog's default handling: a cancelable dialog
			// is cancelled and runs its cancel listener, while a non-cancelable one ignores the
			// key.
			if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Returns the resource id, not the string; the caller resolves it.
	 */
	public static int GetPlayGamesWebClientId()
	{
		return R.string.webclientId;
	}

	public static int GetMainViewId()
	{
		return R.id.MortarViewContainer;
	}

	/**
	 * Ids 0 to 3 are handled explicitly in onCreateDialog; any other id goes to
	 * MortarDialog.sDialogs.
	 */
	protected static final int DIALOG_FAIL_MARKET_CHECK = 2;
	protected static final int DIALOG_NEWVERSIONCHECK = 3;

	static final int DIALOG_LICENSED = 0;
	static final int DIALOG_QUIT_GAME = 1;

	/**
	 * Filled by the failMarketCheck variants just before showDialog, then read and cleared in
	 * onCreateDialog.
	 */
	private AlertDialog.Builder failMarketCheckDialogBuilder = null;

	public boolean showWebHtml(String url)
	{
		// The URL is not validated. The method returns false only when no installed activity
		// accepts the view intent.
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		try
		{
			startActivity(launchBrowser);
			return true;
		}
		catch (ActivityNotFoundException anfe)
		{
			return false;
		}
	}

	@Override
	protected final Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_LICENSED: // Unlicensed dialog
			return new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title).setMessage(R.string.unlicensed_dialog_body).setCancelable(false)
					.setOnKeyListener(new AlertDialogKeyListener()).setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Opens the store page for this package and then shuts down.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
							MortarGameActivity.this.startActivity(intent);
							shutdownApp();
						}
					}).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							MortarGameActivity.this.shutdownApp();
						}
					}).create();
		case DIALOG_QUIT_GAME: // Quit game dialog
			// Every way out reports a decision to the native side: back, cancel and Play send
			// false, and Quit sends true.
			return new AlertDialog.Builder(this).setTitle(R.string.quit_game_title).setMessage(R.string.quit_game_body).setOnKeyListener(new AlertDialogKeyListener())
					.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Dialog cancelled, so do not quit
							NativeGameLib.confirmQuitRequest(false);
						}
					}).setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Quit clicked
							NativeGameLib.confirmQuitRequest(true);
						}
					}).setNegativeButton(R.string.play_button, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Play clicked - do not quit
							NativeGameLib.confirmQuitRequest(false);
						}
					}).create();
		case DIALOG_FAIL_MARKET_CHECK:
			// The builder is cleared once used, so each failMarketCheck call must store a new one
			// before showDialog.
			final AlertDialog fmcDialog = failMarketCheckDialogBuilder.create();
			failMarketCheckDialogBuilder = null;
			return fmcDialog;
		case DIALOG_NEWVERSIONCHECK:
			final AlertDialog newVersionDialog = UpdateDialogBuilder.create();
			UpdateDialogBuilder = null;
			return newVersionDialog;

		default:
			Log.i("taltatia.Mortar", "onCreate MortarDialog");
			return MortarDialog.sDialogs.get(id); // Dialogs registered through MortarDialog
		}
	}

	/**
	 * Set by UpdateDialog and consumed and cleared in onCreateDialog, just like
	 * failMarketCheckDialogBuilder.
	 */
	private AlertDialog.Builder UpdateDialogBuilder = null;

	void InitLicense()
	{
	}

	void CleanupLicense()
	{
	}

	public void doLicenseCheck()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is ever shown.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE) {
			// Any result for this code, including an interrupted request with empty arrays, counts
			// as finished.
			m_notificationPermissionRequestFinished = true;
		}
		if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
		{
			// Empty results from an interrupted request count as a denial, and a denial finishes
			// the activity because the expansion files need the permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.d("taltatia.Mortar", "Granted write external access for OBB!");
			}
			else
			{
				// Storage permission denied
				Log.e("taltatia.Mortar", "Denied write external for OBB!");
				finish();
			}
		}
	}

}
