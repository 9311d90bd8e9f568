package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Stand-in for Google Sign-In's Auth entry point (com.google.android.gms.auth.api): holds the
 * GoogleSignInApi that reads the sign-in screen's result.
 */
public final class Auth
{
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth()
    {
    }
}
