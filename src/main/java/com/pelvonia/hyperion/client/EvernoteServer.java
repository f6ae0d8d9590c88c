/*
 * Connects the app's calendars to an Evernote account and turns note-service operations into
 * asynchronous requests. Each public operation builds a map of keyed parameters with
 * dictionaryWithRequest and passes it to execRequestWithDict, which hands it to the shared
 * execution queue as an EvernoteRequester. Each requester comes back through
 * evernoteRequestDidEnd, which branches on the "EvernoteRequest" string to update cached state
 * (username, notebooks, tags, the food calendar's sync position) and to call the caller's
 * ResponseListener. The class also listens to CalendarManager so locally edited note-linked events
 * are uploaded again. Static initialize must run before any other use, because construction reads
 * the static application context.
 */
package com.pelvonia.hyperion.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.transport.TTransportException;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvernoteServer implements CalendarManager.CalendarChangeListener, CalendarManager.EventChangeListener {

	/**
	 * Callback that evernoteRequestDidEnd invokes once a request carrying a delegate has finished,
	 * whether it succeeded or failed.
	 */
	public interface ResponseListener extends EventListener {
		void requestDidEnd(EvernoteEvent event);
	}

	/**
	 * Result handed to a ResponseListener: either the requester's full result map and error, or
	 * just an exception for requests rejected before being queued.
	 */
	public static class EvernoteEvent extends EventObject {
		private Exception _exception;
		private Map<String, Object> _resultDict;

		EvernoteEvent(EvernoteServer server) {
			super(server);
		}

		EvernoteEvent(EvernoteServer server, Exception exception) {
			super(server);
			_exception = exception;
		}

		EvernoteEvent(EvernoteServer server, EvernoteRequester requester) {
			super(server);
			_resultDict = requester.dict();
			_exception = requester.error();
		}

		public Exception getException() {
			return _exception;
		}
		
		public Map<String, Object> getResultDict() {
			return _resultDict;
		}
	}
	
	/**
	 * Wraps note-service exceptions with a readable message built from the errorMessages table,
	 * and keeps the EDAM error code when one is present.
	 */
	public static class EvernoteException extends Exception {
		private EDAMErrorCode errorCode;
		
		EvernoteException(Exception exception) {
			super(getMessage(exception), exception);
			errorCode = getErrorCode(exception);
		}
		
		EvernoteException(String message) {
			super(message);
		}
		
		EDAMErrorCode getErrorCode() {
			return errorCode;
		}
		
		private static EDAMErrorCode getErrorCode(Exception exception) {
			if (exception instanceof EDAMSystemException) {
				return ((EDAMSystemException)exception).getErrorCode();
			}
			else if (exception instanceof EDAMUserException) {
				return ((EDAMUserException)exception).getErrorCode();
			}
			
			return null;
		}
		
		/**
		 * The code indexes errorMessages and must lie in 1..13 to get a table entry. For example,
		 * an EDAM code of 9 gives "Evernote Error:9 Authentication token expired", and an
		 * EDAMNotFoundException maps to 13, giving "Not Found". Any other value, including 0 or a
		 * missing code, falls back to the exception's toString.
		 */
		private static String getMessage(Exception exception) {
			String msg = null;
			int code = 0;
			EDAMErrorCode errorCode = getErrorCode(exception);
			if (errorCode != null) {
				code = errorCode.getValue();
			}
			else if (exception instanceof EDAMNotFoundException) {
				code = 13;
			}
			
			if (code > 0 && code < errorMessages.length) {
				msg ="Evernote Error:" + code + " " + errorMessages[code];
			}
			else {
				msg = "Evernote Error:" + exception.toString();
			}
			
			return msg;
		}
	}
	
	private static final String DefaultKeyForEvernotePassword = "EvernoteAccountPassword";
	private static final String DefaultKeyForEvernoteUsername = "EvernoteAccountUsername";
	private static final String DefaultKeyForEvernoteSyncInterval = "EvernoteSyncInterval";
	private static final String DefaultKeyForEvernoteSyncDuration = "EvernoteSyncDuration";
	private static final String TAG = "SnapCal.EvernoteServer";
	
	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SEC = "YOUR_CONSUMER_SECRET";

	
	/**
	 * Set by initialize before the singleton is built, because the tempDir field initializer and
	 * the constructor both dereference it.
	 */
	private static Context appContext = null;
	private static final String[] errorMessages = {
		"UNDEFINED",
		"No information available about the error",
		"The format of the request data was incorrect",
		"Not permitted to perform action",
		"Unexpected problem with the service",
		"A required parameter/field was absent",
		"Operation denied due to data model limit",
		"Operation denied due to user storage limit",
		"Invalid account name or password",
		"Authentication token expired",
		"Change denied due to data model conflict",
		"Content of submitted note was malformed",
		"Service shard with account data is temporarily down",
		"Not Found"
	};
	
	/**
	 * Singleton created by initialize. savePreferences and defaultServer() only work after
	 * initialize has run; before that, savePreferences throws NullPointerException.
	 */
	private static EvernoteServer defaultServer = null;
	public static void initialize(Context appContext, SharedPreferences prefs) {
		EvernoteServer.appContext = appContext;
		defaultServer = new EvernoteServer(prefs);
	}

	public static void savePreferences(SharedPreferences.Editor editor) {
		defaultServer.save(editor);
	}

	public static EvernoteServer defaultServer() {
		return defaultServer;
	}

	private EvernoteSession session;
	private UserStore.Client userStore;
	private NoteStore.Client noteStore;
	private String username;
	/**
	 * Null until a response to a request marked "EvernoteCheck" supplies "EvernoteResultCheck".
	 * While it stays null, every new request asks for the check again.
	 */
	private Boolean compatible;
	private List<Note> searchedNotes;
	private List<Notebook> notebooks;
	private List<Tag> tags;
	private CalendarManager cm;
	private TwitcalCalendar foodCalendar;
	private File tempDir = new File(appContext.getFilesDir(), "evernoteTemp");
	/**
	 * A value of 0 means unset: save removes the preference instead of storing 0.
	 */
	private int _syncDuration;
	private AutoUpdater _autoUpdater;
	
	/**
	 * When a stored session is already logged in, the user and note store clients are rebuilt and
	 * the username is read from prefs. If the transport fails, the session is signed out. The food
	 * calendar is found by scanning every calendar, and the last one flagged as the Evernote food
	 * calendar wins. Auto-sync starts only when signed in, and the listeners are registered last,
	 * after all fields are set.
	 */
	private EvernoteServer(SharedPreferences prefs) {
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		session = EvernoteSession.getInstance(appContext, CONSUMER_KEY, CONSUMER_SEC, EVERNOTE_SERVICE);
		if (session.isLoggedIn()) {
			try {
				userStore = session.getClientFactory().createUserStoreClient().getClient();
				noteStore = session.getClientFactory().createNoteStoreClient().getClient();
				username = prefs.getString(DefaultKeyForEvernoteUsername, "");
			}
			catch (TTransportException e) {
				Log.e(TAG, "fail to initialize transport.", e);
				this.signOut(false);
			}
		}
		notebooks = new ArrayList<Notebook>();
		tags = new ArrayList<Tag>();
		cm = CalendarManager.defaultCalendarManager();
		foodCalendar = null;
		for (TwitcalCalendar cal : cm.calendarArray()) {
			if (cal.isEvernoteFoodCalendar()) {
				foodCalendar = cal;
			}
		}
		_autoUpdater = new AutoUpdater() {
			
			@Override
			public void doUpdate() {
				syncFoodCalendar();
			}
		};
		_syncDuration = prefs.getInt(DefaultKeyForEvernoteSyncDuration, 0);
		int autoInterval = prefs.getInt(DefaultKeyForEvernoteSyncInterval, 0);
		if (autoInterval != 0) {
			_autoUpdater.setAutoUpdateInterval(autoInterval);
		}
		if (isSignedIn()) {
			_autoUpdater.activate();
		}
		cm.addChangeListener(this);
		cm.addEventChangeListener(this);
	}

	/**
	 * The password key is always removed and never written. Empty values and zero intervals are
	 * removed rather than stored, so a later load falls back to the defaults of "" and 0.
	 */
	private void save(SharedPreferences.Editor editor) {
		editor.remove(DefaultKeyForEvernotePassword);
		if (username == null || username.length() == 0) {
			editor.remove(DefaultKeyForEvernoteUsername);
		}
		else {
			editor.putString(DefaultKeyForEvernoteUsername, username);
		}
		if (_syncDuration == 0) {
			editor.remove(DefaultKeyForEvernoteSyncDuration);
		}
		else {
			editor.putInt(DefaultKeyForEvernoteSyncDuration, _syncDuration);
		}
		if (_autoUpdater.autoUpdateInterval() == 0) {
			editor.remove(DefaultKeyForEvernoteSyncInterval);
		}
		else {
			editor.putInt(DefaultKeyForEvernoteSyncInterval, _autoUpdater.autoUpdateInterval());
		}
	}
	
	public String username() {
		return username;
	}
	
	public UserStore.Client userStore() {
		return userStore;
	}
	
	public NoteStore.Client noteStore() {
		return noteStore;
	}
	
	public TwitcalCalendar foodCalendar() {
		return foodCalendar;
	}
	
	final public int syncDuration() {
		return _syncDuration;
	}
	
	final public void setSyncDuration(int duration) {
		_syncDuration = duration;
	}
	
	final public int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}
	
	final public void setAutoUpdateInterval(int interval) {
		_autoUpdater.setAutoUpdateInterval(interval);
	}
	
	public boolean isSignedIn() {
		return session != null && session.isLoggedIn();
	}
	
	@Override
	public void calendarUpdated(CalendarManager.CalendarChangeEvent event) {
	}

	@Override
	public void calendarRemoved(CalendarManager.CalendarChangeEvent event) {
		TwitcalCalendar cal = event.getTarget();
		if (isSignedIn() && foodCalendar == cal) {
			foodCalendar = null;
		}
	}

	@Override
	public void calendarChanged(CalendarManager.CalendarChangeEvent event) {
	}

	@Override
	public void initialized(CalendarManager.CalendarChangeEvent event) {
	}

	@Override
	public void eventChanged(CalendarManager.EventChangeEvent event) {
		if ("DATASOURCE_EVERNOTE".equals(event.getDataSource())) {
			return;
		}
		// operation 0: added, 1: modified
		if (event.getOperation() == 0 || event.getOperation() == 1 && event.needUpload()) {
			int count = event.getEventCount();
			for (int i = 0; i < count; i++) {
				TwitcalEvent e = event.getEventAt(i);
				if (e.ennoteId() != null && e.ennoteId().length() > 0 && e.lastSaved() != 0) {
					saveEvent(e, null, null, null);
				}
			}
		}
	}

	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent event) {
	}

	@Override
	public void dateChanged(CalendarManager.DateChangeEvent event) {
	}

	@Override
	public void todayChanged(CalendarManager.DateChangeEvent event) {
	}

	public void startAuthenticateActivity(Activity activity) {
		session.authenticate(activity);
	}
	
	/**
	 * Call after the authentication activity returns. The store clients are created first, then a
	 * username request is queued; the delegate hears the outcome through evernoteRequestDidEnd. A
	 * false result means transport setup failed and the session was signed out.
	 */
	public boolean completeAuthentication(ResponseListener delegate) {
		try {
			userStore = session.getClientFactory().createUserStoreClient().getClient();
			noteStore = session.getClientFactory().createNoteStoreClient().getClient();
		}
		catch (TTransportException e) {
			Log.e(TAG, "fail to initialize transport.", e);
			this.signOut(false);
			return false;
		}
		Map<String, Object> dictionary = dictionaryWithRequest("EvernoteGetUsername", delegate);
		execRequestWithDict(dictionary);

		return true;
	}
	
	/**
	 * Logout errors are swallowed, so local state is cleared even if the remote logout fails.
	 * removeEvents is forwarded to CalendarManager to decide whether the food calendar's events go
	 * with it.
	 */
	public void signOut(boolean removeEvents) {
		try {
			session.logOut(appContext);
		} catch (InvalidAuthenticationException e) {
		}
		username = null;
		if (foodCalendar != null) {
			foodCalendar.setEvernoteFoodCalendar(false);
			cm.removeCalendar(foodCalendar, removeEvents);
			foodCalendar = null;
		}
	}
	
	public void searchNotes(String text, ResponseListener delegate) {
		// An empty or null query never reaches the network: the delegate, if any, is told
		// synchronously with an EvernoteException.
		if (text != null && text.length() > 0) {
			Map<String, Object> dictionary = dictionaryWithRequest("EvernoteSearchNotes", delegate);
			dictionary.put("EvernoteSearchWords", text);
			execRequestWithDict(dictionary);
		}
		else {
			if (delegate != null) {
				EvernoteException e = new EvernoteException("Search Text is empty");
				delegate.requestDidEnd(new EvernoteEvent(this, e));
			}
		}
	}
	
	public void getNoteWithGuid(String guid, ResponseListener delegate) {
		Map<String, Object> dictionary = dictionaryWithRequest("EvernoteGetNote", delegate);
		dictionary.put("EvernoteGuid", guid);
		execRequestWithDict(dictionary);
	}
	
	public void saveEvent(TwitcalEvent event, Notebook notebook,List<String> tagNames, ResponseListener delegate) {
		Map<String, Object> dictionary = dictionaryWithRequest("EvernoteSaveNote", delegate);
		dictionary.put("EvernoteNotebook", notebook);
		dictionary.put("TwitcalEvent", event);
		dictionary.put("EvernoteTagNames", tagNames);
		execRequestWithDict(dictionary);
		// The queue is saved right after enqueuing so the pending upload is persisted.
		ExecutionQueue.defaultQueue().saveQueue();
	}
	
	/**
	 * Only acts when no food calendar exists yet and the session is signed in. It takes the
	 * calendar CalendarManager returns for the localized title, flags it, saves it and starts
	 * periodic syncing.
	 */
	public void initFoodCalendar() {
		if (foodCalendar == null && isSignedIn()) {
			Resources res = appContext.getResources();
			foodCalendar = cm.calendarWithTitle(res.getString(R.string.EvernoteFood));
			foodCalendar.setEvernoteFoodCalendar(true);
			cm.save(foodCalendar);
			_autoUpdater.activate();
		}
	}
	
	public void removeFoodCalendar(boolean removeEvents) {
		if (foodCalendar != null) {
			foodCalendar.setEvernoteFoodCalendar(false);
			cm.removeCalendar(foodCalendar, removeEvents);
			foodCalendar = null;
			_autoUpdater.deactivate();
			_autoUpdater.resetUpdated();
		}
	}
	
	/**
	 * Incremental sync from the food calendar's last stored USN. Expunged notes are requested only
	 * when that USN is non-zero, since a sync from 0 has no earlier imports to delete. The request
	 * has no delegate, so its result is consumed only by the "EvernoteSyncFood" branch of
	 * evernoteRequestDidEnd.
	 */
	public void syncFoodCalendar() {
		if (foodCalendar != null && isSignedIn() && HTTPRequester.networkEnabled()) {
			int last_enusn = foodCalendar.last_enusn();
			Map<String, Object> dictionary = dictionaryWithRequest("EvernoteSyncFood", null);
			dictionary.put("EvernoteUSN", last_enusn);
			if (foodCalendar.last_enusn() != 0) {
				dictionary.put("EvernoteIncludeExpunged", true);
			}
			execRequestWithDict(dictionary);
		}
	}
	
	/**
	 * Full resync: local events are cleared and the USN is reset to 0 before syncing, so every
	 * food note is imported again from the start.
	 */
	public void resyncFoodCalendar() {
		if (foodCalendar != null && isSignedIn() && HTTPRequester.networkEnabled()) {
			cm.removeAllEventsFromCalendar(foodCalendar);
			foodCalendar.setLast_enusn(0);
			cm.save(foodCalendar);
			syncFoodCalendar();
		}
	}
	
	public void listNotebooksWithDelegate(ResponseListener delegate) {
		Map<String, Object> dictionary = dictionaryWithRequest("EvernoteListNotebooks", delegate);
		execRequestWithDict(dictionary);
	}
	
	public void listTagsWithDelegate(ResponseListener delegate) {
		Map<String, Object> dictionary = dictionaryWithRequest("EvernoteListTags", delegate);
		execRequestWithDict(dictionary);
	}
	
	public List<Notebook> notebooks() {
		return notebooks;
	}
	
	public List<Tag> tags() {
		return tags;
	}
	
	/**
	 * Returns null rather than an empty list when no tags are cached.
	 */
	public List<String> tagStringArray() {
		if (tags == null || tags.size() == 0) {
			return null;
		}
		List<String> array = new ArrayList<String>(tags.size());
		for (Tag tag: tags) {
			array.add(tag.getName());
		}
		return array;
	}
	
	/**
	 * Searches only the notebooks cached by the last successful list request. guid must be
	 * non-null.
	 */
	public Notebook notebookWithGuid(String guid) {
		for (Notebook notebook: notebooks) {
			if (guid.equals(notebook.getGuid())) {
				return notebook;
			}
		}
		return null;
	}
	
	public Notebook defaultNotebook() {
		for (Notebook notebook: notebooks) {
			if (notebook.isDefaultNotebook()) {
				return notebook;
			}
		}
		return null;
	}
	
	public void setSearchedNotes(List<Note> notes) {
		searchedNotes = notes;
	}
	
	public void resetSearchedNotes() {
		searchedNotes = null;
	}
	
	/**
	 * Looks only among notes stored with setSearchedNotes, and returns null after
	 * resetSearchedNotes or when nothing matches.
	 */
	public Note getSearchedNoteByGuid(String guid) {
		if (searchedNotes != null) {
			for (Note note: searchedNotes) {
				if (guid.equals(note.getGuid())) {
					return note;
				}
			}
		}
		return null;
	}
	
	public void getNoteWithNote(Note note, NoteList noteList, ResponseListener delegate) {
		Map<String, Object> dictionary = dictionaryWithRequest("EvernoteGetNote", delegate);
		dictionary.put("EvernoteNote", note);
		dictionary.put("EvernoteNoteList",noteList);
		execRequestWithDict(dictionary);
	}
	
	/**
	 * Central completion handler for every request, including requests failed locally while
	 * offline. It first records the compatibility check result if one was requested, then
	 * dispatches on the request name. Branches other than sync and sync-end forward the
	 * requester's result map and error to the delegate.
	 */
	public void evernoteRequestDidEnd(EvernoteRequester requester) {
		Boolean check = (Boolean)requester.get("EvernoteCheck");
		if (check != null && check) {
			compatible = (Boolean)requester.get("EvernoteResultCheck");
		}
		ResponseListener delegate = (ResponseListener)requester.get("EvernoteDelegate");
		String request = (String)requester.get("EvernoteRequest");
		if ("EvernoteGetUsername".equals(request)) {
			username = (String)requester.get("EvernoteUsername");
			if (delegate != null) {
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
			}
		}
		else if ("EvernoteSyncFood".equals(request)) {
			if (foodCalendar != null) {
				SyncChunk chunk = (SyncChunk)requester.get("EvernoteSyncChunk");
				// a failed request carries no sync chunk
				if (chunk == null) {
					return;
				}
				List<Note> noteArray = chunk.getNotes();
				if (noteArray != null && noteArray.size() > 0) {
					// The flag is set on the requester so the end-of-sync check below can see that
					// notes were imported.
					requester.put("EvernoteEventsImported", true);
					Map<String,Object> dictionary = dictionaryWithRequest("EvernoteSyncNotes", null);
					dictionary.put("EvernoteNoteArray",noteArray);
					execRequestWithDict(dictionary);
				}
				// The chunk is complete when its high USN equals the account's update count. For
				// example, with updateCount 250 and chunkHighUSN 100, the same request is
				// resubmitted from USN 100. When the chunk has no high USN, lastUpdated equals
				// updateCount and the loop stops.
				int lastUpdated;
				if (chunk.isSetChunkHighUSN()) {
					lastUpdated = chunk.getChunkHighUSN();
				}
				else {
					lastUpdated = chunk.getUpdateCount();
				}
				if (chunk.getUpdateCount() == lastUpdated) {
					// Sync-end work is queued only if notes were imported or expunged events were
					// actually removed. A sync with no changes never calls finishImportEvents.
					boolean endSync = requester.get("EvernoteEventsImported") != null;
					List<String> expunged = (List<String>)requester.get("EvernoteExpungedGuids");
					if (expunged != null) {
						List<TwitcalEvent> events = eventsWithCalendar(foodCalendar, expunged);
						if (events != null && events.size() > 0) {
							// The removal is tagged with the Evernote data source, so eventChanged
							// ignores it instead of uploading.
							cm.removeEvents(events, "DATASOURCE_EVERNOTE");
							endSync = true;
						}
					}
					if (endSync) {
						HashMap<String, Object> dict= new HashMap<String, Object>(1);
						dict.put("EvernoteRequest", "EvernoteSyncDidEnd");
						execRequestWithDict(dict);
					}
				}
				else {
					// more chunks remain: continue from the highest USN received
					requester.put("EvernoteUSN", lastUpdated);
					execRequestWithDict(requester.dict());
				}
			}
		}
		else if ("EvernoteSearchNotes".equals(request)) {
			if (delegate != null) {
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
			}
		}
		else if ("EvernoteGetNote".equals(request)) {
			if (delegate != null) {
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
			}
		}
		else if ("EvernoteSaveNote".equals(request)) {
			if (delegate != null) {
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
			}
		}
		else if ("EvernoteListNotebooks".equals(request)) {
			if (requester.error() == null) {
				// The cache is replaced only on success, so a failed request keeps the previous
				// notebooks.
				notebooks.clear();
				notebooks.addAll((List<Notebook>)requester.get("EvernoteNotebookList"));
			}
			if (delegate != null) {
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
			}
		}
		else if ("EvernoteListTags".equals(request)) {
			if (requester.error() == null) {
				tags.clear();
				tags.addAll((List<Tag>)requester.get("EvernoteTagList"));
			}
			if (delegate != null) {
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
			}
		}
		else if ("EvernoteSyncDidEnd".equals(request)) {
			cm.finishImportEvents();
		}
		else if (delegate != null) {
			delegate.requestDidEnd(new EvernoteEvent(this, requester));
		}
	}
	
	/**
	 * Imports one note's event dictionary into the food calendar. An existing event with the same
	 * note guid keeps its UID, so the import targets that event instead of creating a duplicate.
	 * The calendar's USN is advanced and saved after each note, so an interrupted sync resumes
	 * from the last imported note.
	 */
	public void importFoodNoteEventDict(Map<String, Object> dict) {
		if (foodCalendar != null) {
			String guid = (String) dict.get("ennote_id");
			TwitcalEvent event = eventWithCalendar(foodCalendar, guid);
			if (event != null) {
				dict.put("UID", event.uid());
			}
			else {
				dict.put("UID", CalendarManager.stringForUuid());
			}
			cm.importEventFromDictionary(dict, foodCalendar);
			Integer usn = (Integer)dict.get("EvernoteUSN");
			if (usn != null) {
				foodCalendar.setLast_enusn(usn);
				cm.save(foodCalendar);
			}
		}
	}
	
	/**
	 * Builds an event dictionary only from a note in the searched-notes cache, and returns null
	 * otherwise. A non-empty dateString is stored as the "calendar" value as given; an empty or
	 * null one uses the current calendar's uid.
	 */
	public Map<String, Object> eventDictWithNote(String guid, String dateString) {
		Note note = getSearchedNoteByGuid(guid);
		if (note != null) {
			String memo = new ENMLParser().parseENML(note.getContent());
			Map<String, Object> dict = cm.eventDictWithContent(memo);
			setupEventDict(dict, note);
			String calendar_uid;
			if (dateString == null || dateString.length() == 0) {
				calendar_uid = cm.currentCalendar().uid();
			}
			else {
				calendar_uid = dateString;
			}
			dict.put("calendar", calendar_uid);
			return dict;
		}
		return null;
	}
	
	/**
	 * Tags the dictionary with the Evernote data source and note guid, which eventChanged and
	 * eventWithCalendar rely on.
	 */
	private void setupEventDict(Map<String, Object> dict, Note note) {
		dict.put("DataSource", "DATASOURCE_EVERNOTE");
		dict.put("ennote_id", note.getGuid());
		dict.put("summary", note.getTitle());
		if (note.getResources() == null) {
			return ;
		}
		Bitmap bm;
		// use the first image resource that decodes to a bitmap
		for (Resource r: note.getResources()) {
			if (r.getMime().startsWith("image/")) {
				byte[] body = r.getData().getBody();
				if (body == null) {
					continue;
				}
				bm = TwitcalEvent.loadBitmap(body);
				if (bm != null) {
					dict.put("image_type", "unkown");
					dict.put("image", bm);
					break;
				}
			}
		}
	}
	
	/**
	 * Linear scan of the calendar's events; returns the first event whose ennoteId equals guid, or
	 * null.
	 */
	private TwitcalEvent eventWithCalendar(TwitcalCalendar calendar, String guid) {
		List<TwitcalEvent> events = cm.eventsByCalendar(calendar);
		for (TwitcalEvent event:events) {
			if (guid.equals(event.ennoteId())) {
				return event;
			}
		}
		return null;
	}
	
	/**
	 * Scans every event in the calendar and does a linear indexOf into guids, so the cost grows
	 * with events times guids. Events without a note id are never matched.
	 */
	private List<TwitcalEvent> eventsWithCalendar(TwitcalCalendar calendar, List<String> guids) {
		List<TwitcalEvent> results = new ArrayList<TwitcalEvent>(guids.size());
		List<TwitcalEvent> events = cm.eventsByCalendar(calendar);
		for (TwitcalEvent event: events) {
			String guid = event.ennoteId();
			if (guid != null && guids.indexOf(guid) != -1) {
				results.add(event);
			}
		}
		return results;
	}
	
	/**
	 * Every request carries the server, its name and the current auth token. evernoteRequestDidEnd
	 * later reads "EvernoteRequest", "EvernoteDelegate" and "EvernoteCheck" back from the
	 * requester.
	 */
	Map<String, Object> dictionaryWithRequest(String request, ResponseListener resp) {
		Map<String, Object> dictionary = new HashMap<String, Object>();
		dictionary.put("EvernoteServer", this);
		dictionary.put("EvernoteRequest", request);
		dictionary.put("EvernoteAuthToken", session.getAuthToken());
		if (compatible == null) {
			dictionary.put("EvernoteCheck", true);
		}
		if (resp != null) {
			dictionary.put("EvernoteDelegate", resp);
		}
		return dictionary;
	}
	
	private void execRequestWithDict(Map<String, Object> dictionary) {
		EvernoteRequester req = new EvernoteRequester(dictionary);
		// When offline, the request is not queued: it is failed with a localized message, and
		// evernoteRequestDidEnd runs synchronously on the caller's thread before this method
		// returns.
		if (HTTPRequester.networkEnabled()) {
			ExecutionQueue.defaultQueue().addAndExecuteExecutionItem(req);
		}
		else {
			Resources res = appContext.getResources();
			req.setErrorWithMessage(res.getString(R.string.TheInternetconnectionappearstobeoffline_));
			this.evernoteRequestDidEnd(req);
		}
	}

}
