package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games' SnapshotContents (com.google.android.gms.games.snapshot): the bytes of
 * an opened saved game, readable and writable until it is closed.
 */
public interface SnapshotContents
{
    /**
     * Throws once the contents are closed.
     */
    byte[] readFully() throws IOException;

    /**
     * Replaces the whole contents. False once they are closed.
     */
    boolean writeBytes(byte[] content);
}
