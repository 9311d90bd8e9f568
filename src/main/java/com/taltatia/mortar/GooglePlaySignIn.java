/*
 * Wraps Google Sign-In for Play Games as a single shared instance. It builds one set of sign-in
 * options and reuses them for silent sign-in, interactive sign-in, sign-out and the permission
 * check. Every outcome is reported twice: first to an optional Java listener, then to a native
 * method called while holding the lock object from NativeGameLib.GetSyncObj(). Initialise must run
 * before GetInstance or the static OnActivityResult is used. The host activity must forward its
 * activity results to OnActivityResult, or the interactive flow never completes. Whenever an
 * account with the required permissions is obtained, the Games client is pointed at the main
 * layout view for its popups.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;

public class GooglePlaySignIn
{
    private static final String TAG = "GooglePlaySignIn";

    // The request code that will be used to start the signin popup view
    public static final int REQUEST_CODE_SIGNIN_MANUAL = 9001;

    // The request code that will be used to start the achievements view
    public static final int REQUEST_CODE_ACHIEVEMENTS = 9003;

    // The request code that will be used to start the leaderboard view
    public static final int REQUEST_CODE_LEADERBOARD = 9004;

    /**
     * Volatile so that the unlocked first check in Initialise sees a fully constructed instance
     * published by another thread. It stays null until Initialise runs, and GetInstance returns it
     * as is.
     */
    private static volatile GooglePlaySignIn m_instance = null;
    /**
     * Bound to the main looper. Posting with a zero delay defers notifications until the current
     * call has returned, so listeners never fire re-entrantly from inside SignIn or
     * SignInManually.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * May be null. Each notify method copies it to a local before the null check, so a concurrent
     * SetListener cannot cause a call on null.
     */
    private GooglePlaySignInListener m_listener = null;

    // Main layout view id, used to display popups on top of.
    private final int m_mainLayout;

    // Sign-in options
    private final GoogleSignInOptions m_signInOptions;

    //----------------------------------------------------------------------------------------------
    // Singleton initialisation
    //----------------------------------------------------------------------------------------------
    public static void Initialise(boolean enableDriveSnapshots, Activity activity, int mainLayout, int googleWebClientIdResId)
    {
        // Only the first call builds the instance. Later calls are ignored, including any
        // different snapshot flag, layout id or client id they pass.
        if (m_instance == null)
        {
            // Don't synchronise if already initialised
            synchronized (GooglePlaySignIn.class)
            {
                // Double check if didn't become initialised after getting sync lock
                if (m_instance == null)
                {
                    m_instance = new GooglePlaySignIn(enableDriveSnapshots, activity, mainLayout, googleWebClientIdResId);
                }
            }
        }
    }

    public static GooglePlaySignIn GetInstance()
    {
        return m_instance;
    }

    public static void OnActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Only the manual sign-in request code is routed on, so achievement and leaderboard
        // results pass through unhandled. The instance is used without a null check, so Initialise
        // must already have run.
        if (requestCode == REQUEST_CODE_SIGNIN_MANUAL)
        {
            GooglePlaySignIn.GetInstance().OnActivityResultInternal(activity, requestCode, resultCode, data);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------------------------------------------
    public interface GooglePlaySignInListener
    {
        /**
         * The three plain callbacks come from SignIn and the Manual ones from SignInManually and
         * OnActivityResult. Each "Started" call comes before its outcome, and all of them arrive
         * on the main thread.
         */
        void OnSignInStarted();
        void OnSignInSuccess();
        void OnSignInFailed();
        void OnManualSignInStarted();
        void OnManualSignInSuccess();
        void OnManualSignInFailed(boolean cancelled);
        void OnSignOutCompleted(boolean success);
    }

    /**
     * Can be replaced at any time. Passing null silences only the Java callbacks; the native
     * callbacks still fire.
     */
    public void SetListener(GooglePlaySignInListener listener)
    {
        m_listener = listener;
    }

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------
    
    /*
     * Returns whether the user is signed in.
     */
    public boolean IsSignedIn(Context context)
    {
        // True only when the cached account exists, carries a server auth code and grants every
        // scope in the built options.
        return HasPermissions(GetAccount(context));
    }

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------
    private GooglePlaySignIn(boolean enableDriveSnapshots, Activity activity, int mainLayout, int googleWebClientIdResId)
    {
        m_mainLayout = mainLayout;

        // Starts from the Games defaults, so the permission check always includes the Games
        // scopes.
        GoogleSignInOptions.Builder signinOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        if (enableDriveSnapshots)
        {
            // Once added, HasPermissions requires this scope, so an account without snapshot
            // access counts as signed out.
            signinOptionsBuilder.requestScopes(Games.SCOPE_GAMES_SNAPSHOTS);
        }
        String googleWebClientId = activity.getString(googleWebClientIdResId);
        // Requesting a server auth code is what makes getServerAuthCode non-null, and
        // HasPermissions depends on that.
        signinOptionsBuilder.requestServerAuthCode(googleWebClientId);
        m_signInOptions = signinOptionsBuilder.build();

        // An account cached from an earlier session gets its popup view set up here. No callbacks
        // run, because the listener cannot have been set yet during construction.
        GoogleSignInAccount signInAcc = GetAccount(activity);
        if (HasPermissions(signInAcc))
        {
            Log.d(TAG, "Signed in initially");
            SetViewForPopups(activity, signInAcc);
        }
    }

    public GoogleSignInAccount GetAccount(Context context)
    {
        // Returns null when no account is cached. Every caller passes the result through
        // HasPermissions, which treats null as not signed in.
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    /*
     * Called to initiate the Google Play sign-in flow. Tries to sign-in silently and notifies
     * of failure if that doesn't succeed.
     */
    public void SignIn(final Activity activity)
    {
        // Queued before any outcome. Both posts use a zero delay and the handler runs them in
        // order, so listeners always see Started first.
        m_handler.postDelayed(this::NotifySilentSignInStarted, 0);

        final GoogleSignInAccount signInAcc = GetAccount(activity);
        if (HasPermissions(signInAcc))
        {
            Log.d(TAG, "Already signed");

            // Finish asynchronously even though already signed in.
            m_handler.postDelayed(() -> {
                SetViewForPopups(activity, signInAcc);
                NotifySilentSignInSuccess();
            }, 0);
        }
        else
        {
            GoogleSignInClient client = GoogleSignIn.getClient(activity, m_signInOptions);
            // Registering the listener against the activity ties it to that activity's lifecycle.
            // If the activity stops before the task completes, no outcome is reported.
            client.silentSignIn().addOnCompleteListener(activity, task -> {
                if (task.isSuccessful())
                {
                    Log.d(TAG, "Successfully signed in silently");

                    // The signed in account is stored in the task's result.
                    GoogleSignInAccount signedInAccount = task.getResult();
                    // A successful task with a null account still reports success, but the popup
                    // view is left unset.
                    if (signedInAccount != null)
                    {
                        SetViewForPopups(activity, signedInAccount);
                    }
                    NotifySilentSignInSuccess();
                }
                else
                {
                    Log.d(TAG, "Failed to sign-in silently");
                    NotifySilentSignInFailure();
                }
            });
        }
    }

    /*
     * Checks if account has all the required permissions.
     */
    public boolean HasPermissions(GoogleSignInAccount account)
    {
        // Need the serverAuthCode to ensure that we've actually signed in.
        return account != null && account.getServerAuthCode() != null && GoogleSignIn.hasPermissions(account, m_signInOptions.getScopeArray());
    }

    /*
     * Launches Google Play Sign-in popup view.
     */
    public void SignInManually(Activity activity)
    {
        // Only the Started notification happens here. The outcome arrives later through
        // OnActivityResult, matched by REQUEST_CODE_SIGNIN_MANUAL.
        m_handler.postDelayed(this::NotifyManualSignInStarted, 0);

        GoogleSignInClient client = GoogleSignIn.getClient(activity, m_signInOptions);
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGNIN_MANUAL);
    }

    /*
     * Signs-out from Google Play.
     */
    public void SignOut(final Activity activity)
    {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, m_signInOptions);
        // The task's success flag is passed unchanged to both the Java and the native callback.
        // The popup view set earlier is left as it was.
        signInClient.signOut().addOnCompleteListener(task -> NotifySignOutCompleted(task.isSuccessful()));
    }

    private void OnActivityResultInternal(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // The result can be null. That case falls through to the failure branch.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        // All three conditions must hold. For example, a successful result that arrives with
        // RESULT_CANCELED is still reported as a cancelled failure.
        if (result != null && result.isSuccess() && resultCode != Activity.RESULT_CANCELED)
        {
            GoogleSignInAccount signInAcc = result.getSignInAccount();
            if (signInAcc != null)
            {
                SetViewForPopups(activity, signInAcc);
            }
            Log.d(TAG, "Signed in manually.");

            NotifyManualSignInSuccess();
        }
        else
        {
            LogManualSignInFailure(result);

            // Cancellation depends only on the result code. For example, a null result with
            // RESULT_OK is reported as a failure with cancelled set to false.
            boolean isCancelled = (resultCode == Activity.RESULT_CANCELED);
            NotifyManualSignInFailure(isCancelled);
        }
    }

    private void SetViewForPopups(Activity activity, GoogleSignInAccount acc)
    {
        // The layout id is looked up in whichever activity was passed in. If that activity lacks
        // the view, popups are silently left unconfigured.
        View mainView = activity.findViewById(m_mainLayout);
        if(mainView != null)
        {
            Games.getGamesClient(activity, acc).setViewForPopups(mainView);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Callback notification
    //----------------------------------------------------------------------------------------------
    private void NotifySilentSignInStarted()
    {
        // The listener is notified before the native side. An exception thrown by the listener
        // skips the native call.
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnSignInStarted();
        }

        // Holding this lock serialises the native callback with any other code that synchronises
        // on the same object.
        synchronized (NativeGameLib.GetSyncObj())
        {
            OnSignInStarted();
        }
    }

    private void NotifySilentSignInSuccess()
    {
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnSignInSuccess();
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            OnSignInSuccess();
        }
    }

    private void NotifySilentSignInFailure()
    {
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnSignInFailed();
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            OnSignInFailed();
        }
    }

    /**
     * Implemented in the native library and invoked only from the notify methods, each time under
     * the NativeGameLib lock.
     */
    private native void OnSignInStarted();
    private native void OnSignInSuccess();
    private native void OnSignInFailed();

    private void NotifyManualSignInStarted()
    {
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnManualSignInStarted();
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            OnManualSignInStarted();
        }
    }

    private void NotifyManualSignInSuccess()
    {
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnManualSignInSuccess();
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            OnManualSignInSuccess();
        }
    }

    private void NotifyManualSignInFailure(boolean isCancelled)
    {
        // The cancelled flag travels unchanged to both targets, so both sides can tell a user
        // cancel apart from an error.
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnManualSignInFailed(isCancelled);
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            OnManualSignInFailed(isCancelled);
        }
    }

    private native void OnManualSignInStarted();
    private native void OnManualSignInSuccess();
    private native void OnManualSignInFailed(boolean isCancelled);

    private void NotifySignOutCompleted(boolean success)
    {
        // Reached from the signOut task's listener. Unlike the sign-in paths, this notification is
        // not posted through the handler.
        GooglePlaySignInListener listener = m_listener;
        if(listener != null)
        {
            listener.OnSignOutCompleted(success);
        }

        synchronized (NativeGameLib.GetSyncObj())
        {
            OnSignOutCompleted(success);
        }
    }

    private native void OnSignOutCompleted(boolean success);

    //----------------------------------------------------------------------------------------------
    // Logging
    //----------------------------------------------------------------------------------------------
    private void LogManualSignInFailure(GoogleSignInResult result)
    {
        if (result == null)
        {
            Log.d(TAG, "Failed to sign in, result is null");
        }
        else
        {
            // A null or empty status message is logged as "<empty>", so the status code is always
            // printed.
            String msg = result.getStatus().getStatusMessage();
            Log.d(TAG, "Failed to sign in, code = " + result.getStatus().getStatusCode() + ", message: "
                    + (msg == null || msg.isEmpty() ? "<empty>" : msg));
        }
    }
}
