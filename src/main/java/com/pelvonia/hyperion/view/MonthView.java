/*
 * Draws one month page as a grid of day cells. _updateCalendar picks the page's month from the
 * selected date and _calendarType, works out how many leading days of the previous month the first
 * row needs and how many rows the grid takes, and fills _dates. updateCalendarWithDateInfos also
 * loads _dateInfos for those cells. onDraw paints from _rows, _month, _dates and _dateInfos, and
 * selectDateTimeOnTouch maps a touch back to an entry of _dates. Until _updateCalendar has run,
 * _rows is 0, so drawing shows only white and touches are refused.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.Calendar;

/**
 * A month page: a row of weekday names, then one row per week of the month. Each day shows its
 * number, its holiday and the summaries of its selected events. Days of the neighbouring months
 * fill the first and last rows and are greyed.
 */
class MonthView extends AbstractCalendarView
{
	/**
	 * Six rows of seven cells, enough for a 31-day month that starts on the last weekday of the
	 * grid's week.
	 */
	private static final int MAX_DATES = 42;
	private static final int FONT_SIZE = 11;
	private static final int MARGIN = 2;

	private CalendarManager _cm;
	private Paint _paint;
	private float _density;
	private int _dateColor;
	private int _sundayColor;
	private int _saturdayColor;
	private int _holidayColor;
	private int _eventTextColor;

	/**
	 * Rows in use, 4 to 6; only the first _rows * 7 entries of _dates and _dateInfos are
	 * meaningful.
	 */
	private int _rows;
	private int _month;
	/**
	 * Left at 0 on the side pages, so no cell there gets the selection fill.
	 */
	private long _selectedDate;
	private long[] _dates = new long[MAX_DATES];
	private DateInfo[] _dateInfos = new DateInfo[MAX_DATES];

	MonthView(Context context, int calendarType, int separatorWidth)
	{
		super(context, calendarType, separatorWidth);
	}

	protected void initialize(Context context)
	{
		Resources res = getResources();
		_cm = CalendarManager.defaultCalendarManager();
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_density = res.getDisplayMetrics().density;
		// FONT_SIZE is in dp and is scaled by the display density.
		_paint.setTextSize(FONT_SIZE * _density);
		_dateColor = res.getColor(R.color.day_of_week_foreground);
		_eventTextColor = res.getColor(R.color.event_foreground);
		_sundayColor = res.getColor(R.color.color_sunday);
		_saturdayColor = res.getColor(R.color.color_saturday);
		_holidayColor = res.getColor(R.color.color_holiday);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width ignores the measure spec and is always the calendar width plus the separator
		// strip; the height follows the spec.
		setMeasuredDimension(_calendarWidth + _separatorWidth,
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	public void updateCalendar()
	{
		_updateCalendar();
		invalidate();
	}

	public void updateCalendarWithDateInfos()
	{
		_updateCalendar();
		// Passes only the cells in use, so entries past _rows * 7 are not loaded.
		loadDateInfos(_dates, _dateInfos, _rows * 7);
		invalidate();
	}

	/**
	 * _calendarType picks the month before (-1), of (0) or after (+1) the selected date. The grid
	 * starts on the weekday set for the month view.
	 */
	private void _updateCalendar()
	{
		long first = CalendarManager.firstDateOfMonth(_cm.selectedDate());
		if (_calendarType < 0) {
			first = CalendarManager.lastMonth(first);
		} else if (_calendarType > 0) {
			first = CalendarManager.nextMonth(first);
		}
		_selectedDate = _calendarType == 0 ? _cm.selectedDate() : 0;

		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(first);
		_month = cal.get(Calendar.MONTH);
		// Leading cells from the previous month, e.g. a month starting on Wednesday (4) with
		// Sunday (1) as first weekday gives (4 - 1 + 7) % 7 = 3.
		int offset = (cal.get(Calendar.DAY_OF_WEEK) - CalendarProfile.firstDayOfWeekInMonthView() + 7) % 7;
		// Rounds up to whole weeks: 3 leading days plus 31 days gives (3 + 31 + 6) / 7 = 5 rows.
		_rows = (offset + cal.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
		// Steps back to the first cell so the loop also covers the greyed days of the neighbouring
		// months.
		cal.add(Calendar.DATE, -offset);
		for (int i = 0; i < _rows * 7; i++) {
			_dates[i] = cal.getTimeInMillis();
			cal.add(Calendar.DATE, 1);
		}
	}

	private float lineHeight()
	{
		// Height of one text line plus margin; used for the weekday row and for each event line in
		// a cell.
		return _paint.descent() - _paint.ascent() + MARGIN * _density;
	}

	private float cellWidth()
	{
		return _calendarWidth / 7.0f;
	}

	private float cellHeight()
	{
		// The rows share the height left under the weekday row.
		return (getHeight() - lineHeight()) / _rows;
	}

	/**
	 * Colours by holiday first, then Sunday, then Saturday; dayOfWeek is Calendar's, 1 for Sunday.
	 */
	private int dateColor(int dayOfWeek, DateInfo dateInfo)
	{
		return dateInfo != null && dateInfo.isHoliday() ? _holidayColor
				: dayOfWeek == Calendar.SUNDAY ? _sundayColor
				: dayOfWeek == Calendar.SATURDAY ? _saturdayColor : _dateColor;
	}

	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xffffffff);
		if (_rows == 0) return;

		float lineHeight = lineHeight();
		float cw = cellWidth();
		float ch = cellHeight();
		float margin = MARGIN * _density;
		int firstDayOfWeek = CalendarProfile.firstDayOfWeekInMonthView();
		int[] dayNames = RecurrenceRule.dayOfTheWeekResIdArray();
		Calendar cal = CalendarProfile.calendar();

		_paint.setColor(0xffe5e7ea);
		canvas.drawRect(0, 0, _calendarWidth, lineHeight, _paint);
		for (int i = 0; i < 7; i++) {
			// Wraps the weekday round the week, e.g. first day 2 (Monday) and i = 6 gives (1 + 6)
			// % 7 + 1 = 1, Sunday.
			int dayOfWeek = (firstDayOfWeek - 1 + i) % 7 + 1;
			_paint.setColor(dateColor(dayOfWeek, null));
			// The resource array is indexed from Sunday, hence dayOfWeek - 1.
			canvas.drawText(getResources().getString(dayNames[dayOfWeek - 1]),
					i * cw + margin, lineHeight - margin - _paint.descent(), _paint);
		}

		for (int i = 0; i < _rows * 7; i++) {
			float left = (i % 7) * cw;
			float top = lineHeight + (i / 7) * ch;
			cal.setTimeInMillis(_dates[i]);
			boolean inMonth = cal.get(Calendar.MONTH) == _month;
			DateInfo dateInfo = _dateInfos[i];

			// Fill priority: the selected date, then today, then white for the page's month and
			// light grey for the neighbouring months.
			_paint.setColor(_dates[i] == _selectedDate ? 0xffc1d3fd
					: _dates[i] == _cm.today() ? 0xffe5e7ea
					: inMonth ? 0xffffffff : 0xfff2f2f2);
			canvas.drawRect(left, top, left + cw, top + ch, _paint);
			_paint.setColor(0xffacc8dc);
			canvas.drawLine(left, top, left + cw, top, _paint);
			canvas.drawLine(left, top, left, top + ch, _paint);

			canvas.save();
			// Clips text to the cell, one pixel short on the right so the next cell's left border
			// stays visible.
			canvas.clipRect(left, top, left + cw - 1, top + ch);
			int color = dateColor(cal.get(Calendar.DAY_OF_WEEK), dateInfo);
			// Days outside the month keep their colour at half opacity.
			_paint.setColor(inMonth ? color : (color & 0x00ffffff) | 0x80000000);
			float y = top + lineHeight;
			StringBuilder sb = new StringBuilder().append(cal.get(Calendar.DATE));
			if (dateInfo != null && dateInfo.isHoliday()) {
				sb.append(' ').append(dateInfo.holidayName());
			}
			canvas.drawText(sb.toString(), left + margin, y - margin - _paint.descent(), _paint);

			int count = dateInfo == null ? 0 : dateInfo.eventCount();
			// Stops as soon as another line would not fit in the cell.
			for (int j = 0; j < count && y + lineHeight <= top + ch; j++) {
				TwitcalEvent event = dateInfo.eventAtIndex(j);
				// Unselected events are skipped without using a line.
				if (!_cm.isSelectedEvent(event)) continue;
				_paint.setColor(event.calendar().color());
				// A small block in the event's calendar colour before the summary.
				canvas.drawRect(left + margin, y + margin, left + margin * 3, y + lineHeight - margin, _paint);
				_paint.setColor(_eventTextColor);
				canvas.drawText(event.summary() == null ? "" : event.summary(),
						left + margin * 5, y + lineHeight - margin - _paint.descent(), _paint);
				y += lineHeight;
			}
			canvas.restore();
		}

		if (_separatorWidth > 0) {
			_paint.setColor(0xff000000);
			canvas.drawRect(_calendarWidth, 0, _calendarWidth + _separatorWidth, getHeight(), _paint);
		}
	}

	/**
	 * A tap on a day selects it; a tap on the weekday names does nothing.
	 */
	public boolean selectDateTimeOnTouch(MotionEvent event)
	{
		float lineHeight = lineHeight();
		// Touches on the weekday row, on the separator strip, or before the grid exists are not
		// handled.
		if (_rows == 0 || event.getY() < lineHeight || event.getX() >= _calendarWidth) return false;

		int column = (int)(event.getX() / cellWidth());
		// Clamped because a touch on the bottom edge would give row _rows.
		int row = Math.min((int)((event.getY() - lineHeight) / cellHeight()), _rows - 1);
		_cm.setSelectedDate(_dates[row * 7 + column]);
		return true;
	}
}
