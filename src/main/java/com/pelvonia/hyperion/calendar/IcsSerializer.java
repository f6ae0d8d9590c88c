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
		Map<String, Object> dict = new java.util.HashMap<String, Object>();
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
		if (aEntry.rrule() != null) {
			for (String part : aEntry.rrule().split(";")) {
				String[] pair = part.split("=", 2);
				if (pair.length == 2) {
					com.pelvonia.hyperion.util.Tools.putKeyPath(dict, "RRULE." + pair[0],
							pair[0].equals("UNTIL") ? (Object) Long.valueOf(dateFromRRuleUntil(pair[1])) : pair[1]);
				}
			}
		}
		return dict;
	}

	private static long localDateOfUtcDate(long aTime) {
		java.util.Calendar utc = CalendarProfile.utcCalendar();
		utc.setTimeInMillis(aTime);
		java.util.Calendar local = CalendarProfile.calendar();
		local.clear();
		local.set(utc.get(java.util.Calendar.YEAR), utc.get(java.util.Calendar.MONTH), utc.get(java.util.Calendar.DAY_OF_MONTH));
		return local.getTimeInMillis();
	}

	/** A date alone is local; a date and time ending in Z is UTC. 0 when unreadable. */
	private static long dateFromRRuleUntil(String aValue) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
				aValue.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", java.util.Locale.US);
		if (aValue.endsWith("Z")) {
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		}
		try {
			return format.parse(aValue).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static Map<String, Object> eventDictionaryFromGDataEntryCalendarEvent(Event aEvent) {
		return null;
	}

	public static Event GDataEntryCalendarEventFromEvent(Event aOrig, TwitcalEvent aEvent) {
		return null;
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
		Map<String, Object> dict = new java.util.HashMap<String, Object>();
		dict.put("fb_id", aObject.optString("id", null));
		dict.put("SUMMARY", aObject.optString("name", null));
		dict.put("DESCRIPTION", aObject.optString("description", null));
		dict.put("LOCATION", aObject.optString("location", null));
		dict.put("DataSource", "DATASOURCE_FACEBOOK");
		String start = aObject.optString("start_time", null);
		String end = aObject.optString("end_time", null);
		// An all-day event's times are dates alone.
		boolean allday = start != null && start.length() == 10;
		dict.put("allday", Boolean.valueOf(allday));
		Long dtstart = dateFromFacebookTime(start);
		dict.put("DTSTART", dtstart);
		if (end != null) {
			dict.put("DTEND", dateFromFacebookTime(end));
		} else if (allday && dtstart != null) {
			dict.put("DTEND", Long.valueOf(CalendarProfile.nextDate(dtstart)));
		}
		return dict;
	}

	public static Map<String, Object> eventDictionaryFromFacebookFriend(JSONObject aObject) {
		Map<String, Object> dict = new java.util.HashMap<String, Object>();
		dict.put("fb_id", aObject.optString("id", null));
		dict.put("SUMMARY", aObject.optString("name", null));
		dict.put("DataSource", "DATASOURCE_FACEBOOK");
		dict.put("allday", Boolean.TRUE);
		// MM/DD/YYYY, or MM/DD without the year: a yearly all-day event from this year on.
		String birthday = aObject.optString("birthday", null);
		if (birthday != null && birthday.length() >= 5) {
			java.util.Calendar calendar = CalendarProfile.calendar();
			calendar.setTimeInMillis(CalendarProfile.today());
			calendar.set(java.util.Calendar.MONTH, Integer.parseInt(birthday.substring(0, 2)) - 1);
			calendar.set(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(birthday.substring(3, 5)));
			long dtstart = calendar.getTimeInMillis();
			dict.put("DTSTART", Long.valueOf(dtstart));
			dict.put("DTEND", Long.valueOf(CalendarProfile.nextDate(dtstart)));
			com.pelvonia.hyperion.util.Tools.putKeyPath(dict, "RRULE.FREQ", RecurrenceRule.FREQ_YEARLY);
		}
		return dict;
	}

	public static Bundle facebookDictionaryFromEvent(TwitcalEvent aEvent) {
		Bundle params = new Bundle();
		params.putString("name", aEvent.summary());
		params.putString("description", aEvent.desc());
		params.putString("location", aEvent.location());
		params.putString("start_time", facebookTimeFromDate(aEvent.dtstart(), aEvent.allday()));
		params.putString("end_time", facebookTimeFromDate(aEvent.dtend(), aEvent.allday()));
		return params;
	}

	/** Facebook's times: 2012-07-04T19:00:00-0700, or 2012-07-04 for an all-day event. */
	private static String facebookTimeFromDate(long aDate, boolean aAllday) {
		return new java.text.SimpleDateFormat(aAllday ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssZ",
				java.util.Locale.US).format(new java.util.Date(aDate));
	}

	/** Reads the forms above, also with a Z or +hh:mm offset or none (local). Null when unreadable. */
	private static Long dateFromFacebookTime(String aTime) {
		if (aTime == null) {
			return null;
		}
		String time = aTime.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		String pattern = time.length() == 10 ? "yyyy-MM-dd"
				: time.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss";
		try {
			return Long.valueOf(new java.text.SimpleDateFormat(pattern, java.util.Locale.US).parse(time).getTime());
		} catch (ParseException e) {
			return null;
		}
	}
}
