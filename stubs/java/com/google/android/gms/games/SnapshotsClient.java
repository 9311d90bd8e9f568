package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Games' SnapshotsClient (com.google.android.gms.games): keeps each account's
 * saved games by name. Open, commit and resolve answer after ROUND_TRIP_MILLIS on the main looper,
 * as a server would. A snapshot committed after another commit was made since it was opened is
 * kept beside the saved game as a conflict; the next open returns that conflict instead of the
 * saved game until resolveConflict settles it. Conflicts are always returned, as with
 * RESOLUTION_POLICY_MANUAL, whatever policy is asked for.
 */
public class SnapshotsClient
{
    public static final int RESOLUTION_POLICY_MANUAL = -1;

    /**
     * How long each open, commit and resolve takes to answer.
     */
    static final long ROUND_TRIP_MILLIS = 100;

    /**
     * Saved games by account id, then by name. Used on the main looper only.
     */
    private static final Map<String, Map<String, Saved>> s_saved = new HashMap<>();

    private final String m_accountId;

    SnapshotsClient(GoogleSignInAccount account)
    {
        m_accountId = account.getId();
    }

    /**
     * Fails if there is no saved game of that name and createIfNotFound is false. A new one is
     * empty.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
    {
        return Games.answer(ROUND_TRIP_MILLIS, () -> {
            Map<String, Saved> saves = saves();
            Saved saved = saves.get(name);
            if (saved == null)
            {
                if (!createIfNotFound)
                {
                    throw new ApiException(new Status(CommonStatusCodes.ERROR, "No saved game named " + name));
                }
                saved = new Saved();
                saves.put(name, saved);
            }

            OpenSnapshot server = new OpenSnapshot(saved, saved.m_data);
            if (saved.m_conflictId == null)
            {
                return new DataOrConflict<>(server, null);
            }
            return new DataOrConflict<>(null, new SnapshotConflict(saved.m_conflictId, server, new OpenSnapshot(saved, saved.m_local)));
        });
    }

    /**
     * Closes the snapshot at once. Its contents become the saved game if no other commit was made
     * since it was opened, or else the local side of a conflict. Fails if it was already closed.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
    {
        OpenSnapshot opened = (OpenSnapshot) snapshot;
        boolean wasOpen = opened.m_contents.close();
        return Games.answer(ROUND_TRIP_MILLIS, () -> {
            if (!wasOpen)
            {
                throw new IllegalStateException("The snapshot is already closed");
            }

            Saved saved = opened.m_saved;
            if (opened.m_version == saved.m_version)
            {
                saved.m_data = opened.m_contents.m_data;
                saved.m_version++;
            }
            else
            {
                saved.m_local = opened.m_contents.m_data;
                saved.m_conflictId = UUID.randomUUID().toString();
            }
            return opened.getMetadata();
        });
    }

    public Task<Void> discardAndClose(Snapshot snapshot)
    {
        ((OpenSnapshot) snapshot).m_contents.close();
        return Games.answer(0, () -> null);
    }

    /**
     * The contents become the saved game and the conflict is settled; the result is the saved game
     * opened again. Fails if that conflict is not pending on that saved game.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId, SnapshotMetadataChange change, SnapshotContents contents)
    {
        byte[] data = ((Contents) contents).m_data;
        return Games.answer(ROUND_TRIP_MILLIS, () -> {
            for (Saved saved : saves().values())
            {
                if (saved.m_id.equals(snapshotId) && conflictId.equals(saved.m_conflictId))
                {
                    saved.m_data = data;
                    saved.m_version++;
                    saved.m_local = null;
                    saved.m_conflictId = null;
                    return new DataOrConflict<>(new OpenSnapshot(saved, saved.m_data), null);
                }
            }
            throw new ApiException(new Status(CommonStatusCodes.ERROR, "No such conflict: " + conflictId));
        });
    }

    private Map<String, Saved> saves()
    {
        return s_saved.computeIfAbsent(m_accountId, key -> new HashMap<>());
    }

    public static class DataOrConflict<T>
    {
        private final T m_data;
        private final SnapshotConflict m_conflict;

        private DataOrConflict(T data, SnapshotConflict conflict)
        {
            m_data = data;
            m_conflict = conflict;
        }

        public boolean isConflict()
        {
            return m_conflict != null;
        }

        public T getData()
        {
            return m_data;
        }

        public SnapshotConflict getConflict()
        {
            return m_conflict;
        }
    }

    /**
     * The saved game as the server has it, the local snapshot committed against an older version,
     * and fresh contents (a copy of the server's) to write the resolution into.
     */
    public static class SnapshotConflict
    {
        private final String m_conflictId;
        private final OpenSnapshot m_server;
        private final OpenSnapshot m_local;
        private final Contents m_resolution;

        private SnapshotConflict(String conflictId, OpenSnapshot server, OpenSnapshot local)
        {
            m_conflictId = conflictId;
            m_server = server;
            m_local = local;
            m_resolution = new Contents(server.m_saved.m_data);
        }

        public String getConflictId()
        {
            return m_conflictId;
        }

        public Snapshot getSnapshot()
        {
            return m_server;
        }

        public Snapshot getConflictingSnapshot()
        {
            return m_local;
        }

        public SnapshotContents getResolutionSnapshotContents()
        {
            return m_resolution;
        }
    }

    /**
     * One saved game on the server.
     */
    private static final class Saved
    {
        private final String m_id = UUID.randomUUID().toString();
        private byte[] m_data = new byte[0];
        /**
         * Counts the commits that changed m_data.
         */
        private int m_version = 0;
        /**
         * The pending conflict, if any, and its local side.
         */
        private String m_conflictId = null;
        private byte[] m_local = null;
    }

    /**
     * A saved game as opened at some version.
     */
    private static final class OpenSnapshot implements Snapshot
    {
        private final Saved m_saved;
        private final int m_version;
        private final Contents m_contents;

        OpenSnapshot(Saved saved, byte[] data)
        {
            m_saved = saved;
            m_version = saved.m_version;
            m_contents = new Contents(data);
        }

        @Override
        public SnapshotMetadata getMetadata()
        {
            return () -> m_saved.m_id;
        }

        @Override
        public SnapshotContents getSnapshotContents()
        {
            return m_contents;
        }
    }

    /**
     * Byte arrays are replaced, never changed in place, so they can be shared.
     */
    private static final class Contents implements SnapshotContents
    {
        private byte[] m_data;
        private boolean m_open = true;

        Contents(byte[] data)
        {
            m_data = data;
        }

        @Override
        public byte[] readFully() throws IOException
        {
            if (!m_open)
            {
                throw new IOException("The snapshot is closed");
            }
            return m_data.clone();
        }

        @Override
        public boolean writeBytes(byte[] content)
        {
            if (!m_open)
            {
                return false;
            }
            m_data = content.clone();
            return true;
        }

        /**
         * Returns whether it was open.
         */
        boolean close()
        {
            boolean wasOpen = m_open;
            m_open = false;
            return wasOpen;
        }
    }
}
