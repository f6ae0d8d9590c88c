/*
 * Runs one Facebook Graph task as an item of the execution queue: listing the user's events in a
 * date window, downloading changed events in batches, creating or updating an event, deleting one,
 * fetching friends' birthdays, downloading a picture, or logging out. A factory method fixes the
 * command and its inputs, and start() dispatches on it. Every network call holds
 * HTTPRequester.httpMutex, while local calendar access and FacebookServer callbacks run as
 * UIOperations that are posted and awaited. The list requester fills the id lists that
 * eventsRequesterWithEventListRequester hands to the get requester. Update, remove and picture
 * items can be written out by expression() and rebuilt by the string constructor, and they report
 * failure by setting needsRetry.
 */
package com.pelvonia.hyperion.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequester extends ExecutionQueue.ExecutionItem {
	private static final String TAG = "SnapCal.FacebookRequester";

	private static final int COMMAND_LIST_EVENT = 1;
	private static final int COMMAND_GET_EVENT = 2;
	private static final int COMMAND_UPDATE_EVENT = 3;
	private static final int COMMAND_REMOVE_EVENT = 4;
	private static final int COMMAND_GET_BIRTHDAY = 6;
	private static final int COMMAND_DOWNLOAD_PICTURE = 7;
	private static final int COMMAND_LOGOUT = 8;
	
	/**
	 * Package-private accessors for what list and get runs produce; the two id lists stay null
	 * until listEvent parses its first page.
	 */
	long lastSync() {
		return _lastSync;
	}
	
	long sinceTime() {
		return _sinceTime;
	}
	
	List<String> allEvents() {
		return _allEvents;
	}
	
	List<String> updatedEvents() {
		return _updatedEvents;
	}
	
	int downloadedEventCount() {
		return _downloadedEventCount;
	}
	
	/**
	 * Time of the previous sync, 0 meaning none, which makes every listed event count as updated;
	 * getEvent raises it to the newest updated_time it downloads.
	 */
	private long _lastSync;
	private long _sinceTime;
	/**
	 * Ids of listed events starting after since; the get requester shares this same list object.
	 */
	private List<String> _allEvents;
	/**
	 * Ids still to download; getEvent drains this shared list in place, so the list requester sees
	 * it empty afterwards.
	 */
	private List<String> _updatedEvents;
	private int _downloadedEventCount;
	
	private String uid;
	private String privacy;
	private String fbId;
	private String url;
	private boolean removeSyncedCals;
	private FacebookServer.ResponseListener responseListener;
	
	private int command;

	public static FacebookRequester eventListRequesterWithLastSync(long lastSync, long sinceTime) {
		FacebookRequester requester = new FacebookRequester(COMMAND_LIST_EVENT);
		requester._lastSync = lastSync;
		requester._sinceTime = sinceTime;
		return requester;
	}
	
	/**
	 * Copies the window but shares the two list references, so this must be built after the list
	 * run has created them, or getEvent fails on a null list.
	 */
	public static FacebookRequester eventsRequesterWithEventListRequester(FacebookRequester eventListRequester) {
		FacebookRequester requester = new FacebookRequester(COMMAND_GET_EVENT);
		requester._lastSync = eventListRequester._lastSync;
		requester._sinceTime = eventListRequester._sinceTime;
		requester._allEvents = eventListRequester._allEvents;
		requester._updatedEvents = eventListRequester._updatedEvents;
		return requester;
	}

	/**
	 * uid names the local event to send; a non-empty privacy is sent as privacy_type.
	 */
	public static FacebookRequester updaterWithEventId(String uid, String privacy) {
		FacebookRequester updater = new FacebookRequester(COMMAND_UPDATE_EVENT);
		updater.uid = uid;
		updater.privacy = privacy;
		return updater;
	}

	public static FacebookRequester removerWithFacebookEventId(String fbId) {
		FacebookRequester remover = new FacebookRequester(COMMAND_REMOVE_EVENT);
		remover.fbId = fbId;
		return remover;
	}

	/**
	 * The url is fetched directly, and uid is handed back with the decoded bitmap.
	 */
	public static FacebookRequester pictureDownloaderWithEventId(String uid, String url) {
		FacebookRequester downloader = new FacebookRequester(COMMAND_DOWNLOAD_PICTURE);
		downloader.uid = uid;
		downloader.url = url;
		return downloader;
	}
	
	public static FacebookRequester birthdaysRequester() {
		return new FacebookRequester(COMMAND_GET_BIRTHDAY);
	}
	
	/**
	 * Both arguments are only passed through to requesterDidLogout.
	 */
	public static FacebookRequester logoutRequester(boolean removeSyncedCals, FacebookServer.ResponseListener listener) {
		FacebookRequester requester = new FacebookRequester(COMMAND_LOGOUT);
		requester.removeSyncedCals = removeSyncedCals;
		requester.responseListener = listener;
		return requester;
	}

	private FacebookRequester(int command) {
		this.command = command;
		_fs = FacebookServer.defaultServer();
	}
	
	/**
	 * Rebuilds an update, remove or picture item from the tab-separated text that expression()
	 * writes; any other command, a missing field or a non-numeric command or retry count throws
	 * IllegalArgumentException. _fs stays null here and is filled in by start().
	 */
	FacebookRequester(String expression) {
		StringTokenizer st = new StringTokenizer(expression, "\t");
		// One exception, built up front, serves every failure path.
		IllegalArgumentException faildState = new IllegalArgumentException("Invalid expression, " + expression);
		if (!st.hasMoreTokens()) 
			throw faildState;
		
		try {
			this.command = Integer.parseInt(st.nextToken());
		}
		catch (NumberFormatException ex) {
			throw faildState;
		}
		
		if (this.command == COMMAND_UPDATE_EVENT) {
			if (!st.hasMoreTokens())
				throw faildState;
			
			this.uid = st.nextToken();

			if (!st.hasMoreTokens())
				throw faildState;
			
			this.privacy = st.nextToken();
			// expression() writes a null privacy as a lone space because StringTokenizer skips
			// empty fields between adjacent tabs, which would shift later fields; trimming turns
			// it back into null.
			if (this.privacy.trim().length() == 0)
				this.privacy = null;

			if (!st.hasMoreTokens())
				throw faildState;
			
			try {
				this.retryCount = Integer.parseInt(st.nextToken());
			}
			catch (NumberFormatException ex) {
				throw faildState;
			}
		}
		else if (this.command == COMMAND_REMOVE_EVENT) {
			if (!st.hasMoreTokens())
				throw faildState;
			
			this.fbId = st.nextToken();

			if (!st.hasMoreTokens())
				throw faildState;
			
			try {
				this.retryCount = Integer.parseInt(st.nextToken());
			}
			catch (NumberFormatException ex) {
				throw faildState;
			}
		}
		else if (this.command == COMMAND_DOWNLOAD_PICTURE) {
			if (!st.hasMoreTokens())
				throw faildState;
			this.uid = st.nextToken();

			if (!st.hasMoreTokens())
				throw faildState;
			this.url = st.nextToken();

			if (!st.hasMoreTokens())
				throw faildState;
			try {
				this.retryCount = Integer.parseInt(st.nextToken());
			}
			catch (NumberFormatException ex) {
				throw faildState;
			}
		}
		else
			throw faildState;
	}
	
	/**
	 * Serializes only the three retryable commands, e.g. update of uid abc with no privacy and
	 * retryCount 2 gives 3, abc, a space and 2 joined by tabs; other commands return null.
	 */
	@Override
	public String expression() {
		if (command == COMMAND_UPDATE_EVENT)
			return String.valueOf(command) + '\t' + uid + '\t' + (privacy != null ? privacy : " ") + '\t' + retryCount;
		else if (command == COMMAND_REMOVE_EVENT)
			return String.valueOf(command) + '\t' + fbId + '\t' + retryCount;
		else if (command == COMMAND_DOWNLOAD_PICTURE)
			return String.valueOf(command) + '\t' + uid + '\t' + url + '\t' + retryCount;
		else
			return null;
	}

	/**
	 * Exactly the commands that expression() can encode are kept for retry; list, get, birthday
	 * and logout run once.
	 */
	@Override
	public boolean isOneShot() {
		return command != COMMAND_UPDATE_EVENT && command != COMMAND_REMOVE_EVENT && command != COMMAND_DOWNLOAD_PICTURE;
	}
	
	@Override
	public boolean isSynchronizer() {
		return true;
	}

	/**
	 * The command test comes first, so restored update, remove and picture items, whose _fs may
	 * still be null, never reach the _fs calls.
	 */
	@Override
	public boolean isSynchronizer(String calendarUid) {
		// only the list and get requests synchronize the event calendar
		return (command == COMMAND_LIST_EVENT || command == COMMAND_GET_EVENT) && 
				_fs.eventCalendar() != null &&
				_fs.eventCalendar().uid().equals(calendarUid);
	}
	
	@Override
	public void start() {
		// Items restored from a saved queue are built before the server exists.
		if (_fs == null)
			_fs = FacebookServer.defaultServer();
		// An unknown command does nothing and leaves isFinished unset.
		if (command == COMMAND_LIST_EVENT)
			listEvent();
		else if (command == COMMAND_GET_EVENT)
			getEvent();
		else if (command == COMMAND_UPDATE_EVENT)
			updateEvent();
		else if (command == COMMAND_REMOVE_EVENT)
			removeEvent();
		else if (command == COMMAND_GET_BIRTHDAY)
			getBirthday();
		else if (command == COMMAND_DOWNLOAD_PICTURE)
			downloadPicture();
		else if (command == COMMAND_LOGOUT)
			logout();
	}
	
	/**
	 * Pages backwards in time through me/events, 40 per page, keeping since fixed and moving until
	 * to the earliest start seen, then reports once through requesterDidDownloadEventList.
	 */
	private void listEvent() {
		
		// Not logged in: the item finishes without any server callback.
		if (!_fs.isLoggedIn()) {
			isFinished = true;
			return;
		}
		
		Facebook facebook = _fs.facebook();
		
        // /me/events?fields=id,start_time,updated_time&limit=40&since=XXX&until=YYY
        // until is added from the second page on
		Bundle params = new Bundle();
        params.putString("fields", "id,start_time,updated_time");
        params.putString("limit", "40");
		String since = IcsSerializer.ISO8601StringFromDate(_sinceTime);
		params.putString("since", since);
		String until = null;
		
		String response;
		
		try {
			for (;;) {
				if (until != null) {
					params.putString("until", until);
				}
		        
		        synchronized (HTTPRequester.httpMutex) {
					response = facebook.request("me/events", params);
				}

				JSONObject entries = Util.parseJson(response);
				// Created on the first parsed page, so a failure on the first request leaves both
				// lists null.
				if (_allEvents == null) {
					_allEvents = new ArrayList<String>();
					_updatedEvents = new ArrayList<String>();
				}

				JSONArray events = entries.getJSONArray("data");
				for (int i = 0; i < events.length(); i++) {
					JSONObject event = events.getJSONObject(i);
					String eid = Tools.getJSONString(event, "id");
					
					if (eid == null)
						continue;
					
					String startTime = Tools.getJSONString(event, "start_time");
					// Start times are compared as strings against the ISO 8601 since value,
					// dropping events that start at or before it.
					if (startTime == null || (since != null && since.compareTo(startTime) >= 0)) {
						continue;
					}
					
					_allEvents.add(eid);
					// If a page's earliest kept start is T, the next request carries until=T and
					// so asks for older events.
					if (until == null || startTime.compareTo(until) < 0) 
						until = startTime;
					
					String updatedTime = Tools.getJSONString(event, "updated_time");
					
					if (updatedTime == null) {
						continue;
					}
					
					// With no previous sync, every listed event that has an updated_time is queued
					// for download.
					if (_lastSync == 0) {
						_updatedEvents.add(eid);
						continue;
					}

					long dateUpdated = IcsSerializer.dateFromRFC3339(updatedTime);
					if (dateUpdated > _lastSync) {
						_updatedEvents.add(eid);
					}
				}
				
				long untilDate = IcsSerializer.dateFromISO8601(until);
				// Paging stops on a short page (e.g. 37 events), when until cannot be parsed to a
				// nonzero date, or once the earliest start reaches back to the last sync time.
				if (events == null || events.length() < 40 || untilDate == 0 || (_lastSync != 0 && untilDate <= _lastSync)) {
					// last page
					new ExecutionQueue.UIOperation() {
						@Override
						public void run() {
							try {
						    	_fs.requesterDidDownloadEventList(FacebookRequester.this);
							}
							finally {
								setFinished();
							}
						}
					}.postAndWait();
					break;
				}
			}
		}
		catch (JSONException ex) {
			Log.e(TAG, "fail to get event list", ex);
		}
		catch (IOException ex) {
			Log.e(TAG, "fail to get event list", ex);
		}
		catch (ParseException ex) {
			Log.e(TAG, "fail to get event list", ex);
		}
		catch (FacebookError ex) {
			Log.e(TAG, "fail to get event list", ex);
		}
		
		isFinished = true;
	}

	/**
	 * Downloads the queued ids in batches, hands each event to requesterDidDownloadEvent, raises
	 * _lastSync, then always calls requesterDidDownloadEvents, even after an error.
	 */
	private void getEvent() {
		if (!_fs.isLoggedIn()) {
			isFinished = true;
			return;
		}

		Facebook facebook = _fs.facebook();
		try {
			ExecutionQueue queue = ExecutionQueue.defaultQueue();
			// Fixed before the loop for progress, e.g. 50 queued ids are fetched as 21, 21 and 8
			// while progress counts 1 to 50.
			int totalCount = _updatedEvents.size();
			while (_updatedEvents.size() > 0) {
		        // take up to 21 events from the full updated list
		        StringBuilder ids = new StringBuilder();
		        // The bound i <= 20 allows indices 0 to 20, which is 21 ids per request.
		        for (int i = 0; i < _updatedEvents.size() && i <= 20; i++) {
		        	if (ids.length() > 0) {
		        		ids.append(',');
		        	}
		        	ids.append(_updatedEvents.get(i));
		        }

		        // retrieve the batch in one request
				// /?ids=eid1,eid2,eid3..&fields=whatever_fields_you_need
				Bundle params = new Bundle();
				params.putString("fields", "id,start_time,end_time,name,location,description,owner,updated_time,picture");
				params.putString("ids", ids.toString());

				String response;
				
				synchronized (HTTPRequester.httpMutex) {
					// An empty path with the ids parameter returns one object keyed by each
					// requested id.
					response = facebook.request("", params);
				}

				JSONObject entries = Util.parseJson(response);

				final String username = _fs.username();
				// Starts at the previous sync time and keeps the largest updated time in the
				// batch; when _lastSync is 0 the first event sets it.
				long lastUpdate = _lastSync;
				for (Iterator<?> i = entries.keys(); i.hasNext(); ) {
					final JSONObject dict = entries.getJSONObject((String)i.next());
					String fbId = Tools.getJSONString(dict, "id");
		        	String dateUpdatedString = Tools.getJSONString(dict, "updated_time");
		        	long dateUpdated = IcsSerializer.dateFromRFC3339(dateUpdatedString);
		        	if (lastUpdate == 0 || dateUpdated > lastUpdate) {
		        		lastUpdate = dateUpdated;
		        	}
		        	
		        	final Map<String, Object> eventDict = IcsSerializer.eventDictionaryFromFacebookEvent(dict);
		        	String title = (String)eventDict.get("SUMMARY");
		        	// The event's stamp is its Facebook updated time, not the download time.
		        	eventDict.put("DTSTAMP", dateUpdated);

					String pictureUri = Tools.getJSONString(dict, "picture");
		        	// A picture URL is kept only when it contains the event id.
		        	if (pictureUri != null && fbId != null && pictureUri.indexOf(fbId) != -1)
		        		eventDict.put("fb_picture", pictureUri);
		        	
		        	// org.json getJSONObject throws when owner is absent, which ends the whole
		        	// loop through the JSONException handler.
		        	JSONObject ownerDict = dict.getJSONObject("owner");
		        	if (username != null && ownerDict != null) {
		        		String owner = Tools.getJSONString(ownerDict, "name");
		        		// Only events owned by someone other than the logged-in user get an
		        		// X-INFT-FROM value.
		        		if (!username.equals(owner)) {
		        			eventDict.put("X-INFT-FROM", Tools.getJSONString(ownerDict, "name"));
		        		}
		        	}

		        	// Each event is handed over on the UI side, and the worker waits before moving
		        	// on.
		        	new ExecutionQueue.UIOperation() {
		        		public void run() {
		        			try {
		        		    	_fs.requesterDidDownloadEvent(eventDict);
		        			}
		        			finally {
		        				setFinished();
		        			}
		        		}
		        	}.postAndWait();

		        	// Each id returned in the response is taken out of the pending list.
		        	_updatedEvents.remove(fbId);
		        	_downloadedEventCount++;
		        	
		        	if (queue.hasProgressListener()) {
		        		queue.updateSyncProgress(_fs.serverName(), title, _downloadedEventCount, totalCount);
		        	}
		        }
				// Taking out the whole batch is what shrinks the while condition, so an id the
				// response leaves out is not requested again.
				_updatedEvents.removeAll(Arrays.asList(ids.toString().split(",")));
				
				// Raised after each batch, so a later failure still keeps the progress of earlier
				// batches.
				if (lastUpdate != _lastSync)
					_lastSync = lastUpdate;
			}
	        // end loop
			
		}
		catch (ParseException ex) {
			Log.w(TAG, "fail to get event: " + ex);
		}
		catch (JSONException ex) {
			Log.w(TAG, "fail to get event: " + ex);
		}
		catch (IOException ex) {
			Log.w(TAG, "fail to get event: " + ex);
		}
		catch (FacebookError ex) {
			Log.e(TAG, "fail to get event", ex);
		}

		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					_fs.requesterDidDownloadEvents(FacebookRequester.this);
				}
				finally {
					setFinished();
				}
			}
		}.postAndWait();

		isFinished = true;
	}
	
	/**
	 * Reads the local event on the UI side, POSTs it, then stores the returned id on the event;
	 * network failures set needsRetry and return without finishing.
	 */
	private void updateEvent() {
		if (!_fs.isLoggedIn()) {
			isFinished = true;
			return;
		}

		// Local calendar access goes through a UIOperation; postAndWait blocks until params and
		// path are set.
		UpdateEventPreprocessor pp = new UpdateEventPreprocessor();
		pp.postAndWait();
		Bundle params = pp.params;
		String path = pp.path;
		// A null params means the local event no longer exists, so there is nothing to send.
		if (params == null) {
			isFinished = true;
			return;
		}
			
		final String fbId;

		try {
			JSONObject entries;
			String response;
			synchronized (HTTPRequester.httpMutex) {
				response = _fs.facebook().request(path, params, "POST");
			}
			entries = Util.parseJson(response);
			fbId = Tools.getJSONString(entries, "id");
		}
		catch (IOException ex) {
			Log.e(TAG, "update event failed", ex);
			// needsRetry without isFinished leaves the item to be retried with its retryCount.
			needsRetry = true;
			return;
		}
		catch (JSONException ex) {
			Log.e(TAG, "update event failed", ex);
			needsRetry = true;
			return;
		}
		catch (FacebookError ex) {
			Log.e(TAG, "update event failed", ex);
			needsRetry = true;
			return;
		}
		
        // store the Facebook id in the local event and notify the server
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					CalendarManager cm = CalendarManager.defaultCalendarManager();
					TwitcalEvent event = cm.eventByUid(uid);
					if (event != null) {
						// A reply without an id keeps the event's existing Facebook id; the
						// timestamp and save happen either way.
						if (fbId != null) {
							event.setFbId(fbId);
						}
						event.setLastUpdated(System.currentTimeMillis());
						cm.save(event);
						_fs.requesterDidUpdateEvent(FacebookRequester.this);
					}
				}
				finally {
					setFinished();
				}
			}
		}.postAndWait();
		
		isFinished = true;
	}
	
	/**
	 * Runs on the UI side to build the POST parameters and path from the local event; both stay
	 * null if the uid has no event.
	 */
	private class UpdateEventPreprocessor extends ExecutionQueue.UIOperation {
		Bundle params;
		String path;

		@Override
		public void run() {
			try {
				CalendarManager cm = CalendarManager.defaultCalendarManager();
				TwitcalEvent event = cm.eventByUid(uid);
				if (event != null) {
					// setFinished sits in finally so the waiting worker is released even if
					// building the parameters throws.
					params = IcsSerializer.facebookDictionaryFromEvent(event);
			
					// add "privacy_type" to the bundle
					if (privacy != null && privacy.length() > 0)
						params.putString("privacy_type", privacy);

					// post to the existing event if it has a Facebook id, otherwise create a new one
					path = event.fbId();
					if (path == null || path.length() == 0) {
						path = "me/events";
					}
				}
			}
			finally {
				setFinished();
			}
		}
	}

	/**
	 * Deletes the Facebook event by sending method=delete to the event id.
	 */
	private void removeEvent() {
		if (!_fs.isLoggedIn()) {
			isFinished = true;
			return;
		}

		Bundle params = new Bundle();
		params.putString("method", "delete");

		try {
			String response;
			synchronized (HTTPRequester.httpMutex) {
				response = _fs.facebook().request(fbId, params);
			}
	        
			// The reply is parsed only so that an error reply raises one of the caught exceptions
			// and the delete is retried.
			Util.parseJson(response);
		}
		catch (IOException ex) {
			Log.e(TAG, "delete event failed", ex);
			needsRetry = true;
			return;
		}
		catch (JSONException ex) {
			Log.e(TAG, "delete event failed", ex);
			needsRetry = true;
			return;
		}
		catch (FacebookError ex) {
			Log.e(TAG, "delete event failed", ex);
			needsRetry = true;
			return;
		}

		isFinished = true;
	}

	/**
	 * Fetches the user's friends, turns each into a birthday dictionary for
	 * requesterDidDownloadBirthday, then always calls requesterDidDownloadBirthdays.
	 */
	private void getBirthday() {
		if (!_fs.isLoggedIn()) {
			isFinished = true;
			return;
		}

		Facebook facebook = _fs.facebook();
		Bundle params = new Bundle();
		params.putString("fields", "name,birthday,picture,updated_time");
		try {
			String response;
			synchronized (HTTPRequester.httpMutex) {
				response = facebook.request("me/friends", params);
			}

			JSONArray entries = Util.parseJson(response).getJSONArray("data");
			for (int i = 0; i < entries.length(); i++) {
				final JSONObject entry = entries.getJSONObject(i);
				final Map<String, Object> eventDict = IcsSerializer.eventDictionaryFromFacebookFriend(entry);
				String updateTime = Tools.getJSONString(entry, "updated_time");
				if (updateTime != null) {
					// A bad updated_time only drops the stamp for that friend; the rest of the
					// list goes on.
					try {
						long dateUpdated = IcsSerializer.dateFromRFC3339(updateTime);
						if (dateUpdated != 0)
							eventDict.put("DTSTAMP", dateUpdated);
					}
					catch (ParseException ex) {
						Log.w(TAG, "invalid iso8601 date, " + updateTime);
					}
				}
				String fbId = Tools.getJSONString(entry, "id");
				String pictureUri = Tools.getJSONString(entry, "picture");
	        	// The picture URL is kept only when the entry also has an id.
	        	if (pictureUri != null && fbId != null)
	        		eventDict.put("fb_picture", pictureUri);
					
	        	new ExecutionQueue.UIOperation() {
					public void run() {
						try {
							_fs.requesterDidDownloadBirthday(eventDict);
						}
						finally {
							setFinished();
						}
					}
				}.postAndWait();
			}
		}
		catch (JSONException ex) {
			Log.w(TAG, "fail to get friends: " + ex);
		}
		catch (IOException ex) {
			Log.w(TAG, "fail to get friends: " + ex);
		}
		catch (FacebookError ex) {
			Log.e(TAG, "fail to get friends", ex);
		}

		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					_fs.requesterDidDownloadBirthdays(FacebookRequester.this);
				}
				finally {
					setFinished();
				}
			}
		}.postAndWait();

		isFinished = true;
	}

	/**
	 * Fetches the picture over a plain URLConnection, decodes it, and hands it with uid to
	 * requesterDidDownloadPicture; a failed fetch or decode sets needsRetry.
	 */
	private void downloadPicture() {
		if (!_fs.isLoggedIn()) {
			isFinished = true;
			return;
		}

		final Bitmap picture;
        // download the image directly with URLConnection
		try {
			String url = this.url;

			// request the "_n" variant of the image instead of the "_q" one
			if (url.endsWith("_q.jpg")) {
				url = url.replace("_q.jpg", "_n.jpg");
			}

			// Holding the shared mutex keeps this download from overlapping other HTTP requests.
			synchronized (HTTPRequester.httpMutex) {
				URLConnection conn = new URL(url).openConnection();
				InputStream in = conn.getInputStream();
				try {
					picture = BitmapFactory.decodeStream(in);
				}
				finally {
					in.close();
				}
			}
		}
		catch (IOException ex) {
			Log.w(TAG, "fail to download picture " + url + " : " + ex);
			needsRetry = true;
			return;
		}
		
		// BitmapFactory.decodeStream returns null for data it cannot decode, which is handled like
		// a failed fetch.
		if (picture == null) {
			Log.w(TAG, "fail to download picture " + url);
			needsRetry = true;
			return;
		}
		
		new ExecutionQueue.UIOperation() {
			public void run() {
				try {
					_fs.requesterDidDownloadPicture(uid, picture);
					// The bitmap is recycled as soon as the callback returns, so the server must
					// not keep it beyond that call.
					picture.recycle();
				}
				finally {
					setFinished();
				}
			}
		}.postAndWait();

		isFinished = true;
	}
	
	/**
	 * A failed remote logout is only logged; requesterDidLogout is called in every case.
	 */
	private void logout() {
		if (_fs.isLoggedIn()) {
			Facebook facebook = _fs.facebook();
			try {
				synchronized (HTTPRequester.httpMutex) {
					facebook.logout(_fs.appContext());
				}
			}
			catch (IOException ex) {
				Log.w(TAG, "fail to logout: " + ex);
			}
		}
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					_fs.requesterDidLogout(removeSyncedCals, responseListener);
				}
				finally {
					setFinished();
				}
			}
		}.postAndWait();
		isFinished = true;
	}
	
	/**
	 * Set by the private constructor, or by start() for items rebuilt from an expression.
	 */
	private FacebookServer _fs;
}
