/*
 * Wraps the Play Games achievements client for a native game library. A single instance, created
 * by Initialise, builds a client on each call from the account that GooglePlaySignIn returns. Load
 * returns a request id at once and later hands a LoadResult with that id to the native
 * OnLoadCompleted, while holding NativeGameLib's sync object. Unlock, set-steps, increment and the
 * achievements screen are fire-and-forget. Without a signed-in account each operation is skipped,
 * except Load, which still reports a failed result.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GooglePlayAchievementsManager
{
    /**
     * Result of one Load. isSuccessful is false on a task failure or a missing account, and in
     * that case achievements is empty.
     */
    public static class LoadResult
    {
        /**
         * Every achievement is expressed as steps: incremental ones keep their own counts, and the
         * others become 0 or 1 out of 1.
         */
        public static class Achievement
        {
            String id;
            int currentSteps;
            int totalSteps;
        }

        boolean isSuccessful;

        List<Achievement> achievements = new ArrayList<>();
    }

    /**
     * Null until Initialise runs; GetInstance returns it as it is, so callers must initialise
     * first.
     */
    private static GooglePlayAchievementsManager m_instance;
    /**
     * Source of request ids, starting at 0; getAndAdd keeps ids distinct across threads.
     */
    private AtomicInteger m_uniqueId = new AtomicInteger(0);

    public static void Initialise()
    {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test stops two racing callers from both constructing it.
        if(m_instance == null)
        {
            synchronized (GooglePlayAchievementsManager.class)
            {
                if (m_instance == null)
                {
                    m_instance = new GooglePlayAchievementsManager();
                }
            }
        }
    }

    public static GooglePlayAchievementsManager GetInstance()
    {
        return m_instance;
    }

    private GooglePlayAchievementsManager()
    {

    }

    private static AchievementsClient GetClient(Activity activity)
    {
        // Returns null when GetAccount gives no account, which callers treat as not signed in.
        GoogleSignInAccount account = GooglePlaySignIn.GetInstance().GetAccount(activity);
        if (account == null)
        {
            return null;
        }

        return Games.getAchievementsClient(activity, account);
    }

    public int Load(Activity activity, boolean forceReload)
    {
        // Taken before the account check so that a failed request still has an id to report
        // against.
        final int requestId = m_uniqueId.getAndAdd(1);

		AchievementsClient client = GetClient(activity);
        if (client == null)
        {
            // Tasks.call runs the callable on the main thread, so the failure arrives
            // asynchronously, like a real result, rather than inside this call.
            Tasks.call(() -> {
                LoadResult result = new LoadResult();
                result.isSuccessful = false;
                synchronized (NativeGameLib.GetSyncObj())
                {
                    OnLoadCompleted(requestId, result);
                }
                return null;
            });
        }
        else
        {
            Task<AnnotatedData<AchievementBuffer>> task = client.load(forceReload);
            task.addOnCompleteListener(t -> {
                LoadResult result = new LoadResult();

                if (t.isSuccessful())
                {
                    result.isSuccessful = true;

                    AnnotatedData<AchievementBuffer> achievementDataBuffer = t.getResult();
                    if (achievementDataBuffer != null)
                    {
                        AchievementBuffer achievementBuffer = achievementDataBuffer.get();
                        if (achievementBuffer != null)
                        {
                            for (com.google.android.gms.games.achievement.Achievement achievement : achievementBuffer)
                            {
                                LoadResult.Achievement resultAchievement = new LoadResult.Achievement();
                                resultAchievement.id = achievement.getAchievementId();

                                if (achievement.getType() == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL)
                                {
                                    resultAchievement.currentSteps = achievement.getCurrentSteps();
                                    resultAchievement.totalSteps = achievement.getTotalSteps();
                                }
                                else
                                {
                                    // For example, a non-incremental achievement in the unlocked
                                    // state becomes 1 of 1, and any other state becomes 0 of 1.
                                    resultAchievement.currentSteps = (achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED) ? 1 : 0;
                                    resultAchievement.totalSteps = 1;
                                }

                                result.achievements.add(resultAchievement);
                            }
                            // Released after every entry has been copied; the copies hold only
                            // strings and ints, so they stay usable afterwards.
                            achievementBuffer.release();
                        }
                    }
                }
                else
                {
                    result.isSuccessful = false;
                }

                // Takes NativeGameLib's shared lock so this callback never overlaps other native
                // callbacks that take the same lock.
                synchronized (NativeGameLib.GetSyncObj())
                {
                    OnLoadCompleted(requestId, result);
                }
            });
        }

        return requestId;
    }

    public void Unlock(Activity activity, String achievementId)
    {
        AchievementsClient client = GetClient(activity);
        if (client == null)
        {
            return;
        }

		// Not awaited; a failure is not reported back to the caller.
		client.unlock(achievementId);
	}

    public void SetSteps(Activity activity, String achievementId, int numSteps)
    {
        AchievementsClient client = GetClient(activity);
        if (client == null)
        {
            return;
        }
        
		client.setSteps(achievementId, numSteps);
    }

    public void Increment(Activity activity, String achievementId, int numSteps)
    {
        AchievementsClient client = GetClient(activity);
        if (client == null)
        {
            return;
        }
        
		client.increment(achievementId, numSteps);
    }

    public void ShowAchievements(Activity activity)
    {
        AchievementsClient client = GetClient(activity);
        if (client == null)
        {
            return;
        }

        Task<Intent> task = client.getAchievementsIntent();
		// The screen opens only on success; a failed intent request is ignored.
		task.addOnSuccessListener(intent -> activity.startActivityForResult(intent, GooglePlaySignIn.REQUEST_CODE_ACHIEVEMENTS));
    }

    private native static void OnLoadCompleted(int requestId, LoadResult result);
}
