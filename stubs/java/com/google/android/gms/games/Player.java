package com.google.android.gms.games;

/**
 * Stand-in for Play Games' Player (com.google.android.gms.games).
 */
public interface Player
{
    String getPlayerId();
}
