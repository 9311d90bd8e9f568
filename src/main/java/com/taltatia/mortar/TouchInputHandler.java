package com.taltatia.mortar;

import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MotionEvent;

/**
 * Hands the game view's touches to the engine on the render thread, scaled to the surface, one
 * call per pointer: ACTION_DOWN, ACTION_MOVE, ACTION_UP or ACTION_CANCEL.
 */
public class TouchInputHandler
{
    private final MortarGameView mView;
    /**
     * The pointers that are down, by id, at their last position in surface pixels. Touched only
     * on the UI thread.
     */
    private final SparseArray<PointF> mPointersDown = new SparseArray<>();

    TouchInputHandler(MortarGameView view)
    {
        mView = view;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final float scaleX = mView.ScaleX();
        final float scaleY = mView.ScaleY();

        for (int i = 0; i < event.getPointerCount(); i++)
        {
            final int pointerId = event.getPointerId(i);
            final float x = event.getX(i) * scaleX;
            final float y = event.getY(i) * scaleY;
            final int touchAction;
            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the pointer that went down is new; the others did not move.
                if (i != index)
                    continue;
                touchAction = MotionEvent.ACTION_DOWN;
                mPointersDown.put(pointerId, new PointF(x, y));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (i != index)
                    continue;
                touchAction = MotionEvent.ACTION_UP;
                mPointersDown.remove(pointerId);
                break;
            case MotionEvent.ACTION_MOVE:
                touchAction = MotionEvent.ACTION_MOVE;
                mPointersDown.put(pointerId, new PointF(x, y));
                break;
            case MotionEvent.ACTION_CANCEL:
                touchAction = MotionEvent.ACTION_CANCEL;
                mPointersDown.remove(pointerId);
                break;
            default:
                continue;
            }
            QueueTouch(pointerId, touchAction, x, y);
        }
        return true;
    }

    /**
     * The touches still down are cancelled toward the engine.
     */
    public void onFocusLost()
    {
        for (int i = 0; i < mPointersDown.size(); i++)
        {
            PointF position = mPointersDown.valueAt(i);
            QueueTouch(mPointersDown.keyAt(i), MotionEvent.ACTION_CANCEL, position.x, position.y);
        }
        mPointersDown.clear();
    }

    public void onFocusRetrieved()
    {
        mPointersDown.clear();
    }

    private void QueueTouch(final int pointerId, final int action, final float x, final float y)
    {
        mView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                // A touch means the player is there, so sound comes back.
                SoundStateManager.onTouch();
                NativeGameLib.touchEvent(pointerId, action, x, y);
            }
        });
    }
}
