// Starts the replacements in stubs/ for the hosts the app talks to, each on 127.0.0.1 with a free
// port, and points the app's URL settings (system properties hyperion.*) at them.
package com.pelvonia.hyperion.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Hosts {
	private static boolean _started = false;

	/**
	 * Serves aHandler on 127.0.0.1 and sets aProperty to its base URL, ending in a slash.
	 */
	public static HttpServer serve(String aProperty, HttpHandler aHandler) throws IOException {
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", aHandler);
		server.start();
		System.setProperty(aProperty,
			"http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	public static synchronized void startAll() throws IOException {
		if (_started) {
			return;
		}
		_started = true;
		serve("hyperion.server", AppServer.get());
		serve("hyperion.twitter", TwitterHost.get());
		serve("hyperion.evernote.base", new Evernote());
		serve("hyperion.news", new NewsHost());
		serve("hyperion.guide", new NewsHost());
		serve("hyperion.billing", new BillingCheckServer());
		serve("hyperion.google.calendar", new GoogleCalendarHost());
		serve("hyperion.facebook.graph", new FacebookGraph());
	}
}
