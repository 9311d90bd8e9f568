package com.google.android.gms.appset;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' AppSetIdClient (com.google.android.gms.appset): one random
 * app set id per app (package name), made on first request and kept. The task completes on the
 * main looper.
 */
public class AppSetIdClient
{
    /**
     * App set ids by package name. Used on the main looper only.
     */
    private static final Map<String, String> s_ids = new HashMap<>();

    private final String m_packageName;

    AppSetIdClient(String packageName)
    {
        m_packageName = packageName;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo()
    {
        return Tasks.call(new Handler(Looper.getMainLooper())::post,
                () -> new AppSetIdInfo(s_ids.computeIfAbsent(m_packageName, key -> UUID.randomUUID().toString())));
    }
}
