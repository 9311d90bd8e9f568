package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' AchievementsClient (com.google.android.gms.games): keeps the
 * achievements of each account. The stand-in has no console where achievements are declared, so
 * an achievement exists from the first call that names it: the first unlock makes it standard,
 * the first increment or setSteps makes it incremental with INCREMENTAL_TOTAL_STEPS steps. Later
 * calls of the other kind are ignored, as the server refuses them. Load lists them in that order.
 */
public class AchievementsClient
{
    /**
     * The total steps of every incremental achievement.
     */
    static final int INCREMENTAL_TOTAL_STEPS = 10;

    /**
     * Achievements by account id, then by achievement id. Used on the main looper only.
     */
    private static final Map<String, Map<String, Entry>> s_achievements = new HashMap<>();

    private final String m_accountId;

    AchievementsClient(GoogleSignInAccount account)
    {
        m_accountId = account.getId();
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        return Games.answer(0, () -> {
            List<Achievement> copies = new ArrayList<>();
            for (Entry entry : achievements().values())
            {
                copies.add(new Entry(entry));
            }
            return new AnnotatedData<>(new AchievementBuffer(copies));
        });
    }

    public void unlock(String id)
    {
        Games.post(() -> {
            Entry entry = achievements().computeIfAbsent(id, key -> new Entry(key, Achievement.TYPE_STANDARD, 1));
            if (entry.m_type == Achievement.TYPE_STANDARD)
            {
                entry.m_state = Achievement.STATE_UNLOCKED;
            }
        });
    }

    public void increment(String id, int numSteps)
    {
        Games.post(() -> {
            Entry entry = incremental(id);
            if (entry != null)
            {
                entry.reach(entry.m_currentSteps + numSteps);
            }
        });
    }

    /**
     * Steps never go down: a lower number than the current one changes nothing.
     */
    public void setSteps(String id, int numSteps)
    {
        Games.post(() -> {
            Entry entry = incremental(id);
            if (entry != null)
            {
                entry.reach(numSteps);
            }
        });
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Games.answer(0, () -> new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    private Map<String, Entry> achievements()
    {
        return s_achievements.computeIfAbsent(m_accountId, key -> new LinkedHashMap<>());
    }

    /**
     * Null if the id is a standard achievement.
     */
    private Entry incremental(String id)
    {
        Entry entry = achievements().computeIfAbsent(id, key -> new Entry(key, Achievement.TYPE_INCREMENTAL, INCREMENTAL_TOTAL_STEPS));
        return entry.m_type == Achievement.TYPE_INCREMENTAL ? entry : null;
    }

    private static final class Entry implements Achievement
    {
        private final String m_id;
        private final int m_type;
        private final int m_totalSteps;
        private int m_state = STATE_REVEALED;
        private int m_currentSteps = 0;

        Entry(String id, int type, int totalSteps)
        {
            m_id = id;
            m_type = type;
            m_totalSteps = totalSteps;
        }

        Entry(Entry other)
        {
            this(other.m_id, other.m_type, other.m_totalSteps);
            m_state = other.m_state;
            m_currentSteps = other.m_currentSteps;
        }

        /**
         * Raises the steps towards the total, unlocking at the total.
         */
        void reach(int steps)
        {
            m_currentSteps = Math.max(m_currentSteps, Math.min(steps, m_totalSteps));
            if (m_currentSteps == m_totalSteps)
            {
                m_state = STATE_UNLOCKED;
            }
        }

        @Override
        public String getAchievementId()
        {
            return m_id;
        }

        @Override
        public int getType()
        {
            return m_type;
        }

        @Override
        public int getState()
        {
            return m_state;
        }

        @Override
        public int getCurrentSteps()
        {
            return m_currentSteps;
        }

        @Override
        public int getTotalSteps()
        {
            return m_totalSteps;
        }
    }
}
