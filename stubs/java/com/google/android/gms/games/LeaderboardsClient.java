package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' LeaderboardsClient (com.google.android.gms.games): keeps each account's
 * best score on each leaderboard. Every leaderboard ranks higher scores first and has one all-time
 * public list, whatever time span and collection are asked for. Equal scores share a rank.
 */
public class LeaderboardsClient
{
    /**
     * Best scores by leaderboard id, then by account id. Used on the main looper only.
     */
    private static final Map<String, Map<String, Long>> s_bestScores = new HashMap<>();

    private final String m_accountId;
    private final String m_displayName;

    LeaderboardsClient(GoogleSignInAccount account)
    {
        m_accountId = account.getId();
        m_displayName = account.getDisplayName();
    }

    /**
     * The score is kept only if it beats the account's best. The tag is not kept.
     */
    public void submitScore(String leaderboardId, long score, String scoreTag)
    {
        Games.post(() -> board(leaderboardId).merge(m_accountId, score, Math::max));
    }

    /**
     * The data is null if the account has no score on the leaderboard.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection)
    {
        return Games.answer(0, () -> {
            Map<String, Long> board = board(leaderboardId);
            Long best = board.get(m_accountId);
            if (best == null)
            {
                return new AnnotatedData<>(null);
            }

            long rank = 1 + board.values().stream().filter(other -> other > best).count();
            return new AnnotatedData<>(new Score(rank, best, m_displayName));
        });
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Games.answer(0, () -> new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId)
    {
        return Games.answer(0, () -> new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId));
    }

    private static Map<String, Long> board(String leaderboardId)
    {
        return s_bestScores.computeIfAbsent(leaderboardId, key -> new HashMap<>());
    }

    private static final class Score implements LeaderboardScore
    {
        private final long m_rank;
        private final long m_rawScore;
        private final String m_holderName;

        Score(long rank, long rawScore, String holderName)
        {
            m_rank = rank;
            m_rawScore = rawScore;
            m_holderName = holderName;
        }

        @Override
        public long getRank()
        {
            return m_rank;
        }

        @Override
        public String getDisplayScore()
        {
            return Long.toString(m_rawScore);
        }

        @Override
        public long getRawScore()
        {
            return m_rawScore;
        }

        @Override
        public String getScoreHolderDisplayName()
        {
            return m_holderName;
        }
    }
}
