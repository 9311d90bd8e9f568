package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play Games' Games entry point (com.google.android.gms.games): hands out the clients
 * of a signed-in account. The games server is played by these clients, which keep each account's
 * data in memory and do all their work on the main looper, so their tasks complete there, never
 * inside the call that made them.
 */
public final class Games
{
    public static final Scope SCOPE_GAMES_SNAPSHOTS = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Games()
    {
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account)
    {
        return new GamesClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        return new AchievementsClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
    {
        return new LeaderboardsClient(account);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return new PlayersClient(account);
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account)
    {
        return new SnapshotsClient(account);
    }

    /**
     * Runs the work on the main looper after delayMillis; the task gets its result, or fails with
     * what it threw.
     */
    static <T> Task<T> answer(long delayMillis, Callable<T> work)
    {
        return Tasks.call(runnable -> new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis), work);
    }

    /**
     * Runs work that has no task on the main looper.
     */
    static void post(Runnable work)
    {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
