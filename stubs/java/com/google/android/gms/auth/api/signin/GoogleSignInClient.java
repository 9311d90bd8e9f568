package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin):
 * signs in with some options. Its tasks complete on the main looper, after the call that made
 * them.
 */
public class GoogleSignInClient
{
    private final GoogleSignInOptions m_options;

    GoogleSignInClient(GoogleSignInOptions options)
    {
        m_options = options;
    }

    /**
     * Succeeds with the account signed in before, if it was granted every scope of the options;
     * fails with SIGN_IN_REQUIRED otherwise.
     */
    public Task<GoogleSignInAccount> silentSignIn()
    {
        return later(() -> {
            GoogleSignInAccount account = GoogleSignIn.s_account;
            if (!GoogleSignIn.hasPermissions(account, m_options.getScopeArray()))
            {
                throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
            }
            return account;
        });
    }

    /**
     * The intent of the sign-in screen, which will grant what these options ask for.
     */
    public Intent getSignInIntent()
    {
        GoogleSignIn.s_request = m_options;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut()
    {
        return later(() -> {
            GoogleSignIn.s_account = null;
            return null;
        });
    }

    private static <T> Task<T> later(Callable<T> work)
    {
        return Tasks.call(new Handler(Looper.getMainLooper())::post, work);
    }
}
