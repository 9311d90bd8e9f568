package com.taltatia.mortar;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Hands generic motion from joysticks and gamepads to the engine on the render thread: the device
 * and its two sticks (AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ). Motion from other sources is left alone.
 */
public class MotionInputHandler
{
    public boolean onMotionEvent(MotionEvent event)
    {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) && !event.isFromSource(InputDevice.SOURCE_GAMEPAD))
        {
            return false;
        }

        final int deviceId = event.getDeviceId();
        final float x = event.getAxisValue(MotionEvent.AXIS_X);
        final float y = event.getAxisValue(MotionEvent.AXIS_Y);
        final float z = event.getAxisValue(MotionEvent.AXIS_Z);
        final float rz = event.getAxisValue(MotionEvent.AXIS_RZ);
        return MortarGameActivity.QueueEventOnRenderThread(new Runnable()
        {
            @Override
            public void run()
            {
                NativeGameLib.joystickEvent(deviceId, x, y, z, rz);
            }
        });
    }
}
