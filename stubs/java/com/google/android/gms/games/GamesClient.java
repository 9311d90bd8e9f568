package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games' GamesClient (com.google.android.gms.games). There are no popups to
 * show, so the view they would be shown on is only acknowledged.
 */
public class GamesClient
{
    GamesClient()
    {
    }

    public Task<Void> setViewForPopups(View view)
    {
        return Games.answer(0, () -> null);
    }
}
