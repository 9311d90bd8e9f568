package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In's GoogleSignInResult (com.google.android.gms.auth.api.signin): the
 * outcome of the sign-in screen, a status and, on success, the account.
 */
public class GoogleSignInResult implements Result
{
    private final GoogleSignInAccount m_account;
    private final Status m_status;

    GoogleSignInResult(GoogleSignInAccount account, Status status)
    {
        m_account = account;
        m_status = status;
    }

    public boolean isSuccess()
    {
        return m_status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount()
    {
        return m_account;
    }

    @Override
    public Status getStatus()
    {
        return m_status;
    }
}
