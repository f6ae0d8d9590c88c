/*
 * Pages horizontally through days on a strip of TimelineView children, and sends vertical gestures
 * to the centre page's own timeline scroll. On each touch gesture, onTouchEvent picks an
 * orientation from the first move that has history and keeps it until the finger lifts. Horizontal
 * gestures go to the base class, which calls moveToCalendar to shift the selected date by whole
 * pages. The loaded range spans three pages around the selected date, and timelineScrolled keeps
 * the side pages at the centre page's vertical offset.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;
import java.util.EventObject;

/**
 * A {@link CalendarScrollView} extension handling the scrolling feature of
 * {@link TimelineView}.
 */
public class TimelineHorizontalScrollView extends CalendarScrollView
        implements TimelineViewHolder, TimelineView.OnScrollListener {
  /**
   * Gesture orientation states: reset on every ACTION_DOWN and fixed once per gesture during
   * ACTION_MOVE.
   */
  private final static int SCROLL_UNKONWN = 0;
  private final static int SCROLL_HORIZONTAL = 1;
  private final static int SCROLL_VERTICAL = 2;
  
  /**
   * Minimum ratio of horizontal to vertical movement for a horizontal gesture: dx 12 and dy 10
   * give 1.2, so horizontal; dx 10 and dy 10 give 1.0, so vertical.
   */
  private final static float SCROLL_ORIENTATION_THRESHOLD = 1.1f;

  /**
   * Days shown per page, 1 unless the XML "days" attribute parses as an integer; also the date
   * step used by moveToCalendar and updateFromTo.
   */
  private int _days;
  private VelocityTracker _velocityTracker;
  private int _minVelocity;
  private int _maxVelocity;
  private int _currentScrollOrientation = SCROLL_UNKONWN;

  /**
   * Constructor used when creating a new View programmatically.
   * 
   * @param context
   *          The view's context.
   */
  public TimelineHorizontalScrollView(Context context) {
    super(context);
  }

  /**
   * Constructor used by the system.
   * 
   * @param context
   *          The view's context.
   * @param attrs
   *          The XML attributes.
   */
  public TimelineHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor used by the system.
   * 
   * @param context
   *          The view's context.
   * @param attrs
   *          The XML attributes.
   * @param defStyle
   *          The default style, when inside a style theme.
   */
  public TimelineHorizontalScrollView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void initialize(Context context, AttributeSet attrs) {
    // _days is set before super.initialize so the page count is ready before the base
    // initialization runs.
    _days = 1;
    if (attrs != null) {
      String daysAttr = attrs.getAttributeValue(null, "days");
      if (daysAttr != null && daysAttr.length() != 0) {
        // A non-numeric attribute is ignored and _days stays at 1.
        try {
          _days = Integer.parseInt(daysAttr);
        } catch (NumberFormatException nfe) {
        }
      }
    }
    super.initialize(context, attrs);
    
    // Fling thresholds in pixels per second, scaled for the screen density.
    ViewConfiguration configuration = ViewConfiguration.get(context);
    _minVelocity = configuration.getScaledMinimumFlingVelocity();
    _maxVelocity = configuration.getScaledMaximumFlingVelocity();

    ((TimelineView) _currentCalendarView).setOnScrollListener(this);
  }

  @Override
  public void deactivate() {
    super.deactivate();
    ((TimelineView) _currentCalendarView).stopCurrentTimelineRefresher();
  }
  
  @Override
  protected CalendarView createCalendarView(Context context,
      int dayInScreen, int separatorWidth) {
    return new TimelineView(context, dayInScreen, _days, separatorWidth);
  }

  /**
   * Set the number of days to display.
   * 
   * @param days
   *          The number of days to display.
   */
  public void setDays(int days) {
    // No change means no child updates and no reload.
    if (_days == days) {
      return;
    }
    _days = days;
    View v;
    for (int i = 0; i < _calendarLayout.getChildCount(); ++i) {
      v = _calendarLayout.getChildAt(i);
      if (v instanceof TimelineView) {
        ((TimelineView) v).setDays(_days);
      }
    }
    // A changed date range needs its date infos reloaded; otherwise a plain redraw is enough.
    if (updateFromTo()) {
      updateCalendarWithDateInfos();
    } else {
      updateCalendar();
    }
  }

  @Override
  public void setViewHours(int startHour, int endHour) {
    View v = null;
    for (int i = 0, n = _calendarLayout.getChildCount(); i < n; ++i) {
      v = _calendarLayout.getChildAt(i);
      if (v instanceof TimelineView)
      {
	 ((TimelineView)v).setViewHours(startHour, endHour);
      }
    }   
  }
  
  /**
   * Touch event handling.
   * 
   * Handle calendar scrolling with the {@link TimelineView} instance handling
   * the selected date (the one shown at the center of the screen).
   * <p/>
   * {@inheritDoc}
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result;
    // The tracker is obtained lazily and is recycled on ACTION_UP after a vertical or horizontal
    // gesture.
    if (_velocityTracker == null) {
      _velocityTracker = VelocityTracker.obtain();
    }
    _velocityTracker.addMovement(ev);
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      _currentScrollOrientation = SCROLL_UNKONWN;
      result = super.onTouchEvent(ev);

    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
      if (_currentScrollOrientation == SCROLL_VERTICAL) {
        _currentScrollOrientation = SCROLL_UNKONWN;
        VelocityTracker velocityTracker = _velocityTracker;
        // 1000 gives velocity in pixels per second, capped at _maxVelocity.
        velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
        result = true;
        int velocity = (int) velocityTracker.getYVelocity();
        if (getChildCount() > 0) {
          if ((Math.abs(velocity) > _minVelocity)) {
            // The pager is snapped back to the centre page so a vertical fling never leaves a
            // partial horizontal offset.
            if (getScrollX() != _pageWidth) {
              scrollTo(_pageWidth, 0);
            }
            ((TimelineView) _currentCalendarView).flingTimelineView(-velocity);
          }
        }
        
        if (_velocityTracker != null) {
          _velocityTracker.recycle();
          _velocityTracker = null;
        }
      } else if (_currentScrollOrientation == SCROLL_HORIZONTAL) {
        _currentScrollOrientation = SCROLL_UNKONWN;
        VelocityTracker velocityTracker = _velocityTracker;
        velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
        
        int velocity = (int) velocityTracker.getXVelocity();
        
        // Slow releases skip the fling; the base class still receives ACTION_UP either way.
        if ((Math.abs(velocity) > _minVelocity)) {
          fling(-velocity);
        }

        if (_velocityTracker != null) {
          _velocityTracker.recycle();
          _velocityTracker = null;
        }
        result = super.onTouchEvent(ev);

      } else {
        // No move was classified, for example a tap, so the base class handles the release
        // unchanged.
        _currentScrollOrientation = SCROLL_UNKONWN;
        result = super.onTouchEvent(ev);
      }
      

    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
      // Only the oldest historical sample of this batch is compared, and only while the
      // orientation is still undecided.
      if ((_currentScrollOrientation == SCROLL_UNKONWN)
          && ev.getHistorySize() > 0) {

        float deltaX = Math.abs(ev.getX() - ev.getHistoricalX(0));
        float deltaY = Math.abs(ev.getY() - ev.getHistoricalY(0));
        
        // With no vertical movement the event is consumed and the orientation stays unknown, so
        // the next move tries again; this also avoids dividing by zero.
        if (deltaY == 0) {
          return true;
        }
        
        if ((deltaX / deltaY) > SCROLL_ORIENTATION_THRESHOLD) {
          _currentScrollOrientation = SCROLL_HORIZONTAL;
        } else {
          _currentScrollOrientation = SCROLL_VERTICAL;
        }
      }

      if (_currentScrollOrientation == SCROLL_VERTICAL) {
        if (getScrollX() != _pageWidth) {
          scrollTo(_pageWidth, 0);
        }
        if (ev.getHistorySize() > 0) {
          // Historical Y minus current Y: a finger moving up by 30 px gives +30.
          int distance = (int) (ev.getHistoricalY(0) - ev.getY());
          if (distance != 0) {
            ((TimelineView) _currentCalendarView).scrollTimelineViewBy(distance);
          }
        }
        result = true;
      } else {
        // Horizontal or still-undecided moves go to the base pager.
        result = super.onTouchEvent(ev);
      }
      
    } else {
      result = super.onTouchEvent(ev);
    }
    return result;
  }

  @Override
  public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event)
  {
     String key = event.getKeyChanged();
     // Only the hour-range keys and the holiday flag are handled; other profile keys are ignored.
     if (key.equals("DayStartHour") || key.equals("DayEndHour"))
     {
	setViewHours(CalendarProfile.getDayStartHour(), CalendarProfile.getDayEndHour());
     } else if (key.equals("ShowHolidays"))
     {
	updateCalendarWithDateInfos();
     }
  }

  
  @Override
  protected boolean updateFromTo() {
    // The old bounds are kept so the caller can tell whether a reload is needed.
    long oldFrom = _from;
    long oldTo = _to;
    Calendar calendar = CalendarProfile.calendar();
    calendar.setTimeInMillis(_cm.selectedDate());
    // Range runs from one page before the selected day to two pages after it: with _days 1 and day
    // D this gives D-1 to D+2, and with _days 3 it gives D-3 to D+6.
    calendar.add(Calendar.DAY_OF_MONTH, -_days);
    _from = calendar.getTimeInMillis();
    calendar.add(Calendar.DAY_OF_MONTH, 3 * _days);
    _to = calendar.getTimeInMillis();
    return (oldFrom != _from || oldTo != _to);
  }

  @Override
  protected void moveToCalendar(int widthDiff) {
    Calendar c = CalendarProfile.calendar();
    c.setTimeInMillis(_cm.selectedDate());
    // widthDiff counts pages: -1 with _days 3 moves the selected date back three days, and
    // scrollTo then recentres the strip.
    c.add(Calendar.DAY_OF_MONTH, widthDiff * _days);
    _cm.setSelectedDate(c.getTimeInMillis());
    scrollTo(_pageWidth, 0);
  }

  @Override
  public void timelineScrolled(EventObject sender, int scrollX, int scrollY,
      int oldScrollX, int oldScrollY) {
    View v;
    // Every side TimelineView follows the centre one's vertical position, so a horizontal swipe
    // shows the same hours.
    for (int i = 0, l = _calendarLayout.getChildCount(); i < l; ++i) {
      v = _calendarLayout.getChildAt(i);
      if (v != _currentCalendarView && v instanceof TimelineView) {
        ((TimelineView)v).scrollTimelineViewTo(scrollY);
      }
    }
  }

  @Override
  public void scrollToEvent() {
    ((TimelineView) _currentCalendarView).scrollToEvent();    
  }

  @Override
  public void scrollTo(int y) {
    ((TimelineView) _currentCalendarView).scrollTo(y);
  }
  
  @Override
  public int getScrollTop()
  {
     return ((TimelineView) _currentCalendarView).getScrollTop();     
  }
  

  @Override
  public boolean onDoubleTapEvent(MotionEvent e)
  {
     // Double taps are not consumed here.
     return false;
  }
  
}
