/*
 * Tests start-up: a launcher start must show the main calendar view, and a database left at
 * version 2 with older tables must be upgraded so a new event can still be stored.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.pelvonia.hyperion.activity.TwitcalMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class StartTest extends AppTestCase {
	@Test
	public void launcherStartShowsMainLayout() {
		TwitcalMain main = launch();
		View calendar = main.findViewById(R.id.MainCalendarView);
		assertNotNull(calendar);
		assertTrue(calendar.isShown());
	}

	@Test
	public void startReplacesTheTablesOfAVersion2Database() throws Exception {
		// Tables as an older version left them: fewer columns and no alarm table.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("twitcal.db");
		// Creates the directory the app opens its database from, so this old file is found before
		// launch.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE calendars (uid TEXT PRIMARY KEY,title TEXT,color INTEGER,dtstamp INTEGER,_index INTEGER);");
		db.execSQL("CREATE TABLE events (uid TEXT PRIMARY KEY,desc TEXT,dtstart INTEGER,dtend INTEGER,location TEXT,summary TEXT,dtstamp INTEGER,recurrence_rule BLOB,recur_exdate BLOB,allday INTEGER,calendar TEXT);");
		// Version 2, with fewer event columns and no alarm table, is what the app's start must
		// replace.
		db.setVersion(2);
		db.close();
		TwitcalMain main = launch();
		EventEditTest.newEvent(main, "Lunch", 5, 12).endEdit(null);
		// Storing succeeds only if the start replaced the old tables with ones the current code
		// can write to.
		assertNotNull(EventEditTest.stored(EventEditTest.find("Lunch").uid()));
	}
}
