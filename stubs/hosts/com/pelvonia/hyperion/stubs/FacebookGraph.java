// Stands in for Facebook's Graph API as the app reaches it through the old Facebook Android SDK
// (stubs/sdk com.facebook.android.Facebook.request): me, me/events with since/until paging, ?ids=,
// POST to me/events or to an event id, method=delete, me/friends and the pictures. It keeps one
// user's events and friends in memory and answers every request from them.
package com.pelvonia.hyperion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FacebookGraph implements HttpHandler {
	private static final String kUserId = "100001";
	private static final String kUserName = "Pat Example";

	private static final Map<String, JSONObject> _events = new LinkedHashMap<String, JSONObject>();
	private static final List<JSONObject> _friends = new ArrayList<JSONObject>();
	private static final Map<String, byte[]> _pictures = new HashMap<String, byte[]>();
	private static int _lastId = 200000;

	public static synchronized void reset() {
		_events.clear();
		_friends.clear();
		_pictures.clear();
	}

	public static String userName() {
		return kUserName;
	}

	/**
	 * Adds an event of the user's, as made on the site. aFields holds Graph fields such as name,
	 * start_time, location and, for one made earlier, updated_time. Returns its id.
	 */
	public static synchronized String addEvent(JSONObject aFields, byte[] aPicture) throws JSONException {
		String id = store(null, aFields);
		if (aPicture != null) {
			_pictures.put(id, aPicture);
			_events.get(id).put("picture", System.getProperty("hyperion.facebook.graph") + "pictures/" + id + "_q.jpg");
		}
		return id;
	}

	/** aBirthday is MM/DD/YYYY or MM/DD, as the Graph API gives it. */
	public static synchronized String addFriend(String aName, String aBirthday) throws JSONException {
		String id = Integer.toString(++_lastId);
		_friends.add(new JSONObject().put("id", id).put("name", aName).put("birthday", aBirthday)
				.put("updated_time", stamp(System.currentTimeMillis())));
		return id;
	}

	public static synchronized void changeEvent(String aId, String aField, String aValue) throws JSONException {
		store(aId, new JSONObject().put(aField, aValue));
	}

	public static synchronized JSONObject event(String aId) {
		return _events.get(aId);
	}

	public static synchronized List<JSONObject> events() {
		return new ArrayList<JSONObject>(_events.values());
	}

	public static synchronized void removeEvent(String aId) {
		_events.remove(aId);
		_pictures.remove(aId);
	}

	/** Makes or changes an event from aFields and stamps it; a null aId makes a new one. */
	private static String store(String aId, JSONObject aFields) throws JSONException {
		JSONObject event = aId == null ? null : _events.get(aId);
		if (event == null) {
			aId = Integer.toString(++_lastId);
			event = new JSONObject().put("id", aId)
					.put("owner", new JSONObject().put("id", kUserId).put("name", kUserName));
			_events.put(aId, event);
		}
		event.put("updated_time", stamp(System.currentTimeMillis()));
		for (java.util.Iterator<String> i = aFields.keys(); i.hasNext();) {
			String key = i.next();
			event.put(key.equals("privacy_type") ? "privacy" : key, aFields.get(key));
		}
		return aId;
	}

	public void handle(HttpExchange aExchange) throws IOException {
		String path = aExchange.getRequestURI().getPath().substring(1);
		if (path.startsWith("pictures/")) {
			byte[] picture;
			synchronized (FacebookGraph.class) {
				picture = _pictures.get(path.substring(9, path.lastIndexOf('_')));
			}
			reply(aExchange, picture == null ? 404 : 200, picture == null ? new byte[0] : picture);
			return;
		}
		Map<String, String> params = parse(aExchange.getRequestURI().getRawQuery());
		if ("POST".equals(aExchange.getRequestMethod())) {
			InputStream in = aExchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			params.putAll(parse(body.toString("UTF-8")));
		}
		String answer;
		int status = 200;
		try {
			synchronized (FacebookGraph.class) {
				answer = answer(path, aExchange.getRequestMethod(), params);
			}
		} catch (IllegalArgumentException e) {
			status = 400;
			answer = "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage())
					+ ",\"type\":\"OAuthException\"}}";
		} catch (Exception e) {
			throw new IOException(e);
		}
		reply(aExchange, status, answer.getBytes("UTF-8"));
	}

	private static String answer(String aPath, String aMethod, Map<String, String> aParams) throws Exception {
		// Any non-null access_token is taken as the one fixed user's. The Graph API checks the
		// token and answers for the user it belongs to.
		if (aParams.get("access_token") == null) {
			throw new IllegalArgumentException("An active access token must be used");
		}
		String fields = aParams.get("fields");
		boolean post = "POST".equals(aMethod);
		if (aPath.equals("me")) {
			return new JSONObject().put("id", kUserId).put("name", kUserName).toString();
		} else if (aPath.equals("me/friends")) {
			JSONArray data = new JSONArray();
			for (JSONObject friend : _friends) {
				data.put(select(friend, fields));
			}
			// All friends come back in one reply, without the paging the Graph API gives to friend
			// lists.
			return new JSONObject().put("data", data).toString();
		} else if (aPath.equals("me/events") && post) {
			if (aParams.get("name") == null || aParams.get("start_time") == null) {
				throw new IllegalArgumentException("(#100) name and start_time are required");
			}
			aParams.remove("access_token");
			aParams.remove("format");
			return new JSONObject().put("id", store(null, new JSONObject(aParams))).toString();
		} else if (aPath.equals("me/events")) {
			return list(aParams).toString();
		} else if (aPath.length() == 0) {
			JSONObject result = new JSONObject();
			for (String id : aParams.get("ids").split(",")) {
				result.put(id, select(existing(id), fields));
			}
			return result.toString();
		}
		JSONObject event = existing(aPath);
		if ("delete".equals(aParams.get("method")) || "DELETE".equals(aMethod)) {
			removeEvent(aPath);
			return "true";
		} else if (post) {
			aParams.remove("access_token");
			aParams.remove("format");
			store(aPath, new JSONObject(aParams));
			return "true";
		}
		return select(event, fields).toString();
	}

	/** The user's events newest first, from since up to before until, limit at a time. */
	private static JSONObject list(Map<String, String> aParams) throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		long since = aParams.get("since") == null ? Long.MIN_VALUE : time(aParams.get("since"));
		long until = aParams.get("until") == null ? Long.MAX_VALUE : time(aParams.get("until"));
		for (JSONObject event : _events.values()) {
			long start = time(event.getString("start_time"));
			if (start >= since && start < until) {
				events.add(event);
			}
		}
		Collections.sort(events, (a, b) -> Long.compare(time(b.optString("start_time")), time(a.optString("start_time"))));
		int limit = aParams.get("limit") == null ? 25 : Integer.parseInt(aParams.get("limit"));
		JSONArray data = new JSONArray();
		for (JSONObject event : events.subList(0, Math.min(limit, events.size()))) {
			data.put(select(event, aParams.get("fields")));
		}
		// The reply has no paging block with next and previous links, which the Graph API adds to
		// list results. Here callers can page only by since, until and limit.
		return new JSONObject().put("data", data);
	}

	private static JSONObject existing(String aId) {
		JSONObject event = _events.get(aId);
		if (event == null) {
			throw new IllegalArgumentException("(#803) Some of the aliases you requested do not exist: " + aId);
		}
		return event;
	}

	private static JSONObject select(JSONObject aObject, String aFields) throws JSONException {
		if (aFields == null) {
			return aObject;
		}
		JSONObject result = new JSONObject().put("id", aObject.get("id"));
		for (String field : aFields.split(",")) {
			if (aObject.has(field)) {
				result.put(field, aObject.get(field));
			}
		}
		return result;
	}

	private static String stamp(long aTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(aTime));
	}

	/**
	 * Reads a Graph time: Unix seconds, a date (local midnight), or a date and time with or
	 * without an offset (Z, +hh:mm or +hhmm).
	 */
	private static long time(String aValue) {
		try {
			if (aValue.matches("\\d+")) {
				return Long.parseLong(aValue) * 1000;
			}
			if (aValue.length() == 10) {
				return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(aValue).getTime();
			}
			String value = aValue.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
					.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
			return new SimpleDateFormat(value.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss",
					Locale.US).parse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("(#100) Invalid time: " + aValue);
		}
	}

	private static Map<String, String> parse(String aQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (aQuery != null && aQuery.length() > 0) {
			for (String pair : aQuery.split("&")) {
				int at = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"),
						URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
		aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
		OutputStream out = aExchange.getResponseBody();
		out.write(aBody);
		out.close();
	}
}
