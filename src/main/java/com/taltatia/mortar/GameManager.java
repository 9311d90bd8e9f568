/*
 * Drives the native game library from the GL render thread. Each Render call first advances a
 * staged system initialisation. Only once that reports done does it run native game init, key
 * input and one native step per frame. SystemInit walks InitializationState in declaration order:
 * it loads classes and sets GL state, waits for a background device-properties task, then sets up
 * file paths and native system state. Key events from the UI thread are queued in mKeyEvents under
 * that list's lock and drained in Render. Surface callbacks pass the size to native code, and
 * after a surface is recreated they switch Render to resume steps until native code reports done.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//The game manager is instantiated by the platform and receives events from input/rendering
public class GameManager {

    private MortarGameActivity mActivity = null;
    private Context mContext = null;
    /**
     * Shared by the thread that adds events and the GL thread that drains them; every access locks
     * the list itself.
     */
    private List<KeyEvent> mKeyEvents = new ArrayList<KeyEvent>();
    private InitializationState mSystemInitializeState = InitializationState.Uninitialized;
    private DevicePropertiesInitTask mDevicePropertiesInitTask = null;
    /**
     * These sizes reach native SystemInit if FinializeInit runs before onSurfaceChanged has stored
     * the real size.
     */
    private int mWidth = 40;
    private int mHeight = 40;
    private boolean isFinished = false;
    private boolean isGameInitialized = false;
    /**
     * While true, Render skips input and game steps and calls onResumeStep, whose result decides
     * whether resuming continues.
     */
    private boolean mIsResuming = false;

    private static class DevicePropertiesInitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs on an AsyncTask background thread; SystemInit polls the task's status once per
            // frame instead of blocking.
            NativeGameLib.InitDeviceProperties();
            return null;
        }
    }

    private enum InitializationState
    {
        /**
         * IncrementSystemInitState moves to the next declared constant, so reordering these
         * changes the init sequence.
         */
        Uninitialized,
        DoDevicePropertiesInit,
        FinializeInit,
        Initialized,
    }

    public GameManager(Context context, MortarGameActivity activity)
    {
        mContext = context;
        mActivity = activity;
    }

    private void IncrementSystemInitState()
    {
        // Calling this at Initialized would index past the last constant and throw
        // ArrayIndexOutOfBoundsException; SystemInit never calls it in that state.
        mSystemInitializeState = InitializationState.values()[mSystemInitializeState.ordinal() + 1];
    }

    public void RegisterKeyEvent(KeyEvent event)
    {
        synchronized (mKeyEvents)
        {
            mKeyEvents.add(event);
        }
    }

    private void initFileSystem(Context context)
    {
        String dataFileDir = null;
        String cacheFileDir;
        String externalStorageDir;

        ApplicationInfo appInfo = context.getApplicationInfo();

        // save file dir
        File filesDir = context.getFilesDir();
        // If getFilesDir is null or cannot be created, the path falls back to dataDir plus
        // "/files/"; every path given to native code ends with "/".
        if (filesDir != null && (filesDir.exists() || filesDir.mkdirs()))
        {
            dataFileDir = filesDir.getAbsolutePath() + "/";
        }
        else
        {
            // fall back to application data folder
            dataFileDir = appInfo.dataDir + "/files/";
        }
        Log.i("taltatia.Mortar.info", "Save file dir:  " + dataFileDir);

        // cache file dir
        File cacheDir = context.getCacheDir();
        // A cache or external directory that is missing and cannot be created is passed to native
        // code as null.
        if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs()))
        {
            cacheFileDir = null;
            Log.i("taltatia.Mortar.info", "Cache file dir: <NONE>");
        }
        else
        {
            cacheFileDir = cacheDir.getAbsolutePath() + "/";
            Log.i("taltatia.Mortar.info", "Cache file dir: " + cacheFileDir);
        }

        // external storage
        File externalStorageDirFile = Environment.getExternalStorageDirectory();
        if (externalStorageDirFile == null || (!externalStorageDirFile.exists() && !externalStorageDirFile.mkdirs()))
        {
            externalStorageDir = null;
            Log.i("taltatia.Mortar.info", "External storage dir: <NONE>");
        }
        else
        {
            externalStorageDir = externalStorageDirFile.getAbsolutePath() + "/";
            Log.i("taltatia.Mortar.info", "External storage dir: " + externalStorageDir);
        }

        // init file manager
        NativeGameLib.InitFileManager(appInfo.sourceDir, dataFileDir, cacheFileDir, externalStorageDir, false);
    }

    public boolean SystemInit(GL10 gl)
    {
        // Each finished stage advances the state and recurses, so one call can run straight
        // through to Initialized. For example, a first frame runs Uninitialized, starts the task,
        // and returns false while the task runs. A later frame finds it FINISHED, runs
        // FinializeInit and returns true.
        switch (mSystemInitializeState)
        {
            case Uninitialized:
            {
                try
                {
                    // Passing true makes Class.forName run the class's static initialisers; a
                    // missing class or failing initialiser is ignored.
                    Class.forName("com.taltatia.mortar.KeyStore", true, getClass().getClassLoader());
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    Class.forName("com.taltatia.mortar.Provider_MoPubBackend", true, getClass().getClassLoader());
                }
                catch (Throwable ex)
                {
                }

                // On GLES1, start with all client arrays disabled
                if (NativeGameLib.GLESVersion() == 1)
                {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                }

                gl.glFrontFace(GL10.GL_CCW);
                gl.glDisable(GL10.GL_BLEND);
                gl.glDisable(GL10.GL_CULL_FACE);

                // run task to init device properties
                mDevicePropertiesInitTask = new DevicePropertiesInitTask();
                // An AsyncTask can only be executed once, so a new task object is created for this
                // stage.
                mDevicePropertiesInitTask.execute();

                IncrementSystemInitState();
                return SystemInit(gl);
            }
            case DoDevicePropertiesInit:
            {
                // wait for the task to complete
                if (mDevicePropertiesInitTask.getStatus() != AsyncTask.Status.FINISHED)
                {
                    // False makes Render skip the whole frame and try again next frame.
                    return false;
                }
                mDevicePropertiesInitTask = null;

                IncrementSystemInitState();
                return SystemInit(gl);
            }
            case FinializeInit:
            {
                initFileSystem(mContext);

                // get language code - from the device's current Locale
                String language = Locale.getDefault().getLanguage();
                Log.i("taltatia.Mortar", "Current Language: " + language);

                NativeGameLib.SystemInit(mWidth, mHeight, language);
                //Do License check
                mActivity.doLicenseCheck();

                // Drop key events queued during initialisation
                synchronized (mKeyEvents)
                {
                    // Events queued before native init are discarded, so none reach the game
                    // before native SystemInit has run.
                    mKeyEvents.clear();
                }

                IncrementSystemInitState();

                return SystemInit(gl);
            }
            case Initialized:
                return true;
            default:
                // Reached only if a state is added to the enum without a matching case here.
                throw new Error("Something really bad has happened and our system initialization state is completely busted");
        }
    }

    public void GameInit()
    {
        if (!isGameInitialized)
        {
            NativeGameLib.GameInit();
            isGameInitialized = true;

            // The controller manager is optional; its post-init hook runs once, together with
            // native GameInit.
            if(mActivity.mAndroidGameControllerManager != null) {
                mActivity.mAndroidGameControllerManager.onPostGameInit();
            }
        }
    }

    public void Render(GL10 gl)
    {
        // Once a step fails or a restart is requested, every later frame returns here and does no
        // work.
        if (isFinished)
            return;

        if (!SystemInit(gl))
            return;

        if (!isGameInitialized)
        {
            GameInit();
        }

        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        gl.glEnable(GL10.GL_DEPTH_TEST);

        // Per frame, queued key events are pushed first, then native thread tasks run, then one
        // game step, so input is visible to that step.
        if (!mIsResuming)
        {
            // Push new key events to the game
            synchronized (mKeyEvents)
            {
                for (KeyEvent ev : mKeyEvents)
                {
                    int kc = ev.getKeyCode();
                    boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
                    // FLAG_CANCELED is sent to native code as a separate flag, so an up event from
                    // a cancelled press can be told apart from a real release.
                    boolean isCanceled = (ev.getFlags() & KeyEvent.FLAG_CANCELED) != 0;
                    NativeGameLib.keyEvent(kc, down, isCanceled, ev.getDeviceId());
                }
                mKeyEvents.clear();
            }

            NativeGameLib.runNativeThreadTasks();
            if (!NativeGameLib.step())
            {
                // A false step ends the game: shutdown is requested and isFinished stops further
                // rendering.
                mActivity.shutdownApp();
                isFinished = true;
            }
            if (NativeGameLib.gameRequestedQuit())
            {
                // Render runs on the GL thread, so the quit dialog is posted to the UI thread to
                // be shown.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mActivity.showDialog(MortarGameActivity.DIALOG_QUIT_GAME);
                    }
                });

            }
            if (NativeGameLib.gameRequestedRestart())
            {
                mActivity.restartApp();
                isFinished = true;
            }
        }
        else
        {
            // mIsResuming stays true until onResumeStep returns false, after which the next frame
            // runs the normal input and step path.
            mIsResuming = NativeGameLib.onResumeStep();
        }

    }

    /* function called when the surface is changed */
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {

        mWidth = width;
        mHeight = height;


        // Before initialisation finishes, only the size is stored and FinializeInit later passes
        // it on. After that, each size change reruns native SystemInit with the new size and
        // current language.
        if (mSystemInitializeState == InitializationState.Initialized)
        {

            // get language code - from the device's current Locale
            String language = Locale.getDefault().getLanguage();
            NativeGameLib.SystemInit(width, height, language);

        }
    }

    /* function called on surface creation; once initialised, re-inits native state for resume */
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // On the first surface the state is not yet Initialized and nothing happens. A later
        // surface creation reloads the splash image, hands its pixels to native onResume, resumes
        // sound and sets mIsResuming.
        if (mSystemInitializeState == InitializationState.Initialized)
        {
            mIsResuming = true;
            SplashScreen.RawPixelData rawPixelData = new SplashScreen.RawPixelData();
            rawPixelData.Load(mContext, R.raw.splash);
            NativeGameLib.onResume(rawPixelData.Pixels, rawPixelData.Width, rawPixelData.Height, rawPixelData.HasAlpha);

            SoundStateManager.onResume();
        }
    }
}
