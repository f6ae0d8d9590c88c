package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.EditEventActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.view.ViewEventDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class EventEditTest extends AppTestCase {
	private TimeZone _zone;

	// A zone away from UTC, so local and UTC times differ.
	@Before
	public void setZone() {
		_zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void resetZone() {
		TimeZone.setDefault(_zone);
	}

	private static CalendarManager cm() {
		return CalendarManager.defaultCalendarManager();
	}

	private static long time(int aDay, int aHour, int aMinute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2030, Calendar.MARCH, aDay, aHour, aMinute);
		return cal.getTimeInMillis();
	}

	/** Starts the activity last started from any screen, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity aFrom) throws Exception {
		Intent intent = shadowOf(aFrom).getNextStartedActivity();
		Class<T> c = (Class<T>)Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Hands the finished aChild's result to aParent. */
	static void back(Activity aParent, Activity aChild) {
		assertTrue(aChild.isFinishing());
		shadowOf(aParent).receiveResult(aChild.getIntent(),
			shadowOf(aChild).getResultCode(), shadowOf(aChild).getResultIntent());
	}

	static void type(Activity aActivity, int aId, String aText) {
		((EditText)aActivity.findViewById(aId)).setText(aText);
	}

	static void pickDate(int aDay) {
		DatePickerDialog dialog = (DatePickerDialog)ShadowDialog.getLatestDialog();
		dialog.updateDate(2030, Calendar.MARCH, aDay);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static void pickTime(int aHour, int aMinute) {
		TimePickerDialog dialog = (TimePickerDialog)ShadowDialog.getLatestDialog();
		dialog.updateTime(aHour, aMinute);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a dialog button; the dialog handles the press through the looper. */
	static void click(AlertDialog aDialog, int aButton) {
		aDialog.getButton(aButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void chooseItem(int aIndex) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(aIndex);
	}

	/** Opens the editor from the main screen's add button and sets title and times. */
	static EditEventActivity newEvent(TwitcalMain aMain, String aTitle, int aDay, int aHour) throws Exception {
		aMain.addEvent(null);
		EditEventActivity edit = next(aMain);
		type(edit, R.id.EditEventSummaryText, aTitle);
		edit.editStart(null);
		pickDate(aDay);
		if (aHour >= 0) {
			pickTime(aHour, 0);
		}
		return edit;
	}

	static TwitcalEvent find(String aTitle) {
		return cm().dateInfoArrayBySearch(aTitle).get(0).eventAtIndex(0);
	}

	/** Dates of the occurrences of events titled aTitle, in order. */
	static List<Long> dates(String aTitle) {
		List<Long> dates = new ArrayList<Long>();
		for (DateInfo info : cm().dateInfoArrayBySearch(aTitle)) {
			dates.add(info.date());
		}
		return dates;
	}

	/** Reads the event back from the database through a fresh calendar store. */
	static TwitcalEvent stored(String aUid) {
		CalendarManager.initialize(RuntimeEnvironment.getApplication(),
			RuntimeEnvironment.getApplication().getSharedPreferences(TwitcalMain.PREF_NAME, 0));
		return cm().eventByUid(aUid);
	}

	static ViewEventDialog view(TwitcalMain aMain, TwitcalEvent aEvent, long aDate) {
		TwitcalMain.startViewEventActivity(aMain, aEvent, aDate);
		return (ViewEventDialog)ShadowDialog.getLatestDialog();
	}

	@Test
	public void createTimedAndAllDayEvents() throws Exception {
		TwitcalMain main = launch();
		EditEventActivity edit = newEvent(main, "Lunch", 5, 12);
		type(edit, R.id.EditEventLocationText, "Cafe");
		edit.editEnd(null);
		pickDate(5);
		pickTime(14, 30);
		edit.endEdit(null);
		assertTrue(edit.isFinishing());

		edit = newEvent(main, "Trip", 6, -1);
		edit.findViewById(R.id.EditEventAlldayCheck).performClick();
		edit.editStart(null);
		pickDate(6);
		edit.editEnd(null);
		pickDate(8);
		edit.endEdit(null);

		assertEquals(List.of(time(6, 0, 0), time(7, 0, 0), time(8, 0, 0)), dates("Trip"));
		String trip = find("Trip").uid();
		TwitcalEvent lunch = stored(find("Lunch").uid());
		assertEquals("Cafe", lunch.location());
		assertFalse(lunch.allday());
		assertEquals(time(5, 12, 0), lunch.dtstart());
		assertEquals(time(5, 14, 30), lunch.dtend());
		assertEquals("Private", lunch.calendar().title());
		TwitcalEvent stored = stored(trip);
		assertTrue(stored.allday());
		assertEquals(time(6, 0, 0), stored.dtstart());
		assertEquals(time(9, 0, 0), stored.dtend());
	}
}
