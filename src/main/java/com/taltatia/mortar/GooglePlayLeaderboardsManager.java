/*
 * Gives the native game library access to Play Games leaderboards through a single instance that
 * builds a client on each call; when GooglePlaySignIn returns no account, the call is skipped.
 * LoadCurrentPlayerLeaderboardScore returns a request id at once and later passes a
 * LoadScoreResult to the native OnLoadedScore under NativeGameLib's sync object. Submitting scores
 * and showing leaderboards are fire-and-forget.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public class GooglePlayLeaderboardsManager
{
	/**
	 * The defaults double as the failure value: on any failure, native code gets isSuccessful
	 * false, empty strings, and zero rank and score.
	 */
	public static class LoadScoreResult
	{
		public boolean isSuccessful = false;
		public String holderName = "";
		public String displayScore = "";
		public long rank = 0;
		public long rawScore = 0;
	}

	private static GooglePlayLeaderboardsManager m_instance;

	private AtomicInteger m_uniqueId = new AtomicInteger(0);

	public static void Initialise()
	{
		if(m_instance == null)
		{
			synchronized (GooglePlayLeaderboardsManager.class)
			{
				if (m_instance == null)
				{
					m_instance = new GooglePlayLeaderboardsManager();
				}
			}
		}
	}

	public static GooglePlayLeaderboardsManager GetInstance()
	{
		return m_instance;
	}

	private GooglePlayLeaderboardsManager()
	{

	}

	private static LeaderboardsClient GetClient(Activity activity)
	{
		GoogleSignInAccount account = GooglePlaySignIn.GetInstance().GetAccount(activity);
		if (account == null)
		{
			return null;
		}

		return Games.getLeaderboardsClient(activity, account);
	}

	public void SubmitScore(Activity activity, String leaderboardId, long score, String scoreTag)
	{
		LeaderboardsClient client = GetClient(activity);
		if (client == null)
		{
			return;
		}

		// Not awaited; no result reaches the caller.
		client.submitScore(leaderboardId, score, scoreTag);
	}

	public int LoadCurrentPlayerLeaderboardScore(Activity activity, String leaderboardId, int timeSpan, int collection)
	{
		// Ids count up from 0 and are taken before the account check, so the not-signed-in path
		// can still answer.
		final int requestId = m_uniqueId.getAndAdd(1);

		LeaderboardsClient client = GetClient(activity);
		if (client == null)
		{
			// Tasks.call runs this on the main thread, so even a missing account is reported
			// through the callback later and not during this call.
			Tasks.call(() -> {
				LoadScoreResult result = new LoadScoreResult();
				result.isSuccessful = false;
				synchronized (NativeGameLib.GetSyncObj())
				{
					OnLoadedScore(requestId, result);
				}
				return null;
			});
		}
		else
		{
			// timeSpan and collection are passed to the client unchanged.
			Task<AnnotatedData<LeaderboardScore>> task = client.loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection);

			task.addOnCompleteListener(t -> {
				LoadScoreResult result = new LoadScoreResult();

				if (t.isSuccessful())
				{
					AnnotatedData<LeaderboardScore> scoreAnnotated = t.getResult();
					if (scoreAnnotated != null)
					{
						LeaderboardScore score = scoreAnnotated.get();
						if (score != null)
						{
							// Success is set only when a score came back, so a player with no
							// score on this board reads as a failed load even though the task
							// succeeded.
							result.isSuccessful = true;
							result.rank = score.getRank();
							result.displayScore = score.getDisplayScore();
							result.rawScore = score.getRawScore();
							result.holderName = score.getScoreHolderDisplayName();
						}
					}
				}

				synchronized (NativeGameLib.GetSyncObj())
				{
					OnLoadedScore(requestId, result);
				}
			});
		}

		return requestId;
	}

	public void ShowLeaderboards(Activity activity, String leaderboardId)
	{
		LeaderboardsClient client = GetClient(activity);
		if (client == null)
		{
			return;
		}

		Task<Intent> task;

		// An empty id opens the list of all leaderboards instead of a single board.
		if (leaderboardId.isEmpty())
		{
			task = client.getAllLeaderboardsIntent();
		}
		else
		{
			task = client.getLeaderboardIntent(leaderboardId);
		}

		task.addOnSuccessListener(intent -> activity.startActivityForResult(intent, GooglePlaySignIn.REQUEST_CODE_LEADERBOARD));
	}

	private native static void OnLoadedScore(int requestId, LoadScoreResult result);
}
