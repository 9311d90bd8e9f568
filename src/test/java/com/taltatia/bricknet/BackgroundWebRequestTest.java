/*
 * Checks that BackgroundWebRequest turns a URL into a service intent which, once handled, sends
 * one GET to a local HTTP server, and that nothing is started while no activity is set.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.taltatia.mortar.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWebRequestTest
{
	@Test
	public void requestSendsOneGetAndIsDroppedWithoutAnActivity() throws Exception
	{
		GameHarness game = GameHarness.launch();
		List<String> received = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, read back through getAddress(); the handler
		// runs on the server's own threads, hence the thread-safe list.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// A length of -1 declares no response body, so the exchange can be closed at once.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			BackgroundWebRequest.BeginRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/hit?a=1");
			Intent intent = shadowOf(game.activity).getNextStartedService();
			// Robolectric only records started services, so the test builds the service itself and
			// calls onHandleIntent to make the request happen.
			Robolectric.buildIntentService(BackgroundWebRequest.class, intent).create().get().onHandleIntent(intent);
			assertEquals(Collections.singletonList("GET /hit?a=1"), received);
			BackgroundWebRequest.setActivity(null);
			BackgroundWebRequest.BeginRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/no");
			assertNull(shadowOf(game.activity).getNextStartedService());
		}
		finally
		{
			server.stop(0);
			// The activity is static state seen by other tests, so it is put back even when an
			// assertion fails.
			BackgroundWebRequest.setActivity(game.activity);
		}
	}
}
