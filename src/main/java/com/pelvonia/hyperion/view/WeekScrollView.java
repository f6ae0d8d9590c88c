package com.pelvonia.hyperion.view;

import android.content.Context;

import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

/**
 * Pages of WeekView: the week before, the week of the selected date, and the week after.
 */
public class WeekScrollView extends CalendarScrollView {

	public WeekScrollView(Context context) {
		super(context);
	}

	@Override
	protected CalendarView createCalendarView(Context context, int type, int separatorWidth) {
		return new WeekView(context, type, separatorWidth);
	}

	@Override
	protected void moveToCalendar(int dir) {
		Calendar c = CalendarProfile.calendar();
		c.setTimeInMillis(_cm.selectedDate());
		c.add(Calendar.DATE, dir * 7);
		_cm.setSelectedDate(c.getTimeInMillis());
		scrollTo(_pageWidth, 0);
	}

	/**
	 * The range runs from the start of the previous week to the end of the next one, with weeks
	 * starting as WeekView starts them.
	 */
	@Override
	protected boolean updateFromTo() {
		long oldFrom = _from;
		Calendar c = CalendarProfile.calendar();
		c.setTimeInMillis(_cm.selectedDate());
		int back = (c.get(Calendar.DAY_OF_WEEK) - CalendarProfile.firstDayOfWeekInWeekView() + 7) % 7;
		c.add(Calendar.DATE, -back - 7);
		_from = c.getTimeInMillis();
		c.add(Calendar.DATE, 21);
		_to = c.getTimeInMillis() - 1;
		return oldFrom != _from;
	}

	@Override
	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event) {
		String key = event.getKeyChanged();
		if (key.equals(CalendarProfile.DefaultKeyForFirstWeekDayInWeekView)
				|| key.equals(CalendarProfile.DefaultKeyForShowHolidays)) {
			updateFromTo();
			updateCalendarWithDateInfos();
		}
	}
}
