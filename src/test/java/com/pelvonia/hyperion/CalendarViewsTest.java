/*
 * Drives the live main screen built by showEvents and reads back what each calendar mode shows.
 * Private fields are read by reflection through page and field, and shown turns a page or list
 * into the summaries of the selected events on one day. Gestures are sent as hand-built
 * MotionEvent sequences. The main looper is idled after each action so that posted redraws and
 * mode changes land before anything is checked. The date helpers go through
 * CalendarProfile.calendar(), so their millisecond values match the dates the app itself stores.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvonia.hyperion.activity.*;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.view.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The main screen's calendar modes, their gestures and the settings that act on them. The
 * calendar holds "Dentist" on Tuesday 22 December 2026 at 10:00 and "Yoga" weekly from the 23rd
 * at 14:00; the 22nd is selected.
 */
public class CalendarViewsTest extends AppTestCase {
	private TwitcalMain _main;
	private CalendarManager _cm;
	private ViewFlipper _flipper;
	/**
	 * Local midnight of 22 December 2026, built by date(); the other days in these tests are
	 * counted from it with next().
	 */
	private long _day;

	/**
	 * Selects the day before adding the events, so the first page shows both of them; the final
	 * idle() lets the change listeners' posted redraws run.
	 */
	@Before
	public void showEvents() {
		_main = launch();
		_cm = CalendarManager.defaultCalendarManager();
		_flipper = (ViewFlipper)_main.findViewById(R.id.MainCalendarView);
		_day = date(2026, Calendar.DECEMBER, 22);
		_cm.setSelectedDate(_day);
		addEvent(_cm.currentCalendar(), _day, 10, "Dentist", null);
		// next(_day, 1) is the 23rd, so the weekly occurrences fall on the 23rd, the 30th and so
		// on.
		addEvent(_cm.currentCalendar(), next(_day, 1), 14, "Yoga", RecurrenceRule.FREQ_WEEKLY);
		idle();
	}

	@Test
	public void modesShowEventsOnTheirDaysAndBackWalksTheHistory() {
		assertTrue(_flipper.getCurrentView() instanceof MonthScrollView);
		assertShowsEvents(_flipper.getCurrentView(), 8);
		_main.findViewById(R.id.WeekViewButton).performClick();
		assertTrue(_flipper.getCurrentView() instanceof WeekScrollView);
		assertShowsEvents(_flipper.getCurrentView(), -1);
		menu("Day View");
		assertTrue(_flipper.getCurrentView() instanceof TimelineHorizontalScrollView);
		assertShowsEvents(_flipper.getCurrentView(), -1);
		_main.findViewById(R.id.ListViewButton).performClick();
		assertTrue(_flipper.getCurrentView() instanceof ListView);
		assertShowsEvents(_flipper.getCurrentView(), 8);

		// Back pops the mode history: list to day, then day to week and week to month. A further
		// back at month leaves the activity running under the default back-key setting.
		_main.onBackPressed();
		assertTrue(_flipper.getCurrentView() instanceof TimelineHorizontalScrollView);
		_main.onBackPressed();
		_main.onBackPressed();
		assertTrue(_flipper.getCurrentView() instanceof MonthScrollView);
		_main.onBackPressed();
		assertFalse(_main.isFinishing());
	}

	@Test
	public void weekCellsTakeTheCalendarsNewColour() {
		_main.setWeekMode(null);
		TwitcalCalendar calendar = _cm.currentCalendar();
		_cm.updateCalendar(calendar, calendar.title(), 0xff123456);
		int rects = 0;
		for (Object cell : (Object[])field(page(_flipper.getCurrentView()), "_eventViews")) {
			for (Object rect : (List<?>)field(cell, "_eventRects")) {
				assertEquals(0xff123456, field(rect, "_color"));
				rects++;
			}
		}
		assertEquals(2, rects);
	}

	@Test
	public void swipesTurnMonthsWeeksAndDays() {
		swipe(-1);
		assertEquals(date(2027, Calendar.JANUARY, 1), _cm.selectedDate());
		swipe(+1);
		assertEquals(date(2026, Calendar.DECEMBER, 1), _cm.selectedDate());
		_cm.setSelectedDate(_day);
		_main.setWeekMode(null);
		swipe(-1);
		assertEquals(next(_day, 7), _cm.selectedDate());
		assertEquals(Arrays.asList("Yoga"), shown(_flipper.getCurrentView(), next(_day, 8)));
		_main.setDayMode(null);
		swipe(+1);
		assertEquals(next(_day, 6), _cm.selectedDate());
	}

	@Test
	public void tapSelectsADayAndDoubleTapOpensItsDay() {
		// December 2026 starts on a Tuesday, so with Sunday first the grid's second row, third
		// column is the 8th; the grid has five rows.
		View month = _flipper.getCurrentView();
		// 2.5/7 of the width and 1.5/5 of the height are the centre of that cell.
		float x = month.getWidth() * 2.5f / 7, y = month.getHeight() * 1.5f / 5;
		tap(month, x, y, 0);
		// Advances the clock 400 ms so the single tap is handled on its own before the selection
		// is read.
		idle(400);
		assertEquals(date(2026, Calendar.DECEMBER, 8), _cm.selectedDate());
		assertTrue(_flipper.getCurrentView() instanceof MonthScrollView);

		// One column to the right is the 9th. The second tap is timed 100 ms after the first, so
		// the pair counts as a double tap and opens the day mode.
		x += month.getWidth() / 7f;
		tap(month, x, y, 0);
		tap(month, x, y, 100);
		idle(400);
		assertEquals(date(2026, Calendar.DECEMBER, 9), _cm.selectedDate());
		assertTrue(_flipper.getCurrentView() instanceof TimelineHorizontalScrollView);
	}

	@Test
	public void todayAndDatePickerMoveTheSelectedDate() {
		menu("Today");
		assertEquals(_cm.today(), _cm.selectedDate());

		_main.findViewById(R.id.TitleText).performClick();
		DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
		picker.updateDate(2027, Calendar.MARCH, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(date(2027, Calendar.MARCH, 15), _cm.selectedDate());
		assertEquals(CalendarProfile.monthStringFromDate(_cm.selectedDate()),
			((TextView)_main.findViewById(R.id.TitleText)).getText().toString());
	}

	@Test
	public void searchListsOnlyMatchingEvents() {
		_main.setListMode(null);
		_main.findViewById(R.id.ToggleSearchButton).performClick();
		((EditText)_main.findViewById(R.id.SearchText)).setText("Yog");
		ListView list = (ListView)_flipper.getCurrentView();
		assertTrue(list.isEnabled());
		assertEquals(Collections.emptyList(), shown(list, _day));
		assertEquals(Arrays.asList("Yoga"), shown(list, next(_day, 8)));
	}

	@Test
	public void calendarToggleShowsOnlyTheChosenCalendars() {
		TwitcalCalendar work = _cm.calendarWithTitle("Work");
		addEvent(work, _day, 9, "Standup", null);
		_main.findViewById(R.id.ToggleCalendarButton).performClick();
		assertTrue(_flipper.getCurrentView() instanceof CalendarToggleView);
		SwitchButton button = switchOfRow(_flipper.getCurrentView(), "Work");
		button.performClick();
		assertTrue(button.isSelected());
		_main.findViewById(R.id.ToggleCalendarButton).performClick();

		assertEquals(Arrays.asList(work), _cm.selectedCalendars());
		assertEquals("Work", ((TextView)_main.findViewById(R.id.ToggleCalendarButton)).getText().toString());
		assertTrue(_flipper.getCurrentView() instanceof MonthScrollView);
		assertEquals(Arrays.asList("Standup"), shown(_flipper.getCurrentView(), _day));
	}

	@Test
	public void settingsMenuOpensEachScreen() {
		_main.startSetting(null);
		SettingMenuActivity menu = follow(_main, SettingMenuActivity.class);
		// Without an account, Account opens the registration.
		Class<?>[] screens = {
			RegisterAccountActivity.class, TwitterSettingActivity.class, GoogleAccountActivity.class,
			FacebookSettingActivity.class, EvernoteSettingActivity.class, AndroidCalendarsActivity.class,
			ViewSettingActivity.class, GeneralSettingActivity.class, InfoViewActivity.class,
			GuideViewActivity.class, ShareCalendarActivity.class,
		};
		// -1 is the request code recorded for a screen started without asking for a result.
		int[] codes = { -1, -1, 29, -1, 30, -1, 28, 31, -1, -1, -1 };
		assertEquals(screens.length, menu.getListView().getCount());
		for (int i = 0; i < screens.length; i++) {
			menu.getListView().performItemClick(null, i, i);
			ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(codes[i], started.requestCode);
		}
	}

	@Test
	public void viewSettingsTakeEffectOnTheViews() {
		ViewSettingActivity settings = openSetting(_main, 6, ViewSettingActivity.class);
		settings.editStartTime(null);
		chooseItem(8);
		settings.editEndTime(null);
		chooseItem(2);
		settings.editWeekStartDay(null);
		chooseItem(Calendar.SUNDAY - 1);
		settings.editMonthStartDay(null);
		chooseItem(Calendar.MONDAY - 1);
		SwitchButton holidays = (SwitchButton)settings.findViewById(R.id.ViewSettingShowHolidaysButton);
		holidays.performClick();
		assertFalse(holidays.isSelected());
		settings.endEdit(null);
		assertFalse(CalendarProfile.getShowHolidays());

		// The month page's first date is now a Monday and the week page's is a Sunday.
		assertEquals(Calendar.MONDAY, dayOfWeek(((long[])field(page(_flipper.getCurrentView()), "_dates"))[0]));
		_main.setWeekMode(null);
		assertEquals(Calendar.SUNDAY, dayOfWeek(((long[])field(page(_flipper.getCurrentView()), "_dates"))[0]));
		_main.setDayMode(null);
		Object day = page(_flipper.getCurrentView());
		assertEquals(8, field(day, "_startHour"));
		assertEquals(18, field(day, "_endHour"));
	}

	@Test
	public void backKeySettingExitsTheApp() {
		GeneralSettingActivity settings = openSetting(_main, 7, GeneralSettingActivity.class);
		settings.editBackKeyBehavior(null);
		chooseItem(TwitcalMain.BACK_KEY_TO_EXIT);
		settings.endEdit(null);
		_main.setWeekMode(null);
		_main.onBackPressed();
		assertTrue(_main.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsMonthWithItsDayAndWeekTimeline() {
		ViewGroup hybrid = (ViewGroup)_flipper.getCurrentView();
		assertTrue(hybrid.getChildAt(0) instanceof MonthScrollView);
		View oneDay = hybrid.getChildAt(2);
		assertEquals(Arrays.asList("Dentist"), shown(oneDay, _day));

		_main.setWeekMode(null);
		View week = _flipper.getCurrentView();
		assertTrue(week instanceof TimelineHorizontalScrollView);
		assertShowsEvents(week, -1);

		// The one-day pane is inactive while hidden and catches up when shown again.
		_cm.setSelectedDate(next(_day, 8));
		assertEquals(Arrays.asList("Dentist"), shown(oneDay, _day));
		_main.setMonthMode(null);
		assertEquals(Arrays.asList("Yoga"), shown(oneDay, next(_day, 8)));

		// With two days set for landscape, the day page holds two dates.
		CalendarProfile.setDaysInLandscapeDayView(2);
		_main.setDayMode(null);
		assertEquals(2, ((long[])field(page(_flipper.getCurrentView()), "_dates")).length);
	}

	@Test
	@Config(qualifiers = "land")
	public void destroyedScreenLeavesNoCalendarViewBehind() {
		_cm.setSelectedDate(_cm.today());
		_main.setDayMode(null);
		View today = (View)page(_flipper.getCurrentView());
		_main.recreate();
		idle();
		List<Object> listeners = new ArrayList<Object>((List<?>)field(_cm, "_calendarChangeListeners"));
		listeners.addAll((List<?>)field(_cm, "_eventChangeListeners"));
		for (Object listener : listeners) {
			assertFalse(listener instanceof View && ((View)listener).getContext() == _main);
		}
		// The old day view's minutely redraw of the current time stops with it.
		shadowOf(today).clearWasInvalidated();
		// Two minutes of looper time cover at least one minutely redraw, so a timer left running
		// would have invalidated the old view.
		idle(120000);
		assertFalse(shadowOf(today).wasInvalidated());
	}

	/**
	 * A positive aWeekLater checks Yoga on that later day of the same page. Otherwise the 23rd is
	 * selected so that a timeline page can show it, and the 22nd is selected again afterwards.
	 */
	private void assertShowsEvents(View aView, int aWeekLater) {
		assertEquals(Arrays.asList("Dentist"), shown(aView, _day));
		if (aWeekLater > 0) {
			assertEquals(Arrays.asList("Yoga"), shown(aView, next(_day, aWeekLater)));
		} else {
			_cm.setSelectedDate(next(_day, 1));
			assertEquals(Arrays.asList("Yoga"), shown(aView, next(_day, 1)));
			_cm.setSelectedDate(_day);
		}
	}

	/**
	 * Starts from the values the manager gives for a new event at aDay and anHour, then sets the
	 * summary, the calendar uid and, when aFreq is not null, the recurrence. updateEvent with a
	 * null event stores the values as a new event.
	 */
	private void addEvent(TwitcalCalendar aCalendar, long aDay, int anHour, String aSummary, String aFreq) {
		Map<String, Object> values = _cm.eventDictWithEvent(null, aDay, anHour);
		values.put("summary", aSummary);
		values.put("calendar", aCalendar.uid());
		if (aFreq != null) {
			values.put("recurrence_rule", new RecurrenceRule(aFreq));
		}
		_cm.updateEvent(null, values, 0);
	}

	/** Summaries of the selected events that a mode's current page, or the list, shows on a day. */
	private List<String> shown(View aView, long aDay) {
		// A ListView's adapter items are DateInfo rows. Any other view is reduced to its current
		// page, and that page's _dateInfos array is read.
		List<DateInfo> infos = new ArrayList<DateInfo>();
		if (aView instanceof ListView) {
			Adapter adapter = ((ListView)aView).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				infos.add((DateInfo)adapter.getItem(i));
			}
		} else {
			infos.addAll(Arrays.asList((DateInfo[])field(page(aView), "_dateInfos")));
		}
		List<String> out = new ArrayList<String>();
		for (DateInfo info : infos) {
			// Null entries and other days are skipped. Events of calendars that are not selected
			// are left out, so the result reflects what the user sees.
			for (int i = 0; info != null && info.date() == aDay && i < info.eventCount(); i++) {
				if (_cm.isSelectedEvent(info.eventAtIndex(i))) {
					out.add(info.eventAtIndex(i).summary());
				}
			}
		}
		return out;
	}

	/**
	 * Scrolling modes keep their visible page in _currentCalendarView. Any other view is its own
	 * page.
	 */
	private static Object page(View aView) {
		return aView instanceof CalendarScrollView ? field(aView, "_currentCalendarView") : aView;
	}

	private static Object field(Object anObject, String aName) {
		// Walks up the superclasses because many fields are declared in a shared base view. A
		// missing field falls through to the parent class, and the name is reported when no class
		// declares it.
		for (Class<?> c = anObject.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(aName);
				f.setAccessible(true);
				return f.get(anObject);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(aName);
	}

	private static SwitchButton switchOfRow(View aView, String aTitle) {
		// Depth-first search for the TextView whose text equals aTitle. The switch is looked up in
		// that text's parent row, and null comes back when no row matches.
		if (aView instanceof TextView && aTitle.equals(((TextView)aView).getText().toString())) {
			return (SwitchButton)((View)aView.getParent()).findViewById(R.id.CalendarRowButton);
		}
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup)aView).getChildCount(); i++) {
			SwitchButton b = switchOfRow(((ViewGroup)aView).getChildAt(i), aTitle);
			if (b != null) return b;
		}
		return null;
	}

	private void menu(String aTitle) {
		// onPrepareOptionsMenu fills a RoboMenu, and every item whose title matches is selected.
		RoboMenu menu = new RoboMenu(_main);
		_main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (aTitle.equals(item.getTitle().toString())) {
				_main.onOptionsItemSelected(item);
			}
		}
		idle();
	}

	private static void chooseItem(int anIndex) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(anIndex);
	}

	/** Drags the current pager by more than a page: -1 shows the next page, +1 the previous. */
	private void swipe(int aDirection) {
		idle();
		View v = _flipper.getCurrentView();
		// The drag covers 1.5 widths, so it passes a full page. With a width of 480, a -1 drag
		// goes from 240 to -480.
		float from = v.getWidth() / 2f, to = from + aDirection * v.getWidth() * 1.5f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		// Ten moves, 10 ms apart, give the pager a velocity. The up at 110 ms ends the drag, and
		// idle(200) lets the page settle.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, 100, 0));
		idle(200);
	}

	private static void tap(View aView, float anX, float aY, long aDelay) {
		// aDelay shifts both event times, so two calls can fall a set distance apart. The down and
		// the up are 20 ms apart.
		long t = SystemClock.uptimeMillis() + aDelay;
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, anX, aY, 0));
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, anX, aY, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long aMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMillis));
	}

	private static long date(int aYear, int aMonth, int aDay) {
		// clear() zeroes the time fields, so the result is local midnight of that day.
		Calendar c = CalendarProfile.calendar();
		c.clear();
		c.set(aYear, aMonth, aDay);
		return c.getTimeInMillis();
	}

	private static long next(long aDay, int aDays) {
		Calendar c = CalendarProfile.calendar();
		c.setTimeInMillis(aDay);
		// Adds calendar days rather than 86,400,000 ms per day, so a day-length change in the zone
		// cannot shift the result off midnight.
		c.add(Calendar.DATE, aDays);
		return c.getTimeInMillis();
	}

	private static int dayOfWeek(long aDay) {
		Calendar c = CalendarProfile.calendar();
		c.setTimeInMillis(aDay);
		return c.get(Calendar.DAY_OF_WEEK);
	}
}
