package com.pelvonia.hyperion.view;

import android.content.Context;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

/**
 * Pages of MonthView: the month before, the month of the selected date, and the month after.
 */
public class MonthScrollView extends CalendarScrollView {

	public MonthScrollView(Context context) {
		super(context);
	}

	@Override
	protected CalendarView createCalendarView(Context context, int type, int separatorWidth) {
		return new MonthView(context, type, separatorWidth);
	}

	/**
	 * Selects the first day of the previous or next month.
	 */
	@Override
	protected void moveToCalendar(int dir) {
		long date = _cm.selectedDate();
		_cm.setSelectedDate(dir < 0 ? CalendarManager.lastMonth(date) : CalendarManager.nextMonth(date));
		scrollTo(_pageWidth, 0);
	}

	/**
	 * The range covers the three months with a week to spare on each side, for the days of the
	 * neighbouring months that the grids show.
	 */
	@Override
	protected boolean updateFromTo() {
		long oldFrom = _from;
		long date = _cm.selectedDate();
		long to = CalendarManager.nextMonth(CalendarManager.nextMonth(date));
		Calendar c = CalendarProfile.calendar();
		c.setTimeInMillis(to);
		c.add(Calendar.DATE, 7);
		_to = c.getTimeInMillis() - 1;
		c.setTimeInMillis(CalendarManager.lastMonth(date));
		c.add(Calendar.DATE, -7);
		_from = c.getTimeInMillis();
		return oldFrom != _from;
	}

	@Override
	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event) {
		String key = event.getKeyChanged();
		if (key.equals(CalendarProfile.DefaultKeyForFirstWeekDayInMonthView)
				|| key.equals(CalendarProfile.DefaultKeyForShowHolidays)) {
			updateCalendarWithDateInfos();
		}
	}
}
