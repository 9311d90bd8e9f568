package com.taltatia.mortar;

import java.util.concurrent.Executor;

/**
 * Thread manager for time sliced background work processing.
 * 
 * When the app goes to background mode, the application can interact with this manager by calling 
 * OnGoingBackground and OnGoingForeground.
 * 
 * When going into background mode, the manager spawns a single thread from the given executor
 * then constantly processes the HasBackgroundWork and DoBackgroundWork native functions.
 * The spawned thread holds 'active' status while in background, it progressively checks whether
 * it has background work to process and processes it, until it has no more work or is
 * deactivated - in which case, it terminates.
 * 
 * When going into foreground mode, all work is cancelled and the thread is deactivated.
 * 
 */
public class AppBackgroundWorkManager {
    
    private final Executor m_executor;
    /**
     * volatile so the worker thread sees OnGoingForeground clear this flag; the loop stops at its
     * next check.
     */
    private volatile boolean m_active = false;
    /**
     * Counts the workers started, so a worker that a later one replaced stops at its next check.
     */
    private volatile int m_generation = 0;
    
    public AppBackgroundWorkManager(Executor executor) {
        m_executor = executor;
    }
    
    public void OnGoingBackground() {
        // No worker is started when nothing is pending, so going to background with no work costs
        // no thread.
        if (!HasBackgroundWork()) {
            return;
        }
        m_active = true;
        final int generation = ++m_generation;
        m_executor.execute(() -> run(generation));
    }
    
    public void OnGoingForeground() {
        // Native work is cancelled before the flag drops; the worker then exits on its next loop
        // check, whichever condition fails first.
        AppBackgroundWorkManager.CancelAllWork();
        m_active = false;
    }
    
    // Thread runner
    private void run(int generation) {
        // The loop ends when m_active is false, a later worker has started, or native code reports
        // no work; a slice that is already running always completes.
        while (m_active && generation == m_generation && AppBackgroundWorkManager.HasBackgroundWork()) {
            AppBackgroundWorkManager.DoBackgroundWork();
            // An interrupt during the sleep is swallowed, so interrupting the thread does not stop
            // the loop.
            try {
                // Sleep for roughly one 60 Hz frame between work slices
                Thread.sleep(16L, 666666);
            }
            catch (InterruptedException e) {}
        }
    }

    private static native void DoBackgroundWork();
    private static native boolean HasBackgroundWork();
    private static native void CancelAllWork();

}
