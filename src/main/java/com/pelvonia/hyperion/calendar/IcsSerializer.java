package com.pelvonia.hyperion.calendar;

import android.content.Context;
import android.os.Bundle;

import com.google.api.services.calendar.model.Event;
import com.pelvonia.hyperion.client.AndroidServer;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONObject;

public class IcsSerializer {

	public static void initialize(Context aContext) {
	}

	public static byte[] icsStringFromEvent(TwitcalEvent aEvent) {
		return null;
	}

	public static byte[] icsStringFromEvent(TwitcalEvent aEvent, IcsType aType) {
		return null;
	}

	public static byte[] icsStringFromEvent(TwitcalEvent aEvent, String aFollowerScreenName) {
		return null;
	}

	public static Map<String, Object> createEventDictionaryFromData(byte[] aData, String aInboxPath) {
		return null;
	}

	public static Map<String, Object> eventDictionaryFromAndroidCalendarEvent(AndroidServer.EventEntry aEntry) {
		return null;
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
		if (aEvent.getRecurringEventId() != null) {
			dict.put("RECEVENT", aEvent.getRecurringEventId());
			if (aEvent.getOriginalStartTime() != null) {
				dict.put("ORGSTART", googleTime(aEvent.getOriginalStartTime()));
			}
		}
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
						int tzid = name.indexOf(";TZID=");
						java.util.TimeZone zone = tzid < 0 ? localZone
							: java.util.TimeZone.getTimeZone(name.substring(tzid + 6).split(";")[0]);
						for (String date : value.split(",")) {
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
		Event entry = aOrig == null ? new Event() : aOrig;
		entry.setSummary(aEvent.summary());
		entry.setDescription(aEvent.desc());
		entry.setLocation(aEvent.location());
		entry.setStart(googleDateTime(aEvent.dtstart(), aEvent.allday()));
		entry.setEnd(googleDateTime(aEvent.dtend(), aEvent.allday()));
		String rrule = aEvent.rrule();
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
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
			aValue.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", java.util.Locale.US);
		format.setTimeZone(aValue.endsWith("Z") ? java.util.TimeZone.getTimeZone("UTC") : aZone);
		return format.parse(aValue).getTime();
	}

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

	public static String ISO8601StringFromDate(long aDate) {
		return null;
	}

	public static long dateFromISO8601(String aString) {
		return 0;
	}

	public static long dateFromRFC3339(String aString) throws ParseException {
		return 0;
	}

	public static Map<String, Object> eventDictionaryFromFacebookEvent(JSONObject aObject) {
		return null;
	}

	public static Map<String, Object> eventDictionaryFromFacebookFriend(JSONObject aObject) {
		return null;
	}

	public static Bundle facebookDictionaryFromEvent(TwitcalEvent aEvent) {
		return null;
	}
}
