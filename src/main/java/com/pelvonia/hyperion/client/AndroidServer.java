/*
 * Reads the device's calendar list and events from the Android calendar content provider and
 * imports them into the shared CalendarManager. The static initialize call builds the single
 * AndroidServer in the background from saved preferences, then publishes it in _server and starts
 * the auto-updater and a first calendar fetch. FetchCalendarTask queries calendars whose sync
 * account type is local, rebuilds the cached _calendars list, copies changed titles and colors
 * onto linked calendars, unlinks vanished ones, and on request starts one SyncCalendarTask per
 * linked calendar. SyncCalendarTask reads that calendar's event rows, converts them with
 * IcsSerializer, imports them, and folds recurrence exception rows into EXDATE lists. The cached
 * list, sync duration and update interval are stored in preferences and written back through
 * savePreferences.
 */
package com.pelvonia.hyperion.client;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads local Android calendars and their events through the calendar content provider
 * and imports them into the CalendarManager.
 */
public class AndroidServer {

	/**
	 * Data source tag passed to addExdatesToEvent when exception dates are added to an already
	 * imported series.
	 */
	private static final String DATASOURCE_ANDROID = "DATASOURCE_ANDROID";
	
	/**
	 * Called from FetchCalendarTask.onPostExecute once per fetch, on success and on failure;
	 * getException returns null on success.
	 */
	public static interface ResponseListener extends EventListener {
		void requestDidEnd(ResponseEvent ev);
	}
	
	public static class ResponseEvent extends EventObject {
		private Exception _exception;
		
		ResponseEvent(AndroidServer server) {
			super(server);
		}
		
		ResponseEvent(AndroidServer server, Exception ex) {
			super(server);
			_exception = ex;
		}

		public Exception getException() {
			return _exception;
		}
	}

		
	private static final String TAG = "SnapCal.AndroidServer";
	
	/**
	 * Preference keys: the calendar list is stored as the UTF-8 string of SerializeUtil's bytes,
	 * and the update interval key is removed rather than stored when the interval is 0.
	 */
	private static final String DefaultKeyForCalendars = "AndroidCalendars";
	private static final String DefaultKeyForSyncDuration = "AndroidSyncDuration";
	private static final String DefaultKeyForUpdateInterval = "AndroidSyncUpdateInterval";
	
	/**
	 * Chosen by the constructor when SDK_INT is below 8; newer versions use CALENDAR_BASE_URL.
	 */
	private static final String LEGACY_CALENDAR_BASE_URL = "content://calendar/";
	private static final String CALENDAR_BASE_URL = "content://com.android.calendar/";
	private static final String PATH_CALENDARS = "calendars";
	private static final String PATH_EVENTS = "events";
	/**
	 * Column names used in the provider projections; ANDROID_ID, CALENDAR_DISPLAY_NAME and
	 * CALENDAR_COLOR are also the keys of each map in _calendars, holding Long, String and Integer
	 * values.
	 */
	private static final String ANDROID_ID = "_id";
	private static final String CALENDAR_DISPLAY_NAME = "displayName";
	private static final String CALENDAR_COLOR = "color";
	private static final String CALENDAR_SYNC_ACCOUNT_TYPE = "_sync_account_type";
	private static final String ACCOUNT_TYPE_LOCAL = "local";
	private static final String EVENT_CALENDAR_ID = "calendar_id";
	private static final String EVENT_SYNC_ID = "_sync_id";
	private static final String EVENT_STATUS = "eventStatus";
	private static final String EVENT_DELETED = "deleted";
	private static final String EVENT_TITLE = "title";
	private static final String EVENT_DESCRIPTION = "description";
	private static final String EVENT_LOCATION = "eventLocation";
	private static final String EVENT_DTSTART = "dtstart";
	private static final String EVENT_DTEND = "dtend";
	private static final String EVENT_ALL_DAY = "allDay";
	private static final String EVENT_RRULE = "rrule";
	private static final String EVENT_ORIGINAL_EVENT = "originalEvent";
	private static final String EVENT_ORIGINAL_START_TIME = "originalInstanceTime";
	private static final String EVENT_TIMEZONE = "eventTimezone";
	
	/**
	 * Compared with the eventStatus column by EventEntry.cancelled.
	 */
	private static final int STATUS_CANCELED = 2;
	
	/**
	 * Set only in InitializeTask.onPostExecute, so until then defaultServer returns null,
	 * calendarFetching returns false and savePreferences does nothing.
	 */
	private static AndroidServer _server;
	
	/**
	 * Set in postInitialize; both tasks query the provider through it.
	 */
	private Context _context;
	
	private String _baseUrl;
	// calendar holds android ID, display name and color
	private List<Map<String, Object>> _calendars;
	/**
	 * Days before today from which non-repeating events are imported: negative leaves the cutoff
	 * at 0, 0 means from today, and the preference default is 30.
	 */
	private int _syncDuration;
	private CalendarManager _cm;
	/**
	 * Set true in each FetchCalendarTask constructor and false on every onPostExecute path; if
	 * fetches overlap, the first one to finish clears it.
	 */
	private boolean _calendarFetching;
	/**
	 * Its doUpdate runs syncAllCalendars(false), a fetch followed by a sync without resetting
	 * lastSync.
	 */
	private AutoUpdater _autoUpdater;
	
	/**
	 * The server is built in the background; the instance becomes available only after
	 * InitializeTask.onPostExecute.
	 */
	public static void initialize(Context context, SharedPreferences preferences) {
		(new InitializeTask(context, preferences)).execute();
	}
	
	public static void savePreferences(SharedPreferences.Editor editor) {
		if(_server != null)
			_server.save(editor);
	}
	
	public static AndroidServer defaultServer() {
		return _server;
	}
	
	/**
	 * Reads all saved settings; the cached calendar list is restored from its UTF-8 string, or
	 * starts empty when the key is absent.
	 */
	public AndroidServer(SharedPreferences preferences) {
		if(Build.VERSION.SDK_INT < 8)
			_baseUrl = LEGACY_CALENDAR_BASE_URL;
		else
			_baseUrl = CALENDAR_BASE_URL;
		
		_cm = CalendarManager.defaultCalendarManager();
		String cals = preferences.getString(DefaultKeyForCalendars, null);
		if (cals != null) {
			byte[] bytes = null;
			try {
				bytes = cals.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				// utf-8 is always supported
			}
			_calendars = SerializeUtil.deserializeStirngObjectMapArray(bytes);
		} 
		else
			_calendars = new ArrayList<Map<String, Object>>();
			
		_syncDuration = preferences.getInt(DefaultKeyForSyncDuration, 30);
		
		_autoUpdater = new AutoUpdater() {
			public void doUpdate() {
				syncAllCalendars(false);
			}
		};
		// An unset interval defaults to 0, which save treats as "remove the key".
		_autoUpdater.setAutoUpdateInterval(preferences.getInt(DefaultKeyForUpdateInterval, 0));
	}
	
	/**
	 * _context must be assigned before the fetch task starts, because its doInBackground obtains
	 * the ContentResolver from _context.
	 */
	private void postInitialize(Context context) {
		_context = context;
		_autoUpdater.activate();
		(new FetchCalendarTask(null)).execute();
	}
	
	
	
	private void save(SharedPreferences.Editor editor) {
		editor.putInt(DefaultKeyForSyncDuration, _syncDuration);
		if(_autoUpdater.autoUpdateInterval() == 0)
			editor.remove(DefaultKeyForUpdateInterval);
		else
			editor.putInt(DefaultKeyForUpdateInterval, _autoUpdater.autoUpdateInterval());
		
		byte[] bytes = SerializeUtil.serializeStringObjectMapArray(_calendars);
		String value = null;
		try {
			// A null serialization is stored as a null string under the calendars key.
			value = (bytes == null) ? null : new String(bytes, "utf-8");
			editor.putString(DefaultKeyForCalendars, value);
		} catch (UnsupportedEncodingException e) {
			// utf-8 is always supported
		}
	}

	public static boolean calendarFetching() {
		return (_server != null) && _server._calendarFetching;
	}
	
	public final int syncDuration() {
		return _syncDuration;
	}

	/**
	 * Affects only later syncCalendar calls, which read the duration when computing the cutoff.
	 */
	public final void setSyncDuration(int syncDuration) {
		this._syncDuration = syncDuration;
	}
	
	public int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}
	
	public void setAutoUpdateInterval(int interval) {
		_autoUpdater.setAutoUpdateInterval(interval);
	}
	
	
	/**
	 * Returns the live list, which every successful fetch clears and refills in onPostExecute.
	 */
	public List<Map<String, Object>> calendars() {
		return _calendars;
	}

	public void asynchronousFetchCalendars(ResponseListener listener) {
		new FetchCalendarTask(listener).execute();
	}

	/**
	 * Returns false without querying when no calendar in the manager is an Android calendar;
	 * otherwise starts a fetch that syncs each Android calendar afterwards, passing clearCache on
	 * as the reload flag.
	 */
	public boolean syncAllCalendars(boolean clearCache) {
		//is there any Android calendar?
		boolean hasCalendar = false;
		for(TwitcalCalendar tcal: _cm.calendarArray()) {
			if(tcal.isAndroidCalendar()) {
				hasCalendar = true;
				break;
			}
		}
		if(!hasCalendar)
			return false;
		
		(new FetchCalendarTask(null, true, clearCache)).execute();
		
		return true;
		
	}
	
	/**
	 * Events are removed first, then the sync runs with clearCache true, so lastSync is reset to 0
	 * and saved before the task starts.
	 */
	public void resetAndSyncCalendar(TwitcalCalendar calendar) {
		_cm.removeAllEventsFromCalendar(calendar);
		syncCalendar(calendar, true);
	}
	
	/**
	 * Example: with _syncDuration 30, since is today's start moved back 30 days; with 0 it is
	 * today; with -1 it stays 0, so the past-event filter in SyncCalendarTask drops nothing with a
	 * non-negative end.
	 */
	private void syncCalendar(TwitcalCalendar calendar, boolean clearCache) {
		long since = 0;
		if(_syncDuration >= 0) {
			since = CalendarProfile.today();
			if(_syncDuration > 0) {
				Calendar cal = CalendarProfile.calendar();
				cal.setTimeInMillis(since);
				cal.add(Calendar.DATE, -syncDuration());
				since = cal.getTimeInMillis();
			}
		}
		
		// Resets and saves lastSync on the calendar before the import task is created.
		if(clearCache) {
			calendar.setLastSync(0);
			_cm.save(calendar);
		}
		
		(new SyncCalendarTask(calendar, since)).execute();
	}
	
	/**
	 * The linked Twitcal calendar's title wins over the provider's display name; the same rule
	 * applies to color below.
	 */
	public String title(Map<String, Object> calendarMap) {
		Long androidId = (Long) calendarMap.get(ANDROID_ID);
		TwitcalCalendar tcal = _cm.calendarByAndroidId(androidId);
		if(tcal != null)
			return tcal.title();
		else
			return (String) calendarMap.get(CALENDAR_DISPLAY_NAME);
	}
	
	public int color(Map<String, Object> calendarMap) {
		Long androidId = (Long) calendarMap.get(ANDROID_ID);
		TwitcalCalendar tcal = _cm.calendarByAndroidId(androidId);
		if(tcal != null)
			return tcal.color();
		else
			return (Integer) calendarMap.get(CALENDAR_COLOR);
	}
	
	/**
	 * True exactly when a Twitcal calendar is linked to this map's Android ID.
	 */
	public boolean syncEnabled(Map<String, Object> calendarMap) {
		Long androidId = (Long) calendarMap.get(ANDROID_ID);
		return _cm.calendarByAndroidId(androidId) != null;
	}
	

	
	/**
	 * Makes the linked calendars match the given selection. Example: selected IDs 5 and 7 with
	 * Android calendars linked to 5 and 9: 9 is removed, 5 is kept, and a calendar is set up for
	 * 7. A null list removes every linked Android calendar.
	 */
	public void setAndroidToTwitcalSyncCalendars(List<Map<String, Object>> calendars) {
		// calendars to sync
		Map<Long, Map<String, Object>> mapAndroidToCalendar = new HashMap<Long, Map<String,Object>>(calendars == null ? 0 : calendars.size());
		if(calendars != null) {
			for(Map<String, Object> calendar: calendars) {
				Long androidId = (Long) calendar.get(ANDROID_ID);
				mapAndroidToCalendar.put(androidId, calendar);
			}
		}
		
		// existing twitcal calendars
		List<TwitcalCalendar> calendarsToDelete = new ArrayList<TwitcalCalendar>();
		for(TwitcalCalendar tcal: _cm.calendarArray()) {
			long androidId = tcal.androidId();
			// Android ID 0 marks a calendar that is not linked to any provider calendar.
			if(androidId == 0)
				continue;
			
			//get corresponding android calendar with same android ID
			boolean enable = mapAndroidToCalendar.containsKey(androidId);
			
			if(tcal.isAndroidCalendar()) {
				//existing android twitcal
				if(enable) {
					//both enabled: remove from map, but keep twitcal
					mapAndroidToCalendar.remove(androidId);
				}
				else {
					//twitcal enabled but no android enable: mark the twitcal to delete
					calendarsToDelete.add(tcal);
				}
				
			}
		}
		
		// Removal happens after the loop, so calendarArray is not changed while it is being
		// iterated.
		while(calendarsToDelete.size() > 0) {
			TwitcalCalendar tcal = calendarsToDelete.remove(calendarsToDelete.size()-1);
			_cm.removeCalendar(tcal, false);
		}
		
		//set left android calendars
		for(Map<String, Object> calendar: mapAndroidToCalendar.values()) {
			Long androidId = (Long) calendar.get(ANDROID_ID);
			// Maps without an Android ID are skipped instead of producing a calendar with a null
			// link.
			if(androidId == null)
				continue;
			
			//new android twitcal
			String name = (String) calendar.get(CALENDAR_DISPLAY_NAME);
			int color = (Integer) calendar.get(CALENDAR_COLOR);
			// The calendar returned for this name and color is linked to the provider ID and then
			// handed back through updateCalendar.
			TwitcalCalendar tcal = _cm.calendarWithTitle(name, color);
			tcal.setAndroidId(androidId);
			
			_cm.updateCalendar(tcal);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// FetchCalendarTask: fetch Android Calendar list into cache
	///////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	private class FetchCalendarTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		private ResponseListener _listener;
		private Exception _exception;
		/**
		 * When set, every Android calendar is synced after the calendar list is refreshed, with
		 * _reloadEvents passed on as clearCache.
		 */
		private boolean _withSync;
		private boolean _reloadEvents;
		
		FetchCalendarTask(ResponseListener listener) {
			this(listener, false, false);
		}
			
		FetchCalendarTask(ResponseListener listener, boolean withSync, boolean reloadEvents) {
			_listener = listener;
			_withSync = withSync;
			_reloadEvents = reloadEvents;
			
			// Runs on the caller's thread when the task is created, so calendarFetching is true
			// before execute returns.
			_calendarFetching = true;
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Void... arg0) {
			try {
				String[] projection = new String[] { ANDROID_ID, CALENDAR_DISPLAY_NAME, CALENDAR_COLOR };
				Cursor cur = null;
				//_context is not supposed to be null
				String selection = 
					CALENDAR_SYNC_ACCOUNT_TYPE + "='" + ACCOUNT_TYPE_LOCAL + "'";
				ContentResolver cr = _context.getContentResolver();
				Uri uri = Uri.parse(_baseUrl + PATH_CALENDARS);
				cur = cr.query(uri, projection, selection, null, null);

				if(cur == null) {
					Log.e(TAG, "request to content provider failed");
					return null;
				}

				// traverse each result
				List<Map<String, Object>> calendars = new ArrayList<Map<String, Object>>();
				// An empty result yields an empty list, which clears _calendars and, in
				// onPostExecute, unlinks every Android calendar.
				if (cur.moveToFirst()) {
					int androidIdColumn = cur.getColumnIndex(ANDROID_ID);
					int displayNameColumn = cur.getColumnIndex(CALENDAR_DISPLAY_NAME);
					int colorColumn = cur.getColumnIndex(CALENDAR_COLOR);
					do {
						Map<String, Object> calendar = new HashMap<String, Object>();
						calendar.put(ANDROID_ID, cur.getLong(androidIdColumn));
						calendar.put(CALENDAR_DISPLAY_NAME, cur.getString(displayNameColumn));
						calendar.put(CALENDAR_COLOR, cur.getInt(colorColumn));
						calendars.add(calendar);
					}
					while(cur.moveToNext());
				}
				cur.close();
				
				return calendars;
			}
			catch(Exception ex) {
				_exception = ex;
				return null;
			}
		}
		
		protected void onPostExecute(List<Map<String, Object>> calendars) {
			if (calendars == null) {
				if(_listener != null)
					_listener.requestDidEnd(new ResponseEvent(AndroidServer.this, _exception));
				_calendarFetching = false;
				return;
			}
			
			try {
				// Cleared and rebuilt from the fresh result, so entries for vanished calendars
				// drop out.
				_calendars.clear();
				
				List<TwitcalCalendar> changed = new ArrayList<TwitcalCalendar>();
				
				//to check disappear and rename
				List<TwitcalCalendar> androids = _cm.calendarArray();
				
				for (Map<String, Object> calendar : calendars) {
					TwitcalCalendar tcal = _cm.calendarByAndroidId((Long)calendar.get(ANDROID_ID));
					if(tcal != null) {
						androids.remove(tcal);

						boolean isDirty = false;
						//check existence and change
						String title = (String) calendar.get(CALENDAR_DISPLAY_NAME);
						// A null title or color from the provider leaves the existing value
						// unchanged; only real differences mark the calendar for saving.
						if(title != null && !tcal.title().equals(title)) {
							tcal.setTitle(title);
							isDirty |= true;
						}
						Integer color = (Integer) calendar.get(CALENDAR_COLOR);
						if(color != null && tcal.color() != color) {
							tcal.setColor(color);
							isDirty |= true;
						}
						
						if(isDirty && !changed.contains(tcal))
							changed.add(tcal);
					}
					// A provider calendar is kept in the cache if it is unlinked or linked to an
					// Android calendar; one linked to a non-Android calendar is left out.
					if(tcal == null || tcal.isAndroidCalendar())
						_calendars.add(calendar);
				}
				
				//check disappearance
				for(TwitcalCalendar tcal: androids) {
					if(!tcal.isAndroidCalendar())
						continue;

					// Clearing the Android ID unlinks a calendar whose provider calendar
					// disappeared; it is saved with the other changes below.
					tcal.setAndroidId(0);
					if(!changed.contains(tcal))
						changed.add(tcal);
				}
			
				//write back to CalendarManager
				for(TwitcalCalendar tcal: changed)
					_cm.save(tcal);
	
				// The listener is notified and the flag cleared before any sync tasks are started.
				if(_listener != null)
					_listener.requestDidEnd(new ResponseEvent(AndroidServer.this));
				
				//fetching end
				_calendarFetching = false;
				
				if(_withSync) {
					List<TwitcalCalendar> calendarArray = _cm.calendarArray();
					for(TwitcalCalendar tcal: calendarArray) {
						if(!tcal.isAndroidCalendar()) {
							continue;
						}
						syncCalendar(tcal, _reloadEvents);
					}
					_autoUpdater.setUpdated();
				}
			}
			catch(Exception ex) {
				if(_listener != null)
					_listener.requestDidEnd(new ResponseEvent(AndroidServer.this, ex));
				_calendarFetching = false;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// SyncCalendarTask: import Android Calendar events into a Twitcal calendar
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public static class EventEntry {
		private long androidId;
		private String syncId;
		private int status;
		
		private String title;
		private String desc;
		private String location;
		private long dtstart;
		private long dtend;
		/**
		 * Raw allDay column; any nonzero value makes allday() return true.
		 */
		private int allday;
		private String rrule;
		private String originalEvent;
		private long originalStartTime;
		
		private String timezone;
		
		public final long androidId() {
			return androidId;
		}
		
		public final boolean cancelled() {
			return status == STATUS_CANCELED;
		}
		
		public final String title() {
			return title;
		}
		public final String description() {
			return desc;
		}
		public final String location() {
			return location;
		}
		public final long dtstart() {
			return dtstart;
		}
		public final long dtend() {
			return dtend;
		}
		public final boolean allday() {
			return allday != 0;
		}
		public final String rrule() {
			return rrule;
		}
		
		public final String timezone() {
			return timezone;
		}
	}
	
	/**
	 * Keeps only the calendar's Android ID and UID; the calendar is looked up by UID again at each
	 * import, so imports are skipped if it has been removed in the meantime.
	 */
	private class SyncCalendarTask extends AsyncTask<Void, Void, Void> {
		private long _calendarAndroidId;
		private String _calendarUid;
		/**
		 * Maps provider event ID to Twitcal event: filled with already imported events before
		 * importing, then extended with each event imported in this run.
		 */
		private Map<Long, TwitcalEvent> _androidIdEventMap;
		private long _since;
		
		SyncCalendarTask(TwitcalCalendar calendar, long since) {
			_calendarAndroidId = calendar.androidId();
			_calendarUid = calendar.uid();
			_since = since;
			
			_androidIdEventMap = new HashMap<Long, TwitcalEvent>();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			//query
			String[] projection = new String[] {
					ANDROID_ID, EVENT_SYNC_ID, EVENT_STATUS, EVENT_DELETED,  EVENT_TITLE, EVENT_DESCRIPTION, EVENT_LOCATION, 
					EVENT_DTSTART, EVENT_DTEND, EVENT_ALL_DAY, EVENT_RRULE, EVENT_ORIGINAL_EVENT, EVENT_ORIGINAL_START_TIME,
					EVENT_TIMEZONE,
				};
			Cursor cur = null;
			//_context is not supposed to be null
			String selection = EVENT_CALENDAR_ID + "=" + _calendarAndroidId;
			ContentResolver cr = AndroidServer.this._context.getContentResolver();
			Uri uri = Uri.parse(AndroidServer.this._baseUrl + PATH_EVENTS);
			cur = cr.query(uri, projection, selection, null, null);

			if(cur == null) {
				Log.e(TAG, "request to content provider failed");
				return null;
			}

			// read event rows
			List<EventEntry> eventEntries = new ArrayList<EventEntry>();
			// A calendar with no rows closes the cursor and ends without importing anything.
			if (cur.moveToFirst()) {
				//get column index
				int androidIdColumn = cur.getColumnIndex(ANDROID_ID);
				int syncIdColumn = cur.getColumnIndex(EVENT_SYNC_ID);
				int statusColumn = cur.getColumnIndex(EVENT_STATUS);
				int titleColumn = cur.getColumnIndex(EVENT_TITLE);
				int descColumn = cur.getColumnIndex(EVENT_DESCRIPTION);
				int locationColumn = cur.getColumnIndex(EVENT_LOCATION);
				int dtstartColumn = cur.getColumnIndex(EVENT_DTSTART);
				int dtendColumn = cur.getColumnIndex(EVENT_DTEND);
				int timezoneColumn = cur.getColumnIndex(EVENT_TIMEZONE);
				int allDayColumn = cur.getColumnIndex(EVENT_ALL_DAY);
				int rruleColumn = cur.getColumnIndex(EVENT_RRULE);
				int originalEventColumn = cur.getColumnIndex(EVENT_ORIGINAL_EVENT);
				int originalInstanceTimeColumn = cur.getColumnIndex(EVENT_ORIGINAL_START_TIME);
				int deletedColumn = cur.getColumnIndex(EVENT_DELETED);

				//traverse rows
				do {
					//if deleted, escape
					Integer deleted = cur.getInt(deletedColumn);
					// Deleted rows are skipped; continue in the do-while still evaluates
					// moveToNext, so the scan goes on.
					if(deleted != null && deleted != 0)
						continue;

					EventEntry entry = new EventEntry();
					entry.androidId = cur.getLong(androidIdColumn);
					entry.syncId = cur.getString(syncIdColumn);
					entry.title = cur.getString(titleColumn);
					entry.desc = cur.getString(descColumn);
					entry.location = cur.getString(locationColumn);
					entry.status = cur.getInt(statusColumn);
					entry.dtstart = cur.getLong(dtstartColumn);
					entry.dtend = cur.getLong(dtendColumn);
					entry.timezone = cur.getString(timezoneColumn);
					entry.allday = cur.getInt(allDayColumn);
					entry.rrule = cur.getString(rruleColumn);
					entry.originalEvent = cur.getString(originalEventColumn);
					entry.originalStartTime = cur.getLong(originalInstanceTimeColumn);
					
					//filter past event
					if(entry.rrule == null) {
						if(entry.dtend < _since) {
							continue;
						}
					}
					
					eventEntries.add(entry);
				}
				while(cur.moveToNext());
				cur.close();
			}
			else {
				cur.close();
				return null;
			}
			
			
			{
				// Existing events are looked up inside a UIOperation; the background code reads
				// _androidIdEventMap only after postAndWait returns.
				final List<EventEntry> eventEntriesInner = eventEntries; 
				(new ExecutionQueue.UIOperation() {
					public void run() {
						try {
							for(EventEntry eventEntry: eventEntriesInner) {
								TwitcalEvent event = _cm.eventByAndroidId(eventEntry.androidId);
								if(event == null)
									continue;
								
								if(eventEntriesInner != null) {
									_androidIdEventMap.put(eventEntry.androidId, event);
								}
							}
						}
						catch(Exception ex) {
							Log.e(TAG, "error in building androidId - uid map", ex);
						}
						setFinished();
					}
				}).postAndWait();
			}
			
			//map: ONLY EXCEPTIONS -- android syncId to list of entries
			Map<String, List<EventEntry>> syncEntryMap = new HashMap<String, List<EventEntry>>();
			for(EventEntry entry: eventEntries) {
				
				//get corresponding event
				TwitcalEvent event = _androidIdEventMap.get(entry.androidId);
				
				// The exception row is recorded under its series and is still imported as an
				// event, unless it is cancelled and has never been imported.
				if(entry.originalEvent != null) {
					//check for exception
					List<EventEntry> list = syncEntryMap.get(entry.originalEvent);
					if(list == null) {
						list = new ArrayList<EventEntry>();
						syncEntryMap.put(entry.originalEvent, list);
					}
					list.add(entry);
					
					//if cancelled and not yet imported -- do NOT proceed, just leave as EXDATE
					if(entry.cancelled() && event == null)
						continue;
				}

				//translate to TwitcalEvent
				Map<String, Object> dict = IcsSerializer.eventDictionaryFromAndroidCalendarEvent(entry);
				
				//exist corresponding event?
				if(event != null) {
					// Reusing the existing event's UID makes the import target that event; new
					// rows get a fresh UUID.
					dict.put("UID", event.uid());
				}
				else {
					dict.put("UID", CalendarManager.stringForUuid());
				}
				
				//check exceptions
				List<EventEntry> exceptions = syncEntryMap.get(entry.syncId);
				if(exceptions != null) {
					List<Long> exdates = new ArrayList<Long>(exceptions.size());
					for(EventEntry ex: exceptions) {
						// Exceptions without an original instance time add no exclusion date.
						if(ex.originalStartTime != 0l) {
							exdates.add(CalendarProfile.date(ex.originalStartTime));
						}
					}
					
					dict.put("EXDATE", exdates);
					
					//remove from map
					syncEntryMap.remove(entry.syncId);
				}
				
				{
				final Map<String, Object> dict2 = dict;
				final List<EventEntry> eventEntriesInner = eventEntries;
				(new ExecutionQueue.UIOperation() {
					public void run() {
						try {
							TwitcalCalendar tcal = _cm.calendarByUid(_calendarUid);
							if(tcal != null) {
								TwitcalEvent event = _cm.importEventFromDictionary(dict2, tcal);
								// Events imported with a nonzero Android ID are recorded so the
								// final loop can find series imported in this run.
								if(eventEntriesInner != null && event.androidId() != 0l) {
									_androidIdEventMap.put(event.androidId(), event);
								}
							}
						}
						catch(Exception ex) {
							Log.e(TAG, "error in importing event", ex);
						}						
						setFinished();
					}
				}).postAndWait();
				}
			}
			
			//process exceptions where original is not modified
			for(String syncId: syncEntryMap.keySet()) {
				EventEntry oriEntry = getOriginalEvent(eventEntries, syncId);
				if(oriEntry == null)
					continue;
				
				TwitcalEvent oriEvent = _androidIdEventMap.get(oriEntry.androidId);
				if(oriEvent == null)
					continue;
				
				List<EventEntry> foundExceptions = syncEntryMap.get(syncId);
				if(foundExceptions == null)
					continue;
					
				List<Long> exdates = new ArrayList<Long>(foundExceptions.size());
				for(EventEntry foundEntry: foundExceptions) {
					if(foundEntry.originalStartTime != 0l) {
						exdates.add(CalendarProfile.date(foundEntry.originalStartTime));
					}
				}
				
				new AddExDateOperation(oriEvent.uid(), exdates).postAndWait();
				
			}

			return null;
		}
		
		/**
		 * Adds exclusion dates to an existing event by UID; errors are logged, and setFinished
		 * runs on success and on failure.
		 */
		private class AddExDateOperation extends ExecutionQueue.UIOperation {
			private String eventUid;
			private List<Long> exdates;
			
			AddExDateOperation(String eventUid, List<Long> exdates) {
				this.eventUid = eventUid; 
				this.exdates = exdates;
			}
			public void run() {
				try {
					_cm.addExdatesToEvent(eventUid, exdates, DATASOURCE_ANDROID);
				}
				catch(Exception ex) {
					Log.e(TAG, "error in adding exdate", ex);
				}
				setFinished();
			}
		}
		
		/**
		 * Linear scan returning the first entry with the given sync ID; entries with a null sync
		 * ID never match.
		 */
		private EventEntry getOriginalEvent(List<EventEntry> eventEntries, String syncId) {
			for(EventEntry entry: eventEntries) {
				if(syncId.equals(entry.syncId))
					return entry;
			}
			return null;
		}
		
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Task for loading AndroidServer
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	private static class InitializeTask extends AsyncTask<Void, Void, AndroidServer> {
		private Context _appContext;
		private SharedPreferences _preferences;
		
		InitializeTask(Context appContext, SharedPreferences preferences) {
			_appContext = appContext;
			_preferences = preferences;
		}
		
		@Override
		protected AndroidServer doInBackground(Void... params) {
			return new AndroidServer(_preferences);
		}
		
		@Override
		protected void onPostExecute(AndroidServer result) {
			// From here on defaultServer returns this instance; postInitialize then assigns the
			// context and starts the first fetch.
			_server = result;
			_server.postInitialize(_appContext);
		}
		
	}
	
}
