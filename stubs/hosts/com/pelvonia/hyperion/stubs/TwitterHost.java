// Stands in for Twitter's OAuth 1.0a sign-in (request token, authorize, access token) and its
// profile images. A plain sign-in stand-in: signatures are not checked, but every token it hands
// out is made for the request that asked for it and must come back in the next step.
package com.pelvonia.hyperion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TwitterHost implements HttpHandler {
	private static final TwitterHost _host = new TwitterHost();

	/** Request token → [secret, callback, verifier, screen name]. */
	private final Map<String, String[]> _requestTokens = new HashMap<String, String[]>();
	/** Access token → [secret, screen name]. */
	private final Map<String, String[]> _accessTokens = new HashMap<String, String[]>();

	public static TwitterHost get() {
		return _host;
	}

	public synchronized boolean isAccessToken(String aScreenName, String aToken, String aSecret) {
		String[] access = _accessTokens.get(aToken);
		return access != null && access[0].equals(aSecret) && access[1].equals(aScreenName);
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		String path = aExchange.getRequestURI().getPath();
		Map<String, String> query = form(aExchange.getRequestURI().getRawQuery());
		Map<String, String> oauth = oauthHeader(aExchange.getRequestHeaders().getFirst("Authorization"));
		synchronized (this) {
			if (path.endsWith("/oauth/request_token") && oauth.get("oauth_callback") != null) {
				String token = random();
				String secret = random();
				_requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), null, null });
				reply(aExchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret
					+ "&oauth_callback_confirmed=true");
				return;
			}
			String[] request = _requestTokens.get(path.endsWith("/oauth/authorize")
				? query.get("oauth_token") : oauth.get("oauth_token"));
			if (path.endsWith("/oauth/authorize") && request != null) {
				// The user signs in on this page; the browser is sent back to the app's callback.
				String name = query.get("screen_name");
				request[2] = random();
				// Unlike Twitter, which shows a sign-in page first, this signs in at once as the
				// screen_name query parameter, or as "user" when it is absent.
				request[3] = name == null ? "user" : name;
				aExchange.getResponseHeaders().set("Location", request[1] + "?oauth_token="
					+ query.get("oauth_token") + "&oauth_verifier=" + request[2]);
				reply(aExchange, 302, "");
			} else if (path.endsWith("/oauth/access_token") && request != null &&
					request[2] != null && request[2].equals(oauth.get("oauth_verifier"))) {
				_requestTokens.remove(oauth.get("oauth_token"));
				String token = random();
				String secret = random();
				_accessTokens.put(token, new String[] { secret, request[3] });
				// The user_id sent here is the absolute value of the screen name's hash, not an
				// account id kept by Twitter.
				reply(aExchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret
					+ "&user_id=" + Math.abs(request[3].hashCode()) + "&screen_name="
					+ URLEncoder.encode(request[3], StandardCharsets.UTF_8));
			} else if (path.endsWith("/users/profile_image") && query.get("screen_name") != null) {
				replyImage(aExchange, query.get("screen_name"));
			} else {
				reply(aExchange, 401, "Invalid request token");
			}
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A picture drawn from the name: its colour comes from the name's hash. */
	private static void replyImage(HttpExchange aExchange, String aName) throws IOException {
		// Twitter returns the picture the account uploaded; this stub returns a plain 48×48 PNG
		// instead.
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(aName.hashCode() | 0xff000000).getRGB();
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		aExchange.getResponseHeaders().set("Content-Type", "image/png");
		aExchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = aExchange.getResponseBody()) {
			png.writeTo(out);
		}
	}

	private static Map<String, String> oauthHeader(String aHeader) {
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(aHeader == null ? "" : aHeader);
		while (m.find())
			params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return params;
	}

	private static Map<String, String> form(String aQuery) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (aQuery == null ? "" : aQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void reply(HttpExchange aExchange, int aStatus, String aBody) throws IOException {
		byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
		aExchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		aExchange.sendResponseHeaders(aStatus, body.length == 0 ? -1 : body.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(body);
		}
	}
}
