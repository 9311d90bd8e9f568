/*
 * Gives tests the intents in MessageForwardingService.s_work and empties that list under its lock,
 * so each call returns only the intents added since the last call.
 */
package com.google.firebase.messaging;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** What the app handed to the MessageForwardingService stand-in. */
public class ForwardedMessages
{
	public static List<Intent> take()
	{
		synchronized (MessageForwardingService.s_work)
		{
			List<Intent> work = new ArrayList<>(MessageForwardingService.s_work);
			MessageForwardingService.s_work.clear();
			return work;
		}
	}
}
