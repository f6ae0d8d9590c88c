package com.pelvonia.hyperion.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A calendar page. Every implementation is also a View.
 */
public interface CalendarView {
	void setGestureListener(GestureDetector.OnGestureListener listener,
			GestureDetector.OnDoubleTapListener doubleTapListener);
	void setCalendarWidth(int width);
	boolean selectDateTimeOnTouch(MotionEvent me);
	void updateCalendar();
	void updateCalendarWithDateInfos();
}
