/*
 * Exercises the home-screen widget and the event content provider under Robolectric, with events
 * made through CalendarManager. The first test creates a widget and runs its update service before
 * and after adding events. It then taps the widget's views and checks what the main activity
 * selects and shows. The second test queries EventProvider and checks its columns, which events it
 * returns and the order it returns them in.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.appwidget.SnapCalWidget;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.contentprovider.EventProvider;
import com.pelvonia.hyperion.view.ViewEventDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

public class WidgetTest extends AppTestCase {
	/**
	 * One hour in milliseconds, 3,600,000; the long operand keeps the products below, such as 40 *
	 * 24 * HOUR = 3,456,000,000, from overflowing int.
	 */
	private static final long HOUR = 3600 * 1000L;

	/**
	 * Each test sets this after launch(), and addEvent reads it, so that order must hold.
	 */
	private CalendarManager _cm;

	/**
	 * Builds an event that lasts exactly one HOUR from aStart, starting from the manager's default
	 * dictionary and overriding its fields, and saves it through updateEvent.
	 */
	private TwitcalEvent addEvent(TwitcalCalendar aCalendar, String aSummary, String aLocation, long aStart) {
		Map<String, Object> values = _cm.eventDictWithEvent(null, aStart, -1);
		values.put("calendar", aCalendar.uid());
		values.put("dtstart", aStart);
		values.put("dtend", aStart + HOUR);
		values.put("summary", aSummary);
		values.put("location", aLocation);
		return _cm.updateEvent(null, values, 0);
	}

	/**
	 * Runs the update service the widget started and returns the widget's views. Robolectric's
	 * host does not apply updates sent for a provider, so its views go to the widget's id.
	 */
	private static View runUpdate(int aWidgetId) {
		Application app = RuntimeEnvironment.getApplication();
		// Drains the started services so the intent kept is the newest one; if none was started,
		// intent is null and the assertion below throws.
		Intent intent = shadowOf(app).getNextStartedService();
		while (shadowOf(app).peekNextStartedService() != null) {
			intent = shadowOf(app).getNextStartedService();
		}
		assertEquals(SnapCalWidget.UpdateService.class.getName(), intent.getComponent().getClassName());
		SnapCalWidget.UpdateService service = Robolectric.buildService(SnapCalWidget.UpdateService.class, intent).create().get();
		AppWidgetManager.getInstance(app).updateAppWidget(aWidgetId, service.buildUpdate(service));
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(aWidgetId);
	}

	/** Taps aId in aWidget and starts TwitcalMain with the intent the tap sends. */
	private static TwitcalMain tap(View aWidget, int aId) {
		aWidget.findViewById(aId).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TwitcalMain.class.getName(), intent.getComponent().getClassName());
		TwitcalMain main = Robolectric.buildActivity(TwitcalMain.class, intent).setup().get();
		// Runs the tasks the activity posted, so the selected date and any dialog exist before the
		// caller asserts on them.
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void widgetShowsTodayAndTheSelectedCalendarsNextEventsAndItsTapsOpenThem() {
		launch();
		_cm = CalendarManager.defaultCalendarManager();
		Application app = RuntimeEnvironment.getApplication();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SnapCalWidget.class, R.layout.appwidget);
		View widget = runUpdate(id);
		assertNotNull(((ImageView) widget.findViewById(R.id.AppWidgetToday)).getDrawable());
		// With no events yet, the date image is drawn but the first event row stays hidden.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.AppWidgetEvent1).getVisibility());

		TwitcalCalendar home = _cm.currentCalendar();
		TwitcalCalendar work = _cm.calendarWithTitle("Work");
		// Only home is selected, so Work's "Review" must not reach the widget; the second row
		// stays invisible below.
		_cm.setSelectedCalendar(Arrays.asList(home));
		long tomorrow = CalendarProfile.tomorrow();
		TwitcalEvent dentist = addEvent(home, "Dentist", "Room 4", tomorrow + 10 * HOUR);
		addEvent(work, "Review", null, tomorrow + 11 * HOUR);
		widget = runUpdate(id);
		// The row text joins summary and location with " - ".
		assertEquals("Dentist - Room 4", ((TextView) widget.findViewById(R.id.AppWidgetEvent1Desc)).getText().toString());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.AppWidgetEvent2).getVisibility());

		tap(widget, R.id.AppWidgetToday);
		assertEquals(CalendarProfile.today(), _cm.selectedDate());
		tap(widget, R.id.AppWidgetEvent1);
		// Tapping an event selects its day, not its start time, which is 10 hours later.
		assertEquals(tomorrow, _cm.selectedDate());
		ViewEventDialog dialog = (ViewEventDialog) ShadowDialog.getLatestDialog();
		assertEquals(dentist.uid(), dialog.getEvent().uid());
		// The dialog gets the day as its start date, not dtstart.
		assertEquals(tomorrow, dialog.getStartDate());
	}

	@Test
	public void providerServesTheNextMonthsEventsInItsColumns() {
		launch();
		_cm = CalendarManager.defaultCalendarManager();
		TwitcalCalendar home = _cm.currentCalendar();
		long tomorrow = CalendarProfile.tomorrow();
		// Started 2 hours ago and lasted one, so it ended an hour ago; the count below expects it
		// left out.
		addEvent(home, "Ended", null, System.currentTimeMillis() - 2 * HOUR);
		// About 40 days ahead, past the month the provider covers, so it is also expected to be
		// left out.
		addEvent(home, "Later", null, tomorrow + 40 * 24 * HOUR);
		// START_HOUR_FOR_ALLDAY makes this an all-day event, and its time column below reads just
		// "Tomorrow".
		Map<String, Object> values = _cm.eventDictWithEvent(null, tomorrow, CalendarManager.START_HOUR_FOR_ALLDAY);
		values.put("summary", "Holiday");
		_cm.updateEvent(null, values, 0);
		TwitcalEvent dentist = addEvent(home, "Dentist", "Room 4", tomorrow + 10 * HOUR);

		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
			.query(EventProvider.CONTENT_URI, null, null, null, null);
		// A null projection returns all seven columns, in this order.
		assertArrayEquals(new String[] { "date", "uid", "start_date", "title", "time", "location", "color" },
			cursor.getColumnNames());
		// Only Dentist and Holiday remain, and the timed event comes before the all-day one.
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(tomorrow, cursor.getLong(0));
		assertEquals(dentist.uid(), cursor.getString(1));
		assertEquals("Dentist", cursor.getString(3));
		// Only the prefix is checked; the time text that follows it is not.
		assertTrue(cursor.getString(4).startsWith("Tomorrow "));
		assertEquals("Room 4", cursor.getString(5));
		assertEquals(home.color(), cursor.getInt(6));
		cursor.moveToNext();
		assertEquals("Holiday", cursor.getString(3));
		assertEquals("Tomorrow", cursor.getString(4));

		cursor = RuntimeEnvironment.getApplication().getContentResolver()
			.query(EventProvider.CONTENT_URI, new String[] { "title" }, null, null, null);
		// A projection narrows the columns but not the rows.
		assertEquals(1, cursor.getColumnCount());
		assertEquals(2, cursor.getCount());
	}
}
