package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin): the
 * signed-in account of this process, kept in memory. There is none until one signs in through the
 * sign-in screen (see GoogleSignInApi), and sign-out forgets it.
 */
public final class GoogleSignIn
{
    /**
     * The signed-in account, or null.
     */
    static volatile GoogleSignInAccount s_account = null;
    /**
     * The options of the last sign-in intent, until the screen's result is read.
     */
    static volatile GoogleSignInOptions s_request = null;

    private GoogleSignIn()
    {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return s_account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    /**
     * True when the account was granted every one of the scopes.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /**
     * The account the sign-in screen grants to the user it names: its id is derived from the name
     * (so the same name is the same account, with the same games data), its display name is the
     * name, its granted scopes are those the options asked for, and it carries a fresh server auth
     * code when the options asked for one. GoogleSignInAccount is the real class; it is built
     * through its public JSON reader zab, whose keys (id, displayName, obfuscatedIdentifier,
     * expirationTime in seconds, grantedScopes as scope URIs, serverAuthCode) were read from the
     * library with javap.
     */
    static GoogleSignInAccount newAccount(String name, GoogleSignInOptions options)
    {
        String id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        try
        {
            JSONArray scopes = new JSONArray();
            for (Scope scope : options.getScopeArray())
            {
                scopes.put(scope.getScopeUri());
            }

            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("displayName", name);
            json.put("obfuscatedIdentifier", id);
            json.put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            json.put("grantedScopes", scopes);
            if (options.isServerAuthCodeRequested())
            {
                json.put("serverAuthCode", UUID.randomUUID().toString());
            }
            return GoogleSignInAccount.zab(json.toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
