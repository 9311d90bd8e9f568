package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play Games' AchievementBuffer (com.google.android.gms.games.achievement): the
 * achievements of one load.
 */
public class AchievementBuffer implements Iterable<Achievement>
{
    private List<Achievement> m_achievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        m_achievements = Collections.unmodifiableList(new ArrayList<>(achievements));
    }

    @Override
    public Iterator<Achievement> iterator()
    {
        return m_achievements.iterator();
    }

    /**
     * Frees the achievements; the buffer is empty after this.
     */
    public void release()
    {
        m_achievements = Collections.emptyList();
    }
}
