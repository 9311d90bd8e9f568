package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In's GoogleSignInApi (com.google.android.gms.auth.api.signin): turns
 * the result of the sign-in screen into a GoogleSignInResult. The screen itself is absent: whoever
 * plays it answers the intent of GoogleSignInClient.getSignInIntent with RESULT_OK and data naming
 * the chosen account in the extra AccountManager.KEY_ACCOUNT_NAME ("authAccount"), or cancels.
 * The named account is then granted what that intent's options asked for and becomes the
 * signed-in account (the screen would have stored it).
 */
public class GoogleSignInApi
{
    /**
     * Null without data. Without a named account, or without a sign-in intent asked for since the
     * last result, the result is a cancelled one.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data)
    {
        if (data == null)
        {
            return null;
        }

        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        GoogleSignInOptions request = GoogleSignIn.s_request;
        GoogleSignIn.s_request = null;
        if (name == null || request == null)
        {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }

        GoogleSignInAccount account = GoogleSignIn.newAccount(name, request);
        GoogleSignIn.s_account = account;
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
