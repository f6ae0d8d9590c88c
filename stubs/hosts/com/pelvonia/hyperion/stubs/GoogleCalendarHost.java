// Stands in for Google Calendar API v3 (https://www.googleapis.com/calendar/v3/): the calls of
// GoogleServer, CalendarSynchronizer and EventSynchronizer - calendarList list, patch and delete,
// calendars insert and patch, events list, insert, update and delete, and instances. Calendars,
// each user's calendar list and the events live in memory. Every change takes the next number of
// one counter: it is the etag, it orders the lists, and page and sync tokens are such numbers.
// expireSyncTokens() makes the sync tokens given so far stale (410), as the server does after a
// while. The user is the one named in the token of the Play services stand-in (GoogleAuthUtil);
// a user's list starts with a primary calendar named after the account.
package com.pelvonia.hyperion.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class GoogleCalendarHost implements HttpHandler {
	/**
	 * Pages hold at most this many items, and the maxResults parameter is never read. Google
	 * Calendar API honours maxResults and defaults to larger pages.
	 */
	private static final int kPageSize = 20;
	private static final String[] kColors = { "#9fc6e7", "#7bd148", "#fad165", "#f691b2", "#b99aff" };
	private static final DateTimeFormatter kIcsTime = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

	private static final Map<String, JsonObject> _calendars = new HashMap<String, JsonObject>();
	private static final Map<String, Map<String, JsonObject>> _events = new HashMap<String, Map<String, JsonObject>>();
	private static final Map<String, Map<String, JsonObject>> _lists = new HashMap<String, Map<String, JsonObject>>();
	private static long _seq;
	private static long _lastTime;
	private static int _generation;

	public static synchronized void expireSyncTokens() {
		_generation++;
	}

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int _code;
		final String _reason;

		Failure(int aCode, String aReason, String aMessage) {
			super(aMessage);
			_code = aCode;
			_reason = aReason;
		}
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		int code = 200;
		JsonElement answer;
		try {
			synchronized (GoogleCalendarHost.class) {
				answer = answer(aExchange);
			}
			if (answer == null) {
				code = 204;
			}
		} catch (Failure f) {
			code = f._code;
			answer = JsonParser.parseString("{\"error\":{\"code\":" + code + ",\"message\":\"" + f.getMessage()
				+ "\",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + f._reason + "\",\"message\":\"" + f.getMessage() + "\"}]}}");
		} catch (RuntimeException e) {
			code = 400;
			answer = JsonParser.parseString("{\"error\":{\"code\":400,\"message\":\"Bad Request\"}}");
		}
		if (answer == null) {
			aExchange.sendResponseHeaders(code, -1);
		} else {
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			aExchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			aExchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = aExchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		aExchange.close();
	}

	private static JsonElement answer(HttpExchange aExchange) throws Failure, IOException {
		String auth = aExchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer stub-token-") || auth.lastIndexOf('-') < 18) {
			throw new Failure(401, "authError", "Invalid Credentials");
		}
		Map<String, JsonObject> list = listOf(auth.substring(18, auth.lastIndexOf('-')));
		String method = aExchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		method = method != null ? method : aExchange.getRequestMethod();
		String[] path = aExchange.getRequestURI().getRawPath().replaceFirst("^/calendar/v3/", "").split("/");
		for (int i = 0; i < path.length; i++) {
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		}
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = aExchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		InputStream in = aExchange.getRequestBody();
		if ("gzip".equals(aExchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		JsonObject body = text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
		String call = method + " " + path[0] + " " + path.length;

		if (call.equals("GET users 3")) {
			return calendarList(list, query);
		} else if (call.equals("PATCH users 4")) {
			JsonObject entry = entry(list, path[3]);
			for (String key : body.keySet()) {
				if (!key.endsWith("Color") || "true".equals(query.get("colorRgbFormat"))) {
					entry.add(key, body.get(key));
				}
			}
			touch(entry);
			return fields(listEntry(entry), query);
		} else if (call.equals("DELETE users 4")) {
			if (entry(list, path[3]).has("primary")) {
				throw new Failure(400, "cannotDeletePrimaryCalendar", "Cannot remove the primary calendar");
			}
			JsonObject gone = new JsonObject();
			gone.addProperty("kind", "calendar#calendarListEntry");
			gone.addProperty("id", path[3]);
			gone.addProperty("deleted", true);
			touch(gone);
			list.put(path[3], gone);
			return null;
		} else if (call.equals("POST calendars 1")) {
			// The body is stored without checking for a summary. The API rejects a calendars
			// insert that has no summary.
			JsonObject calendar = newCalendar(UUID.randomUUID().toString().replace("-", "") + "@group.calendar.google.com", body);
			addEntry(list, calendar, "owner");
			return calendar;
		} else if (call.equals("PATCH calendars 2")) {
			JsonObject calendar = _calendars.get(path[1]);
			if (!"owner".equals(entry(list, path[1]).get("accessRole").getAsString())) {
				throw new Failure(403, "forbidden", "Forbidden");
			}
			for (String key : body.keySet()) {
				calendar.add(key, body.get(key));
			}
			touch(calendar);
			// Every list that holds the calendar shows the new summary to its next sync.
			for (Map<String, JsonObject> other : _lists.values()) {
				if (other.containsKey(path[1]) && !other.get(path[1]).has("deleted")) {
					touch(other.get(path[1]));
				}
			}
			return fields(calendar, query);
		}

		String role = entry(list, path[1]).get("accessRole").getAsString();
		Map<String, JsonObject> events = _events.get(path[1]);
		boolean writer = role.equals("owner") || role.equals("writer");
		if (call.equals("GET calendars 3")) {
			return eventList(path[1], role, events, query);
		} else if (call.equals("GET calendars 5")) {
			return instances(events, path[3], query);
		} else if (!writer) {
			throw new Failure(403, "requiredAccessLevel", "You need to have writer access to this calendar.");
		} else if (call.equals("POST calendars 3")) {
			if (body.get("start") == null || body.get("end") == null) {
				throw new Failure(400, "required", "Missing time.");
			}
			// A caller's id is taken as given. The API accepts only ids of 5 to 1024 characters
			// drawn from lowercase base32hex (a-v and 0-9).
			String id = body.has("id") ? body.get("id").getAsString() : UUID.randomUUID().toString().replace("-", "");
			if (events.containsKey(id)) {
				throw new Failure(409, "duplicate", "The requested identifier already exists.");
			}
			body.addProperty("id", id);
			JsonObject event = store(events, body);
			event.add("created", event.get("updated"));
			return event;
		} else if (call.equals("PUT calendars 4")) {
			JsonObject old = event(events, path[3]);
			for (String key : new String[] { "id", "created", "recurringEventId", "originalStartTime" }) {
				if (old.has(key) && !body.has(key)) {
					body.add(key, old.get(key));
				}
			}
			return store(events, body);
		} else if (call.equals("DELETE calendars 4")) {
			JsonObject old = event(events, path[3]);
			if ("cancelled".equals(old.get("status").getAsString())) {
				throw new Failure(410, "deleted", "Resource has been deleted");
			}
			old.addProperty("status", "cancelled");
			store(events, old);
			return null;
		}
		throw new Failure(404, "notFound", "Not Found");
	}

	private static Map<String, JsonObject> listOf(String aUser) {
		Map<String, JsonObject> list = _lists.get(aUser);
		if (list == null) {
			list = new HashMap<String, JsonObject>();
			_lists.put(aUser, list);
			JsonObject summary = new JsonObject();
			summary.addProperty("summary", aUser);
			addEntry(list, newCalendar(aUser, summary), "owner").addProperty("primary", true);
		}
		return list;
	}

	private static JsonObject newCalendar(String aId, JsonObject aBody) {
		JsonObject calendar = aBody.deepCopy();
		calendar.addProperty("kind", "calendar#calendar");
		calendar.addProperty("id", aId);
		if (!calendar.has("timeZone")) {
			calendar.addProperty("timeZone", "UTC");
		}
		touch(calendar);
		_calendars.put(aId, calendar);
		_events.put(aId, new LinkedHashMap<String, JsonObject>());
		return calendar;
	}

	private static JsonObject addEntry(Map<String, JsonObject> aList, JsonObject aCalendar, String aRole) {
		JsonObject entry = new JsonObject();
		entry.addProperty("kind", "calendar#calendarListEntry");
		entry.addProperty("id", aCalendar.get("id").getAsString());
		entry.addProperty("accessRole", aRole);
		entry.addProperty("backgroundColor", kColors[_calendars.size() % kColors.length]);
		entry.addProperty("foregroundColor", "#000000");
		touch(entry);
		aList.put(aCalendar.get("id").getAsString(), entry);
		return entry;
	}

	private static JsonObject entry(Map<String, JsonObject> aList, String aId) throws Failure {
		JsonObject entry = aList.get(aId);
		if (entry == null || entry.has("deleted")) {
			throw new Failure(404, "notFound", "Not Found");
		}
		return entry;
	}

	/** The entry as listed: with the calendar's summary and time zone unless it was removed. */
	private static JsonObject listEntry(JsonObject aEntry) {
		JsonObject entry = aEntry.deepCopy();
		if (!entry.has("deleted")) {
			JsonObject calendar = _calendars.get(entry.get("id").getAsString());
			entry.add("summary", calendar.get("summary"));
			entry.add("timeZone", calendar.get("timeZone"));
		}
		return entry;
	}

	private static JsonObject calendarList(Map<String, JsonObject> aList, Map<String, String> aQuery) throws Failure {
		long since = aQuery.containsKey("syncToken") ? since(aQuery.get("syncToken")) : -1;
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject entry : aList.values()) {
			// Without a sync token, removed entries are always left out, and showDeleted,
			// showHidden and minAccessRole have no effect. The API's calendarList list reads all
			// three.
			if (since >= 0 ? seq(entry) > since : !entry.has("deleted")) {
				items.add(listEntry(entry));
			}
		}
		JsonObject feed = new JsonObject();
		feed.addProperty("kind", "calendar#calendarList");
		return page(feed, items, aQuery);
	}

	/**
	 * With a sync token: every change since, deleted events included. Otherwise updatedMin keeps
	 * events changed since then, deleted ones included; without it deleted events are left out,
	 * except cancelled instances of a recurring event. timeMin drops single events that end by
	 * then.
	 */
	private static JsonObject eventList(String aCalendarId, String aRole, Map<String, JsonObject> aEvents,
			Map<String, String> aQuery) throws Failure {
		// Of the events list parameters, only syncToken, updatedMin, timeMin, showDeleted and
		// pageToken are read. timeMax, singleEvents, orderBy and q change nothing here, unlike in
		// the API.
		String syncToken = aQuery.get("syncToken");
		if (syncToken != null && (aQuery.containsKey("updatedMin") || aQuery.containsKey("timeMin"))) {
			throw new Failure(400, "invalid", "Sync token cannot be used with other request restrictions.");
		}
		long since = syncToken != null ? since(syncToken) : -1;
		long updatedMin = aQuery.containsKey("updatedMin") ? millis(aQuery.get("updatedMin")) : -1;
		long timeMin = aQuery.containsKey("timeMin") ? millis(aQuery.get("timeMin")) : Long.MIN_VALUE;
		List<JsonObject> items = new ArrayList<JsonObject>();
		long updated = 0;
		for (JsonObject event : aEvents.values()) {
			boolean cancelled = "cancelled".equals(event.get("status").getAsString());
			updated = Math.max(updated, millis(event.get("updated").getAsString()));
			if (since >= 0 ? seq(event) <= since
					: updatedMin >= 0 ? millis(event.get("updated").getAsString()) < updatedMin
					: cancelled && !"true".equals(aQuery.get("showDeleted")) && !event.has("recurringEventId")) {
				continue;
			}
			if (!event.has("recurrence") && millis(event.getAsJsonObject("end")) <= timeMin) {
				continue;
			}
			items.add(event);
		}
		JsonObject feed = new JsonObject();
		feed.addProperty("kind", "calendar#events");
		feed.add("summary", _calendars.get(aCalendarId).get("summary"));
		feed.add("timeZone", _calendars.get(aCalendarId).get("timeZone"));
		feed.addProperty("accessRole", aRole);
		if (updated != 0) {
			feed.addProperty("updated", Instant.ofEpochMilli(updated).toString());
		}
		return page(feed, items, aQuery);
	}

	/** Items are taken in the order of change, up to the change the first page saw. */
	private static JsonObject page(JsonObject aFeed, List<JsonObject> aItems, Map<String, String> aQuery) {
		long after = 0;
		long upTo = _seq;
		if (aQuery.containsKey("pageToken")) {
			String[] token = aQuery.get("pageToken").split(":");
			after = Long.parseLong(token[0]);
			upTo = Long.parseLong(token[1]);
		}
		aItems.sort(Comparator.comparingLong(GoogleCalendarHost::seq));
		JsonArray items = new JsonArray();
		for (JsonObject item : aItems) {
			if (seq(item) > after && seq(item) <= upTo) {
				if (items.size() == kPageSize) {
					aFeed.addProperty("nextPageToken", after + ":" + upTo);
					aFeed.add("items", items);
					return aFeed;
				}
				items.add(item);
				after = seq(item);
			}
		}
		aFeed.add("items", items);
		aFeed.addProperty("nextSyncToken", "g" + _generation + "s" + upTo);
		return aFeed;
	}

	private static long since(String aSyncToken) throws Failure {
		String prefix = "g" + _generation + "s";
		if (!aSyncToken.startsWith(prefix)) {
			throw new Failure(410, "fullSyncRequired", "Sync token is no longer valid, a full sync is required.");
		}
		return Long.parseLong(aSyncToken.substring(prefix.length()));
	}

	private static JsonObject store(Map<String, JsonObject> aEvents, JsonObject aEvent) {
		aEvent.addProperty("kind", "calendar#event");
		if (!aEvent.has("status")) {
			aEvent.addProperty("status", "confirmed");
		}
		touch(aEvent);
		String id = aEvent.get("id").getAsString();
		aEvents.remove(id);
		aEvents.put(id, aEvent);
		return aEvent;
	}

	/** A stored event, or an instance of a recurring one named "<id>_<original start>". */
	private static JsonObject event(Map<String, JsonObject> aEvents, String aId) throws Failure {
		JsonObject event = aEvents.get(aId);
		int mark = aId.lastIndexOf('_');
		if (event == null && mark > 0 && aEvents.containsKey(aId.substring(0, mark))) {
			for (JsonObject instance : occurrences(aEvents.get(aId.substring(0, mark)))) {
				if (instance.get("id").getAsString().equals(aId)) {
					return instance;
				}
			}
		}
		if (event == null) {
			throw new Failure(404, "notFound", "Not Found");
		}
		return event;
	}

	private static JsonObject instances(Map<String, JsonObject> aEvents, String aId, Map<String, String> aQuery)
			throws Failure {
		// timeMin, timeMax, showDeleted, maxResults and pageToken are not read, so every instance
		// that is not cancelled comes in one reply. The API's instances call honours those
		// parameters.
		JsonObject base = aEvents.get(aId);
		if (base == null || !base.has("recurrence")) {
			throw new Failure(404, "notFound", "Not Found");
		}
		String originalStart = aQuery.get("originalStart");
		JsonArray items = new JsonArray();
		for (JsonObject instance : occurrences(base)) {
			JsonObject stored = aEvents.get(instance.get("id").getAsString());
			instance = stored != null ? stored : instance;
			if ((originalStart == null || millis(instance.getAsJsonObject("originalStartTime")) == millis(originalStart))
					&& !"cancelled".equals(instance.get("status").getAsString())) {
				items.add(instance);
			}
		}
		JsonObject feed = new JsonObject();
		feed.addProperty("kind", "calendar#events");
		feed.add("items", items);
		return feed;
	}

	/**
	 * The instances of a recurring event, at most 1000: its RRULE's FREQ, INTERVAL, COUNT, UNTIL
	 * and a weekly BYDAY, less its EXDATEs (read in the start's time zone unless they end in Z).
	 */
	private static List<JsonObject> occurrences(JsonObject aBase) {
		JsonObject start = aBase.getAsJsonObject("start");
		boolean allDay = start.has("date");
		ZoneId zone = allDay || !start.has("timeZone") ? ZoneOffset.UTC : ZoneId.of(start.get("timeZone").getAsString());
		ZonedDateTime first = Instant.ofEpochMilli(millis(start)).atZone(zone);
		Duration length = Duration.ofMillis(millis(aBase.getAsJsonObject("end")) - millis(start));
		Map<String, String> rule = new HashMap<String, String>();
		Set<Instant> exdates = new HashSet<Instant>();
		for (JsonElement line : aBase.getAsJsonArray("recurrence")) {
			String text = line.getAsString();
			String value = text.substring(text.indexOf(':') + 1);
			// Lines other than RRULE and EXDATE, such as RDATE, are skipped. So are rule parts
			// other than FREQ, INTERVAL, COUNT, UNTIL and a weekly BYDAY, such as BYMONTHDAY or a
			// monthly BYDAY. Such events therefore expand differently than under the API's full
			// RFC 5545 rules.
			for (String part : value.split(text.startsWith("RRULE") ? ";" : ",")) {
				if (text.startsWith("RRULE")) {
					rule.put(part.split("=")[0], part.split("=")[1]);
				} else if (text.startsWith("EXDATE")) {
					exdates.add(icsTime(part, zone));
				}
			}
		}
		ChronoUnit unit = Map.of("DAILY", ChronoUnit.DAYS, "WEEKLY", ChronoUnit.WEEKS, "MONTHLY", ChronoUnit.MONTHS,
			"YEARLY", ChronoUnit.YEARS).get(rule.get("FREQ"));
		int interval = Integer.parseInt(rule.getOrDefault("INTERVAL", "1"));
		int count = Integer.parseInt(rule.getOrDefault("COUNT", "1000"));
		Instant until = rule.containsKey("UNTIL") ? icsTime(rule.get("UNTIL"), zone) : Instant.MAX;
		List<String> byDay = unit == ChronoUnit.WEEKS && rule.containsKey("BYDAY") ? Arrays.asList(rule.get("BYDAY").split(",")) : null;
		LocalDate firstWeek = first.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		List<JsonObject> instances = new ArrayList<JsonObject>();
		for (int step = 0, n = 0; n < count && step < 5000; step++) {
			ZonedDateTime time = byDay == null ? first.plus((long) step * interval, unit) : first.plusDays(step);
			if (byDay != null && (!byDay.contains(time.getDayOfWeek().name().substring(0, 2))
					|| ChronoUnit.WEEKS.between(firstWeek, time.toLocalDate()) % interval != 0)) {
				continue;
			}
			if (time.toInstant().isAfter(until)) {
				break;
			}
			n++;
			if (!exdates.contains(time.toInstant())) {
				JsonObject instance = aBase.deepCopy();
				instance.remove("recurrence");
				String id = aBase.get("id").getAsString();
				instance.addProperty("id", id + "_" + (allDay ? time.format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8)
					: time.withZoneSameInstant(ZoneOffset.UTC).format(kIcsTime) + "Z"));
				instance.addProperty("recurringEventId", id);
				instance.add("originalStartTime", timeJson(time, allDay, start));
				instance.add("start", timeJson(time, allDay, start));
				instance.add("end", timeJson(time.plus(length), allDay, start));
				instances.add(instance);
			}
		}
		return instances;
	}

	private static JsonObject timeJson(ZonedDateTime aTime, boolean aAllDay, JsonObject aLike) {
		JsonObject time = new JsonObject();
		if (aAllDay) {
			time.addProperty("date", aTime.toLocalDate().toString());
		} else {
			time.addProperty("dateTime", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(aTime));
		}
		if (aLike.has("timeZone")) {
			time.add("timeZone", aLike.get("timeZone"));
		}
		return time;
	}

	private static Instant icsTime(String aValue, ZoneId aZone) {
		if (aValue.length() == 8) {
			return LocalDate.parse(aValue, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant();
		}
		return LocalDateTime.parse(aValue.substring(0, 15), kIcsTime).atZone(aValue.endsWith("Z") ? ZoneOffset.UTC : aZone).toInstant();
	}

	/** An all-day date counts from its midnight in UTC. */
	private static long millis(String aRfc3339) {
		return aRfc3339.length() == 10 ? LocalDate.parse(aRfc3339).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
			: OffsetDateTime.parse(aRfc3339).toInstant().toEpochMilli();
	}

	private static long millis(JsonObject aTime) {
		return millis((aTime.has("date") ? aTime.get("date") : aTime.get("dateTime")).getAsString());
	}

	private static long seq(JsonObject aObject) {
		return Long.parseLong(aObject.get("etag").getAsString().replace("\"", ""));
	}

	/** Gives aObject the next etag and, for an event, a later update time. */
	private static void touch(JsonObject aObject) {
		_seq++;
		aObject.addProperty("etag", "\"" + _seq + "\"");
		if ("calendar#event".equals(aObject.has("kind") ? aObject.get("kind").getAsString() : null)) {
			_lastTime = Math.max(System.currentTimeMillis(), _lastTime + 1);
			aObject.addProperty("updated", Instant.ofEpochMilli(_lastTime).toString());
		}
	}

	private static JsonObject fields(JsonObject aObject, Map<String, String> aQuery) {
		if (!aQuery.containsKey("fields")) {
			return aObject;
		}
		JsonObject part = new JsonObject();
		// Only a flat, comma-separated list of top-level keys is understood. The API's fields
		// syntax also selects nested parts, such as items(id,summary).
		for (String key : aQuery.get("fields").split(",")) {
			if (aObject.has(key)) {
				part.add(key, aObject.get(key));
			}
		}
		return part;
	}
}
