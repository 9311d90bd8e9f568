/*
 * Tests saved-game snapshots: open, write, commit, reopen, an open past the fetch timeout, and
 * conflict resolution. Each test signs a manager in on a harness whose game is already running.
 * The answer helper advances the main looper by a second, then draws two frames so queued results
 * reach the engine, where EngineLog keeps the last object received of each type. Every request
 * returns an id, and the expected logged lines carry that id.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.GooglePlaySignInTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySnapshotManagerTest
{
	/**
	 * JUnit creates a new instance for each test method, so this initialiser gives every test its
	 * own harness with the game started.
	 */
	private final GameHarness g = start().startGame();
	private GooglePlaySnapshotManager m;

	private GooglePlaySnapshotManager signedIn(String name)
	{
		GooglePlaySnapshotManager.Initialise();
		signIn(g, name);
		return GooglePlaySnapshotManager.GetInstance();
	}

	/**
	 * Lets the server answer, draws the frames that hand the engine what was queued for it, and
	 * returns the last object of that type that the engine got.
	 */
	private <T> T answer(Class<T> type)
	{
		// One second of looper time lets delayed server answers arrive and lets the 50 ms fetch
		// timeout in the timeout test expire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A timed-out open reaches the engine a frame later.
		g.frame();
		g.frame();
		return EngineLog.lastReceived(type);
	}

	private byte[] open(String name)
	{
		m.Open(g.activity, name, true);
		return answer(GooglePlaySnapshotManager.SnapshotOpenResult.class).data;
	}

	/** Writes the data into the opened snapshot and commits it; returns the commit's id. */
	private int commit(String name, GooglePlaySnapshotManager.SnapshotOpenResult opened, String data)
	{
		m.WriteSnapshot(opened.snapshot, data.getBytes());
		// An empty MetadataChange is committed, so only the written bytes change.
		return m.CommitSnapshot(g.activity, name, opened.snapshot, new GooglePlaySnapshotManager.MetadataChange());
	}

	@Test
	public void committedDataIsOpenedAgain()
	{
		m = signedIn("Saver");
		int opened = m.Open(g.activity, "slot", true);
		GooglePlaySnapshotManager.SnapshotOpenResult r = answer(GooglePlaySnapshotManager.SnapshotOpenResult.class);
		// The first open of a fresh slot is expected to report empty data ("data="). "level 3" is
		// then written and committed, and a later reopen must read it back.
		int committed = commit("slot", r, "level 3");
		// Only the answer's side effect matters here, since it delivers the commit callback; the
		// returned object is ignored.
		answer(Object.class);

		assertEquals(asList("GooglePlaySnapshotManager.OnSnapshotOpened(" + opened + ", SnapshotOpenResult{snapshot=OpenSnapshot, isSuccess=true, "
				+ "data=, conflict=null, conflictingServerData=null, conflictingLocalData=null})",
				"GooglePlaySnapshotManager.OnSnapshotCommitted(" + committed + ", SnapshotCommitResult{isSuccess=true, conflict=null, "
				+ "conflictingServerData=null, conflictingLocalData=null})"), g.lines("GooglePlaySnapshotManager."));
		assertEquals("level 3", new String(open("slot")));
	}

	@Test
	public void openPastTheFetchTimeoutFailsOnce()
	{
		m = signedIn("Saver");
		// The 50 ms timeout applies only to this open and is reset to 0 before the answer arrives.
		// Exactly one failed OnSnapshotOpened is expected, with null snapshot and data, and no
		// second line when the late answer comes in.
		m.SetFetchTimeout(50);
		int id = m.Open(g.activity, "late", true);
		m.SetFetchTimeout(0);
		answer(Object.class);

		assertEquals(asList("GooglePlaySnapshotManager.OnSnapshotOpened(" + id + ", SnapshotOpenResult{snapshot=null, isSuccess=false, "
				+ "data=null, conflict=null, conflictingServerData=null, conflictingLocalData=null})"), g.lines("GooglePlaySnapshotManager."));
	}

	@Test
	public void conflictReachesTheEngineAndIsResolved()
	{
		m = signedIn("Player Two");
		m.Open(g.activity, "shared", true);
		GooglePlaySnapshotManager.SnapshotOpenResult here = answer(GooglePlaySnapshotManager.SnapshotOpenResult.class);
		m.Open(g.activity, "shared", true);
		GooglePlaySnapshotManager.SnapshotOpenResult there = answer(GooglePlaySnapshotManager.SnapshotOpenResult.class);
		// Two opens of the same name hold two snapshots. Committing "there" first makes the later
		// commit of "here" conflict.
		commit("shared", there, "there");
		answer(Object.class);
		// Drops the lines from the opens and the first commit, so only the conflict and its
		// resolution are compared.
		g.clear();
		int committed = commit("shared", here, "here");
		GooglePlaySnapshotManager.SnapshotCommitResult c = answer(GooglePlaySnapshotManager.SnapshotCommitResult.class);
		// The failed commit's conflict carries server data "there" and local data "here".
		// Resolving it with "both" is expected to succeed, and reopening the snapshot then reads
		// "both".
		int resolved = m.ResolveConflict(g.activity, c.conflict, "both".getBytes());
		answer(Object.class);

		assertEquals(asList("GooglePlaySnapshotManager.OnSnapshotCommitted(" + committed + ", SnapshotCommitResult{isSuccess=false, "
				+ "conflict=SnapshotConflict, conflictingServerData=there, conflictingLocalData=here})",
				"GooglePlaySnapshotManager.OnConflictResolved(" + resolved + ", ConflictResolutionResult{isSuccess=true, conflict=null, "
				+ "conflictingServerData=null, conflictingLocalData=null})"), g.lines("GooglePlaySnapshotManager."));
		assertEquals("both", new String(open("shared")));
	}
}
