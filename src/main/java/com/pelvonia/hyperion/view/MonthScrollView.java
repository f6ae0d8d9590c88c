package com.pelvonia.hyperion.view;

import android.content.Context;

import com.pelvonia.hyperion.calendar.CalendarProfile;

public class MonthScrollView extends CalendarScrollView {

	/**
	 * An empty page: CalendarScrollView needs a page for each of its three places.
	 */
	private static class MonthPage extends AbstractCalendarView {
		MonthPage(Context context, int calendarType, int separatorWidth) {
			super(context, calendarType, separatorWidth);
		}

		@Override
		protected void initialize(Context context) {
		}
	}

	public MonthScrollView(Context context) {
		super(context);
	}

	@Override
	protected CalendarView createCalendarView(Context context, int type, int separatorWidth) {
		return new MonthPage(context, type, separatorWidth);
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
