/*
 * Lays three calendar pages (previous, current, next) side by side in a horizontal scroller and
 * keeps the view parked on the middle page. Scrolling to an edge asks the subclass to move by one
 * page through moveToCalendar, and a finger lift snaps to the nearest page. The view listens to
 * the calendar manager and profile. While inactive it only sets flags, which activate() replays as
 * one refresh. Listeners are registered when the view is built and removed when it is detached.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.List;

public abstract class CalendarScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener, 
    GestureDetector.OnDoubleTapListener, CalendarManager.CalendarChangeListener,
    CalendarManager.EventChangeListener, CalendarProfile.CalendarProfileChangeListener {

    /**
     * Gap in pixels after a page; the previous and current pages get it, the next page gets 0.
     */
    private static final int SEPARATOR_WIDTH = 1;
    /**
     * Width of one page, taken from the last layout; 0 until the first layout.
     */
    protected int _pageWidth;
    protected LinearLayout _calendarLayout;
    protected CalendarView _currentCalendarView;
    protected CalendarManager _cm;
    /**
     * Date range the subclass sets in updateFromTo; a _from of 0 means the range has not been
     * computed yet.
     */
    protected long _from;
    protected long _to;

    private boolean _active;
    private boolean _needUpdate;
    /**
     * Starts true so the first activate() loads date infos.
     */
    private boolean _needUpdateWithDateInfos = true;
    
    public CalendarScrollView(Context context) {
        super(context);
        initialize(context, null);
    }

    public CalendarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CalendarScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Called by every constructor. Child order -1, 0, +1 makes scroll positions 0, one page and
     * two pages show previous, current and next. Only the middle page gets this object as its
     * gesture listener.
     */
    protected void initialize(Context context, AttributeSet attrs) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        _calendarLayout = new LinearLayout(context);
        _calendarLayout.setOrientation(LinearLayout.HORIZONTAL);
        _calendarLayout.setMinimumWidth(_pageWidth * 3 - SEPARATOR_WIDTH);
        addView(_calendarLayout, lparams);
        
        CalendarView v = createCalendarView(context, -1, SEPARATOR_WIDTH);
        _calendarLayout.addView((View)v, lparams);

        v = _currentCalendarView = createCalendarView(context, 0, SEPARATOR_WIDTH);
        _currentCalendarView.setGestureListener(this, this);
        _calendarLayout.addView((View)v, lparams);
        v = createCalendarView(context, +1, 0);
        _calendarLayout.addView((View)v, lparams);
        
        _cm = CalendarManager.defaultCalendarManager();
        _cm.addChangeListener(this);
        _cm.addEventChangeListener(this);
        CalendarProfile.addChangeListener(this);
    }
    
    /**
     * Replays at most one pending refresh; the date-info refresh also redraws, so it clears both
     * flags.
     */
    public void activate() {
        if (_active) {
            return;
        }
        _active = true;
        if (_needUpdateWithDateInfos) {
            doUpdateCalendarWithDateInfos();
            _needUpdateWithDateInfos = false;
            _needUpdate = false;
        }
        else if (_needUpdate) {
            doUpdateCalendar();
            _needUpdate = false;
        }
    }

    public void deactivate() {
        _active = false;
    }

    /**
     * The screen detaches its calendar views when it is destroyed; they stop listening then, so
     * the process-wide manager and profile keep no old view or its context.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _cm.removeChangeListener(this);
        _cm.removeEventChangeListener(this);
        CalendarProfile.removeChangeListener(this);
    }

    protected abstract CalendarView createCalendarView(Context context, int type, int separatorWidth);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width is passed to every page so that each page is as wide as the viewport.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            for (int i = 0; i < _calendarLayout.getChildCount(); ++i) {
                View v = _calendarLayout.getChildAt(i);
                if (v instanceof CalendarView) {
                    ((CalendarView)v).setCalendarWidth(width);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The page width is right - left + 1; for example, left 0 and right 479 give 480.
        boolean resized = _pageWidth != right - left + 1;
        _pageWidth = right - left + 1;
        _calendarLayout.layout(0, 0, _calendarLayout.getMeasuredWidth(), bottom - top);
        // Recentres on the middle page when resized or sitting on an edge, which includes the first
        // layout at scroll 0.
        if (resized || getScrollX() == 0 || getScrollX() == _pageWidth * 2) {
            scrollTo(_pageWidth, 0);
        }
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // At either edge, a jump made straight from the middle position is put back to the middle,
        // while an arrival from anywhere else turns the page in that direction.
        super.onScrollChanged(l, t, oldl, oldt);
        if (l == 0) {
            if (oldl == _pageWidth) {
                scrollTo(_pageWidth, 0);
            }
            else {
                moveToCalendar(-1);
            }
        }
        else if (l == _pageWidth * 2) {
            if (oldl == _pageWidth) {
                scrollTo(_pageWidth, 0);
            }
            else {
                moveToCalendar(+1);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On finger lift, a task posted through TwitcalMain.postUIOperation snaps the scroll. With
        // a 480 page, a scroll of 288 or less goes to 0, 672 or more goes to 960, and anything
        // between goes to 480. An edge target is then handled by onScrollChanged.
        boolean b = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            TwitcalMain.postUIOperation(new Runnable() {
                public void run() {
                    int v;
                    if (getScrollX() <= _pageWidth * 0.6f) {
                        v = 0;
                    }
                    else if (getScrollX() >= _pageWidth * 1.4f) {
                        v = _pageWidth * 2;
                    }
                    else {
                        v = _pageWidth;
                    }
                    smoothScrollTo(v, 0);
                }
            }, 100);
        }
        return b;
    }
    
    protected abstract void moveToCalendar(int dir);
    protected abstract boolean updateFromTo();

    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * A double-tap the current page accepts as a selection switches the screen to day mode; the
     * context must be a TwitcalMain or the cast throws.
     */
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (_currentCalendarView.selectDateTimeOnTouch(e)) {
            ((TwitcalMain)getContext()).setDayMode(null);
            return true;
        }
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return _currentCalendarView.selectDateTimeOnTouch(e);
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }
    
    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    /**
     * Only changes that the event reports between _from and _to cause a refresh.
     */
    public void eventChanged(CalendarManager.EventChangeEvent e) {
        if (e.hasEventBetween(_from, _to)) {
            updateCalendarWithDateInfos();
        }
    }

    public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent e) {
        updateCalendarWithDateInfos();
    }

    public void calendarChanged(CalendarManager.CalendarChangeEvent e) {
        updateCalendar();
    }

    public void calendarUpdated(CalendarManager.CalendarChangeEvent e) {
        updateCalendar();
    }

    /**
     * Refreshes only when the removed calendar took events with it.
     */
    public void calendarRemoved(CalendarManager.CalendarChangeEvent e) {
        List<TwitcalEvent> events = e.getRemovedEvents();
        if (events != null && events.size() > 0) {
            updateCalendarWithDateInfos();
        }
    }

    /**
     * A true result from updateFromTo leads to the refresh with date infos; false only redraws.
     */
    public void dateChanged(CalendarManager.DateChangeEvent e) {
        if (updateFromTo()) {
            updateCalendarWithDateInfos();
        }
        else {
            updateCalendar();
        }
    }

    /**
     * Redraws only if the old or the new date falls inside the inclusive range _from.._to.
     */
    public void todayChanged(CalendarManager.DateChangeEvent e) {
        if ((_from <= e.oldDate() && e.oldDate() <= _to) ||
            (_from <= e.newDate() && e.newDate() <= _to)) {
            updateCalendar();
        }
    }

    public void initialized(CalendarManager.CalendarChangeEvent e) {
        updateCalendarWithDateInfos();
    }

    /**
     * While inactive, only the flag is set; activate() performs the update later.
     */
    protected void updateCalendar() {
        if (_active) {
            doUpdateCalendar();
        }
        else {
            _needUpdate = true;
        }
    }

    private void doUpdateCalendar() {
        for (int i = 0; i < _calendarLayout.getChildCount(); ++i) {
            View v = _calendarLayout.getChildAt(i);
            if (v instanceof CalendarView) {
                ((CalendarView)v).updateCalendar();
            }
        }
    }

    protected void updateCalendarWithDateInfos() {
        if (_active) {
            doUpdateCalendarWithDateInfos();
        }
        else {
            _needUpdateWithDateInfos = true;
        }
    }

    private void doUpdateCalendarWithDateInfos() {
        // Computes the range on the first refresh, before any page reloads date infos.
        if (_from == 0) {
            updateFromTo();
        }
        for (int i = 0; i < _calendarLayout.getChildCount(); ++i) {
            View v = _calendarLayout.getChildAt(i);
            if (v instanceof CalendarView) {
                ((CalendarView)v).updateCalendarWithDateInfos();
            }
        }
        // Asks for a new measure and layout after every page has reloaded.
        requestLayout();
    }
    
}
