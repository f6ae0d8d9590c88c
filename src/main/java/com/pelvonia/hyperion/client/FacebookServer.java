/*
 * Keeps one process-wide Facebook connection and mirrors Facebook events and friends' birthdays
 * into two local calendars held by the calendar manager. initialize must run first: it builds the
 * single instance from saved preferences, restoring the access token, the sync settings and the
 * two calendars, and savePreferences writes the same keys back. Sync, upload, picture and logout
 * work is queued as FacebookRequester items on the shared execution queue, and the package-private
 * requesterDid methods merge downloaded results into the calendars. As a calendar-manager listener
 * it pushes local edits and removals of linked events to Facebook, skipping changes tagged
 * DATASOURCE_FACEBOOK so its own imports are not echoed back.
 */
package com.pelvonia.hyperion.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServer implements CalendarManager.CalendarChangeListener, CalendarManager.EventChangeListener {
	/**
	 * Callback for requestUsername and logout; requestUsername invokes it through a posted UI
	 * operation.
	 */
	public static interface ResponseListener extends EventListener {
		public void requestDidEnd(FacebookEvent event);
	}

	/**
	 * Completion notice whose source is the server; the calls here use the one-argument
	 * constructor, so getException returns null for them.
	 */
	public static class FacebookEvent extends EventObject {
		private Exception _exception;

		FacebookEvent(FacebookServer server) {
			super(server);
		}

		FacebookEvent(FacebookServer server, Exception exception) {
			super(server);
			_exception = exception;
		}

		public final Exception getException() {
			return _exception;
		}
	}

	private static final String TAG = "SnapCal.FacebookServer";
	/**
	 * Static because the private constructor reads string resources from it, so initialize assigns
	 * it before constructing the instance.
	 */
	private static Context _appContext;
	/**
	 * Stays null until initialize runs; a second initialize replaces it with a new instance.
	 */
	private static FacebookServer _defaultServer = null;

	private static final String kAppId = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permissions requested from the user in authorize.
	 */
	private static final String[] kPermissions = new String[] { "create_event",
			"user_events", "friends_birthday", "rsvp_event", "offline_access" };
	private CalendarManager _cm = CalendarManager.defaultCalendarManager();
	private ExecutionQueue _queue = ExecutionQueue.defaultQueue();
	/**
	 * Periodic trigger for event syncing only; birthdays are synced only through syncBirthdays or
	 * resyncCalendar.
	 */
	private AutoUpdater _autoUpdater = new AutoUpdater() {
		@Override
		public void doUpdate() {
			FacebookServer.this.syncEvents();
		}
	};

	private String _serverName;
	private Facebook _facebook;
	private String _username;
	private TwitcalCalendar _eventCalendar;
	private TwitcalCalendar _birthdayCalendar;
	/**
	 * Days of past events to fetch: zero starts at today, a positive value reaches back that many
	 * days, a negative value sets no lower bound (see sinceTime).
	 */
	private int _syncDuration;
	/**
	 * When false, Facebook events that match a locally uploaded original are merged into that
	 * original instead of being imported again into the Facebook calendar.
	 */
	private boolean _allowsDuplication;

	private static final String DefaultKeyForFacebookAccessToken = "FacebookAccessToken";
	private static final String DefaultKeyForFacebookExpirationDate = "FacebookExpirationDate";
	private static final String DefaultKeyForFacebookUsername = "FacebookUsername";
	private static final String DefaultKeyForFacebookSyncDuration = "FacebookSyncDuration";
	private static final String DefaultKeyForFacebookSyncInterval = "FacebookSyncInterval";
	private static final String DefaultKeyForFacebookAllowsDuplication = "FacebookAllowsDuplication";

	public static void initialize(Context appContext,
			SharedPreferences preferences) {
		_appContext = appContext;
		_defaultServer = new FacebookServer(preferences);
	}

	public static FacebookServer defaultServer() {
		return _defaultServer;
	}

	/**
	 * A null token, zero expiry, zero duration or zero interval in the preferences means unset, so
	 * the Facebook object and the updater keep their own defaults.
	 */
	private FacebookServer(SharedPreferences preferences) {
		_serverName = _appContext.getResources().getString(R.string.Facebook);
		_facebook = new Facebook(kAppId);
		String accessToken = preferences.getString(
				DefaultKeyForFacebookAccessToken, null);
		if (accessToken != null) {
			_facebook.setAccessToken(accessToken);
		}
		long accessExpires = preferences.getLong(
				DefaultKeyForFacebookExpirationDate, 0);
		if (accessExpires != 0) {
			_facebook.setAccessExpires(accessExpires);
		}
		_username = preferences.getString(DefaultKeyForFacebookUsername, null);
		// If several calendars carry the same flag, the last one returned by the manager wins.
		for (TwitcalCalendar calendar : _cm.calendarArray()) {
			if (calendar.isFacebookEventCalendar()) {
				_eventCalendar = calendar;
			} else if (calendar.isFacebookBirthdayCalendar()) {
				_birthdayCalendar = calendar;
			}
		}
		_syncDuration = preferences.getInt(DefaultKeyForFacebookSyncDuration, 0);
		int updateInterval = preferences.getInt(
				DefaultKeyForFacebookSyncInterval, 0);
		if (updateInterval != 0) {
			_autoUpdater.setAutoUpdateInterval(updateInterval);
		}
		// Auto updates start only when a token was restored; otherwise authorize,
		// authorizeCallback or initEventCalendar start them later.
		if (isLoggedIn()) {
			_autoUpdater.activate();
		}
		_allowsDuplication = preferences.getBoolean(
				DefaultKeyForFacebookAllowsDuplication, false);
		_cm.addChangeListener(this);
		_cm.addEventChangeListener(this);
	}

	/**
	 * Mirror of the constructor: unset or zero values are removed rather than written, so the next
	 * load falls back to the same defaults; the caller commits the editor.
	 */
	public void savePreferences(SharedPreferences.Editor editor) {
		if (_facebook.getAccessToken() == null) {
			editor.remove(DefaultKeyForFacebookAccessToken);
			editor.remove(DefaultKeyForFacebookExpirationDate);
		} else {
			editor.putString(DefaultKeyForFacebookAccessToken,
					_facebook.getAccessToken());
			editor.putLong(DefaultKeyForFacebookExpirationDate,
					_facebook.getAccessExpires());
		}
		if (_username == null) {
			editor.remove(DefaultKeyForFacebookUsername);
		} else {
			editor.putString(DefaultKeyForFacebookUsername, _username);
		}
		if (_syncDuration == 0) {
			editor.remove(DefaultKeyForFacebookSyncDuration);
		} else {
			editor.putInt(DefaultKeyForFacebookSyncDuration, _syncDuration);
		}
		if (_autoUpdater.autoUpdateInterval() == 0) {
			editor.remove(DefaultKeyForFacebookSyncInterval);
		} else {
			editor.putInt(DefaultKeyForFacebookSyncInterval,
					_autoUpdater.autoUpdateInterval());
		}
		editor.putBoolean(DefaultKeyForFacebookAllowsDuplication,
				_allowsDuplication);
	}

	final Facebook facebook() {
		return _facebook;
	}

	final Context appContext() {
		return _appContext;
	}

	public final String serverName() {
		return _serverName;
	}

	public final String username() {
		return _username;
	}

	public final TwitcalCalendar eventCalendar() {
		return _eventCalendar;
	}

	public final TwitcalCalendar birthdayCalendar() {
		return _birthdayCalendar;
	}

	public final int syncDuration() {
		return _syncDuration;
	}

	public final void setSyncDuration(int days) {
		_syncDuration = days;
	}

	public final boolean allowsDuplication() {
		return _allowsDuplication;
	}

	public final void setAllowsDuplication(boolean allows) {
		_allowsDuplication = allows;
	}

	public final int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}

	/**
	 * Minutes; zero is not persisted, so after a restart the updater keeps its own default
	 * interval.
	 */
	public final void setAutoUpdateInterval(int minutes) {
		_autoUpdater.setAutoUpdateInterval(minutes);
	}

	/**
	 * Only checks that a token is present; the stored expiry time is not consulted.
	 */
	public final boolean isLoggedIn() {
		return (_facebook.getAccessToken() != null);
	}

	/**
	 * Holds the HTTP mutex so the Facebook call never overlaps another HTTP request; the token may
	 * only arrive through authorizeCallback, which repeats the login check.
	 */
	public final void authorize(Activity activity, Facebook.DialogListener listener) {
		synchronized (HTTPRequester.httpMutex) {
			_facebook.authorize(activity, kPermissions, listener);
		}
		if (isLoggedIn()){
			_autoUpdater.activate();
		}
	}

	public final void authorizeCallback(int requestCode, int resultCode,
			Intent data) {
		synchronized (HTTPRequester.httpMutex) {
			_facebook.authorizeCallback(requestCode, resultCode, data);
		}
		if (isLoggedIn()){
			_autoUpdater.activate();
		}
	}

	/**
	 * Fetches the "me" profile on a new thread, then hands the result to requesterDidDownloadUser
	 * on the UI thread. Any failure, or not being logged in, yields a null response, so the
	 * listener is still called and the username is cleared.
	 */
	public final void requestUsername(final ResponseListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				JSONObject response = null;
				if (isLoggedIn()) {
					try {
						String json;
						synchronized (HTTPRequester.httpMutex) {
							json = _facebook.request("me");
						}
						response = Util.parseJson(json);
					} catch (JSONException e) {
						Log.w(TAG, "fail to get user: " + e);
					} catch (IOException e) {
						Log.w(TAG, "fail to get user: " + e);
					} catch (FacebookError e) {
						Log.e(TAG, "fail to get user", e);
					}
				}

				// A final copy is needed so the inner Runnable can capture the possibly unassigned
				// response.
				final JSONObject user = response;
				TwitcalMain.postUIOperation(new Runnable() {
					@Override
					public void run() {
						requesterDidDownloadUser(user, listener);
					}
				});
			}
		};
		thread.start();
	}

	public final void logout(boolean removeSyncedCals,
			final ResponseListener listener) {
		// Clearing the token, username and calendars happens in requesterDidLogout.
		_queue.addAndExecuteExecutionItem(FacebookRequester
				.logoutRequester(removeSyncedCals, listener));
	}

	/**
	 * Does nothing if the calendar already exists or no one is logged in; otherwise creates it,
	 * flags it, saves it and starts auto updates that fill it.
	 */
	public void initEventCalendar() {
		if (_eventCalendar == null && isLoggedIn()) {
			Resources res = _appContext.getResources();
			_eventCalendar = _cm.calendarWithTitle(res
					.getString(R.string.Facebook));
			_eventCalendar.setFacebookEventCalendar(true);
			_cm.save(_eventCalendar);
			_autoUpdater.activate();
		}
	}

	/**
	 * The flag is cleared before removal, and auto updates stop because syncEvents needs this
	 * calendar.
	 */
	public void removeEventCalendar(boolean removeSyncedCal) {
		if (_eventCalendar != null) {
			_eventCalendar.setFacebookEventCalendar(false);
			_cm.removeCalendar(_eventCalendar, removeSyncedCal);
			_eventCalendar = null;
			_autoUpdater.deactivate();
			_autoUpdater.resetUpdated();
		}
	}

	/**
	 * Unlike initEventCalendar this leaves the auto updater alone, since it only syncs events.
	 */
	public void initBirthdayCalendar() {
		if (_birthdayCalendar == null && isLoggedIn()) {
			Resources res = _appContext.getResources();
			_birthdayCalendar = _cm.calendarWithTitle(res
					.getString(R.string.FacebookBirthday));
			_birthdayCalendar.setFacebookBirthdayCalendar(true);
			_cm.save(_birthdayCalendar);
		}
	}

	public void removeBirthdayCalendar(boolean removeSyncedCal) {
		if (_birthdayCalendar != null) {
			_birthdayCalendar.setFacebookBirthdayCalendar(false);
			_cm.removeCalendar(_birthdayCalendar, removeSyncedCal);
			_birthdayCalendar = null;
		}
	}

	/**
	 * Null or empty ids short-circuit to null without querying the manager; the two lookups below
	 * follow the same rule.
	 */
	TwitcalEvent eventByFacebookEventId(String fbId) {
		return ((fbId == null || fbId.length() == 0) ? null : _cm
				.eventByFacebookId(fbId, _eventCalendar));
	}

	TwitcalEvent eventByFacebookBirthdayId(String fbId) {
		return ((fbId == null || fbId.length() == 0) ? null : _cm
				.eventByFacebookId(fbId, _birthdayCalendar));
	}

	/**
	 * Unlike the two lookups above, this one is not limited to a Facebook calendar; the download
	 * handlers use it to find a local original when duplicates are disallowed.
	 */
	TwitcalEvent uploadedEventByFacebookEventId(String fbId) {
		return ((fbId == null || fbId.length() == 0) ? null : _cm
				.updatedEventByFacebookId(fbId));
	}

	/**
	 * Lower bound in milliseconds for the event list request. With _syncDuration 0 the result is
	 * CalendarProfile.today(); with 7 it is today moved back seven days; with -1 it stays 0.
	 */
	long sinceTime() {
		long since = 0;
		if (_syncDuration >= 0) {
			since = CalendarProfile.today();
			if (_syncDuration > 0) {
				Calendar calendar = CalendarProfile.calendar();
				calendar.setTimeInMillis(since);
				// Calendar.add moves by calendar days, crossing month boundaries correctly.
				calendar.add(Calendar.DATE, -syncDuration());
				since = calendar.getTimeInMillis();
			}
		}
		return since;
	}

	/**
	 * Needs network, a login and the event calendar, and is skipped while a synchronizer for that
	 * calendar's uid is already queued, so overlapping timer ticks do not start a second run.
	 */
	public void syncEvents() {
		if (HTTPRequester.networkEnabled() && isLoggedIn()
				&& _eventCalendar != null
				&& !_queue.hasSynchronizer(_eventCalendar.uid())) {
			long since = sinceTime();
			_queue.addAndExecuteExecutionItem(FacebookRequester
					.eventListRequesterWithLastSync(_eventCalendar.last_fbsync(), since));
		}
	}

	public void syncBirthdays() {
		if (HTTPRequester.networkEnabled() && isLoggedIn()
				&& _birthdayCalendar != null) {
			// The sync time is stamped and saved before the request is queued;
			// requesterDidDownloadBirthdays stamps it again on completion.
			_birthdayCalendar.setLast_fbsync(System.currentTimeMillis());
			_cm.save(_birthdayCalendar);
			_queue.addAndExecuteExecutionItem(FacebookRequester
					.birthdaysRequester());
		}
	}

	/**
	 * Clears the calendar's local events and resets its last sync to zero so the next request
	 * starts from scratch; calendars other than the two Facebook ones are ignored.
	 */
	public void resyncCalendar(TwitcalCalendar calendar) {
		if (calendar == _eventCalendar) {
			_cm.removeAllEventsFromCalendar(calendar);
			calendar.setLast_fbsync(0);
			_cm.save(calendar);
			long since = sinceTime();
			_queue.addAndExecuteExecutionItem(FacebookRequester
					.eventListRequesterWithLastSync(_eventCalendar.last_fbsync(),
							since));
		} else if (calendar == _birthdayCalendar) {
			_cm.removeAllEventsFromCalendar(calendar);
			calendar.setLast_fbsync(0);
			_cm.save(calendar);
			_queue.addAndExecuteExecutionItem(FacebookRequester
					.birthdaysRequester());
		}
	}

	/**
	 * Only events from non-Facebook calendars are uploaded. Privacy is null when open is null,
	 * "OPEN" when true, "SECRET" when false. The lastUpdated stamp set here is later compared with
	 * the server's DTSTAMP in requesterDidDownloadEvent.
	 */
	public void uploadEvent(TwitcalEvent event, Boolean open) {
		if (!event.calendar().isFacebookCalendar()) {
			String privacy = null;
			if (open != null) {
				if(open){
					privacy = "OPEN";
				} else{
					privacy = "SECRET"; 
				}
			}
			_queue.addAndExecuteExecutionItem(FacebookRequester.updaterWithEventId(event.uid(), privacy));
			event.setLastUpdated(System.currentTimeMillis());
			_cm.save(event);
		}
	}

	/**
	 * Decides which listed ids still need downloading. An id not already in updatedEvents is
	 * appended only when no local match exists. Example: allEvents [a,b,c], updatedEvents [a], b
	 * has a local copy, c has none, so updatedEvents becomes [a,c]. An empty or null list queues
	 * nothing.
	 */
	void requesterDidDownloadEventList(FacebookRequester requester) {
		List<String> allEvents = requester.allEvents();
		if (allEvents != null) {
			if (allEvents.size() > 0) {
				List<String> updatedEvents = requester.updatedEvents();
				for (String fbId : allEvents) {
					if (!updatedEvents.contains(fbId)) {
						TwitcalEvent event = null;
						if (!_allowsDuplication) {
							event = uploadedEventByFacebookEventId(fbId);
						}
						if (event == null) {
							event = eventByFacebookEventId(fbId);
						}
						if (event == null) {
							updatedEvents.add(fbId);
						}
					}
				}
				_queue.addAndExecuteExecutionItem(FacebookRequester
						.eventsRequesterWithEventListRequester(requester));
			}
		}
	}

	/**
	 * Imports one downloaded event into the Facebook calendar, or, when duplicates are disallowed
	 * and an uploaded original exists, decides whether the server copy should overwrite that
	 * original.
	 */
	void requesterDidDownloadEvent(Map<String, Object> eventDict) {
		if (_eventCalendar != null) {
			String fbId = (String) eventDict.get("fb_id");
			TwitcalCalendar targetCalendar = _eventCalendar;
			TwitcalEvent event = null;
			if (!_allowsDuplication) {
				event = uploadedEventByFacebookEventId(fbId);
				if (event != null) {
					Long dtstamp = (Long) eventDict.get("DTSTAMP");
					long timestamp = (dtstamp != null ? dtstamp
							: Long.valueOf(0)).longValue();
					long lastUpdated = event.lastUpdated();
					// Two minutes of grace so the server stamp of our own upload does not count as
					// newer. Example: lastUpdated 10:00:00 becomes 10:02:00; a DTSTAMP of 10:01
					// keeps the local event and returns, one of 10:03 imports into the original's
					// calendar.
					if (lastUpdated != 0) {
						lastUpdated += 2 * 60 * 1000; // two minutes
					}
					if (timestamp == 0 || lastUpdated == 0
							|| lastUpdated <= timestamp) {
						targetCalendar = event.calendar();
						if (timestamp != 0) {
							eventDict.put("last_updated", timestamp);
							eventDict.remove("DTSTAMP");
						}
					} else {
						return;
					}
				}
			}
			if (event == null) {
				event = eventByFacebookEventId(fbId);
			}
			// Reusing the matched event's UID ties the import to that event; an unmatched event
			// gets a fresh UUID.
			String uid = ((event != null) ? event.uid() : CalendarManager
					.stringForUuid());
			eventDict.put("UID", uid);
			event = _cm.importEventFromDictionary(eventDict, targetCalendar);
			// The picture is fetched separately under the event's uid, and the result is applied
			// by requesterDidDownloadPicture.
			String picture = (String) eventDict.get("fb_picture");
			if (picture != null) {
				_queue.addAndExecuteExecutionItem(FacebookRequester
						.pictureDownloaderWithEventId(uid, picture));
			}
		}
	}

	/**
	 * Removes Facebook-calendar events whose Facebook id is no longer in the full server list,
	 * tagging the removal as DATASOURCE_FACEBOOK so eventChanged does not send deletions back.
	 * Local events without a Facebook id are kept.
	 */
	void requesterDidDownloadEvents(FacebookRequester requester) {
		if (_eventCalendar != null) {
			List<String> allEvents = requester.allEvents();
			List<TwitcalEvent> removingEvents = new ArrayList<TwitcalEvent>(
					allEvents.size());
			for (TwitcalEvent event : _cm.eventsByCalendar(_eventCalendar)) {
				String fbId = event.fbId();
				if (fbId != null) {
					// A local event missing from the server list is removed, whether it was
					// removed on the server or now starts before the listed range.
					if (!allEvents.contains(fbId)) {
						removingEvents.add(event);
					}
				}
			}
			if (removingEvents.size() > 0)
				_cm.removeEvents(removingEvents, "DATASOURCE_FACEBOOK");
			// The last sync time moves to one second past the requester's sync time only when
			// something was removed or downloaded.
			if (removingEvents.size() > 0 || requester.downloadedEventCount() > 0) {
				_eventCalendar.setLast_fbsync(requester.lastSync() + 1000);
			}
		}
	}

	void requesterDidDownloadUser(JSONObject response,
			final ResponseListener listener) {
		// A null response, missing name or empty name all leave the username null.
		String name = Tools.getJSONString(response, "name");
		if (name != null && name.length() > 0) {
			_username = name;
		} else {
			_username = null;
		}
		listener.requestDidEnd(new FacebookEvent(this));
	}

	/**
	 * The event may have been removed while the picture downloaded; either missing piece makes
	 * this a no-op.
	 */
	void requesterDidDownloadPicture(String uid, Bitmap picture) {
		TwitcalEvent event = _cm.eventByUid(uid);
		if (picture != null && event != null) {
			_cm.updateEvent(event, picture, "DATASOURCE_FACEBOOK");
		}
	}

	void requesterDidUpdateEvent(FacebookRequester requester) {

	}

	/**
	 * Imports one birthday, reusing the existing event's UID if the id is known. When the server
	 * stamp is newer than the local one, the import is skipped if the event's last start date
	 * falls in a year whose first day is still ahead, so an occurrence already scheduled past the
	 * coming new year is kept.
	 */
	void requesterDidDownloadBirthday(Map<String, Object> eventDict) {
		if (_birthdayCalendar != null) {
			String fbId = (String) eventDict.get("fb_id");
			TwitcalEvent event = eventByFacebookBirthdayId(fbId);
			String uid;
			if (event != null) {
				long lastUpdated = event.dtstamp();
				Long dtstamp = (Long) eventDict.get("DTSTAMP");
				long timestamp = (dtstamp != null ? dtstamp : Long.valueOf(0))
						.longValue();
				if (lastUpdated != 0 && timestamp != 0
						&& lastUpdated < timestamp) {
					List<Long> startDates = event.startDateArray();
					long lastDate = startDates.get(startDates.size() - 1);
					Calendar calendar = CalendarProfile.calendar();
					calendar.setTimeInMillis(lastDate);
					calendar.set(Calendar.DAY_OF_YEAR, 1);
					long newYearsDay = calendar.getTimeInMillis();
					if (newYearsDay > System.currentTimeMillis()) {
						return;
					}
				}
				uid = event.uid();
			} else {
				uid = CalendarManager.stringForUuid();
			}
			eventDict.put("UID", uid);
			event = _cm.importEventFromDictionary(eventDict,
					_birthdayCalendar);
			// A picture is fetched only for a successful import that has a Facebook id.
			if (event != null && fbId != null) {
				String picture = (String) eventDict.get("fb_picture");
				if (picture != null) {
					_queue.addAndExecuteExecutionItem(FacebookRequester
							.pictureDownloaderWithEventId(event.uid(), picture));
				}
			}
		}
	}

	void requesterDidDownloadBirthdays(FacebookRequester requester) {
		if (_birthdayCalendar != null) {
			_birthdayCalendar.setLast_fbsync(System.currentTimeMillis());
			_cm.save(_birthdayCalendar);
		}
	}

	/**
	 * Credentials are cleared locally; removing the event calendar also stops auto updates.
	 */
	void requesterDidLogout(boolean removeSyncedCal, final ResponseListener listener) {
		_username = null;
		_facebook.setAccessToken(null);
		_facebook.setAccessExpires(0);
		removeEventCalendar(removeSyncedCal);
		removeBirthdayCalendar(removeSyncedCal);

		listener.requestDidEnd(new FacebookEvent(this));
	}

	/**
	 * Removals tagged as Facebook-originated are ignored so deletions imported from Facebook are
	 * not sent back.
	 */
	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent e) {
		if (!"DATASOURCE_FACEBOOK".equals(e
				.getDataSource()) && isLoggedIn()) {
			eventRemoved(e);
		}
	}

	/**
	 * Only events in non-Facebook calendars with a non-empty Facebook id are deleted on Facebook;
	 * removing events from the Facebook calendars leaves the server untouched.
	 */
	private void eventRemoved(CalendarManager.EventChangeEvent e) {
		for (int i = 0; i < e.getEventCount(); i++) {
			TwitcalEvent event = e.getEventAt(i);
			if (!event.calendar().isFacebookCalendar()
					&& event.fbId() != null && event.fbId().length() > 0) {
				_queue.addAndExecuteExecutionItem(FacebookRequester
						.removerWithFacebookEventId(event.fbId()));
			}
		}
	}

	@Override
	public void eventChanged(CalendarManager.EventChangeEvent e) {
		if (!"DATASOURCE_FACEBOOK".equals(e
				.getDataSource()) && isLoggedIn()) {
			// operation 2 is a removal; anything else pushes the events to Facebook
			if (e.getOperation() == 2) {
				eventRemoved(e);
			} else {
				// Only events already linked to Facebook are re-sent, with no privacy change;
				// unlinked events reach Facebook only through uploadEvent.
				for (int i = 0; i < e.getEventCount(); i++) {
					TwitcalEvent event = e.getEventAt(i);
					if (!event.calendar().isFacebookCalendar()
							&& event.fbId() != null
							&& event.fbId().length() > 0) {
						_queue.addAndExecuteExecutionItem(FacebookRequester
								.updaterWithEventId(event.uid(), null));
					}
				}
			}
		}
	}

	@Override
	public void calendarChanged(CalendarManager.CalendarChangeEvent e) {
	}

	/**
	 * Drops the reference so sync and imports stop targeting a removed calendar; nothing is
	 * cleared while logged out.
	 */
	@Override
	public void calendarRemoved(CalendarManager.CalendarChangeEvent e) {
		TwitcalCalendar calendar = e.getTarget();
		if (isLoggedIn()) {
			if (_eventCalendar == calendar) {
				_eventCalendar = null;
			} else if (_birthdayCalendar == calendar) {
				_birthdayCalendar = null;
			}
		}
	}

	@Override
	public void calendarUpdated(CalendarManager.CalendarChangeEvent e) {
	}

	@Override
	public void todayChanged(CalendarManager.DateChangeEvent e) {
	}

	@Override
	public void dateChanged(CalendarManager.DateChangeEvent e) {
	}

	@Override
	public void initialized(CalendarManager.CalendarChangeEvent e) {
	}
}
