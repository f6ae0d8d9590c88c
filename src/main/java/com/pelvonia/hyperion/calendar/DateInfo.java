/*
 * Groups what belongs to one date: the date value, an optional holiday name, and two parallel
 * lists holding events and their start dates at matching positions. addEvent keeps events ordered
 * by dtstart() minus startDate(), and each add or remove touches both lists at the same index so
 * they stay aligned. clone copies the lists, so dateInfoWithCalendars can drop events from a copy
 * without altering the original, and compareTo orders by date alone so keys from
 * getDateInfoForSearch match.
 */
package com.pelvonia.hyperion.calendar;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains a list of occurrences on the same date index.
 *
 */
public class DateInfo implements Cloneable, Comparable<DateInfo> {

    /**
     * Get a DateInfo for use with searches and deletions.
     * @param date
     * @return DateInfo
     */
    public static DateInfo getDateInfoForSearch(long date) {
        // Only _date is set and the lists stay null, so the result suits compareTo and date(), not
        // event access or toString.
        DateInfo dateInfo = new DateInfo();
        dateInfo._date = date;
        return dateInfo;
    }

    private long _date;
    private String _holidayName;
    /**
     * Array of TwitcalEvent. Better if all these events
     * are sorted by start time.
     */
    private List<TwitcalEvent> _eventArray;

    /**
     * Parallel to _eventArray: entry i is the start date recorded for event i.
     */
    private List<Long> _startDateArray;

    private DateInfo() {
    }

    DateInfo(long aDate, String aHolidayName) {
        _date = aDate;
        _holidayName = aHolidayName;
        _eventArray = new ArrayList<TwitcalEvent> (0);
        _startDateArray = new ArrayList<Long> (0);
    }

    DateInfo(long aDate) {
        _date = aDate;
        // Unlike the two-argument constructor, the holiday name is looked up from CalendarProfile.
        _holidayName = CalendarProfile.holidayNameForDate(aDate);
        _eventArray = new ArrayList<TwitcalEvent>(3);
        _startDateArray = new ArrayList<Long>(3);
    }

    DateInfo(long aDate, TwitcalEvent anEvent, long aStartDate) {
        this(aDate);
        addEvent(anEvent, aStartDate);
    }

    @Override
    public Object clone() {
        try {
            // Succeeds because the class implements Cloneable. Fresh lists follow so edits to the
            // copy's lists leave this instance's lists alone, though the event objects themselves
            // are shared.
            DateInfo newInfo = (DateInfo)super.clone();
            newInfo._eventArray = new ArrayList<TwitcalEvent>(_eventArray);
            newInfo._startDateArray = new ArrayList<Long>(_startDateArray);
            return newInfo;
        }
        catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    @Override
    public int compareTo(DateInfo anInfo) {
        // Reduces the long difference to its sign rather than casting it to int, which could drop
        // high bits and flip the result.
        long interval = _date - anInfo._date;
        return interval < 0 ? -1 : ( interval > 0 ? 1 : 0 );
    }

    @Override
    public String toString() {
        return new Date(_date).toString()
                + " [" + (_holidayName != null ? _holidayName + ", " : "")
                + _eventArray.size() + " event(s)]";
    }

    public final long date() {
        return _date;
    }

    public final String holidayName() {
        return _holidayName;
    }

    public final void setHolidayName(String aHolidayName) {
        _holidayName = aHolidayName;
    }

    public List<TwitcalEvent> events() {
        return _eventArray;
    }

    public final void addEvent(TwitcalEvent anEvent, long aStartDate) {
        int index = 0;
        int size = _eventArray.size();

        if (size > 0) {
            long duration = anEvent.dtstart() - anEvent.startDate();
            // Scans from the end for the last event whose key is less than or equal to the new one
            // and inserts right after it, so equal keys keep arrival order. E.g. keys [0, 5, 5]
            // with new key 5 insert at position 3, while a key below all of them falls through to
            // position 0.
            for (index = size - 1; index >= 0; --index) {
                TwitcalEvent event = _eventArray.get(index);
                long eventDuration = event.dtstart() - event.startDate();
                if (duration >= eventDuration) {
                    ++index;
                    _eventArray.add(index, anEvent);
                    _startDateArray.add(index, aStartDate);
                    return;
                }
            }
        }
        index = 0;
        _eventArray.add(index, anEvent);
        _startDateArray.add(index, aStartDate);
    }

    public final void removeEvent(TwitcalEvent anEvent) {
        int index;
        // Repeats until indexOf finds nothing, so every occurrence equal to anEvent is removed,
        // each together with its start date.
        while (true) {
            index = _eventArray.indexOf(anEvent);
            if (index == -1)
                return ;
            _eventArray.remove(index);
            _startDateArray.remove(index);
        }
    }

    public final int eventCount() {
        return _eventArray.size();
    }

    public final TwitcalEvent eventAtIndex(int index) {
        return _eventArray.get(index);
    }

    public final long startDateAtIndex(int index) {
        return _startDateArray.get(index);
    }

    public final long startDateForEvent(TwitcalEvent anEvent) {
        int index = _eventArray.indexOf(anEvent);
        // Returns 0 for an event not on this date; with duplicates, the first match's start date
        // is used.
        if (index < 0)
            return 0l;
        return _startDateArray.get(index);
    }

    public final String title() {
        return CalendarProfile.dayStringFromDate(_date);
    }

    public final boolean isHoliday() {
        return (CalendarProfile.getShowHolidays() && _holidayName != null);
    }

    public Bitmap icon(CalendarManager manager) {
        for (TwitcalEvent event : _eventArray) {
            if (manager == null || manager.isSelectedEvent(event)) {
                if (event.imageType() != null) {
                    return event.icon();
                }
            }
        }
        return null;
    }

    public List<Bitmap> icons(CalendarManager manager, int max) {
        // Stays null, not empty, when no event qualifies; a null manager lets every event qualify.
        List<Bitmap> icons = null;
        for (TwitcalEvent event : _eventArray) {
            if (manager == null || manager.isSelectedEvent(event)) {
                if (event.imageType() != null) {
                    if (icons == null) {
                        icons = new ArrayList<Bitmap>();
                    }
                    icons.add(event.icon());
                    // Checked only after an add, so a max of 0 or less still yields one icon.
                    if (icons.size() >= max)
                        break;
                }
            }
        }
        return icons;
    }

    public DateInfo dateInfoWithCalendars(List<TwitcalCalendar> aList) {
        // An empty calendar list filters nothing and returns this instance.
        if (aList.size() == 0 || eventCount() == 0)
            return this;

        DateInfo newDateInfo = null;
        List<TwitcalEvent> eventArray = _eventArray;
        List<Long> startDateArray = null;
        int eventCount = eventArray.size();
        int index = 0;
        while (index < eventCount) {
            TwitcalEvent event = eventArray.get(index);
            if (!aList.contains(event.calendar())) {
                // Copy on first removal: until then eventArray is this instance's own list.
                // Switching to the clone's list is valid because it holds the same events in the
                // same positions.
                if (newDateInfo == null) {
                    newDateInfo = (DateInfo) clone();
                    eventArray = newDateInfo._eventArray;
                    startDateArray = newDateInfo._startDateArray;
                }
                eventArray.remove(index);
                startDateArray.remove(index);
                // Backing up index offsets the ++ below, so the element that slid into this slot
                // is examined next.
                --index;
                --eventCount;
            }
            ++index;
        }

        // No event was removed, so the original is returned; null below means every event was
        // filtered out.
        if (newDateInfo == null)
            return this;
        if (newDateInfo.eventCount() == 0)
            return null;
        return newDateInfo;
    }
}
