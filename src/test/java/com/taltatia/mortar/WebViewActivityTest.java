package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
	private static final String PAGE = "https://ads.example/page";
	private static final String CLICK = "https://store.example/app";
	/**
	 * Kept so that destroy() can drive the rest of the lifecycle after a test's steps.
	 */
	private ActivityController<WebViewActivity> controller;
	private WebViewActivity page;
	private WebView view;
	private WebViewClient client;

	private void open(Intent intent)
	{
		EngineLog.take();
		controller = Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("urlData", PAGE).putExtra("urlClick", CLICK)).setup();
		page = controller.get();
		view = page.findViewById(R.id.ol_interstitial_webView);
		// The client the activity set, taken from the shadow so callbacks can be invoked by hand.
		client = shadowOf(view).getWebViewClient();
	}

	/** What the engine received, after the page is closed by the system. */
	private List<String> destroy()
	{
		// Runs pause, stop and destroy so the whole close path has run before the log is read.
		controller.pause().stop().destroy();
		return EngineLog.take();
	}

	/**
	 * A minimal error carrying only a code and a description, for the newer onReceivedError
	 * overload.
	 */
	private static WebResourceError error(int code)
	{
		return new WebResourceError()
		{
			public int getErrorCode()
			{
				return code;
			}

			public CharSequence getDescription()
			{
				return "failed";
			}
		};
	}

	/** A request for the page itself, or for one of its images. */
	private static WebResourceRequest request(boolean mainFrame)
	{
		// getUrl answers with the page URL, and every other method returns mainFrame boxed.
		// isForMainFrame therefore gives the flag, and only boolean methods besides getUrl may be
		// called on it.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
				(p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(PAGE) : mainFrame);
	}

	@Test
	public void loadsUrlDataAndOptionsTurnTheCacheOff()
	{
		open(new Intent());
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		// The default cache mode is not LOAD_NO_CACHE. Only the "options" extra set to 1 changes
		// it.
		assertNotEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
		open(new Intent().putExtra("options", 1));
		assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
	}

	@Test
	public void linksGoToTheEngineAndOpenOutsideOrClose()
	{
		open(new Intent());
		// True means the WebView does not load the link itself. "open" starts an ACTION_VIEW
		// intent for urlClick.
		assertTrue(client.shouldOverrideUrlLoading(view, "app://open"));
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(CLICK, outside.getDataString());
		// Back is ignored; the page stays open.
		page.onBackPressed();
		assertFalse(page.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(view, "app://close"));
		assertTrue(page.isFinishing());
		// Both links reach the engine in order, and a normal close reports Finished(0).
		assertEquals(List.of("WebViewActivity.WebViewActivity_HandleUrl(app://open)", "WebViewActivity.WebViewActivity_HandleUrl(app://close)",
				"WebViewActivity.WebViewActivity_Finished(0)"), destroy());
	}

	@Test
	public void pageLoadErrorsOtherThanMinusOneFinishWithCode1()
	{
		open(new Intent());
		// Code -1 is ignored by both the newer and the older error callback.
		client.onReceivedError(view, request(true), error(-1));
		client.onReceivedError(view, -1, "failed", PAGE);
		// An error on a sub-resource is ignored even with another code.
		client.onReceivedError(view, request(false), error(-2));
		assertFalse(page.isFinishing());
		// A main-frame error with code -2 finishes the page, reported as Finished(1).
		client.onReceivedError(view, request(true), error(-2));
		assertTrue(page.isFinishing());
		assertEquals(List.of("WebViewActivity.WebViewActivity_Finished(1)"), destroy());

		open(new Intent());
		// The older callback always concerns the page itself, so code -6 also finishes with code
		// 1.
		client.onReceivedError(view, -6, "failed", PAGE);
		assertTrue(page.isFinishing());
		assertEquals(List.of("WebViewActivity.WebViewActivity_Finished(1)"), destroy());
	}
}
