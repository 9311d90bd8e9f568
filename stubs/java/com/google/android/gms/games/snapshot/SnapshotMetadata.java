package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' SnapshotMetadata (com.google.android.gms.games.snapshot).
 */
public interface SnapshotMetadata
{
    String getSnapshotId();
}
