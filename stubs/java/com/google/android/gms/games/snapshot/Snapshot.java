package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' Snapshot (com.google.android.gms.games.snapshot): an opened saved game.
 */
public interface Snapshot
{
    SnapshotMetadata getMetadata();
    SnapshotContents getSnapshotContents();
}
