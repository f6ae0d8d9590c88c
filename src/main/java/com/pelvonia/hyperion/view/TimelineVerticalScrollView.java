package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.Calendar;
import java.util.List;

public class TimelineVerticalScrollView extends TimelineView 
         implements TimelineViewHolder, GestureDetector.OnGestureListener, 
         GestureDetector.OnDoubleTapListener, CalendarManager.CalendarChangeListener,
         CalendarManager.EventChangeListener,
         CalendarProfile.CalendarProfileChangeListener {

  /**
   * Handle of the calendar manager.
   */
  private CalendarManager _cm;

  /**
   * Date shown in the view.
   */
  private long _date;

  /**
   * Refreshes requested while inactive are recorded in the two flags below and run once on
   * activate.
   */
  private boolean _active;
  
  private boolean _needUpdate;
  /**
   * Starts true so the first activation always does a full date-info load.
   */
  private boolean _needUpdateWithDateInfos = true;
  
  /**
   * Simple constructor to use when creating a view from code.
   * 
   * @param context
   *          The Context the view is running in, through which it can access
   *          the current theme, resources, etc.
   */
  public TimelineVerticalScrollView(Context context) {
    super(context);
  }

  /**
   * Constructor that is called when inflating a view from XML. This is called
   * when a view is being constructed from an XML file, supplying attributes
   * that were specified in the XML file. This version uses a default style of 0,
   * so the only attribute values applied are those in the Context's Theme and
   * the given AttributeSet.
   * 
   * @param context
   *          The Context the view is running in, through which it can access
   *          the current theme, resources, etc.
   * @param attrs
   *          The attributes of the XML tag that is inflating the view.
   */
  public TimelineVerticalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void initialize(Context context, int dayInScreen) {
    super.initialize(context, dayInScreen);
    _cm = CalendarManager.defaultCalendarManager();
    _cm.addChangeListener(this);
    _cm.addEventChangeListener(this);
    CalendarProfile.addChangeListener(this);
    setGestureListener(this, this);
  }

  public void activate() {
    // Repeated activation is a no-op while already active.
    if (_active)
    {
       return;
    }
    _active = true;
    // The date-info refresh covers a plain refresh, so both pending flags are cleared.
    if (_needUpdateWithDateInfos) {
      doUpdateCalendarWithDateInfos();
      _needUpdateWithDateInfos = false;
      _needUpdate = false;
    } else if (_needUpdate)
    {
      doUpdateCalendar();
      _needUpdate = false;
    }
    // Runs after the pending refresh. Because the view is active by now, a changed date refreshes
    // at once.
    updateDate();    
  }
  
  public void deactivate() {
    _active = false;
    stopCurrentTimelineRefresher();
  }

  /**
   * The screen detaches this view when it is destroyed; it stops listening then, so the
   * process-wide manager and profile keep no old view or its context.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    _cm.removeChangeListener(this);
    _cm.removeEventChangeListener(this);
    CalendarProfile.removeChangeListener(this);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Calendar width follows the laid-out bounds on every layout pass.
    setCalendarWidth(r - l);
  }

  @Override
  public void setViewHours(int startHour, int endHour)
  {
    super.setViewHours(startHour, endHour);
  }
  
  //
  // GestureDetector.OnGestureListener implementation.
  //
  
  @Override
  public boolean onDown(MotionEvent ev) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent ev) {
    // Do nothing.    
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent ev) {
    // Do nothing.
  }

  @Override
  public boolean onSingleTapUp(MotionEvent ev) {
    // Do nothing.
    return false;
  }
  
  //
  // GestureDetector.OnDoubleTapListener implementation.
  //
  
  @Override
  public boolean onDoubleTap(MotionEvent ev) {
    // Do nothing.
    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent ev) {
    // Do nothing.
    return false;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent ev) {
    // Only confirmed single taps, not parts of a double tap, select a date and time; other
    // gestures return false.
    return selectDateTimeOnTouch(ev);
  }

  //
  // CalendarManager.EventChangeListener implementation.
  //
  
  @Override
  public void eventChanged(CalendarManager.EventChangeEvent ev) {
    if (ev.hasEventBetween(_date, _date + CalendarProfile.DAY_IN_MILLIS - 1L)) {
      // Refreshes only when a changed event falls within the shown day, from _date through _date +
      // 86399999 ms.
      updateCalendarWithDateInfos();
    }
  }

  @Override
  public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent ev) {
    updateCalendarWithDateInfos();
  }

  //
  // CalendarManager.CalendarChangeListener implementation.
  //
  
  @Override
  public void calendarChanged(CalendarManager.CalendarChangeEvent ev) {
    updateCalendar();
  }

  @Override
  public void calendarUpdated(CalendarManager.CalendarChangeEvent ev) {
    updateCalendar();
  }

  @Override
  public void calendarRemoved(CalendarManager.CalendarChangeEvent ev) {
    List<TwitcalEvent> events = ev.getRemovedEvents();
    // A removed calendar with null or no events leaves the view untouched.
    if (events != null && events.size() > 0) {
      updateCalendarWithDateInfos();
    }
  }

  @Override
  public void dateChanged(CalendarManager.DateChangeEvent ev) {
    updateDate();
  }
  
  @Override
  public void initialized(CalendarManager.CalendarChangeEvent ev) {
    updateCalendarWithDateInfos();
  }
  
  
  @Override
  public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event)
  {
     String key = event.getKeyChanged();
     if (key.equals("DayStartHour") || key.equals("DayEndHour"))
     {
	setViewHours(CalendarProfile.getDayStartHour(), CalendarProfile.getDayEndHour());
     } else if (key.equals("ShowHolidays"))
     {
	updateCalendarWithDateInfos();
     }
  }

  private void updateDate() {
    long oldDate = _date;
    Calendar c = CalendarProfile.calendar();
    c.setTimeInMillis(_cm.selectedDate());
    // A new date triggers the full date-info refresh; the same date only redraws.
    _date = c.getTimeInMillis();
    if (oldDate != _date) {
      updateCalendarWithDateInfos();
    } else {
      updateCalendar();
    }
  }
  
  /**
   * Today's change does not affect this view.
   */
  @Override
  public void todayChanged(CalendarManager.DateChangeEvent ev) {
    // Do nothing.    
  }
  
  @Override
  public void updateCalendar() {
    // Inactive views only mark the work; several requests collapse into one refresh on activate.
    if (_active)
    {
       doUpdateCalendar();
    } else
    {
       _needUpdate = true;
    }
  }
  
  private void doUpdateCalendar() {
    super.updateCalendar();
  }
  
  @Override
  public void updateCalendarWithDateInfos() {
    // Same deferral as updateCalendar, using the date-info flag.
    if (_active)
    {
       doUpdateCalendarWithDateInfos();
    } else
    {
       _needUpdateWithDateInfos = true;
    }
  }

  private void doUpdateCalendarWithDateInfos() {
    super.updateCalendarWithDateInfos();
    // Date info can change content size, so layout is requested again.
    requestLayout();
  }
  
  @Override
  public void scrollToEvent() {
    super.scrollToEvent();
  }

  @Override
  public void scrollTo(int y) {
    super.scrollTo(y);
  }
  
  @Override
  public int getScrollTop()
  {
     return super.getScrollTop();     
  }
  
}
