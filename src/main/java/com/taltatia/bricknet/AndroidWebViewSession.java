/*
 * Hosts an Android WebView, and optionally a close button, inside a full-screen FrameLayout that
 * game code drives through public methods. Most view changes are posted to the UI thread with
 * runOnUiThread. Because posted tasks run in order, Initialise must be called before methods that
 * touch the WebView. Show or SetEnabled(true) then attaches the session to the parent layout. Page
 * loads, the back key and close-button clicks are reported to native code with the session
 * pointer. Those reports go through static wrappers that hold the native library's sync object.
 * URLs on the block lists are refused in the custom WebViewClient.
 */
package com.taltatia.bricknet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltatia.mortar.NativeGameLib;

import java.util.ArrayList;

/**
 * A container for an Android webview. 
 * Several methods provoke a function callback into native C++ code.
 * */
@SuppressLint("SetJavaScriptEnabled")
public class AndroidWebViewSession extends FrameLayout
{
	@SuppressWarnings("unused")
	private static String TAG = "com.taltatia.bricknet.AndroidWebViewSession";  

	/**
	 * In this class each native callback is called only through the synchronized static wrapper of
	 * the same name without the Native suffix.
	 */
	public static native void OnURLChangedNative(String url, long sessionPtr);
	public static native void OnURLLoadedNative(String url, long sessionPtr);
	public static native void OnBackButtonPressedNative(long sessionPtr);
	public static native void OnCloseButtonPressedNative(long sessionPtr);  
	
	/**
	 * Opaque native handle, never read here, only passed back unchanged in every callback.
	 */
	private long m_sessionPtr;
	private int m_priority;
	
	private WebView m_webView;
    
    private ImageView m_closeButton;
	/**
	 * Back presses are consumed only when this is set and the session is also attached.
	 */
	private boolean m_interceptBackButton;
	/**
	 * True while this layout is a child of m_parentLayout; set and cleared on the UI thread in
	 * SetEnabled.
	 */
	private boolean m_added;
	private String m_name;
	/**
	 * When false, onInterceptTouchEvent claims every touch, so neither the WebView nor the close
	 * button receives it.
	 */
	private boolean m_inputEnabled;
	
	/**
	 * m_frame places the session in the parent; m_webViewFrame places the WebView inside the
	 * session and is edited on the caller's thread before being applied on the UI thread.
	 */
	private FrameLayout.LayoutParams m_frame;
	private FrameLayout.LayoutParams m_webViewFrame;	
	private FrameLayout.LayoutParams m_closeButtonFrame;
	
	private FrameLayout m_parentLayout;
	/**
	 * Lets the anonymous Runnables refer to the outer view.
	 */
	private FrameLayout m_instance = this;  
	
	/**
	 * Exact URLs to refuse, beside prefixes taken from wildcard entries; both lists are guarded by
	 * this object's monitor.
	 */
	private ArrayList<String> m_urlsNotToLoad;
	private ArrayList<String> m_wildcardUrlsNotToLoad;
	
	private int m_closeButtonX;
	private int m_closeButtonY;
	private int m_closeButtonWidth;
	private int m_closeButtonHeight;
	
	/**
	 * Static, so every session shares it and the last constructed session's activity is used by
	 * all.
	 */
	private static Activity m_activity;
	
	/**
	 * Builds no views beyond this layout; both frames start at the screen size from the service,
	 * with zero margins and top-left gravity.
	 */
	public AndroidWebViewSession( Activity activity, FrameLayout parentLayout, String name, int priority, long sessionPtr )
	{
		super(activity);
		
		m_activity = activity;
		
		m_parentLayout = parentLayout;
		
		m_name = name;
		
		m_priority = priority;
		
		m_sessionPtr = sessionPtr;
		
		m_added = false;
		
		m_interceptBackButton = false;
		m_inputEnabled = true;
		m_closeButton = null;
			
		int screenWidth = AndroidWebViewService.GetScreenWidth();
        int screenHeight = AndroidWebViewService.GetScreenHeight();
        
		m_frame = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		m_frame.leftMargin = 0;
		m_frame.topMargin = 0;
		m_frame.rightMargin = 0;
		m_frame.bottomMargin = 0;
		m_frame.gravity = Gravity.TOP | Gravity.LEFT;
		
		m_webViewFrame = new FrameLayout.LayoutParams(screenWidth, screenHeight);	
		m_webViewFrame.leftMargin = 0;
		m_webViewFrame.topMargin = 0;
		m_webViewFrame.rightMargin = 0;
		m_webViewFrame.bottomMargin = 0;      
		m_webViewFrame.gravity = Gravity.TOP | Gravity.LEFT;  
		
		m_urlsNotToLoad = new ArrayList<String>();	
		m_wildcardUrlsNotToLoad = new ArrayList<String>();	
	}
	
	/**
	 * On the UI thread, detaches the WebView and the session, and clears m_webView before
	 * destroying it, so later posted SetURL or LoadHTML tasks see null and do nothing.
	 */
	public void Destroy()
	{	
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				m_instance.removeView(m_webView);
				
				m_parentLayout.removeView(m_instance);
				
				WebView tmpWebView = m_webView; 				
				m_webView = null;  

				tmpWebView.destroy();	
			}
		});  
	}
	
	/**
	 * Returns at once; the WebView is built later on the UI thread while syncObject is held, so
	 * creation waits for any other holder of that lock.
	 */
	public void Initialise( final Object syncObject )
	{
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{ 		
				synchronized(syncObject)
				{
					CreateWebView();
				} 
			}
		});

	}
	
	private void CreateWebView()
	{
		m_webView = new WebView(m_activity);
		m_webView.setWebChromeClient( new WebChromeClient() );
		// The custom client supplies URL blocking and load-finished reports.
		m_webView.setWebViewClient(new CustomWebViewClient());

		//enable alpha blending
		m_webView.setBackgroundColor(Color.TRANSPARENT);
		
		m_webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		// Pages are always fetched without the cache.
		m_webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		m_webView.getSettings().setJavaScriptEnabled(true);

		// Only a back key-down is consumed, and only while interception is on and the session is
		// attached; otherwise false lets the key reach other handlers.
		m_webView.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if (m_interceptBackButton && m_added)
						{
							OnBackButtonPressed(m_sessionPtr);
							return true;
						}
					}
				}

				return false;
			}

		});

		// The WebView joins this layout now, but the layout reaches the screen only through
		// SetEnabled(true).
		m_instance.addView(m_webView, m_webViewFrame);
	}	
	
	public WebView GetWebView()
	{
		return m_webView;
	}	
	
	public int GetPriority()
	{
		return m_priority;
	}
	
	public String GetName()
	{
		return m_name;
	}		
	
	/**
	 * The size is stored at once; if the view is missing or detached, SetEnabled applies the
	 * stored params when it next attaches.
	 */
	public void SetSize(int width, int height)
	{
		m_webViewFrame.width = width;
		m_webViewFrame.height = height;	
			

		if (m_webView != null && m_added)
		{
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{			
					m_instance.updateViewLayout(m_webView, m_webViewFrame);
				}
			});
		}		
	}
	
	/**
	 * m_frame margins stay zero, so the close button is placed relative to the session's top-left
	 * corner and not the WebView's.
	 */
	public void SetPosition(int x, int y)
	{
		m_webViewFrame.leftMargin = x;
		m_webViewFrame.topMargin = y;	
		
		if( m_closeButtonFrame != null  )
		{
			// For example, offset x 10 and width 40 give leftMargin 10 and rightMargin 50.
			m_closeButtonFrame.leftMargin = m_frame.leftMargin + m_closeButtonX;
			m_closeButtonFrame.topMargin =  m_frame.topMargin + m_closeButtonY;
			m_closeButtonFrame.rightMargin = m_closeButtonFrame.leftMargin + m_closeButtonWidth;
			m_closeButtonFrame.bottomMargin = m_closeButtonFrame.topMargin + m_closeButtonHeight;
		}

		if (m_webView != null && m_added)
		{
			m_activity.runOnUiThread( new Runnable()
			{	
				@Override
				public void run()
				{			
					m_instance.updateViewLayout(m_webView, m_webViewFrame);	
					
					// HideCloseButton detaches the button, and only a child can take new params.
					if( m_closeButtonFrame != null && m_closeButton.getParent() == m_instance )
					{
						m_instance.updateViewLayout(m_closeButton, m_closeButtonFrame);
					}
				}
			});
		}
	}	

	/**
	 * Components are 0–255 as Color.argb expects; both the layout and the WebView take the colour,
	 * so an alpha of 0 shows what lies beneath.
	 */
	public void SetBackgroundColour(int r, int g, int b, int a)
	{
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{			
				m_instance.setBackgroundColor(Color.argb(a, r, g, b)); 
				m_webView.setBackgroundColor(Color.argb(a, r, g, b));
			}
		}); 
			
	}
	
	/**
	 * Offsets are stored on the caller's thread and the params are rebuilt on the UI thread. The
	 * ImageView is made only on the first call, so textureFilePath is read only then. A missing
	 * drawable is logged, but the button is still added and clickable.
	 */
	public void ShowCloseButton( int x, int y, int width, int height, String textureFilePath )
	{
		Log.i(TAG, "ShowCloseButton: " + x + " - " + y + " - " + width + " - " + height);
		
		m_closeButtonX = x;
		m_closeButtonY = y;
		m_closeButtonWidth = width;
		m_closeButtonHeight = height;
				
		m_activity.runOnUiThread( new Runnable()  
		{
			@Override
			public void run()
			{
				m_closeButtonFrame = new FrameLayout.LayoutParams(width, height);
				m_closeButtonFrame.gravity = Gravity.TOP | Gravity.LEFT;
				m_closeButtonFrame.leftMargin = m_frame.leftMargin + m_closeButtonX;
				m_closeButtonFrame.topMargin =  m_frame.topMargin + m_closeButtonY;
				m_closeButtonFrame.rightMargin = m_closeButtonFrame.leftMargin + m_closeButtonWidth;
				m_closeButtonFrame.bottomMargin = m_closeButtonFrame.topMargin + m_closeButtonHeight;
					
				if( m_closeButton == null )
				{
					m_closeButton = new ImageView(m_activity);
					m_closeButton.setLayoutParams(m_closeButtonFrame);
					
					// The path is looked up as a drawable resource name in the app's own package;
					// 0 means no match.
					int resId = m_activity.getResources().getIdentifier(textureFilePath, "drawable", m_activity.getPackageName());
	
					if( resId != 0 )
					{
						Drawable d = m_activity.getResources().getDrawable(resId);
						if ( d != null )
						{
							m_closeButton.setImageDrawable(d);	
						}
						else
						{
							Log.e(TAG, "Close button asset could not be found");
						}
					}
					else
					{
						Log.e(TAG, "Close button asset could not be found");
					}
					
					// Clicks are reported to native code with the session pointer.
					m_closeButton.setOnClickListener( new OnClickListener() 
			             {
			                 public void onClick(View v)
			                 {
			                	 OnCloseButtonPressed( m_sessionPtr );
			                 }	
			             });
				}
					
				// HideCloseButton detaches this view, which lets a later call attach it again. A
				// shown button is detached here first, so a repeated call moves it.
				m_instance.removeView(m_closeButton);
				m_instance.addView(m_closeButton, m_closeButtonFrame);

			}
		});		
	}
	
	/**
	 * The button and its params are kept, so ShowCloseButton can attach it again.
	 */
	public void HideCloseButton()
	{
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{			
				m_instance.removeView(m_closeButton);	
			}
		});		
	}
	
	/**
	 * Changes only whether the WebView's horizontal scroll bar is drawn.
	 */
	public void SetHorizontalScrollEnabled(final boolean enabled)
	{		
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{			
				m_webView.setHorizontalScrollBarEnabled(enabled);
			}
		});	
	}

	/**
	 * Changes only whether the WebView's vertical scroll bar is drawn.
	 */
	public void SetVerticalScrollEnabled(final boolean enabled)
	{
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{			
				m_webView.setVerticalScrollBarEnabled(enabled);
			}
		});
	}
	
	@SuppressLint("JavascriptInterface")
	public void AddJavascriptInterface(final Object jsInterface, final String name)
	{	
		// A null interface or name is ignored without posting anything.
		if ( (jsInterface != null) && (name != null) )
		{
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					m_webView.addJavascriptInterface(jsInterface, name);
				}
			});
		}
		
	}
	
	public void RemoveJavascriptInterfact(final String name)
	{
		if (name != null)
		{
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					m_webView.removeJavascriptInterface(name);
				}
			});
		}
	}
	
	public void Show()
	{
		SetEnabled(true);
	}
	
	public void Hide()
	{
		SetEnabled(false);
	}	

	/**
	 * Calls that repeat the current state do nothing because of the m_added checks. Attaching
	 * first gives the WebView focus so its key listener sees the back key. It then resizes m_frame
	 * to the current screen and reapplies the WebView params changed while detached.
	 */
	public void SetEnabled(final boolean value)
	{
		Log.d( TAG, "SetEnabled: " + value );
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( value && !m_added )
				{
					m_webView.requestFocus();
					m_added = true;
					
					m_frame.width = AndroidWebViewService.GetScreenWidth();
					m_frame.height = AndroidWebViewService.GetScreenHeight();
					
					m_parentLayout.addView(m_instance, m_frame);
					m_instance.updateViewLayout(m_webView, m_webViewFrame);
					
				}
				else if( !value && m_added )
				{
					m_parentLayout.removeView(m_instance);
					m_added = false;
				}
			}			
		});
		
	}
	
	/**
	 * After Destroy the posted load is skipped without error.
	 */
	public void SetURL(final String url)
	{
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if (m_webView != null)
				{
					m_webView.loadUrl(url);
				}
			}
		});
	}
	
	public void LoadHTML(final String html)
	{
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if (m_webView != null)
				{
					m_webView.loadData(html, "text/html", null);
				}
			}
		});
	}
	
	public synchronized void AddURLToCancelLoad(String url)
	{
		if( url == null )
		{
			return;
		}
		
		int wildCardIndex = url.indexOf("*");

 		if( wildCardIndex > 0 )
		{
 			m_wildcardUrlsNotToLoad.add(url.substring(0, wildCardIndex));
		}
		else
		{
			m_urlsNotToLoad.add(url);
		}
		
	}
	
	/**
	 * Takes the same form as AddURLToCancelLoad and removes only the first equal entry.
	 */
	public synchronized void RemoveURLToCancelLoad(String url)
	{
		if( url == null )
		{
			return;
		}
		
		int wildCardIndex = url.indexOf("*");

		if( wildCardIndex > 0 )
		{
			m_wildcardUrlsNotToLoad.remove(url.substring(0, wildCardIndex));
		}
		else
		{
			m_urlsNotToLoad.remove(url);
		}
	}
	
	public void SetInputEnabled( boolean inputEnabled )
	{
		m_inputEnabled = inputEnabled;
	}	
	
	public void SetInterceptBackButton( boolean interceptBackButton )
	{
		m_interceptBackButton = interceptBackButton;
	}
	
	/**
	 * Each wrapper holds the native library's sync object, so native callbacks never overlap other
	 * code holding that lock.
	 */
	public static void OnBackButtonPressed (long sessionPtr)
	{
		synchronized( NativeGameLib.GetSyncObj() )
		{
			OnBackButtonPressedNative(sessionPtr);
		}			
	}
	
	public static void OnURLChanged (String url, long sessionPtr)
	{
		synchronized( NativeGameLib.GetSyncObj() )
		{
			OnURLChangedNative(url, sessionPtr);
		}			
	}
	
	public static void OnURLLoaded(String url, long sessionPtr)
	{
		synchronized( NativeGameLib.GetSyncObj() )
		{
			OnURLLoadedNative(url, sessionPtr);
		}			
	}
	
	public static void OnCloseButtonPressed( long sessionPtr )
	{
		synchronized( NativeGameLib.GetSyncObj() )
		{
			OnCloseButtonPressedNative( sessionPtr );
		}			
	}	
	
	public class CustomWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every requested URL is reported before filtering, so blocked URLs are reported too;
			// a null URL is always refused.
			OnURLChanged(url, m_sessionPtr);
			
			if (url == null)
			{
				return true;
			}
			
			// The game thread changes the lists in the session's synchronized methods.
			synchronized(AndroidWebViewSession.this)
			{
				if (m_urlsNotToLoad.contains(url))
				{
					return true;
				}
				
				for(int i = 0; i < m_wildcardUrlsNotToLoad.size(); ++i)
				{
					String s = m_wildcardUrlsNotToLoad.get(i);
					
					if (url.contains(s))
					{
						return true;
					}
				}
			}

			// Returning true from the checks above cancels the load; otherwise the WebView
			// proceeds as usual.
			return super.shouldOverrideUrlLoading(view, url);
		}	
		
		@Override 
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			
			// Reported after the base handling, once per finished page.
			OnURLLoaded(url, m_sessionPtr);
		}

	}

	/**
	 * Returning true while input is disabled routes touches to this layout's onTouchEvent instead
	 * of its children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return !m_inputEnabled;
	}
	
	/**
	 * Disabled input yields false here, so intercepted touches are not consumed by this layout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		//let webview or close button handle touch events if enabled.
		return m_inputEnabled && m_added;
	}
}
