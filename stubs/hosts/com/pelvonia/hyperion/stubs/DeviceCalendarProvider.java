// Stands in for the device's calendar provider, content://com.android.calendar/, which Robolectric
// lacks. It keeps calendars and events in an in-memory SQLite database under the column names of
// the provider before Android 4.0 that AndroidServer reads (displayName, color,
// _sync_account_type, originalEvent...), and runs queries, inserts, updates and deletes on them
// with the caller's selection. register() installs it for the authority, as the device has it.
package com.pelvonia.hyperion.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.stream.Stream;

public class DeviceCalendarProvider extends ContentProvider {
	public static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	private SQLiteDatabase _db;

	public static void register() {
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar");
	}

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT,"
				+ " color INTEGER, _sync_account_type TEXT)");
		_db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
				+ " _sync_id TEXT, eventStatus INTEGER, deleted INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER,"
				+ " rrule TEXT, originalEvent TEXT, originalInstanceTime INTEGER, eventTimezone TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aSort) {
		return _db.query(table(aUri), aProjection, where(aUri, aSelection), args(aUri, aArgs), null, null, aSort);
	}

	@Override
	public Uri insert(Uri aUri, ContentValues aValues) {
		return ContentUris.withAppendedId(aUri, _db.insert(table(aUri), null, aValues));
	}

	@Override
	public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
		return _db.update(table(aUri), aValues, where(aUri, aSelection), args(aUri, aArgs));
	}

	@Override
	public int delete(Uri aUri, String aSelection, String[] aArgs) {
		return _db.delete(table(aUri), where(aUri, aSelection), args(aUri, aArgs));
	}

	@Override
	public String getType(Uri aUri) {
		return null;
	}

	static String table(Uri aUri) {
		return aUri.getPathSegments().get(0);
	}

	/** A row uri such as events/7 limits the selection to that row. */
	static String where(Uri aUri, String aSelection) {
		if (!TextUtils.isDigitsOnly(aUri.getLastPathSegment())) {
			return aSelection;
		}
		return aSelection == null ? "_id=?" : "_id=? AND (" + aSelection + ")";
	}

	/** The row's id comes first, before the caller's arguments. */
	static String[] args(Uri aUri, String[] aArgs) {
		if (!TextUtils.isDigitsOnly(aUri.getLastPathSegment())) {
			return aArgs;
		}
		return Stream.concat(Stream.of(aUri.getLastPathSegment()),
			aArgs == null ? Stream.empty() : Arrays.stream(aArgs)).toArray(String[]::new);
	}
}
