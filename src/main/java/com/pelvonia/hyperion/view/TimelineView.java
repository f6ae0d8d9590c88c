package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.EventObject;

public class TimelineView extends AbstractCalendarView {

	public interface OnScrollListener {
		void timelineScrolled(EventObject sender, int scrollX, int scrollY,
				int oldScrollX, int oldScrollY);
	}

	private int _days = 1;
	private OnScrollListener _onScrollListener;

	public TimelineView(Context context) {
		super(context);
	}

	/**
	 * AbstractCalendarView's AttributeSet constructor does not initialize, so it is done here.
	 */
	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, _calendarType);
	}

	public TimelineView(Context context, int dayInScreen, int days, int separatorWidth) {
		super(context, dayInScreen, separatorWidth);
		_days = days;
	}

	@Override
	protected void initialize(Context context) {
		initialize(context, _calendarType);
	}

	protected void initialize(Context context, int dayInScreen) {
	}

	public void setOnScrollListener(OnScrollListener l) {
		_onScrollListener = l;
	}

	public void stopCurrentTimelineRefresher() {
	}

	public void setDays(int days) {
		_days = days;
	}

	public void setViewHours(int startHour, int endHour) {
	}

	public void flingTimelineView(int velocity) {
	}

	public void scrollTimelineViewBy(int distance) {
	}

	public void scrollTimelineViewTo(int y) {
	}

	public void scrollToEvent() {
	}

	public void scrollTo(int y) {
	}

	public int getScrollTop() {
		return 0;
	}
}
