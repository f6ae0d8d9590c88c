// Stands in for the news host (app.news-host.example) and the guide's web site
// (www.guide.example). It serves the news last published to it as news/android.xml, in the
// format NewsManager reads, with a page for each of its languages, and a guide page for each
// language under app/android/<lang>/. Nothing is published at start.
package com.pelvonia.hyperion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class NewsHost implements HttpHandler {
	private static int _nid;
	private static String _fromDate;
	private static String _toDate;
	private static String[] _languages = {};

	/**
	 * Publishes news aNid, current from aFromDate to aToDate (yyyy-MM-dd), in aLanguages. A nid of
	 * 0 withdraws it.
	 */
	public static synchronized void publish(int aNid, String aFromDate, String aToDate, String... aLanguages) {
		_nid = aNid;
		_fromDate = aFromDate;
		_toDate = aToDate;
		_languages = aLanguages;
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		String path = aExchange.getRequestURI().getPath();
		String base = "http://" + aExchange.getRequestHeaders().getFirst("Host") + "/";
		String type = "text/html";
		String body = null;
		synchronized (NewsHost.class) {
			if (path.equals("/news/android.xml") && _nid != 0) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<news nid=\"" + _nid
					+ "\" fromDate=\"" + _fromDate + "\" toDate=\"" + _toDate + "\">\n");
				for (String language : _languages) {
					xml.append("<target os=\"android\" lang=\"" + language + "\" title=\"News " + _nid
						+ "\" href=\"" + base + "news/" + _nid + "/" + language + ".html\"/>\n");
				}
				body = xml.append("</news>\n").toString();
				type = "text/xml";
			} else if (path.matches("/news/" + _nid + "/\\w+\\.html") && _nid != 0) {
				body = "<html><body><h1>News " + _nid + "</h1></body></html>";
			} else if (path.matches("/app/android/\\w+/")) {
				body = "<html><body><h1>Guide (" + path.split("/")[3] + ")</h1></body></html>";
			}
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		aExchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		aExchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
