package com.pelvonia.hyperion.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.AlarmActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.util.DataDetector;
import com.pelvonia.hyperion.util.SerializeUtil;
import com.pelvonia.hyperion.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CalendarManager {
	private static final String TAG = "SnapCal.CalendarManager";
	private static final String DataFileName = "Calendar.sqlite";
    private static final String IcsFolderPath = "ics";
    private static final String ImageFolderPath = "images";
    private static final String DefaultKeyForSelectedCalendar = "SelectedCalendarUid";
    private static final String DefaultKeyForSelectedDate = "SelectedDate";
    private static final String DefaultKeyForLastAlarmRequestId = "LastAlarmId";
    /**
     * Alarm horizon in days: only alarms firing before today plus 14 days, or before the nearest
     * already-scheduled alarm if that is later, are handed to AlarmManager. For example, 14 ×
     * 86,400,000 ms = 1,209,600,000 ms after today's midnight. Later alarms stay in the alarms
     * table with reqid 0 until a later refresh brings them inside the window.
     */
    private static final int ALARM_LIMIT_DATE = 14;
    /**
     * Sentinel hours for eventDictWithEvent; both are negative so neither collides with a real
     * hour of 0 to 23. START_HOUR_FOR_ALLDAY yields a one-day span, and any other negative value,
     * including this one, starts at CalendarProfile.nextHourlyAdjustedDate.
     */
    public static final int START_HOUR_BASED_ON_NOW = -1;
    public static final int START_HOUR_FOR_ALLDAY = -2;
    /**
     * Save-option bits: eventSaveOptionsFor returns 3 (both bits) to offer both choices, a single
     * value to force one choice, and 0 for a plain save; updateEvent and removeEvent compare
     * against the single values only.
     */
    public static final int EventSaveOptionOnlyThis = 1;
    public static final int EventSaveOptionAllFuture = 2;

    /**
     * Static so that the static helpers and dateInfoArrayForUpcomingEvents can work before, or
     * without, the singleton; _databaseHelper in particular is shared by both paths.
     */
    private static Context _context;
	private static File _filesDir;
    private static File _externalFilesDir;
	private static CalendarManager _defaultCalendarManager;
    private static DatabaseHelper _databaseHelper;
	/**
	 * Midnight of the current day as given by CalendarProfile.today(); it stays 0 until the first
	 * updateToday call, and that zero is what keeps the first call from firing a change.
	 */
	private long _today;
    private String _todayString;
	private List<TwitcalCalendar> _calendars = new ArrayList<TwitcalCalendar>();
	/**
	 * Every event loaded from the database; new events are appended by eventWithCalendar before
	 * they are written to the database.
	 */
	private List<TwitcalEvent> _events;
	/**
	 * Sorted ascending by date with one DateInfo per day that has events; refreshDateInfoArray
	 * sets it to null so that the next dateInfoArray call rebuilds it from _events.
	 */
	private List<DateInfo> _dateInfos;
	private List<TwitcalCalendar> _selectedCalendars;
    private boolean _eventLoaded;
    /**
     * Last PendingIntent request code handed out; savePreferences persists it and the constructor
     * restores it, so request codes keep increasing across process restarts.
     */
    private int _lastAlarmRequestId;
	private AlarmManager _alarmManager;
	/**
	 * Earliest fire date among alarms already registered with AlarmManager after construction
	 * time, or 0 when there are none; it acts as a floor for the scheduling horizon through
	 * Math.max.
	 */
	private long _nearestAlarmScheduledDate;
	private long _selectedDate;
	private List<CalendarChangeListener> _calendarChangeListeners;
    private List<EventChangeListener> _eventChangeListeners;
	/**
	 * Mirror of _dateInfos keyed by the day's millis; every insertion into or removal from
	 * _dateInfos must update this map too, because removeEventFromDateInfoArray and dateInfoOnDate
	 * look entries up only here.
	 */
	private Map<Long, DateInfo> _dateInfoDict;
	/**
	 * Both arrays are indexed in RecurrenceRule.freqArray() order, so an index from
	 * RecurrenceRule.freqIndex selects the matching label resource.
	 */
	private static int[] _recurFreqLabelResIds;
	private static int[] _recurIntervalLabelResIds;

	/**
	 * Must be called once before defaultCalendarManager or any static helper that reads _context
	 * or _filesDir; the steps are ordered so that folders and label tables exist before the
	 * constructor runs.
	 */
	public static void initialize(Context context, SharedPreferences preferences) {
		_context = context;
        _filesDir = context.getFilesDir();
        _externalFilesDir = context.getExternalFilesDir(null);
        File image_folder = imageFolder();
        if (!image_folder.exists()) {
            image_folder.mkdirs();
        }
        
        // initialize frequency strings
        List<String> array = RecurrenceRule.freqArray();
        // Any frequency string other than the four recognised ones maps to the None label, so
        // freqArray may carry extra entries without breaking the lookup.
        _recurFreqLabelResIds = new int[array.size()];
        for (int i = 0; i < array.size(); ++i) {
        	String freq = array.get(i);
        	if (freq.equals("DAILY")) {
        		_recurFreqLabelResIds[i] = R.string.DAILY;
        	} else if (freq.equals("WEEKLY")) {
        		_recurFreqLabelResIds[i] = R.string.WEEKLY;
        	} else if (freq.equals("MONTHLY")) {
        		_recurFreqLabelResIds[i] = R.string.MONTHLY;
        	} else if (freq.equals("YEARLY")) {
        		_recurFreqLabelResIds[i] = R.string.YEARLY;
        	} else {
        		_recurFreqLabelResIds[i] = R.string.None;
        	}
        }
        _recurIntervalLabelResIds = new int[array.size()];
        for (int i = 0; i < array.size(); ++i) {
        	String freq = array.get(i);
        	if (freq.equals("DAILY")) {
        		_recurIntervalLabelResIds[i] = R.string.DAILY_INTERVAL;
        	} else if (freq.equals("WEEKLY")) {
        		_recurIntervalLabelResIds[i] = R.string.WEEKLY_INTERVAL;
        	} else if (freq.equals("MONTHLY")) {
        		_recurIntervalLabelResIds[i] = R.string.MONTHLY_INTERVAL;
        	} else if (freq.equals("YEARLY")) {
        		_recurIntervalLabelResIds[i] = R.string.YEARLY_INTERVAL;
        	} else {
        		_recurIntervalLabelResIds[i] = R.string.None;
        	}
        }
        
        // The helper must exist before the constructor runs, because the constructor fetches
        // calendars through it.
        initializeDatabaseHelper(context);
		_defaultCalendarManager = new CalendarManager(context, preferences);
	}
	
	/**
	 * Created only once per process; getWritableDatabase is called right away so that onCreate or
	 * onUpgrade run now rather than during the first query.
	 */
	private static void initializeDatabaseHelper(Context context) {
		if (_databaseHelper == null) {
			_databaseHelper = new DatabaseHelper(context);
			_databaseHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Returns null until initialize has run.
	 */
	public static CalendarManager defaultCalendarManager() {
		return _defaultCalendarManager;
	}
	
	/**
	 * Selected calendars are written as one comma-joined uid string, for example "u1,u2", which
	 * the constructor splits again. An empty selection removes the key, so the next launch
	 * restores no selection, which the rest of the class treats as all calendars shown.
	 */
	public static void savePreferences(SharedPreferences.Editor editor) {
		CalendarManager manager = defaultCalendarManager();
		List<TwitcalCalendar> selected_calendars = manager.selectedCalendars();
		if (selected_calendars.size() == 0) {
			editor.remove(DefaultKeyForSelectedCalendar);
		} else {
			StringBuilder string_builder = new StringBuilder();
			for (TwitcalCalendar calendar : selected_calendars) {
				if (string_builder.length() != 0) {
					string_builder.append(',');
				}
				string_builder.append(calendar.uid());
			}
			editor.putString(DefaultKeyForSelectedCalendar, string_builder.toString());
		}
		editor.putLong(DefaultKeyForSelectedDate, manager.selectedDate());
		editor.putInt(DefaultKeyForLastAlarmRequestId, manager._lastAlarmRequestId);
	}
	
	/**
	 * Deletes the data file, then the image folder's files one at a time, stopping at the first
	 * failure.
	 */
	public static void eraseData() {
		if (documentFile(DataFileName).delete()) {
			Log.i(TAG, "Data file removed.");
		} else {
			Log.w(TAG, "Failed to remove the data file.");
		}
        final File image_folder = imageFolder();
        File[] files = image_folder.listFiles();
        // d counts successful deletions; the folder itself is removed only if d reached the file
        // count. For example, with 3 files where the second fails, d = 1 < 3, so the warning is
        // logged and the folder is left.
        int d = 0;
        for (File file: files) {
            if (!file.delete()) {
            	break;
            }
            ++d;
        }
        if (d >= files.length && image_folder.delete()) {
        	Log.i(TAG, "The image folder removed.");
        } else {
        	Log.w(TAG, "Failed to remove the image folder.");
        }
	}
	
	public static File documentFile(String name) {
		return new File(_filesDir, name);
	}

    public static File imageFolder() {
        return new File(_filesDir, ImageFolderPath);
    }

	/**
	 * Unlike the image folder, ics output lives under the external files directory.
	 */
	public static File icsFolder() {
        return new File(_externalFilesDir, IcsFolderPath);
    }
	
	/**
	 * Truncates to 00:00:00.000 in CalendarProfile's calendar and then adds one calendar day, so
	 * 10:30 on the 5th and exactly 00:00 on the 5th both give 00:00 on the 6th; Calendar.add
	 * handles days that are not 24 hours long.
	 */
	public static long nextMidnight(long date) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Always returns a midnight strictly before date: 08:00 on the 5th gives 00:00 on the 5th,
	 * while exactly 00:00 on the 5th steps back a whole day to 00:00 on the 4th.
	 */
	public static long lastMidnight(long date) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(date);
		if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0) {
			calendar.add(Calendar.DATE, -1);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Steps back one day at a time until the day of week equals the calendar's first day of week,
	 * at most six steps; the time of day is kept, not reset to midnight.
	 */
	public static long firstDateOfWeek(long date) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(date);
		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		while (dayOfWeek != firstDayOfWeek) {
			calendar.add(Calendar.DATE, -1);
			dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Only the day field changes, so the time of day of the input is preserved.
	 */
	public static long firstDateOfMonth(long date) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DATE, 1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Setting day 1 before adding a month makes the result the first of the next month; January 31
	 * gives February 1.
	 */
	public static long nextMonth(long date) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}
	
	public static long lastMonth(long date) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Labels are resolved from the current Resources on each call, in the same order as the
	 * frequency array.
	 */
	public static String[] recurFreqLabels() {
		Resources resources = _context.getResources();
		String[] out = new String[_recurFreqLabelResIds.length];
		for (int i = 0; i < out.length; ++i) {
			out[i] = resources.getString(_recurFreqLabelResIds[i]);
		}
		return out;
	}
	
	/**
	 * An unknown frequency (freqIndex returns -1) falls back to the label at index 0.
	 */
	public static CharSequence labelStringForRecurFreq(String freq) {
		Resources resources = _context.getResources();
		int idx = RecurrenceRule.freqIndex(freq);
		if (idx == -1) idx = 0;
		return resources.getString(_recurFreqLabelResIds[idx]);
	}
	
	/**
	 * The interval resource is a format string that takes the interval number, so a WEEKLY rule
	 * with interval 2 is formatted from the weekly template with 2.
	 */
	public static CharSequence labelStringForRecurInterval(String freq, int interval) {
		Resources resources = _context.getResources();
		int idx = RecurrenceRule.freqIndex(freq);
		if (idx == -1) idx = 0;
		return String.format(resources.getString(_recurIntervalLabelResIds[idx]), interval);
	}
	
	/**
	 * Private; reached only through initialize, after _databaseHelper exists.
	 */
	private CalendarManager(Context context, SharedPreferences preferences) {
      	_databaseHelper.fetchAllCalendars(_calendars);
		// An empty database gets a first calendar titled from R.string.Private; otherwise
		// ColorManager is reset with the number of calendars loaded.
		if (_calendars.size() == 0) {
            initialCalendar();
		} else {
			ColorManager.defaultColorManager().reset(_calendars.size());
		}
		_events = new ArrayList<TwitcalEvent>(100);
        _dateInfos = new ArrayList<DateInfo>(100);
		_dateInfoDict = new HashMap<Long, DateInfo>();
        // _today is still 0 here, so this only records today without rebuilding or notifying.
        updateToday();
		_selectedCalendars = new ArrayList<TwitcalCalendar>(5);
		// Stored uids that no longer match a loaded calendar are dropped silently.
		String calendar_uids = preferences.getString(DefaultKeyForSelectedCalendar, null);
		if (calendar_uids != null) {
			String[] uids = calendar_uids.split(",");
			for (String uid : uids) {
				TwitcalCalendar calendar = calendarByUid(uid);
				if (calendar != null) {
					_selectedCalendars.add(calendar);
				}
			}
		}
		_lastAlarmRequestId = preferences.getInt(DefaultKeyForLastAlarmRequestId, 0);
		_alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
		// Only alarms with a request id and a fire date after now are considered.
		_nearestAlarmScheduledDate = _databaseHelper.nearestScheduledAlarmFireDate(System.currentTimeMillis());
		// Defaults to today when nothing was saved; the stored value passes through
		// CalendarProfile.date before use.
		long date = preferences.getLong(DefaultKeyForSelectedDate, _today);
		_selectedDate = CalendarProfile.date(date);
		// Starts the daily midnight chain; each run of NotifyMidnightHandler schedules the next
		// one.
		TwitcalMain.scheduleUIOperation(new NotifyMidnightHandler(), nextMidnight(_today));
   	}
	
	/**
	 * Runs at the scheduled midnight, hops onto the UI operation queue, updates today, then
	 * schedules a fresh handler for the following midnight, so the chain continues for as long as
	 * the process lives.
	 */
	private class NotifyMidnightHandler implements Runnable {
		@Override
		public void run() {
			TwitcalMain.postUIOperation(new Runnable() {
				public void run() {
					updateToday();
					TwitcalMain.scheduleUIOperation(new NotifyMidnightHandler(), nextMidnight(_today));
				}
			});
		}
	}
	
	/**
	 * Hands one alarm to AlarmManager under a new request code, after first recording that code in
	 * the alarm's table row.
	 */
	private void setAlarm(AlarmInfo alarm) {
		// The counter runs from 1 up to Integer.MAX_VALUE and then restarts at 1 instead of
		// overflowing, leaving 0 to mean a row not yet scheduled.
		if (_lastAlarmRequestId == Integer.MAX_VALUE) {
			_lastAlarmRequestId = 0;
		}
		++_lastAlarmRequestId;
		// The row must carry the request code so that later cancellation can rebuild a matching
		// PendingIntent from the table.
		_databaseHelper.updateAlarmRequestId(alarm, _lastAlarmRequestId);
		Intent intent = new Intent(_context, AlarmActivity.class);
		alarm.setIntentExtras(intent);
		// The request code is part of PendingIntent identity, which keeps alarms for the same
		// activity distinct; RTC_WAKEUP fires at wall-clock time and wakes the device.
		PendingIntent pending = PendingIntent.getActivity(_context, _lastAlarmRequestId, intent, 0);
		_alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.fireDate(), pending);
		Log.d(TAG, "Set alarm: " + alarm);
	}
	
	private void setAlarms(List<AlarmInfo> alarms) {
		for (AlarmInfo alarm : alarms) {
			setAlarm(alarm);
		}
	}
	
	/**
	 * Rebuilds a PendingIntent with the same target and request code; AlarmManager.cancel matches
	 * on those and ignores extras, so the plain intent is enough.
	 */
	private void cancelAlarms(int[] request_ids) {
		Intent intent = new Intent(_context, AlarmActivity.class);
		for (int request_id : request_ids) {
			PendingIntent pending = PendingIntent.getActivity(_context, request_id, intent, 0);
			_alarmManager.cancel(pending);
			Log.d(TAG, "Cancel alarm: id " + request_id);
		}
	}
	
	/**
	 * Calendar-level callbacks; which fields the CalendarChangeEvent carries depends on the
	 * callback that delivers it.
	 */
	public static interface CalendarChangeListener extends EventListener {
		void initialized(CalendarChangeEvent event);
		void dateChanged(DateChangeEvent event);
		void todayChanged(DateChangeEvent event);
		void calendarChanged(CalendarChangeEvent event);
		void calendarUpdated(CalendarChangeEvent event);
		void calendarRemoved(CalendarChangeEvent event);
	}
	
	/**
	 * Used both for selected-date changes and for the midnight change of today.
	 */
	public static class DateChangeEvent extends EventObject {
		private long _oldDate;
		private long _newDate;
		
		public DateChangeEvent(CalendarManager source, long oldDate, long newDate) {
			super(source);
			_oldDate = oldDate;
			_newDate = newDate;
		}
		
		public long oldDate() {
			return _oldDate;
		}
		
		public long newDate() {
			return _newDate;
		}
	}
	
	/**
	 * Each constructor fills a different subset of fields; getTarget and getTargets are usable
	 * only on events built with a calendar or a list, because the source-only constructor leaves
	 * the list null.
	 */
	public static class CalendarChangeEvent extends EventObject {
		private List<TwitcalCalendar> _calendars;
		private List<TwitcalEvent> _removedEvents;
		private boolean _withSyncCalendar;
		private Map<String, Object> _oldValues;
		private Map<String, Object> _newValues;
		private String _dataSource;
		
		public CalendarChangeEvent(CalendarManager source) {
			super(source);
		}
		
		public CalendarChangeEvent(CalendarManager source, TwitcalCalendar calendar, Map<String, Object> oldValues, Map<String, Object> newValues) {
			super(source);
			_calendars = Collections.singletonList(calendar);
			_oldValues = oldValues;
			_newValues = newValues;
		}
		
		public CalendarChangeEvent(CalendarManager source, TwitcalCalendar calendar, List<TwitcalEvent> removedEvents, boolean withSyncCalendar) {
			super(source);
			_calendars = Collections.singletonList(calendar);
			_removedEvents = removedEvents;
			_withSyncCalendar = withSyncCalendar;
		}
		
		public CalendarChangeEvent(CalendarManager source, List<TwitcalCalendar> calendars, String dataSource) {
			super(source);
			_calendars = calendars;
			_dataSource = dataSource;
		}
		
		public TwitcalCalendar getTarget() {
			return _calendars.get(0);
		}
		
		public List<TwitcalCalendar> getTargets() {
			return _calendars;
		}
		
		public Map<String, Object> getOldValues() {
			return _oldValues;
		}
		
		public Map<String, Object> getNewValues() {
			return _newValues;
		}
		
		public List<TwitcalEvent> getRemovedEvents() {
			return _removedEvents;
		}
		
		public boolean withSyncCalendar() {
			return _withSyncCalendar;
		}
		
		public String getDataSource() {
			return _dataSource;
		}
	}
	
	/**
	 * The list is created on first use and a listener already present is not added again.
	 */
	public void addChangeListener(CalendarChangeListener listener) {
		if (_calendarChangeListeners == null) {
			_calendarChangeListeners = new ArrayList<CalendarChangeListener>();
		} else if (_calendarChangeListeners.contains(listener)) {
			return;
		}
		_calendarChangeListeners.add(listener);
	}
	
	public void removeChangeListener(CalendarChangeListener listener) {
		if (_calendarChangeListeners == null) return;
		_calendarChangeListeners.remove(listener);
	}
	
	/**
	 * All fire methods share this shape: they return at once when nobody has registered, and they
	 * build the event object lazily on the first listener so that one instance is shared by all of
	 * them.
	 */
	private void fireDateChanged(long oldDate, long newDate) {
		if (_calendarChangeListeners == null) return;
		
		DateChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new DateChangeEvent(this, oldDate, newDate);
			}
			listener.dateChanged(e);
		}
	}
	
	private void fireTodayChanged(long oldDate, long newDate) {
		if (_calendarChangeListeners == null) return;
		
		DateChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new DateChangeEvent(this, oldDate, newDate);
			}
			listener.todayChanged(e);
		}
	}
	
	private void fireCalendarManagerInitialized() {
		if (_calendarChangeListeners == null) return;
		
		CalendarChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new CalendarChangeEvent(this);
			}
			listener.initialized(e);
		}
	}
	
	private void fireCalendarChanged() {
		if (_calendarChangeListeners == null) return;
		
		CalendarChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new CalendarChangeEvent(this);
			}
			listener.calendarChanged(e);
		}
	}
	
	private void fireCalendarUpdated(TwitcalCalendar calendar, Map<String, Object> oldValues, Map<String, Object> newValues) {
		if (_calendarChangeListeners == null) return;
		
		CalendarChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new CalendarChangeEvent(this, calendar, oldValues, newValues);
			}
			listener.calendarUpdated(e);
		}
	}
	
	private void fireCalendarUpdated(List<TwitcalCalendar> calendars, String dataSource) {
		if (_calendarChangeListeners == null) return;
		
		CalendarChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new CalendarChangeEvent(this, calendars, dataSource);
			}
			listener.calendarUpdated(e);
		}
	}
	
	private void fireCalendarRemoved(TwitcalCalendar calendar, List<TwitcalEvent> removedEvents, boolean withSyncCalendar) {
		if (_calendarChangeListeners == null) return;
		
		CalendarChangeEvent e = null;
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			if (e == null) {
				e = new CalendarChangeEvent(this, calendar, removedEvents, withSyncCalendar);
			}
			listener.calendarRemoved(e);
		}
	}
	
	/**
	 * eventChanged carries single or batch changes; allEventsInCalendarRemoved is used only when a
	 * whole calendar is emptied.
	 */
	public static interface EventChangeListener extends EventListener {
		void eventChanged(EventChangeEvent event);
		void allEventsInCalendarRemoved(EventChangeEvent event);
	}
	
	/**
	 * Carries the changed events, an optional snapshot taken before the change, the operation code
	 * and an upload hint; each public constructor adds one extra detail such as the old calendar,
	 * a data source or a cancelled occurrence time.
	 */
	public static class EventChangeEvent extends EventObject {
		public static final int INSERT = 0;
		public static final int UPDATE = 1;
		public static final int REMOVE = 2;
		
		/**
		 * A clone taken before the change, or null for inserts and batch removals.
		 */
		private TwitcalEvent _oldEvent;
		private List<TwitcalEvent> _changedEvents;
		private int _operation;
		private boolean _needUpload;
        private TwitcalCalendar _oldCalendar;
		private String _dataSource;
		private long _startTimeToCancel;
        
		private EventChangeEvent(CalendarManager source, int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent) {
			super(source);
			_changedEvents = Collections.singletonList(newEvent);
			_oldEvent = oldEvent;
			_operation = operation;
		}
		
		public EventChangeEvent(CalendarManager source, int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent, TwitcalCalendar oldCalendar, boolean needUpload) {
			this(source, operation, newEvent, oldEvent);
            _oldCalendar = oldCalendar;
			_needUpload = needUpload;
		}
		
		public EventChangeEvent(CalendarManager source, int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent, String dataSource, boolean needUpload) {
			this(source, operation, newEvent, oldEvent);
            _dataSource = dataSource;
            _needUpload = needUpload;
		}
		
		public EventChangeEvent(CalendarManager source, int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent, long startTimeToCancel, boolean needUpload) {
			this(source, operation, newEvent, oldEvent);
			_startTimeToCancel = startTimeToCancel;
			_needUpload = needUpload;
		}
		
		/**
		 * The list is copied, so later changes to the caller's list do not alter the event.
		 */
		public EventChangeEvent(CalendarManager source, int operation, List<TwitcalEvent> removedEvents) {
			super(source);
			_changedEvents = new ArrayList<TwitcalEvent>(removedEvents);
			_operation = operation;
		}
		
		/**
		 * The first changed event; for a single change this is the inserted, updated or removed
		 * event.
		 */
		public TwitcalEvent getNewEvent() {
			return _changedEvents.get(0);
		}
		
		public int getEventCount() {
			return _changedEvents.size();
		}
		
		public TwitcalEvent getEventAt(int index) {
			return _changedEvents.get(index);
		}
		
		public int getOperation() {
			return _operation;
		}
        
        public TwitcalCalendar getOldCalendar() {
            return _oldCalendar;
        }
		
		public String getDataSource() {
			return _dataSource;
		}
		
		public long getStartTimeToCancel() {
			return _startTimeToCancel;
		}

		public boolean needUpload() {
			return _needUpload;
		}
		
		/**
		 * True when either the pre-change snapshot or any changed event occurs in the range, so an
		 * event moved from Monday to Friday reports a hit for a range covering either day.
		 */
		public boolean hasEventBetween(long start, long end) {
			if (_oldEvent != null && _oldEvent.occursBetween(start, end)) {
				return true;
			}
			for (TwitcalEvent event : _changedEvents) {
				if (event.occursBetween(start, end)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * The snapshot is compared by identity, while the changed list uses equals through
		 * contains.
		 */
		public boolean hasEvent(TwitcalEvent event) {
			if (_oldEvent == event) return true;
			return _changedEvents.contains(event);
		}
	}
	
	public void addEventChangeListener(EventChangeListener listener) {
		if (_eventChangeListeners == null) {
			_eventChangeListeners = new ArrayList<EventChangeListener>();
		} else if (_eventChangeListeners.contains(listener)) {
			return;
		}
		_eventChangeListeners.add(listener);
	}
	
	public void removeEventChangeListener(EventChangeListener listener) {
		if (_eventChangeListeners == null) return;
		_eventChangeListeners.remove(listener);
	}
	
	private void fireEventChanged(int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent, TwitcalCalendar oldCalendar, boolean needUpload) {
		if (_eventChangeListeners == null) return;
		
		EventChangeEvent e = null;
		for (EventChangeListener listener : _eventChangeListeners) {
			if (e == null) {
				e = new EventChangeEvent(this, operation, newEvent, oldEvent, oldCalendar, needUpload);
			}
			listener.eventChanged(e);
		}
	}
	
	private void fireEventChanged(int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent, String dataSource, boolean needUpload) {
		if (_eventChangeListeners == null) return;
		
		EventChangeEvent e = null;
		for (EventChangeListener listener : _eventChangeListeners) {
			if (e == null) {
				e = new EventChangeEvent(this, operation, newEvent, oldEvent, dataSource, needUpload);
			}
			listener.eventChanged(e);
		}
	}
	
	private void fireEventChanged(int operation, TwitcalEvent newEvent, TwitcalEvent oldEvent, long startTimeToCancel, boolean needUpload) {
		if (_eventChangeListeners == null) return;
		
		EventChangeEvent e = null;
		for (EventChangeListener listener : _eventChangeListeners) {
			if (e == null) {
				e = new EventChangeEvent(this, operation, newEvent, oldEvent, startTimeToCancel, needUpload);
			}
			listener.eventChanged(e);
		}
	}
	
	private void fireEventsChanged(int operation, List<TwitcalEvent> events, String dataSource) {
		if (_eventChangeListeners == null) return;
		
		EventChangeEvent e = null;
		for (EventChangeListener listener : _eventChangeListeners) {
			if (e == null) {
				e = new EventChangeEvent(this, operation, events);
			}
			listener.eventChanged(e);
		}
	}
	
	private void fireAllEventsInCalendarRemoved(List<TwitcalEvent> events) {
		if (_eventChangeListeners == null) return;
		
		EventChangeEvent e = null;
		for (EventChangeListener listener : _eventChangeListeners) {
			if (e == null) {
				e = new EventChangeEvent(this, EventChangeEvent.REMOVE, events);
			}
			listener.allEventsInCalendarRemoved(e);
		}
	}
	
	/**
	 * Becomes true as soon as initEventArray is called, before loading finishes; completion is
	 * signalled by the initialized callback.
	 */
	public boolean eventLoaded() {
		return _eventLoaded;
	}
	
	/**
	 * Each stage is a separate posted UI operation: EventAlarmInitializer, then
	 * EventArrayInitializer, then DateInfoArrayInitializer batches, then
	 * fireCalendarManagerInitialized.
	 */
	public void initEventArray(boolean resetAlarms) {
		_eventLoaded = true;
		TwitcalMain.postUIOperation(new EventAlarmInitializer(resetAlarms));
	}
	
	/**
	 * Start-date caches on every event are cleared and the day index is dropped, so the next
	 * dateInfoArray call rebuilds both; listeners are told through initialized to read again.
	 */
	public void refreshDateInfoArray() {
		for (TwitcalEvent event : _events) {
			event.clearStartDateArray();
		}
		if (_dateInfos != null) {
			_dateInfos = null;
		}
		fireCalendarManagerInitialized();
	}
	
	/**
	 * Stores and possibly schedules alarms for the nearest upcoming occurrence of a recurring
	 * event, unless the event already has any alarm rows, scheduled or waiting.
	 */
	public void setAlarmsForRecurrentEvent(TwitcalEvent event) {
		if (_databaseHelper.hasAlarmsForEvent(event)) {
			return;
		}
		// Horizon is the later of the nearest scheduled alarm and today plus 14 days; for example,
		// with none scheduled and today at midnight T, the limit is T + 1,209,600,000 ms.
		long date = Math.max(_nearestAlarmScheduledDate, _today + (ALARM_LIMIT_DATE * (24 * 60 * 60 * 1000L)));
		for (long start_date: event.startDateArray()) {
			if (start_date < _today) {
				continue;
			}
			// The first occurrence on or after today that produces alarms wins: its alarms are
			// stored, scheduled only if that occurrence starts within the horizon, and the loop
			// stops; an occurrence 20 days out is stored with reqid 0 and scheduled by a later
			// refreshEventAlarms.
			List<AlarmInfo> alarms = event.localNotificationsOnStartDate(start_date);
			if (alarms != null && alarms.size() > 0) {
				_databaseHelper.addAlarms(alarms);
				if (start_date <= date) {
					setAlarms(alarms);
				}
				break;
			}
		}
	}
	
	/**
	 * Replaces _events with every stored event, ordered by dtstart, and restarts the day index at
	 * batch 0.
	 */
	private class EventArrayInitializer implements Runnable {
		public void run() {
			List<TwitcalEvent> events = _databaseHelper.fetchEventsForCalendar(null, _calendars);
			_events.clear();
			_events.addAll(events);
            // The index is cleared in place rather than set to null, so that the batches below
            // fill the live list and keep _dateInfoDict in step.
            _dateInfos.clear();
            TwitcalMain.postUIOperation(new DateInfoArrayInitializer(0));
		}
	}
	
	/**
	 * Indexes at most 200 events per run and reposts itself for the rest, so the UI queue is not
	 * held by one long pass.
	 */
	private class DateInfoArrayInitializer implements Runnable {
		private int _startIndex;
		
		DateInfoArrayInitializer(int startIndex) {
			_startIndex = startIndex;
		}
		
		public void run() {
			int start_index = _startIndex;
			// For example, with 450 events the runs cover indices 0 to 199, 200 to 399 and 400 to
			// 449; only the last run fires initialized.
			final int DEFAULT_ITEM_COUNT = 200;
			int end_index = start_index + DEFAULT_ITEM_COUNT;
			int count = _events.size();
			if (end_index < count) {
				count = end_index;
			} else {
				end_index = count;
			}
			for (int i = start_index; i < count; ++i) {
				TwitcalEvent event = _events.get(i);
				// Recurring events with alarms get their next occurrence's alarms here; indexing
				// itself is done with setAlarm false.
				if (event.alarms() != null && event.isRecurrent()) {
					setAlarmsForRecurrentEvent(event);
				}
				addEventToDateInfoArray(event, _dateInfos, false);
			}
			if (end_index < _events.size()) {
				TwitcalMain.postUIOperation(new DateInfoArrayInitializer(end_index));
			} else {
				fireCalendarManagerInitialized();
			}
		}
	}
	
	/**
	 * Inserts every occurrence of event into the date-sorted list, creating or extending a
	 * DateInfo per day and covering every extra day of multi-day events; with setAlarm and the
	 * live list it also stores and schedules alarms.
	 */
	private void addEventToDateInfoArray(TwitcalEvent event, List<DateInfo> dateInfoArray, boolean setAlarm) {
		List<Long> datesToAdd = event.startDateArray();
		for (Long l : datesToAdd) {
			long date = l;
			// DateInfo entries are ordered by date, so a binary search finds either the existing
			// day or, as -(insertion point) - 1, where a new day belongs.
			int idx = Collections.binarySearch(dateInfoArray, DateInfo.getDateInfoForSearch(date));
			if (idx >= 0) {
				dateInfoArray.get(idx).addEvent(event, date);
			} else {
				idx = -idx - 1;
				DateInfo date_info = new DateInfo(date, event, date);
				dateInfoArray.add(idx, date_info);
				// Only the live index is mirrored into _dateInfoDict; search result lists are not.
				if (dateInfoArray == _dateInfos) {
					_dateInfoDict.put(date, date_info);
				}
			}
			// Continuation days are built with Calendar.add rather than by adding 24 hours, so
			// they stay on midnight across daylight-saving changes; each new DateInfo also keeps
			// the occurrence start date.
			int dayCount = event.eventDayCount();
			if (dayCount > 1) {
				Calendar calendar = CalendarProfile.calendar();
				int h = 1;
				// merge the following days into the entries after the start date
	        	for (int i = idx + 1; i < dateInfoArray.size(); ++i) {
		        	// Walks forward from the start entry, comparing each continuation day with the
		        	// current entry: earlier inserts a new entry before it, equal adds to it,
		        	// later moves to the next entry. For example, with [3rd, 5th, 9th] and a 3-day
		        	// event on the 3rd: the 4th is inserted, the 5th is joined, giving [3rd, 4th,
		        	// 5th, 9th].
		        	DateInfo date_info = dateInfoArray.get(i);
		        	while (h < dayCount) {
		        		calendar.setTimeInMillis(date);
		        		calendar.add(Calendar.DATE, h);
		            	long nextDate = calendar.getTimeInMillis();
		            	// A negative gap means the day is missing before the current entry; i is
		            	// advanced so that it still points at the same entry after the insert.
		            	long dI = nextDate - date_info.date();
		            	if (dI < 0) {
		            		DateInfo new_info = new DateInfo(nextDate, event, date);
		            		dateInfoArray.add(i, new_info);
		            		++i;
		            		if (dateInfoArray == _dateInfos) {
		            			_dateInfoDict.put(nextDate, new_info);
		            		}
		            		++h;
		            		continue;
		            	}
		            	if (dI == 0) {
		            		date_info.addEvent(event, date);
		            		++h;
		            	}
		            	break;
		        	}
		        	if (h >= dayCount) {
		        		break;
		        	}
		        }
	        	// the remaining days go after the last entry
	        	for (; h < dayCount; ++h) {
	        		// Days beyond the last existing entry are appended in order, which keeps the
	        		// list sorted.
	        		calendar.setTimeInMillis(date);
	        		calendar.add(Calendar.DATE, h);
	            	long nextDate = calendar.getTimeInMillis();
	            	DateInfo new_info = new DateInfo(nextDate, event, date);
	            	dateInfoArray.add(new_info);
	            	if (dateInfoArray == _dateInfos) {
	            		_dateInfoDict.put(nextDate, new_info);
	            	}
	        	}
        	}
    	}
		// Same horizon logic as setAlarmsForRecurrentEvent but without the existing-rows check,
		// because callers have just deleted the event's alarm rows through
		// removeEventFromDateInfoArray; only the nearest upcoming occurrence with alarms gets
		// rows.
		if (dateInfoArray == _dateInfos && event.alarms() != null && datesToAdd.size() > 0 && setAlarm) {
			long date = Math.max(_nearestAlarmScheduledDate, _today + (ALARM_LIMIT_DATE * (24 * 60 * 60 * 1000L)));
			for (long start_date : datesToAdd) {
				if (start_date < _today) {
					continue;
				}
				List<AlarmInfo> alarms = event.localNotificationsOnStartDate(start_date);
				if (alarms != null && alarms.size() > 0) {
					_databaseHelper.addAlarms(alarms);
					if (start_date <= date) {
						setAlarms(alarms);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Fills a list of upcoming days for one event, limited to maxCount day positions and to starts
	 * before endDate, and reports whether any occurrence was added; it relies on startDateArray
	 * being ascending.
	 */
	private static boolean addUpcomingEventToDateInfoArray(TwitcalEvent event, List<DateInfo> dateInfoArray, long today, int maxCount, long endDate) {
		Calendar calendar = null;
		boolean found = false;
		for (long date : event.startDateArray()) {
			// Occurrences are ascending, so the first one at or beyond endDate ends the scan.
			if (date >= endDate) break;
			long info_date = date;
			// A past single-day occurrence is skipped; a past multi-day one is kept only if its
			// last day is today or later, and is then listed under today. For example, a 4-day
			// event that started two days ago ends tomorrow, so it shows on today.
			if (date < today) {
				int dayCount = event.eventDayCount();
				if (dayCount <= 1) {
					continue;
				}
				if (calendar == null) {
					calendar = CalendarProfile.calendar();
				}
				calendar.setTimeInMillis(date);
        		calendar.add(Calendar.DATE, dayCount - 1);
        		if (calendar.getTimeInMillis() < today) {
        			continue;
        		}
        		// an event that began before today and still lasts is shown on today
        		info_date = today;
			}
			int idx = Collections.binarySearch(dateInfoArray, DateInfo.getDateInfoForSearch(info_date));
			if (idx >= 0) {
				// Later occurrences sort at or after this position, so reaching maxCount ends the
				// scan for this event.
				if (idx >= maxCount) {
					break;
				}
				dateInfoArray.get(idx).addEvent(event, date);
			} else {
				idx = -idx - 1;
				if (idx >= maxCount) {
					break;
				}
				dateInfoArray.add(idx, new DateInfo(info_date, event, date));
			}
			found = true;
		}
		return found;
	}
	
	/**
	 * Removes every occurrence and continuation day of event from the live index and clears its
	 * alarms. It must run before the event's dates or recurrence change, because it locates
	 * entries through the event's current startDateArray.
	 */
	private void removeEventFromDateInfoArray(TwitcalEvent event) {
		// Only rows with a request id are registered with AlarmManager, so only those need
		// cancelling.
		int[] request_ids = _databaseHelper.fetchAllAlarmsInEvent(event);
		cancelAlarms(request_ids);
		// Entries are found through _dateInfoDict, and a day left with no events is removed from
		// both the list and the map.
		for (long date : event.startDateArray()) {
			DateInfo date_info = _dateInfoDict.get(date);
			if (date_info != null) {
				date_info.removeEvent(event);
			}
			if (date_info != null && date_info.eventCount() == 0) {
				_dateInfos.remove(date_info);
				_dateInfoDict.remove(date);
			}
			int dayCount = event.eventDayCount();
			if (dayCount > 1) {
				Calendar calendar = CalendarProfile.calendar();
	        	for (int h = 1; h < dayCount; ++h) {
	        		calendar.setTimeInMillis(date);
	        		calendar.add(Calendar.DATE, h);
	            	long nextDate = calendar.getTimeInMillis();
	            	date_info = _dateInfoDict.get(nextDate);
	            	if (date_info != null) {
						date_info.removeEvent(event);
					}
					if (date_info != null && date_info.eventCount() == 0) {
						_dateInfos.remove(date_info);
						_dateInfoDict.remove(nextDate);
					}
	        	}
        	}
    	}
		// Deletes every alarm row for the event, waiting or scheduled, so that re-adding the event
		// creates them afresh.
		if (event.alarms() != null) {
			_databaseHelper.removeAllAlarmsForEvent(event);
		}
	}
	
	/**
	 * First stage of the loading chain: refresh alarms, then post the event fetch.
	 */
	private class EventAlarmInitializer implements Runnable {
		private boolean _resetAlarms;
		
		EventAlarmInitializer(boolean resetAlarms) {
			_resetAlarms = resetAlarms;
		}
		
		public void run() {
			refreshEventAlarms(_resetAlarms);
			TwitcalMain.postUIOperation(new EventArrayInitializer());
		}
	}
	
	/**
	 * Drops alarm rows already past, optionally re-registers every scheduled row under its
	 * existing request code, then schedules waiting rows that now fall inside the horizon.
	 */
	public void refreshEventAlarms(boolean resetAlarms) {
		_databaseHelper.removeAlarmsBefore(System.currentTimeMillis());
		// FLAG_NO_CREATE returns an existing matching PendingIntent or null, so only alarms that
		// are still registered are cancelled before being set again with the same request code.
		if (resetAlarms) {
			List<AlarmInfo> scheduled_alarms = _databaseHelper.fetchScheduledAlarms();
			Intent intent = new Intent(_context, AlarmActivity.class);
			for (AlarmInfo alarm : scheduled_alarms) {
				if (alarm.requestId() == 0) continue;
				PendingIntent pending = PendingIntent.getActivity(_context, alarm.requestId(), intent, PendingIntent.FLAG_NO_CREATE);
				if (pending != null) {
					_alarmManager.cancel(pending);
					Log.d(TAG, "Cancel alarm: " + alarm);
				}
				alarm.setIntentExtras(intent);
				pending = PendingIntent.getActivity(_context, alarm.requestId(), intent, 0);
				_alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.fireDate(), pending);
				Log.d(TAG, "Reset alarm: " + alarm);
			}
		}
		// Waiting rows are those with reqid 0; setAlarm gives each a new request code.
		long date = Math.max(_nearestAlarmScheduledDate, _today + (ALARM_LIMIT_DATE * (24 * 60 * 60 * 1000L)));
		List<AlarmInfo> alarms = _databaseHelper.fetchWaitingAlarms(date);
		setAlarms(alarms);
	}

    /**
     * The first call, while _today is 0, only records the day; later calls act only when the day
     * actually changed, rebuilding the index lazily and rescheduling alarms before listeners hear
     * todayChanged.
     */
    public void updateToday() {
        long oldDate = _today;
        _today = CalendarProfile.today();
        _todayString = CalendarProfile.dayStringFromDate(_today);
        if (oldDate != 0) {
        	if (oldDate != _today) {
        		refreshDateInfoArray();
        		refreshEventAlarms(false);
                fireTodayChanged(oldDate, _today);
        	}
        }
    }
    			
	public long today() {
		return _today;
	}
	
	public String todayString() {
		return _todayString;
	}
	
	/**
	 * Returns a copy, so callers cannot reorder or change the managed list through it.
	 */
	public List<TwitcalCalendar> calendarArray() {
		return new ArrayList<TwitcalCalendar>(_calendars);
	}

	public List<TwitcalCalendar> containableCalendars() {
		List<TwitcalCalendar> out = new ArrayList<TwitcalCalendar>(_calendars.size());
		for (TwitcalCalendar calendar : _calendars) {
			if (isContainableCalendar(calendar)) {
				out.add(calendar);
			}
		}
		return out;
	}

	/**
	 * Writable calendars only; read-only calendars cannot receive new events.
	 */
	public boolean isContainableCalendar(TwitcalCalendar calendar) {
		return calendar != null && !calendar.readOnly();
	}

    /**
     * Reuses a calendar whose title equals the localized Private string, or creates one.
     */
    public TwitcalCalendar initialCalendar() {
        String title = _context.getResources().getString(R.string.Private);
        TwitcalCalendar calendar = calendarByTitle(title);
        if (calendar != null) {
            return calendar;
        } else {
            return calendarWithTitle(title);
        }
    }
	
	public TwitcalCalendar calendarWithTitle(String title) {
        return calendarWithTitle(title, ColorManager.defaultColorManager().nextColor());
    }

	/**
	 * A new calendar gets a random UUID and the next position as its index; it is added to memory
	 * first, then inserted in the database.
	 */
	public TwitcalCalendar calendarWithTitle(String title, int color) {
		TwitcalCalendar calendar = new TwitcalCalendar();
		calendar.setTitle(title);
		calendar.setColor(color);
		calendar.setUid(stringForUuid());
		calendar.setDtstamp(System.currentTimeMillis());
		calendar.setIndex(calendarCount());
		_calendars.add(calendar);
		_databaseHelper.addCalendar(calendar);
		return calendar;
	}
	
	public int calendarCount() {
		return _calendars.size();
	}
	
	/**
	 * Indices at or past the end return null; negative indices are not checked.
	 */
	public TwitcalCalendar calendarAtIndex(int idx) {
		return (idx < _calendars.size() ? _calendars.get(idx) : null);
	}

	public TwitcalCalendar calendarByUid(String uid) {
		if (uid == null) return null;
		for (TwitcalCalendar calendar : _calendars) {
			if (calendar.uid().equals(uid)) {
				return calendar;
			}
		}
		return null;
	}

	public TwitcalCalendar calendarByTitle(String title) {
		if (title == null) return null;
		for (TwitcalCalendar calendar : _calendars) {
			if (calendar.title().equals(title)) {
				return calendar;
			}
		}
		return null;
	}
	
	/**
	 * The comparison runs from syncId, so calendars without a sync id are simply skipped.
	 */
	public TwitcalCalendar calendarBySyncId(String syncId) {
		if (syncId == null) return null;
		for (TwitcalCalendar calendar : _calendars) {
			if (syncId.equals(calendar.syncId())) {
				return calendar;
			}
		}
		return null;
	}
	
    /**
     * An id of 0 is treated as no id and matches nothing.
     */
    public TwitcalCalendar calendarByAndroidId(long id) {
        if (id == 0) return null;
        for (TwitcalCalendar calendar : _calendars) {
            if (id == calendar.androidId()) {
                return calendar;
            }
        }
        return null;
    }
	
	/**
	 * Returns the live list; setSelectedCalendar is the path that notifies listeners.
	 */
	public List<TwitcalCalendar> selectedCalendars() {
		return _selectedCalendars;
	}
	
	/**
	 * List.equals is order-sensitive, so the same calendars in a new order count as a change; the
	 * contents are copied, not the list object.
	 */
	public void setSelectedCalendar(List<TwitcalCalendar> calendars) {
		if (!_selectedCalendars.equals(calendars)) {
			_selectedCalendars.clear();
			_selectedCalendars.addAll(calendars);
			fireCalendarChanged();
		}
	}
	
	/**
	 * Prefers the first writable selected calendar, then the first writable calendar overall; null
	 * only when every calendar is read-only.
	 */
	public TwitcalCalendar currentCalendar() {
		for (TwitcalCalendar calendar : _selectedCalendars) {
			if (isContainableCalendar(calendar)) {
				return calendar;
			}
		}
		for (TwitcalCalendar calendar : _calendars) {
			if (isContainableCalendar(calendar)) {
				return calendar;
			}
		}
		return null;
	}
	
	public int indexOfCalendar(TwitcalCalendar calendar) {
		if (calendar == null) return -1;
		return _calendars.indexOf(calendar);
	}
	
	/**
	 * Removes a calendar with its events and alarms from the database, memory and the day index,
	 * then notifies with the removed events.
	 */
	public void removeCalendar(TwitcalCalendar calendar, boolean withSyncCalendar) {
		if (calendar == null) return;
		// Events are fetched before the delete so that the notification can carry them.
		List<TwitcalEvent> events = _databaseHelper.fetchEventsForCalendar(calendar, _calendars);
		int[] request_ids = _databaseHelper.fetchAllAlarmsInCalendar(calendar);
		// Request codes come from alarm rows, so alarms must be cancelled before the transaction
		// deletes those rows.
		cancelAlarms(request_ids);
		_databaseHelper.removeCalendarWithEvents(calendar);
		_selectedCalendars.remove(calendar);
		_calendars.remove(calendar);
		// After a removal i is stepped back so that the element which slid into this slot is
		// examined next.
		for (int i = 0; i < _events.size(); ++i) {
            TwitcalEvent event = _events.get(i);
            if (event.calendar() == calendar) {
                _events.remove(event);
                --i;
            }
        }
        refreshDateInfoArray();
		fireCalendarRemoved(calendar, events, withSyncCalendar);
	}
	
	/**
	 * Same sequence as removeCalendar, but the calendar row and its selection are kept.
	 */
	public void removeAllEventsFromCalendar(TwitcalCalendar calendar) {
		List<TwitcalEvent> events = _databaseHelper.fetchEventsForCalendar(calendar, _calendars);
		int[] request_ids = _databaseHelper.fetchAllAlarmsInCalendar(calendar);
		cancelAlarms(request_ids);
		_databaseHelper.removeAllEventsInCalendar(calendar);
		for (int i = 0; i < _events.size(); ++i) {
            TwitcalEvent event = _events.get(i);
            if (event.calendar() == calendar) {
                _events.remove(event);
                --i;
            }
        }
        refreshDateInfoArray();
        fireAllEventsInCalendarRemoved(events);
	}
	
	/**
	 * Moves one calendar in the ordered list, renumbers the indices, writes only the calendars
	 * whose index changed and keeps the selection in the new order.
	 */
	public void moveCalendarFromIndex(int idx, int newIdx) {
        TwitcalCalendar calendar = _calendars.get(idx);
        List<TwitcalCalendar> changedCalendars = new ArrayList<TwitcalCalendar>();
        if (calendar != null) {
            _calendars.remove(idx);
            _calendars.add(newIdx, calendar);
            // For example, [A0, B1, C2, D3] moved from 0 to 2 gives [B, C, A, D]; B, C and A get
            // new indices while D keeps 3 and is not written.
            for (int i = 0; i < _calendars.size(); ++i) {
                TwitcalCalendar each_calendar = _calendars.get(i);
                if (each_calendar.index() != i) {
                	each_calendar.setIndex(i);
                    changedCalendars.add(each_calendar);
                }
            }
            // The selection is resorted by the new indices so that it follows display order.
            Collections.sort(_selectedCalendars, new Comparator<TwitcalCalendar>() {
                public int compare(TwitcalCalendar a, TwitcalCalendar b) {
                    return a.index() - b.index();
                }
            });
            _databaseHelper.updateCalendarIndices(changedCalendars);
            fireCalendarUpdated(calendar, null, null);
        }
    }

	/**
	 * Editor values for a calendar: title and recipients are present only when known, and color is
	 * always set, a fresh color when there is no calendar.
	 */
	public Map<String, Object> newCalendarDict(TwitcalCalendar calendar) {
		Map<String, Object> values = new HashMap<String, Object>(4);
		String title = (calendar == null ? null : calendar.title());
		int color = (calendar == null ? ColorManager.defaultColorManager().nextColor() : calendar.color());
		List<String> recipients = (calendar == null ? null : calendar.recipients());
		if (title != null) {
			values.put("title", title);
		}
		values.put("color", color);
		if (recipients != null) {
			values.put("recipients", recipients);
		}
		return values;
	}
	
	/**
	 * A missing title becomes the localized NewCalendar string; an empty recipient list is stored
	 * as null; old values are null for a new calendar, which lets listeners tell creation from an
	 * edit.
	 */
	@SuppressWarnings("unchecked")
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar, Map<String, Object> values) {
		String title = (String)values.get("title");
		Integer color = (Integer)values.get("color");
		List<String> recipients = (List<String>)values.get("recipients");
		if (title == null) {
			title = _context.getResources().getString(R.string.NewCalendar); 
		}
		Map<String, Object> oldValues = null;
		TwitcalCalendar newCalendar;
		// calendarWithTitle already inserts the row, so the updateCalendar below writes the
		// recipients and other fields onto it.
		if (calendar == null) {
			newCalendar = calendarWithTitle(title, color);
			newCalendar.setRecipients(recipients == null || recipients.size() == 0 ? null : recipients);
		} else {
			oldValues = new HashMap<String, Object>(3);
			oldValues.put("title", calendar.title());
			oldValues.put("color", calendar.color());
			oldValues.put("recipients", calendar.recipients());
			calendar.setTitle(title);
			calendar.setColor(color);
			calendar.setRecipients(recipients == null || recipients.size() == 0 ? null : recipients);
			newCalendar = calendar;
		}
		_databaseHelper.updateCalendar(newCalendar);
		fireCalendarUpdated(newCalendar, oldValues, values);
		return newCalendar;
	}
	
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar, List<String> recipients) {
		Map<String, Object> oldValues = new HashMap<String, Object>(1);
		Map<String, Object> newValues = new HashMap<String, Object>(1);
		oldValues.put("recipients", calendar.recipients());
		newValues.put("recipients", recipients);
		calendar.setRecipients(recipients == null || recipients.size() == 0 ? null : recipients);
		_databaseHelper.updateCalendar(calendar);
		fireCalendarUpdated(calendar, oldValues, newValues);
		return calendar;
	}
	
	/**
	 * Returns without a write or an event when nothing changed; otherwise only the changed keys go
	 * into the maps, so a color-only change gives {color: old} and {color: new}.
	 */
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar, String title, int color) {
		if (calendar.title().equals(title) && calendar.color() == color) {
			return calendar;
		}
		Map<String, Object> oldValues = new HashMap<String, Object>(1);
		Map<String, Object> newValues = new HashMap<String, Object>(1);
		if (!calendar.title().equals(title)) {
			oldValues.put("title", calendar.title());
			newValues.put("title", title);
		}
		if (calendar.color() != color) {
			oldValues.put("color", calendar.color());
			newValues.put("color", color);
		}
		calendar.setTitle(title);
		calendar.setColor(color);
		_databaseHelper.updateCalendar(calendar);
		fireCalendarUpdated(calendar, oldValues, newValues);
		return calendar;
	}
	
	/**
	 * Persists fields the caller has already changed on the object and fires with empty maps.
	 */
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar) {
		Map<String, Object> oldValues = new HashMap<String, Object>();
		Map<String, Object> newValues = new HashMap<String, Object>();
		_databaseHelper.updateCalendar(calendar);
		fireCalendarUpdated(calendar, oldValues, newValues);
		return calendar;
	}
	
	public long selectedDate() {
		return _selectedDate;
	}
	
	/**
	 * 0 stands for today; listeners are notified only when the date really changes.
	 */
	public void setSelectedDate(long date) {
		if (date == 0) date = _today;
		if (_selectedDate != date) {
			long oldDate = _selectedDate;
			_selectedDate = date;
			fireDateChanged(oldDate, date);
		}
	}
	
	/**
	 * Builds editor values: for a new event, a one-hour or all-day span from startDate and hour in
	 * the current calendar; for an existing one, its fields, with a recurring event's times taken
	 * from the chosen occurrence.
	 */
	public Map<String, Object> eventDictWithEvent(TwitcalEvent event, long startDate, int hour) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (event == null) {
			long dtstart, dtend;
			// For example, startDate on the 5th with hour 14 gives 14:00 to 15:00 on the 5th.
			if (hour >= 0) {
				Calendar calendar = CalendarProfile.calendar();
				calendar.setTimeInMillis(startDate);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				dtstart = calendar.getTimeInMillis();
				dtend = dtstart + (3600 * 1000L);
			} else if (hour == START_HOUR_FOR_ALLDAY) {
				// An all-day span runs from startDate to CalendarProfile.nextDate of it.
				dtstart = startDate;
				dtend = CalendarProfile.nextDate(dtstart);
			} else {
				dtstart = CalendarProfile.nextHourlyAdjustedDate(startDate);
				dtend = dtstart + (3600 * 1000L);
			}
			values.put("dtstart", Long.valueOf(dtstart));
			values.put("dtend", Long.valueOf(dtend));
			values.put("allday", Boolean.valueOf(hour == START_HOUR_FOR_ALLDAY));
			values.put("calendar", currentCalendar().uid());
			return values;
		}
		// Here "calendar" holds the calendar uid, which updateEvent looks up again.
		values.put("dtstart", Long.valueOf(event.dtstart()));
		values.put("dtend", Long.valueOf(event.dtend()));
		values.put("allday", Boolean.valueOf(event.allday()));
		values.put("calendar", event.calendar().uid());
		String text = event.summary();
		if (text != null && text.length() != 0) {
			values.put("summary", text);
		}
		text = event.location();
		if (text != null && text.length() != 0) {
			values.put("location", text);
		}
		// The rule is cloned so that editing the values cannot alter the event. With a start date,
		// dtstart and dtend are replaced by that occurrence's times and start_date is kept for
		// eventSaveOptionsFor and updateEvent.
		if (event.isRecurrent()) {
			values.put("recurrence_rule", event.recurrenceRule().clone());
			if (startDate != 0) {
				values.put("start_date", Long.valueOf(startDate));
				long[] times = event.getTimeForStart(startDate);
				values.put("dtstart", Long.valueOf(times[0]));
				values.put("dtend", Long.valueOf(times[1]));
			}
		}
		List<Integer> alarms = event.alarms();
		if (alarms != null && alarms.size() > 0) {
			values.put("alarms", alarms);
		}
		text = event.desc();
		if (text != null && text.length() != 0) {
			values.put("desc", text);
		}
		// Always present, even when null, which updateEvent reads as no image when no bitmap is
		// supplied.
		values.put("image_type", event.imageType());
		return values;
	}
	
	/**
	 * Builds event values from free text: date and time results are combined into a start and an
	 * end, the first address or location becomes the location, and whatever is missing is filled
	 * with defaults.
	 */
	public Map<String, Object> eventDictWithContent(String text) {
		Calendar calendar = CalendarProfile.calendar();
		long from_date = 0;
		long to_date = 0;
		int from_date_flags = 0;
		int to_date_flags = 0;
		String location = null;
		boolean datas_complete = false;
		// result types: 1 date, 2 time, 4 address, 8 location
		for (DataDetector.Result result : DataDetector.parse(text, 13)) {
			// Per the bit values above, (type & 3) != 0 selects date or time results; once
			// datas_complete is set, later date and time results are ignored.
			int type = result.type;
			// Flags record which parts each end already has: bit 1 for the day and bit 2 for the
			// time of day.
			if ((type & 3) != 0 && !datas_complete) {
				long date = ((DataDetector.DateResult)result).date;
				int duration = ((DataDetector.DateResult)result).duration;
				// With both ends known, a result supplying the part the end still lacks is merged
				// into the end date, and the result set is then considered complete either way.
				if (from_date != 0) {
					if (to_date != 0) {
						// The calendar fields take year, month and day from whichever value is the
						// date result, keeping the other value's time of day.
						if ((to_date_flags & type) == 0) {
							// The day comes from the date result and the time of day from the
							// other.
							calendar.setTimeInMillis((type & 1) != 0 ? date : to_date);
							int year = calendar.get(Calendar.YEAR);
							int month = calendar.get(Calendar.MONTH);
							int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
							calendar.setTimeInMillis((type & 1) != 0 ? to_date : date);
							calendar.set(year, month, day_of_month);
							to_date = calendar.getTimeInMillis();
							to_date_flags |= type;
						}
						datas_complete = true;
					} else if ((from_date_flags & type) == 0) {
						// The start lacks this part, so the two are merged: a date result donates
						// its day to the start's time, a time result receives the start's day. For
						// example, a date-only June 5 followed by a time-only 15:00 gives June 5
						// 15:00 with flags 3.
						if ((type & 1) != 0) {
							calendar.setTimeInMillis(date);
							int year = calendar.get(Calendar.YEAR);
							int month = calendar.get(Calendar.MONTH);
							int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
							calendar.setTimeInMillis(from_date);
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day_of_month);
						} else {
							calendar.setTimeInMillis(from_date);
							int year = calendar.get(Calendar.YEAR);
							int month = calendar.get(Calendar.MONTH);
							int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
							calendar.setTimeInMillis(date);
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, day_of_month);
						}
						from_date = calendar.getTimeInMillis();
						from_date_flags |= type;
						// A result with a duration also fixes the end, as start plus duration.
						if (duration > 0) {
							to_date = from_date + duration;
							to_date_flags = from_date_flags | type;
						}
					} else if (duration <= 0) {
						// The start already has this part: a non-time result not later than the
						// start ends the date search if it carries a day; otherwise this result
						// becomes the end.
						if (from_date >= date && type != 2) {
							if ((type & 1) != 0) {
								datas_complete = true;
							}
						} else {
							to_date = date;
							to_date_flags = type;
						}
					} else if (duration > 0) {
						// A later result with its own duration replaces both ends.
						to_date = date + duration;
						from_date = date;
						from_date_flags = type;
						to_date_flags = from_date_flags;
					}
				} else if (duration > 0) {
					// The first date or time result: with a duration it sets both ends, otherwise
					// only the start.
					to_date = date + duration;
					from_date = date;
					from_date_flags = type;
					to_date_flags = from_date_flags;
				} else {
					// The first date or time result without a duration sets only the start.
					from_date = date;
					from_date_flags = type;
				}
			} else if (type == 4) {
				// Only the first address or location found is kept.
				if (location == null) {
					location = ((DataDetector.AddressResult)result).address;
				}
			} else if (type == 8) {
				if (location == null) {
					location = ((DataDetector.LocationResult)result).location;
				}
			}
		}
		// Defaults: no start gives the next hourly adjusted time with flags 3; a date-only start
		// ends on the next date, any other start one hour later.
		if (from_date == 0 || to_date == 0) {
			if (from_date == 0) {
				from_date = CalendarProfile.nextHourlyAdjustedDate(0);
				from_date_flags = 3;
			}
			if (to_date == 0) {
				if (from_date_flags == 1) {
					to_date = CalendarProfile.nextDate(from_date);
				} else {
					to_date = from_date + (3600 * 1000L);
				}
				to_date_flags = from_date_flags;
			}
		}
		// An end without a day borrows it from the end that has one, the start first, or from
		// today. For example, "3pm to 5pm" with both results time-only puts both on today.
		if ((from_date_flags & 1) == 0 || (to_date_flags & 1) == 0) {
			calendar.setTimeInMillis((from_date_flags & 1) != 0 ? from_date : ((to_date_flags & 1) != 0 ? to_date : _today));
			int when_year = calendar.get(Calendar.YEAR);
			int when_month = calendar.get(Calendar.MONTH);
			int when_day = calendar.get(Calendar.DAY_OF_MONTH);
			if ((from_date_flags & 1) == 0) {
				calendar.setTimeInMillis(from_date);
				calendar.set(Calendar.YEAR, when_year);
				calendar.set(Calendar.MONTH, when_month);
				calendar.set(Calendar.DAY_OF_MONTH, when_day);
				from_date = calendar.getTimeInMillis();
			}
			if ((to_date_flags & 1) == 0) {
				calendar.setTimeInMillis(to_date);
				calendar.set(Calendar.YEAR, when_year);
				calendar.set(Calendar.MONTH, when_month);
				calendar.set(Calendar.DAY_OF_MONTH, when_day);
				to_date = calendar.getTimeInMillis();
			}
		}
		// All-day only when neither end carries a time of day.
		boolean allday = ((from_date_flags | to_date_flags) & 2) != 0 ? false : true;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("calendar", currentCalendar());
		values.put("desc", text);
		values.put("dtstart", Long.valueOf(from_date));
		values.put("dtend", Long.valueOf(to_date));
		values.put("allday", Boolean.valueOf(allday));
		if (location != null) {
			values.put("location", location);
		}
		return values;
	}
	
	/**
	 * A new event gets a random UUID and the current stamp and is appended to _events immediately;
	 * the database write happens later in the caller.
	 */
	private TwitcalEvent eventWithCalendar(TwitcalCalendar calendar) {
		TwitcalEvent event = new TwitcalEvent();
		event.setCalendar(calendar);
		event.setUid(stringForUuid());
		event.setDtstamp(System.currentTimeMillis());
		_events.add(event);
		return event;
	}
	
	/**
	 * Null and an empty collection count as equal in either order; otherwise a null-safe equals.
	 * For example, (null, []) gives false and ("a", null) gives true.
	 */
	private static boolean differs(Object a, Object b) {
		if (a == null && b instanceof Collection<?>) {
			Collection<?> bCollection = (Collection<?>)b;
			if (bCollection.size() == 0) {
				return false;
			}
		}
		if (b == null && a instanceof Collection<?>) {
			Collection<?> aCollection = (Collection<?>)a;
			if (aCollection.size() == 0) {
				return false;
			}
		}
		return (a != b && (a == null || !a.equals(b)));
	}
	
	/**
	 * Decides which save choices to offer for an edit of a recurring event: 0 when none is needed,
	 * 3 for both, or a single choice.
	 */
	public int eventSaveOptionsFor(TwitcalEvent event, Map<String, Object> values) {
		if (event == null) {
			return 0;
		}
		RecurrenceRule rule  = event.recurrenceRule();
		if (rule == null || !rule.isRecurrent()) {
			return 0;
		}
		// Editing the last occurrence leaves only EventSaveOptionOnlyThis, since nothing lies
		// after it.
		int options = 3;
		Long start_date = (Long)values.get("start_date");
		List<Long> start_dates = event.startDateArray();
		if (start_date != null && start_date.equals(start_dates.get(start_dates.size() - 1))) {
			options = EventSaveOptionOnlyThis;
		}
		// Any content or time difference returns the prepared options.
		if (differs(event.summary(), values.get("summary"))) {
			return options;
		}
		if (differs(event.location(), values.get("location"))) {
			return options;
		}
		if (event.allday() !=  (Boolean)values.get("allday")) {
			return options;
		}
		if (differs(event.alarms(), values.get("alarms"))) {
			return options;
		}
		if (differs(event.desc(), values.get("desc"))) {
			return options;
		}
		if (differs(event.imageType(), values.get("image_type"))) {
			return options;
		}
		// With a chosen occurrence the edited times are compared with that occurrence's times,
		// otherwise with the series' own times.
		if (start_date != null) {
			long[] time = event.getTimeForStart(start_date);
			if (time[0] != (Long)values.get("dtstart")) {
				return options;
			}
			if (time[1] != (Long)values.get("dtend")) {
				return options;
			}
		} else {
			if (event.dtstart() != (Long)values.get("dtstart")) {
				return options;
			}
			if (event.dtend() != (Long)values.get("dtend")) {
				return options;
			}
		}
		// When only the recurrence rule differs, the change applies from the chosen occurrence on;
		// identical values give 0.
		if (!rule.equals(values.get("recurrence_rule"))) {
			return EventSaveOptionAllFuture;
		}
		return 0;
	}
	
	/**
	 * Creates or edits an event from editor values. With saveOptions, a recurring series may be
	 * split (all future) or given a standalone exception (only this), and both the series and the
	 * new event are written and announced.
	 */
	@SuppressWarnings("unchecked")
	public TwitcalEvent updateEvent(TwitcalEvent event, Map<String, Object> values, int saveOptions) {
		// A missing or unknown calendar uid returns the event unchanged, with no write and no
		// notification.
		String calendarUid = (String)values.get("calendar");
		if (calendarUid == null) {
			return event;
		}
		TwitcalCalendar calendar = calendarByUid(calendarUid);
		if (calendar == null) {
			return event;
		}
        // oldCalendar is non-null only when the event actually moves to another calendar.
        TwitcalCalendar oldCalendar = (event != null ? event.calendar() : null);
		if (calendar == oldCalendar) {
			oldCalendar = null;
		}
		// Any of these conditions marks the event as linked to outside data; for in-place edits it
		// decides whether the change is flagged for upload.
		boolean outbound_sync = (
			calendar.recipientCount() > 0 ||
			(event != null && event.recipientCount() > 0) ||
			(event != null && event.lastTwittered() != 0) ||
			calendar.isOutboundSyncEnabled() ||
			(oldCalendar != null && oldCalendar.isOutboundSyncEnabled()) ||
			(event != null && event.ennoteId() != null && event.ennoteId().length() > 0 && event.lastSaved() != 0) ||
			(event != null && event.fbId() != null && event.fbId().length() > 0 && !calendar.isFacebookCalendar())
		);
		TwitcalEvent newEvent = null;
        TwitcalEvent archivedEvent = null;
		// 生成新event或者从原event里变更
		if (event == null) {
			// A new event is created in memory here and written near the end of the method.
			newEvent = eventWithCalendar(calendar);
		} else {
			// The snapshot is taken and the event removed from the index before any field changes,
			// as removeEventFromDateInfoArray requires.
			archivedEvent = (TwitcalEvent)event.clone();
			removeEventFromDateInfoArray(event);
			// With no save option on a recurring event the edit applies to the whole series, so
			// occurrence times from the editor are mapped back onto the series dates.
			if (saveOptions == 0) {
				// 对重复事件一定要改“全部”
				if (event.isRecurrent()) {
					// CalendarProfile.dateTime combines the series' startDate with the edited
					// start; an edited end is either the edited duration end − start added to the
					// series' dtstart as it stood before this update, or combined with the series'
					// endDate.
					Long start = (Long)values.get("dtstart");
					if (start != null) {
						values.put("dtstart", CalendarProfile.dateTime(event.startDate(), start));
					} else {
						values.put("dtstart", event.dtstart());
					}
					Long end = (Long)values.get("dtend");
					if (end != null) {
						if (start != null) {
							values.put("dtend", event.dtstart() + (end - start));
						} else {
							values.put("dtend", CalendarProfile.dateTime(event.endDate(), end));
						}
					} else {
						values.put("dtend", event.dtend());
					}
				}
			} else {
				// saveOptions不为零表示事件是重复的，且需要to future或者单独修改
				long start_date = (Long)values.get("start_date");
				// start_date must be present in values whenever saveOptions is nonzero.
				List<Long> start_dates = event.startDateArray();
				// Splitting at any occurrence after the first creates a new event for the future
				// part and ends the old series one second (1000 ms) before that occurrence; at the
				// first occurrence the whole series is edited in place.
				if (saveOptions == EventSaveOptionAllFuture) {
					if (start_date != start_dates.get(0)) {
						newEvent = eventWithCalendar(calendar);
						newEvent.setRecipients(event.recipients());
						event.setUntil(start_date - 1000);
					}
				} else if (saveOptions == EventSaveOptionOnlyThis) {
					// A standalone exception: it drops the rule, links back through the series'
					// syncId and the occurrence's original start time, and the series excludes
					// that date.
					newEvent = eventWithCalendar(calendar);
					newEvent.setRecipients(event.recipients());
					values.remove("recurrence_rule");
					values.put("recur_event_id", event.syncId());
					values.put("org_start_time", event.startTimeForStartDate(start_date));
					event.addExDate(start_date);
				}
			}
		}
		// Becomes the needUpload flag of the final notification.
		boolean fire_event_changed = false;
		if (newEvent == null) {
			// 不需要重新生成事件（不“to future”），直接改原event
            archivedEvent = (TwitcalEvent)event.clone();
            // For an edit in place, only changes to synced fields or a calendar move set the flag,
            // and only for events linked to outside data.
            if (outbound_sync && (differs(event.summary(), values.get("summary")) ||
                differs(event.location(), values.get("location")) ||
                (values.containsKey("dtstart") && event.dtstart() != (Long)values.get("dtstart")) ||
                (values.containsKey("dtend") && event.dtend() != (Long)values.get("dtend")) ||
                (values.containsKey("allday") && event.allday() != (Boolean)values.get("allday")) ||
                differs(event.desc(), values.get("desc")) ||
                differs(event.imageType(), values.get("image_type")) ||
                (values.containsKey("recurrence_rule") && differs(event.recurrenceRule(), values.get("recurrence_rule"))) ||
                oldCalendar != null
            )) fire_event_changed = true;
			newEvent = event;
		} else {
			// After a split, the old series is re-indexed and saved; its own UPDATE is fired
			// unless this is an only-this exception, and clearing archivedEvent leaves the new
			// event's INSERT without a snapshot.
			if (event != null) {
				addEventToDateInfoArray(event, _dateInfos, true);
				_databaseHelper.updateEvent(event);
				if (!values.containsKey("recur_event_id")) {
					fireEventChanged(EventChangeEvent.UPDATE, event, archivedEvent, oldCalendar, true);
				}
	            archivedEvent = null;
			}
            fire_event_changed = true;
		}
		// 经过上面两阶段处理后，newEvent为最终事件，values为最终取值
		String summary = (String)values.get("summary"); 
		// A missing summary becomes the localized NewEvent string.
		if (summary == null) {
			newEvent.setSummary(_context.getResources().getString(R.string.NewEvent));
		} else {
			newEvent.setSummary(summary);
		}
		// Location, rule, alarms and description are set even when absent, so missing keys clear
		// them; times change only when present.
		newEvent.setLocation((String)values.get("location"));
		newEvent.setAllday((Boolean)values.get("allday"));
		Long date = (Long)values.get("dtstart");
		if (date != null) {
			newEvent.setDtstart(date);
		}
		date = (Long)values.get("dtend");
		if (date != null) {
			newEvent.setDtend(date);
		}
		newEvent.setRecurrenceRule((RecurrenceRule)values.get("recurrence_rule"));
		List<Integer> alarms = (List<Integer>)values.get("alarms");
		newEvent.setAlarms(alarms);
		String desc = (String)values.get("desc");
		newEvent.setDesc(desc);
		String recurringEventId = (String)values.get("recur_event_id");
		if (recurringEventId != null) {
			newEvent.setRecurringEventId(recurringEventId);
			newEvent.setOriginalStartTime((Long)values.get("org_start_time"));
		}
		Bitmap image = (Bitmap)values.get("image");
		// The bitmap is recycled right after use, so callers must not use it afterwards; with no
		// bitmap and no image_type the image is cleared.
		if (image != null) {
			newEvent.setImage(image);
			image.recycle();
		} else if (values.get("image_type") == null) {
			newEvent.setImage(null);
		}
		newEvent.setCalendar(calendar);
		newEvent.setDtstamp(System.currentTimeMillis());
		// ennote_id is only overwritten when supplied, never cleared.
		String ennote_id = (String)values.get("ennote_id");
		if (ennote_id != null) {
			newEvent.setEnnoteId(ennote_id);
		}
		// Identity decides between insert and update: a new or split event is inserted, an edited
		// one updated.
		if (newEvent != event) {
			_databaseHelper.addEvent(newEvent);
		} else {
			_databaseHelper.updateEvent(newEvent);
		}
		addEventToDateInfoArray(newEvent, _dateInfos, true);
		// The day index and alarms are rebuilt before listeners hear of the change.
		fireEventChanged(newEvent != event ? EventChangeEvent.INSERT : EventChangeEvent.UPDATE, newEvent, archivedEvent, oldCalendar, fire_event_changed);
		return newEvent;
	}
	
	/**
	 * Recycles the caller's bitmap after storing it and saves the event; the day index is not
	 * touched, because dates do not change.
	 */
	public void updateEvent(TwitcalEvent event, Bitmap image, String dataSource) {
		event.setImage(image);
		image.recycle();
		save(event);
		fireEventChanged(EventChangeEvent.UPDATE, event, null, dataSource, true);
	}
	
	/**
	 * Removes a whole event, everything from one occurrence on, or a single occurrence; it always
	 * returns true.
	 */
	public boolean removeEvent(TwitcalEvent event, long startDate, int saveOptions) {
		removeEventFromDateInfoArray(event);
        boolean fully_removed = true;
        TwitcalEvent archivedEvent = null;
		long start_time_to_cancel = 0;
		// Removal from the first occurrence on, or of the only remaining occurrence, becomes a
		// full removal.
		if (event.isRecurrent() && saveOptions != 0) {
			List<Long> startDates = event.startDateArray();
			int count = startDates.size();
			int idx = startDates.indexOf(startDate);
			fully_removed = false;
			// Ending the series one second before startDate keeps every earlier occurrence.
			if (saveOptions == EventSaveOptionAllFuture) { // all future
				if (idx != 0) {
					event.setUntil(startDate - 1000);
				} else {
					fully_removed = true;
				}
			} else if (saveOptions == EventSaveOptionOnlyThis) { // only this
				// The snapshot and the cancelled occurrence time travel with the UPDATE event so
				// that listeners can act on that one occurrence.
				if (count > 1) {
					archivedEvent = (TwitcalEvent)event.clone();
					event.addExDate(startDate);
					start_time_to_cancel = event.startTimeForStartDate(startDate);
				} else {
					fully_removed = true;
				}
			}
		}
		// A partial removal keeps the event, saves it and re-indexes its remaining occurrences
		// with alarms.
		if (!fully_removed) {
			_databaseHelper.updateEvent(event);
			addEventToDateInfoArray(event, _dateInfos, true);
		} else {
			// Removing a recurring series also removes exception events linked to it by
			// recurringEventId, through removeEvents, which sends its own REMOVE notification
			// first.
			if (event.isRecurrent() && event.syncId() != null) {
				ArrayList<TwitcalEvent> exceptional_events = new ArrayList<TwitcalEvent>();
				for (TwitcalEvent e : _events) {
					if (e.recurringEventId() != null && e.recurringEventId().equals(event.syncId())) {
						exceptional_events.add(e);
					}
				}
				if (exceptional_events.size() > 0) {
					removeEvents(exceptional_events, null);
				}
			}
			_databaseHelper.removeEvent(event);
			_events.remove(event);
			event.prepareForDeletion();
		}
		// REMOVE for a full removal, UPDATE when occurrences remain.
		fireEventChanged(fully_removed ? EventChangeEvent.REMOVE : EventChangeEvent.UPDATE, event, archivedEvent, start_time_to_cancel, true);
		return true;
	}
	
	/**
	 * Lazily rebuilds the live index from all events, with no search and no calendar filter.
	 */
	public List<DateInfo> dateInfoArray() {
		if (_dateInfos == null) {
			_dateInfos = dateInfoArrayBySearch(null);
			// dateInfoArrayBySearch fills a fresh list, so the map is not updated during the build
			// and is rebuilt here from the result.
			_dateInfoDict = new HashMap<Long, DateInfo>(_dateInfos.size());
			for (DateInfo date_info : _dateInfos) {
				_dateInfoDict.put(date_info.date(), date_info);
			}
		}
		return _dateInfos;
	}
	
	/**
	 * Keeps events whose summary, location or description contains search as a case-sensitive
	 * substring.
	 */
	private List<TwitcalEvent> filterEventArrayBySearch(List<TwitcalEvent> events, String search) {
		List<TwitcalEvent> new_events = new ArrayList<TwitcalEvent>();
        for (TwitcalEvent event : events) {
            String text = event.summary();
            if (text == null || text.indexOf(search) == -1) {
                text = event.location();
                if (text == null || text.indexOf(search) == -1) {
                    text = event.desc();
                    if (text == null || text.indexOf(search) == -1) {
                        continue;
                    }
                }
            }
            new_events.add(event);
        }
		return new_events;
	}
	
	/**
	 * Builds an independent day list with no alarm setup; a null search takes every event whatever
	 * the selection, while a search is limited to the selected calendars when any are selected.
	 */
	public List<DateInfo> dateInfoArrayBySearch(String search) {
		ArrayList<DateInfo> date_info_array = new ArrayList<DateInfo>(100);
		List<TwitcalEvent> events = _events;
		if (search != null) {
			if (_selectedCalendars.size() == 0) {
				events = filterEventArrayBySearch(_events, search);
			} else {
				List<TwitcalEvent> all_events = new ArrayList<TwitcalEvent>();
				for (TwitcalEvent event : _events) {
					if (_selectedCalendars.contains(event.calendar())) {
						all_events.add(event);
					}
				}
				events = filterEventArrayBySearch(all_events, search);
			}
		}
        for (TwitcalEvent event : events) {
        	addEventToDateInfoArray(event, date_info_array, false);
        }
        return date_info_array;
	}
	
	/**
	 * date must equal the exact day millis used as DateInfo keys; days without events fall back to
	 * CalendarProfile's holiday info.
	 */
	public DateInfo dateInfoOnDate(long date) {
		DateInfo date_info;
		if (_dateInfos == null) {
			dateInfoArray();
		}
		date_info = _dateInfoDict.get(date);
		if (date_info != null) {
			return date_info;
		}
		return CalendarProfile.holidayInfoForDate(date);
	}
	
	/**
	 * With no selection every event counts; otherwise events from unselected calendars are
	 * subtracted, so 5 events with 2 unselected give 3.
	 */
	public int selectedEventCount(DateInfo dateInfo) {
		if (dateInfo == null) return 0;
		int count = dateInfo.eventCount();
		if (_selectedCalendars.size() == 0) {
			return count;
		}
		int selected = count;
		for (int i = 0; i < count; ++i) {
			TwitcalEvent event = dateInfo.eventAtIndex(i);
			if (!_selectedCalendars.contains(event.calendar())) {
				--selected;
			}
		}
		return selected;
	}
	
	/**
	 * An empty selection means every event is shown.
	 */
	public boolean isSelectedEvent(TwitcalEvent event) {
		return (_selectedCalendars.size() == 0 || _selectedCalendars.contains(event.calendar()));
	}
	
	public static String stringForUuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Writes each calendar, then sends one calendarUpdated carrying the whole list and the data
	 * source.
	 */
	public void save(List<TwitcalCalendar> calendars, String dataSource) {
		for (TwitcalCalendar calendar: calendars) {
			save(calendar, null);
		}
		fireCalendarUpdated(calendars, dataSource);
	}
	
	public void save(TwitcalCalendar calendar) {
		save(calendar, null);
	}
	
	/**
	 * Database writes only: no index change and no notification.
	 */
	public void save(TwitcalCalendar calendar, List<TwitcalEvent> events) {
		if (calendar != null) {
			_databaseHelper.updateCalendar(calendar);
		}
		if (events != null) {
			for (TwitcalEvent event : events) {
				_databaseHelper.updateEvent(event);
			}
		}
	}
	
	public void save(TwitcalEvent event) {
		_databaseHelper.updateEvent(event);
	}
	
	public void finishImportEvents() {
	}

    /**
     * Matches events by calendar uid rather than object identity.
     */
    public List<TwitcalEvent> eventsByCalendar(TwitcalCalendar calendar) {
    	List<TwitcalEvent> out = new ArrayList<TwitcalEvent>();
    	String calendar_uid = calendar.uid();
    	for (TwitcalEvent event: _events) {
    		if (event.calendar().uid().equals(calendar_uid)) {
    			out.add(event);
    		}
    	}
    	return out;
    }
	
	/**
	 * Searches memory first, then the database; an event found only in the database is returned
	 * without being added to _events, with its calendar resolved from the loaded calendars.
	 */
	public TwitcalEvent eventByUid(String uid) {
		for (TwitcalEvent each_event : _events) {
			if (uid.equals(each_event.uid())) {
				return each_event;
			}
		}
		List<TwitcalEvent> events = _databaseHelper.fetchEventsForUid(uid, _calendars);
		if (events == null || events.size() == 0) {
			return null;
		}
		return events.get(0);
	}
	
	public TwitcalEvent eventBySyncId(String syncId) {
		for (TwitcalEvent each_event : _events) {
			if (syncId.equals(each_event.syncId())) {
				return each_event;
			}
		}
		List<TwitcalEvent> events = _databaseHelper.fetchEventsForSyncId(syncId, _calendars);
		if (events == null || events.size() == 0) {
			return null;
		}
		return events.get(0);
	}
	
	public TwitcalEvent eventByENnoteId(String ennoteId) {
		for (TwitcalEvent each_event : _events) {
			if (ennoteId.equals(each_event.ennoteId())) {
				return each_event;
			}
		}
		List<TwitcalEvent> events = _databaseHelper.fetchEventsForENnoteId(ennoteId, _calendars);
		if (events == null || events.size() == 0) {
			return null;
		}
		return events.get(0);
	}
	
	/**
	 * Memory only: matches fbId and the calendar's uid, with no database fallback.
	 */
	public TwitcalEvent eventByFacebookId(String fbId, TwitcalCalendar calendar) {
        String calendar_uid = calendar.uid();
        for (TwitcalEvent each_event : _events) {
            if (each_event.fbId() != null && each_event.fbId().equals(fbId) && each_event.calendar().uid().equals(calendar_uid)) {
                return each_event;
            }
        }
        return null;
    }
    
    /**
     * Memory-only linear scan.
     */
    public TwitcalEvent eventByAndroidId(long id) {
        for (TwitcalEvent each_event : _events) {
            if (id == each_event.androidId()) {
                return each_event;
            }
        }
        return null;
    }
    
	/**
	 * Memory only: the first event sharing fbId whose calendar fails the same calendar check used
	 * in updateEvent's outbound_sync test.
	 */
	public TwitcalEvent updatedEventByFacebookId(String fbId) {
        for (TwitcalEvent each_event : _events) {
            if (each_event.fbId() != null && each_event.fbId().equals(fbId) && !each_event.calendar().isFacebookCalendar()) {
                return each_event;
            }
        }
        return null;
    }
	
	/**
	 * Applies one parsed iCalendar-style map (UID, DTSTART, RRULE.* and other keys) to a new or
	 * existing event, then re-indexes, persists and notifies; it returns null for cancellations
	 * and for entries without a start.
	 */
	@SuppressWarnings("unchecked")
	public TwitcalEvent importEventFromDictionary(Map<String, Object> values, TwitcalCalendar calendar) {
		String uid = (String)values.get("UID");
		// UID is required; it also finds an existing event through eventByUid.
		if (uid == null) {
			return null;
		}
		TwitcalEvent event = eventByUid(uid);
		// A cancelled entry deletes the existing event and returns null; when none exists nothing
		// happens.
		if ("CANCELLED".equals(values.get("STATUS"))) {
			if (event != null) {
				removeEventFromDateInfoArray(event);
				String dataSource = (String)values.get("DataSource");
				_databaseHelper.removeEvent(event);
				_events.remove(event);
				fireEventChanged(EventChangeEvent.REMOVE, event, null, dataSource, true);
			}
			return null;
		}
		// Without DTSTART the entry is ignored and an existing event is left as it was.
		if (values.get("DTSTART") == null) {
			return null;
		}
		TwitcalEvent archivedEvent;
		boolean isNew;
		if (event == null) {
			event = eventWithCalendar(calendar);
			event.setUid(uid);
			archivedEvent = null;
			isNew = true;
		} else {
			// Existing events are snapshotted and removed from the index before any field changes,
			// and are moved to the given calendar.
			archivedEvent = (TwitcalEvent)event.clone();
			removeEventFromDateInfoArray(event);
			event.setCalendar(calendar);
			isNew = false;
		}
		event.setFrom((String)values.get("X-INFT-FROM"));
		Long dtstamp = (Long)values.get("DTSTAMP");
		event.setDtstamp(dtstamp == null ? System.currentTimeMillis() : dtstamp.longValue());
		Long dtstart = (Long)values.get("DTSTART");
		event.setDtstart(dtstart == null ? 0L : dtstart.longValue());
		// Without DTEND the event gets zero length at its start; text fields absent from the map
		// are cleared.
		Long dtend = (Long)values.get("DTEND");
		event.setDtend(dtend == null ? event.dtstart() : dtend.longValue());
		event.setDesc((String)values.get("DESCRIPTION"));
		event.setLocation((String)values.get("LOCATION"));
		event.setSummary((String)values.get("SUMMARY"));
		RecurrenceRule rule = null;
		// RRULE parts are read by dotted key path; COUNT and INTERVAL arrive as strings and are
		// parsed, so a non-numeric value throws NumberFormatException to the caller.
		String freq = (String)Tools.getKeyPath(values, "RRULE.FREQ");
		if (freq != null && freq.length() != 0) {
			rule = new RecurrenceRule(freq);
			Long until = (Long)Tools.getKeyPath(values, "RRULE.UNTIL");
			if (until != null) {
				rule.setUntil(until);
			}
			String count = (String)Tools.getKeyPath(values, "RRULE.COUNT");
			if (count != null) {
				rule.setCount(Integer.parseInt(count));
			}
			String interval = (String)Tools.getKeyPath(values, "RRULE.INTERVAL");
			if (interval != null) {
				rule.setInterval(Integer.parseInt(interval));
			}
			String byDay = (String)Tools.getKeyPath(values, "RRULE.BYDAY");
			if (byDay != null) {
				rule.setByDay(new RecurrenceRule.ByDay(byDay));
			}
			String byMonth = (String)Tools.getKeyPath(values, "RRULE.BYMONTH");
			if (byMonth != null) {
				// BYMONTH tokens outside 1 to 12, or not numeric, are logged and skipped; the rest
				// are sorted, so "12,3,x" gives [3, 12].
				String[] tokens = byMonth.split(",");
				List<Integer> months = new ArrayList<Integer>(tokens.length);
				for (String token : tokens) {
					int month = 0;
					try {
						month = Integer.parseInt(token);
					} catch (NumberFormatException e) {
						// an unparsable token stays 0 and is reported below
					}
					if (1 <= month && month <= 12) {
						months.add(month);
					} else {
						Log.e(TAG, "invalid ByMonth token," + token);
					}
				}
				if (months.size() > 0) {
					Collections.sort(months);
					rule.setByMonths(months);
				}
			}
			String wkst = (String)Tools.getKeyPath(values, "RRULE.WKST");
			if (wkst != null) {
				rule.setWKSTString(wkst);
			}
		}
		event.setRecurrenceRule(rule);
		// Exdates and the other plain fields are overwritten from the map on every import.
		event.setRecurExdate((Collection<Long>)values.get("EXDATE"));
		// Alarms come only from iCalendar text, in seconds before the start.
		if (values.containsKey("VALARM")) {
			event.setAlarms((List<Integer>)values.get("VALARM"));
		}
		if (values.containsKey("RECEVENT")) {
			event.setRecurringEventId((String)values.get("RECEVENT"));
			if (values.containsKey("ORGSTART")) {
				event.setOriginalStartTime((Long)values.get("ORGSTART"));
			}
		}
		event.setAllday((Boolean)values.get("allday"));
		event.setTwitterName((String)values.get("X-INFT-TWITTERSCREENNAME"));
		// Every imported or re-imported event is marked unseen.
		event.setUnseen(true);
		event.setSyncId((String)values.get("sync_id"));
		Long lastSync = (Long)values.get("last_sync");
		event.setLastSync(lastSync == null ? 0L : lastSync.longValue());
		event.setFbId((String)values.get("fb_id"));
		if (values.get("ennote_id") != null) {
			event.setEnnoteId((String)values.get("ennote_id"));
		}
		Long lastUpdated = (Long)values.get("last_updated");
		event.setLastUpdated(lastUpdated == null ? 0L : lastUpdated.longValue());
		event.setRsvp((String)values.get("rsvp"));
		event.setVenue((String)values.get("venue"));
		Long androidId = (Long)values.get("android_id");
		if (androidId != null) {
			event.setAndroidId(androidId);
		}
		String dataSource = (String)values.get("DataSource");
		// Image data is applied for every data source except the one literal compared here.
		if (!"DATASOURCE_GOOGLE".equals(dataSource)) {
			event.setImageData((byte[])values.get("X-INFT-IMAGE"), (String)values.get("imageType"));
		}
		// The event is re-indexed with alarms before the insert or update and the notification.
		addEventToDateInfoArray(event, _dateInfos, true);
		if (isNew) {
			_databaseHelper.addEvent(event);
			fireEventChanged(EventChangeEvent.INSERT, event, null, dataSource, true);
		} else {
			_databaseHelper.updateEvent(event);
			fireEventChanged(EventChangeEvent.UPDATE, event, archivedEvent, dataSource, true);
		}
		return event;
	}
    
    /**
     * Static path that builds an upcoming-days list without the singleton: it opens the database
     * through the application context, reads the selection from the preferences named here, and
     * feeds each upcoming event into addUpcomingEventToDateInfoArray.
     */
    public static List<DateInfo> dateInfoArrayForUpcomingEvents(Context context, int maxCount, long endDate, String[] args) {
    	List<DateInfo> date_infos = null;
    	initializeDatabaseHelper(context.getApplicationContext());
    	List<TwitcalCalendar> calendars = new ArrayList<TwitcalCalendar>();
    	_databaseHelper.fetchAllCalendars(calendars);
    	List<TwitcalCalendar> selected_calendars = new ArrayList<TwitcalCalendar>(5);
		// Stored uids without a loaded calendar are skipped, and an empty selection keeps every
		// calendar.
		String calendar_uids = context.getSharedPreferences("Twitcal.preference", Context.MODE_PRIVATE).getString(DefaultKeyForSelectedCalendar, null);
		if (calendar_uids != null) {
			String[] uids = calendar_uids.split(",");
			for (String uid : uids) {
				for (TwitcalCalendar calendar : calendars) {
					if (calendar.uid().equals(uid)) {
						selected_calendars.add(calendar);
						break;
					}
				}
			}
		}
		List<TwitcalEvent> events = _databaseHelper.fetchUpcomingEvents(calendars);
		date_infos = new ArrayList<DateInfo>();
		long today = CalendarProfile.today();
		Log.d(TAG, "today: " + today);
		for (TwitcalEvent event : events) {
			// Rows come from fetchUpcomingEvents in dtstart order, the same order the day
			// positions are filled in.
			if (selected_calendars.size() == 0 || selected_calendars.contains(event.calendar())) {
				addUpcomingEventToDateInfoArray(event, date_infos, today, maxCount, endDate);
			}
		}
		return date_infos;
    }
    
    /**
     * An unknown uid does nothing; otherwise it follows the usual snapshot, remove, change,
     * re-add, save and notify order and marks the calendar modified.
     */
    public void addExdatesToEvent(String eventUid, List<Long> exdates, String dataSource) {
		TwitcalEvent event = eventByUid(eventUid);
		if (event != null) {
			TwitcalEvent archivedEvent = (TwitcalEvent)event.clone();
			removeEventFromDateInfoArray(event);
			event.calendar().setModified(true);
			for (Long exdate : exdates) {
				event.addExDate(exdate.longValue());
			}
			addEventToDateInfoArray(event, _dateInfos, true);
			_databaseHelper.updateEvent(event);
			fireEventChanged(EventChangeEvent.UPDATE, event, archivedEvent, dataSource, true);
		}
    }
    
    /**
     * Removes each event from the index, the database and memory, then sends a single batched
     * REMOVE with the data source.
     */
    public void removeEvents(List<TwitcalEvent> events, String dataSource) {
    	for (TwitcalEvent event : events) {
    		removeEventFromDateInfoArray(event);
    		_databaseHelper.removeEvent(event);
    		_events.remove(event);
    		event.prepareForDeletion();
    	}
		fireEventsChanged(EventChangeEvent.REMOVE, events, dataSource);
    }

    /**
     * SQLite access for three tables: calendars keyed by uid, events keyed by uid with a calendar
     * column holding the calendar uid, and alarms, whose rows have no key and are matched by fire
     * date, event uid and occurrence start.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 4;
        private static final String DATABASE_NAME = "twitcal.db";
        private static final String CALENDARS_TABLE_NAME = "calendars";
        private static final String EVENTS_TABLE_NAME = "events";
        private static final String ALARMS_TABLE_NAME = "alarms";
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column name sycndata must be spelled the same way wherever calendars are read or
            // written.
            db.execSQL("CREATE TABLE " + CALENDARS_TABLE_NAME + " (uid TEXT PRIMARY KEY,title TEXT,color INTEGER,dtstamp INTEGER,_index INTEGER,sycndata BLOB);");
            db.execSQL("CREATE TABLE " + EVENTS_TABLE_NAME + " (uid TEXT PRIMARY KEY,desc TEXT,dtstart INTEGER,dtend INTEGER,location TEXT,summary TEXT,dtstamp INTEGER,recurrence_rule BLOB,recur_exdate BLOB,allday INTEGER,calendar TEXT,tweet TEXT,_from TEXT,twitter_name TEXT,unseen INTEGER,ennote_id TEXT,sync_id TEXT,sync_data BLOB,image_type TEXT);");
            createAlarmTable(db);
        }
        
        private void createAlarmTable(SQLiteDatabase db) {
        	// reqid 0 marks an alarm stored but not yet registered with AlarmManager.
        	db.execSQL("CREATE TABLE " + ALARMS_TABLE_NAME + " (frdt INTEGER,reqid INTEGER,event TEXT,calendar TEXT,stdt INTEGER,repeat INTEGER,ctype INTEGER,content BLOB);");
        }

        /**
         * Only the 3 to 4 step preserves data by adding the alarms table; every other version
         * change drops calendars and events and recreates the schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if (oldVersion == 3 && newVersion == 4) {
        		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will create alarm table");
            	createAlarmTable(db);
            } else {
	            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	            db.execSQL("DROP TABLE IF EXISTS " + CALENDARS_TABLE_NAME);
	            db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE_NAME);
	            onCreate(db);
            }
        }

        /**
         * Appends calendars to the caller's list in _index order; sync data is deserialized only
         * when the blob is non-null.
         */
        void fetchAllCalendars(List<TwitcalCalendar> array) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(CALENDARS_TABLE_NAME);
            Cursor cursor = builder.query(db, null, null, null, null, null, "_index ASC");
        	if (cursor.moveToFirst()) {
        		int uid_index = cursor.getColumnIndex("uid");
        		int title_index = cursor.getColumnIndex("title");
        		int color_index = cursor.getColumnIndex("color");
        		int dtstamp_index = cursor.getColumnIndex("dtstamp");
        		int _index_index = cursor.getColumnIndex("_index");
        		int syncdata_index = cursor.getColumnIndex("sycndata");
        		do {
            		String uid = cursor.getString(uid_index);
            		String title = cursor.getString(title_index);
            		int color = cursor.getInt(color_index);
            		long dtstamp = cursor.getLong(dtstamp_index);
            		int idx = cursor.getInt(_index_index);
            		byte[] blob = cursor.getBlob(syncdata_index);
            		TwitcalCalendar calendar = new TwitcalCalendar();
            		calendar.setUid(uid);
            		calendar.setTitle(title);
            		calendar.setColor(color);
            		calendar.setDtstamp(dtstamp);
            		calendar.setIndex(idx);
            		if (blob != null) {
            			CalendarSyncData syncData = new CalendarSyncData();
            			syncData.deserialize(blob);
            			calendar.setSyncData(syncData);
            		}
            		array.add(calendar);
            	} while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        /**
         * Passing null as the old calendar makes updateCalendar insert.
         */
        void addCalendar(TwitcalCalendar calendar) {
            updateCalendar(null, calendar);
        }
        
        void updateCalendar(TwitcalCalendar calendar) {
        	updateCalendar(calendar, calendar);
        }
        
        /**
         * With no old calendar the row is inserted including its uid; otherwise the row matching
         * the old uid is updated and the uid is not rewritten. Failures are only logged.
         */
        void updateCalendar(TwitcalCalendar oldCalendar, TwitcalCalendar newCalendar) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (oldCalendar == null) {
            	values.put("uid", newCalendar.uid());
            }
            values.put("title", newCalendar.title());
            values.put("color", newCalendar.color());
            values.put("dtstamp", newCalendar.dtstamp());
            values.put("_index", newCalendar.index());
            values.put("sycndata", newCalendar.syncData() == null ? null : newCalendar.syncData().serialize());
            if (oldCalendar == null) {
            	try {
                    long id = db.insert(CALENDARS_TABLE_NAME, null, values);
                    if (id < 0) {
                        Log.e(TAG, "Failed to add calendar: " + newCalendar.uid());
                    }
                } catch (SQLException e) {
                	Log.e(TAG, "Failed to add calendar: " + newCalendar.uid(), e);
                }
            } else {
            	try {
                    int count = db.update(CALENDARS_TABLE_NAME, values, "uid=?", new String[]{String.valueOf(oldCalendar.uid())});
                    if (count <= 0) {
                        Log.e(TAG, "Failed to update calendar: " + oldCalendar.uid());
                    }
                } catch (SQLException e) {
                	Log.e(TAG, "Failed to update calendar: " + oldCalendar.uid(), e);
                }
            }
        }
        
        /**
         * One transaction removes alarms, events and the calendar row together; an SQLException
         * leaves the transaction unsuccessful, so endTransaction rolls all of it back.
         */
        void removeCalendarWithEvents(TwitcalCalendar calendar) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	db.beginTransaction();
        	try {
        		String[] args = new String[]{String.valueOf(calendar.uid())};
        		db.delete(ALARMS_TABLE_NAME, "calendar=?", args);
        		db.delete(EVENTS_TABLE_NAME, "calendar=?", args);
        		db.delete(CALENDARS_TABLE_NAME, "uid=?", args);
        		db.setTransactionSuccessful();
        	} catch (SQLException e) {
        		Log.e(TAG, "Failed to delete calendar and events: " + calendar.uid(), e);
        	} finally {
        		db.endTransaction();
        	}
        }
        
        void removeAllEventsInCalendar(TwitcalCalendar calendar) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	db.beginTransaction();
        	try {
        		String[] args = new String[]{String.valueOf(calendar.uid())};
        		db.delete(ALARMS_TABLE_NAME, "calendar=?", args);
        		db.delete(EVENTS_TABLE_NAME, "calendar=?", args);
        		db.setTransactionSuccessful();
        	} catch (SQLException e) {
        		Log.e(TAG, "Failed to delete events in calendar: " + calendar.uid(), e);
        	} finally {
        		db.endTransaction();
        	}
        }
        
        /**
         * One compiled statement is rebound and run per calendar, inside a single transaction.
         */
        void updateCalendarIndices(List<TwitcalCalendar> calendars) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	db.beginTransaction();
        	try {
        		SQLiteStatement statement = db.compileStatement("update calendars set _index = ? where uid = ?");
        		for (TwitcalCalendar calendar : calendars) {
        			statement.bindLong(1, calendar.index());
        			statement.bindString(2, calendar.uid());
        			statement.execute();
        		}
        		db.setTransactionSuccessful();
        	} catch (SQLException e) {
        		Log.e(TAG, "Failed to update calendar's index", e);
        	} finally {
        		db.endTransaction();
        	}
        }
        
        /**
         * A given uid or calendar is applied to every row; otherwise each row reads its own uid,
         * and its calendar is resolved by uid from calendars, or set to null when none matches.
         * Column indices are looked up once before the loop.
         */
        private List<TwitcalEvent> cursorToEvents(Cursor cursor, String uid, TwitcalCalendar calendar, List<TwitcalCalendar> calendars) {
        	List<TwitcalEvent> events = new ArrayList<TwitcalEvent>();
        	boolean loopUid = (uid == null);
        	boolean loopCal = (calendar == null);
			if (cursor.moveToFirst()) {
        		int uid_index = cursor.getColumnIndex("uid");
        		int calendar_index = cursor.getColumnIndex("calendar");
        		int desc_index = cursor.getColumnIndex("desc");
        		int dtstart_index = cursor.getColumnIndex("dtstart");
        		int dtend_index = cursor.getColumnIndex("dtend");
        		int location_index = cursor.getColumnIndex("location");
        		int summary_index = cursor.getColumnIndex("summary");
        		int dtstamp_index = cursor.getColumnIndex("dtstamp");
        		int recurrence_rule_index = cursor.getColumnIndex("recurrence_rule");
        		int recur_exdate_index = cursor.getColumnIndex("recur_exdate");
        		int allday_index = cursor.getColumnIndex("allday");
        		int tweet_index = cursor.getColumnIndex("tweet");
        		int from_index = cursor.getColumnIndex("_from");
        		int twitter_name_index = cursor.getColumnIndex("twitter_name");
        		int unseen_index = cursor.getColumnIndex("unseen");
        		int ennotes_id_index = cursor.getColumnIndex("ennote_id");
        		int sync_data_index = cursor.getColumnIndex("sync_data");
        		int image_type_index = cursor.getColumnIndex("image_type");
        		do {
        			if (loopUid) {
        				uid = cursor.getString(uid_index);
        			}
        			// calendar is reassigned for each row, and the found flag keeps a previous
        			// row's calendar from carrying over.
        			if (loopCal) {
	        			String calendar_uid = cursor.getString(calendar_index);
	        			boolean found_calendar = false;
	        			for (TwitcalCalendar t : calendars) {
	        				if (t.uid().equals(calendar_uid)) {
	        					calendar = t;
	        					found_calendar = true;
	        					break;
	        				}
	        			}
	        			if (!found_calendar) {
	        				calendar = null;
	        			}
        			}
        			String desc = cursor.getString(desc_index);
        			long dtstart = cursor.getLong(dtstart_index);
        			long dtend = cursor.getLong(dtend_index);
        			String location = cursor.getString(location_index);
        			String summary = cursor.getString(summary_index);
        			long dtstamp = cursor.getLong(dtstamp_index);
        			byte[] recurrence_rule_data = cursor.getBlob(recurrence_rule_index);
        			byte[] recur_exdate_data = cursor.getBlob(recur_exdate_index);
        			List<Long> recur_exdate = null;
        			if (recur_exdate_data != null) {
        				recur_exdate = SerializeUtil.deserializeLongArray(recur_exdate_data);
        			}
        			boolean allday =  cursor.getInt(allday_index) != 0;
        			String tweet = cursor.getString(tweet_index);
        			String from = cursor.getString(from_index);
        			String twitter_name = cursor.getString(twitter_name_index);
        			boolean unseen = cursor.getInt(unseen_index) != 0;
        			String ennote_id = cursor.getString(ennotes_id_index);
        			byte[] sync_data_data = cursor.getBlob(sync_data_index);
        			String image_type= cursor.getString(image_type_index);
        			TwitcalEvent event = new TwitcalEvent();
        			event.setUid(uid);
        			event.setDesc(desc);
        			event.setDtstart(dtstart);
        			event.setDtend(dtend);
        			event.setLocation(location);
        			event.setSummary(summary);
        			event.setDtstamp(dtstamp);
        			if (recurrence_rule_data != null) {
        				RecurrenceRule recurrence_rule = new RecurrenceRule();
        				recurrence_rule.deserialize(recurrence_rule_data);
        				event.setRecurrenceRule(recurrence_rule);
        			}
        			event.setRecurExdate(recur_exdate);
        			event.setAllday(allday);
        			event.setCalendar(calendar);
        			event.setTweet(tweet);
        			event.setFrom(from);
        			event.setTwitterName(twitter_name);
        			event.setUnseen(unseen);
        			event.setEnnoteId(ennote_id);
        			if (sync_data_data != null) {
        				EventSyncData syncData = new EventSyncData();
        				syncData.deserialize(sync_data_data);
        				event.setSyncData(syncData);
        			}
        			event.setImageType(image_type);
        			events.add(event);
        		} while (cursor.moveToNext());
        	}
        	cursor.close();
        	return events;
        }
        
        /**
         * A null calendar drops the WHERE clause and returns every event; results are ordered by
         * dtstart.
         */
        List<TwitcalEvent> fetchEventsForCalendar(TwitcalCalendar calendar, List<TwitcalCalendar> calendars) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(EVENTS_TABLE_NAME);
    		Cursor cursor = builder.query(db, null, calendar == null ? null : "calendar=?", calendar == null ? null : new String[]{String.valueOf(calendar.uid())}, null, null, "dtstart ASC");
    		return cursorToEvents(cursor, null, calendar, calendars);
        }
        
        List<TwitcalEvent> fetchUpcomingEvents(List<TwitcalCalendar> calendars) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(EVENTS_TABLE_NAME);
    		// Rows ending today or later, plus every recurring row whatever its end, judged
    		// against CalendarProfile.today() at call time.
    		Cursor cursor = builder.query(db, null, "dtend>=" + CalendarProfile.today() + " OR recurrence_rule NOT NULL", null, null, null, "dtstart ASC");
    		return cursorToEvents(cursor, null, null, calendars);
        }
        
        List<TwitcalEvent> fetchEventsForUid(String uid, List<TwitcalCalendar> calendars) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(EVENTS_TABLE_NAME);
    		Cursor cursor = builder.query(db, null, "uid=?", new String[]{String.valueOf(uid)}, null, null, "dtstart ASC");
    		return cursorToEvents(cursor, uid, null, calendars);
        }
        
        List<TwitcalEvent> fetchEventsForSyncId(String syncId, List<TwitcalCalendar> calendars) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(EVENTS_TABLE_NAME);
    		Cursor cursor = builder.query(db, null, "sync_id=?", new String[]{String.valueOf(syncId)}, null, null, "dtstart ASC");
    		return cursorToEvents(cursor, null, null, calendars);
        }
        
        List<TwitcalEvent> fetchEventsForENnoteId(String ennoteId, List<TwitcalCalendar> calendars) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(EVENTS_TABLE_NAME);
    		Cursor cursor = builder.query(db, null, "ennote_id=?", new String[]{String.valueOf(ennoteId)}, null, null, "dtstart ASC");
    		return cursorToEvents(cursor, null, null, calendars);
        }
        
        void addEvent(TwitcalEvent event) {
            _updateEvent(event, false);
        }
        
        void updateEvent(TwitcalEvent event) {
        	_updateEvent(event, true);
        }
        
        /**
         * oldEvent false inserts a row including uid; true updates the row with the event's uid.
         * The event must have a calendar, since its uid is stored.
         */
        void _updateEvent(TwitcalEvent event, boolean oldEvent) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (!oldEvent) {
            	values.put("uid", event.uid());
            }
            values.put("desc", event.desc());
            values.put("dtstart", event.dtstart());
            values.put("dtend", event.dtend());
            values.put("location", event.location());
            values.put("calendar", event.calendar().uid());
            values.put("summary", event.summary());
            values.put("dtstamp", event.dtstamp());
            values.put("recurrence_rule", event.recurrenceRule() == null ? null : event.recurrenceRule().serialize());
            values.put("recur_exdate", SerializeUtil.serializeLongArray(event.recurExdate()));
            values.put("allday", Integer.valueOf(event.allday() ? 1 : 0));
            values.put("tweet", event.tweet());
            values.put("_from", event.from());
            values.put("twitter_name", event.twitterName());
            values.put("unseen", Integer.valueOf(event.unseen() ? 1 : 0));
            values.put("ennote_id", event.ennoteId());
            values.put("sync_id", event.syncId());
            values.put("sync_data", event.syncData() == null ? null : event.syncData().serialize());
            values.put("image_type", event.imageType());
            if (!oldEvent) {
            	try {
                    long id = db.insert(EVENTS_TABLE_NAME, null, values);
                    if (id < 0) {
                        Log.e(TAG, "Failed to add event: " + event.uid());
                    }
                } catch (SQLException e) {
                	Log.e(TAG, "Failed to add event: " + event.uid(), e);
                }
            } else {
            	try {
                    int count = db.update(EVENTS_TABLE_NAME, values, "uid=?", new String[]{String.valueOf(event.uid())});
                    if (count <= 0) {
                        Log.e(TAG, "Failed to update event: " + event.uid());
                    }
                } catch (SQLException e) {
                	Log.e(TAG, "Failed to update event: " + event.uid(), e);
                }
            }
        }
        
        /**
         * The event's alarm rows and the event row are deleted in one transaction.
         */
        void removeEvent(TwitcalEvent event) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	db.beginTransaction();
        	try {
        		String[] args = new String[]{String.valueOf(event.uid())};
        		db.delete(ALARMS_TABLE_NAME, "event=?", args);
        		db.delete(EVENTS_TABLE_NAME, "uid=?", args);
        		db.setTransactionSuccessful();
        	} catch (SQLException e) {
        		Log.e(TAG, "Failed to delete event: " + event.uid(), e);
        	} finally {
        		db.endTransaction();
        	}
        }
        
        private List<AlarmInfo> cursorToAlarms(Cursor cursor) {
        	List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
			if (cursor.moveToFirst()) {
        		int fire_date_index = cursor.getColumnIndex("frdt");
        		int request_id_index = cursor.getColumnIndex("reqid");
        		int event_index = cursor.getColumnIndex("event");
        		int calendar_index = cursor.getColumnIndex("calendar");
        		int start_date_index = cursor.getColumnIndex("stdt");
        		int repeat_index = cursor.getColumnIndex("repeat");
        		int content_type_index = cursor.getColumnIndex("ctype");
        		int content_index = cursor.getColumnIndex("content");
        		do {
        			long fire_date = cursor.getLong(fire_date_index);
        			int request_id = cursor.getInt(request_id_index);
        			String event = cursor.getString(event_index);
        			String calendar = cursor.getString(calendar_index);
        			long start_date = cursor.getLong(start_date_index);
        			boolean repeat = cursor.getInt(repeat_index) != 0;
        			int content_type = cursor.getInt(content_type_index);
        			byte[] content = cursor.getBlob(content_index);
        			// AlarmInfo takes the calendar uid before the event uid, the reverse of the
        			// order the columns are read in.
        			alarms.add(new AlarmInfo(fire_date, request_id, calendar, event, start_date, repeat, content_type, content));
			    } while (cursor.moveToNext());
        	}
        	cursor.close();
        	return alarms;
        }

        private int[] cursorToAlarmRequestIds(Cursor cursor) {
        	// The array is sized from the row count, so no rows gives an empty array.
        	int[] ids = new int[cursor.getCount()];
			if (cursor.moveToFirst()) {
        		int i = 0;
        		int request_id_index = cursor.getColumnIndex("reqid");
        		do {
        			ids[i++] = cursor.getInt(request_id_index);
        		} while (cursor.moveToNext());
        	}
        	cursor.close();
        	return ids;
        }
        
        /**
         * reqid is written as 0, not scheduled; setAlarm fills it through updateAlarmRequestId once
         * the alarm goes to AlarmManager.
         */
        void addAlarms(List<AlarmInfo> alarms) {
        	// Each alarm is inserted separately without a transaction; a failure is logged and the
        	// remaining alarms are still tried.
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	for (AlarmInfo alarm : alarms) {
	            ContentValues values = new ContentValues();
	            values.put("frdt", alarm.fireDate());
	            values.put("reqid", 0);
	            values.put("repeat", alarm.eventRecurrent() ? 1 : 0);
	            values.put("calendar", alarm.calendarUid());
	            values.put("event", alarm.eventUid());
	            values.put("stdt", alarm.eventStartDate());
	            values.put("ctype", alarm.contentType());
	            values.put("content", alarm.getContentData());
	            try {
	                long id = db.insert(ALARMS_TABLE_NAME, null, values);
	                if (id < 0) {
	                    Log.e(TAG, "Failed to add alarm: " + alarm);
	                }
	                Log.d(TAG, "Create alarm: " + alarm);
	            } catch (SQLException e) {
	            	Log.e(TAG, "Failed to add alarm: " + alarm);
	            }
        	}
        }
        
        void updateAlarmRequestId(AlarmInfo alarm, int requestId) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("reqid", requestId);
            try {
            	// The row is matched by fire date, event uid and occurrence start, the same fields
            	// addAlarms wrote.
            	int count = db.update(ALARMS_TABLE_NAME, values, "frdt=" + alarm.fireDate() + " AND event=? AND stdt=" + alarm.eventStartDate(), new String[]{String.valueOf(alarm.eventUid())});
                if (count <= 0) {
                	Log.e(TAG, "Failed to update alarm: " + alarm);
                }
            } catch (SQLException e) {
            	Log.e(TAG, "Failed to update alarm: " + alarm);
            }
            // The in-memory alarm takes the id even when the update matched no row.
            alarm.setRequestId(requestId);
        }
        
        /**
         * Alarms already handed to AlarmManager, earliest first.
         */
        List<AlarmInfo> fetchScheduledAlarms() {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(ALARMS_TABLE_NAME);
    		Cursor cursor = builder.query(db, null, "reqid!=0", null, null, null, "frdt ASC");
    		return cursorToAlarms(cursor);
        }
        
        /**
         * Waiting alarms, earliest first; a maxDate of 0 removes the upper bound.
         */
        List<AlarmInfo> fetchWaitingAlarms(long maxDate) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(ALARMS_TABLE_NAME);
    		Cursor cursor = builder.query(db, null, maxDate != 0 ? ("reqid=0 AND frdt <= " + maxDate) : "reqid=0", null, null, null, "frdt ASC");
    		return cursorToAlarms(cursor);
        }
        
        /**
         * Deletes scheduled and waiting rows alike.
         */
        void removeAlarmsBefore(long date) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	db.delete(ALARMS_TABLE_NAME, "frdt < " + date, null);
        }
        
        int[] fetchAllAlarmsInCalendar(TwitcalCalendar calendar) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(ALARMS_TABLE_NAME);
    		Cursor cursor = builder.query(db, new String[]{"reqid"}, "calendar=? AND reqid!=0", new String[]{String.valueOf(calendar.uid())}, null, null, "frdt ASC");
    		return cursorToAlarmRequestIds(cursor);
        }
        
        int[] fetchAllAlarmsInEvent(TwitcalEvent event) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(ALARMS_TABLE_NAME);
    		Cursor cursor = builder.query(db, new String[]{"reqid"}, "event=? AND reqid!=0", new String[]{String.valueOf(event.uid())}, null, null, "frdt ASC");
    		return cursorToAlarmRequestIds(cursor);
        }
        
        /**
         * Counts every row for the event, scheduled or waiting.
         */
        boolean hasAlarmsForEvent(TwitcalEvent event) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + ALARMS_TABLE_NAME + " WHERE event=?", new String[]{String.valueOf(event.uid())});
        	if (!cursor.moveToFirst()) {
        		return false;
        	}
        	int count = cursor.getInt(0);
        	cursor.close();
        	return (count != 0);
        }
        
        void removeAllAlarmsForEvent(TwitcalEvent event) {
        	SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        	db.delete(ALARMS_TABLE_NAME, "event=?", new String[]{String.valueOf(event.uid())});
        }
        
        /**
         * MIN over no rows still yields one row holding NULL, which is returned as 0; only fire
         * dates strictly after minDate count.
         */
        long nearestScheduledAlarmFireDate(long minDate) {
        	SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        	Cursor cursor = db.rawQuery("SELECT MIN(frdt) FROM " + ALARMS_TABLE_NAME + " WHERE reqid!=0 AND frdt > " + minDate, null);
        	if (!cursor.moveToFirst()) {
        		return 0;
        	}
        	long date = 0;
        	if (!cursor.isNull(0)) {
        		date = cursor.getLong(0);
        	}
        	cursor.close();
        	return date;
        }
    }

}
