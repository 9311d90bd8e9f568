/*
 * Sends a fire-and-forget HTTP request from a background IntentService and ignores the response
 * body. setActivity must be called first; without an activity, BeginRequest only logs and returns.
 * BeginRequest puts the URL in an intent extra and starts the service. onHandleIntent then opens a
 * connection, gets the input stream to send the request, and disconnects.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BackgroundWebRequest extends IntentService {
	private static final String TAG = "com.taltatia.bricknet.BackgroundWebRequest";
	private static Activity s_activity;

	public BackgroundWebRequest() {
		super(BackgroundWebRequest.class.getName());
	}

	public static void setActivity(Activity activity) {
		s_activity = activity;
	}

	public static void BeginRequest(String url) {
		if (s_activity == null) {
			Log.d(TAG, "activity is null");
			return;
		}

		Log.d(TAG, "BeginRequest");

		Intent intent = new Intent(s_activity, BackgroundWebRequest.class);
		intent.putExtra("url", url);
		s_activity.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		String url = workIntent.getStringExtra("url");

		Log.d(TAG, "HandleIntent " + url);

		HttpURLConnection conn = null;
		// Any failure, such as a malformed URL or a network error, is only logged.
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			@SuppressWarnings("unused")
			BufferedInputStream in = new BufferedInputStream(
					conn.getInputStream());
		} catch (Exception exception) {
			Log.d(TAG, exception.getMessage());
		}
		if (conn != null)
			conn.disconnect();
	}
}
