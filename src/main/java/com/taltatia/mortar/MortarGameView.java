/*
 * Hosts the engine's OpenGL ES rendering in a GLSurfaceView. Its renderer forwards surface
 * creation, each resize and each frame to a GameManager on the GL thread. Touches go through a
 * TouchInputHandler, and keys go straight to the GameManager. A fixed surface size set through
 * UpdateScreenSize lets ScaleX and ScaleY turn touch positions from view pixels into surface
 * pixels.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL surface. Its renderer hands every frame and every surface change to the
 * GameManager, on the render thread.
 */
public class MortarGameView extends GLSurfaceView implements IMortarGameView
{
    final GameManager mGameManager;
    final Renderer mRenderer;
    private final TouchInputHandler mTouchInputHandler;
    /**
     * The fixed surface size from SetScreenResolution; 0 while the surface follows the view.
     */
    private volatile int mSurfaceWidth = 0;
    private volatile int mSurfaceHeight = 0;

    public static IMortarGameView Construct(Context context, MortarGameActivity activity)
    {
        return new MortarGameView(context, activity);
    }

    private MortarGameView(Context context, MortarGameActivity activity)
    {
        super(context);
        mGameManager = new GameManager(context, activity);
        // The handler keeps this view so it can read ScaleX and ScaleY on each touch.
        mTouchInputHandler = new TouchInputHandler(this);
        mRenderer = new Renderer()
        {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config)
            {
                mGameManager.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height)
            {
                mGameManager.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl)
            {
                mGameManager.Render(gl);
            }
        };

        // GLSurfaceView rejects a client version set after setRenderer, so this comes first. The
        // version is read from the native library, so that library must already be loaded when the
        // view is built.
        setEGLContextClientVersion(NativeGameLib.GLESVersion());
        setRenderer(mRenderer);
        // Being focusable in touch mode lets the view still take key events after it has been
        // touched.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void UpdateScreenSize(int width, int height)
    {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Touches arrive in view pixels; the engine works in surface pixels.
     */
    float ScaleX()
    {
        // Example: a 1280-wide surface shown in a 1920-wide view gives 1280/1920, so a touch at x
        // 960 reaches the engine as 640. While either width is still 0, the factor is 1.
        return mSurfaceWidth > 0 && getWidth() > 0 ? (float)mSurfaceWidth / getWidth() : 1.0f;
    }

    float ScaleY()
    {
        return mSurfaceHeight > 0 && getHeight() > 0 ? (float)mSurfaceHeight / getHeight() : 1.0f;
    }

    @Override
    public SurfaceView getSurfaceView()
    {
        return this;
    }

    @Override
    public void RegisterKeyEvent(KeyEvent event)
    {
        mGameManager.RegisterKeyEvent(event);
    }

    @Override
    public TouchInputHandler getTouchInputHandler()
    {
        return mTouchInputHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mTouchInputHandler.onTouchEvent(event);
    }
}
