package com.taltatia.mortar;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.InputDevice;

/**
 * Tells the engine which game controllers are connected: all of them once GameInit has run, then,
 * while the activity is resumed, each one that connects or disconnects.
 */
public class AndroidGameControllerManager implements InputManager.InputDeviceListener
{
    private final InputManager mInputManager;
    /**
     * The controllers the engine knows of, by device id, with their names; a removed device can
     * no longer be looked up.
     */
    private final SparseArray<String> mControllers = new SparseArray<>();
    private volatile boolean mGameInitialised = false;

    public AndroidGameControllerManager(MortarGameActivity activity)
    {
        mInputManager = (InputManager)activity.getSystemService(Context.INPUT_SERVICE);
    }

    /**
     * Called by GameManager on the render thread, right after GameInit.
     */
    public void onPostGameInit()
    {
        mGameInitialised = true;
        for (int deviceId : mInputManager.getInputDeviceIds())
        {
            Connected(mInputManager.getInputDevice(deviceId));
        }
    }

    public void onResume()
    {
        // A null handler delivers the changes on the main thread.
        mInputManager.registerInputDeviceListener(this, null);
    }

    public void onPause()
    {
        mInputManager.unregisterInputDeviceListener(this);
    }

    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        // Looked up now: the device may be gone by the time the render thread runs.
        final InputDevice device = mInputManager.getInputDevice(deviceId);
        if (mGameInitialised)
        {
            MortarGameActivity.QueueEventOnRenderThread(() -> Connected(device));
        }
    }

    @Override
    public void onInputDeviceRemoved(final int deviceId)
    {
        if (mGameInitialised)
        {
            MortarGameActivity.QueueEventOnRenderThread(() -> Disconnected(deviceId));
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
    }

    private void Connected(InputDevice device)
    {
        if (device == null || (!device.supportsSource(InputDevice.SOURCE_GAMEPAD) && !device.supportsSource(InputDevice.SOURCE_JOYSTICK)))
        {
            return;
        }
        int deviceId = device.getId();
        String name = device.getName();
        synchronized (mControllers)
        {
            if (mControllers.get(deviceId) != null)
                return;
            mControllers.put(deviceId, name);
        }
        NativeGameLib.gameControllerConnected(deviceId, name);
    }

    private void Disconnected(int deviceId)
    {
        String name;
        synchronized (mControllers)
        {
            name = mControllers.get(deviceId);
            mControllers.remove(deviceId);
        }
        if (name != null)
        {
            NativeGameLib.gameControllerDisconnected(deviceId, name);
        }
    }
}
