package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' Achievement (com.google.android.gms.games.achievement): one achievement
 * of the player as loaded.
 */
public interface Achievement
{
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    String getAchievementId();
    int getType();
    int getState();
    int getCurrentSteps();
    int getTotalSteps();
}
