/*
 * Exercises the achievements, leaderboards and players managers against Google Play Games and
 * checks the callback lines each request logs. Each test starts a harness through the sign-in
 * test's start helper, initialises one manager and signs a named account in through the simulated
 * sign-in screen. It then fires requests that return integer ids and idles the main looper so the
 * results arrive. Finally it compares the lines logged under that manager's prefix, with each
 * request's id embedded in its expected line to tie the result to its call.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.GooglePlaySignInTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest
{
	@Test
	public void achievementsLoadAsSteps()
	{
		GameHarness g = start();
		GooglePlayAchievementsManager.Initialise();
		GooglePlayAchievementsManager m = GooglePlayAchievementsManager.GetInstance();
		// Signing out first makes the first Load run with no account, so it is expected to report
		// an unsuccessful, empty result.
		GooglePlaySignIn.GetInstance().SignOut(g.activity);
		GameHarness.idle();
		int failed = m.Load(g.activity, false);
		signIn(g, "Achiever");
		m.Unlock(g.activity, "won");
		m.Increment(g.activity, "runs", 2);
		m.SetSteps(g.activity, "laps", 4);
		// The expected line records "won" at 1 of 1 steps, "runs" at 2 of 10 after an increment of
		// 2, and "laps" at 4 of 10 after setting 4.
		int loaded = m.Load(g.activity, true);
		GameHarness.idle();

		String done = "GooglePlayAchievementsManager.OnLoadCompleted(";
		assertEquals(asList(done + failed + ", LoadResult{isSuccessful=false, achievements=[]})",
				done + loaded + ", LoadResult{isSuccessful=true, achievements=[Achievement{id=won, currentSteps=1, totalSteps=1}, "
						+ "Achievement{id=runs, currentSteps=2, totalSteps=10}, Achievement{id=laps, currentSteps=4, totalSteps=10}]})"),
				g.lines("GooglePlayAchievementsManager."));
	}

	@Test
	public void submittedScoreLoadsWithItsRank()
	{
		GameHarness g = start();
		GooglePlayLeaderboardsManager.Initialise();
		GooglePlayLeaderboardsManager m = GooglePlayLeaderboardsManager.GetInstance();
		signIn(g, "Leader");
		m.SubmitScore(g.activity, "best", 500, "");
		// A second account submits 120 and then 90 to the same board. The expected result keeps
		// 120 at rank 2 behind Leader's 500, so the later, lower score does not replace it.
		signIn(g, "Runner");
		m.SubmitScore(g.activity, "best", 120, "");
		m.SubmitScore(g.activity, "best", 90, "");
		int loaded = m.LoadCurrentPlayerLeaderboardScore(g.activity, "best", 2, 0);
		// A board that nothing was submitted to is expected to fail, with an empty name, an empty
		// display score and zero rank.
		int none = m.LoadCurrentPlayerLeaderboardScore(g.activity, "other", 2, 0);
		GameHarness.idle();

		String done = "GooglePlayLeaderboardsManager.OnLoadedScore(";
		assertEquals(asList(done + loaded + ", LoadScoreResult{isSuccessful=true, holderName=Runner, displayScore=120, rank=2, rawScore=120})",
				done + none + ", LoadScoreResult{isSuccessful=false, holderName=, displayScore=, rank=0, rawScore=0})"),
				g.lines("GooglePlayLeaderboardsManager."));
	}

	@Test
	public void currentPlayerIdIsReported()
	{
		GameHarness g = start();
		GooglePlayPlayersManager.Initialise();
		signIn(g, "Ann");
		int id = GooglePlayPlayersManager.GetInstance().LoadCurrentPlayer(g.activity);
		// The expected id is read through the same players client and account, so no player id is
		// hard-coded.
		Task<Player> player = Games.getPlayersClient(g.activity, GooglePlaySignIn.GetInstance().GetAccount(g.activity)).getCurrentPlayer();
		GameHarness.idle();

		assertEquals(asList("GooglePlayPlayersManager.OnLoadedCurrentPlayer(" + id + ", LoadCurrentPlayerResult{isSuccessful=true, id="
				+ player.getResult().getPlayerId() + "})"), g.lines("GooglePlayPlayersManager."));
	}
}
