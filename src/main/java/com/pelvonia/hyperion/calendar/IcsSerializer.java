/*
 * Converts events between the app's TwitcalEvent and outside forms, using plain maps keyed by
 * iCalendar property names (DTSTART, SUMMARY, RRULE, EXDATE, VALARM…) plus keys such as allday and
 * DataSource as the common import shape. Input comes from iCalendar bytes, Android provider
 * entries, Google Calendar events, and Facebook event or friend JSON. Output goes to iCalendar
 * bytes, Google Event objects and Facebook parameter bundles. Times are millisecond longs: timed
 * values pass through UTC, while all-day values are kept as local midnights. PRODID is written
 * from _prodId, which stays null until initialize has run.
 */
package com.pelvonia.hyperion.calendar;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.api.services.calendar.model.Event;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class IcsSerializer {
	private static final String TAG = "SnapCal.Ics";
	private static final Charset UTF8CHARSET = Charset.forName("utf-8");
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Always paired with the UTC zone, so the literal Z is accurate; 19:00 UTC on 4 July 2012
	 * gives "20120704T190000Z".
	 */
	private static final String UTC_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
	private static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Tried in order: with an offset or Z, then a bare local time read in the caller's zone, then
	 * a date alone.
	 */
	private static final String[] ICS_DATE_FORMATS = {
		"yyyyMMdd'T'HHmmssX", "yyyyMMdd'T'HHmmss", DATE_FORMAT
	};

	private static String _prodId;

	public static void initialize(Context aContext) {
		_prodId = "-//" + aContext.getPackageName() + "//NONSGML Calendar//EN";
	}

	/**
	 * Lines are folded at 75 octets of UTF-8, never inside a character.
	 */
	private static void appendLine(StringBuilder aBuilder, String aLine) {
		// Counts the UTF-8 octets already on the current physical line, which never goes above 75.
		int octets = 0;
		for (int i = 0; i < aLine.length(); i++) {
			char c = aLine.charAt(i);
			// A surrogate pair is charged 4 octets on its high half and 0 on its low half, so a
			// fold can only fall before the pair, never between its halves.
			int n = c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isHighSurrogate(c) ? 4
				: Character.isLowSurrogate(c) ? 0 : 3;
			if (octets + n > 75) {
				aBuilder.append("\r\n ");
				// The continuation line starts with a space, which takes one octet; 80 ASCII
				// characters give 75 on the first line and 6 on the second.
				octets = 1;
			}
			aBuilder.append(c);
			octets += n;
		}
		aBuilder.append("\r\n");
	}

	private static void appendText(StringBuilder aBuilder, String aName, String aText) {
		// A null text writes no property line. Backslashes are escaped first so the escapes added
		// afterwards are not doubled, and CRLF is replaced before LF so it becomes one \n.
		if (aText != null)
			appendLine(aBuilder, aName + ":" + aText.replace("\\", "\\\\").replace(";", "\\;")
				.replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n"));
	}

	/**
	 * A backslash drops and keeps the next character as is, except n or N, which become a newline;
	 * "a\,b\nc" gives "a,b", a newline, then "c". A lone trailing backslash is kept.
	 */
	private static String unescape(String aText) {
		StringBuilder sb = new StringBuilder(aText.length());
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			if (c == '\\' && i + 1 < aText.length()) {
				c = aText.charAt(++i);
				if (c == 'n' || c == 'N')
					c = '\n';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Each call builds its own SimpleDateFormat, so no formatter state is shared between callers.
	 */
	private static String format(String aPattern, TimeZone aZone, long aDate) {
		SimpleDateFormat format = new SimpleDateFormat(aPattern, Locale.US);
		format.setTimeZone(aZone);
		return format.format(new Date(aDate));
	}

	/**
	 * The whole text must match one of the patterns; a pattern without a zone reads it in aZone.
	 */
	private static long parse(String aText, TimeZone aZone, String[] aPatterns) throws ParseException {
		for (String pattern : aPatterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(aZone);
			ParsePosition position = new ParsePosition(0);
			// The whole-text check at the next step rejects "20120704T190000" under the date-only
			// pattern, which would otherwise stop at index 8; if no pattern matches, a
			// ParseException is thrown.
			Date date = format.parse(aText, position);
			if (date != null && position.getIndex() == aText.length())
				return date.getTime();
		}
		throw new ParseException(aText, 0);
	}

	/**
	 * Writes a normal event with no follow request.
	 */
	public static byte[] icsStringFromEvent(TwitcalEvent aEvent) {
		return icsStringFromEvent(aEvent, IcsType.IcsTypeNormal, null);
	}

	public static byte[] icsStringFromEvent(TwitcalEvent aEvent, IcsType aType) {
		return icsStringFromEvent(aEvent, aType, null);
	}

	public static byte[] icsStringFromEvent(TwitcalEvent aEvent, String aFollowerScreenName) {
		return icsStringFromEvent(aEvent, IcsType.IcsTypeNormal, aFollowerScreenName);
	}

	/**
	 * The sender is the account's user, and the Twitter name is the follower's for a follow
	 * request, otherwise the user's own, so that recipients can follow it. The remove form
	 * carries STATUS CANCELLED, which deletes the recipient's copy.
	 */
	private static byte[] icsStringFromEvent(TwitcalEvent aEvent, IcsType aType,
			String aFollowerScreenName) {
		// Properties are written in a fixed order, each as a folded line, inside one VCALENDAR
		// holding one VEVENT.
		StringBuilder sb = new StringBuilder(1024);
		appendLine(sb, "BEGIN:VCALENDAR");
		appendLine(sb, "VERSION:2.0");
		appendLine(sb, "PRODID:" + _prodId);
		appendLine(sb, "BEGIN:VEVENT");
		appendText(sb, "UID", aEvent.uid());
		appendLine(sb, "DTSTAMP:" + format(UTC_DATE_TIME_FORMAT, UTC, aEvent.dtstamp()));
		if (aEvent.allday()) {
			// All-day dates are the default zone's calendar day of the stored instant, so a stored
			// local midnight is written as that same day.
			appendLine(sb, "DTSTART;VALUE=DATE:" + format(DATE_FORMAT, TimeZone.getDefault(), aEvent.dtstart()));
			appendLine(sb, "DTEND;VALUE=DATE:" + format(DATE_FORMAT, TimeZone.getDefault(), aEvent.dtend()));
		} else {
			appendLine(sb, "DTSTART:" + format(UTC_DATE_TIME_FORMAT, UTC, aEvent.dtstart()));
			appendLine(sb, "DTEND:" + format(UTC_DATE_TIME_FORMAT, UTC, aEvent.dtend()));
		}
		appendText(sb, "SUMMARY", aEvent.summary());
		appendText(sb, "DESCRIPTION", aEvent.desc());
		appendText(sb, "LOCATION", aEvent.location());
		// RRULE is written only when the event's rule reports itself as recurrent.
		if (aEvent.recurrenceRule() != null && aEvent.recurrenceRule().isRecurrent())
			appendLine(sb, "RRULE:" + aEvent.rrule());
		// Timed exdates are local times, so they name the zone they were written in.
		StringBuilder exdates = aEvent.appendExdates(new StringBuilder());
		// The event writes its own exdate list; when it is empty, no EXDATE line is written.
		if (exdates.length() > 0)
			appendLine(sb, (aEvent.allday() ? "EXDATE;VALUE=DATE:"
				: "EXDATE;TZID=" + TimeZone.getDefault().getID() + ":") + exdates);
		if (aType == IcsType.IcsTypeRemove)
			appendLine(sb, "STATUS:CANCELLED");
		TwitcalServer server = TwitcalServer.defaultServer();
		// X-INFT-FROM is written only when the default server has an account.
		if (server != null && server.account() != null)
			appendText(sb, "X-INFT-FROM", server.account().username());
		TwitterServer twitter = TwitterServer.defaultServer();
		// When there is neither a follower name nor a Twitter server, appendText gets null and
		// writes no line.
		appendText(sb, "X-INFT-TWITTERSCREENNAME", aFollowerScreenName != null ? aFollowerScreenName
			: twitter == null ? null : twitter.screenName());
		if (aFollowerScreenName != null)
			appendLine(sb, "X-INFT-REQUEST:FOLLOW");
		try {
			// The image goes as one unwrapped Base64 value, and appendLine folds it. On a read
			// failure the error is logged and the event is still sent without the image.
			byte[] image = aEvent.imageData();
			if (image != null)
				appendLine(sb, "X-INFT-IMAGE;ENCODING=BASE64;VALUE=BINARY;FMTTYPE=image/"
					+ aEvent.imageType() + ":" + Base64.encodeToString(image, Base64.NO_WRAP));
		} catch (IOException e) {
			Log.e(TAG, "failed to read the image of " + aEvent.uid(), e);
		}
		List<Integer> alarms = aEvent.alarms();
		if (alarms != null) {
			// One VALARM is written per stored alarm. The value is negated for TRIGGER, mirroring
			// the negation applied when alarms are read back in createEventDictionaryFromData.
			for (int alarm : alarms) {
				appendLine(sb, "BEGIN:VALARM");
				appendLine(sb, "ACTION:DISPLAY");
				appendText(sb, "DESCRIPTION", aEvent.summary() == null ? "" : aEvent.summary());
				appendLine(sb, "TRIGGER:" + TwitcalEvent.durationWithSec(-alarm));
				appendLine(sb, "END:VALARM");
			}
		}
		appendLine(sb, "END:VEVENT");
		appendLine(sb, "END:VCALENDAR");
		return sb.toString().getBytes(UTF8CHARSET);
	}

	/**
	 * Reads the first VEVENT of a VCALENDAR into the keys importEventFromDictionary reads, with
	 * alarms under VALARM as seconds before the start. Dates without a zone are local unless a
	 * TZID names one. Returns null for text that holds no event with a UID, or a date that does
	 * not parse.
	 */
	public static Map<String, Object> createEventDictionaryFromData(byte[] aData, String aInboxPath) {
		// Unfolds first: line ends become LF, then each LF followed by a space or tab is removed
		// together with that space or tab, joining the continuation to the line before it.
		String text = new String(aData, UTF8CHARSET).replace("\r\n", "\n");
		String[] lines = text.replace("\n ", "").replace("\n\t", "").split("\n");
		Map<String, Object> dict = null;
		String path = "";
		try {
			for (String line : lines) {
				int i = 0;
				boolean quoted = false;
				// Finds the first colon outside double quotes, so a quoted parameter value such as
				// TZID="a:b" does not end the name.
				while (i < line.length() && (quoted || line.charAt(i) != ':')) {
					if (line.charAt(i++) == '"')
						quoted = !quoted;
				}
				// A line with no colon outside quotes is skipped.
				if (i == line.length())
					continue;
				String[] params = line.substring(0, i).split(";");
				String name = params[0].trim().toUpperCase(Locale.US);
				String value = line.substring(i + 1);
				TimeZone zone = TimeZone.getDefault();
				String imageType = null;
				for (String param : params) {
					String upper = param.toUpperCase(Locale.US);
					// A TZID value is taken without its quotes; any other parameter is ignored,
					// except an image FMTTYPE, which keeps the case of the text after "image/", so
					// FMTTYPE=image/png gives "png".
					if (upper.startsWith("TZID="))
						zone = TimeZone.getTimeZone(param.substring(5).replace("\"", ""));
					else if (upper.startsWith("FMTTYPE=IMAGE/"))
						imageType = param.substring(14);
				}
				// path records the open components, for example "/VCALENDAR/VEVENT/VALARM". Only
				// the first VEVENT creates the map, with allday preset to false.
				if (name.equals("BEGIN")) {
					path += "/" + value.toUpperCase(Locale.US);
					if (dict == null && path.equals("/VCALENDAR/VEVENT")) {
						dict = new HashMap<String, Object>();
						dict.put("allday", Boolean.FALSE);
					}
				} else if (name.equals("END")) {
					// Ending the first event stops reading, so any later events are ignored.
					if (dict != null && path.equals("/VCALENDAR/VEVENT"))
						break;
					// Removes the innermost component; a stray END at the top leaves the path
					// empty instead of failing.
					path = path.substring(0, Math.max(0, path.lastIndexOf('/')));
				} else if (dict == null) {
					// Properties that come before the first event are skipped.
					continue;
				} else if (path.equals("/VCALENDAR/VEVENT/VALARM")) {
					// Only alarms relative to the start are kept.
					if (name.equals("TRIGGER") && value.contains("P")) {
						@SuppressWarnings("unchecked")
						List<Integer> alarms = (List<Integer>)dict.get("VALARM");
						if (alarms == null) {
							alarms = new ArrayList<Integer>();
							dict.put("VALARM", alarms);
						}
						alarms.add(-TwitcalEvent.secWithDuration(value));
					}
				} else if (!path.equals("/VCALENDAR/VEVENT")) {
					// Properties of any other component nested in the event are skipped.
					continue;
				} else if (name.equals("DTSTART") || name.equals("DTEND") || name.equals("DTSTAMP")) {
					dict.put(name, parse(value, zone, ICS_DATE_FORMATS));
					// A date-only value has exactly eight characters, such as "20120704", so its
					// length marks the event as all-day.
					if (name.equals("DTSTART"))
						dict.put("allday", value.length() == DATE_FORMAT.length());
				} else if (name.equals("RRULE")) {
					// Each NAME=value part goes under a nested key such as RRULE.FREQ; UNTIL is
					// stored as milliseconds, and a part with no '=' is dropped.
					for (String part : value.split(";")) {
						String[] pair = part.split("=", 2);
						if (pair.length == 2) {
							String key = pair[0].toUpperCase(Locale.US);
							Tools.putKeyPath(dict, "RRULE." + key, key.equals("UNTIL")
								? (Object)parse(pair[1], zone, ICS_DATE_FORMATS) : pair[1]);
						}
					}
				} else if (name.equals("EXDATE")) {
					// Exdates are matched against the local midnights of the occurrences.
					@SuppressWarnings("unchecked")
					List<Long> exdates = (List<Long>)dict.get("EXDATE");
					if (exdates == null) {
						exdates = new ArrayList<Long>();
						dict.put("EXDATE", exdates);
					}
					// Values from several EXDATE lines are all added to one list.
					for (String date : value.split(","))
						exdates.add(CalendarProfile.date(parse(date, zone, ICS_DATE_FORMATS)));
				} else if (name.equals("X-INFT-IMAGE")) {
					// The image is kept only when FMTTYPE names an image type. Bad Base64 throws
					// IllegalArgumentException, which rejects the whole event.
					if (imageType != null) {
						dict.put(name, Base64.decode(value, Base64.DEFAULT));
						dict.put("imageType", imageType);
					}
				} else if (name.equals("UID") || name.equals("SUMMARY") || name.equals("DESCRIPTION")
						|| name.equals("LOCATION") || name.equals("STATUS") || name.startsWith("X-INFT-")) {
					// Text values are unescaped, and every X-INFT- property is kept under its own
					// name.
					dict.put(name, unescape(value));
				}
			}
		} catch (ParseException e) {
			Log.e(TAG, "invalid date in event: " + e.getMessage());
			return null;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "invalid image in event", e);
			return null;
		}
		// An event with no UID is rejected.
		if (dict == null || dict.get("UID") == null)
			return null;
		dict.put("inbox", aInboxPath);
		dict.put("DataSource", "DATASOURCE_ICS");
		return dict;
	}

	public static Map<String, Object> eventDictionaryFromAndroidCalendarEvent(AndroidServer.EventEntry aEntry) {
		Map<String, Object> dict = new HashMap<String, Object>();
		dict.put("android_id", Long.valueOf(aEntry.androidId()));
		dict.put("DataSource", "DATASOURCE_ANDROID");
		if (aEntry.cancelled()) {
			dict.put("STATUS", "CANCELLED");
		}
		dict.put("SUMMARY", aEntry.title());
		dict.put("DESCRIPTION", aEntry.description());
		dict.put("LOCATION", aEntry.location());
		dict.put("allday", Boolean.valueOf(aEntry.allday()));
		// The provider keeps all-day events at UTC midnight, the app at local midnight.
		dict.put("DTSTART", Long.valueOf(aEntry.allday() ? localDateOfUtcDate(aEntry.dtstart()) : aEntry.dtstart()));
		// A recurring event has a duration instead of dtend; without DTEND it lasts no time.
		if (aEntry.dtend() > aEntry.dtstart()) {
			dict.put("DTEND", Long.valueOf(aEntry.allday() ? localDateOfUtcDate(aEntry.dtend()) : aEntry.dtend()));
		}
		// Rule keys are kept in the case given, and an unreadable UNTIL drops only that part.
		if (aEntry.rrule() != null) {
			for (String part : aEntry.rrule().split(";")) {
				String[] pair = part.split("=", 2);
				if (pair.length == 2) {
					try {
						Tools.putKeyPath(dict, "RRULE." + pair[0], pair[0].equals("UNTIL")
							? (Object)parse(pair[1], TimeZone.getDefault(), ICS_DATE_FORMATS) : pair[1]);
					} catch (ParseException e) {
						Log.e(TAG, "invalid date in rule: " + e.getMessage());
					}
				}
			}
		}
		return dict;
	}

	/**
	 * Takes the year, month and day seen in UTC and rebuilds them at local midnight;
	 * 2012-07-04T00:00Z becomes 4 July 2012 00:00 in CalendarProfile's zone.
	 */
	private static long localDateOfUtcDate(long aTime) {
		java.util.Calendar utc = CalendarProfile.utcCalendar();
		utc.setTimeInMillis(aTime);
		java.util.Calendar local = CalendarProfile.calendar();
		// clear() zeroes the hour, minute, second and millisecond so that only the date remains.
		local.clear();
		local.set(utc.get(java.util.Calendar.YEAR), utc.get(java.util.Calendar.MONTH), utc.get(java.util.Calendar.DAY_OF_MONTH));
		return local.getTimeInMillis();
	}

	/**
	 * last_sync and DTSTAMP are the server's update time (0 when absent), so an imported event
	 * counts as synced and is not pushed back. All-day dates become local midnights, the end being
	 * the day after the last one.
	 */
	public static Map<String, Object> eventDictionaryFromGDataEntryCalendarEvent(Event aEvent) {
		Map<String, Object> dict = new java.util.HashMap<String, Object>();
		long updated = aEvent.getUpdated() == null ? 0 : aEvent.getUpdated().getValue();
		dict.put("sync_id", aEvent.getId());
		dict.put("last_sync", updated);
		dict.put("DTSTAMP", updated);
		dict.put("DataSource", "DATASOURCE_GOOGLE");
		if (aEvent.getStatus() != null) {
			// Google sends lower case, so "cancelled" becomes "CANCELLED".
			dict.put("STATUS", aEvent.getStatus().toUpperCase(java.util.Locale.US));
		}
		if (aEvent.getSummary() != null) {
			dict.put("SUMMARY", aEvent.getSummary());
		}
		if (aEvent.getDescription() != null) {
			dict.put("DESCRIPTION", aEvent.getDescription());
		}
		if (aEvent.getLocation() != null) {
			dict.put("LOCATION", aEvent.getLocation());
		}
		// A single changed occurrence of a series carries the series id and the start it replaces.
		if (aEvent.getRecurringEventId() != null) {
			dict.put("RECEVENT", aEvent.getRecurringEventId());
			if (aEvent.getOriginalStartTime() != null) {
				dict.put("ORGSTART", googleTime(aEvent.getOriginalStartTime()));
			}
		}
		// Google gives all-day events a date and timed events a date-time.
		dict.put("allday", aEvent.getStart() != null && aEvent.getStart().getDate() != null);
		if (aEvent.getStart() != null) {
			dict.put("DTSTART", googleTime(aEvent.getStart()));
		}
		if (aEvent.getEnd() != null) {
			dict.put("DTEND", googleTime(aEvent.getEnd()));
		}
		if (aEvent.getRecurrence() != null) {
			java.util.TimeZone localZone = CalendarProfile.calendar().getTimeZone();
			java.util.List<Long> exdates = new java.util.ArrayList<Long>();
			for (String line : aEvent.getRecurrence()) {
				// Lines look like "RRULE:FREQ=WEEKLY;UNTIL=20240601" or
				// "EXDATE;TZID=Asia/Tokyo:20240508T100000,20240515T100000".
				int colon = line.indexOf(':');
				String name = line.substring(0, colon);
				String value = line.substring(colon + 1);
				try {
					if (name.equals("RRULE")) {
						Map<String, Object> rule = new java.util.HashMap<String, Object>();
						for (String part : value.split(";")) {
							String[] pair = part.split("=", 2);
							rule.put(pair[0], pair[0].equals("UNTIL") ? (Object) googleIcsTime(pair[1], localZone) : pair[1]);
						}
						dict.put("RRULE", rule);
					} else if (name.startsWith("EXDATE")) {
						// ";TZID=Asia/Tokyo" gives "Asia/Tokyo"; the split drops any further
						// parameters, and with no TZID the local zone is used.
						int tzid = name.indexOf(";TZID=");
						java.util.TimeZone zone = tzid < 0 ? localZone
							: java.util.TimeZone.getTimeZone(name.substring(tzid + 6).split(";")[0]);
						for (String date : value.split(",")) {
							// Each exdate is stored as its local date, as the ICS import does.
							exdates.add(CalendarProfile.date(googleIcsTime(date, zone)));
						}
					}
				} catch (ParseException e) {
					// an unreadable rule or date is left out
				}
			}
			if (exdates.size() > 0) {
				dict.put("EXDATE", exdates);
			}
		}
		return dict;
	}

	/**
	 * Fills aOrig (a server instance, for an exception) or a new Event. A missing field is left
	 * out, so an update clears it on the server.
	 */
	public static Event GDataEntryCalendarEventFromEvent(Event aOrig, TwitcalEvent aEvent) {
		// Every field below overwrites the entry, including a null, so reusing aOrig keeps only
		// the fields not touched here.
		Event entry = aOrig == null ? new Event() : aOrig;
		entry.setSummary(aEvent.summary());
		entry.setDescription(aEvent.desc());
		entry.setLocation(aEvent.location());
		entry.setStart(googleDateTime(aEvent.dtstart(), aEvent.allday()));
		entry.setEnd(googleDateTime(aEvent.dtend(), aEvent.allday()));
		String rrule = aEvent.rrule();
		// An event with no rule clears any recurrence the entry had.
		if (rrule == null) {
			entry.setRecurrence(null);
		} else {
			java.util.List<String> recurrence = new java.util.ArrayList<String>();
			recurrence.add("RRULE:" + rrule);
			StringBuilder exdates = aEvent.appendExdates(new StringBuilder());
			if (exdates.length() > 0) {
				recurrence.add((aEvent.allday() ? "EXDATE;VALUE=DATE:"
					: "EXDATE;TZID=" + CalendarProfile.calendar().getTimeZone().getID() + ":") + exdates);
			}
			entry.setRecurrence(recurrence);
		}
		return entry;
	}

	private static long googleTime(com.google.api.services.calendar.model.EventDateTime aTime) {
		// A timed value is used as is; a date "2012-07-04" becomes "20120704", read as local
		// midnight, and 0 if it cannot be read.
		if (aTime.getDate() == null) {
			return aTime.getDateTime().getValue();
		}
		try {
			return googleIcsTime(aTime.getDate().toStringRfc3339().replace("-", ""),
				CalendarProfile.calendar().getTimeZone());
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Reads "yyyyMMdd" or "yyyyMMdd'T'HHmmss" in aZone, or in UTC when the value ends in Z.
	 */
	private static long googleIcsTime(String aValue, java.util.TimeZone aZone) throws ParseException {
		// The pattern does not consume a trailing Z, but parse(String) ignores text left after a
		// match, so "20240508T100000Z" reads as 10:00 UTC.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
			aValue.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", java.util.Locale.US);
		format.setTimeZone(aValue.endsWith("Z") ? java.util.TimeZone.getTimeZone("UTC") : aZone);
		return format.parse(aValue).getTime();
	}

	/**
	 * Both forms carry the local zone id; all-day events send the local date "yyyy-MM-dd", and
	 * timed events send the instant.
	 */
	private static com.google.api.services.calendar.model.EventDateTime googleDateTime(long aTime, boolean aAllday) {
		java.util.TimeZone zone = CalendarProfile.calendar().getTimeZone();
		com.google.api.services.calendar.model.EventDateTime time =
			new com.google.api.services.calendar.model.EventDateTime().setTimeZone(zone.getID());
		if (aAllday) {
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
			format.setTimeZone(zone);
			return time.setDate(new com.google.api.client.util.DateTime(format.format(new java.util.Date(aTime))));
		}
		return time.setDateTime(new com.google.api.client.util.DateTime(new java.util.Date(aTime), zone));
	}

	/**
	 * In UTC, as "2012-07-04T19:00:00+0000".
	 */
	public static String ISO8601StringFromDate(long aDate) {
		return format("yyyy-MM-dd'T'HH:mm:ssZ", UTC, aDate);
	}

	/**
	 * Returns 0 for null or unreadable text, since dateFromRFC3339 throws on both.
	 */
	public static long dateFromISO8601(String aString) {
		try {
			return dateFromRFC3339(aString);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Fractional seconds are dropped. The zone may be Z, +hh:mm or +hhmm; a time without one,
	 * or a date alone, is local.
	 */
	public static long dateFromRFC3339(String aString) throws ParseException {
		if (aString == null)
			throw new ParseException("no date", 0);
		// "2012-07-04T19:00:00.123+09:00" becomes "2012-07-04T19:00:00+09:00". XXX reads Z or
		// +09:00, XX reads +0900, and the last two patterns read a bare time or a date in the
		// default zone.
		return parse(aString.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1"), TimeZone.getDefault(),
			new String[] { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssXX",
				"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" });
	}

	public static Map<String, Object> eventDictionaryFromFacebookEvent(JSONObject aObject) {
		Map<String, Object> dict = new HashMap<String, Object>();
		dict.put("fb_id", aObject.optString("id", null));
		dict.put("SUMMARY", aObject.optString("name", null));
		dict.put("DESCRIPTION", aObject.optString("description", null));
		dict.put("LOCATION", aObject.optString("location", null));
		dict.put("DataSource", "DATASOURCE_FACEBOOK");
		String start = aObject.optString("start_time", null);
		String end = aObject.optString("end_time", null);
		// An all-day event's times are dates alone, which read as local midnights.
		boolean allday = start != null && start.length() == 10;
		dict.put("allday", Boolean.valueOf(allday));
		long dtstart = dateFromISO8601(start);
		if (dtstart != 0) {
			dict.put("DTSTART", Long.valueOf(dtstart));
			// With no end time, an all-day event lasts until the next date, while a timed event
			// gets no DTEND.
			long dtend = end != null ? dateFromISO8601(end) : allday ? CalendarProfile.nextDate(dtstart) : 0;
			if (dtend != 0) {
				dict.put("DTEND", Long.valueOf(dtend));
			}
		}
		return dict;
	}

	public static Map<String, Object> eventDictionaryFromFacebookFriend(JSONObject aObject) {
		Map<String, Object> dict = new HashMap<String, Object>();
		dict.put("fb_id", aObject.optString("id", null));
		dict.put("SUMMARY", aObject.optString("name", null));
		dict.put("DataSource", "DATASOURCE_FACEBOOK");
		dict.put("allday", Boolean.TRUE);
		// MM/DD/YYYY, or MM/DD without the year: a yearly all-day event from this year on.
		String birthday = aObject.optString("birthday", null);
		// Shorter text leaves the entry without dates or a rule.
		if (birthday != null && birthday.length() >= 5) {
			java.util.Calendar calendar = CalendarProfile.calendar();
			// Starts from today, so only the month and day are replaced and the year stays the
			// current one; "07/04/1990" gives 4 July of this year, with month 6 since Calendar
			// months start at 0.
			calendar.setTimeInMillis(CalendarProfile.today());
			calendar.set(java.util.Calendar.MONTH, Integer.parseInt(birthday.substring(0, 2)) - 1);
			calendar.set(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(birthday.substring(3, 5)));
			long dtstart = calendar.getTimeInMillis();
			dict.put("DTSTART", Long.valueOf(dtstart));
			dict.put("DTEND", Long.valueOf(CalendarProfile.nextDate(dtstart)));
			// A yearly rule repeats the one-day event on the birthday every year.
			Tools.putKeyPath(dict, "RRULE.FREQ", RecurrenceRule.FREQ_YEARLY);
		}
		return dict;
	}

	public static Bundle facebookDictionaryFromEvent(TwitcalEvent aEvent) {
		Bundle params = new Bundle();
		params.putString("name", aEvent.summary());
		params.putString("description", aEvent.desc());
		params.putString("location", aEvent.location());
		// Both times use the same all-day form, chosen by the event's flag.
		params.putString("start_time", facebookTimeFromDate(aEvent.dtstart(), aEvent.allday()));
		params.putString("end_time", facebookTimeFromDate(aEvent.dtend(), aEvent.allday()));
		return params;
	}

	/** An all-day event's times go as local dates alone. */
	private static String facebookTimeFromDate(long aDate, boolean aAllday) {
		// Timed values go as UTC ISO 8601 text.
		return aAllday ? format("yyyy-MM-dd", TimeZone.getDefault(), aDate) : ISO8601StringFromDate(aDate);
	}
}
