package com.taltatia.mortar;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerCoreTest
{
    /** Another test may have initialised AppsFlyer already: forget that, then launch the game. */
    private static GameHarness launchFresh(Intent intent) throws Exception
    {
        Field initialised = AppsflyerCore.class.getDeclaredField("s_isInitialised");
        initialised.setAccessible(true);
        initialised.set(null, false);
        AppsFlyerState.reset();
        return new GameHarness(intent);
    }

    @Test
    public void onCreateInitialisesOnceWithTemplateAndCcpaFilter() throws Exception
    {
        // Runs once with the flag stored as "true" and once with it empty; only "true" is expected
        // to turn the filter on.
        for (String ccpa : new String[] { "true", "" })
        {
            KeyStore.SetValue("CcpaRestricted", ccpa);
            GameHarness game = launchFresh(new Intent(Intent.ACTION_MAIN));
            // A later Initialise call with other arguments and a second activity launch must
            // neither initialise again nor replace the OneLink id from the first launch.
            AppsflyerCore.Initialise("other", "user");
            new GameHarness(new Intent(Intent.ACTION_MAIN));
            assertTrue(AppsflyerCore.IsInitialised());
            assertEquals(1, AppsFlyerState.inits());
            assertEquals("abcd", AppsFlyerState.oneLink());
            assertEquals(ccpa.equals("true"), AppsFlyerState.filtered());
            assertFalse(game.lines().toString().contains("OnDeeplinkValueParsed"));
        }
    }

    @Test
    public void deepLinkLaunchReachesEngineOnceAndAppOpenData() throws Exception
    {
        GameHarness game = launchFresh(new Intent(Intent.ACTION_VIEW,
                Uri.parse("game://open?deep_link_value=shop&deep_link_sub2=b&deep_link_sub10=j&src=mail")));
        // Every deep_link_sub key is expected, null when absent, listed in string order so sub10
        // comes before sub2; the unrelated src parameter is left out.
        assertEquals("AppsflyerCore.OnDeeplinkValueParsed({deep_link_sub1=null, deep_link_sub10=j, deep_link_sub2=b, "
                + "deep_link_sub3=null, deep_link_sub4=null, deep_link_sub5=null, deep_link_sub6=null, deep_link_sub7=null, "
                + "deep_link_sub8=null, deep_link_sub9=null, deep_link_value=shop})", game.await("AppsflyerCore.OnDeeplink"));
        // Two pause and resume cycles check that the deep link is not delivered again.
        for (int i = 0; i < 2; i++)
        {
            game.controller.pause().resume();
            GameHarness.idle();
        }
        assertEquals(1, game.lines("AppsflyerCore.OnDeeplink").size());
        assertTrue(AppsflyerCore.HasAppOpenAttributionData());
        Bundle data = AppsflyerCore.GetAppOpenAttributionData();
        // The attribution data holds exactly the four query parameters of the URI, src included,
        // with no null placeholders.
        assertEquals(4, data.size());
        assertEquals("shop", data.getString("deep_link_value"));
        assertEquals("j", data.getString("deep_link_sub10"));
        assertEquals("mail", data.getString("src"));
    }

    @Test
    public void shareLinkCarriesCampaignChannelAndStringValuesOrFails() throws Exception
    {
        GameHarness game = launchFresh(new Intent(Intent.ACTION_MAIN));
        Bundle bundle = new Bundle();
        // The space is expected percent-encoded as %20, and the int count is expected to be left
        // out of the link.
        bundle.putString("ref", "a b");
        bundle.putInt("count", 3);
        AppsflyerCore.GenerateShareLink(bundle, "spring", "mail");
        assertEquals("AppsflyerCore.OnShareLinkGenerated(https://app.onelink.me/abcd?pid=af_app_invites&c=spring"
                + "&af_channel=mail&ref=a%20b)", game.await("AppsflyerCore.OnShareLink"));

        // Clearing the record makes await find the next callback rather than the one already
        // received.
        game.clear();
        // With no bundle and no campaign the c parameter is left out.
        AppsflyerCore.GenerateShareLink(null, null, "sms");
        assertEquals("AppsflyerCore.OnShareLinkGenerated(https://app.onelink.me/abcd?pid=af_app_invites&af_channel=sms)",
                game.await("AppsflyerCore.OnShareLink"));

        game.clear();
        // Removing the OneLink id turns generation into the failure callback.
        AppsFlyerLib.getInstance().setAppInviteOneLink(null);
        AppsflyerCore.GenerateShareLink(null, null, null);
        assertEquals("AppsflyerCore.OnShareLinkFailed(No OneLink id set)", game.await("AppsflyerCore.OnShareLink"));
    }
}
