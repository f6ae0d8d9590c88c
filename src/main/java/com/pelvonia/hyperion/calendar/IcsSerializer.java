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
		return null;
	}

	public static Map<String, Object> eventDictionaryFromFacebookFriend(JSONObject aObject) {
		return null;
	}

	public static Bundle facebookDictionaryFromEvent(TwitcalEvent aEvent) {
		return null;
	}
}
