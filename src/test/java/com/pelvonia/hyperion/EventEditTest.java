/*
 * Runs event and calendar editing end to end through the real screens. Helpers open the editor
 * from the main screen, answer its date, time and list dialogs, and pass a finished child screen's
 * result to its parent with back(). Outcomes are checked twice: through the manager's search
 * (find, dates) and by reloading the store from the database (stored). Every test runs in the
 * Asia/Tokyo zone, which setZone sets before each test and resetZone undoes afterwards. As a
 * result, times built by time() differ from their UTC form by nine hours.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.ColorSelectActivity;
import com.pelvonia.hyperion.activity.EditCalendarActivity;
import com.pelvonia.hyperion.activity.EditEventActivity;
import com.pelvonia.hyperion.activity.EditUntilActivity;
import com.pelvonia.hyperion.activity.ImageResizeActivity;
import com.pelvonia.hyperion.activity.ListCalendarActivity;
import com.pelvonia.hyperion.activity.RGBColorActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.activity.ViewEventActivity;
import com.pelvonia.hyperion.activity.ViewImageActivity;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.view.ViewEventDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class EventEditTest extends AppTestCase {
	/**
	 * The default zone found before the test, restored in resetZone.
	 */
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

	/**
	 * A local time in March 2030 in the current default zone, which is Tokyo during these tests.
	 * clear() leaves seconds and milliseconds at zero.
	 */
	private static long time(int aDay, int aHour, int aMinute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2030, Calendar.MARCH, aDay, aHour, aMinute);
		return cal.getTimeInMillis();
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

	/**
	 * Sets the date of the latest dialog to aDay of March 2030 and confirms it.
	 */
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
		EditEventActivity edit = follow(aMain, EditEventActivity.class);
		type(edit, R.id.EditEventSummaryText, aTitle);
		edit.editStart(null);
		pickDate(aDay);
		pickTime(aHour, 0);
		return edit;
	}

	static void weekly(EditEventActivity aEdit) {
		// Item 2 of the recurrence list is the weekly rule that the tests then read back as
		// FREQ=WEEKLY.
		aEdit.editRecurrence(null);
		chooseItem(2);
	}

	/**
	 * The first event of the first search result. An empty search throws, so find suits only
	 * titles that exist.
	 */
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

	static String text(View aView) {
		return ((TextView)aView).getText().toString();
	}

	/**
	 * startViewEventActivity shows a dialog, so the latest dialog is the event's view.
	 */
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

		edit = newEvent(main, "Trip", 6, 9);
		edit.findViewById(R.id.EditEventAlldayCheck).performClick();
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

	@Test
	public void weeklyEventWithEndDate() throws Exception {
		TwitcalMain main = launch();
		EditEventActivity edit = newEvent(main, "Gym", 5, 18);
		weekly(edit);
		edit.editUntil(null);
		EditUntilActivity until = follow(edit, EditUntilActivity.class);
		((DatePicker)until.findViewById(R.id.EditUntilDatePicker)).updateDate(2030, Calendar.MARCH, 26);
		until.selectDate(null);
		until.endEdit(null);
		back(edit, until);
		edit.endEdit(null);

		assertEquals(List.of(time(5, 0, 0), time(12, 0, 0), time(19, 0, 0), time(26, 0, 0)), dates("Gym"));
		TwitcalEvent gym = stored(find("Gym").uid());
		assertEquals(time(5, 18, 0), gym.dtstart());
		// UNTIL is the last second of the picked day in UTC, so a reader of the rule keeps the 26th.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 23:59:59 on the 26th in Tokyo is 14:59:59 UTC on the 26th, so UNTIL reads
		// 20300326T145959Z.
		assertTrue(gym.rrule(), gym.rrule().startsWith(
			"FREQ=WEEKLY;UNTIL=" + utc.format(new Date(time(26, 23, 59) + 59000))));
	}

	@Test
	public void editEventOneOccurrenceAndSeries() throws Exception {
		// Moving the start of a one-off event keeps its one-hour length, so 10:00 to 11:00 on the
		// 5th becomes 10:00 to 11:00 on the 7th.
		TwitcalMain main = launch();
		newEvent(main, "Talk", 5, 10).endEdit(null);
		view(main, find("Talk"), time(5, 0, 0)).findViewById(R.id.ViewEventEditButton).performClick();
		EditEventActivity edit = follow(main, EditEventActivity.class);
		assertEquals("Talk", text(edit.findViewById(R.id.EditEventSummaryText)));
		type(edit, R.id.EditEventSummaryText, "Keynote");
		edit.editStart(null);
		pickDate(7);
		pickTime(10, 0);
		edit.endEdit(null);
		TwitcalEvent keynote = stored(find("Keynote").uid());
		assertEquals(time(7, 10, 0), keynote.dtstart());
		assertEquals(time(7, 11, 0), keynote.dtend());

		edit = newEvent(main, "Class", 5, 9);
		weekly(edit);
		edit.endEdit(null);
		TwitcalEvent series = find("Class");
		// Only the occurrence on the 12th moves to 11:00.
		view(main, series, time(12, 0, 0)).findViewById(R.id.ViewEventEditButton).performClick();
		edit = follow(main, EditEventActivity.class);
		edit.editStart(null);
		pickDate(12);
		pickTime(11, 0);
		edit.endEdit(null);
		// Item 0 of the scope question applies the change to this occurrence only. Item 2 applies
		// it to the whole series.
		chooseItem(0);
		// The whole series is renamed from the occurrence on the 19th.
		view(main, series, time(19, 0, 0)).findViewById(R.id.ViewEventEditButton).performClick();
		edit = follow(main, EditEventActivity.class);
		type(edit, R.id.EditEventSummaryText, "Lecture");
		edit.endEdit(null);
		chooseItem(2);

		// The 12th left the series, so its first two dates are the 5th and 19th. The moved
		// occurrence is a separate, non-recurring event that still has the title Class.
		assertEquals("Lecture", series.summary());
		assertEquals(time(5, 9, 0), series.dtstart());
		assertEquals(List.of(time(5, 0, 0), time(19, 0, 0)), series.startDateArray().subList(0, 2));
		TwitcalEvent moved = find("Class");
		assertFalse(moved.isRecurrent());
		assertEquals(time(12, 11, 0), moved.dtstart());
		assertEquals("Lecture", stored(series.uid()).summary());
	}

	@Test
	public void deleteEvents() throws Exception {
		TwitcalMain main = launch();
		newEvent(main, "Dentist", 5, 15).endEdit(null);
		String uid = find("Dentist").uid();
		ViewEventDialog dialog = view(main, find("Dentist"), time(5, 0, 0));
		dialog.findViewById(R.id.ViewEventDeleteButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertTrue(dates("Dentist").isEmpty());

		EditEventActivity edit = newEvent(main, "Yoga", 5, 7);
		weekly(edit);
		edit.endEdit(null);
		TwitcalEvent yoga = find("Yoga");
		// From the 19th on, then the 12th alone from the editor.
		view(main, yoga, time(19, 0, 0)).findViewById(R.id.ViewEventDeleteButton).performClick();
		// Item 1 deletes this occurrence and the following ones, the 19th onwards. Item 0 in the
		// editor deletes the 12th alone, so only the 5th is left in memory and in storage.
		chooseItem(1);
		view(main, yoga, time(12, 0, 0)).findViewById(R.id.ViewEventEditButton).performClick();
		edit = follow(main, EditEventActivity.class);
		edit.findViewById(R.id.EditEventDeleteButton).performClick();
		chooseItem(0);
		assertTrue(edit.isFinishing());
		assertEquals(List.of(time(5, 0, 0)), dates("Yoga"));
		assertNull(stored(uid));
		assertEquals(List.of(time(5, 0, 0)), stored(yoga.uid()).startDateArray());
	}

	@Test
	public void viewEventFromEveryMode() throws Exception {
		TwitcalMain main = launch();
		EditEventActivity edit = newEvent(main, "Concert", 5, 20);
		type(edit, R.id.EditEventLocationText, "Hall");
		edit.editAlarm(null);
		// Item 5 of the alarm list is shown back as "1 hour before".
		chooseItem(5);
		edit.endEdit(null);
		TwitcalEvent concert = find("Concert");

		main.setListMode(null);
		ListView list = (ListView)((ViewFlipper)main.findViewById(R.id.MainCalendarView)).getCurrentView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.EventRowTitleText).performClick();
		ViewEventDialog dialog = (ViewEventDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Concert", text(dialog.findViewById(R.id.ViewEventTitleText)));
		assertEquals("Hall", text(dialog.findViewById(R.id.ViewEventLocationText)));
		assertEquals("1 hour before", text(dialog.findViewById(R.id.ViewEventAlarmText)));
		// The day, week and month views open it through startViewEventActivity.
		main.setMonthMode(null);
		dialog = view(main, concert, time(5, 0, 0));
		assertTrue(text(dialog.findViewById(R.id.ViewEventTimeText)).startsWith(CalendarProfile.dayStringFromDate(time(5, 0, 0))));

		// Sharing needs an account.
		dialog.findViewById(R.id.ViewEventShareButton).performClick();
		assertEquals(main.getString(R.string.SnapCalAccountisnecessarytosendortweetEvents_),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The alarm's notification opens the next occurrence.
		Activity notification = Robolectric.buildActivity(ViewEventActivity.class,
			new Intent().putExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID, concert.uid())).setup().get();
		Intent forwarded = shadowOf(notification).getNextStartedActivity();
		assertEquals(time(5, 0, 0), forwarded.getLongExtra(TwitcalMain.INTENT_EXTRA_START_DATE, 0));
		Robolectric.buildActivity(TwitcalMain.class, forwarded).setup();
		assertEquals(concert, ((ViewEventDialog)ShadowDialog.getLatestDialog()).getEvent());
	}

	@Test
	public void attachImageAndViewIt() throws Exception {
		TwitcalMain main = launch();
		// A 400 by 200 PNG in the cache directory is returned as the GET_CONTENT result, and the
		// resize screen opens for it.
		File png = new File(main.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		EditEventActivity edit = newEvent(main, "Picnic", 5, 12);
		edit.editImage(null);
		chooseItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		ImageResizeActivity resize = follow(edit, ImageResizeActivity.class);
		// A caller may name the path by the screen's own extra.
		assertFalse(Robolectric.buildActivity(ImageResizeActivity.class, new Intent()
			.putExtra(ImageResizeActivity.EXTRAS_IMAGE_FILEPATH, png.getPath())).setup().get().isFinishing());
		resize.endEdit(null);
		back(edit, resize);
		edit.endEdit(null);

		TwitcalEvent picnic = find("Picnic");
		assertEquals(TwitcalEvent.IMAGE_PNG, stored(picnic.uid()).imageType());
		// Read at half size, then kept at the size the resize screen gave.
		assertEquals(200, BitmapFactory.decodeFile(picnic.imageFile().getPath()).getWidth());
		view(main, picnic, time(5, 0, 0)).findViewById(R.id.ViewEventImageView).performClick();
		ViewImageActivity image = follow(main, ViewImageActivity.class);
		assertNotNull(((ImageView)image.findViewById(R.id.ViewImageView)).getDrawable());
	}

	@Test
	public void addCalendarAndPickItForAnEvent() throws Exception {
		// The list holds the existing calendar at row 0, so the new Work calendar is row 1. Its
		// colour is entry 2 of the default colours.
		TwitcalMain main = launch();
		EditEventActivity edit = newEvent(main, "Standup", 5, 9);
		edit.selectCalendar(null);
		ListCalendarActivity list = follow(edit, ListCalendarActivity.class);
		list.addCalendar(null);
		EditCalendarActivity add = follow(list, EditCalendarActivity.class);
		type(add, R.id.EditCalendarTitleEditText, "Work");
		add.startSelectColor(null);
		ColorSelectActivity colors = follow(add, ColorSelectActivity.class);
		ListView colorList = (ListView)colors.findViewById(R.id.ColorListView);
		colorList.getAdapter().getView(2, null, colorList).performClick();
		back(add, colors);
		add.endEdit(null);
		back(list, add);
		ViewGroup rows = (ViewGroup)list.findViewById(R.id.ListCalendarLayout);
		assertEquals("Work", text(rows.getChildAt(1).findViewById(R.id.ColorRowText)));
		rows.getChildAt(1).performClick();
		back(edit, list);
		assertEquals("Work", text(edit.findViewById(R.id.EditEventCalendarText)));
		edit.endEdit(null);

		TwitcalEvent standup = stored(find("Standup").uid());
		assertEquals("Work", standup.calendar().title());
		assertEquals(ColorManager.defaultColors().get(2).color(), standup.calendar().color());
	}

	@Test
	public void renameRecolourAndDeleteCalendar() throws Exception {
		TwitcalMain main = launch();
		// Club is made before the list opens, so it is row 1. The first menu item is used before
		// the title is typed, and the custom colour screen sets red 10, green 20 and blue 30.
		cm().calendarWithTitle("Club");
		main.addEvent(null);
		EditEventActivity edit = follow(main, EditEventActivity.class);
		edit.selectCalendar(null);
		ListCalendarActivity list = follow(edit, ListCalendarActivity.class);
		ViewGroup rows = (ViewGroup)list.findViewById(R.id.ListCalendarLayout);
		rows.getChildAt(1).findViewById(R.id.ColorRowButton).performClick();
		EditCalendarActivity cal = follow(list, EditCalendarActivity.class);
		shadowOf(cal).clickMenuItem(Menu.FIRST);
		type(cal, R.id.EditCalendarTitleEditText, "Team");
		cal.startSelectColor(null);
		ColorSelectActivity colors = follow(cal, ColorSelectActivity.class);
		colors.findViewById(R.id.CustomColorLayout).performClick();
		RGBColorActivity rgb = follow(colors, RGBColorActivity.class);
		((SeekBar)rgb.findViewById(R.id.RGBColorRedBar)).setProgress(10);
		((SeekBar)rgb.findViewById(R.id.RGBColorGreenBar)).setProgress(20);
		((SeekBar)rgb.findViewById(R.id.RGBColorBlueBar)).setProgress(30);
		rgb.endEdit(null);
		back(colors, rgb);
		back(cal, colors);
		cal.endEdit(null);
		back(list, cal);
		assertEquals("Team", text(rows.getChildAt(1).findViewById(R.id.ColorRowText)));
		assertEquals(Color.rgb(10, 20, 30), cm().calendarByTitle("Team").color());

		rows.getChildAt(1).findViewById(R.id.ColorRowButton).performClick();
		cal = follow(list, EditCalendarActivity.class);
		// Removal asks the Google client, which starts in the background.
		for (int i = 0; GoogleServer.defaultServer() == null && i < 500; ++i) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		shadowOf(cal).clickMenuItem(Menu.FIRST + 1);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		back(list, cal);
		// After the confirmed deletion only one calendar row is left.
		assertEquals(1, rows.getChildCount());
		assertNull(cm().calendarByTitle("Team"));
	}

	@Test
	public void emptyTitleAndEndBeforeStart() throws Exception {
		// An empty title is saved as "New Event". The end keeps the default one hour, 11:00,
		// because the picked 9:00 is before the 10:00 start.
		TwitcalMain main = launch();
		EditEventActivity edit = newEvent(main, "", 5, 10);
		// An end before the start is ignored.
		edit.editEnd(null);
		pickDate(5);
		pickTime(9, 0);
		assertEquals(CalendarProfile.dateTimeStringFromDate(time(5, 11, 0)),
			text(edit.findViewById(R.id.EditEventEndText)));
		edit.endEdit(null);
		TwitcalEvent untitled = stored(find("New Event").uid());
		assertEquals(time(5, 10, 0), untitled.dtstart());
		assertEquals(time(5, 11, 0), untitled.dtend());
	}

	@Test
	public void movedEventNamesOldDaysAndNewCalendarKeepsRecipients() throws Exception {
		TwitcalMain main = launch();
		newEvent(main, "Review", 5, 16).endEdit(null);
		// The listener is added after Review is saved, so it records only the later move. That
		// last change covers both the old day, the 5th, and the new day, the 20th.
		final List<CalendarManager.EventChangeEvent> changes = new ArrayList<CalendarManager.EventChangeEvent>();
		cm().addEventChangeListener(new CalendarManager.EventChangeListener() {
			public void eventChanged(CalendarManager.EventChangeEvent aEvent) {
				changes.add(aEvent);
			}

			public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent aEvent) {
			}
		});
		view(main, find("Review"), time(5, 0, 0)).findViewById(R.id.ViewEventEditButton).performClick();
		EditEventActivity edit = follow(main, EditEventActivity.class);
		edit.editStart(null);
		pickDate(20);
		pickTime(16, 0);
		edit.endEdit(null);
		// Views showing either day learn of the move.
		CalendarManager.EventChangeEvent move = changes.get(changes.size() - 1);
		assertTrue(move.hasEventBetween(time(5, 0, 0), time(5, 0, 0)));
		assertTrue(move.hasEventBetween(time(20, 0, 0), time(20, 0, 0)));

		// A new calendar made from values with a recipient list must keep that list after the
		// store is reloaded.
		Map<String, Object> values = cm().newCalendarDict(null);
		values.put("recipients", List.of("bob@example.com"));
		String uid = cm().updateCalendar(null, values).uid();
		stored(uid);
		assertEquals(List.of("bob@example.com"), cm().calendarByUid(uid).recipients());
	}
}
