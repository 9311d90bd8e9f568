/*
 * Keeps native audio paused while the activity is paused or the screen is off, and calls
 * pauseAudioSL or resumeAudioSL only when that combined state changes. For example, onPause then
 * onRecieveScreenOff pauses once; onResume keeps audio paused because the screen is still locked;
 * onRecieveUserPresent resumes it.
 */
package com.taltatia.mortar;

public class SoundStateManager 
{
    private static boolean m_isPaused = false;
    private static boolean m_screenLocked = false;
    
    /**
     * The state last sent to the native side. It stops repeated pause or resume calls.
     */
    private static boolean m_soundSystemPaused = false;

    private static boolean ShouldBePaused() 
    {
        return m_isPaused || m_screenLocked;
    }

    private static void UpdateState() 
    {
        boolean shouldBePaused = ShouldBePaused();
        if (shouldBePaused != m_soundSystemPaused) 
        {
            m_soundSystemPaused = shouldBePaused;
            if (shouldBePaused) 
            {
                NativeGameLib.pauseAudioSL();
            }
            else 
            {
                NativeGameLib.resumeAudioSL();
            }
        }
    }
    
    /**
     * A touch clears both conditions at once, so audio resumes even if no user-present event
     * arrived.
     */
    public static void onTouch() 
    {
        m_isPaused = false;
        m_screenLocked = false;
        
        UpdateState();
    }
    
    public static void onPause() 
    {
        m_isPaused = true;
        
        UpdateState();
    }

    public static void onResume() 
    {
        m_isPaused = false;
        UpdateState();
    }

    public static void onRecieveScreenOff() 
    {
        m_screenLocked = true;
        UpdateState();
    }

    public static void onRecieveUserPresent() 
    {
        m_screenLocked = false;
        UpdateState();
    }
    
}
