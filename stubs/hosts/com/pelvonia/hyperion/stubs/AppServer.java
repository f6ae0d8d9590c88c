// Stands in for the app's own backend (the tapi/ calls of TwitcalServer). It keeps users with
// their passwords, alias addresses and activation, cookie sessions, and the events shared to each
// address, all in memory, and answers each call from that state in the XML the app reads.
package com.pelvonia.hyperion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer implements HttpHandler {
	private static final AppServer _server = new AppServer();

	private static class User {
		String name;
		String password;
		boolean activated;
		List<String> inboxes = new ArrayList<String>();
		List<String> devices = new ArrayList<String>();
		List<String> products = new ArrayList<String>();
	}

	/** A refusal: the HTTP reply still has status 200, the XML carries the code and message. */
	private static class Refusal extends Exception {
		final int status;
		final String element;

		Refusal(int aStatus, String aMessage, String aElement) {
			super(aMessage);
			status = aStatus;
			element = aElement;
		}
	}

	private final Map<String, User> _users = new HashMap<String, User>();
	private final Map<String, String> _sessions = new HashMap<String, String>();
	private final Map<String, Map<String, String>> _boxes = new HashMap<String, Map<String, String>>();
	private final Map<String, List<String>> _mails = new HashMap<String, List<String>>();
	private final Map<String, Integer> _pushes = new HashMap<String, Integer>();
	private final List<Map<String, String>> _tweets = new ArrayList<Map<String, String>>();

	public static AppServer get() {
		return _server;
	}

	/** A user who signed up outside the app: known, but not activated until the app registers it. */
	public synchronized void addUser(String aName, String aPassword) {
		User u = new User();
		u.name = aName;
		u.password = aPassword;
		_users.put(aName, u);
	}

	/** The mails sent to an address, oldest first. */
	public synchronized List<String> mails(String aAddress) {
		List<String> mails = _mails.get(aAddress);
		return mails == null ? new ArrayList<String>() : new ArrayList<String>(mails);
	}

	/** The uids waiting in an address's inbox. */
	public synchronized List<String> inbox(String aAddress) {
		return new ArrayList<String>(box(aAddress).keySet());
	}

	public synchronized List<Map<String, String>> tweets() {
		return new ArrayList<Map<String, String>>(_tweets);
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		byte[] body = aExchange.getRequestBody().readAllBytes();
		String type = aExchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> params = (type != null && type.startsWith("multipart/form-data"))
			? multipart(type, body) : urlEncoded(new String(body, StandardCharsets.UTF_8));
		String path = aExchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		StringBuilder xml = new StringBuilder();
		int status = 200;
		String message = null;
		byte[] calendar = null;
		synchronized (this) {
			try {
				if (call.equals("getevent"))
					calendar = getEvent(aExchange, params);
				else
					answer(call, aExchange, params, xml);
			} catch (Refusal r) {
				status = r.status;
				message = r.getMessage();
				xml.append(r.element == null ? "" : r.element);
			} catch (RuntimeException e) {
				status = 500;
				message = "Failed to process request";
			}
		}
		if (calendar != null) {
			reply(aExchange, "text/calendar; charset=utf-8", calendar);
			return;
		}
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status>" + status
			+ "</status>" + (message == null ? "" : "<message>" + message + "</message>") + xml
			+ "</response>";
		reply(aExchange, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private void answer(String aCall, HttpExchange aExchange, Map<String, byte[]> aParams,
			StringBuilder aXml) throws Refusal {
		String name = text(aParams, "data[User][username]");
		String password = text(aParams, "data[User][password]");
		if (aCall.equals("registersnapcaluser")) {
			if (name == null || name.indexOf('@') < 1)
				throw new Refusal(400, "Invalid Email address", element("username", name));
			User u = _users.get(name);
			if (u != null && (u.activated || !u.password.equals(password)) || owner(name) != u)
				throw new Refusal(400, "Email address already in use", element("username", name));
			if (password == null || password.length() == 0)
				throw new Refusal(400, "Failed to process request", null);
			List<String> inboxes = checkInboxes(u, list(aParams, "data[Inbox][", "][email]"));
			if (u == null) {
				u = new User();
				u.name = name;
				_users.put(name, u);
			}
			u.password = password;
			u.activated = true;
			u.inboxes = inboxes;
			userXml(u, aXml);
		} else if (aCall.equals("login")) {
			User u = _users.get(name);
			if (u == null || !u.password.equals(password))
				throw new Refusal(401, "Invalid twitcal username or password", null);
			if (!u.activated) {
				StringBuilder xml = new StringBuilder();
				userXml(u, xml);
				throw new Refusal(403, "Account Not Activated", xml.toString());
			}
			String sid = UUID.randomUUID().toString();
			_sessions.put(sid, u.name);
			aExchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
			userXml(u, aXml);
		} else if (aCall.equals("logout")) {
			_sessions.remove(sessionId(aExchange));
		} else if (aCall.equals("requestnewpassword")) {
			User u = _users.get(name);
			if (u == null)
				throw new Refusal(404, "Account Not Found", element("username", name));
			u.password = UUID.randomUUID().toString().substring(0, 8);
			mail(u.name, "Your new password: " + u.password);
		} else {
			sessionCall(aCall, session(aExchange), aParams, aXml);
		}
	}

	private void sessionCall(String aCall, User aUser, Map<String, byte[]> aParams,
			StringBuilder aXml) throws Refusal {
		String address = text(aParams, "data[Event][email]");
		if (aCall.equals("setpasswd")) {
			String password = text(aParams, "data[User][password]");
			if (!aUser.name.equals(text(aParams, "data[User][username]")) ||
					!aUser.password.equals(text(aParams, "data[User][oldPasswd]")))
				throw new Refusal(401, "Invalid twitcal username or password", null);
			if (password == null || password.length() == 0)
				throw new Refusal(400, "Failed to process request", null);
			aUser.password = password;
		} else if (aCall.equals("registersnapcalinboxes")) {
			aUser.inboxes = checkInboxes(aUser, list(aParams, "data[Inbox][", "][email]"));
			userXml(aUser, aXml);
		} else if (aCall.equals("geteventlist")) {
			for (String uid : ownBox(aUser, address).keySet())
				aXml.append(element("uid", uid));
		} else if (aCall.equals("removeevents")) {
			Map<String, String> box = ownBox(aUser, address);
			for (String uid : list(aParams, "data[Event][uid][", "]"))
				box.remove(uid);
		} else if (aCall.equals("shareevents")) {
			String ics = text(aParams, "data[Event][ics][0]");
			String uid = uid(ics);
			for (String to : list(aParams, "data[Event][to][", "]"))
				box(to).put(uid, ics);
		} else if (aCall.equals("tweetevent")) {
			String ics = text(aParams, "data[Event][ics]");
			String screenName = text(aParams, "data[Twitter][username]");
			if (!TwitterHost.get().isAccessToken(screenName, text(aParams, "data[Twitter][token]"),
					text(aParams, "data[Twitter][secret]")))
				throw new Refusal(401, "Invalid Twitter username or password", null);
			Map<String, String> tweet = new HashMap<String, String>();
			tweet.put("uid", uid(ics));
			tweet.put("screenName", screenName);
			tweet.put("tweet", text(aParams, "data[Twitter][tweet]"));
			tweet.put("ics", ics);
			_tweets.add(tweet);
		} else if (aCall.equals("removetwitterevent")) {
			String uid = text(aParams, "data[Event][uid]");
			_tweets.removeIf(t -> t.get("uid").equals(uid));
		} else if (aCall.equals("pusheventnotification")) {
			for (String to : list(aParams, "data[To][", "]"))
				_pushes.merge(to, 1, Integer::sum);
		} else if (aCall.equals("registercellphone")) {
			aUser.devices.add(text(aParams, "data[Cellphone][type]") + ":"
				+ text(aParams, "data[Cellphone][identifier]"));
		} else if (aCall.equals("registerproduct")) {
			aUser.products.add(text(aParams, "data[Payment][product_id]"));
		} else {
			throw new Refusal(404, "Failed to process request", null);
		}
	}

	private byte[] getEvent(HttpExchange aExchange, Map<String, byte[]> aParams) throws Refusal {
		String ics = ownBox(session(aExchange), text(aParams, "data[Event][email]"))
			.get(text(aParams, "data[Event][uid]"));
		if (ics == null)
			throw new Refusal(404, "Failed to process request", null);
		return ics.getBytes(StandardCharsets.UTF_8);
	}

	private User session(HttpExchange aExchange) throws Refusal {
		String name = _sessions.get(sessionId(aExchange));
		if (name == null)
			throw new Refusal(401, "Failed to process request", null);
		return _users.get(name);
	}

	private static String sessionId(HttpExchange aExchange) {
		String cookie = aExchange.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("SID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		return m.find() ? m.group(1) : null;
	}

	/** The user whose name or alias is aAddress, or null. */
	private User owner(String aAddress) {
		for (User u : _users.values()) {
			if (u.name.equals(aAddress) || u.inboxes.contains(aAddress))
				return u;
		}
		return null;
	}

	private List<String> checkInboxes(User aUser, List<String> aInboxes) throws Refusal {
		for (String address : aInboxes) {
			if (address.indexOf('@') < 1)
				throw new Refusal(400, "Invalid Email address", element("email", address));
			User owner = owner(address);
			if (owner != null && owner != aUser)
				throw new Refusal(400, "Email address already in use", element("email", address));
		}
		return aInboxes;
	}

	private Map<String, String> box(String aAddress) {
		return _boxes.computeIfAbsent(aAddress, a -> new LinkedHashMap<String, String>());
	}

	/** The inbox of an address that belongs to aUser. */
	private Map<String, String> ownBox(User aUser, String aAddress) throws Refusal {
		if (!aUser.name.equals(aAddress) && !aUser.inboxes.contains(aAddress))
			throw new Refusal(403, "Failed to process request", element("email", aAddress));
		return box(aAddress);
	}

	private void userXml(User aUser, StringBuilder aXml) {
		aXml.append("<username activated=\"" + aUser.activated + "\" count=\""
			+ box(aUser.name).size() + "\">" + escape(aUser.name) + "</username>");
		for (String address : aUser.inboxes)
			aXml.append("<email count=\"" + box(address).size() + "\">" + escape(address) + "</email>");
	}

	private void mail(String aAddress, String aText) {
		_mails.computeIfAbsent(aAddress, a -> new ArrayList<String>()).add(aText);
	}

	private static String element(String aName, String aValue) {
		return "<" + aName + " status=\"400\">" + escape(aValue) + "</" + aName + ">";
	}

	private static String escape(String aText) {
		return aText == null ? "" : aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The event's UID, from its unfolded iCalendar lines. */
	private static String uid(String aIcs) throws Refusal {
		Matcher m = Pattern.compile("(?m)^UID[^:]*:(.*?)\r?$")
			.matcher(aIcs == null ? "" : aIcs.replaceAll("\r?\n[ \t]", ""));
		if (!m.find())
			throw new Refusal(400, "Failed to process request", null);
		return m.group(1);
	}

	private static String text(Map<String, byte[]> aParams, String aName) {
		byte[] value = aParams.get(aName);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** The values of aPrefix + index + aSuffix, in index order. */
	private static List<String> list(Map<String, byte[]> aParams, String aPrefix, String aSuffix) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; aParams.containsKey(aPrefix + i + aSuffix); i++)
			values.add(text(aParams, aPrefix + i + aSuffix));
		return values;
	}

	private static Map<String, byte[]> urlEncoded(String aBody) {
		Map<String, byte[]> params = new HashMap<String, byte[]>();
		for (String pair : aBody.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)
						.getBytes(StandardCharsets.UTF_8));
		}
		return params;
	}

	/**
	 * The app's boundary holds double quotes, so the header carries it as a quoted string with
	 * escapes: boundary="\"abc\"".
	 */
	private static Map<String, byte[]> multipart(String aType, byte[] aBody) {
		Matcher m = Pattern.compile("boundary=(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;\\s]+)").matcher(aType);
		m.find();
		String boundary = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
		String body = new String(aBody, StandardCharsets.ISO_8859_1);
		Map<String, byte[]> params = new HashMap<String, byte[]>();
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (end < 0 || !name.find() || name.start() > end)
				continue;
			String content = part.substring(end + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			params.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return params;
	}

	private static void reply(HttpExchange aExchange, String aType, byte[] aBody) throws IOException {
		aExchange.getResponseHeaders().set("Content-Type", aType);
		aExchange.sendResponseHeaders(200, aBody.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(aBody);
		}
	}
}
