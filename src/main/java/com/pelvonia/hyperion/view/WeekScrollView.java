package com.pelvonia.hyperion.view;

import android.content.Context;

import com.pelvonia.hyperion.calendar.CalendarProfile;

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
	}

	@Override
	protected boolean updateFromTo() {
		return false;
	}

	@Override
	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event) {
	}
}
