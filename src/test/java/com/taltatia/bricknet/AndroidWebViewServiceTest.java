/*
 * Robolectric tests of AndroidWebViewService and its sessions, which are placed in the game view's
 * parent layout. They cover stacking by type and priority, a session created from another thread
 * during a reorder, layout and loading, URL cancelling, and close and back buttons reaching the
 * engine. They also cover touch blocking and JavaScript interfaces. Each session is created with a
 * type, a name, a priority and a pointer value, and that pointer comes back in its engine lines.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.taltatia.mortar.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewServiceTest
{
	private GameHarness game = GameHarness.launch();
	/**
	 * The layout that holds the game surface; shown sessions are added to it as siblings of that
	 * surface.
	 */
	private ViewGroup root = (ViewGroup)game.view.getSurfaceView().getParent();

	private static AndroidWebViewSession create(int type, int priority, int ptr)
	{
		return (AndroidWebViewSession)AndroidWebViewService.CreateSession(type, "s" + ptr, priority, ptr);
	}

	/**
	 * Initialises the service and creates a base session with pointer 7, then idles so that work
	 * posted to the main looper has run.
	 */
	private static AndroidWebViewSession base()
	{
		AndroidWebViewService.Initialise();
		AndroidWebViewSession s = create(0, 0, 7);
		GameHarness.idle();
		return s;
	}

	private static boolean back(WebView web)
	{
		// WebView hands keys to its engine, which calls the key listener; Robolectric has none.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void sessionsAreStackedBaseByPriorityThenModalThenOverlay()
	{
		AndroidWebViewService.Initialise();
		AndroidWebViewSession b5 = create(0, 5, 1), b1 = create(0, 1, 2), modal = create(1, 0, 3), overlay = create(2, 0, 4);
		// A second type-1 session is refused with null while the first one exists.
		assertNull(create(1, 0, 5));
		// The sessions are shown in the reverse of the expected order, so the reorder alone has to
		// produce the order checked below.
		for (AndroidWebViewSession s : Arrays.asList(overlay, modal, b5, b1))
			s.Show();
		GameHarness.idle();
		AndroidWebViewService.ReorderWebViews();
		// The game surface is at the bottom, then base sessions by rising priority (1 before 5),
		// then the modal session, with the overlay on top.
		assertEquals(Arrays.asList(game.view.getSurfaceView(), b1, b5, modal, overlay),
				Arrays.asList(root.getChildAt(0), root.getChildAt(1), root.getChildAt(2), root.getChildAt(3), root.getChildAt(4)));
	}

	@Test
	public void aSessionCreatedOffTheUiThreadWaitsForAReorderInProgress() throws Exception
	{
		AndroidWebViewService.Initialise();
		create(0, 1, 1);
		// while the reorder walks the base sessions, another thread creates one
		Thread[] other = new Thread[1];
		// The layout's bringChildToFront starts a thread that creates a session mid-reorder and
		// waits up to 300 ms for it. The test passes when both finish, so the create waits for the
		// reorder to end instead of changing the list under it.
		AndroidWebViewService.setFrameLayout(new FrameLayout(game.activity)
		{
			@Override
			public void bringChildToFront(View child)
			{
				if (other[0] == null)
				{
					other[0] = new Thread(() -> create(0, 2, 2));
					other[0].start();
					try
					{
						other[0].join(300);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		});
		AndroidWebViewService.ReorderWebViews();
		other[0].join();
	}

	@Test
	public void showPlacesTheSessionOverTheGameAndLoads()
	{
		AndroidWebViewSession s = base();
		WebView web = s.GetWebView();
		s.SetSize(100, 50);
		s.SetPosition(10, 20);
		s.Show();
		GameHarness.idle();
		assertSame(root, s.getParent());
		// The session fills the root, while the web view inside it takes the given size, with the
		// position applied as margins.
		assertEquals(Arrays.asList(root.getWidth(), root.getHeight()), Arrays.asList(s.getWidth(), s.getHeight()));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)web.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		s.ShowCloseButton(0, 0, 20, 20, "close");
		s.ShowCloseButton(5, 6, 20, 20, "close");
		// Showing the close button twice keeps a single button, moved to the newer position.
		assertEquals(2, s.getChildCount());
		assertEquals(5, ((FrameLayout.LayoutParams)s.getChildAt(1).getLayoutParams()).leftMargin);
		s.HideCloseButton();
		s.SetPosition(30, 40);
		// Hiding removes the button, and later moves still update the web view's margins.
		assertEquals(Arrays.asList(1, 30), Arrays.asList(s.getChildCount(), lp.leftMargin));
		s.SetURL("http://a.test/page");
		GameHarness.idle();
		assertEquals("http://a.test/page", shadowOf(web).getLastLoadedUrl());
		s.LoadHTML("<p>hi</p>");
		GameHarness.idle();
		assertEquals("<p>hi</p>", shadowOf(web).getLastLoadData().data);
	}

	@Test
	public void navigationsPagesCloseAndBackReachTheEngine()
	{
		AndroidWebViewSession s = base();
		WebView web = s.GetWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		s.AddURLToCancelLoad("http://a.test/stop");
		s.AddURLToCancelLoad("http://b.test/*");
		game.clear();
		// Every URL checked is reported to the engine as changed, whether it is cancelled or not,
		// as the expected lines show.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://a.test/stop"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://b.test/x"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://a.test/go"));
		s.RemoveURLToCancelLoad("http://a.test/stop");
		s.RemoveURLToCancelLoad("http://b.test/*");
		assertFalse(client.shouldOverrideUrlLoading(web, "http://a.test/stop"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://b.test/x"));
		client.onPageFinished(web, "http://a.test/go");

		s.ShowCloseButton(0, 0, 20, 20, "close");
		GameHarness.idle();
		s.getChildAt(1).performClick();

		s.SetInterceptBackButton(true);
		// Intercepting back has no effect until the session is shown.
		assertFalse(back(web));
		s.Show();
		GameHarness.idle();
		assertTrue(back(web));
		s.SetInterceptBackButton(false);
		assertFalse(back(web));
		// The second pair of URL changes comes from the checks after removal. The close click and
		// the back press on the shown session add one line each; the other two back presses add
		// none.
		assertEquals(Arrays.asList("AndroidWebViewSession.OnURLChangedNative(http://a.test/stop, 7)",
				"AndroidWebViewSession.OnURLChangedNative(http://b.test/x, 7)",
				"AndroidWebViewSession.OnURLChangedNative(http://a.test/go, 7)",
				"AndroidWebViewSession.OnURLChangedNative(http://a.test/stop, 7)",
				"AndroidWebViewSession.OnURLChangedNative(http://b.test/x, 7)",
				"AndroidWebViewSession.OnURLLoadedNative(http://a.test/go, 7)",
				"AndroidWebViewSession.OnCloseButtonPressedNative(7)",
				"AndroidWebViewSession.OnBackButtonPressedNative(7)"), game.lines());
	}

	@Test
	public void disabledInputTakesTouchesAndJavascriptInterfacesComeAndGo()
	{
		AndroidWebViewSession s = base();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		// With input enabled, the session lets touches through to the web view; once input is
		// disabled, it takes them itself.
		assertFalse(s.onInterceptTouchEvent(down));
		s.SetInputEnabled(false);
		assertTrue(s.onInterceptTouchEvent(down));

		WebView web = s.GetWebView();
		s.AddJavascriptInterface(this, "bridge");
		GameHarness.idle();
		assertSame(this, shadowOf(web).getJavascriptInterface("bridge"));
		s.RemoveJavascriptInterfact("bridge");
		GameHarness.idle();
		assertNull(shadowOf(web).getJavascriptInterface("bridge"));
	}
}
