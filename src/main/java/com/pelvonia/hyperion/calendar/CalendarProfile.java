/*
 * Keeps the app's calendar settings in static fields, lets views subscribe to changes, and
 * supplies date arithmetic, date formatting and holiday lookups for the current locale and time
 * zone. initialize must run first, because it stores the Context, builds the per-thread Calendar
 * holders and loads holidays, and nearly every other method uses those. Later calls to initialize
 * rebuild the local Calendar, clear the cached formatters and reload holidays only when the
 * default locale or time zone differs from the one seen last time. Each setter stores its value
 * and notifies the registered listeners with the matching preference key. savePreferences writes
 * the values back under the same keys that initialize reads.
 */
package com.pelvonia.hyperion.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelvonia.hyperion.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds all calendar-related parameters
 */
public class CalendarProfile {
    /**
     * Fixed lengths: 24 * 60 * 60 * 1000 = 86400000 for a day. The date methods below move by
     * calendar fields instead, so days that are longer or shorter than this still land on
     * midnight.
     */
    public final static long DAY_IN_MILLIS = 86400000;
    public final static long HOUR_IN_MILLIS = 3600000;
    public final static long MINUTE_IN_MILLIS = 60000;

    // customizable preferences
    public final static String DefaultKeyForDaysInLandscapeDayView = "DaysInLandscapeDayView ";
    /**
     * Each key has three uses: initialize reads the preference under it, savePreferences writes it
     * back, and the matching setter passes it as the changed key in the event.
     */
    public final static String DefaultKeyForFirstWeekDayInMonthView = "FirstWeekDay";
    public final static String DefaultKeyForFirstWeekDayInWeekView = "FirstWeekDayInWeekView";
    public final static String DefaultKeyForStartHour = "DayStartHour";
    public final static String DefaultKeyForEndHour = "DayEndHour";
    public final static String DefaultKeyForNumberOfWeek = "FoldedNumberOfWeek";
    public final static String DefaultKeyForShowHolidays = "ShowHolidays";

    // parameters initialized manually
    private static int _dayStartHour = 0;
    /**
     * The defaults 0 and 24 cover the whole day; initialize falls back to the same values when a
     * preference is absent.
     */
    private static int _dayEndHour = 24;
    private static int _daysInLandscapeDayView = 3;
    // 1: Sunday, 2: Monday, 6: Friday, 7: Saturday
    private static int _firstDayOfWeekInWeekView = Calendar.MONDAY;
    /**
     * The values are Calendar day-of-week constants. The month view defaults to Sunday, while the
     * week view above defaults to Monday.
     */
    private static int _firstDayOfWeekInMonthView = Calendar.SUNDAY;
    private static int _foldedNumberOfWeek = 1; // number of week rows when folded

    /**
     * Created on the first addChangeListener; while it is null, removeChangeListener and
     * fireProfileChanged return at once.
     */
    private static List<CalendarProfileChangeListener> _changeListeners;
    /**
     * Receives one call per setter that actually changes a value.
     */
    public static interface CalendarProfileChangeListener extends EventListener {
        void profileChanged(CalendarProfileChangeEvent event);
    }

    /**
     * The event source is the CalendarProfile class object, because all of the state is static and
     * there is no instance to report.
     */
    public static class CalendarProfileChangeEvent extends EventObject
    {
        CalendarProfileChangeEvent(Object source, String keyChanged) {
            super(source);
            _keyChanged = keyChanged;
        }

        public String getKeyChanged() {
            return _keyChanged;
        }
        /**
         * Holds one of the DefaultKeyFor* strings, so a listener can tell which setting changed.
         */
        private String _keyChanged = null;
    }

    /**
     * The first call only creates the list, so the contains check runs only when the list already
     * exists; it compares listeners with equals.
     */
    public static void addChangeListener(CalendarProfileChangeListener listener) {
        if (_changeListeners == null) {
            _changeListeners = new ArrayList<CalendarProfileChangeListener>();
        }
        else {
            // prevent duplicate listeners from being added
            if (_changeListeners.contains(listener)) {
                return;
            }
        }
        _changeListeners.add(listener);
    }

    /**
     * Does nothing if no listener was ever added or this one is not present.
     */
    public static void removeChangeListener(CalendarProfileChangeListener listener) {
        if (_changeListeners == null) {
            return;
        }
        _changeListeners.remove(listener);
    }

    /**
     * One event object is shared by every listener, and listeners are called in the order they
     * were added.
     */
    private static void fireProfileChanged(String keyChanged) {
        if (_changeListeners == null) {
            return;
        }
        CalendarProfileChangeEvent event = new CalendarProfileChangeEvent(CalendarProfile.class, keyChanged);
        Iterator<CalendarProfileChangeListener> iter = _changeListeners.iterator();
        while (iter.hasNext()) {
            iter.next().profileChanged(event);
        }
    }

    /**
     * Only the flag is stored here; holidays are loaded whatever its value.
     */
    private static boolean _showHolidays = true;
    /**
     * Snapshots of the default locale and time zone taken at the end of initialize; the next
     * initialize compares against them. Both are null until the first call, which therefore always
     * counts as a change.
     */
    private static Locale _locale;
    private static TimeZone _timeZone;
    /**
     * Each thread gets its own local-zone Calendar, created on that thread's first get. The
     * methods below reset its time on every use, so a caller must not rely on its state between
     * calls.
     */
    private static ThreadLocal<Calendar> _calendar;
    private static ThreadLocal<Calendar> _utcCalendar;

    /**
     * A null formatter means it has not been built yet. It is built on first use and cleared by
     * initialize when the locale or time zone changes.
     */
    private static DateFormat _dayFormatter;
    private static DateFormat _longDayFormatter;
    private static DateFormat _mediumDayFormatter;
    private static DateFormat _shortDayFormatter;
    private static DateFormat _startTime12Formatter;
    private static DateFormat _startTime24Formatter;
    private static DateFormat _endTime12Formatter;
    private static DateFormat _endTime24Formatter;
    private static DateFormat _hour12Formatter;
    private static DateFormat _hour24Formatter;
    private static DateFormat _shortWeekFormatter;
    private static DateFormat _monthFormatter;
    private static DateFormat _shortMonthFormatter;
    private static DateFormat _dateTime12Formatter;
    private static DateFormat _dateTime24Formatter;
    private static DateFormat _shortDateTime12Formatter;
    private static DateFormat _shortDateTime24Formatter;

    /**
     * Holidays in resource order, plus a map keyed by DateInfo's date for lookup by exact value.
     */
    private static List<DateInfo> _holidayInfoArray;
    private static Map<Long, DateInfo> _holidayDict;

    /**
     * Used to read string and array resources and the system 12/24-hour setting.
     */
    private static Context _context;

    /**
     * If sharedPrefs is null, the current values are kept. Loading preferences here fires no
     * change events. The method returns true when the calendar, formatters and holidays were
     * rebuilt. A missing holidays array surfaces as the declared NotFoundException.
     */
    public static boolean initialize(Context context, SharedPreferences sharedPrefs) throws Resources.NotFoundException {
        // read static preferences
        if (sharedPrefs != null)
        {
            _dayStartHour = sharedPrefs.getInt(DefaultKeyForStartHour, 0);
            _dayEndHour = sharedPrefs.getInt(DefaultKeyForEndHour, 24);
            _daysInLandscapeDayView = sharedPrefs.getInt(DefaultKeyForDaysInLandscapeDayView, 3);
            _firstDayOfWeekInWeekView = sharedPrefs.getInt(DefaultKeyForFirstWeekDayInWeekView, Calendar.MONDAY);
            _firstDayOfWeekInMonthView = sharedPrefs.getInt(DefaultKeyForFirstWeekDayInMonthView, Calendar.SUNDAY);
            _foldedNumberOfWeek = sharedPrefs.getInt(DefaultKeyForNumberOfWeek, 1);
            _showHolidays = sharedPrefs.getBoolean(DefaultKeyForShowHolidays, true);
        }

        // This must be set before initializeHolidayInfos below, which reads resources through it.
        _context = context;

        boolean localeChanged = _locale == null || !_locale.equals(Locale.getDefault());
        boolean timeZoneChanged = _timeZone == null || !_timeZone.equals(TimeZone.getDefault());
        // Created once, because the UTC zone does not depend on the device defaults.
        if (_utcCalendar == null) {
            // UTC Calendar is never changed
            _utcCalendar = new ThreadLocal<Calendar>() {
                @Override
                protected Calendar initialValue() {
                    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                }
            };
        }
        // A new ThreadLocal replaces the old one, so every thread, including threads that already
        // held a Calendar, gets a fresh instance built with the new defaults on its next get.
        if (localeChanged || timeZoneChanged) {
            // re-generate local calendar
            _calendar = new ThreadLocal<Calendar>() {
                @Override
                protected Calendar initialValue() {
                    return Calendar.getInstance();
                }
            };
            // following formatters may be affected by locale
            _dayFormatter = null;
            _longDayFormatter = null;
            _mediumDayFormatter = null;
            _shortDayFormatter = null;
            _startTime12Formatter = null;
            _startTime24Formatter = null;
            _endTime12Formatter = null;
            _endTime24Formatter = null;
            _hour12Formatter = null;
            _hour24Formatter = null;
            _shortWeekFormatter = null;
            _monthFormatter = null;
            _shortMonthFormatter = null;
            _dateTime12Formatter = null;
            _dateTime24Formatter = null;
            _shortDateTime12Formatter = null;
            _shortDateTime24Formatter = null;

            initializeHolidayInfos();
        }

        // The snapshot is taken after the comparison, so the return value reflects the state
        // before this call.
        _locale = Locale.getDefault();
        _timeZone = TimeZone.getDefault();

        return localeChanged || timeZoneChanged;
    }

    /**
     * Each entry is a yyyy-MM-dd date, a space, then the name. Only the first space splits the
     * entry, so a name may contain spaces. Entries with no space or with an unparsable date are
     * skipped. The date is parsed at midnight in the default zone, the same kind of value that
     * date() produces. If two entries share a date, the map keeps the later one and the list keeps
     * both.
     */
    private static void initializeHolidayInfos() {
        String[] holidayStringArray = _context.getResources().getStringArray(R.array.holidays);
        if (holidayStringArray != null) {
            _holidayDict = new HashMap<Long, DateInfo>(holidayStringArray.length);
            _holidayInfoArray = new ArrayList<DateInfo>(holidayStringArray.length);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (String holidayString : holidayStringArray) {
                int mark = holidayString.indexOf(' ');
                if (mark == -1) {
                    continue;
                }

                Date date;
                try {
                    date = dateFormat.parse(holidayString.substring(0, mark));
                } catch (ParseException ex) {
                    continue;
                }

                String name = holidayString.substring(mark + 1);
                DateInfo dateInfo = new DateInfo(date.getTime(), name);
                _holidayDict.put(dateInfo.date(), dateInfo);
                _holidayInfoArray.add(dateInfo);
            }
        }
        else {
            // Empty collections keep holidayInfoArray and the lookups from failing when no array
            // is returned.
            _holidayDict = new HashMap<Long, DateInfo>(0);
            _holidayInfoArray = new ArrayList<DateInfo>(0);
        }
    }

    /**
     * Uses the pattern from the string resource when it is present and non-empty; otherwise it
     * falls back to the locale's date format for the given DateFormat style. A missing resource is
     * treated the same as an empty one.
     */
    private static DateFormat getDateFormatter(int id, int defaultStyle) {
        try {
            String formatStr = _context.getResources().getString(id);
            if (formatStr != null && formatStr.length() != 0) {
                return new SimpleDateFormat(formatStr);
            }
        } catch (Resources.NotFoundException ex) {
        }
        // return default formatter
        return DateFormat.getDateInstance(defaultStyle);
    }

    /**
     * Same lookup, but the fallback is a fixed SimpleDateFormat pattern instead of a locale style.
     */
    private static DateFormat getDateFormatter(int id, String defaultPattern) {
        try {
            String formatStr = _context.getResources().getString(id);
            if (formatStr != null && formatStr.length() != 0) {
                return new SimpleDateFormat(formatStr);
            }
        } catch (Resources.NotFoundException ex) {
        }
        // return default formatter
        return new SimpleDateFormat(defaultPattern);
    }

    /**
     * Same lookup, falling back to the locale's time-only format.
     */
    private static DateFormat getTimeFormatter(int id, int defaultStyle) {
        try {
            String formatStr = _context.getResources().getString(id);
            if (formatStr != null && formatStr.length() != 0) {
                return new SimpleDateFormat(formatStr);
            }
        } catch (Resources.NotFoundException ex) {
        }
        return DateFormat.getTimeInstance(defaultStyle);
    }

    /**
     * Same lookup, falling back to the locale's combined date and time format for the two styles.
     */
    private static DateFormat getDateTimeFormatter(int id, int defaultDateStyle, int defaultTimeStyle) {
        try {
            String formatStr = _context.getResources().getString(id);
            if (formatStr != null && formatStr.length() != 0) {
                return new SimpleDateFormat(formatStr);
            }
        } catch (Resources.NotFoundException ex) {
        }
        return DateFormat.getDateTimeInstance(defaultDateStyle, defaultTimeStyle);
    }

    /**
     * Only stages the values in the editor; the caller still has to commit or apply it.
     */
    public static void savePreferences(SharedPreferences.Editor editor) {
        editor.putInt(DefaultKeyForStartHour, _dayStartHour);
        editor.putInt(DefaultKeyForEndHour, _dayEndHour);
        editor.putInt(DefaultKeyForDaysInLandscapeDayView, _daysInLandscapeDayView);
        editor.putInt(DefaultKeyForFirstWeekDayInWeekView, _firstDayOfWeekInWeekView);
        editor.putInt(DefaultKeyForFirstWeekDayInMonthView, _firstDayOfWeekInMonthView);
        editor.putInt(DefaultKeyForNumberOfWeek, _foldedNumberOfWeek);
        editor.putBoolean(DefaultKeyForShowHolidays, _showHolidays);
    }

    public static int getDayStartHour() {
        return _dayStartHour;
    }
    /**
     * Every setter follows the same pattern: compare, store, then notify only if the value
     * differed, so setting an unchanged value is silent. No range is checked; for example, an end
     * hour before the start hour is stored as given.
     */
    public static void setDayStartHour(int dayStartHour) {
        boolean changed = _dayStartHour != dayStartHour;
        _dayStartHour = dayStartHour;
        if (changed) {
            fireProfileChanged(DefaultKeyForStartHour);
        }
    }

    public static int getDayEndHour() {
        return _dayEndHour;
    }
    public static void setDayEndHour(int dayEndHour) {
        boolean changed = _dayEndHour != dayEndHour;
        _dayEndHour = dayEndHour;
        if (changed) {
            fireProfileChanged(DefaultKeyForEndHour);
        }
    }

    public static int daysInLandscapeDayView() {
        return _daysInLandscapeDayView;
    }
    public static void setDaysInLandscapeDayView(int daysInLandscapeDayView) {
        boolean changed = _daysInLandscapeDayView != daysInLandscapeDayView;
        _daysInLandscapeDayView = daysInLandscapeDayView;
        if (changed) {
            fireProfileChanged(DefaultKeyForDaysInLandscapeDayView);
        }
    }

    public static int firstDayOfWeekInWeekView() {
        return _firstDayOfWeekInWeekView;
    }
    /**
     * The argument is a Calendar day-of-week constant, 1 for Sunday through 7 for Saturday.
     */
    public static void setFirstDayOfWeekInWeekView(int firstDayOfWeekInWeekView) {
        boolean changed = _firstDayOfWeekInWeekView != firstDayOfWeekInWeekView;
        _firstDayOfWeekInWeekView = firstDayOfWeekInWeekView;
        if (changed) {
            fireProfileChanged(DefaultKeyForFirstWeekDayInWeekView);
        }
    }

    public static int firstDayOfWeekInMonthView() {
        return _firstDayOfWeekInMonthView;
    }
    public static void setFirstDayOfWeekInMonthView(int firstDayOfWeekInMonthView) {
        boolean changed = _firstDayOfWeekInMonthView != firstDayOfWeekInMonthView;
        _firstDayOfWeekInMonthView = firstDayOfWeekInMonthView;
        if (changed) {
            fireProfileChanged(DefaultKeyForFirstWeekDayInMonthView);
        }
    }

    public static int getFoldedNumberOfWeek() {
        return _foldedNumberOfWeek;
    }
    public static void setFoldedNumberOfWeek(int foldedNumberOfWeek) {
        boolean changed = _foldedNumberOfWeek != foldedNumberOfWeek;
        _foldedNumberOfWeek = foldedNumberOfWeek;
        if (changed) {
            fireProfileChanged(DefaultKeyForNumberOfWeek);
        }
    }

    public static boolean getShowHolidays() {
        return _showHolidays;
    }
    public static void setShowHolidays(boolean showHolidays) {
        boolean changed = _showHolidays != showHolidays;
        _showHolidays = showHolidays;
        if (changed) {
            fireProfileChanged(DefaultKeyForShowHolidays);
        }
    }

    /**
     * Returns the calling thread's shared instance, and fails if initialize has not yet run.
     */
    public static Calendar calendar() {
        return _calendar.get();
    }

    public static Calendar utcCalendar() {
        return _utcCalendar.get();
    }

    /**
     * ZONE_OFFSET is the zone's raw offset in milliseconds and excludes daylight saving. For
     * example, 19800000 / 60000 = 330 minutes.
     */
    public static int tzShift() {
        Calendar calendar = _calendar.get();
        return (int)(calendar.get(Calendar.ZONE_OFFSET) / MINUTE_IN_MILLIS);
    }

    /**
     * Keeps the local calendar day and zeroes the time of day, so 14:30 becomes 00:00 of the same
     * day.
     */
    public static long date(long fromTime) {
        Calendar calendar = _calendar.get();
        calendar.setTimeInMillis(fromTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Adding one DATE instead of DAY_IN_MILLIS keeps the result on local midnight even across a
     * daylight-saving change.
     */
    public static long nextDate(long fromTime) {
        Calendar calendar = _calendar.get();
        calendar.setTimeInMillis(fromTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Takes the day from fromTime, or today when fromTime is 0, and the hour from the current
     * clock, then returns the next whole hour. For example, if the clock reads 10:20, the result
     * is 11:00 on that day. At 23:xx, setting HOUR_OF_DAY to 24 rolls over to 00:00 of the
     * following day, because the Calendar is lenient.
     */
    public static long nextHourlyAdjustedDate(long fromTime) {
        Calendar calendar = _calendar.get();

        if (fromTime == 0) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        else {
            calendar.setTimeInMillis(fromTime);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Year, month and day are read before the calendar is overwritten with the current
            // time, and then put back on top of it.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1);

        return calendar.getTimeInMillis();
    }

    /**
     * Combines the calendar day of date with the time of day of time. set(year, month, day)
     * changes only those three fields, so the hour, minute and second from time remain.
     */
    public static long dateTime(long date, long time) {
        Calendar calendar = _calendar.get();
        calendar.setTimeInMillis(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(time);
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    public static long today() {
        return date(System.currentTimeMillis());
    }

    public static long tomorrow() {
        return nextDate(System.currentTimeMillis());
    }

    /**
     * The time is routed through the thread's Calendar before formatting, but the formatter uses
     * only the resulting instant.
     */
    public static String dayStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_dayFormatter == null) {
            _dayFormatter = getDateFormatter(R.string.dateformat_full, DateFormat.FULL);
        }
        return _dayFormatter.format(calendar.getTime());
    }

    /**
     * Steps back one second, so an end value at midnight is shown as the previous day, which is
     * the last day the all-day event covers.
     */
    public static String dayStringFromAlldayDTEND(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        calendar.add(Calendar.SECOND, -1);
        return dayStringFromDate(calendar.getTimeInMillis());
    }

    /**
     * Long, medium and short day strings each cache their own formatter and fall back to the
     * matching DateFormat style.
     */
    public static String longDayStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_longDayFormatter == null) {
            _longDayFormatter = getDateFormatter(R.string.dateformat_long, DateFormat.LONG);
        }
        return _longDayFormatter.format(calendar.getTime());
    }

    public static String mediumDayStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_mediumDayFormatter == null) {
            _mediumDayFormatter = getDateFormatter(R.string.dateformat_medium, DateFormat.MEDIUM);
        }
        return _mediumDayFormatter.format(calendar.getTime());
    }

    public static String shortDayStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_shortDayFormatter == null) {
            _shortDayFormatter = getDateFormatter(R.string.dateformat_short, DateFormat.SHORT);
        }
        return _shortDayFormatter.format(calendar.getTime());
    }

    /**
     * The system 12/24-hour setting is checked on every call, and both formatters are cached
     * separately, so changing that setting needs no new initialize.
     */
    public static String startTimeStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        DateFormat formatter;
        if (android.text.format.DateFormat.is24HourFormat(_context))
        {
            if (_startTime24Formatter == null) {
                _startTime24Formatter = getTimeFormatter(R.string.dateformat_time23, DateFormat.SHORT);
            }
            formatter = _startTime24Formatter;
        }
        else
        {
            if (_startTime12Formatter == null) {
                _startTime12Formatter = getTimeFormatter(R.string.dateformat_time12, DateFormat.SHORT);
            }
            formatter = _startTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Same selection as startTimeStringFromDate, but with its own cached formatters and 24-hour
     * pattern resource.
     */
    public static String endTimeStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        DateFormat formatter;
        if (android.text.format.DateFormat.is24HourFormat(_context))
        {
            if (_endTime24Formatter == null) {
                _endTime24Formatter = getTimeFormatter(R.string.dateformat_time24, DateFormat.SHORT);
            }
            formatter = _endTime24Formatter;
        }
        else
        {
            if (_endTime12Formatter == null) {
                _endTime12Formatter = getTimeFormatter(R.string.dateformat_time12, DateFormat.SHORT);
            }
            formatter = _endTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Used for hour labels; it follows the same 12/24-hour selection.
     */
    public static String hourStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        DateFormat formatter;
        if (android.text.format.DateFormat.is24HourFormat(_context))
        {
            if (_hour24Formatter == null) {
                _hour24Formatter = getTimeFormatter(R.string.dateformat_hour24, DateFormat.SHORT);
            }
            formatter = _hour24Formatter;
        }
        else
        {
            if (_hour12Formatter == null) {
                _hour12Formatter = getTimeFormatter(R.string.dateformat_hour12, DateFormat.SHORT);
            }
            formatter = _hour12Formatter;
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Shares _longDayFormatter with longDayStringFromDate and passes its output as the format
     * argument of the Weekof__ string resource.
     */
    public static String weekStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_longDayFormatter == null) {
            _longDayFormatter = getDateFormatter(R.string.dateformat_long, DateFormat.LONG);
        }
        return _context.getResources().getString(R.string.Weekof__, _longDayFormatter.format(calendar.getTime()));
    }

    /**
     * Falls back to an abbreviated weekday followed by the day number.
     */
    public static String shortWeekStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_shortWeekFormatter == null) {
            _shortWeekFormatter = getDateFormatter(R.string.dateformat_week_short, "EEE, d");
        }
        return _shortWeekFormatter.format(calendar.getTime());
    }

    /**
     * Falls back to the full month name followed by the year.
     */
    public static String monthStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_monthFormatter == null) {
            _monthFormatter = getDateFormatter(R.string.dateformat_month, "MMMM yyyy");
        }
        return _monthFormatter.format(calendar.getTime());
    }

    /**
     * Falls back to the abbreviated month name.
     */
    public static String shortMonthStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        if (_shortMonthFormatter == null) {
            _shortMonthFormatter = getDateFormatter(R.string.dateformat_month_short, "MMM");
        }
        return _shortMonthFormatter.format(calendar.getTime());
    }

    /**
     * monthIndex is a zero-based Calendar month. Day 1 of a fixed year avoids any rollover that a
     * day such as 31 could cause in a shorter month; the time of day is left over from the
     * calendar's previous use. Because the calendar is lenient, an index of 12 wraps to January of
     * the following year.
     */
    public static String shortMonthStringFromIndex(int monthIndex) {
        Calendar calendar = calendar();
        calendar.set(2000, monthIndex, 1);
        return shortMonthStringFromDate(calendar.getTimeInMillis());
    }

    /**
     * Falls back to a long date with a short time, and again picks 12- or 24-hour mode on each
     * call.
     */
    public static String dateTimeStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        DateFormat formatter;
        if (android.text.format.DateFormat.is24HourFormat(_context))
        {
            if (_dateTime24Formatter == null) {
                _dateTime24Formatter = getDateTimeFormatter(R.string.datetimeformat_full24, DateFormat.LONG, DateFormat.SHORT);
            }
            formatter = _dateTime24Formatter;
        }
        else
        {
            if (_dateTime12Formatter == null) {
                _dateTime12Formatter = getDateTimeFormatter(R.string.datetimeformat_full12, DateFormat.LONG, DateFormat.SHORT);
            }
            formatter = _dateTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Falls back to a short date with a short time.
     */
    public static String shortDateTimeStringFromDate(long date) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        DateFormat formatter;
        if (android.text.format.DateFormat.is24HourFormat(_context))
        {
            if (_shortDateTime24Formatter == null) {
                _shortDateTime24Formatter = getDateTimeFormatter(R.string.datetimeformat_short24, DateFormat.SHORT, DateFormat.SHORT);
            }
            formatter = _shortDateTime24Formatter;
        }
        else
        {
            if (_shortDateTime12Formatter == null) {
                _shortDateTime12Formatter = getDateTimeFormatter(R.string.datetimeformat_short12, DateFormat.SHORT, DateFormat.SHORT);
            }
            formatter = _shortDateTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect later lookups.
     */
    public static List<DateInfo> holidayInfoArray() {
        return _holidayInfoArray;
    }

    /**
     * Only an exact key matches, so pass a midnight value such as the result of date(); any other
     * time of day returns null.
     */
    public static DateInfo holidayInfoForDate(long date) {
        return _holidayDict.get(date);
    }

    public static String holidayNameForDate(long date) {
        DateInfo dateInfo = _holidayDict.get(date);
        if (dateInfo == null) {
            return null;
        }
        return dateInfo.holidayName();
    }

    /**
     * Compares the two local midnights; each date() call overwrites the thread's Calendar.
     */
    public static boolean isSameDay(long date0, long date1) {
        return date(date0) == date(date1);
    }

    /**
     * Counts the calendar days touched, both ends included. For example, day 10 to day 12 of the
     * same year gives 3, and a start and end equal to each other give 1. When startDate is not
     * before endDate, the end is not stepped back.
     */
    public static int daysBetween(long startDate, long endDate) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startDay = calendar.get(Calendar.DAY_OF_YEAR);

        if (startDate < endDate) {
            // step back one second so an end at 00:00 counts toward the previous day
            calendar.setTimeInMillis(endDate - 1000);
        }
        int endYear = calendar.get(Calendar.YEAR);
        int endDay = calendar.get(Calendar.DAY_OF_YEAR);
        if (startYear == endYear) {
            return endDay - startDay + 1;
        }

        // Across years this sums the rest of the start year, every full year between, then the
        // days into the end year. December 31's DAY_OF_YEAR is the year's length.
        // Example: from Dec 30 of a non-leap year to Jan 2 gives 365 - 364 + 1 = 2, plus 2 = 4.
        calendar.set(startYear, Calendar.DECEMBER, 31);
        // endYear and endDay were read above, before the calendar is reused here for the year-end
        // dates.
        int days = calendar.get(Calendar.DAY_OF_YEAR) - startDay + 1;
        // Each full year in between adds its length, 365 or 366, taken from its December 31.
        for (int year = startYear + 1; year < endYear; ++year) {
            calendar.set(year, Calendar.DECEMBER, 31);
            days += calendar.get(Calendar.DAY_OF_YEAR);
        }
        days += endDay;
        return days;
    }

    /**
     * Converts date to float, e.g., 9:00 is 9.0, 6:30 is 6.5.
     */
    public static float getHour(long date) {
        // Seconds are included and milliseconds are ignored: 6:30:36 gives 6 + 0.5 + 0.01 = 6.51.
        Calendar calendar = calendar();
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) / 60f
                + calendar.get(Calendar.SECOND) / 3600f;
    }
}
