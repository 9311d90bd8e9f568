package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' LeaderboardScore (com.google.android.gms.games.leaderboard): one
 * player's score on a leaderboard.
 */
public interface LeaderboardScore
{
    long getRank();
    String getDisplayScore();
    long getRawScore();
    String getScoreHolderDisplayName();
}
