package com.taltatia.mortar;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's surface as MortarGameActivity and SoftKeyboard see it.
 */
public interface IMortarGameView
{
    void forceLayout();

    SurfaceHolder getHolder();

    /** Runs the runnable on the render thread, in order with the frames. */
    void queueEvent(Runnable runnable);

    /** Keeps the fixed surface size set through SetScreenResolution, for scaling touches. */
    void UpdateScreenSize(int width, int height);

    SurfaceView getSurfaceView();

    void RegisterKeyEvent(KeyEvent event);

    void onResume();

    void onPause();

    TouchInputHandler getTouchInputHandler();
}
