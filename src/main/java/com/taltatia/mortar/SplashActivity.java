/*
 * Plays a splash video chosen to fit the screen's aspect ratio, then opens MortarGameActivity,
 * forwarding the launching intent's extras and URI. Immersive mode is reapplied every 3000 ms by a
 * self-reposting runnable, which also restarts the video if it has stopped. The video is picked
 * and started only after the first layout pass, when the VideoView has a size. URI and
 * notification intents that arrive while the activity is running become native messages through
 * NativeGameLib. The music setting is kept in this activity's preferences and muted playback when
 * it is off.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Entry point which splash screen with video is displayed. Invokes MortarGameActivity
 * once video completed.
 */
public class SplashActivity extends Activity 
{
    /**
     * Static so SwitchMusicEnabled can reach it. It stays null until startVideo has run.
     */
    private static SharedPreferences sharedPrefs;
    private boolean shouldBeImmersive = false;
    private ImmersiveModeRunnable restoreImmersiveModeRunnable = 
            new ImmersiveModeRunnable();

    VideoView videoView;

    /**
     * Listed in ascending ratio order. Index 0 is the fallback when no entry fits.
     */
    private final VideoFormats[] videoResources = new VideoFormats[] {
            new VideoFormats(1.3333334f, "/raw/hbp_4x3"),
            new VideoFormats(1.4333334f, "/raw/hbp_4_3x3"),
            new VideoFormats(1.6f, "/raw/hbp_16x10"),
            new VideoFormats(1.7777778f, "/raw/hbp_16x9"),
            new VideoFormats(2.1666667f, "/raw/hbp_19_5x9"),
    };
    
    public class VideoFormats {
        public float aspectRatio;
        public String resource;
        VideoFormats(float r, String rs) { aspectRatio = r; resource = rs; }
    }

    /**
     * Static, so it stays true for later instances in the same process.
     */
    private static boolean isActivityLaunched = false;

    private void SetImmersiveMode() {
        shouldBeImmersive = true;
        RestoreImmersiveMode();
    }

    /**
     * Puts the activity in immersive mode if Android is new enough,
     * otherwise falls back to full screen mode.
     *
     * @return true if the restore runnable was posted to run again later.
     */
    private boolean RestoreImmersiveMode() {
        // Only SetImmersiveMode turns immersive mode on. Until then the runnable does not repost
        // itself.
        if (!shouldBeImmersive) {
            return false;
        }
        try {
            // The KITKAT code and the UI flags are looked up by reflection. Any failure lands in
            // the catch block below, which sets plain full screen.
            Field kitkatCodeField = Build.VERSION_CODES.class.getField("KITKAT");
            int kitkatVersionCode = kitkatCodeField.getInt(null);

            View rootView = findViewById(R.id.videoView);
            if (android.os.Build.VERSION.SDK_INT >= kitkatVersionCode && rootView != null) {
                Method setSystemUiVisibility = View.class.getMethod(
                        "setSystemUiVisibility", int.class);
                setSystemUiVisibility.invoke(rootView, View.class.getDeclaredField(
                        "SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null) |
                        View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_STABLE").getInt(null) |
                        View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION").getInt(null) |
                        View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN").getInt(null) |
                        View.class.getDeclaredField("SYSTEM_UI_FLAG_HIDE_NAVIGATION").getInt(null) |
                        View.class.getDeclaredField("SYSTEM_UI_FLAG_FULLSCREEN").getInt(null));
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } catch (Exception e) {
            // In case Immersive mode code fails... try falling back to
            // full screen mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // Applied on every path, so the screen stays on during the video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The return value is true only when the runnable is queued now. The runnable stores it in
        // isPosted.
        if(!restoreImmersiveModeRunnable.isPosted) {
            return getWindow().getDecorView().postDelayed(restoreImmersiveModeRunnable, 3000);
        } else {
            return false;
        }
    }

    // Attempt to find the optimal video resource to display in 4 steps:
    // 1- If the viewport is a different orientation, flip the dimensions to match the video resource
    // 2- If the viewport is taller than the widest video resource, use the widest one
    // 3- If the viewport is smaller than the most square video resource, use the 'square' one per chance.
    // 4- Otherwise use the resource with the closest aspect ratio.
    String GetSplashVideoResource(int w, int h)
    {
        // A portrait viewport is turned into its landscape ratio. For 1000x2000, 0.5 becomes 2.0;
        // a square view stays at 1.0.
        float viewportRatio = w / (float)h;
        float flippedRatio = h / (float)w;
        if (flippedRatio / viewportRatio > 1.f)
          viewportRatio = flippedRatio;
        // Only entries no wider than the viewport count, and the closest of those wins. For 2.0,
        // the candidates are 1.33, 1.43, 1.6 and 1.78, so hbp_16x9 is chosen. For 3.0, every entry
        // counts and hbp_19_5x9 wins.
        int bestIndex = -1;
        for (int i=0; i<videoResources.length; i++)
        {
          if (viewportRatio >= videoResources[i].aspectRatio)
          {
            if (bestIndex < 0)
              bestIndex = i;
            else if (Math.abs(videoResources[i].aspectRatio - viewportRatio) < Math.abs(videoResources[bestIndex].aspectRatio - viewportRatio))
              bestIndex = i;
          }
        }

        if (bestIndex >= 0)
          return videoResources[bestIndex].resource;
        // Reached when the ratio is below 1.3333334, for example 1.0 for a square view.
        return videoResources[0].resource;
    }

    /**
     * Switch music enabled/disabled
     */
    public static void SwitchMusicEnabled() {
      // Does nothing before startVideo has loaded the preferences. The default is true, so the
      // first call stores false.
      if (sharedPrefs == null) {
        return;
      }
      boolean isCurrentEnabled = sharedPrefs.getBoolean("MUSIC_ENABLED", true);
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putBoolean("MUSIC_ENABLED", !isCurrentEnabled);
      editor.apply();
    }

    /**
     * Appends entries in a bundle to the given message object.
     *
     * @param bundle to append bundle values from.
     * @param message object to append bundle values to.
     */
    private void AppendBundleToMessage(Bundle bundle, long message) {
        // Booleans become 1 or 0, and Integer or Long values become int values. Float and Double
        // values become doubles, and String or Uri values become strings. Any other type is logged
        // and skipped.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Boolean) {
                NativeGameLib.AddIntValueToMessage(message, key, ((Boolean)value) ? 1L : 0L);
            } else if (value instanceof Integer) {
                NativeGameLib.AddIntValueToMessage(message, key, ((Integer)value).intValue());
            } else if (value instanceof Long) {
                NativeGameLib.AddIntValueToMessage(message, key, ((Long)value).longValue());
            } else if (value instanceof Float) {
                NativeGameLib.AddDoubleValueToMessage(message, key, ((Float)value).floatValue());
            } else if (value instanceof Double) {
                NativeGameLib.AddDoubleValueToMessage(message, key, ((Double)value).doubleValue());
            } else if (value instanceof String) {
                NativeGameLib.AddStringValueToMessage(message, key, (String)value);
            } else if (value instanceof Uri) {
                NativeGameLib.AddStringValueToMessage(message, key, value.toString());
            } else {
                Log.e("com.taltatia.mortar", "Unsupported bundle value type for " + key + ":" + value);
            }
        }
    }

    /**
     * Requires intent.getData() to be non-null, which HandleReceivedIntent checks. Each field is
     * added in its own try block so one failure does not drop the rest.
     */
    private void DispatchUriMessage(Intent intent, boolean receivedOnOpen) {
        Uri data = intent.getData();
        long message = NativeGameLib.CreateMessage("uri", data.getScheme(), "");
        NativeGameLib.AddIntValueToMessage(message, "received_on_open",
                                           receivedOnOpen ? 1L : 0L);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            AppendBundleToMessage(extras, message);
        }
        try {
          NativeGameLib.AddStringValueToMessage(message, "uri", data.toString());
        } catch (Exception e) {
          Log.e("com.taltatia.mortar", "DispatchUriMessage " + e);
        }
        try {
          NativeGameLib.AddStringValueToMessage(message, "uri_scheme", data.getScheme());
        } catch (Exception e) {
          Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
        }
        try {
          NativeGameLib.AddStringValueToMessage(message, "uri_host", data.getHost());
        } catch (Exception e) {
          Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
        }
        try {
          NativeGameLib.AddStringValueToMessage(message, "uri_path", data.getPath());
        } catch (Exception e) {
          Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
        }
        try {
          // Only the first value of each query parameter is sent, or "" when there is none. A
          // non-hierarchical URI makes getQueryParameterNames throw, and the catch below logs it.
          for (String parameterName : data.getQueryParameterNames()) {
              List<String> parameterValues = data.getQueryParameters(parameterName);
              String parameterValue = "";
              if (parameterValues != null && !parameterValues.isEmpty()) {
                  parameterValue = parameterValues.get(0);
              }
              NativeGameLib.AddStringValueToMessage(message, parameterName, parameterValue);
          }
        } catch (Exception e) {
            Log.d("com.taltatia.mortar", "DispatchUriMessage " + e);
        }
        NativeGameLib.DispatchMessage(message);
    }

    /**
     * Intents forwarded by MortarGameLauncherActivity carry the real payload in the nested
     * source_extras bundle, which then replaces extras. The message type comes from the
     * local_notification flag, and from and to become "" when absent.
     */
    private void DispatchRemoteMessage(Intent intent, boolean receivedOnOpen) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String origin = extras.getString("origin");
        if (origin != null && origin.equals("MortarGameLauncherActivity")) {
            extras = extras.getBundle("source_extras");
        }
        if (extras == null) {
            return;
        }
        Object messageFrom = extras.get("from");
        Object messageTo = extras.get("to");
        long message = NativeGameLib.CreateMessage(
                extras.getBoolean("local_notification", false) ?
                "local_notification" : "remote_notification",
                messageFrom != null ? messageFrom.toString() : "",
                messageTo != null ? messageTo.toString() : "");
        NativeGameLib.AddIntValueToMessage(message, "received_on_open",
                                           receivedOnOpen ? 1L : 0L);
        if (extras != null) {
            AppendBundleToMessage(extras, message);
        }
        NativeGameLib.DispatchMessage(message);
    }

    /**
     * A URI takes priority. Extras alone make a notification message, and an intent with neither
     * is only logged.
     */
    private void HandleReceivedIntent(Intent intent, boolean receivedOnOpen) {
        Log.d("com.taltatia.mortar", "Intent received (onCreate=" + receivedOnOpen + "): " + intent);
        Log.d("com.taltatia.mortar", "Intent received data: " + intent.getData());
        Log.d("com.taltatia.mortar", "Intent received extras: " + intent.getExtras());
        if (intent.getData() != null) {
            DispatchUriMessage(intent, receivedOnOpen);
        } else if (intent.getExtras() != null) {
            DispatchRemoteMessage(intent, receivedOnOpen);
        }
    }

    /**
     * Handle incoming intents while the activity is running in the foreground.
     *
     * <p>If the main activity is already open (in the foreground), subsequent
     * references to it will call this function instead of onCreate().
     *
     * @param intent The new intent that was started for the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // False marks an intent that arrived while the activity was already open.
        HandleReceivedIntent(intent, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // If the splash was already launched once, go straight on to the game activity.
        if (isActivityLaunched) {
            // startNextActivity calls finish(), but the rest of onCreate still runs.
            startNextActivity(getIntent());
        }

        setContentView(R.layout.activity_splash);

        SetImmersiveMode();

        // On API 28 and later, lets the content extend into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            Log.i("Setting", "Enabling display in cutouts");
        }

        {
            ViewTreeObserver layoutObserver;
            videoView = (VideoView)findViewById(R.id.videoView);
            layoutObserver = videoView.getViewTreeObserver();
            // Waits for the first layout pass so startVideo sees the real view size. The listener
            // removes itself so the video starts only once.
            if (layoutObserver.isAlive())
                layoutObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                      @Override
                      public void onGlobalLayout()
                      {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        startVideo();
                      }
                    });
        }
        isActivityLaunched = true;
    }

    private void startVideo() {
        Uri uri = Uri.parse("android.resource://" + getPackageName() +
                            GetSplashVideoResource(videoView.getWidth(), videoView.getHeight()));
        videoView.setVideoURI(uri);
        videoView.setMediaController(null);    //  remove unused controller

        // Loads the preferences here, which is what makes SwitchMusicEnabled work from then on.
        sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        boolean musicEnabled = sharedPrefs.getBoolean("MUSIC_ENABLED", true);
        if(!musicEnabled) {
            // Muting is applied once the player is prepared.
            videoView.setOnPreparedListener((MediaPlayer mediaPlayer) -> {
                mediaPlayer.setVolume(0f, 0f);
            });
        }
        videoView.setOnCompletionListener((mp) -> startNextActivity(getIntent()));
        videoView.start();
    }

    private void startNextActivity(Intent originalIntent) {
        // Stops a second launch, for example when the video completes after onCreate has already
        // finished the activity.
        if (isFinishing())
            return;

        if (videoView != null) {
            videoView.stopPlayback();
        }

        Intent nextActivity = new Intent(this, MortarGameActivity.class);
        if (originalIntent != null) {
            // Forward intent parameters to the newly created activity.
            nextActivity.putExtras(originalIntent);
            // Forward the URI as an extra as well.
            Uri data = originalIntent.getData();
            if (data != null) {
                nextActivity.putExtra("uri", data.toString());
            }
        }
        startActivity(nextActivity);
        finish();
    }

    /**
     * Each run restarts a stopped video and reapplies the immersive flags. It then reposts itself
     * through RestoreImmersiveMode, so the cycle repeats every 3000 ms.
     */
    class ImmersiveModeRunnable implements Runnable {
        public boolean isPosted = false;
        public void run() {
            // Resume the video if it is no longer playing
            if(!videoView.isPlaying())
                videoView.start();

            // Cleared before the call so RestoreImmersiveMode will post again. It is then set to
            // whether the post succeeded.
            isPosted = false;
            isPosted = SplashActivity.this.RestoreImmersiveMode();
        }
    }
}
