/*
 * Keeps one process-wide link between the app's local calendars and a Google Calendar account,
 * using the Google Calendar API client. At startup it is built off the main thread from saved
 * preferences, then published and registered as a listener on the calendar manager, so local edits
 * to calendars and events become queued create, update, delete or cancel jobs. The remote calendar
 * list is fetched page by page and merged into a list of small maps keyed by calendar id. Those
 * maps are then applied to the linked local calendars. Sync ids of three characters or fewer are
 * placeholders for queued or running work, and longer ids are server ids. State goes back to
 * preferences only when the app saves them.
 */
package com.pelvonia.hyperion.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the account and calendar-list state and also turns local changes into sync jobs. The only
 * instance is created by InitializeTask and is reached through defaultServer.
 */
public class GoogleServer implements CalendarManager.CalendarChangeListener, CalendarManager.EventChangeListener
{
	//-----------------------------------------------
	// Constants
	
	public static final String EVENT_STATUS_CANCELLED = "cancelled";
	public static final String EVENT_STATUS_CONFIRMED = "confirmed";
	public static final String EVENT_STATUS_TENTATIVE = "tentative";
	
	/**
	 * Only owner and writer make a calendar writable here. They also decide which extra bits are
	 * set in a local calendar's sync info when it is created or refreshed from the list.
	 */
	public static final String ACCESS_ROLE_FREE_BUSY_READER = "freeBusyReader";
	public static final String ACCESS_ROLE_OWNER = "owner";
	public static final String ACCESS_ROLE_READER = "reader";
	public static final String ACCESS_ROLE_WRITER = "writer";
	
	private static final String TAG = "SnapCal.GoogleServer";
	
	//-----------------------------------------------
	// Static variables
	private static final String AppName = "SnapCalAndroid";
	private static final String CompanyName = "Pelvonia";
	
	/**
	 * Stays null until InitializeTask finishes on the main thread, so defaultServer can return
	 * null, and savePreferences and calendarFetching treat that as having no server.
	 */
	private static GoogleServer _server;	// A global object that holds the current Google Calendar account info.
											// It's loaded when the app starts up.
	
    //-----------------------------------------------
    // Class variables
	static final int SYNCID_MIN_LENGTH = 3;
	
	/**
	 * Both placeholders have SYNCID_MIN_LENGTH characters. Every check of the form "length greater
	 * than SYNCID_MIN_LENGTH" therefore treats them as not yet known on the server and skips
	 * update or delete work for them.
	 */
	static final String SYNCID_QUEUED = "000";
	static final String SYNCID_SYNCING = "111";
	
	/**
	 * The presence of the password key marks an account from the older sign-in scheme. The
	 * constructor drops that account, and InitializeTask removes the password key together with
	 * the three keys after it.
	 */
	private static final String DefaultKeyForGoogleAccount = "GoogleAccountName";
	private static final String DefaultKeyForGooglePassword = "GoogleAccountPassword";	// deprecated
	private static final String DefaultKeyForToken = "GoogleAccessToken";				// deprecated
	private static final String DefaultKeyForTokenSecret = "GoogleAccessTokenSecret";	// deprecated
	private static final String DefaultKeyForUserEmail = "GoogleUserEmail";				// deprecated
	private static final String DefaultKeyForCalendars = "GoogleCalendars";
	private static final String DefaultKeyForGoogleSyncToken = "GoogleSyncToken";
	private static final String DefaultKeyForSyncDuration = "GoogleSyncDuration";
	private static final String DefaultKeyForUpdateInterval = "GoogleSyncUpdateInterval";
	
	/**
	 * Keys of each map in _calendars, built by dictionaryForGCalendar. The color value is the list
	 * entry's background color string, parsed with Color.parseColor wherever an int is needed.
	 */
	private static final String DictKeyForSyncId = "syncId";
	private static final String DictKeyForTitle = "title";
	private static final String DictKeyForColor = "color";
	private static final String DictKeyForAccessRole = "accessRole";
	private static final String DictKeyForPrimary = "primary";
	
	private final HttpTransport _transport;
	private final JsonFactory _jsonFactory;
	
	/**
	 * The credential's selected account follows _username; setUsername and signOut keep the two in
	 * step.
	 */
	private GoogleAccountCredential _credential;
	private Calendar _service;
	
	private boolean _oldAccountExisted;
	
	private CalendarManager _cm;
	private ExecutionQueue _queue;
	
	private String _username;
	/**
	 * Last known Google calendar list, persisted as serialized JSON under DefaultKeyForCalendars.
	 * FetchCalendarTask clears it on success and calendarListFinished rebuilds it.
	 */
	private List<Map<String, Object>> _calendars;
	/**
	 * Sync token of the calendar list query, sent so the server returns only changes. It is
	 * cleared on a 410 reply, before a full fetch and on sign-out.
	 */
	private String _syncToken;
	/**
	 * Number of past days of events to pull. As syncCalendar computes minTime, 0 starts at today
	 * and a negative value sets no lower bound.
	 */
	private int _syncDuration;
	
	/**
	 * Set when a FetchCalendarTask is created and cleared on every exit path of
	 * calendarListFinished.
	 */
	private boolean _calendarFetching;	// don't have to archive this property
	private String _serverName;
	
	/**
	 * While active, periodically calls syncAllCalendars(false). It is activated on sign-in and
	 * deactivated by signOut.
	 */
	private AutoUpdater _autoUpdater;
	
	//-----------------------------------------------
	public static final String BadAuthenticationNotification = "GoogleServerBadAuthenticationNotification";
	public static final String DidSyncCalendarNotification = "GoogleServerDidSyncCalendarNotification";
	
    //-----------------------------------------------
	// Class methods
	
	// Called when the app starts
	public static void initialize(Context appContext, SharedPreferences prefs)
	{
		// set up asynchronous task to avoid long blocking operation when the app starts
		new InitializeTask(appContext, prefs).execute();
	}

	// Called when the app saves preference
	public static void savePreferences(SharedPreferences.Editor e)
	{
		// Does nothing until the background initialization has published the server, so settings
		// changed before then are not written.
		if (_server != null)
		{
			_server.save(e);
		}
	}
	
	public static GoogleServer defaultServer()
	{
		return _server;
	}
	
	/**
	 * Builds the server off the main thread, since the constructor reads preferences and creates
	 * the HTTP client. It then publishes the server and finishes setup in onPostExecute on the
	 * main thread.
	 */
	private static class InitializeTask extends AsyncTask<Void, Void, GoogleServer>
	{
		private Context _appContext;
		private SharedPreferences _preferences;
		
		InitializeTask(Context appContext, SharedPreferences preferences)
		{
			_appContext = appContext;
			_preferences = preferences;
		}
		
		@Override
		protected GoogleServer doInBackground(Void... params)
		{
			return new GoogleServer(_appContext, _preferences);
		}
		
		@Override
		protected void onPostExecute(GoogleServer server)
		{
			// remove unused preferences. Do this only for google account
			if (_preferences.contains(DefaultKeyForGooglePassword))
			{
				// The old keys are removed and committed only here, after the constructor has
				// already read the password key to set _oldAccountExisted.
				SharedPreferences.Editor e = _preferences.edit();
				e.remove(DefaultKeyForGooglePassword);
				e.remove(DefaultKeyForToken);
				e.remove(DefaultKeyForTokenSecret);
				e.remove(DefaultKeyForUserEmail);
				e.commit();
			}
			
			// Publishing must come before postInitialize, which registers listeners that may call
			// back into the server.
			_server = server;
			_server.postInitialize(_appContext);
		}
	}
	
	//-----------------------------------------------
    // Instance methods
    private GoogleServer(Context appContext, SharedPreferences prefs)
    {
    	_transport = AndroidHttp.newCompatibleTransport();
    	_jsonFactory = GsonFactory.getDefaultInstance();
    	_cm = CalendarManager.defaultCalendarManager();
    	_queue = ExecutionQueue.defaultQueue();
    	
    	// Both calendar scopes are requested. The credential has no account until a saved name or
    	// setUsername supplies one.
    	_credential = GoogleAccountCredential.usingOAuth2(appContext, Arrays.asList(
    			"https://www.googleapis.com/auth/calendar",
    			"https://www.googleapis.com/auth/calendar.readonly"));
    	// A password saved by the older sign-in scheme forces a signed-out state. The UI can check
    	// oldAccountExisted and call showOldAccountExistedDialog.
    	if (prefs.contains(DefaultKeyForGooglePassword))
    	{
    		// An account from the old sign-in method exists; it is dropped
    		_oldAccountExisted = true;
    		_username = null;
    	}
    	else
    	{
    		_username = prefs.getString(DefaultKeyForGoogleAccount, null);
    		if (_username != null)
    		{
    			_credential.setSelectedAccountName(_username);
    		}
    	}
    	
    	// The root URL can be overridden with the hyperion.google.calendar system property;
    	// otherwise the public API host is used. The application name joins the two constants with
    	// the app version.
    	_service = new Calendar.Builder(_transport, _jsonFactory, _credential)
			.setApplicationName(CompanyName + "-" + AppName + "-" + TwitcalMain.getVersion())
			.setRootUrl(System.getProperty("hyperion.google.calendar", "https://www.googleapis.com/"))
			.build();
    	
    	// The calendar list is stored as a UTF-8 JSON string; when nothing is saved the list
    	// starts empty.
    	String json = prefs.getString(DefaultKeyForCalendars, null);
		if (json != null)
		{
			byte[] bytes = null;
			
			try
			{
				bytes = json.getBytes("utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// do nothing
			}
			
			_calendars = SerializeUtil.deserializeStirngObjectMapArray(bytes);
		}
		else
		{
			_calendars = new ArrayList<Map<String, Object>>();
		}
		
		_syncToken = prefs.getString(DefaultKeyForGoogleSyncToken, null);
		// Defaults to 30 days of past events when nothing is saved.
		_syncDuration = prefs.getInt(DefaultKeyForSyncDuration, 30);
		
		_autoUpdater = new AutoUpdater() {
			@Override
			public void doUpdate()
			{
				// Skips the run while offline instead of queuing jobs, and pulls all calendars
				// without forcing a full resync.
				if (HTTPRequester.networkEnabled() == false)
					return;
				
				GoogleServer.this.syncAllCalendars(false);
			}
		};
		// The interval defaults to 0 when nothing is saved, and save removes the key again
		// whenever the interval is 0.
		_autoUpdater.setAutoUpdateInterval(prefs.getInt(DefaultKeyForUpdateInterval, 0));
    }
    
    /**
     * Needs a Context for the display name, which the background constructor does not keep. Auto
     * update starts only when a saved account was restored.
     */
    private void postInitialize(Context context) {
    	_serverName = context.getResources().getString(R.string.GoogleCalendar);
    	_cm.addChangeListener(this);
    	_cm.addEventChangeListener(this);
    	
    	if (isSignedIn()) {
    		_autoUpdater.activate();
    	}
    }
    
    public boolean oldAccountExisted() {
    	return _oldAccountExisted;
    }
    
    public void showOldAccountExistedDialog(Context context) {
    	Resources res = context.getResources();
    	new AlertDialog.Builder(context)
    		.setMessage(res.getString(R.string.GoogleAccountRemoved))
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			})
			.setCancelable(false)
			.show();
    }
    
    /**
     * Only writes into the editor, so the caller of savePreferences must commit or apply it. Null
     * fields remove their keys, so a signed-out state is saved as missing values.
     */
    private void save(SharedPreferences.Editor e)
    {
    	if (_username == null) {
    		e.remove(DefaultKeyForGoogleAccount);
    	} else {
			e.putString(DefaultKeyForGoogleAccount, _username);
    	}
		
		if (_syncToken == null)
		{
			e.remove(DefaultKeyForGoogleSyncToken);
		}
		else
		{
			e.putString(DefaultKeyForGoogleSyncToken, _syncToken);
		}
		
		e.putInt(DefaultKeyForSyncDuration, _syncDuration);
		
		if (_autoUpdater.autoUpdateInterval() == 0) {
			e.remove(DefaultKeyForUpdateInterval);
		} else {
			e.putInt(DefaultKeyForUpdateInterval, _autoUpdater.autoUpdateInterval());
		}
		
		// If serialization returns null, the key is stored with a null value.
		byte[] bytes = SerializeUtil.serializeStringObjectMapArray(_calendars);
		try
		{
			e.putString(DefaultKeyForCalendars, bytes == null ? null : new String(bytes, "utf-8"));
		}
		catch (UnsupportedEncodingException e2)
		{
			// do nothing
		}
    }
    
	//-----------------------------------------------
	// CalendarManager.CalendarChangeListener methods
	
	@Override
	public void initialized(CalendarManager.CalendarChangeEvent event)
	{
		// do nothing
	}

	@Override
	public void calendarUpdated(CalendarManager.CalendarChangeEvent event)
	{
		// Saves made while merging the server's calendar list carry this tag and are ignored here,
		// so data that came from the server is not pushed back to it.
		if ("DATASOURCE_GOOGLE".equals(event.getDataSource()))
		{
			return;
		}
		
		TwitcalCalendar cal = event.getTarget();
		// Only calendars already created on the server, with an id longer than the placeholders,
		// are updated. A calendar still queued for creation will be created with its current
		// values.
		if (cal.isSyncEnabled() &&
				cal.syncId() != null &&
				cal.syncId().length() > SYNCID_MIN_LENGTH)
		{
			Map<String, Object> oldValues = event.getOldValues();
			if (oldValues == null || oldValues.size() == 0)
			{
				return;
			}
			
			String oldTitle = (String) oldValues.get(DictKeyForTitle);
			Integer oldColor = (Integer) oldValues.get(DictKeyForColor);
			
			// An update is queued only when the title or color differs from the event's old
			// values; other edits are not sent from here.
			if (!cal.title().equals(oldTitle) ||
					cal.color() != oldColor.intValue())
			{
				_queue.addAndExecuteExecutionItem(CalendarSynchronizer.updaterForCalendar(cal));
			}
		}
	}

	@Override
	public void calendarRemoved(CalendarManager.CalendarChangeEvent event)
	{
		TwitcalCalendar cal = event.getTarget();
		// The server calendar is deleted only when all of these hold: the removal asks for it, and
		// the calendar syncs outbound, is writable, is owned by the account and has a real server
		// id.
		if (event.withSyncCalendar() && cal.isOutboundSyncEnabled()
				&& !cal.readOnly() && cal.isOwned()
				&& cal.syncId() != null
				&& cal.syncId().length() > SYNCID_MIN_LENGTH)
		{
			_queue.addAndExecuteExecutionItem(CalendarSynchronizer.deleterForCalendar(cal));
		}
	}
	
	@Override
	public void calendarChanged(CalendarManager.CalendarChangeEvent event)
	{
		// do nothing. no changes for google calendar
	}
	
	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent event)
	{
		// do nothing
	}
	
	@Override
    public void dateChanged(CalendarManager.DateChangeEvent event)
    {
    	// do nothing
    }

    @Override
    public void todayChanged(CalendarManager.DateChangeEvent event)
    {
    	// do nothing
    }
    
	//-----------------------------------------------
	// CalendarManager.EventChangeListener methods
	
	@Override
	public void eventChanged(CalendarManager.EventChangeEvent event)
	{
		// Event saves tagged with the Google data source came from inbound sync and are not echoed
		// back.
		if ("DATASOURCE_GOOGLE".equals(event.getDataSource()))
		{
			return;
		}
		
		// operation 0: add, 1: update, 2: delete
		if (event.getOperation() == 0 ||
				(event.getOperation() == 1 && event.needUpload()))
		{
			TwitcalCalendar oldCal = event.getOldCalendar();
			TwitcalEvent ev = event.getNewEvent();
			
			// event transferred to another calendar is as good as removed
			if (oldCal != null && oldCal.isOutboundSyncEnabled() && ev.syncId() != null) {
				_queue.addAndExecuteExecutionItem(EventSynchronizer.deleterForEvent(ev, oldCal));
				ev.setSyncId(null);
				_cm.save(ev);
			}
			
			// Example: an event with no id gets "000", is saved and gets a creator job. An event
			// whose id is "111" matches neither branch, because its create is already running. An
			// event with a longer id is updated.
			if (ev.calendar().isOutboundSyncEnabled() && ev.calendar().syncId() != null)
			{
				int syncIdLength = (ev.syncId() == null ? 0 : ev.syncId().length());
				if (syncIdLength == 0)
				{
					ev.setSyncId(SYNCID_QUEUED);
					_cm.save(ev);
					
					_queue.addAndExecuteExecutionItem(EventSynchronizer.creatorForEvent(ev));
				}
				else if (syncIdLength > SYNCID_MIN_LENGTH)
				{
					// A nonzero start time cancels one occurrence of a recurring event at that
					// time instead of updating the whole event.
					if (event.getStartTimeToCancel() == 0)
					{
						_queue.addAndExecuteExecutionItem(EventSynchronizer.updaterForEvent(ev));
					}
					else
					{
						_queue.addAndExecuteExecutionItem(EventSynchronizer.cancellerForEventRecurrence(
								ev, event.getStartTimeToCancel()));
					}
				}
			}
		}
		else if (event.getOperation() == 2)
		{
			// One deletion can cover several events. Each is deleted on the server only when its
			// calendar syncs outbound and the event has a real server id.
			int i, count = event.getEventCount();
			for (i = 0; i < count; i++) {
				TwitcalEvent ev = event.getEventAt(i);
				if (ev.calendar().isOutboundSyncEnabled()) {
					int syncIdLength = (ev.syncId() == null ? 0 : ev.syncId().length());
					if (syncIdLength > SYNCID_MIN_LENGTH) {
						_queue.addAndExecuteExecutionItem(EventSynchronizer.deleterForEvent(ev));
					}
				}
			}
		}
	}

	public com.google.api.services.calendar.Calendar calendarService() {
		return _service;
	}
	
	public String serverName() {
		return _serverName;
	}
	
	public String username() {
		return _username;
	}
	
	/**
	 * Static so callers can ask before initialization; returns false while no server exists.
	 */
	public static boolean calendarFetching() {
		return _server != null && _server._calendarFetching;
	}
	
	/**
	 * Signed in means an account name is set, either restored from preferences or set by
	 * setUsername.
	 */
	public boolean isSignedIn()
	{
		return _username != null;
	}
	
	public final int syncDuration() {
		return _syncDuration;
	}
	
	public final void setSyncDuration(int duration)
	{
		// Widening the window, or switching to no lower bound, needs older events that the stored
		// per-calendar tokens would never return, so every Google calendar's token is cleared.
		// Example: going from 30 to 60 days, or from 30 to -1, clears the tokens; going from 30 to
		// 7 does not.
		if (_syncDuration < duration || (duration < 0 && _syncDuration >= 0)) {
			// if more events need to be synchronized, we must clear off the
			// sync token
			for (TwitcalCalendar cal : _cm.calendarArray()) {
				if (cal.isGoogleCalendar()) {
					cal.setSyncToken(null);
					_cm.save(cal);
				}
			}
		}
		_syncDuration = duration;
	}
	
	public int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}
	
	public void setAutoUpdateInterval(int interval) {
		_autoUpdater.setAutoUpdateInterval(interval);
	}
	
	/**
	 * Passing null removes every local Google calendar that has a sync id, since none is in the
	 * empty map. The changes reach preferences only on the next save.
	 */
	public void signOut()
	{
		_autoUpdater.deactivate();
		
		_credential.setSelectedAccountName(null);
		setGoogleToTwitcalSyncCalendars(null);
		_calendars.clear();
		_username = null;
		_syncToken = null;
	}
	
	/**
	 * Credential errors arrive wrapped, so the cause is examined. Returns true when a dialog or
	 * intent was started for the user to resolve the problem; the activity gets the result under
	 * TwitcalMain's request codes.
	 */
	public boolean processRecoverableException(final Activity activity, Exception e) {
		if (e instanceof GoogleAuthIOException) {
			e = (Exception) ((GoogleAuthIOException) e).getCause();
		}
		if (e instanceof GooglePlayServicesAvailabilityException) {
			GooglePlayServicesUtil.getErrorDialog(
				((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode(),
				activity, TwitcalMain.REQUEST_GMS_ERROR_DIALOG).show();
			return true;
		}
		else if (e instanceof UserRecoverableAuthException) {
			activity.startActivityForResult(((UserRecoverableAuthException)e).getIntent(), TwitcalMain.REQUEST_GOOGLE_OAUTH_AUTHENTICATE);
			return true;
		}
		return false;
	}
	
	public List<Map<String, Object>> calendars()
	{
		return _calendars;
	}
	
	private void setUsername(String username)
	{
		_username = username;
		_credential.setSelectedAccountName(_username);
	}
	
	//-----------------------------------------------
	// Async ops
	
	List<CalendarListEntry> executeCalendarListQuery() throws IOException {
		// Uses the saved sync token when there is one, so the server returns only changes since
		// the last list query.
		Calendar.CalendarList.List listQuery = _service.calendarList().list();
		if (_syncToken != null) {
			listQuery.setSyncToken(_syncToken);
		}
		
		List<CalendarListEntry> calendars = new ArrayList<CalendarListEntry>();
		String pageToken = null;
		// Walks every page. The new sync token is kept only from the last page, which has no next
		// page token.
		do {
			if (pageToken != null) {
				listQuery.setPageToken(pageToken);
			}
			try {
				CalendarList calendarList;
				// Each request holds the shared HTTP mutex, so it never runs at the same time as
				// other requests that lock it.
				synchronized (HTTPRequester.httpMutex) {
					calendarList = listQuery.execute();
				}
				
				calendars.addAll(calendarList.getItems());
				pageToken = calendarList.getNextPageToken();
				
				if (pageToken == null) {
					_syncToken = calendarList.getNextSyncToken();
				}
			} catch (IOException e) {
				// Status 410 means the server rejects the sync token. The query restarts without
				// the token from the first page, and the items already collected in this call are
				// dropped in favour of the full list.
				if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException)e).getStatusCode() == 410) {
					Log.w(TAG, "Invalid sync token, clearing calendar list store and re-syncing");
					_syncToken = null;
					return executeCalendarListQuery();
				} else {
					throw e;
				}
			}
		} while (pageToken != null);
		return calendars;
	}
	
	/**
	 * Fetches the whole calendar list in the background and passes the result to
	 * calendarListFinished on the main thread. On failure the result is null and the error is
	 * carried in _exception.
	 */
	private class FetchCalendarTask extends AsyncTask<Void, Void, List<CalendarListEntry>>
	{
		private ResponseListener _listener;
		private Exception _exception;
		
		FetchCalendarTask(ResponseListener listener)
		{
			_listener = listener;
			_calendarFetching = true;
		}
		
		@Override
		protected List<CalendarListEntry> doInBackground(Void... arg0)
		{
			try {
				// We are getting the entire list of calendar.
				// Invalidate any bad sync token that may have been cached.
				_syncToken = null;
				
				return executeCalendarListQuery();
			} catch (Exception e) {
				_exception = e;
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List<CalendarListEntry> calendars)
		{
			// Clearing only on success lets calendarListFinished rebuild the list from the full
			// fetch; a failure leaves the previous list in place.
			if (calendars != null)
				_calendars.clear();
			calendarListFinished(calendars, _listener, _exception);
		}
	}
	
	/**
	 * Variant without a listener or error, for callers that hand over an incremental result.
	 */
	void calendarListFinished(List<CalendarListEntry> calendars) {
		calendarListFinished(calendars, null, null);
	}
	
	/**
	 * Merges list entries into _calendars by id and refreshes the linked local calendars.
	 * _calendarFetching is cleared on each path, including failure.
	 */
	void calendarListFinished(List<CalendarListEntry> calendars, ResponseListener listener, Exception exception) {
		// A null list means the fetch failed; the listener gets the exception and nothing is
		// merged.
		if (calendars == null) {
			if (listener != null) {
				listener.requestDidEnd(new ResponseEvent(this, exception));
			}
			_calendarFetching = false;
			return;
		}
		
		try {
			List<TwitcalCalendar> changedCals = new ArrayList<TwitcalCalendar>();
			for (CalendarListEntry newCal : calendars) {
				int oldIndex = -1;
				for (int j = 0; j < _calendars.size(); j++) {
					Map<String, Object> oldCal = _calendars.get(j);
					if (newCal.getId().equals(oldCal.get(DictKeyForSyncId))) {
						oldIndex = j;
						break;
					}
				}
				
				// Entries flagged as deleted are dropped from the stored list; the local calendar
				// is not touched here.
				if (newCal.getDeleted() != null && newCal.getDeleted()) {
					if (oldIndex >= 0) {
						_calendars.remove(oldIndex);
					}
				} else {
					Map<String, Object> newDict = dictionaryForGCalendar(newCal);
					TwitcalCalendar tCal = _cm.calendarBySyncId(
							(String) newDict.get(DictKeyForSyncId));
					// Only a local calendar linked by id and with inbound sync takes server
					// changes. Title, color and access-role bits are compared one by one, and the
					// calendar is collected once if any of them differ.
					if (tCal != null && tCal.isInboundSyncEnabled()) {
						boolean changed = false;
						
						// check title
						String calTitle = (String) newDict.get(DictKeyForTitle);
						if (!tCal.title().equals(calTitle)) {
							tCal.setTitle(calTitle);
							changed = true;
						}

						// check color
						int calColor = Color.parseColor((String) newDict.get(DictKeyForColor));
						if (tCal.color() != calColor) {
							tCal.setColor(calColor);
							changed = true;
						}
						
						// check sync info bits that depend on the access role
						int newSyncInfo = tCal.syncInfo();
						newSyncInfo &= ~0x8c;
						String accessRole = (String) newDict.get(DictKeyForAccessRole);
						if (ACCESS_ROLE_OWNER.equals(accessRole)) {
							newSyncInfo |= 0x0c;
						} else if (ACCESS_ROLE_WRITER.equals(accessRole)) {
							newSyncInfo |= 0x84;
						}
						if (tCal.syncInfo() != newSyncInfo) {
							tCal.setSyncInfo(newSyncInfo);
							changed = true;
						}
						
						if (changed && !changedCals.contains(tCal)) {
							changedCals.add(tCal);
						}
					}
					
					// Known ids are replaced in place, keeping list order; new ids are appended.
					if (oldIndex < 0) {
						_calendars.add(newDict);
					} else {
						_calendars.set(oldIndex, newDict);
					}
				}
			}
			
			// unsync all calendars that are no longer in the google calendar list
			List<TwitcalCalendar> oldCals = _cm.calendarArray();
			for (Map<String, Object> cal : _calendars) {
				String syncId = (String)cal.get(DictKeyForSyncId);
				
				for (int j = 0; j < oldCals.size(); j++) {
					if (syncId.equals(oldCals.get(j).syncId())) {
						oldCals.remove(j);
						break;
					}
				}
			}
			
			// Calendars whose creation is queued or running, and those with no sync data, are left
			// alone. Every other calendar loses its id, its sync info bits in 0x9f (so 0x97
			// becomes 0) and its last-sync time.
			for (TwitcalCalendar cal : oldCals) {
				String syncId = cal.syncId();
				if ((syncId != null && (SYNCID_QUEUED.equals(syncId) || SYNCID_SYNCING.equals(syncId)))
						|| cal.syncData() == null) {
					continue;
				}
				cal.setSyncId(null);
				cal.setSyncInfo(cal.syncInfo() & ~0x9f);
				cal.setLastSync(0);
				if (!changedCals.contains(cal)) {
					changedCals.add(cal);
				}
			}
			
			// The DATASOURCE_GOOGLE tag makes calendarUpdated ignore these saves, so refreshed
			// titles and colors are not sent back to the server. An empty batch is not saved.
			if (changedCals.size() > 0) {
				_cm.save(changedCals, "DATASOURCE_GOOGLE");
			}
			if (listener != null) {
				listener.requestDidEnd(new ResponseEvent(this));
			}
			_calendarFetching = false;
		} catch (Exception e) {
			if (listener != null) {
				listener.requestDidEnd(new ResponseEvent(this, e));
			}
			_calendarFetching = false;
		}
	}
	
	public void asynchronousFetchCalendarsWithUsername(String username,
			ResponseListener listener)
	{
		// The previous account's calendars and token are cleared before the new account name is
		// set, and auto update, which signOut stopped, runs again for the new account.
		signOut();
		setUsername(username);
		_autoUpdater.activate();
		asynchronousFetchCalendars(listener);
	}
	
	public void asynchronousFetchCalendars(ResponseListener listener)
	{
		new FetchCalendarTask(listener).execute((Void[]) null);
	}
	
	/**
	 * Returns false when signed out or when no calendar has sync enabled. Otherwise one list fetch
	 * is queued before the first calendar's jobs, and then each enabled calendar is synced.
	 */
	public boolean syncAllCalendars(boolean allEvents)
	{
		if (!isSignedIn())
			return false;
		
		boolean fetchedCalendar = false;
		for (TwitcalCalendar cal : _cm.calendarArray())
		{
			if (!cal.isSyncEnabled())
				continue;

			if (!fetchedCalendar)
			{
				_queue.addAndExecuteExecutionItem(CalendarSynchronizer.calendarListFetcher());
				fetchedCalendar = true;
			}
			
			syncCalendar(cal, allEvents);
		}
		
		return fetchedCalendar;
	}
	
	/**
	 * Local events are removed first, so the full pull that follows rebuilds the calendar from the
	 * server.
	 */
	public void resetAndSyncCalendar(TwitcalCalendar cal)
	{
		_cm.removeAllEventsFromCalendar(cal);
		syncCalendar(cal, true);
	}
	
	private void syncCalendar(TwitcalCalendar cal, boolean allEvents)
	{
		String calSyncId = cal.syncId();
		// No id, or a placeholder, means no server calendar yet. A local outbound calendar with no
		// id gets "000" and a creator job. Google calendars are never created from here, and a
		// placeholder means creation is already pending.
		if (calSyncId == null || calSyncId.length() <= SYNCID_MIN_LENGTH)
		{
			// if there is no outbound sync id and outbound sync is enabled,
			// create it
			if (calSyncId == null && cal.isOutboundSyncEnabled() && !cal.isGoogleCalendar())
			{
				cal.setSyncId(SYNCID_QUEUED);
				_cm.save(cal);
				
				_queue.addAndExecuteExecutionItem(CalendarSynchronizer.creatorForCalendar(cal));
			}
			
			return;
		}
			
		if (cal.isInboundSyncEnabled())
		{
			// Lower bound for inbound events: with _syncDuration 30 it is today minus 30 days,
			// with 0 it is today, and with a negative value it stays 0.
			long minTime = 0;
			if (_syncDuration >= 0)
			{
				minTime = CalendarProfile.today();
				if (_syncDuration > 0)
				{
					java.util.Calendar cal2 = CalendarProfile.calendar();
					cal2.setTimeInMillis(minTime);
					cal2.add(java.util.Calendar.DATE, -syncDuration());
					minTime = cal2.getTimeInMillis();
				}
			}
			
			// A full sync drops the calendar's token and last-sync time before the job is queued,
			// so the job fetches every event in range.
			if (allEvents) {
				cal.setSyncToken(null);
				cal.setLastSync(0);
				_cm.save(cal);
			}
			
			if (cal.syncId() == null) {
				Log.w(TAG, "calendar " + cal.title() + " doesn't have google calendar id");
			} else if (!_queue.hasSynchronizer(cal.uid())) {
				_queue.addAndExecuteExecutionItem(CalendarSynchronizer.inboundSynchronizerForCalendar(cal, minTime));
			}
		}
		
		// outbound synchronization
		if (cal.isOutboundSyncEnabled())
		{
			List<TwitcalEvent> events = _cm.eventsByCalendar(cal);
			for (TwitcalEvent ev : events)
			{
				long lastSync = ev.lastSync();	// lastSync == 0 means the event is just created
				// Events that are new or changed since their last sync are pushed. An event whose
				// stamp is not newer than lastSync is unchanged and skipped.
				if (lastSync != 0 && ev.dtstamp() <= lastSync)
				{
					continue;
				}
				
				int syncIdLength = (ev.syncId() == null ? 0 : ev.syncId().length());
				
				if (syncIdLength == 0)
				{
					ev.setSyncId(SYNCID_QUEUED);
					_cm.save(ev);
					
					_queue.addAndExecuteExecutionItem(EventSynchronizer.creatorForEvent(ev));
				}
				else if (syncIdLength > SYNCID_MIN_LENGTH)
				{
					_queue.addAndExecuteExecutionItem(EventSynchronizer.updaterForEvent(ev));
				}
			}
		}
	}
	
	/**
	 * Recreates the server calendar from local data. Every event loses its id and last-sync time
	 * so it will be created again. A delete of the old server calendar is then added ahead of a
	 * create, and only the second call starts the queue.
	 */
	public void reverseSyncCalendar(TwitcalCalendar cal)
	{
		if (cal.isSyncEnabled() && cal.syncId() != null &&
				cal.syncId().length() > SYNCID_MIN_LENGTH)
		{
			List<TwitcalEvent> evs = _cm.eventsByCalendar(cal);
			
			for (TwitcalEvent ev : evs)
			{
				ev.setSyncId(null);
				ev.setLastSync(0);
			}
			_cm.save(null, evs);
			
			_queue.addExecutionItem(CalendarSynchronizer.deleterForCalendar(cal));
			_queue.addAndExecuteExecutionItem(CalendarSynchronizer.creatorForCalendar(cal));
		}
	}
	
	/**
	 * Makes the same create-or-update choice as eventChanged, for a single event. Does nothing
	 * when signed out or when the calendar does not sync outbound.
	 */
	public void syncEvent(TwitcalEvent ev)
	{
		if (!isSignedIn())
			return;
		
		TwitcalCalendar cal = ev.calendar();
		if (cal.isOutboundSyncEnabled())
		{
			int syncIdLength = (ev.syncId() == null ? 0 : ev.syncId().length());
			if (syncIdLength == 0)
			{
				ev.setSyncId(SYNCID_QUEUED);
				_cm.save(ev);
				
				_queue.addAndExecuteExecutionItem(EventSynchronizer.creatorForEvent(ev));
			}
			else if (syncIdLength > SYNCID_MIN_LENGTH)
			{
				_queue.addAndExecuteExecutionItem(EventSynchronizer.updaterForEvent(ev));
			}
		}
	}

	//-----------------------------------------------
	// Methods for dealing with internal data dictionaries

	public String title(Map<String, Object> gcal)
	{
		// The linked local calendar's title is returned first, since it can differ from the
		// server's. The stored list title is used only when no local calendar has this id.
		String syncId = (String) gcal.get(DictKeyForSyncId);
		TwitcalCalendar cal = _cm.calendarBySyncId(syncId);
		if (cal != null)
		{
			return cal.title();
		}
		else
		{
			return (String) gcal.get(DictKeyForTitle);
		}
	}

	public int color(Map<String, Object> gcal)
	{
		// As with title, the local calendar's color is returned first; the stored color string is
		// parsed only as a fallback.
		String syncId = (String) gcal.get(DictKeyForSyncId);
		TwitcalCalendar cal = _cm.calendarBySyncId(syncId);
		if (cal != null)
		{
			return cal.color();
		}
		else
		{
			return Color.parseColor((String) gcal.get(DictKeyForColor));
		}
	}

	public boolean readOnly(Map<String, Object> gcal)
	{
		// Any role other than owner or writer, including a missing one, counts as read-only.
		String role = (String) gcal.get(DictKeyForAccessRole);
		return (!ACCESS_ROLE_OWNER.equals(role) && !ACCESS_ROLE_WRITER.equals(role));
	}

	public boolean syncEnabled(Map<String, Object> gcal)
	{
		String syncId = (String) gcal.get(DictKeyForSyncId);
		TwitcalCalendar cal = _cm.calendarBySyncId(syncId);
		if (cal == null)
			return false;
		else
			return cal.isSyncEnabled();
	}
	
	public boolean isSyncedEvent(TwitcalEvent ev)
	{
		// An event counts as synced only when its calendar syncs and it holds a real server id,
		// not a placeholder.
		return ev.calendar().isSyncEnabled()
			&& (ev.syncId() != null && ev.syncId().length() > SYNCID_MIN_LENGTH);
	}

	public void setGoogleToTwitcalSyncCalendars(List<Map<String, Object>> gcals)
	{
		// Maps the chosen list entries by id. An empty map, as signOut passes, means no Google
		// calendar is wanted.
		Map<String, Map<String, Object>> gcalmap = new HashMap<String, Map<String, Object>>((gcals == null ? 0 : gcals.size()));
		if (gcals != null)
		{
			for (Map<String, Object> gc : gcals)
			{
				gcalmap.put((String) gc.get(DictKeyForSyncId), gc);
			}
		}
		
		List<TwitcalCalendar> cals = new ArrayList<TwitcalCalendar>();
		for (TwitcalCalendar cal : _cm.calendarArray())
		{
			String syncId = cal.syncId();
			if (syncId != null)
			{
				boolean inMap = gcalmap.containsKey(syncId);
				
				// Local Google calendars still chosen are enabled, and those no longer chosen are
				// collected for removal. Any local calendar whose id is chosen is taken out of the
				// map so it is not created again below.
				if (cal.isGoogleCalendar()) {
					if (inMap) {
						cal.setSyncEnabled(true);
					} else {
						cals.add(cal);
					}
				}
				
				// calendars that already exist locally need not be created below
				if (inMap)
				{
					gcalmap.remove(syncId);
				}
			}
		}
		
		// delete out-dated google-synced local calendars
		while (cals.size() > 0) {
			TwitcalCalendar cal = cals.remove(cals.size() - 1);
			_cm.removeCalendar(cal, false);
		}
		
		// create calendars in local storage that are newly added to google calendar
		for (Map<String, Object> gcal : gcalmap.values())
		{
			String syncId = (String) gcal.get(DictKeyForSyncId);
			// An entry without an id is stored in the map under a null key and is skipped here.
			if (syncId == null)
			{
				continue;
			}
			
			String title = (String) gcal.get(DictKeyForTitle);
			int color = Color.parseColor((String) gcal.get(DictKeyForColor));
			
			TwitcalCalendar cal = _cm.calendarWithTitle(title, color);
			cal.setSyncId(syncId);
			
			int syncInfo = 0x13;
			String accessRole = (String) gcal.get(DictKeyForAccessRole);
			if (ACCESS_ROLE_OWNER.equals(accessRole)) {
				syncInfo |= 0x0c;
			} else if (ACCESS_ROLE_WRITER.equals(accessRole)) {
				syncInfo |= 0x84;
			}
			cal.setSyncInfo(syncInfo);
			
			_cm.updateCalendar(cal);
		}
	}

	/**
	 * Non-Google calendars in the list get sync bits 0x0d, plus 0x02 when writable, and a
	 * last-sync time of 0 so they are pushed in full. Starting from 0, a writable calendar reaches
	 * 0x0f and a read-only one 0x0d. All other non-Google calendars lose the bits in 0x9f. Each
	 * non-Google calendar is passed to updateCalendar.
	 */
	public void setTwitcalToGoogleSyncCalendars(List<TwitcalCalendar> cals)
	{
		for (TwitcalCalendar cal : _cm.calendarArray())
		{
			if (cal.isGoogleCalendar())
			{
				// must be synced
				continue;
			}
			
			boolean updated = false;
			
			if (cals.contains(cal))
			{
				int syncInfo = cal.syncInfo();
				syncInfo |= 0x0d;
				if (!cal.readOnly()) {
					syncInfo |= 0x02;
				}
				
				cal.setSyncInfo(syncInfo);
				cal.setLastSync(0);	// must be synced from scratch
				updated = true;
			}
			else
			{
				int syncInfo = cal.syncInfo();
				syncInfo &= ~0x9f;
				cal.setSyncInfo(syncInfo);
				
				updated = true;
			}
			
			if (updated)
			{
				_cm.updateCalendar(cal);
			}
		}
	}
	
	/**
	 * Builds the stored map for a list entry. A summary override, when set, replaces the
	 * calendar's own summary as the title.
	 */
	private Map<String, Object> dictionaryForGCalendar(CalendarListEntry gcal)
	{
		Map<String, Object> dict = new HashMap<String, Object>();
		String id = gcal.getId();
		dict.put(DictKeyForSyncId, id);
		String summaryOverride = gcal.getSummaryOverride();
		String title = (summaryOverride == null ? gcal.getSummary() : summaryOverride);
		dict.put(DictKeyForTitle, title);
		dict.put(DictKeyForColor, gcal.getBackgroundColor());
		dict.put(DictKeyForAccessRole, gcal.getAccessRole());
		dict.put(DictKeyForPrimary, gcal.getPrimary());
		return dict;
	}
    
    /**
     * True only for credential errors wrapped as GoogleAuthIOException.
     */
    public static boolean isAutheticationRequired(IOException exception) {
    	return exception instanceof GoogleAuthIOException;
    }
    
    public static boolean isRetriableException(IOException exception) {
    	return exception instanceof GoogleAuthIOException;
    }
    
    /**
     * Any 4xx status counts, such as 404 and also 403; every other exception gives false.
     */
    public static boolean isResourceNotFoundException(IOException exception) {
    	if (exception instanceof GoogleJsonResponseException) {
    		int status = ((GoogleJsonResponseException) exception).getStatusCode();
    		return (status >= 400 && status < 500);
    	}
    	return false;
    }
    
    /**
     * Fixed at false, so no exception is treated as needing an immediate retry.
     */
    public static boolean isImmediatelyRetriableException(IOException exception) {
    	return false;
    }
    
    public static boolean isRedirectRequiredException(IOException exception) {
    	return false;
    }
    
    public interface ResponseListener extends EventListener {
    	public void requestDidEnd(ResponseEvent event);
    }
    
    /**
     * Carries the outcome of a request to a ResponseListener; a null exception means success.
     * Credential errors are unwrapped to their cause, as in processRecoverableException.
     */
    public static class ResponseEvent extends EventObject {
    	private Exception _exception;
    	
    	ResponseEvent(GoogleServer server) {
    		super(server);
    	}
    	
    	ResponseEvent(GoogleServer server, Exception exception) {
    		super(server);
    		_exception = (exception instanceof GoogleAuthIOException ? (Exception)((GoogleAuthIOException) exception).getCause() : exception);
    	}
    	
    	public Exception getException() {
    		return _exception;
    	}
    }
}
