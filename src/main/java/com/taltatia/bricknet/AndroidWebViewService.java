/*
 * Keeps web view sessions in three layers (base, a single modal, and overlay) and stacks them in a
 * shared FrameLayout. CreateSession files a new session under a lock and posts ReorderWebViews to
 * the UI thread. ReorderWebViews sorts each layer by priority and raises the views so overlays sit
 * above the modal and the modal sits above every base session. setActivity and setFrameLayout must
 * be set, and Initialise called, before any session is made, since Initialise creates the lists
 * and the lock object.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AndroidWebViewService
{
	private static final String TAG = "com.taltatia.bricknet.AndroidWebViewService";
	
	private static Activity s_activity;
	private static final int TYPE_BASE = 0;
	private static final int TYPE_MODAL = 1;
	private static final int TYPE_OVERLAY = 2;
	
	private static ArrayList<AndroidWebViewSession> s_baseSessions;
	private static ArrayList<AndroidWebViewSession> s_overlaySessions;
	private static AndroidWebViewSession s_modalSession;
	
	private static FrameLayout s_parentLayout;
	
	private static SessionComparator s_comparator;
	
	/**
	 * Lock passed to each session through its Initialise and held here whenever the session lists
	 * change or are reordered.
	 */
	private static Object s_syncObject;
	
	// sort asc, lowest priority is first
    public static class SessionComparator implements Comparator<AndroidWebViewSession> 
    {
        /**
         * Ascending order means the highest priority is raised last in ReorderWebViews and so ends
         * up on top of its layer.
         */
        @Override
        public int compare(AndroidWebViewSession s1, AndroidWebViewSession s2) 
        {
        	int p1 = s1.GetPriority();
			int p2 = s2.GetPriority();
			
			if (p1 < p2)
			{
				return -1;
			}
			else if (p1 == p2)
			{
				return 0;
			}
			else if (p1 > p2)
			{
				return 1;
			}			
        	return 0;
        }
    }
	
	
	public static void Initialise()
	{
		Log.d(TAG, "Initialising AndroidWebViewService");
		
		s_syncObject = new Object();
		
		s_baseSessions = new ArrayList<AndroidWebViewSession>();		
		s_overlaySessions = new ArrayList<AndroidWebViewSession>();
		
		if (s_activity == null)
		{
			Log.e(TAG, "Activity is not set");			
		}
	}
	
	public static void setActivity(Activity activity) 
    {
    	s_activity = activity;
    }
	
	public static void setFrameLayout(FrameLayout frameLayout)
	{
		s_parentLayout = frameLayout;
	}
	
	/**
	 * Sizes are the parent layout's size in pixels, which is zero until the layout has been
	 * measured and laid out.
	 */
	public static int GetScreenWidth()
	{
		return s_parentLayout.getWidth();
	}
	
	public static int GetScreenHeight()
	{
		return s_parentLayout.getHeight();
	}
	
	/**
	 * Density is pixels per density-independent pixel, for example 2.0 on a screen where 1 dp
	 * spans 2 px.
	 */
	public static float GetDensity()
	{
		DisplayMetrics dm = new DisplayMetrics();
		s_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.density;
	}
	
	public static Object CreateSession(int type, String name, int priority, int sessionPtr)
	{
				
		Log.d(TAG, "CreateSession: type=" + type + " name=" + name + " priority=" + priority);
		
		AndroidWebViewSession session;
		// Only one modal session may exist at a time; a second modal request gets null and no
		// session is created.
		if (type == TYPE_MODAL && s_modalSession != null)
		{
			Log.e(TAG, "Can only have one modal session running at once");
			return null;
		}
		
		session = new AndroidWebViewSession(s_activity, s_parentLayout, name, priority, sessionPtr);
		// The lists are changed under the lock that ReorderWebViews holds while it sorts and walks
		// them on the UI thread.
		synchronized(s_syncObject)
		{
			if (type == TYPE_BASE)
			{
				s_baseSessions.add(session);
			}
			else if (type == TYPE_MODAL)
			{
				s_modalSession = session;			
			}
			else if (type == TYPE_OVERLAY)
			{
				s_overlaySessions.add(session);
			}
		}
		
		session.Initialise(s_syncObject);
		Runnable task = new Runnable(){
			public void run()
			{
				ReorderWebViews();
			}
		};
		
		// Reordering changes view order, so it runs on the UI thread; this call returns before it
		// has happened.
		s_activity.runOnUiThread(task);
		
		Log.d(TAG, "Session created");
		
		return session;
	}
	
	public static void ReorderWebViews()
	{
		Log.d(TAG, "ReorderWebViews");
		synchronized(s_syncObject)
		{
			Log.i(TAG, "doing ReorderWebViews");
			
			if (s_comparator == null)
			{
				s_comparator = new SessionComparator();
			}
					
			if (!s_baseSessions.isEmpty())
			{
				Collections.sort(s_baseSessions, s_comparator);
			}
			
			if (!s_overlaySessions.isEmpty())
			{
				Collections.sort(s_overlaySessions, s_comparator);
			}
	
			// bringChildToFront puts a view above all its siblings, so raising in ascending order
			// leaves the last one on top: base priorities 3 and 1 sort to 1, 3, and 3 ends
			// uppermost. The modal and then the overlays are raised afterwards, so they end above
			// every base session.
			for (AndroidWebViewSession session : s_baseSessions)
			{
				Log.d(TAG, "base session bringing to front: " + session.GetName() + "-" + session.GetPriority());
				s_parentLayout.bringChildToFront(session);
			}				
			
			if (s_modalSession != null)
			{
				Log.d(TAG, "modal session bringing to front: " + s_modalSession.GetName() + "-" + s_modalSession.GetPriority());
				s_parentLayout.bringChildToFront(s_modalSession);
			}			
			
			for (AndroidWebViewSession session : s_overlaySessions)
			{
				Log.d(TAG, "overlay session bringing to front: " + session.GetName() + "-" + session.GetPriority());
				s_parentLayout.bringChildToFront(session);
			}
		}
	}
	

}
