/*
 * Runs Play Games saved-game (snapshot) operations: open, write, commit and conflict resolution.
 * Each asynchronous operation returns an integer request id at once and later reports its outcome,
 * under that id, to one of three static native methods through
 * NativeGameLib.queueNativeThreadTask. Opens record their id in a pending set, so an optional
 * fetch timeout and the real completion race each other. Whichever removes the id first reports; a
 * late snapshot is discarded and closed. A successful commit reopens the snapshot to detect any
 * new conflict before reporting. Every operation first needs GooglePlaySignIn initialised and an
 * account with the required permissions; otherwise it reports failure without contacting the
 * service.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GooglePlaySnapshotManager
{
    private static final String TAG = "GooglePlaySnapshotMan";
    /**
     * Shared by Open, CommitSnapshot, ResolveConflict and the internal reopen after a commit, with
     * each call taking the next value starting from 0. A commit therefore uses up two ids: for
     * example, a commit returns 5 while its reopen takes 6. Past Integer.MAX_VALUE, getAndAdd
     * wraps to negative ids.
     */
    private final AtomicInteger m_uniqueId = new AtomicInteger(0);
    /**
     * Milliseconds. Zero or a negative value disables the timeout. Volatile because it may be set
     * on one thread and read in OpenWithCallback on another.
     */
    private volatile int m_fetchTimeout = 0;
    /**
     * Holds the ids of opens still awaiting either completion or timeout. It is read and changed
     * only inside synchronized blocks on the set itself.
     */
    private final Set<Integer> m_currentRequests = new HashSet<>();
    /**
     * Used only to schedule open timeouts on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    //----------------------------------------------------------------------------------------------
    // Singleton Initialising
    //----------------------------------------------------------------------------------------------
    private static GooglePlaySnapshotManager m_instance = null;
    /**
     * Takes no arguments. The first call creates the instance and later calls do nothing.
     */
    public static void Initialise()
    {
        if (m_instance == null)
        {
            // Don't synchronise if already initialised
            synchronized (GooglePlaySnapshotManager.class)
            {
                // Double check if didn't become initialised after getting sync lock
                if (m_instance == null)
                {
                    m_instance = new GooglePlaySnapshotManager();
                }
            }
        }
    }

    public static GooglePlaySnapshotManager GetInstance()
    {
        return m_instance;
    }

    private GooglePlaySnapshotManager()
    {
    }

    //----------------------------------------------------------------------------------------------
    // Client getters
    //----------------------------------------------------------------------------------------------
    private static GoogleSignInAccount GetSignInAccount(Context context)
    {
        // GooglePlaySignIn must have been initialised first, since its instance is used without a
        // null check.
        return GooglePlaySignIn.GetInstance().GetAccount(context);
    }

    private static SnapshotsClient getSnapshotsClient(Context context)
    {
        GoogleSignInAccount acc = GetSignInAccount(context);
        // Returns null unless the cached account passes the full permission check. Every caller
        // treats null as "report failure".
        if (GooglePlaySignIn.GetInstance().HasPermissions(acc))
        {
            return Games.getSnapshotsClient(context, acc);
        }
        else
        {
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Open
    //----------------------------------------------------------------------------------------------
    private int OpenWithCallback(final Context context, final String name, boolean createIfNotFound,
                                 final OpenSnapshotCallback callback)
    {
        // The id is taken before the client check, so even an immediate failure gets its own
        // distinct id.
        final int requestId = m_uniqueId.getAndAdd(1);

        SnapshotsClient client = getSnapshotsClient(context);
        if (client == null)
        {
            SnapshotOpenResult result = new SnapshotOpenResult();
            result.isSuccess = false;
            Log.d(TAG, "Client is null.");
            // This failure is delivered synchronously, before the method returns, and the id is
            // never added to the pending set. Open's callback then queues the native call.
            callback.OnSnapshotOpened(requestId, result);

            return requestId;
        }

        // Add request id to current requests
        synchronized (m_currentRequests)
        {
            // Recorded before the timeout is scheduled and before the open starts, so both of the
            // racing paths can find it.
            m_currentRequests.add(requestId);
        }

        // If timeout is specified, we should not wait for indefinitely long.
        if(m_fetchTimeout > 0)
        {
            // The delay is read once here, so SetFetchTimeout only affects opens started
            // afterwards. The timeout's failure result is built and handed to the callback inside
            // a queued task.
            m_handler.postDelayed(() -> {
                // If the request is still pending, report a timeout
                if (ConsumeRequestId(requestId))
                {
                    NativeGameLib.queueNativeThreadTask(() -> {
                        SnapshotOpenResult result = new SnapshotOpenResult();
                        result.isSuccess = false;
                        Log.d(TAG, "Fetch timeout.");
                        callback.OnSnapshotOpened(requestId, result);
                    });
                }
            }, m_fetchTimeout);
        }

        // With the manual resolution policy, conflicts come back as a DataOrConflict conflict
        // rather than being resolved automatically. ProcessSnapshotResult then passes them on for
        // ResolveConflict.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = client.open(name, createIfNotFound, SnapshotsClient.RESOLUTION_POLICY_MANUAL);
        task.addOnCompleteListener(task1 -> ProcessSnapshotResult(name, requestId, client, task1, callback));

        return requestId;
    }

    /**
     * An atomic check-and-remove, so exactly one of the timeout or the completion reports each id.
     * For example, with a 5000 ms timeout and an open finishing at 6000 ms, the timeout takes the
     * id and reports failure, and the completion then finds the id gone.
     */
    private boolean ConsumeRequestId(int requestId)
    {
        synchronized (m_currentRequests)
        {
            if(m_currentRequests.contains(requestId))
            {
                m_currentRequests.remove(requestId);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public int Open(Context context, final String snapshotName, boolean createIfNotFound)
    {
        // The native OnSnapshotOpened later receives the same id that is returned here.
        return OpenWithCallback(context, snapshotName, createIfNotFound, this::QueueOnSnapshotOpened);
    }

    private void QueueOnSnapshotOpened(final int requestId, final SnapshotOpenResult result)
    {
        NativeGameLib.queueNativeThreadTask(() -> OnSnapshotOpened(requestId, result));
    }

    private interface OpenSnapshotCallback
    {
        void OnSnapshotOpened(int requestId, SnapshotOpenResult result);
    }

    /**
     * On success, snapshot and data are set. On a conflict, isSuccess stays false and conflict
     * plus both conflicting arrays are set. On failure, every field keeps its default.
     */
    public static class SnapshotOpenResult
    {
        Snapshot snapshot = null;
        boolean isSuccess = false;
        byte[] data = null;
        SnapshotsClient.SnapshotConflict conflict = null;
        byte[] conflictingServerData = null;
        byte[] conflictingLocalData = null;
    }

    private void ProcessSnapshotResult(String snapshotName, int requestId,
                                       SnapshotsClient client,
                                       Task<SnapshotsClient.DataOrConflict<Snapshot>> task,
                                       OpenSnapshotCallback callback)
    {
        SnapshotOpenResult result = new SnapshotOpenResult();

        // A failed task leaves every result field at its default. Only the log message differs,
        // depending on whether an exception is present.
        if (!task.isSuccessful())
        {
            // The open operation failed
            result.isSuccess = false;

            String msg = "Failed to open snapshot : " + snapshotName;
            if (task.getException() != null)
            {
                msg += ", exception: " + task.getException().getMessage();
            }
            Log.e(TAG, msg);
        }
        else
        {
            SnapshotsClient.DataOrConflict<Snapshot> snapshotData = task.getResult();

            // If snapshot is in conflict, extract server data and local data.
            if (snapshotData.isConflict())
            {
                Log.d(TAG, "Opened snapshot is in conflict. Client must resolve it.");

                // There was a conflict -> out of scope, client must handle it
                SnapshotsClient.SnapshotConflict conflict = snapshotData.getConflict();
                // A conflict counts as not successful. Callers tell it apart from a plain failure
                // by a non-null conflict.
                result.isSuccess = false;
                result.conflict = conflict;
                result.conflictingServerData = ReadServerConflictingData(conflict);
                result.conflictingLocalData = ReadLocalConflictingData(conflict);
            }
            else
            {
                Log.d(TAG, "Opened snapshot successfully");

                // There was no conflict
                Snapshot snapshot = snapshotData.getData();
                // The snapshot is left open so the caller can WriteSnapshot and then
                // CommitSnapshot it. If reading the contents fails, data is null while isSuccess
                // stays true.
                result.isSuccess = true;
                result.snapshot = snapshot;
                result.data = ReadSnapshotData(snapshot);
            }
        }

        // If the timeout already took the id, this result is dropped and its snapshot closed.
        if(ConsumeRequestId(requestId))
        {
            callback.OnSnapshotOpened(requestId, result);
        }
        else if (result.snapshot != null)
        {
            // Conflict results carry no snapshot, so a late conflict is dropped without closing
            // anything.
            client.discardAndClose(result.snapshot);
        }
    }

    /**
     * A null snapshot or a failed read yields null rather than throwing.
     */
    private static byte[] ReadSnapshotData(Snapshot snapshot)
    {
        byte[] data = null;
        if (null != snapshot)
        {
            try
            {
                data = snapshot.getSnapshotContents().readFully();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Failed to read snapshot content.");
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Reads the snapshot returned by getSnapshot. A read failure is logged and yields null, so a
     * caller cannot tell it apart from a missing conflict.
     */
    private static byte[] ReadServerConflictingData(SnapshotsClient.SnapshotConflict conflict)
    {
        byte[] serverData = null;
        if(conflict != null)
        {
            try
            {
                serverData = conflict.getSnapshot().getSnapshotContents().readFully();
            } catch (IOException e)
            {
                Log.e(TAG, "Failed to read snapshot content.");
                e.printStackTrace();
                serverData = null;
            }
        }

        return serverData;
    }

    /**
     * Same as the server read, but for getConflictingSnapshot.
     */
    private static byte[] ReadLocalConflictingData(SnapshotsClient.SnapshotConflict conflict)
    {
        byte[] localData = null;
        if(conflict != null)
        {
            try
            {
                localData = conflict.getConflictingSnapshot().getSnapshotContents().readFully();
            } catch (IOException e)
            {
                Log.e(TAG, "Failed to read snapshot content.");
                e.printStackTrace();
                localData = null;
            }
        }

        return localData;
    }

    /**
     * Only fills the open snapshot's contents; nothing is sent until CommitSnapshot. A write
     * failure is only logged, and a null snapshot is ignored.
     */
    public void WriteSnapshot(Snapshot snapshot, byte[] data)
    {
        if (snapshot == null)
            return;

        SnapshotContents contents = snapshot.getSnapshotContents();

        boolean written = contents.writeBytes(data);

        Log.d(TAG, String.format("Written snapshot data: result = %b", written));
    }

    //----------------------------------------------------------------------------------------------
    // Commit
    //----------------------------------------------------------------------------------------------
    public int CommitSnapshot(final Context context, final String snapshotName, final Snapshot snapshot, final MetadataChange metadataChange)
    {
        // This is the id the native OnSnapshotCommitted receives, even though the reopen after a
        // successful commit draws its own id.
        final int requestId = m_uniqueId.getAndAdd(1);

        SnapshotsClient client = getSnapshotsClient(context);
        if (client == null)
        {
            // No client. Notify back and stop here.
            NativeGameLib.queueNativeThreadTask(() ->
            {
                SnapshotCommitResult commitResult = new SnapshotCommitResult();
                commitResult.isSuccess = false;
                OnSnapshotCommitted(requestId, commitResult);
            });
            return requestId;
        }

        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
        // Only the fields that were Set on the MetadataChange are passed to the builder. Unset
        // fields are left out of the change.
        if (metadataChange.description.HasValue())
        {
            builder.setDescription(metadataChange.description.Get());
        }

        if (metadataChange.timePlayed.HasValue())
        {
            builder.setPlayedTimeMillis(metadataChange.timePlayed.Get());
        }

        if (metadataChange.progress.HasValue())
        {
            builder.setProgressValue(metadataChange.progress.Get());
        }

        SnapshotMetadataChange change = builder.build();

        Log.d(TAG, String.format("Committing snapshot: name = %s", snapshotName));

        // commitAndClose closes the snapshot, so the caller must not write to or commit this
        // Snapshot again.
        Task<SnapshotMetadata> task = client.commitAndClose(snapshot, change);
        task.addOnCompleteListener(task1 -> OnSnapshotCommitted(context, snapshotName, requestId, task1));

        return requestId;
    }

    private void OnSnapshotCommitted(final Context context, final String snapshotName, final int requestId, Task<SnapshotMetadata> task)
    {
        if (task.isSuccessful())
        {
            // Change data committed successfully, now attempt to reopen it and see
            // if there is new conflict
            Log.d(TAG, "Snapshot is committed successfully. Attempting to reopen the snapshot");
            // The reopen uses createIfNotFound true and ignores its own id, reporting under the
            // commit's id instead. It is also subject to the fetch timeout: a timeout here yields
            // isSuccess false even though the commit itself succeeded.
            OpenWithCallback(context, snapshotName, true, (requestId1, result1) ->
                    OnSnapshotReopenedAfterCommit(context, requestId, result1));
        }
        else
        {
            // The commit itself failed. Notify back
            SnapshotCommitResult commitResult = new SnapshotCommitResult();
            commitResult.isSuccess = false;
            NativeGameLib.queueNativeThreadTask(() -> OnSnapshotCommitted(requestId, commitResult) );
        }
    }

    private void OnSnapshotReopenedAfterCommit(Context context, int requestId, SnapshotOpenResult result)
    {
        Log.d(TAG, String.format("Snapshot is reopened after commit: isSuccess = %b, isConflict = %b",
                result.isSuccess, result.conflict != null));

        SnapshotCommitResult commitResult = new SnapshotCommitResult();
        // Commit success mirrors the reopen's success. A conflict on reopen is therefore reported
        // as isSuccess false together with the conflict data.
        commitResult.isSuccess = result.isSuccess;
        commitResult.conflict = result.conflict;

        // If there was conflict either way, prepare it to be returned
        if (commitResult.conflict != null)
        {
            commitResult.conflictingServerData = result.conflictingServerData;
            commitResult.conflictingLocalData = result.conflictingLocalData;
        }
        else
        {
            Log.d(TAG, "There is no conflict in this snapshot. Closing it.");
            // The reopened snapshot was opened only to check for conflicts, so it is closed
            // without changes. If the reopen failed, the snapshot is null and nothing is closed.
            DiscardAndClose(context, result.snapshot);
        }

        NativeGameLib.queueNativeThreadTask(() -> OnSnapshotCommitted(requestId, commitResult));
    }

    /**
     * A fresh client is obtained here. If the permission check now fails, the snapshot is left
     * open.
     */
    private void DiscardAndClose(Context context, Snapshot snapshot)
    {
        if(snapshot == null)
        {
            return;
        }

        SnapshotsClient client = getSnapshotsClient(context);
        if (null != client)
        {
            client.discardAndClose(snapshot);
        }
    }

    /**
     * Filled only by the commit paths. Conflict fields are set only when the post-commit reopen
     * found a conflict.
     */
    public static class SnapshotCommitResult
    {
        boolean isSuccess = false;
        SnapshotsClient.SnapshotConflict conflict = null;
        byte[] conflictingServerData = null;
        byte[] conflictingLocalData = null;
    }

    public static class SnapshotConflictResult
    {
        byte[] localData = null;
        byte[] serverData = null;
    }

    //----------------------------------------------------------------------------------------------
    // Conflict resolution
    //----------------------------------------------------------------------------------------------
    public int ResolveConflict(Context context, SnapshotsClient.SnapshotConflict conflict,
                               byte[] outputData)
    {
        // Like the other operations, it always returns an id. The outcome later reaches
        // OnConflictResolved under that id.
        int requestId = m_uniqueId.getAndAdd(1);

        SnapshotsClient client = getSnapshotsClient(context);

        // If client is invalid or given info invalid, fail immediately
        if(client == null || conflict == null)
        {
            ConflictResolutionResult result = new ConflictResolutionResult();
            result.isSuccess = false;
            QueueConflictResolved(requestId, result);

            return requestId;
        }

        String conflictId = conflict.getConflictId();
        SnapshotContents resolutionContents = conflict.getResolutionSnapshotContents();
        Snapshot serverSnapshot = conflict.getSnapshot();

        // Write resolve data
        resolutionContents.writeBytes(outputData);

        // The snapshot id is taken from the server-side snapshot's metadata. EMPTY_CHANGE leaves
        // the snapshot's metadata as it was.
        String snapshotId = serverSnapshot.getMetadata().getSnapshotId();

        Task<SnapshotsClient.DataOrConflict<Snapshot>> task =
                client.resolveConflict(conflictId,
                                       snapshotId,
                                       SnapshotMetadataChange.EMPTY_CHANGE,
                                       resolutionContents);

        task.addOnCompleteListener(task1 -> OnConflictResolutionCompleted(requestId, client, task1));

        return requestId;
    }

    private void OnConflictResolutionCompleted(int requestId, SnapshotsClient client, Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
    {
        if (!task.isSuccessful())
        {
            OnConflictResolutionFailed(requestId);
        }
        else
        {
            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
            // Resolving can surface yet another conflict. It is reported with fresh data so the
            // caller can call ResolveConflict again.
            if (result.isConflict())
            {
                OnConflictResolutionConflict(requestId, result.getConflict());
            }
            else
            {
                // The resolved snapshot comes back open; it is not handed on, so it is closed.
                client.discardAndClose(result.getData());
                OnConflictResolutionSucceeded(requestId);
            }
        }
    }

    private void OnConflictResolutionFailed(int requestId)
    {
        Log.d(TAG, "Failed to resolve a conflict");
        ConflictResolutionResult result = new ConflictResolutionResult();
        result.isSuccess = false;
        QueueConflictResolved(requestId, result);
    }

    private void OnConflictResolutionSucceeded(int requestId)
    {
        Log.d(TAG, "Conflict is resolved successfully");
        ConflictResolutionResult result = new ConflictResolutionResult();
        result.isSuccess = true;
        QueueConflictResolved(requestId, result);
    }

    /**
     * Builds a failure result carrying the new conflict and both data arrays, read the same way
     * ProcessSnapshotResult reads them.
     */
    private void OnConflictResolutionConflict(int requestId, SnapshotsClient.SnapshotConflict conflict)
    {
        Log.d(TAG, "There is still a conflict");
        ConflictResolutionResult result = new ConflictResolutionResult();
        result.isSuccess = false;
        result.conflict = conflict;
        result.conflictingServerData = ReadServerConflictingData(conflict);
        result.conflictingLocalData = ReadLocalConflictingData(conflict);
        QueueConflictResolved(requestId, result);
    }

    /**
     * Same shape as SnapshotCommitResult: conflict fields are set only when a further conflict
     * remains.
     */
    public static class ConflictResolutionResult
    {
        boolean isSuccess = false;
        SnapshotsClient.SnapshotConflict conflict = null;
        byte[] conflictingServerData = null;
        byte[] conflictingLocalData = null;
    }

    /**
     * All three resolution outcomes pass through here, so OnConflictResolved is only ever called
     * inside a queued task.
     */
    private void QueueConflictResolved(final int requestId, final ConflictResolutionResult result)
    {
        NativeGameLib.queueNativeThreadTask(() -> OnConflictResolved(requestId, result));
    }

    //----------------------------------------------------------------------------------------------
    // Other helper classes
    //----------------------------------------------------------------------------------------------
    public static class Optional<T>
    {
        /**
         * Stays null until Set is called, so Get returns null before that. Set(null) still counts
         * as having a value.
         */
        private T value;
        private boolean hasValue;

        public Optional()
        {
            hasValue = false;
        }

        public T Get()
        {
            return value;
        }

        public boolean HasValue()
        {
            return hasValue;
        }

        public void Set(T v)
        {
            value = v;
            hasValue = true;
        }
    }

    /**
     * All three fields start empty, so a fresh instance changes no metadata. timePlayed is passed
     * to setPlayedTimeMillis and progress to setProgressValue.
     */
    public static class MetadataChange
    {
        public MetadataChange()
        {
            description = new Optional<>();
            timePlayed = new Optional<>();
            progress = new Optional<>();
        }
        public Optional<String> description;
        public Optional<Long> timePlayed;
        public Optional<Long> progress;
    }

    //----------------------------------------------------------------------------------------------
    // Modified properties
    //----------------------------------------------------------------------------------------------
    public void SetFetchTimeout(int millis)
    {
        // Applies only to opens started afterwards. Zero or a negative value disables the timeout.
        m_fetchTimeout = millis;
    }

    //----------------------------------------------------------------------------------------------
    // Native methods
    //----------------------------------------------------------------------------------------------
    private static native void OnSnapshotOpened(int requestId, SnapshotOpenResult result);
    /**
     * Like OnSnapshotOpened, it is only invoked from tasks handed to
     * NativeGameLib.queueNativeThreadTask.
     */
    private static native void OnSnapshotCommitted(int requestId, SnapshotCommitResult commitResult);
    private static native void OnConflictResolved(int requestId, ConflictResolutionResult resolutionResult);
}
