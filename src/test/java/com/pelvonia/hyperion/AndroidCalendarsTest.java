/*
 * Robolectric tests for importing the device's calendars. Rows are inserted into the
 * DeviceCalendarProvider stub through the content resolver. The settings menu then opens
 * AndroidCalendarsActivity, where calendars are chosen, a sync range is picked, and endEdit
 * applies the choice. Results are read back from the CalendarManager by calendar title and event
 * summary. The tests cover which calendars are listed, how series, overridden instances, all-day
 * events and events with a status are imported, how device changes follow, removal when a calendar
 * is turned off, the stored range, an empty device, and a provider that throws across a rotation.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.AndroidCalendarsActivity;
import com.pelvonia.hyperion.activity.SettingMenuActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.stubs.DeviceCalendarProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class AndroidCalendarsTest extends AppTestCase {
	/**
	 * All offsets below are built from these millisecond units.
	 */
	private static final long kHour = 3600 * 1000L;
	private static final long kDay = 24 * kHour;

	/**
	 * Set by each test through launch; openScreen starts from it.
	 */
	private TwitcalMain _main;

	/** Puts a row into the device's calendar provider, as the device's calendar app would. */
	private static long insert(Uri aUri, Object... aColumns) {
		ContentValues values = new ContentValues();
		// Columns come as name, value pairs, with each value stored as its string and a null value
		// kept as null. For example, ("title", "Dinner", "dtstart", 5) sets two columns. An odd
		// count would index past the end.
		for (int i = 0; i < aColumns.length; i += 2) {
			values.put((String) aColumns[i], aColumns[i + 1] == null ? null : aColumns[i + 1].toString());
		}
		// parseId reads the new row's id from the returned URI; later rows use it as calendar_id
		// or to update this row.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(aUri, values));
	}

	private static long calendar(String aName) {
		// The local sync account type is what lets the calendar be listed;
		// deviceCalendarsAreListed shows a row with another type left out.
		return insert(DeviceCalendarProvider.CALENDARS, "displayName", aName, "color", 0xff3366cc,
				"_sync_account_type", "local");
	}

	private static long event(long aCalendar, String aTitle, long aStart, Object aEnd, Object... aMore) {
		// aEnd is an Object so that a series can pass null and give a duration instead; aMore
		// appends further name, value pairs.
		Object[] columns = { "calendar_id", aCalendar, "title", aTitle, "dtstart", aStart, "dtend", aEnd };
		List<Object> all = new ArrayList<Object>(Arrays.asList(columns));
		all.addAll(Arrays.asList(aMore));
		return insert(DeviceCalendarProvider.EVENTS, all.toArray());
	}

	/** Opens the device calendars screen from the settings menu, once its list is read. */
	private AndroidCalendarsActivity openScreen() {
		// The server must exist before the menu is used, and the list is read only once fetching
		// stops. Idling the main looper then lets the posted updates build the rows.
		waitFor(() -> AndroidServer.defaultServer() != null);
		_main.startSetting(null);
		SettingMenuActivity menu = follow(_main, SettingMenuActivity.class);
		// Position 5 of the settings menu opens the device calendars screen.
		menu.getListView().performItemClick(null, 5, 5);
		AndroidCalendarsActivity screen = follow(menu, AndroidCalendarsActivity.class);
		waitFor(() -> !AndroidServer.calendarFetching());
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** The calendar rows of the screen's list, by title. */
	private static List<View> rows(AndroidCalendarsActivity aScreen) {
		View header = aScreen.findViewById(R.id.AndroidSettingAndroidToSnapcalLayout);
		ViewGroup parent = (ViewGroup) header.getParent();
		// The rows sit in the view that follows the header in the same parent; only children with
		// a CalendarRowText count.
		ViewGroup list = (ViewGroup) parent.getChildAt(parent.indexOfChild(header) + 1);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.CalendarRowText) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static String title(View aRow) {
		return ((TextView) aRow.findViewById(R.id.CalendarRowText)).getText().toString();
	}

	private static void click(AndroidCalendarsActivity aScreen, String aTitle) {
		for (View row : rows(aScreen)) {
			// Clicking a row toggles whether that calendar is chosen.
			if (title(row).equals(aTitle)) {
				row.performClick();
			}
		}
	}

	private static List<TwitcalEvent> events(String aCalendar) {
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		TwitcalCalendar calendar = cm.calendarByTitle(aCalendar);
		// A calendar that was not imported gives an empty list instead of null.
		return calendar == null ? new ArrayList<TwitcalEvent>() : cm.eventsByCalendar(calendar);
	}

	private static TwitcalEvent find(String aCalendar, String aSummary) {
		for (TwitcalEvent event : events(aCalendar)) {
			if (aSummary.equals(event.summary())) {
				return event;
			}
		}
		return null;
	}

	@Test
	public void deviceCalendarsAreListed() {
		calendar("Home");
		calendar("Work");
		// This row has a different sync type and must not appear in the list.
		insert(DeviceCalendarProvider.CALENDARS, "displayName", "Synced", "color", 0, "_sync_account_type", "com.google");
		_main = launch();
		List<String> titles = new ArrayList<String>();
		for (View row : rows(openScreen())) {
			titles.add(title(row));
			// No calendar is chosen until the user taps it.
			assertFalse(row.findViewById(R.id.CalendarRowButton).isSelected());
		}
		assertEquals(Arrays.asList("Home", "Work"), titles);
	}

	@Test
	public void chosenCalendarsImportFollowChangesAndGoWhenTurnedOff() {
		long home = calendar("Home");
		long work = calendar("Work");
		long club = calendar("Club");
		long tomorrow = CalendarProfile.tomorrow();
		// Every time here is an offset from CalendarProfile.tomorrow, so the events fall near the
		// chosen range.
		long dinner = event(home, "Dinner", tomorrow + 19 * kHour, tomorrow + 21 * kHour);
		// An all-day event lies at UTC midnights on the device.
		long utcDay = (System.currentTimeMillis() / kDay + 2) * kDay;
		// utcDay counts whole UTC days and adds two. For example, a current time of 2.5 days since
		// the epoch gives 4 * kDay.
		event(home, "Holiday", utcDay, utcDay + kDay, "allDay", 1, "eventTimezone", "UTC");
		event(home, "Old trip", tomorrow - 60 * kDay, tomorrow - 59 * kDay);
		// Old trip is 60 days back and is imported. Older trip is 200 days back and stays out,
		// leaving Home with three events.
		event(home, "Older trip", tomorrow - 200 * kDay, tomorrow - 199 * kDay);
		// A daily series of five with a sync id. The next row overrides its third instance through
		// originalEvent and originalInstanceTime, which becomes one exdate on the series.
		event(work, "Standup", tomorrow + 9 * kHour, null, "_sync_id", "s1", "rrule", "FREQ=DAILY;COUNT=5", "duration", "PT15M");
		event(work, "Standup, later", tomorrow + 2 * kDay + 11 * kHour, tomorrow + 2 * kDay + 12 * kHour,
				"originalEvent", "s1", "originalInstanceTime", tomorrow + 2 * kDay + 9 * kHour);
		// With eventStatus 2, Offsite is left out, so Work ends with only Standup and its
		// exception.
		event(work, "Offsite", tomorrow + 3 * kDay, tomorrow + 3 * kDay + kHour, "eventStatus", 2);
		// Club is never chosen, so it never reaches the CalendarManager.
		event(club, "Match", tomorrow, tomorrow + kHour);
		_main = launch();

		AndroidCalendarsActivity screen = openScreen();
		click(screen, "Home");
		click(screen, "Work");
		screen.findViewById(R.id.AndroidSettingSyncDurationLayout).performClick();
		// Range item 2 admits the event 60 days back but not the one 200 days back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		screen.endEdit(null);
		// The import finishes later, so the test waits for the counts and the exdate before
		// checking.
		waitFor(() -> events("Home").size() == 3 && events("Work").size() == 2
				&& find("Work", "Standup").recurExdate().size() == 1);
		assertEquals(tomorrow + 21 * kHour, find("Home", "Dinner").dtend());
		TwitcalEvent holiday = find("Home", "Holiday");
		assertTrue(holiday.allday());
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(utcDay);
		// The all-day start moves from UTC midnight to local midnight of the same date: a UTC date
		// of the 5th gives 00:00 local time on the 5th.
		assertEquals(new GregorianCalendar(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH),
				utc.get(Calendar.DAY_OF_MONTH)).getTimeInMillis(), holiday.dtstart());
		assertNotNull(find("Home", "Old trip"));
		TwitcalEvent standup = find("Work", "Standup");
		assertEquals(5, standup.recurrenceRule().count());
		// The exdate holds the day start of the overridden instance, not its 9:00 time.
		assertEquals(tomorrow + 2 * kDay, (long) standup.recurExdate().get(0));
		assertEquals(tomorrow + 2 * kDay + 11 * kHour, find("Work", "Standup, later").dtstart());
		assertNull(find("Work", "Offsite"));
		assertNull(CalendarManager.defaultCalendarManager().calendarByTitle("Club"));

		// A change on the device follows at the next sync, from the main screen's reload.
		ContentValues values = new ContentValues();
		// Renaming keeps the row id, so the sync updates Dinner instead of adding an event, and
		// Home still holds three.
		values.put("title", "Late dinner");
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(DeviceCalendarProvider.EVENTS, dinner), values, null, null);
		_main.pressDownloadButton(null);
		waitFor(() -> find("Home", "Late dinner") != null);
		assertEquals(3, events("Home").size());

		screen = openScreen();
		// Clicking Work again turns it off. On endEdit its calendar and events go, while Home
		// stays.
		click(screen, "Work");
		screen.endEdit(null);
		assertNull(CalendarManager.defaultCalendarManager().calendarByTitle("Work"));
		assertNull(CalendarManager.defaultCalendarManager().eventByUid(standup.uid()));
		assertEquals(3, events("Home").size());
	}

	@Test
	public void rangeFromTodayIsKept() {
		_main = launch();
		AndroidCalendarsActivity screen = openScreen();
		screen.findViewById(R.id.AndroidSettingSyncDurationLayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		screen.endEdit(null);
		// Item 0 stores 0. The 30 is only the default returned when nothing is stored.
		assertEquals(0, _main.getSharedPreferences("Twitcal.preference", 0).getInt("AndroidSyncDuration", 30));
	}

	@Test
	public void noDeviceCalendarsLeaveTheListEmpty() {
		_main = launch();
		AndroidCalendarsActivity screen = openScreen();
		assertTrue(rows(screen).isEmpty());
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// An empty device shows no alert, and endEdit still closes the screen.
		assertTrue(latest == null || !latest.isShowing());
		screen.endEdit(null);
		assertTrue(screen.isFinishing());
	}

	/** The device's calendar provider as it answers when the app may not read calendars. */
	public static class RefusingProvider extends DeviceCalendarProvider {
		@Override
		public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aSort) {
			// Every query fails, so any read the screen makes is refused.
			throw new SecurityException("no calendar permission");
		}
	}

	@Test
	public void refusalAfterRotationShowsOnTheNewScreenOnly() {
		_main = launch();
		waitFor(() -> AndroidServer.defaultServer() != null);
		// Registered under the calendar authority once the server exists, so the screen's later
		// reads reach it.
		Robolectric.setupContentProvider(RefusingProvider.class, "com.android.calendar");
		_main.startSetting(null);
		SettingMenuActivity menu = follow(_main, SettingMenuActivity.class);
		menu.getListView().performItemClick(null, 5, 5);
		ActivityController<AndroidCalendarsActivity> screen = Robolectric.buildActivity(
			AndroidCalendarsActivity.class, shadowOf(menu).getNextStartedActivity()).create();
		AndroidCalendarsActivity gone = screen.get();
		screen.recreate();
		waitFor(() -> AccountTest.alerts(screen.get()) == 1);
		// The alert appears on the recreated screen, and the old instance gets none.
		assertEquals(0, AccountTest.alerts(gone));
	}
}
