package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Games' PlayersClient (com.google.android.gms.games): each account is one
 * player, whose random id is made on first use and kept.
 */
public class PlayersClient
{
    /**
     * Player ids by account id. Used on the main looper only.
     */
    private static final Map<String, String> s_playerIds = new HashMap<>();

    private final String m_accountId;

    PlayersClient(GoogleSignInAccount account)
    {
        m_accountId = account.getId();
    }

    public Task<Player> getCurrentPlayer()
    {
        return Games.answer(0, () -> {
            String playerId = s_playerIds.computeIfAbsent(m_accountId, key -> UUID.randomUUID().toString());
            return () -> playerId;
        });
    }
}
