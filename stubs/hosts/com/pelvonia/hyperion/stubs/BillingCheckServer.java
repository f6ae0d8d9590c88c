// Stands in for the app's billing check server (billing.example), which IABClient asks at iab.php:
// ask=alive, generate=nonce, remove=<nonce>, and a POST of the store's signedData and signature.
// Plain and unpaid: it issues and removes nonces, and verifies no purchase unless a test puts a
// verifier in place.
package com.pelvonia.hyperion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

public class BillingCheckServer implements HttpHandler {
	private static final BiPredicate<String, String> UNPAID = (aSignedData, aSignature) -> false;

	/** Decides whether signed purchase data verifies. */
	public static volatile BiPredicate<String, String> _verifier = UNPAID;

	private static final Set<Long> _nonces = ConcurrentHashMap.newKeySet();
	private static final SecureRandom _random = new SecureRandom();

	public static void reset() {
		_verifier = UNPAID;
		_nonces.clear();
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		String query = aExchange.getRequestURI().getRawQuery();
		String status = "404";
		String more = "";
		if ("POST".equals(aExchange.getRequestMethod())) {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			boolean verified = _verifier.test(form.get("signedData"), form.get("signature"));
			status = verified ? "200" : "403";
			more = verified ? "" : "<message>purchase not verified</message>";
		} else if ("ask=alive".equals(query)) {
			status = "200";
		} else if ("generate=nonce".equals(query)) {
			long nonce = _random.nextLong() & Long.MAX_VALUE;
			_nonces.add(nonce);
			status = "200";
			more = "<nonce>" + nonce + "</nonce>";
		} else if (query != null && query.startsWith("remove=")) {
			status = _nonces.remove(Long.parseLong(query.substring(7))) ? "200" : "404";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status + "</status>" + more
			+ "</response>").getBytes(StandardCharsets.UTF_8);
		aExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		aExchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(body);
		}
	}
}
