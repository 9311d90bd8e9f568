/*
 * Hands text or an image from the app cache to the system share chooser and reports the outcome to
 * native code through OnShareFinished. Each share starts the chooser with its own request code.
 * The host activity must pass the result into onActivityResult, which clears shared images and
 * reports back. setActivity must be called first, or both share calls report failure at once.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.taltatia.mortar.NativeGameLib;

import java.io.File;

public class AndroidShareService
{
	private static final String TAG = "com.taltatia.bricknet.AndroidShareService";
	public static final int SHARE_RESULT_FAILURE = 0;
	public static final int SHARE_RESULT_SUCCESS = 1;
	
	private static final String IMAGE_PATH = "engine/share_images";
	
	private static Activity s_activity;
	public static final int SHARE_IMAGE_RESULT = 1;
	public static final int SHARE_TEXT_RESULT = 2;
	

	public static void ShareImage(String localName, String message,
                                  String subject, String title)
	{
		// Without an activity no chooser can start, so native code hears of failure at once, under
		// the same lock used for every native callback here.
		if (s_activity == null)
		{
			synchronized(NativeGameLib.GetSyncObj())
			{
				OnShareFinished(SHARE_RESULT_FAILURE);
				return;
			}
		}
		
		// The image must already be in the cache under engine/share_images; FileProvider turns it
		// into a content URI the receiving app can read, using an authority built from the package
		// name.
		final File directoryObj = new File(s_activity.getCacheDir(), IMAGE_PATH);
		final File imageFile = new File(directoryObj, localName);
		final String AUTHORITY = s_activity.getPackageName() + ".AndroidShareFileProvider";
		Uri uri = FileProvider.getUriForFile(s_activity, AUTHORITY, imageFile);

		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/*");
		s_activity.startActivityForResult(Intent.createChooser(intent, title), SHARE_IMAGE_RESULT);
	}
	
	public static void ShareText(String message, String subject, String title)
	{
		if (s_activity == null)
		{
			synchronized(NativeGameLib.GetSyncObj())
			{
				OnShareFinished(SHARE_RESULT_FAILURE);
				return;
			}
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.setType("text/plain");
		s_activity.startActivityForResult(Intent.createChooser(intent, title), SHARE_TEXT_RESULT);
	}
	
	public static void setActivity(Activity activity) 
    {
    	s_activity = activity;
    }
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Once an image share closes, every plain file in the share folder is deleted so images do
		// not pile up in the cache; subfolders are kept.
		if (requestCode == SHARE_IMAGE_RESULT && s_activity != null)
		{
			final File imagePath = new File(s_activity.getCacheDir(), IMAGE_PATH);
			if (imagePath.exists())
			{
				final File[] filesArray = imagePath.listFiles();
				for (int i = 0; i < filesArray.length; i++)
				{
					if (!filesArray[i].isDirectory())
					{
						filesArray[i].delete();
					}
				}
			}
		}
		// Success is reported for any request code and whatever resultCode the chooser returned.
		synchronized(NativeGameLib.GetSyncObj())
		{
			OnShareFinished(SHARE_RESULT_SUCCESS);
		}
	}
	
	private static native void OnShareFinished(int result);
}
