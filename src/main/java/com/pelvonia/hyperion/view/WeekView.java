/*
 * Shows one week as a grid of cells, each with a day header and a scrollable list of that day's
 * events. initialize() builds the column/row layout once. _updateCalendar() then fills the
 * parallel per-day arrays with the seven dates and their selected/today flags. loadDateInfos()
 * fetches the DateInfo for those dates, and updateViews() pushes everything into the DateView and
 * EventView children. The children share one Paint, which every user resets before use. A child's
 * touch records it in _touchEventSource before gesture callbacks reach selectDateTimeOnTouch() or
 * scrollEventViewBy(), which act on that child.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;

class WeekView extends AbstractCalendarView
{
	private CalendarManager _cm;

	/**
	 * Grid size in cells. Both orientations give 6 cells for 7 days, so the last cell stacks two
	 * days.
	 */
	private int _columns;
	private int _rows;
	/**
	 * Pixel width of one column, derived in setCalendarWidth() and used as the measured width of
	 * every child.
	 */
	private float _cellWidth;

	// The final constants below are inlined, so initialize() reads them although it runs before
	// the field initializers.
	private final int _dateBackgroundColor =    0xffe5e7ea;
	/**
	 * These non-final colors are read only by EventView.setDateInfo(), after construction has
	 * finished.
	 */
	private int _todayBackgroundColor =    0xffe5e7ea;
	private int _selectedBackgroundColor =    0xffc1d3fd;
	private int _dateColor;
	private int _sundayColor;
	private int _saturdayColor;
	private int _holidayColor;
	private int _eventBackgroundColor =    0xffffffff;
	private final int _separateLineColor3 =         0xffacc8dc;
	private final int _separateLineColor4 =         0xfff7fcff; // white
	private int _eventTextColor;

	/**
	 * Side length of the overflow triangles, as a fraction of one event line's height.
	 */
	private static final float OVERFLOW_TRIANGLE_HEIGHT = 0.9f;
	/**
	 * Margins in dp; initialize() multiplies them by the display density.
	 */
	private static final float DATE_TOP_MARGIN = 2;
	private static final float DATE_BOTTOM_MARGIN = 2;
	private static final float DATE_LEFT_MARGIN = 5;
	private static final float DATE_RIGHT_MARGIN = 5;
	private static final float EVENT_TOP_MARGIN = 5;
	private static final float EVENT_BOTTOM_MARGIN = 0;
	private static final float EVENT_RIGHT_MARGIN = 0;
	private static final float EVENT_LEFT_MARGIN = 5;
	private static final float EVENT_ICON_MARGIN = 2;
	/**
	 * Pixel width of the gap between columns: addSeparator() adds two 1-px views.
	 */
	private static final int CELL_SEPARATOR_WIDTH = 2;

	/**
	 * Passed unscaled to TextView.setTextSize(), which treats it as sp, and scaled by density for
	 * manual measuring and drawing.
	 */
	private static final int DATE_FONT_SIZE = 14;
	private static final int EVENT_FONT_SIZE = 13;

	private float _dateFontSize;
	private float _eventFontSize;

	private int _dateLeftMargin;
	private int _dateRightMargin;
	private int _dateTopMargin;
	private int _dateBottomMargin;

	private float _eventLeftMargin;
	private float _eventRightMargin;
	private float _eventTopMargin;
	private float _eventBottomMargin;
	private float _eventIconMargin;

	/**
	 * Bit flags stored in _dateTypes; one day can carry both.
	 */
	private static final byte DATE_SELECTED = (byte)0x01;
	private static final byte DATE_TODAY    = (byte)0x02;

	private static final int MAX_DATES = 7;

	private DateView[] _dateViews;
	private EventView[] _eventViews;

	private Paint _paint;
	/**
	 * Child view that received the latest touch, set before its GestureDetector dispatches.
	 */
	private View _touchEventSource;

	/**
	 * Parallel arrays indexed by position 0..6 within the displayed week.
	 */
	private DateInfo[] _dateInfos = new DateInfo[MAX_DATES];
	private byte[] _dateTypes = new byte[MAX_DATES];
	private byte[] _dayOfWeeks = new byte[MAX_DATES];
	private long[] _dates = new long[MAX_DATES];

	WeekView(Context context, int calendarType, int separatorWidth)
	{
		super(context, calendarType, separatorWidth);
	}

	/**
	 * Builds the whole view tree and precomputes density-scaled sizes and resource colors.
	 */
	protected void initialize(Context context)
	{
		_paint = new Paint();

		// Either orientation yields 6 cells; the seventh day shares the last cell.
		if (TwitcalMain.isLandscape()) {
			_columns = 3;
			_rows = 2;
		} else {
			_columns = 2;
			_rows = 3;
		}
		// Must follow the _columns assignment, because _cellWidth is divided by it.
		setCalendarWidth(TwitcalMain.getDisplayWidth());

		float density = getContext().getResources().getDisplayMetrics().density;

		_dateFontSize = DATE_FONT_SIZE * density;
		_eventFontSize = EVENT_FONT_SIZE * density;

		_dateLeftMargin = (int)(DATE_LEFT_MARGIN * density);
		_dateTopMargin = (int)(DATE_TOP_MARGIN * density);

		_dateRightMargin = _dateLeftMargin;
		_dateBottomMargin = _dateTopMargin;
		_eventLeftMargin = EVENT_LEFT_MARGIN * density;
		_eventTopMargin = EVENT_TOP_MARGIN * density;
		_eventBottomMargin = EVENT_BOTTOM_MARGIN * density;
		_eventRightMargin = EVENT_RIGHT_MARGIN * density;
		_eventIconMargin = EVENT_ICON_MARGIN * density;

		Resources res = getResources();

		_dateColor = res.getColor(R.color.day_of_week_foreground);
		_eventTextColor = res.getColor(R.color.event_foreground);
		_sundayColor = res.getColor(R.color.color_sunday);
		_saturdayColor = res.getColor(R.color.color_saturday);
		_holidayColor = res.getColor(R.color.color_holiday);

		_cm = CalendarManager.defaultCalendarManager();

		_dateViews = new DateView[MAX_DATES];
		_eventViews = new EventView[MAX_DATES];

		for (int i = 0; i < MAX_DATES; i++) {
			DateView dateView = new DateView(context, i);
			
			// Unlike DateView.onMeasure(), which measures with the density-scaled _dateFontSize.
			dateView.setTextSize(DATE_FONT_SIZE);
			dateView.setTypeface(Typeface.SANS_SERIF);
			dateView.setBackgroundColor(_dateBackgroundColor);
			dateView.setGravity(Gravity.CENTER_VERTICAL);
			dateView.setPadding(_dateLeftMargin, 0, _dateRightMargin, 0);
			_dateViews[i] = dateView;
			
			EventView eventView = new EventView(context, i);
			_eventViews[i] = eventView;
		}

		setOrientation(HORIZONTAL);
		
		// Equal weights split width between columns and height between rows.
		LayoutParams columnParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0.5f);
		// One pixel thick; addSeparator() places two of these side by side.
		LayoutParams separatorParams = new LayoutParams(1, LayoutParams.FILL_PARENT);
		LayoutParams wrapParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams columnSeparator = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		LayoutParams rowParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0.5f);

		// Days fill the grid column by column: in portrait, column 0 holds days 0-2, and column 1
		// holds 3, 4 and, in its last row, 5 and 6.
		int dateIndex = 0;

		for (int columnIndex = 0; columnIndex < _columns; columnIndex++) {
			if (columnIndex > 0) addSeparator(context, this, separatorParams);

			LinearLayout ll = new LinearLayout(context);

			ll.setWillNotDraw(false);
			ll.setOrientation(LinearLayout.VERTICAL);
			addView(ll, columnParams);

			for (int rowIndex = 0; rowIndex < _rows; rowIndex++) {
				if (rowIndex > 0) addSeparator(context, ll, columnSeparator);

				LinearLayout rll = new LinearLayout(context);

				rll.setWillNotDraw(false);
				rll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(rll, rowParams);

				// Each cell stacks a header, a two-tone line and an event view that takes the
				// remaining height.
				rll.addView(_dateViews[dateIndex], wrapParams);
				addSeparator(context, rll, columnSeparator);
				rll.addView(_eventViews[dateIndex], rowParams);
				dateIndex++;

				// The last cell also receives the seventh day, below the first, so two event views
				// split its height.
				if (   columnIndex == _columns - 1
					&& rowIndex == _rows - 1) {
					addSeparator(context, rll, columnSeparator);
					rll.addView(_dateViews[dateIndex], wrapParams);
					addSeparator(context, rll, columnSeparator);
					rll.addView(_eventViews[dateIndex], rowParams);
					dateIndex++;
				}
			}
		}

		// Optional solid black strip along the right edge, _separatorWidth pixels wide.
		if (_separatorWidth > 0) {
			View view = new View(context);
			view.setBackgroundColor(0xff000000);
			addView(view, new LayoutParams(_separatorWidth, LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * Each child builds its own GestureDetector around the same listeners, so touches on any day
	 * reach them.
	 */
	public void setGestureListener(GestureDetector.OnGestureListener l, GestureDetector.OnDoubleTapListener dl)
	{
		super.setGestureListener(l, dl);
		
		for (int i = 0; i < MAX_DATES; i++) {
			_dateViews[i].setGestureListener(l, dl);
			_eventViews[i].setGestureListener(l, dl);
		}
	}

	/**
	 * Adds a dark line followed by a light line, each sized by params, to form a two-tone divider.
	 */
	private void addSeparator(Context context, LinearLayout ll, LayoutParams params)
	{
		View view;

		view = new View(context);
		view.setBackgroundColor(_separateLineColor3);
		ll.addView(view, params);
		view = new View(context);
		view.setBackgroundColor(_separateLineColor4);
		ll.addView(view, params);
	}

	/**
	 * Reads _dates as input and writes _dateInfos, so _updateCalendar() must have run first.
	 */
	private void loadDateInfos()
	{
		loadDateInfos(_dates, _dateInfos, MAX_DATES);
	}

	public void setCalendarWidth(int calendarWidth)
	{
		super.setCalendarWidth(calendarWidth);

		// Columns plus the gaps between them fill the width. Example: width 480 with 2 columns
		// gives (482/2) - 2 = 239, and 239*2 + 2 = 480.
		_cellWidth = (float)(_calendarWidth + CELL_SEPARATOR_WIDTH)/(float)_columns - CELL_SEPARATOR_WIDTH; // 2 is width of separate line
	}

	/**
	 * Order matters: the dates are computed, then their infos loaded, then shown. updateCalendar()
	 * skips the load and reuses the previous _dateInfos.
	 */
	public void updateCalendarWithDateInfos()
	{
		_updateCalendar();
		loadDateInfos();
		updateViews();
	}

	public void updateCalendar()
	{
		_updateCalendar();
		updateViews();
	}

	/**
	 * Computes the seven day slots of the displayed week, flagging today and the selected date.
	 */
	private void _updateCalendar()
	{
		// Converted to 0-based (Sunday = 0) for the arithmetic below; Calendar expects the 1-based
		// value.
		int firstDayOfWeek = CalendarProfile.firstDayOfWeekInWeekView() - 1;
		Calendar cal = CalendarProfile.calendar();
		cal.setFirstDayOfWeek(firstDayOfWeek + 1);

		// Calculate today
		cal.setTimeInMillis(_cm == null ? 0 : _cm.today());
		int today = cal.get(Calendar.DAY_OF_MONTH);
		int todayMonth = cal.get(Calendar.MONTH);
		int todayYear = cal.get(Calendar.YEAR);

		// Calculate selected date
		cal.setTimeInMillis(_cm == null ? 0 : _cm.selectedDate());

		// A nonzero type shifts the shown week by that many weeks from the selected date; only
		// type 0 highlights the selection.
		if (_calendarType != 0)
			cal.add(Calendar.DATE, _calendarType*7);
		int selectedDate = cal.get(Calendar.DATE);
		int selectedMonth = cal.get(Calendar.MONTH);

		// Calculate day of week
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayOfWeek != firstDayOfWeek) {
			int daysToSubtract = firstDayOfWeek - dayOfWeek;
			if (daysToSubtract > 0) daysToSubtract -= 7;
			cal.add(Calendar.DATE, daysToSubtract);

		}
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDate = cal.get(Calendar.DATE);

		for (int i = 0; i < MAX_DATES; i++) {
			byte dateType = 0;

			// The selected check compares day and month but not year, whereas the today check
			// below also compares year.
			if (   _calendarType == 0
				&& currentDate == selectedDate
				&& currentMonth == selectedMonth)
				dateType = DATE_SELECTED;

			if (   currentDate == today
				&& currentMonth == todayMonth
				&& cal.get(Calendar.YEAR) == todayYear)
				dateType |= DATE_TODAY;

			_dateTypes[i] = dateType;
			// Day of week as 0..6, counted from the configured first day.
			_dayOfWeeks[i] = (byte)((firstDayOfWeek + i) % 7);
			_dates[i] = cal.getTimeInMillis();

			cal.add(Calendar.DATE, 1);
			currentMonth = cal.get(Calendar.MONTH);
			currentDate = cal.get(Calendar.DATE);
		}
	}

	/**
	 * Each child compares against its cached state and redraws only what changed.
	 */
	private void updateViews()
	{
		for (int i = 0; i < MAX_DATES; i++) {
			byte dateType = _dateTypes[i];
			byte dayOfWeek = _dayOfWeeks[i];
			long date = _dates[i];
			DateInfo dateInfo = _dateInfos[i];
			_dateViews[i].setDateInfo(dayOfWeek, date, dateInfo);
			_eventViews[i].setDateInfo(dateType, dateInfo);
		}
	}

	/**
	 * The container never consumes touches itself; the children do.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	/**
	 * The result is false only when an event was hit and its activity started. Otherwise a date
	 * touch selects that slot's date and returns true.
	 */
	public boolean selectDateTimeOnTouch(MotionEvent event)
	{
		if (_touchEventSource instanceof DateView) {
			int index = ((DateView)_touchEventSource)._dateIndex;
			_cm.setSelectedDate(_dates[index]);
			return true;
		}

		// A source that is neither child type changes nothing.
		if (!(_touchEventSource instanceof EventView)) return true;

		EventView ev = (EventView)_touchEventSource;
		int scrollY = ev.getScrollY();
		float x = event.getX();
		// Touch coordinates exclude the child's scroll; adding scrollY matches the content
		// coordinates stored in each EventRect.
		float y = event.getY() + scrollY;

		// The first rectangle containing the point wins; a miss falls through to selecting the
		// date.
		for (EventRect er : ev._eventRects) {
			if (er._rect.contains(x, y)) {
				TwitcalMain.startViewEventActivity(getContext(), er._event, er._startDate);
				return false;
			}
		}

		int index = ev._dateIndex;
		_cm.setSelectedDate(_dates[index]);
		
		return true;
	}

	/**
	 * Positive y moves toward later events and is allowed only while draw() found events hidden
	 * below. Negative y needs events hidden above and cannot pass scroll position 0.
	 */
	public void scrollEventViewBy(int y)
	{
		if (_touchEventSource instanceof EventView) {
			EventView ev = (EventView)_touchEventSource;
			if (ev._upScrollable && y > 0) {
				ev.scrollBy(0, y);
			} else if (   ev._downScrollable && y < 0
					   && ev.getScrollY() + y >= 0) {
				ev.scrollBy(0, y);
			}
		}
	}

	public void flingEventView(int velocityY)
	{
	}

	/**
	 * Layout of one event line in EventView content coordinates. _rect covers the icon column and
	 * the text and is used for hit-testing.
	 */
	private static class EventRect
	{
		RectF _rect;
		RectF _iconRect;
		Bitmap _icon;
		String _text;
		int _color;
		TwitcalEvent _event;
		long _startDate;

		/**
		 * Compares only the visible layout (geometry, icon identity, color, text) and ignores
		 * _event and _startDate. ArrayList.equals() uses it to detect whether a redraw is needed.
		 */
		public boolean equals(Object obj)
		{
			EventRect er = (EventRect)obj;
			return    _rect.equals(er._rect)
					&& _iconRect.equals(er._iconRect)
					&& _icon == er._icon
					&& _color == er._color
					&& Tools.equals(_text, er._text);
		}
	}

	private class DateView extends TextView
	{
		private int _dayOfWeek;
		private long _date;
		private boolean _isHoliday;
		private String _holidayName;
		private int _dateIndex; // 0 ~ MAX_DATES - 1
		private GestureDetector _gestureDetector;

		DateView(Context context, int dateIndex)
		{
			super(context);

			_dateIndex = dateIndex;
		}

		/**
		 * Ignores the parent's specs: the width is _cellWidth truncated, and the height is one
		 * text line plus the top and bottom margins.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			_paint.reset();
			_paint.setTextSize(_dateFontSize);
			_paint.setAntiAlias(true);
			int height = (int)(_paint.descent() - _paint.ascent() + _dateTopMargin + _dateBottomMargin);

			setMeasuredDimension((int)_cellWidth, height);
		}

		public boolean onTouchEvent(MotionEvent event)
		{
			if (_gestureDetector == null) return false;

			WeekView.this._touchEventSource = this;
			_gestureDetector.onTouchEvent(event);
			return true;
		}

		/**
		 * Returns early when nothing visible changed, which avoids needless text updates and
		 * relayouts.
		 */
		public void setDateInfo(int dayOfWeek, long date, DateInfo dateInfo)
		{
			boolean isHoliday = (dateInfo == null || !dateInfo.isHoliday()) ? false : true;
			String holidayName = isHoliday ? dateInfo.holidayName() : null;

			if (   _dayOfWeek == dayOfWeek
				&& _date == date
				&& _isHoliday == isHoliday
				&& Tools.equals(_holidayName, holidayName))
				return;

			_dayOfWeek = dayOfWeek;
			_date = date;
			_isHoliday = isHoliday;
			_holidayName = holidayName;
			// Color precedence is holiday, then Sunday (0), then Saturday (6), then the default
			// date color.
			setTextColor(dateInfo != null && dateInfo.isHoliday()
						 ? _holidayColor
						 : _dayOfWeek == 0 ? _sundayColor
						 : dayOfWeek == 6 ? _saturdayColor : _dateColor);
			
			StringBuilder sb = new StringBuilder(CalendarProfile.mediumDayStringFromDate(date));

			if (dateInfo != null && dateInfo.isHoliday()) {
				sb.append(' ');
				sb.append(dateInfo.holidayName());
			}
			
			setText(sb.toString());
		}

		private void setGestureListener(GestureDetector.OnGestureListener l, GestureDetector.OnDoubleTapListener dl)
		{
			_gestureDetector = new GestureDetector(getContext(), l);
			_gestureDetector.setOnDoubleTapListener(dl);
		}
	}

	private class EventView extends View
	{
		private int _backgroundColor;
		private int _dateIndex; // 0 ~ MAX_DATES - 1
		private ArrayList<EventRect> _eventRects;
		private boolean _upScrollable;
		private boolean _downScrollable;

		private GestureDetector _gestureDetector;

		EventView(Context context, int dateIndex)
		{
			super(context);

			_dateIndex = dateIndex;
			_eventRects = new ArrayList<EventRect>();
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			int height;

			if (mode == MeasureSpec.EXACTLY) {
				height = MeasureSpec.getSize(heightMeasureSpec);
				setMeasuredDimension((int)_cellWidth, height);
				return;
			}

			height = getSuggestedMinimumHeight();

			int erCount = _eventRects.size();
			if (erCount > 0) {
				_paint.reset();
				_paint.setTextSize(_eventFontSize);
				_paint.setTypeface(Typeface.SANS_SERIF);
				_paint.setAntiAlias(true);

				float dateHeight = _paint.descent() - _paint.ascent();

				height = (int)((dateHeight + _eventTopMargin) * erCount + _eventBottomMargin);
			}

			setMeasuredDimension((int)_cellWidth, height);
		}

		/**
		 * Rebuilds this day's event layout from dateInfo and swaps it in only when it differs from
		 * the current one.
		 */
		public void setDateInfo(int dateType, DateInfo dateInfo)
		{
			// Selected takes precedence over today.
			int backgroundColor =
				(dateType & DATE_SELECTED) != 0 ? _selectedBackgroundColor :
				(dateType & DATE_TODAY) != 0 ? _todayBackgroundColor :
				_eventBackgroundColor;
			if (_backgroundColor != backgroundColor) {
				_backgroundColor = backgroundColor;
				super.setBackgroundColor(_backgroundColor);
			}

			// Without info, the list is cleared and a new layout requested only if there were
			// events.
			if (dateInfo == null) {
				if (_eventRects.size() != 0) {
					_eventRects.clear();
					requestLayout();
				}
				return;
			}

			ArrayList<EventRect> erList = new ArrayList<EventRect>();
			Bitmap evernoteBitmap = null;
			Resources res = getContext().getResources();

			_paint.reset();
			_paint.setTextSize(_eventFontSize);
			_paint.setTypeface(Typeface.SANS_SERIF);
			_paint.setStrokeWidth(1);

			float dateHeight = _paint.descent() - _paint.ascent();
			float iconSize = dateHeight - _eventIconMargin;
			float top = _eventTopMargin;
			float left;
			Rect r = new Rect();

			for (int i = 0; i < dateInfo.eventCount(); i++) {
				TwitcalEvent event = dateInfo.eventAtIndex(i);
				// Events for which the manager's isSelectedEvent() returns false are left out
				// entirely.
				if (!_cm.isSelectedEvent(event)) continue;

				Bitmap icon;
				// Events with a non-null ennoteId share one drawable bitmap, loaded at most once
				// per call.
				if (   event.ennoteId() != null
					&& evernoteBitmap == null) {
					BitmapDrawable bd = (BitmapDrawable)res.getDrawable(R.drawable.icon_evernote_ss);
					evernoteBitmap = bd.getBitmap();
				}

				left = _eventLeftMargin;
				long startDate = dateInfo.startDateAtIndex(i);

				EventRect er = new EventRect();
				er._event = event;
				er._startDate = startDate;
				er._rect = new RectF(left, top, 0.0f, 0.0f); // right & bottom will be set after text layout
				er._color = event.calendar().color();

				icon = event.ennoteId() != null ? evernoteBitmap : event.icon();

				// Without an icon, a square of iconSize is centered in the line, and draw() fills
				// it with the calendar color.
				if (icon == null) {
					er._icon = null;
					er._iconRect = new RectF(left, top + ((dateHeight - iconSize)/2.0f), left + iconSize, top + ((dateHeight + iconSize)/2.0f));
				} else {
					// Fits the bitmap inside an iconSize square, keeping its aspect ratio.
					// Example: 40x20 (ratio 2) with iconSize 16 gives 16x8, centered vertically.
					float imgRatio = (float)icon.getWidth()/(float)icon.getHeight();

					float imgWidth, imgHeight;
					if (1.0f > imgRatio) {
						imgHeight = iconSize;
						imgWidth = iconSize * imgRatio;
					} else if (1.0f < imgRatio){
						imgHeight = iconSize/imgRatio;
						imgWidth = iconSize;
					} else {
						imgHeight = imgWidth = iconSize;
					}

					er._icon = icon;
					er._iconRect = new RectF(left, top + ((dateHeight - imgHeight)/2.0f), left + imgWidth, top + ((dateHeight + imgHeight)/2.0f));
				}

				left += dateHeight; // For excluding the area overlapped by ellipse icon
				er._text = event.shortTimeStringForStartDate(startDate, dateInfo.date())
					+ ' ' + event.summary();
				_paint.getTextBounds(er._text, 0, er._text.length(), r);
				// The right edge is the text's start plus its measured extent, and the bottom is
				// one line below top.
				er._rect.right = left + r.right;
				er._rect.bottom = top + dateHeight;

				erList.add(er);

				top += _eventTopMargin + dateHeight; // margin between events
			}

			// On change, the new rects replace the old ones, a redraw is queued, and the view
			// scrolls back to the top.
			if (!_eventRects.equals(erList)) {
				_eventRects.clear();
				_eventRects.addAll(erList);

				invalidate();
				setScrollY(0);
			}
		}

		/**
		 * Draws each event line over the background, then adds corner triangles for events cut off
		 * above or below. It recomputes the scroll flags that scrollEventViewBy() reads.
		 */
		public void draw(Canvas canvas)
		{
			super.draw(canvas);

			_upScrollable = _downScrollable = false;
			if (_eventRects.size() == 0) return;

			_paint.reset();
			_paint.setTextSize(_eventFontSize);
			_paint.setTypeface(Typeface.SANS_SERIF);
			_paint.setStrokeWidth(1);
			_paint.setAntiAlias(true);

			float dateHeight = _paint.descent() - _paint.ascent();
			float top = _eventTopMargin;
			float left;
			int scrollY = getScrollY();
			int bottom = scrollY + getHeight();
			int upTriangleColor = -1;
			int downTriangleColor = -1;

			for (int i = 0; i < _eventRects.size(); i++) {
				EventRect er = _eventRects.get(i);
				int topWithHeight = (int)(top + dateHeight);
				int intTop = (int)top;

				// The top triangle takes the color of the last event starting above the visible
				// area. The bottom triangle takes the first event reaching past it.
				if (intTop < scrollY) upTriangleColor = er._color;
				if (   downTriangleColor == -1
					&& (intTop >= bottom || topWithHeight > bottom))
					downTriangleColor = er._color;

				left = _eventLeftMargin;

				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (er._icon == null) {
					_paint.setColor(er._color);
					canvas.drawRect(er._iconRect, _paint);
				} else {
					Tools.drawBitmap(canvas, er._icon, null, er._iconRect, _paint);
				}

				// The text starts one line-height right of the icon column, matching the layout in
				// setDateInfo().
				left += dateHeight;
				_paint.setColor(_eventTextColor);
				_paint.setStyle(Paint.Style.FILL);
				canvas.drawText(er._text, left, top - _paint.ascent(), _paint);

				top += dateHeight + _eventTopMargin;
			}

			// Both triangles are drawn in content coordinates at the visible edges, so they stay
			// at the visible corners whatever the scroll position.
			float h = dateHeight * OVERFLOW_TRIANGLE_HEIGHT;

			float right = getWidth() - _eventRightMargin;
			float bottomF = (float)bottom;
			float scrollYF = (float)scrollY;

			if (upTriangleColor != -1) {
				// Events hidden above make scrolling back (negative y) allowed.
				_downScrollable = true;
				// It means there are hidden events at top.
				Path path = new Path();
				path.moveTo(right, scrollYF);
				path.lineTo(right - h, scrollYF);
				path.lineTo(right, scrollYF + h);
				path.lineTo(right, scrollYF);

				_paint.setStyle(Paint.Style.FILL);
				_paint.setColor(upTriangleColor);
				canvas.drawPath(path, _paint);
			}

			if (downTriangleColor != -1){
				// It means there are hidden events at bottom.
				_upScrollable = true;
				Path path = new Path();
				path.moveTo(right, bottomF);
				path.lineTo(right - h, bottomF);
				path.lineTo(right, bottomF - h);
				path.lineTo(right, bottomF);

				_paint.setStyle(Paint.Style.FILL);
				_paint.setColor(downTriangleColor);
				canvas.drawPath(path, _paint);
			}
		}

		public boolean onTouchEvent(MotionEvent event)
		{
			if (_gestureDetector == null) return false;

			// Recorded before dispatch so the gesture callbacks know which day was touched.
			WeekView.this._touchEventSource = this;
			_gestureDetector.onTouchEvent(event);
			return true;
		}

		private void setGestureListener(GestureDetector.OnGestureListener l, GestureDetector.OnDoubleTapListener dl)
		{
			_gestureDetector = new GestureDetector(getContext(), l);
			_gestureDetector.setOnDoubleTapListener(dl);
		}
	}
}
