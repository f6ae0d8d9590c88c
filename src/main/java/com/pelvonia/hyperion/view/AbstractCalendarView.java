/*
 * Base for the calendar page views. It holds the calendar type, the separator width and a width
 * set by the owner, and it sends touch events to a gesture detector once a listener is set. The
 * update methods are empty defaults for subclasses. loadDateInfos walks two date-sorted lists, the
 * manager's date infos and the profile's holidays, in step with an ascending array of day times,
 * and fills a parallel array with at most one info per day.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract class AbstractCalendarView extends LinearLayout implements CalendarView {

    /**
     * Set by the numeric constructors; the AttributeSet constructor only calls super, so type and
     * separator width stay 0 and initialize is not run there.
     */
    protected int _calendarType;
    protected int _separatorWidth;
    protected int _calendarWidth;
    private GestureDetector _gestureDetector;
    
    public AbstractCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AbstractCalendarView(Context context) {
        this(context, 0);
    }
    
    public AbstractCalendarView(Context context, int type) {
        this(context, type, 0);
    }
    
    public AbstractCalendarView(Context context, int calendarType, int separatorWidth) {
        super(context);
        // LinearLayout skips drawing by default; this lets onDraw run for subclasses.
        setWillNotDraw(false);
        _calendarType = calendarType;
        _separatorWidth = separatorWidth;
        // Runs inside the superclass constructor, so subclass field initializers have not run yet
        // when initialize is called.
        initialize(context);
    }

    protected abstract void initialize(Context context);

    public void setCalendarWidth(int width) {
        _calendarWidth = width;
    }

    public void updateCalendar() {
    }

    public void updateCalendarWithDateInfos() {
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener,
            GestureDetector.OnDoubleTapListener doubleTapListener) {
        _gestureDetector = new GestureDetector(getContext(), listener);
        _gestureDetector.setOnDoubleTapListener(doubleTapListener);
    }
    
    /**
     * With no detector set, touches are not consumed; once one is set, every event is consumed
     * whatever the detector returns.
     */
    public boolean onTouchEvent(MotionEvent me) {
        if (_gestureDetector == null) {
            return false;
        }
        _gestureDetector.onTouchEvent(me);
        return true;
    }
    
    public boolean selectDateTimeOnTouch(MotionEvent me) {
        return false;
    }

    /**
     * Preconditions: count is at least 1, times is ascending, and both lists are sorted as
     * binarySearch needs. The whole dateInfos array is nulled first. Example: for days d1,d2,d3, a
     * calendar info on d2 and holidays on d2 and d3, the result is d1 null, d2 the calendar info
     * (the d2 holiday is stepped past), and d3 the holiday.
     */
    protected void loadDateInfos(long[] times, DateInfo[] dateInfos, int count) {
        Arrays.fill(dateInfos, null);

        List<DateInfo> holidays = CalendarProfile.holidayInfoArray();
        DateInfo di = DateInfo.getDateInfoForSearch(times[0]);
        long lastDate = times[count-1];
        
        List<DateInfo> diArray = CalendarManager.defaultCalendarManager().dateInfoArray();
        // Finds the first info not before the first day, so the walk starts inside the shown
        // range.
        int calendarIndex = Collections.binarySearch(diArray, di);
        if (calendarIndex < 0) {
            // Turns a miss into its insertion point; for example, -3 becomes 2.
            calendarIndex = -calendarIndex-1;
        }
        int diArraySize = diArray.size();
        long calendarDate = 0;
        DateInfo calendarDateInfo = null;
        if (calendarIndex < diArraySize) {
            calendarDateInfo = diArray.get(calendarIndex);
            calendarDate = calendarDateInfo.date();
            // A date of 0 marks a list as used up or past the last day, so an info dated exactly 0
            // is never placed.
            if (calendarDate > lastDate) {
                calendarDate = 0;
            }
        }

        int holidayIndex = Collections.binarySearch(holidays, di);
        if (holidayIndex < 0) {
            holidayIndex = -holidayIndex-1;
        }
        int holidayArraySize = holidays.size();
        long holidayDate = 0;
        DateInfo holidayDateInfo = null;
        if (holidayIndex < holidayArraySize) {
            holidayDateInfo = holidays.get(holidayIndex);
            holidayDate = holidayDateInfo.date();
            if (holidayDate > lastDate) {
                holidayDate = 0;
            }
        }
        
        // walk both sorted lists alongside the days; calendar infos take precedence over holidays
        for (int i = 0; i < count; ++i) {
            // Once both lists are used up, the remaining days keep the null from the fill.
            if (calendarDate == 0 && holidayDate == 0) {
                break;
            }
            long time = times[i];
            // Each day takes at most one info from each list and advances that list by one, so an
            // info whose date is passed is placed on the first day at or after it.
            if (calendarDate != 0 && time >= calendarDate) {
                dateInfos[i] = calendarDateInfo;
                ++calendarIndex;
                if (calendarIndex < diArraySize) {
                    calendarDateInfo = diArray.get(calendarIndex);
                    calendarDate = calendarDateInfo.date();
                    if (calendarDate > lastDate) {
                        calendarDate = 0;
                    }
                }
                else {
                    calendarDate = 0;
                }
            } 
            if (holidayDate != 0 && time >= holidayDate) {
                if (dateInfos[i] == null) {
                    dateInfos[i] = holidayDateInfo;
                }
                ++holidayIndex;
                if (holidayIndex < holidayArraySize) {
                    holidayDateInfo = holidays.get(holidayIndex);
                    holidayDate = holidayDateInfo.date();
                    if (holidayDate > lastDate) {
                        holidayDate = 0;
                    }
                }
                else {
                    holidayDate = 0;
                }
            }
        }
    }
    
}
