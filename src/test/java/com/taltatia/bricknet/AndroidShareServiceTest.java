/*
 * Robolectric tests for AndroidShareService. Sharing an image or text starts a chooser for a
 * result. An image goes through a content provider, and its file is deleted once the share
 * returns. With no activity set, each share reports failure to the engine at once.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taltatia.mortar.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidShareServiceTest
{
	/**
	 * Each test launches its own game and clears the lines logged so far, so output from the
	 * launch is not counted.
	 */
	private GameHarness game = GameHarness.launch();
	{
		game.clear();
	}

	private Intent shared(int requestCode)
	{
		IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT.
		return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void imageIsSharedThroughTheProviderAndCleanedUp() throws Exception
	{
		// The image must be in the cache's engine/share_images folder; the provider maps that
		// folder to the share_images path seen in the URI.
		File dir = new File(game.activity.getCacheDir(), "engine/share_images");
		File image = new File(dir, "shot.png");
		dir.mkdirs();
		image.createNewFile();
		AndroidShareService.ShareImage("shot.png", "look", "subject", "title");
		Intent send = shared(AndroidShareService.SHARE_IMAGE_RESULT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.taltatia.jetpack.classic.AndroidShareFileProvider/share_images/shot.png", uri.toString());
		assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
		// Nothing is reported until the share activity returns.
		assertTrue(game.lines().isEmpty());
		game.activity.onActivityResult(AndroidShareService.SHARE_IMAGE_RESULT, Activity.RESULT_OK, null);
		assertFalse(image.exists());
		assertEquals(Collections.singletonList("AndroidShareService.OnShareFinished(1)"), game.lines());
	}

	@Test
	public void textStartsAChooserAndNoActivityFailsAtOnce()
	{
		AndroidShareService.ShareText("hello", "subject", "title");
		assertEquals("text/plain", shared(AndroidShareService.SHARE_TEXT_RESULT).getType());
		AndroidShareService.setActivity(null);
		try
		{
			AndroidShareService.ShareImage("shot.png", "look", "subject", "title");
			AndroidShareService.ShareText("hello", "subject", "title");
		}
		finally
		{
			// Restored in finally so that a failure here cannot leave the service without an
			// activity for later tests.
			AndroidShareService.setActivity(game.activity);
		}
		assertEquals(Arrays.asList("AndroidShareService.OnShareFinished(0)", "AndroidShareService.OnShareFinished(0)"), game.lines());
	}
}
