package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.appsflyer.AppsFlyerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerAnalyticsServiceTest
{
    private static void logged(String event, Object... keysAndValues)
    {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.put((String)keysAndValues[i], keysAndValues[i + 1]);
        assertEquals(new AbstractMap.SimpleEntry<>(event, values), AppsFlyerState.lastEvent());
    }

    @Test
    public void emitLogsEventWithFixedKeysOverriddenByBundle()
    {
        Bundle none = new Bundle();
        Bundle extra = new Bundle();
        extra.putString("af_currency", "EUR");
        extra.putInt("n", 2);

        AppsflyerAnalyticsService.Emit("custom", extra);
        logged("custom", "af_currency", "EUR", "n", 2);
        AppsflyerAnalyticsService.EmitAdShown("net", "menu", none);
        logged("af_ad_view", "af_adrev_ad_type", "net", "af_adrev_placement_id", "menu");
        AppsflyerAnalyticsService.EmitAdClicked("net", "menu", none);
        logged("af_ad_click", "af_adrev_ad_type", "net", "af_adrev_placement_id", "menu");
        AppsflyerAnalyticsService.EmitIAPBegin("gems", 2.5, "USD", none);
        logged("af_initiated_checkout", "af_price", 2.5, "af_content_id", "gems", "af_currency", "USD");
        // The bundle's af_currency of EUR replaces the USD argument, and its n is added alongside.
        AppsflyerAnalyticsService.EmitIAPPurchased("gems", 2.5, "USD", extra);
        logged("af_purchase", "af_revenue", 2.5, "af_content_id", "gems", "af_currency", "EUR", "n", 2);
        // 4294967301 is 2^32 + 5 and the expected level is 5, so only the low 32 bits of the level
        // are logged.
        AppsflyerAnalyticsService.EmitLevelUp(4294967301L, none);
        logged("af_level_achieved", "af_level", 5);
        // The tutorial number is expected as the string "7", not as an int.
        AppsflyerAnalyticsService.EmitTutorialComplete(7, none);
        logged("af_tutorial_completion", "af_content_id", "7");
        AppsflyerAnalyticsService.EmitAchievementUnlocked("first win", none);
        logged("af_achievement_unlocked", "af_description", "first win");
    }
}
