/*
 * Test helpers that read the fields of the shared AppsFlyerLib instance. reset replaces that
 * instance so that a test starts from a new object.
 */
package com.appsflyer;

import java.util.List;
import java.util.Map;

/** Reads the AppsFlyer stand-in's state for tests; reset() starts it afresh. */
public class AppsFlyerState
{
    public static void reset()
    {
        AppsFlyerLib.instance = new AppsFlyerLib();
    }

    public static int inits()
    {
        return AppsFlyerLib.instance.initCount;
    }

    public static String oneLink()
    {
        return AppsFlyerLib.instance.oneLinkId;
    }

    public static boolean filtered()
    {
        return AppsFlyerLib.instance.sharingFilterForPartners;
    }

    public static Map.Entry<String, Map<String, Object>> lastEvent()
    {
        List<Map.Entry<String, Map<String, Object>>> events = AppsFlyerLib.instance.loggedEvents;
        // Throws IndexOutOfBoundsException when no event has been logged; otherwise the newest
        // event is the one last in the list.
        return events.get(events.size() - 1);
    }
}
