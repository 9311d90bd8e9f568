package com.taltatia.mortar;

import android.view.MotionEvent;

/**
 * Used when the motion handler cannot be built: drops every event.
 */
public class NullMotionInputHandler extends MotionInputHandler
{
    @Override
    public boolean onMotionEvent(MotionEvent event)
    {
        return false;
    }
}
