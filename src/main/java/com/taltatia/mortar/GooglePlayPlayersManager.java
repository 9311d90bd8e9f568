/*
 * Fetches the signed-in Play Games player's id for native code. LoadCurrentPlayer returns a
 * request id straight away and later calls the native OnLoadedCurrentPlayer with that id and a
 * LoadCurrentPlayerResult, while holding NativeGameLib's sync object. Initialise must run before
 * GetInstance returns an instance.
 */
package com.taltatia.mortar;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public class GooglePlayPlayersManager
{
    public static class LoadCurrentPlayerResult
    {
        /**
         * On failure id stays empty and isSuccessful stays false; both are set together only when
         * a player is returned.
         */
        public boolean isSuccessful = false;
        public String id = "";
    }

    private static GooglePlayPlayersManager m_instance;

    private AtomicInteger m_uniqueId = new AtomicInteger(0);

    public static void Initialise()
    {
        // Double-checked so that concurrent callers create a single instance.
        if(m_instance == null)
        {
            synchronized (GooglePlayPlayersManager.class)
            {
                if (m_instance == null)
                {
                    m_instance = new GooglePlayPlayersManager();
                }
            }
        }
    }

    public static GooglePlayPlayersManager GetInstance()
    {
        return m_instance;
    }

    private GooglePlayPlayersManager()
    {

    }

    private static PlayersClient GetClient(Activity activity)
    {
        GoogleSignInAccount account = GooglePlaySignIn.GetInstance().GetAccount(activity);
        if (account == null)
        {
            return null;
        }

        return Games.getPlayersClient(activity, account);
    }

    public int LoadCurrentPlayer(Activity activity)
    {
        // Incremented atomically, starting at 0, so concurrent callers never share an id.
        final int requestId = m_uniqueId.getAndAdd(1);

        PlayersClient client = GetClient(activity);
        if (client == null)
        {
            // With no signed-in account, a failed result is still delivered through a callable
            // that Tasks.call runs on the main thread, so the native side hears back about every
            // request id.
            Tasks.call(() -> {
                LoadCurrentPlayerResult result = new LoadCurrentPlayerResult();
                result.isSuccessful = false;
                synchronized (NativeGameLib.GetSyncObj())
                {
                    OnLoadedCurrentPlayer(requestId, result);
                }
                return null;
            });
        }
        else
        {
            Task<Player> task = client.getCurrentPlayer();
            task.addOnCompleteListener(t -> {
                LoadCurrentPlayerResult result = new LoadCurrentPlayerResult();

                if (t.isSuccessful())
                {
                    Player player = t.getResult();
                    if (player != null)
                    {
                        result.isSuccessful = true;
                        result.id = player.getPlayerId();
                    }
                }

                // Takes the same shared lock as the other native callbacks so they do not overlap.
                synchronized (NativeGameLib.GetSyncObj())
                {
                    OnLoadedCurrentPlayer(requestId, result);
                }
            });
        }

        return requestId;
    }

    private native static void OnLoadedCurrentPlayer(int requestId, LoadCurrentPlayerResult result);
}
