/*
 * Shows a page full-screen in a WebView and passes each navigation it attempts to native code.
 * onCreate loads the "urlData" extra, and every URL the page tries to open goes to
 * WebViewActivity_HandleUrl; URLs containing "open" send the "urlClick" extra to an external
 * viewer, and ones containing "close" finish. A main-page load error sets m_errorCode and
 * finishes, and onDestroy reports that code through WebViewActivity_Finished. sActivity holds the
 * live instance from onCreate until onDestroy.
 */
package com.taltatia.mortar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is showing.
     */
    public static WebViewActivity sActivity = null;
    private WebView myWebView;
    /**
     * 0 for a normal close, 1 after a load error; WebViewActivity_Finished reports it from
     * onDestroy.
     */
    int m_errorCode = 0;

    public static native void WebViewActivity_HandleUrl(String Url);

    public static native void WebViewActivity_Finished(int errorCode);

    /**
     * Returns false, and records the exception in Crashlytics, when no installed app can handle
     * the view intent.
     */
    public boolean showWebHtml(String url) {
        // Bring up an external application for the user to view the url
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Empty, so back does nothing; the page can only be left through a "close" URL, a load error
     * or the system ending the activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        Log.i("taltatia.Mortar", "jdoe webview onPause");
        myWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("taltatia.Mortar", "jdoe webview onResume");
        super.onResume();
        myWebView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("taltatia.Mortar", "jdoe webview onSaveInstanceState");
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("taltatia.Mortar", "jdoe webview onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        myWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("taltatia.Mortar", "jdoe webview onCreate");

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.ol_webview_fragment);

        myWebView = (WebView) findViewById(R.id.ol_interstitial_webView);

        sActivity = this;

        final Intent intent = getIntent();
        // Any positive value turns off the WebView cache, so the page is fetched fresh; 0 or a
        // missing extra leaves caching at the default.
        int options = intent.getIntExtra("options", 0);

        WebSettings webSettings = myWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (options > 0)
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        final String urlClick = intent.getStringExtra("urlClick");
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.setBackground(null);

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.i("taltatia.Mortar",
                        "jdoe webview onReceivedHttpError " + errorResponse.getReasonPhrase());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.i("taltatia.Mortar",
                        "jdoe webview onReceivedError deprecated " + description + " code " +
                                errorCode);
                if (errorCode != ERROR_UNKNOWN) {
                    // error code -1 is ignored; any other error closes the webview
                    m_errorCode = 1;
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // This overload also reports subresource failures; only the main page's failure
                // closes the page.
                super.onReceivedError(view, request, error);

                Log.i("taltatia.Mortar",
                        "jdoe webview onReceivedError " + error.getDescription() + " code " +
                                error.getErrorCode());

                // For the main page, -1 leaves it open; any other code marks an error and closes.
                if (request.isForMainFrame() && error.getErrorCode() != ERROR_UNKNOWN) {
                    // error code -1 is ignored; any other error closes the webview
                    m_errorCode = 1;
                    finish();
                }
            }

            // Returning true for every URL means the WebView never loads a link itself; native
            // code and the two substring checks handle each one.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewActivity_HandleUrl(url);
                // Plain substring checks, tested in this order, so a URL containing both "open"
                // and "close" only opens urlClick. The result of showWebHtml is ignored.
                if (url.contains("open")) {
                    showWebHtml(urlClick);
                } else if (url.contains("close")) {
                    finish();
                }
                return true;
            }
        });

        final String urlData = intent.getStringExtra("urlData");
        myWebView.loadUrl(urlData);
    }

    @Override
    protected void onDestroy() {
        // Native code is told how the page ended before the WebView is destroyed and the static
        // reference is cleared.
        super.onDestroy();

        WebViewActivity_Finished(m_errorCode);
        myWebView.destroy();
        myWebView = null;
        sActivity = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again on each focus gain, so they come back after another
        // window, such as the external viewer, has had focus.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
