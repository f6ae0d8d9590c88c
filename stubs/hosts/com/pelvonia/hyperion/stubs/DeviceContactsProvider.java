// Stands in for the device's contacts provider, content://com.android.contacts/, which Robolectric
// lacks. It keeps contacts and their e-mail rows (contact_id, data1) in an in-memory SQLite
// database, in the tables contacts and data; data/emails reads the data table. Inserts add rows,
// and queries run with the caller's selection, so a contact row uri from the picker and
// ContactUtil5's e-mail lookup get their answers. register() installs it for the authority, as
// the device has it.
package com.pelvonia.hyperion.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class DeviceContactsProvider extends ContentProvider {
	private SQLiteDatabase _db;

	public static void register() {
		Robolectric.setupContentProvider(DeviceContactsProvider.class, "com.android.contacts");
	}

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
		return true;
	}

	/** A row uri such as contacts/7 limits the selection to that row. */
	@Override
	public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aSort) {
		return _db.query(DeviceCalendarProvider.table(aUri), aProjection,
			DeviceCalendarProvider.where(aUri, aSelection), DeviceCalendarProvider.args(aUri, aArgs), null, null, aSort);
	}

	@Override
	public Uri insert(Uri aUri, ContentValues aValues) {
		return ContentUris.withAppendedId(aUri, _db.insert(DeviceCalendarProvider.table(aUri), null, aValues));
	}

	@Override
	public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
		return 0;
	}

	@Override
	public int delete(Uri aUri, String aSelection, String[] aArgs) {
		return 0;
	}

	@Override
	public String getType(Uri aUri) {
		return null;
	}
}
