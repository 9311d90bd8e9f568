package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Cloud Messaging's MessageForwardingService, the service that hands a
 * message delivered to the running app on to the messaging library. There is no messaging
 * library here: enqueueWork keeps each intent it is handed.
 */
public class MessageForwardingService
{
    static final List<Intent> s_work = new ArrayList<>();

    public static void enqueueWork(Context context, Intent intent)
    {
        synchronized (s_work)
        {
            s_work.add(intent);
        }
    }
}
