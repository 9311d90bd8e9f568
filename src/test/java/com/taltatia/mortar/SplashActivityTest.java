/*
 * Checks the splash screen. It picks a video by the screen's aspect ratio and, when the video
 * completes, starts the game carrying the launch's extras and URI. A second launch goes straight
 * on with the video muted.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	@Test
	public void theSplashPlaysTheVideoThatFitsTheScreenThenStartsTheGame()
	{
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mortargame://open?id=3")).putExtra("from", "ad");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		GameHarness.idle();
		ShadowVideoView video = shadowOf(splash.videoView);
		// the default screen is 320 x 470: portrait, 1.47 once turned
		assertTrue(video.getVideoURIString().endsWith("/raw/hbp_4_3x3"));
		// Orientation does not matter: 800x480 and 480x800 (about 1.67) both give 16x10. 2400x1080
		// (about 2.22) gives 19_5x9, and 500x450 (about 1.11) gives 4x3.
		assertEquals("/raw/hbp_16x10", splash.GetSplashVideoResource(800, 480));
		assertEquals("/raw/hbp_16x10", splash.GetSplashVideoResource(480, 800));
		assertEquals("/raw/hbp_19_5x9", splash.GetSplashVideoResource(2400, 1080));
		assertEquals("/raw/hbp_4x3", splash.GetSplashVideoResource(500, 450));
		// The first launch sets no prepared listener, so the volume is left unchanged.
		assertNull(video.getOnPreparedListener());
		// After this call, the next splash's prepared listener is expected to set the volume to 0,
		// as the last assertion shows.
		SplashActivity.SwitchMusicEnabled();

		// Completing the video is expected to start MortarGameActivity with the "from" extra and
		// the URI as a "uri" string extra, and to finish the splash.
		video.getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MortarGameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ad", next.getStringExtra("from"));
		assertEquals("mortargame://open?id=3", next.getStringExtra("uri"));
		assertTrue(splash.isFinishing());

		// a second launch goes straight on, and its video is muted
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		GameHarness.idle();
		assertEquals(MortarGameActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		MediaPlayer player = new MediaPlayer();
		// Runs the second splash's prepared listener on a fresh player, so its left volume shows
		// whether the video was muted.
		shadowOf(again.videoView).getOnPreparedListener().onPrepared(player);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
	}
}
