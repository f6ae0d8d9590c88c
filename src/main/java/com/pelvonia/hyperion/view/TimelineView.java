/*
 * Draws an hour grid for one or more consecutive days and the selected events on it.
 * _updateCalendar fills _dates from the selected date shifted by _calendarType pages of _days,
 * updateCalendarWithDateInfos loads _dateInfos for them, and layoutEvents turns the selected
 * events into EventBox rectangles and sets _alldayRows, on which the header height, the scroll
 * range and the timed box positions all depend. layoutEvents must therefore run again whenever the
 * dates, the view hours or the width change. _scrollTop is the vertical offset of the hour area,
 * always clamped to [0, maxScrollTop()]; onDraw and selectDateTimeOnTouch both use it to map
 * between view and content coordinates. While today is shown, a posted Runnable redraws every
 * minute so the current time line moves.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

/**
 * An hour grid of one or more days, starting at the selected date moved by dayInScreen pages of
 * days. A header holds the day names (for more than one day) and the all-day events; below it
 * the hours between the view hours scroll vertically, with the timed events placed on them side
 * by side where they overlap. A tap on an event opens it.
 */
public class TimelineView extends AbstractCalendarView {

	/**
	 * Gets the new and the old vertical offset; the horizontal values are always 0.
	 */
	public interface OnScrollListener {
		void timelineScrolled(EventObject sender, int scrollX, int scrollY,
				int oldScrollX, int oldScrollY);
	}

	/**
	 * In dp, multiplied by the display density where used.
	 */
	private static final int HOUR_HEIGHT = 48;
	private static final int LABEL_WIDTH = 44;
	private static final int FONT_SIZE = 12;
	private static final int MARGIN = 2;
	/**
	 * All-day events of a day beyond this many get no box and are not drawn.
	 */
	private static final int MAX_ALLDAY_ROWS = 3;
	private static final long REFRESH_INTERVAL = 60000;

	/**
	 * One drawn occurrence. _rect is in view coordinates for all-day boxes and in content
	 * coordinates shifted by the header height for timed ones; _startDate names the occurrence for
	 * getTimeForStart and for opening the event.
	 */
	private static class EventBox {
		RectF _rect;
		TwitcalEvent _event;
		long _startDate;
		boolean _allday;
	}

	/**
	 * Fields are set in initialize(), which runs inside the superclass constructor, so none of
	 * them has an initializer but _days, which the constructors set after it.
	 */
	private int _days;
	private OnScrollListener _onScrollListener;
	private CalendarManager _cm;
	private Paint _paint;
	private float _density;
	private int _dateColor;
	private int _sundayColor;
	private int _saturdayColor;
	private int _holidayColor;
	private int _eventTextColor;
	private int _startHour;
	private int _endHour;
	/**
	 * Pixels of the hour area scrolled out of view above the header.
	 */
	private int _scrollTop;
	/**
	 * Largest count of all-day rows over the shown days, capped at MAX_ALLDAY_ROWS and set by
	 * layoutEvents.
	 */
	private int _alldayRows;
	/**
	 * Set by the first updateCalendarWithDateInfos; scrollToEvent waits for it because the boxes
	 * are empty before then.
	 */
	private boolean _loaded;
	private boolean _scrollToEventPending;
	private long[] _dates;
	private DateInfo[] _dateInfos;
	private List<EventBox> _boxes;
	private Scroller _scroller;
	private GestureDetector _scrollDetector;
	private Runnable _refresher;

	public TimelineView(Context context) {
		super(context);
		_days = 1;
	}

	/**
	 * AbstractCalendarView's AttributeSet constructor does not initialize, so it is done here.
	 */
	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, _calendarType);
		_days = 1;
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
		Resources res = getResources();
		setWillNotDraw(false);
		_cm = CalendarManager.defaultCalendarManager();
		_density = res.getDisplayMetrics().density;
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setTextSize(FONT_SIZE * _density);
		_dateColor = res.getColor(R.color.day_of_week_foreground);
		_eventTextColor = res.getColor(R.color.event_foreground);
		_sundayColor = res.getColor(R.color.color_sunday);
		_saturdayColor = res.getColor(R.color.color_saturday);
		_holidayColor = res.getColor(R.color.color_holiday);
		_startHour = CalendarProfile.getDayStartHour();
		_endHour = CalendarProfile.getDayEndHour();
		// Empty until _updateCalendar sizes them, so layout and drawing before the first update
		// loop over nothing.
		_dates = new long[0];
		_dateInfos = new DateInfo[0];
		_boxes = new ArrayList<EventBox>();
		_scroller = new Scroller(context);
		_scrollDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// A touch stops a running fling at once.
			public boolean onDown(MotionEvent e) {
				_scroller.forceFinished(true);
				return true;
			}

			// Only mostly vertical drags scroll; distanceY is positive when the finger moves up,
			// which increases the offset.
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceY) > Math.abs(distanceX)) {
					scrollTimelineViewBy((int)distanceY);
				}
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityY) > Math.abs(velocityX)) {
					// Negated because a downward fling has positive velocity but must decrease the
					// offset.
					flingTimelineView((int)-velocityY);
				}
				return true;
			}
		});
		// Reposts itself after each redraw; _updateCalendar and stopCurrentTimelineRefresher
		// remove it.
		_refresher = new Runnable() {
			public void run() {
				invalidate();
				postDelayed(this, REFRESH_INTERVAL);
			}
		};
	}

	public void setOnScrollListener(OnScrollListener l) {
		_onScrollListener = l;
	}

	/**
	 * Stops the minutely redraw of the current time line; updates start it again while today is
	 * shown.
	 */
	public void stopCurrentTimelineRefresher() {
		removeCallbacks(_refresher);
	}

	/**
	 * The holder reloads after setting the days of all its pages.
	 */
	public void setDays(int days) {
		_days = days;
	}

	public void setViewHours(int startHour, int endHour) {
		_startHour = startHour;
		_endHour = endHour;
		// Box positions are measured from _startHour, so they are rebuilt, and the offset is
		// clamped again to the new range.
		layoutEvents();
		scrollTimelineViewTo(_scrollTop);
		invalidate();
	}

	public void flingTimelineView(int velocity) {
		// The Scroller runs between 0 and maxScrollTop(); computeScroll applies its positions
		// during drawing.
		_scroller.fling(0, _scrollTop, 0, velocity, 0, 0, 0, maxScrollTop());
		invalidate();
	}

	public void scrollTimelineViewBy(int distance) {
		scrollTimelineViewTo(_scrollTop + distance);
	}

	/**
	 * Reports every change of the offset to the scroll listener.
	 */
	public void scrollTimelineViewTo(int y) {
		int old = _scrollTop;
		// Example: hours 8 to 20 at density 1 give 12 * 48 = 576 px of content; with a 400 px view
		// and no header the maximum is 176, so y 300 becomes 176.
		_scrollTop = Math.max(0, Math.min(y, maxScrollTop()));
		if (_scrollTop != old) {
			invalidate();
			if (_onScrollListener != null) {
				_onScrollListener.timelineScrolled(new EventObject(this), 0, _scrollTop, 0, old);
			}
		}
	}

	/**
	 * Scrolls to the earliest timed event of the shown days. Before the first load it waits for
	 * the load.
	 */
	public void scrollToEvent() {
		if (!_loaded) {
			_scrollToEventPending = true;
			return;
		}
		// -1 marks no timed box found; all-day boxes are ignored.
		float top = -1;
		for (EventBox box : _boxes) {
			if (!box._allday && (top < 0 || box._rect.top < top)) {
				top = box._rect.top;
			}
		}
		if (top >= 0) {
			// Box tops include the header offset, so subtracting it puts the event's top just
			// under the header.
			scrollTimelineViewTo((int)(top - headerHeight()));
		}
	}

	public void scrollTo(int y) {
		scrollTimelineViewTo(y);
	}

	public int getScrollTop() {
		return _scrollTop;
	}

	@Override
	public void computeScroll() {
		// Called while drawing; as long as the fling runs it applies the position and asks for
		// another frame.
		if (_scroller.computeScrollOffset()) {
			scrollTimelineViewTo(_scroller.getCurrY());
			postInvalidate();
		}
	}

	public void updateCalendar() {
		_updateCalendar();
		layoutEvents();
		invalidate();
	}

	public void updateCalendarWithDateInfos() {
		_updateCalendar();
		// With no days there is nothing to load.
		if (_days > 0) {
			loadDateInfos(_dates, _dateInfos, _days);
		}
		layoutEvents();
		_loaded = true;
		// Performs a scrollToEvent that was requested before the first load.
		if (_scrollToEventPending) {
			_scrollToEventPending = false;
			scrollToEvent();
		}
		invalidate();
	}

	/**
	 * Fills _dates with the shown days and runs the current time refresher while today is one of
	 * them.
	 */
	private void _updateCalendar() {
		if (_dates.length != _days) {
			_dates = new long[_days];
			_dateInfos = new DateInfo[_days];
		}
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(_cm.selectedDate());
		// Example: _calendarType -1 with _days 3 starts three days before the selected date, the
		// page before.
		cal.add(Calendar.DATE, _calendarType * _days);
		boolean today = false;
		for (int i = 0; i < _days; i++) {
			_dates[i] = cal.getTimeInMillis();
			today |= _dates[i] == _cm.today();
			cal.add(Calendar.DATE, 1);
		}
		// Removing first keeps at most one refresher posted however often updates run.
		stopCurrentTimelineRefresher();
		if (today) {
			postDelayed(_refresher, REFRESH_INTERVAL);
		}
	}

	private float lineHeight() {
		return _paint.descent() - _paint.ascent() + MARGIN * _density;
	}

	private float headerHeight() {
		// The day-name row appears only for more than one day; e.g. 3 days with 2 all-day rows
		// give 3 lines.
		return ((_days > 1 ? 1 : 0) + _alldayRows) * lineHeight();
	}

	private float hourHeight() {
		return HOUR_HEIGHT * _density;
	}

	private float columnWidth() {
		// The hour labels take a fixed dp strip on the left; the rest is split equally, and max
		// avoids dividing by zero days.
		return (_calendarWidth - LABEL_WIDTH * _density) / Math.max(_days, 1);
	}

	private int maxScrollTop() {
		float content = (_endHour - _startHour) * hourHeight();
		// Never negative, so content shorter than the view cannot scroll.
		return Math.max(0, (int)(content - (getHeight() - headerHeight())));
	}

	/**
	 * Hours of the day in [0, 24] for the part of the occurrence on the given day.
	 */
	private float hourOnDay(long time, long day, long nextDay) {
		// A part starting before the day clamps to 0 and one ending after it to 24; otherwise the
		// hour comes from CalendarProfile.getHour.
		return time <= day ? 0 : time >= nextDay ? 24 : CalendarProfile.getHour(time);
	}

	/**
	 * Builds the boxes of the selected events. Timed boxes are in content coordinates: y 0 is the
	 * top of the first view hour below the header. Overlapping timed events of a day share its
	 * column in lanes.
	 */
	private void layoutEvents() {
		_boxes.clear();
		float lineHeight = lineHeight();
		float columnWidth = columnWidth();
		float hourHeight = hourHeight();
		float content = (_endHour - _startHour) * hourHeight;
		float x0 = LABEL_WIDTH * _density;
		int alldayRows = 0;
		for (int i = 0; i < _dates.length; i++) {
			DateInfo dateInfo = _dateInfos[i];
			if (dateInfo == null) continue;
			long nextDay = CalendarProfile.nextDate(_dates[i]);
			float left = x0 + i * columnWidth;
			int allday = 0;
			List<EventBox> timed = new ArrayList<EventBox>();
			List<Float> laneEnds = new ArrayList<Float>();
			List<Integer> lanes = new ArrayList<Integer>();
			for (int j = 0; j < dateInfo.eventCount(); j++) {
				TwitcalEvent event = dateInfo.eventAtIndex(j);
				if (!_cm.isSelectedEvent(event)) continue;
				EventBox box = new EventBox();
				box._event = event;
				box._startDate = dateInfo.startDateAtIndex(j);
				box._allday = event.allday();
				if (box._allday) {
					if (allday < MAX_ALLDAY_ROWS) {
						// All-day rows stack below the day-name row when there is one.
						float top = (_days > 1 ? 1 : 0) * lineHeight + allday * lineHeight;
						box._rect = new RectF(left, top, left + columnWidth, top + lineHeight);
						_boxes.add(box);
					}
					// Still counted past the cap; the count is capped again when _alldayRows is
					// computed.
					allday++;
					continue;
				}
				long[] times = event.getTimeForStart(box._startDate);
				// Example: with _startHour 8 and 48 px per hour, an hour value of 9.5 gives a top
				// of (9.5 - 8) * 48 = 72.
				float top = (hourOnDay(times[0], _dates[i], nextDay) - _startHour) * hourHeight;
				float bottom = (hourOnDay(times[1], _dates[i], nextDay) - _startHour) * hourHeight;
				// Keeps every box inside the content and at least one line tall, so events outside
				// the view hours show at its top or bottom edge.
				top = Math.max(0, Math.min(top, content - lineHeight));
				bottom = Math.min(content, Math.max(bottom, top + lineHeight));
				box._rect = new RectF(left, top, left + columnWidth, bottom);
				// Takes the first lane whose last box ends at or before this top. Example: A 9-10
				// goes to lane 0, B 9:30-11 to lane 1, and C 10-12 back to lane 0, since 10 is not
				// greater than 10.
				int lane = 0;
				while (lane < laneEnds.size() && laneEnds.get(lane) > top) lane++;
				if (lane == laneEnds.size()) {
					laneEnds.add(bottom);
				} else {
					laneEnds.set(lane, bottom);
				}
				lanes.add(lane);
				timed.add(box);
			}
			// laneEnds never shrinks, so all timed boxes of a day share one width set by its most
			// lanes.
			float laneWidth = columnWidth / Math.max(laneEnds.size(), 1);
			for (int j = 0; j < timed.size(); j++) {
				RectF r = timed.get(j)._rect;
				r.left = left + lanes.get(j) * laneWidth;
				r.right = r.left + laneWidth;
			}
			_boxes.addAll(timed);
			alldayRows = Math.max(alldayRows, Math.min(allday, MAX_ALLDAY_ROWS));
		}
		// The header height needs the all-day rows of every day, so timed boxes are shifted only
		// after the loop.
		_alldayRows = alldayRows;
		float header = headerHeight();
		for (EventBox box : _boxes) {
			if (!box._allday) box._rect.offset(0, header);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new height changes maxScrollTop, so the offset is clamped again.
		scrollTimelineViewTo(_scrollTop);
	}

	@Override
	public void setCalendarWidth(int width) {
		// Compared before the superclass call so layout reruns only when the width actually
		// differs.
		boolean changed = width != _calendarWidth;
		super.setCalendarWidth(width);
		if (changed) layoutEvents();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An exact width from the parent wins; otherwise the calendar width plus the separator
		// strip.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(widthMeasureSpec) : _calendarWidth + _separatorWidth;
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Drags and flings scroll the hours; the gesture listener, if any, gets every touch as well.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		_scrollDetector.onTouchEvent(me);
		super.onTouchEvent(me);
		return true;
	}

	/**
	 * Opens the tapped event and returns false, as WeekView does; any other tap is not handled.
	 */
	@Override
	public boolean selectDateTimeOnTouch(MotionEvent me) {
		float y = me.getY();
		for (EventBox box : _boxes) {
			RectF r = box._rect;
			// Header touches match only all-day boxes in view coordinates; below the header, y is
			// shifted by _scrollTop to match the timed boxes.
			boolean inHeader = y < headerHeight();
			if (box._allday == inHeader && r.contains(me.getX(), inHeader ? y : y + _scrollTop)) {
				TwitcalMain.startViewEventActivity(getContext(), box._event, box._startDate);
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffffffff);
		float lineHeight = lineHeight();
		float header = headerHeight();
		float hourHeight = hourHeight();
		float columnWidth = columnWidth();
		float margin = MARGIN * _density;
		float x0 = LABEL_WIDTH * _density;
		int height = getHeight();
		Calendar cal = CalendarProfile.calendar();

		_paint.setColor(0xffe5e7ea);
		canvas.drawRect(0, 0, _calendarWidth, header, _paint);
		if (_days > 1) {
			for (int i = 0; i < _dates.length; i++) {
				DateInfo dateInfo = _dateInfos[i];
				cal.setTimeInMillis(_dates[i]);
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				_paint.setColor(dateInfo != null && dateInfo.isHoliday() ? _holidayColor
						: dayOfWeek == Calendar.SUNDAY ? _sundayColor
						: dayOfWeek == Calendar.SATURDAY ? _saturdayColor : _dateColor);
				String text = CalendarProfile.shortDayStringFromDate(_dates[i]);
				if (dateInfo != null && dateInfo.isHoliday()) text += " " + dateInfo.holidayName();
				canvas.save();
				// Clips each day name to its column so a long holiday name does not spill into the
				// next.
				canvas.clipRect(x0 + i * columnWidth, 0, x0 + (i + 1) * columnWidth, lineHeight);
				canvas.drawText(text, x0 + i * columnWidth + margin, lineHeight - margin - _paint.descent(), _paint);
				canvas.restore();
			}
		}

		canvas.save();
		canvas.clipRect(0, header, _calendarWidth, height);
		// Draws the hour area in content coordinates; the clip keeps it below the header.
		canvas.translate(0, -_scrollTop);
		// The day is used only to format the hour labels.
		long day = _dates.length > 0 ? _dates[0] : _cm.selectedDate();
		// Runs up to _endHour inclusive to draw the bottom line; labels are drawn only for the
		// hours before it.
		for (int h = _startHour; h <= _endHour; h++) {
			float y = header + (h - _startHour) * hourHeight;
			_paint.setColor(0xffd0d8e0);
			canvas.drawLine(0, y, _calendarWidth, y, _paint);
			if (h < _endHour) {
				cal.setTimeInMillis(day);
				cal.set(Calendar.HOUR_OF_DAY, h);
				_paint.setColor(_dateColor);
				// Offset by the ascent so the label sits just below its line.
				canvas.drawText(CalendarProfile.hourStringFromDate(cal.getTimeInMillis()),
						margin, y - _paint.ascent(), _paint);
			}
		}
		for (int i = 0; i < _dates.length; i++) {
			_paint.setColor(0xffacc8dc);
			canvas.drawLine(x0 + i * columnWidth, header, x0 + i * columnWidth,
					header + (_endHour - _startHour) * hourHeight, _paint);
		}
		for (EventBox box : _boxes) {
			if (!box._allday) drawBox(canvas, box, lineHeight, margin);
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < _dates.length; i++) {
			if (_dates[i] == _cm.today()) {
				// Placed by the same header plus hour arithmetic as the timed boxes, inside the
				// translated canvas.
				float y = header + (CalendarProfile.getHour(now) - _startHour) * hourHeight;
				_paint.setColor(0xffe04040);
				canvas.drawRect(x0 + i * columnWidth, y - 1, x0 + (i + 1) * columnWidth, y + 1, _paint);
			}
		}
		canvas.restore();

		// Drawn after restore, outside the clip and translation, so all-day boxes stay fixed in
		// the header while the hours scroll.
		for (EventBox box : _boxes) {
			if (box._allday) drawBox(canvas, box, lineHeight, margin);
		}
		if (_separatorWidth > 0) {
			_paint.setColor(0xff000000);
			canvas.drawRect(_calendarWidth, 0, _calendarWidth + _separatorWidth, height, _paint);
		}
	}

	/**
	 * A light fill of the calendar colour with a solid bar on its left, and the time and summary.
	 */
	private void drawBox(Canvas canvas, EventBox box, float lineHeight, float margin) {
		RectF r = box._rect;
		int color = box._event.calendar().color();
		// The calendar colour at low alpha for the fill.
		_paint.setColor((color & 0x00ffffff) | 0x60000000);
		canvas.drawRect(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1, _paint);
		_paint.setColor(color);
		canvas.drawRect(r.left + 1, r.top + 1, r.left + 1 + margin * 2, r.bottom - 1, _paint);
		canvas.save();
		canvas.clipRect(r);
		_paint.setColor(_eventTextColor);
		String text = box._event.summary() == null ? "" : box._event.summary();
		if (!box._allday) {
			// Timed boxes start with the start time of this occurrence.
			text = CalendarProfile.startTimeStringFromDate(box._event.getTimeForStart(box._startDate)[0]) + " " + text;
		}
		canvas.drawText(text, r.left + margin * 4, r.top + lineHeight - margin - _paint.descent(), _paint);
		canvas.restore();
	}
}
