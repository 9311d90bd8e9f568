package com.google.android.gms.appset;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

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
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() ->
                source.setResult(new AppSetIdInfo(s_ids.computeIfAbsent(m_packageName, key -> UUID.randomUUID().toString()))));
        return source.getTask();
    }
}
