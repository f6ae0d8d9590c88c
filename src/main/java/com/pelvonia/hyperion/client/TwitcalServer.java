/*
 * Links the local calendar store to a remote calendar-sharing HTTP service through one
 * process-wide instance that initialize creates. It keeps the signed-in account, a map from sender
 * names to local calendar UIDs, and inbox and outbox folders under the app's files directory.
 * Outgoing shares are first written to a new outbox folder as .add, .rvd and .twt iCalendar files
 * plus an eventinfo.plist naming recipients and UIDs; shareEvents then replays each such folder
 * against the service. Downloads go the other way: fetched events are saved under
 * inbox/<email>/<uid>.ics, and nextInboxEventDict reads them back. Calendar and event callbacks
 * and a periodic auto-updater feed both paths, and worker threads serialize on the instance's
 * lock, wrapping most session calls in login() and logout().
 */
package com.pelvonia.hyperion.client;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.IcsType;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.FileUtil;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * initialize must run before defaultServer or savePreferences, because both read the static
 * instance that initialize sets.
 */
public class TwitcalServer implements CalendarManager.CalendarChangeListener, CalendarManager.EventChangeListener {
	private final static String APP_IDENTIFIER =
		"YOUR_APP_ID";
	private final static String DefaultKeyForAccount =
		"twitcalAccountName";
	private final static String DefaultKeyForFromToCalMap =
		"fromToCalMap";
	private final static String DefaultKeyForAutoUpdate =
		"twitcalAccountAutoUpdate";
	/**
	 * Form field names use the bracketed data[Model][field] style that every POST body in this
	 * class builds on.
	 */
	private final static String DictKeyForUsername =
		"data[User][username]";
	private final static String DictKeyForPassword =
		"data[User][password]";
	private final static String DictKeyForOldPassword =
		"data[User][oldPasswd]";
	private final static String PATH_LOGIN =
		"tapi/login";
	private final static String PATH_LOGOUT =
		"tapi/logout";
	private final static String PATH_REGISTER =
		"tapi/registersnapcaluser";
	private final static String PATH_REQUESTNEWPASSWORD =
		"tapi/requestnewpassword";
	private final static String PATH_SETPASSWD =
		"tapi/setpasswd";
	private final static String PATH_SETINBOXES =
		"tapi/registersnapcalinboxes";
	private final static String PATH_LIST =
		"tapi/geteventlist";
	private final static String PATH_GET =
		"tapi/getevent";
	private final static String PATH_REMOVE =
		"tapi/removeevents";
	private final static String PATH_SHARE =
		"tapi/shareevents";
	private final static String PATH_TWITTER =
		"tapi/tweetevent";
	private final static String PATH_REMOVETWITTEREVENT =
		"tapi/removetwitterevent";
	private final static String PATH_REGISTERCELLPHONE =
		"tapi/registercellphone";
	private final static String PATH_PUSHEVENTNOTIFICATION =
		"tapi/pusheventnotification";
	private final static String PATH_REGISTERPRODUCT =
		"tapi/registerproduct";
	private final static String EventInfoFileName =
		"eventinfo.plist";
	private final static String AddedRecipientsKey =
		"AddedRecipientsKey";
	private final static String RemovedRecipientsKey =
		"RemovedRecipientsKey";
	private final static String TwitteredEventKey =
		"TwitteredEventKey";
	private final static String TweetKey =
		"TweetKey";
	private final static String EventUIDsKey =
		"EventUIDsKey";
	private final static String XMLResponseKey = "XMLResponseKey";
	/**
	 * Passed to every MultipartEntity so that string parts and file names are encoded as UTF-8.
	 */
	private final static Charset UTF8CHARSET = Charset.forName("utf-8");
	private final static String TAG = "SnapCal.Server";
	private final static String SERVER_HOST = "app.calendar-sync.example";
	/**
	 * The "hyperion.server" system property overrides the base URL; without it, requests go over
	 * https to SERVER_HOST.
	 */
	private final static String SERVER_BASE =
		System.getProperty("hyperion.server", "https://" + SERVER_HOST + "/");
	
	private static TwitcalServer _server = null;
	
	/**
	 * Accounts whose preferences still have to be written by save(), including a previous account
	 * that was replaced, so its settings are not lost when _account changes.
	 */
	private List<UserAccount> _modifiedAccounts = new ArrayList<UserAccount>();
	/**
	 * Set when the stored account-name key must be rewritten or removed on the next save().
	 */
	private boolean _accountModified;
	private HTTPRequester _requester;
	/**
	 * Maps a sender (an X-INFT-FROM value or a username) to a local calendar UID; it is persisted
	 * as serialized bytes stored as a UTF-8 preference string.
	 */
	private Map<String, String> _fromToCalMap;
	private Context _context;
	private File _filesDir;
	private File _inboxPath;
	private File _outboxPath;
	private UserAccount _account;
	/**
	 * Session nesting counter: login() raises it on success, and logout() lowers it and calls the
	 * logout endpoint only when it reaches exactly zero.
	 */
	private int _loginCount;
	/**
	 * Number of overlapping download or import operations; listeners hear willDownload when it
	 * goes from 0 to 1 and didDownload when it goes back to 0.
	 */
	private int _downloadingCount;
	/**
	 * Set while a download thread holds the lock; asynchronousDownloadEvents returns early while
	 * it is set.
	 */
	private boolean _downloading;
	/**
	 * Set from the server's pending-event count when logging in, and cleared after downloadEvents
	 * finishes.
	 */
	private int _applicationIconBadgeNumber;
	private boolean _fromToCalMapModified;
	private SharedPreferences _preferences;
	private List<DownloadListener> _downloadListeners = 
		new ArrayList<DownloadListener>();
	private Map<String, Integer> _localizedMessageMap;
	private AutoUpdater _autoUpdater;

	public static void initialize(Context context, SharedPreferences aUserDefaults) {
		
		// Replaces any earlier instance; the constructor registers with
		// CalendarManager.defaultCalendarManager, so the calendar manager must already be
		// available.
		_server = new TwitcalServer(context, aUserDefaults);
	}
	
	public static void savePreferences(SharedPreferences.Editor editor) {
		_server.save(editor);
	}
	
	public static TwitcalServer defaultServer() {
		return _server;
	}
	
	private TwitcalServer(Context aContext, SharedPreferences aUserDefaults) {
		try {
			_context = aContext;
			_filesDir = aContext.getFilesDir();
			_inboxPath   = new File(_filesDir, "inbox");
			_outboxPath  = new File(_filesDir, "outbox");
			// Every HTTP result, including a thrown exception, is wrapped in this class's Response
			// subclass, and the (Response) casts on each requester call depend on that.
			_requester = new HTTPRequester(SERVER_HOST, SERVER_BASE, new XMLResponse.Creator() {
				
				@Override
				public XMLResponse create(Exception e) {
					return new Response(e);
				}
				
				@Override
				public XMLResponse create(HttpResponse r) throws IOException {
					return new Response(r);
				}
			});
			
			_preferences = aUserDefaults;
			
			String sUsername =
				aUserDefaults.getString(DefaultKeyForAccount, null);
			if (sUsername != null) {
				_account = new UserAccount(sUsername, aUserDefaults);
			} else
				_account = null;
			
			// The map is stored as a string of serialized bytes; a missing or unreadable value
			// falls through to a fresh empty map below.
			String sFromToCalMap =
				aUserDefaults.getString(DefaultKeyForFromToCalMap, null);
	
			if (sFromToCalMap != null)
				_fromToCalMap = SerializeUtil.deserializeStirngMap(sFromToCalMap.getBytes("utf-8"));
			
			if (_fromToCalMap == null)
				_fromToCalMap = new HashMap<String, String>(10);
	
			// Creates the inbox and outbox directories up front; the returned File is not needed
			// here.
			inboxPath();
			outboxPath();
	
			_loginCount = 0;
			_downloadingCount = 0;
			
			// Each auto-update tick downloads pending events and then replays the outbox; both
			// calls return without work when the network is off or there is no activated account.
			_autoUpdater = new AutoUpdater() {
				
				@Override
				public void doUpdate() {
					asynchronousDownloadEvents();
					asynchronousShareEvents();
				}
			};
			// A missing key reads as 0, and save() removes the key again when the interval is 0,
			// so 0 round-trips as "absent".
			_autoUpdater.setAutoUpdateInterval(aUserDefaults.getInt(DefaultKeyForAutoUpdate, 0));
			
			// Maps the server's English error texts to string resources for localizedErrorMessage;
			// a message not listed here is shown unchanged.
			_localizedMessageMap = new HashMap<String, Integer>();
			_localizedMessageMap.put("Invalid Email address", R.string.InvalidEmailaddress);
			_localizedMessageMap.put("Email address already in use",
					R.string.Emailaddressalreadyinuse);
			_localizedMessageMap.put("Invalid twitcal username or password",
					R.string.Invalidtwitcalusernameorpassword);
			_localizedMessageMap.put("Invalid Twitter username or password",
					R.string.InvalidTwitterusernameorpassword);
			_localizedMessageMap.put("Failed to process request",
					R.string.Failedtoprocessrequest);
			_localizedMessageMap.put("Account Not Activated",
					R.string.AccountNotActivated);
			_localizedMessageMap.put("Failed to tweet the event",
					R.string.Failedtotweettheevent);
			_localizedMessageMap.put("Account Not Found",
					R.string.AccountNotFound);
			
			// Register listener for Calendar changes
			
			CalendarManager cm = CalendarManager.defaultCalendarManager();
			cm.addChangeListener(this);
			cm.addEventChangeListener(this);
			
			// Auto-update starts only when an account was restored; register and login activate it
			// later otherwise.
			if (_account != null)
				_autoUpdater.activate();
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	/**
	 * Writes only what has changed since the last save. The current account is saved and dropped
	 * from _modifiedAccounts before the loop, so it is not written twice.
	 */
	private void save(SharedPreferences.Editor editor) {
		try {
			if (_fromToCalMapModified) {
				byte[] content =
					SerializeUtil.serializeStringMap(_fromToCalMap);
				
				// A null serialization result removes the stored map instead of storing an empty
				// string.
				if (content == null)
					editor.remove(DefaultKeyForFromToCalMap);
				else
					editor.putString(DefaultKeyForFromToCalMap, new String(content, "utf-8"));

				_fromToCalMapModified = false;
			}

			if (_autoUpdater.autoUpdateInterval() == 0)
				editor.remove(DefaultKeyForAutoUpdate);
			else
				editor.putInt(DefaultKeyForAutoUpdate, _autoUpdater.autoUpdateInterval());
			
			if (_account != null && _account.modified()) {
				_account.save(editor);
				_modifiedAccounts.remove(_account);
			}
			
			if (_accountModified) {
				if (_account == null)
					editor.remove(DefaultKeyForAccount);
				else
					editor.putString(DefaultKeyForAccount, _account.username());

				_accountModified = false;
			}

			// Saves any replaced accounts that are still marked modified, then empties the list,
			// so each pending account is written once.
			if (_modifiedAccounts.size() != 0) {
				for (UserAccount account : _modifiedAccounts) {
					if (account != _account && account.modified())
						account.save(editor);
				}
				
				_modifiedAccounts.clear();
			}
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	@Override
	public void initialized(CalendarManager.CalendarChangeEvent aEvent) {
	}

	@Override
	public void calendarChanged(CalendarManager.CalendarChangeEvent aEvent) {
	}

	/**
	 * Passes the old and new "recipients" lists to asynchronousShareCalendar, which works out who
	 * was added and who was removed; without old values nothing is shared.
	 */
	@Override
	public void calendarUpdated(CalendarManager.CalendarChangeEvent aEvent) {
		if (_account == null)
			return;
		
		TwitcalCalendar cal = aEvent.getTarget();
		Map<String, Object> newValues = aEvent.getNewValues();
		Map<String, Object> oldValues = aEvent.getOldValues();
		
		if (cal != null && oldValues != null)
			asynchronousShareCalendar(cal,
					(List<String>)newValues.get("recipients"),
					(List<String>)oldValues.get("recipients"));
	}

	/**
	 * The events of a removed calendar are queued as removals, so their recipients get removal
	 * notices.
	 */
	@Override
	public void calendarRemoved(CalendarManager.CalendarChangeEvent aEvent) {
		if (_account == null)
			return;
		
		List<TwitcalEvent> removedEvents =
			aEvent.getRemovedEvents();
		
		if (removedEvents != null && removedEvents.size() > 0)
			asynchronousShareEvents(removedEvents, true);
	}

	@Override
	public void dateChanged(CalendarManager.DateChangeEvent dateChangeEvent) {
	}

	@Override
	public void todayChanged(CalendarManager.DateChangeEvent dateChangeEvent) {
	}

	/**
	 * Operation 0 is added, 1 is updated and 2 is removed; events whose data source is
	 * "DATASOURCE_ICS" are never shared back.
	 */
	@Override
	public void eventChanged(CalendarManager.EventChangeEvent aEvent) {
		int op = aEvent.getOperation();
		// 0: added, 1: updated (shared only when upload is needed), 2: removed
		if (op == 0 || (op == 1 && aEvent.needUpload())) {
			String dataSource = aEvent.getDataSource();
			if (_account == null ||
					"DATASOURCE_ICS".equals(dataSource))
				return;

			long lastTwittered;
			for (int i = 0; i < aEvent.getEventCount(); i++) {
				TwitcalEvent e = aEvent.getEventAt(i);
				lastTwittered = e.lastTwittered();
				// For a change from a named data source, the event's tweet time is cleared so the
				// share call below writes no .twt file, and the local copy keeps it to restore
				// afterwards. With no data source, the local value is zeroed, so nothing is
				// restored.
				if (lastTwittered != 0 &&
						dataSource != null)
					e.setLastTwittered(0L);
				else
					lastTwittered = 0;
				
				// Sharing is queued only if the event's calendar has recipients or the event still
				// carries a nonzero tweet time.
				if ((e.calendar().recipients() != null &&
						e.calendar().recipients().size() > 0) ||
						e.lastTwittered() != 0) {
					// A boolean second argument selects the (event, removed) overload, which
					// shares at once, rather than the (event, exceptions) overload.
					asynchronousShareEvent(e, false);
					if (lastTwittered != 0) // restore lastTwittered
						e.setLastTwittered(lastTwittered);
				}
			}
		} else if (op == 2) {
			if (_account == null ||
					"DATASOURCE_ICS".equals(
							aEvent.getDataSource()))
				return;
			
			eventRemoved(aEvent);
		}
	}

	/**
	 * Copies every event of the change into one list and queues them all as removals, followed by
	 * a single outbox pass.
	 */
	private void eventRemoved(CalendarManager.EventChangeEvent aEvent) {
		if (aEvent.getEventCount() > 0) {							
			List<TwitcalEvent> eventList =
				new ArrayList<TwitcalEvent>(aEvent.getEventCount());
			for (int i = 0; i < aEvent.getEventCount(); i++)
				eventList.add(aEvent.getEventAt(i));
			
			asynchronousShareEvents(eventList, true);
		}
	}

	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent aEvent) {
		if (_account == null)
			return;

		eventRemoved(aEvent);
	}
	
	/**
	 * Returns null if the directory is missing and cannot be created; callers that build paths
	 * from the result do not check for that.
	 */
	private File inboxPath() {
		if (!_inboxPath.exists() && !_inboxPath.mkdir())
			return null;
		else
			return _inboxPath;
	}
	
	private File outboxPath() {
		if (!_outboxPath.exists() && !_outboxPath.mkdir())
			return null;
		else
			return _outboxPath;
	}

	public UserAccount account() {
		return _account;
	}

	public int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}

	public void setAutoUpdateInterval(int aInterval) {
		_autoUpdater.setAutoUpdateInterval(aInterval);
	}

	/**
	 * When the event is unknown, X-INFT-FROM chooses the calendar, falling back to the account
	 * username. Without either, as for a file opened from another app, it is the current calendar.
	 */
	public TwitcalCalendar calendarForEventDict(Map<String, Object> aEventDict) {
		// A UID that is already known keeps its existing calendar, whatever the dictionary's
		// sender says.
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		TwitcalEvent event =
			cm.eventByUid((String)aEventDict.get("UID"));
		
		if (event != null)
			return event.calendar();
		else {
			String from =
				(String)aEventDict.get("X-INFT-FROM");
			if (from == null) {
				if (_account == null)
					return cm.currentCalendar();
				from = _account.username();
			}
			
			return calendarForFrom(from);
		}
	}
	
	/**
	 * A null sender is ignored; a calendar with no UID drops the sender's mapping instead of
	 * storing a null value. Either change is marked so that save() persists it.
	 */
	public void setCalendar(TwitcalCalendar cal, String from) {
		if (from != null) {
			if (cal.uid() == null)
				_fromToCalMap.remove(from);
			else
				_fromToCalMap.put(from, cal.uid());
			_fromToCalMapModified = true;
		}
	}
	
	public void setFroms(Collection<String> froms,
			TwitcalCalendar cal) {
		// fromsForCalendar returns a separate list, so removing from the map inside this loop does
		// not change the map while it is being iterated.
		for (String from : fromsForCalendar(cal))
			_fromToCalMap.remove(from);
		
		String calUID = cal.uid();
		// A null collection just unmaps every sender of the calendar.
		if (froms != null) {
			for (String from : froms)
				_fromToCalMap.put(from, calUID);
		}

		_fromToCalMapModified = true;
	}
	
	public TwitcalCalendar calendarForFrom(String from) {
		CalendarManager cm =
			CalendarManager.defaultCalendarManager();
		return cm.calendarByUid(_fromToCalMap.get(from));
	}
	
	public List<String> fromsForCalendar(TwitcalCalendar cal) {
		List<String> froms = new ArrayList<String>();
		if (cal != null) {
			String calUID = cal.uid();
			
			// Linear scan over all mappings; the order of senders follows the map's iteration
			// order.
			for (Map.Entry<String, String> i : _fromToCalMap.entrySet()) {
				if (i.getValue().equals(calUID))
					froms.add(i.getKey());
			}
		}
		
		return froms;
	}
	
	/**
	 * Registration needs no session. On success, the new account replaces the current one, with
	 * the same bookkeeping as loginWithInfo so that save() writes the right preferences.
	 */
	private Response registerAccountWithInfo(String aUsername,
			String aPassword, Collection<String> aEmails) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair(DictKeyForUsername, aUsername));
		postData.add(new BasicNameValuePair(DictKeyForPassword, aPassword));
		postData.add(new BasicNameValuePair("appId", APP_IDENTIFIER));
		if (aEmails != null && aEmails.size() > 0) {
			int i = 0;
			for (String email : aEmails) {
				// Inbox addresses are numbered from zero: data[Inbox][0][email],
				// data[Inbox][1][email], and so on.
				String prop =	"data[Inbox][" + String.valueOf(i++) +
				"][email]";
				postData.add(new BasicNameValuePair(prop, email));
			}
		}
		
		Response resp = (Response)
			_requester.postUrlEncodedWithPath(PATH_REGISTER, postData);
		
		if (resp.success()) {
			// Example: with "alice" signed in, registering "bob" queues alice for saving and marks
			// the name key; bob is not queued, but save() writes him as the current account once
			// he is modified.
			boolean newAccount = _account == null;
			
			if (newAccount)
				_accountModified = true;
			else if (!_account.username().equals(aUsername)) {
				_modifiedAccounts.add(_account); // previous account needs to be saved.
				_accountModified = true;
			}

			_account = new UserAccount(aUsername, _preferences);
			
			if (newAccount) // account needs to be saved because it's the new account
				_modifiedAccounts.add(_account);
			
			_account.setPassword(aPassword);
			_account.setEmails(resp.emails());
			_account.setActivated(resp.activated());
			// Badge count and auto-update both start from this response, so the first download is
			// timed from registration.
			_applicationIconBadgeNumber = resp.eventCount();
			_autoUpdater.setUpdated();
			_autoUpdater.activate();
		}
		return resp;
	}

	/**
	 * Called on the worker thread, not the caller's thread, while the server's lock is held.
	 */
	public static interface ResponseListener extends EventListener {
		public void requestDidEnd(ResponseEvent e);
	}
	
	/**
	 * The source is the server; the context is an opaque value from the caller, passed back
	 * unchanged, or null.
	 */
	public static class ResponseEvent extends EventObject {
		private Response _response;
		private Object _context;
		
		ResponseEvent(TwitcalServer aServer, Response aResp) {
			this(aServer, aResp, null);
		}
		
		ResponseEvent(TwitcalServer aServer, Response aResp, Object aContext) {
			super(aServer);
			_response = aResp;
			_context = aContext;
		}
		
		public Response response() {
			return _response;
		}

		public Object context() {
			return _context;
		}
	}
	
	public void asynchronousRegisterAccount(final String aUsername,
			final String aPassword, final Collection<String> aEmails,
			final ResponseListener aCallback) {
		asynchronousRegisterAccount(aUsername, aPassword, aEmails,
				aCallback, null);
	}
			
	public void asynchronousRegisterAccount(final String aUsername,
			final String aPassword, final Collection<String> aEmails,
			final ResponseListener aCallback, final Object aContext) {
		// Each asynchronous call runs on a new thread that locks the server, so at most one locked
		// server operation runs at a time; aCallback must not be null here.
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					ResponseEvent event =
						new ResponseEvent(TwitcalServer.this,
								registerAccountWithInfo(aUsername, aPassword, aEmails),
								aContext);
					aCallback.requestDidEnd(event);
				}
				super.run();
			}
		}.start();
	}
	
	private Response loginWithInfo(String aUsername,
			String aPassword) {
		// Ends any earlier session first. With a count of 1, this drops to 0 and calls the logout
		// endpoint; with a count of 0, it goes to -1 and is reset to 0 without a request.
		logout();
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair(DictKeyForUsername, aUsername));
		postData.add(new BasicNameValuePair(DictKeyForPassword, aPassword));
		
		Response resp = (Response)
			_requester.postUrlEncodedWithPath(PATH_LOGIN, postData);
		Boolean activated = resp.activated();
		// The account is switched whenever the reply carries an activated flag, even if success()
		// is false, so an account that is not yet activated is still stored.
		if (activated != null) {
			boolean newAccount = _account == null;
			
			if (newAccount)
				_accountModified = true;
			else if (!_account.username().equals(aUsername)) {
				_modifiedAccounts.add(_account);
				_accountModified = true;
			}

			_account = new UserAccount(aUsername, _preferences);

			if (newAccount) // account needs to be saved because it's the new account
				_modifiedAccounts.add(_account);
			
			_account.setPassword(aPassword);
			_account.setEmails(resp.emails());
			_account.setActivated(activated);
			_applicationIconBadgeNumber = resp.eventCount();
			if (resp.success()) {
				// The count is set to 1 and logout() brings it straight back to 0, closing the
				// session; later operations log in again through login().
				_loginCount = 1; // logged in 
				logout();
			}
			_autoUpdater.setUpdated();
			_autoUpdater.activate();
		}
		return resp;
	}

	public void asynchronousLoginWithUsername(final String aUsername,
			final String aPassword, final ResponseListener aCallback) {
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					ResponseEvent event =
						new ResponseEvent(TwitcalServer.this,
								loginWithInfo(aUsername, aPassword));
					aCallback.requestDidEnd(event);
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Only the current-account reference is cleared; save() then removes the stored name, while
	 * the account's own preferences stay in place.
	 */
	public void signOut() {
		_account = null;
		_accountModified = true;
		_autoUpdater.deactivate();
	}
	
	/**
	 * Requires a non-null _account. Each successful call raises the session count, so it must be
	 * paired with one logout().
	 */
	public Response login() {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair(DictKeyForUsername,
				_account.username()));
		postData.add(new BasicNameValuePair(DictKeyForPassword,
				_account.password()));
		Response resp = (Response)
			_requester.postUrlEncodedWithPath(PATH_LOGIN, postData);
		Boolean activated = resp.activated();
		if (activated != null)
			_account.setActivated(activated);
		if (resp.success()) {
			_applicationIconBadgeNumber = resp.eventCount();
			_loginCount++;
		} else {
			Log.e("SnapCal.Server", "Login failed: " + resp.localizedErrorMessage());
			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put(XMLResponseKey, resp);
		}

		_autoUpdater.setUpdated();
		
		return resp;
	}
	
	public void logout() {
		// Example: a count of 2 drops to 1 and returns with the session still open, while a count
		// of 1 drops to 0 and sends the logout request.
		--_loginCount;
		if (_loginCount > 0)
			return;
		if (_loginCount == 0) {
			Response resp =
				(Response)_requester.getWithPath(PATH_LOGOUT);
			
			if (!resp.success()) {
				Log.e("SnapCal.Server", "Logout Error: "
						+ resp.localizedErrorMessage());
			}
		}
		
		_loginCount = 0;
	}
	
	/**
	 * The old password goes in data[User][oldPasswd]; the stored password is replaced only when
	 * the server accepts the change.
	 */
	private Response changePasswordWithInfo(String aPasswd) {
		Response resp = login();
		if (!resp.success())
			return resp;
		
		List<NameValuePair> postData = 
			new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair(DictKeyForUsername,
				_account.username()));
		postData.add(new BasicNameValuePair(DictKeyForOldPassword,
				_account.password()));
		postData.add(new BasicNameValuePair(DictKeyForPassword, aPasswd));
		
		Response resp2 = (Response)
			_requester.postUrlEncodedWithPath(PATH_SETPASSWD,
					postData);
		if (resp2.success())
			_account.setPassword(aPasswd);
		
		logout();

		return resp2;
	}

	public void asynchronousChangePasswordWithNewPassword(final String aPasswd,
			final ResponseListener aCallback) {
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					ResponseEvent event =
						new ResponseEvent(TwitcalServer.this,
								changePasswordWithInfo(aPasswd));
					aCallback.requestDidEnd(event);
				}
				super.run();
			}
		}.start();
	}
	
	/**
	 * Needs no session; the app identifier goes with the username.
	 */
	private Response requestNewPasswordWithInfo(String aUsername) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("appId", APP_IDENTIFIER));
		postData.add(new BasicNameValuePair(DictKeyForUsername, aUsername));
		
		return (Response)
			_requester.postUrlEncodedWithPath(PATH_REQUESTNEWPASSWORD,
					postData);
	}

	public void asynchronousRequestNewPasswordWithUsername(
			final String aUsername, final ResponseListener aCallback) {
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					ResponseEvent event =
						new ResponseEvent(TwitcalServer.this,
								requestNewPasswordWithInfo(aUsername));
					aCallback.requestDidEnd(event);
				}
				super.run();
			}
		}.start();
	}

	/**
	 * aEmails must not be null. The account's stored emails are taken from the server's reply, not
	 * from the input list.
	 */
	private Response setInboxesWithInfo(List<String> aEmails) {
		Response resp = login();
		if (!resp.success())
			return resp;
		List<NameValuePair> postData =
			new ArrayList<NameValuePair>(aEmails.size());
		String prop;
		for (int i = 0; i < aEmails.size(); i++) {
			prop = "data[Inbox][" + i + "][email]";
			postData.add(new BasicNameValuePair(prop, aEmails.get(i)));
		}
		
		Response resp2 = (Response)
			_requester.postUrlEncodedWithPath(PATH_SETINBOXES, postData);
		if (resp2.success())
			_account.setEmails(resp2.emails());
		logout();
		
		return resp2;
	}
	
	public void asynchronousSetInboxes(final List<String> aEmails,
			final ResponseListener aCallback) {
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					ResponseEvent event =
						new ResponseEvent(TwitcalServer.this,
								setInboxesWithInfo(aEmails));
					if (aCallback != null)
						aCallback.requestDidEnd(event);
				}
				super.run();
			}
		}.start();
	}
	
	/**
	 * Returns false when offline, without an activated account, or when a file write fails; it
	 * returns true once the folder is written and a share thread is started.
	 */
	public boolean asynchronousShareEvent(final TwitcalEvent aEvent,
			Collection<String> aExceptions) {
		if (!HTTPRequester.networkEnabled() ||
				_account == null || !_account.isActivated())
			return false;
		
		List<String> addedRecipients = null;
		
		List<String> recipients = aEvent.recipients();
		if (recipients != null && recipients.size() > 0) {
			if (aExceptions == null ||
					aExceptions.size() == 0)
				addedRecipients = recipients;
			else {
				addedRecipients = new ArrayList<String>(recipients.size());
				for (String r : recipients) {
					if (!aExceptions.contains(r))
						addedRecipients.add(r);
				}
			}
		}
		// Prepare eventinfo.plist
		File dir = createOutboxFolder();

		Map<String, Object> dict = new HashMap<String, Object>(4);
		// Example: recipients [a, b, c] with exceptions [b] store [b] under AddedRecipientsKey
		// with a .add copy, and [a, c] under RemovedRecipientsKey with a .rvd removal copy.
		if (aExceptions != null && aExceptions.size() > 0) {
			dict.put(AddedRecipientsKey, aExceptions);

			File file = new File(dir, 
					aEvent.uid() + ".add");
			byte[] content = IcsSerializer.icsStringFromEvent(aEvent, IcsType.IcsTypeNormal);
			try {
				FileUtil.writeContents(content, file);
			} catch (IOException e) {
				Log.e(TAG, "Failed to save the event to local file:" +
						aEvent.uid(), e);
				return false;
			}
		}
		
		if (addedRecipients != null && addedRecipients.size() > 0) {
			dict.put(RemovedRecipientsKey, addedRecipients);
			File file = new File(dir, 
					aEvent.uid() + ".rvd");
			byte[] content = IcsSerializer.icsStringFromEvent(aEvent, IcsType.IcsTypeRemove);
			try {
				FileUtil.writeContents(content, file);
			} catch (IOException e) {
				Log.e(TAG, "Failed to save the event to local file:" +
						aEvent.uid(), e);
				return false;
			}
		}
		
		List<String> uids = new ArrayList<String>();
		uids.add(aEvent.uid());
		dict.put(EventUIDsKey, uids);
		
		// shareEvents skips folders without this file, so writing it last means a folder is
		// replayed only after its event files exist.
		SerializeUtil.serializeStringObjectMap(dict, new File(dir, EventInfoFileName));

		// Then try shareEvents call.
		if (HTTPRequester.networkEnabled() &&
				_account != null && _account.isActivated()) {
			new Thread() {
				@Override
				public void run() {
					synchronized (TwitcalServer.this) {
						shareEvents();
					}
					super.run();
				}
			}.start();
			return true;
		}
		return false;
	}

	/**
	 * Uploads the event as an in-memory .ics part together with the Twitter credentials and tweet
	 * text; the tweet time is set to now only on success.
	 */
	private Response twitterEventWithInfo(TwitcalEvent aEvent) {
		Response resp = login();
		if (!resp.success())
			return resp;

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
				_requester.generateMultipartBoundary(), UTF8CHARSET);
		
		byte[] content =
			IcsSerializer.icsStringFromEvent(aEvent);
		ByteArrayInputStream stream =
			new ByteArrayInputStream(content);
		entity.addPart("data[Event][ics]",
				new InputStreamBody(stream, "text/calendar",
						aEvent.uid() + ".ics"));
		TwitterServer tw = TwitterServer.defaultServer();
		try {
			entity.addPart("data[Twitter][username]",
					new StringBody(tw.screenName()));
			entity.addPart("data[Twitter][token]",
					new StringBody(tw.token()));
			entity.addPart("data[Twitter][secret]",
					new StringBody(tw.tokenSecret()));
			String tweet = aEvent.tweet();
			entity.addPart("data[Twitter][tweet]",
					new StringBody(tweet == null ? "" : tweet));
		} catch (UnsupportedEncodingException e) {
		}
		
		Response resp2 = (Response)
			_requester.postFormDataWithPath(PATH_TWITTER, entity);

		if (resp2.success())
			aEvent.setLastTwittered(System.currentTimeMillis());
		
		logout();
		
		return resp2;
	}
	
	public void asynchronousTwitterEvent(final TwitcalEvent aEvent,
			final ResponseListener aCallback) {
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					ResponseEvent event =
						new ResponseEvent(TwitcalServer.this,
								twitterEventWithInfo(aEvent));
					aCallback.requestDidEnd(event);
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Writes a .add copy built for the current Twitter screen name and addressed to the event's
	 * sender. A failed write is only logged, and the plist is still written.
	 */
	public void asynchronousFollowEvent(TwitcalEvent aEvent) {
		File dir = createOutboxFolder();

		File file = new File(dir, 
				aEvent.uid() + ".add");
		
		byte[] content = IcsSerializer.icsStringFromEvent(aEvent,
				TwitterServer.defaultServer().screenName());
		try {
			FileUtil.writeContents(content, file);
		} catch (IOException e) {
			Log.e(TAG, "Failed to save the event to local file:" +
					aEvent.uid(), e);
		}

		Map<String, Object> dict = new HashMap<String, Object>(4);
		List<String> addedRecipients = new ArrayList<String>();
		addedRecipients.add(aEvent.from());
		dict.put(AddedRecipientsKey, addedRecipients);
		
		List<String> uids = new ArrayList<String>();
		uids.add(aEvent.uid());
		dict.put(EventUIDsKey, uids);

		SerializeUtil.serializeStringObjectMap(dict, new File(dir, EventInfoFileName));
		
		// Then try shareEvents call.
		if (HTTPRequester.networkEnabled() &&
				_account != null && _account.isActivated())
			new Thread() {
				@Override
				public void run() {
					synchronized (TwitcalServer.this) {
						shareEvents();
					}
					super.run();
				}
			}.start();
	}

	/**
	 * The count is -1 when login failed, 0 when nothing was pending, and otherwise the number of
	 * event files saved.
	 */
	public static class DownloadEvent extends EventObject {
		private Response _response;
		private int _eventCount;
		
		DownloadEvent(TwitcalServer aServer, Response aResp, int aCount) {
			super(aServer);
			_response = aResp;
			_eventCount = aCount;
		}
		
		public Response response() {
			return _response;
		}

		public int eventCount() {
			return _eventCount;
		}
	}
		
	/**
	 * Both methods run on whichever thread changes the download count.
	 */
	public static interface DownloadListener extends EventListener {
		public void willDownload(DownloadEvent e);
		public void didDownload(DownloadEvent e);
	}
	
	/**
	 * Duplicate registrations are ignored, so a listener is notified once per transition.
	 */
	public void addDownloadListener(DownloadListener aListener) {
		if (!_downloadListeners.contains(aListener))
			_downloadListeners.add(aListener);
	}
	
	public void removeDownloadListener(DownloadListener aListener) {
		_downloadListeners.remove(aListener);
	}
	
	private void fireWillDownload(DownloadEvent e) {
		for (DownloadListener l : _downloadListeners)
			l.willDownload(e);
	}
	
	private void fireDidDownload(DownloadEvent e) {
		for (DownloadListener l : _downloadListeners)
			l.didDownload(e);
	}
	
	public boolean isDownloading() {
		return _downloadingCount > 0;
	}
	
	/**
	 * A null argument starts an operation and a non-null one ends it. Example: start 0→1 fires
	 * willDownload, start 1→2 fires nothing, end 2→1 fires nothing, and end 1→0 fires didDownload
	 * with the ending event. An extra end stays at 0 and fires nothing.
	 */
	public void setDownloading(DownloadEvent aEvent) {
		boolean prevDownloading = _downloadingCount > 0;
		
        if (aEvent == null) {
        	++_downloadingCount;
        	aEvent = new DownloadEvent(this, null, 0);
        } else {
        	--_downloadingCount;
    		if (_downloadingCount < 0)
    			_downloadingCount = 0;
        }
        
        if (prevDownloading != (_downloadingCount > 0)) {
            if (_downloadingCount > 0)
            	fireWillDownload(aEvent);
            else
            	fireDidDownload(aEvent);
        }
	}
	
	public void asynchronousDownloadEvents() {
		if (!HTTPRequester.networkEnabled() ||
				_account == null || !_account.isActivated() ||
				_downloading)
			return;

		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					_downloading = true;
					try {
						setDownloading(null);
						DownloadEvent event =
							downloadEvents();
						// A null event would count up again instead of ending the download.
						setDownloading(event != null ? event : new DownloadEvent(TwitcalServer.this, null, 0));
					} finally { // to make sure _downloading flag is cleared
						_downloading = false;
					}
				}
			}
		}.start();
	}
	
	/**
	 * Flow: log in; skip everything if the server reports 0 pending; otherwise, for each inbox,
	 * list its UIDs, fetch and save each event, and ask the server to drop the ones that were
	 * saved.
	 */
	public DownloadEvent downloadEvents() {
		if (!HTTPRequester.networkEnabled() ||
				_account == null || !_account.isActivated())
			return null;
		
		Response resp = login();
		if (!resp.success())
			return new DownloadEvent(this, resp, -1); // Login failed

		// The login reply's eventCount sums the pending counts for the username and each email.
		if (resp.eventCount() == 0) {
			logout();
			return new DownloadEvent(this, resp, 0); // No event
		}
		
		File inboxPath = inboxPath();
		
		List<String> inboxes = _account.inboxes();
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		List<String> gotUIDs = new ArrayList<String>(10);
		int count = 0;
		
		for (String email : inboxes) {
			// postData is reused: it is cleared for each inbox, holds the email first, then one
			// UID at a time, then the indexed UID list for removal.
			postData.clear();
			postData.add(new BasicNameValuePair("data[Event][email]", email));

			resp = (Response)
				_requester.postUrlEncodedWithPath(PATH_LIST, postData);

			if (!resp.success()) {
				Log.e(TAG, "Failed to receive event list:" +
						email + ": " + resp.localizedErrorMessage());
				continue;
			}
			
			File inbox = new File(inboxPath, email);
			try {
				// The email becomes a directory name, so a canonical-path check rejects a value
				// such as "../x" that would resolve outside the inbox root.
				if (!isInsideDirectory(inboxPath, inbox)) {
					Log.e(TAG, "Invalid inbox name:" + email);
					continue;
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to resolve inbox:" + email, e);
				continue;
			}
			if (!inbox.exists()) {
				inbox.mkdir();
			}

			List<String> uids = resp.uids();
			if (uids == null)
				continue;
			
			int uidCount = uids.size();
			
			ExecutionQueue eq =	ExecutionQueue.defaultQueue();			

			gotUIDs.clear();
			
			for (String uid : uids) {
				// The UID is appended for this request and removed again at the end of the loop,
				// so each fetch carries exactly the email plus one UID.
				postData.add(new BasicNameValuePair("data[Event][uid]", uid));

				resp = (Response)
					_requester.postUrlEncodedWithPath(PATH_GET, postData);

				if (!resp.success()) {
					Log.e(TAG, "Failed to get the event:" +
							uid + ": " + resp.localizedErrorMessage());
				} else {
					byte[] content = resp.content();
					File file = new File(inbox, uid + ".ics");
					try {
						if (!isInsideDirectory(inbox, file))
							throw new IOException("Invalid event file name: " + uid);
						FileUtil.writeContents(content, file);
						gotUIDs.add(uid);
						count++;
						if (eq != null && eq.hasProgressListener()) {
							// Progress is reported as a running total across all inboxes against
							// this inbox's UID count.
							eq.updateSyncProgress("SnapCal", email, count, uidCount);
						}
					} catch (IOException e) {
						Log.e(TAG, "Failed to save the event to local file:" +
								uid, e);
					}
				}
				
				postData.remove(postData.size() - 1);
			}
			
			// Only UIDs that were saved are listed for removal, as data[Event][uid][0], [1] and so
			// on, so events that failed stay on the server for the next download.
			if (gotUIDs.size() > 0) {
				for  (int i = 0; i < gotUIDs.size(); i++) {
					String key = "data[Event][uid][" + i + "]";
					String val = gotUIDs.get(i);
					postData.add(new BasicNameValuePair(key, val));
				}
				
				resp = (Response)
					_requester.postUrlEncodedWithPath(PATH_REMOVE, postData);
			}
		}
		
		_applicationIconBadgeNumber = 0;
		logout();
		
		// The response is the last one received, and the count is the total saved across all
		// inboxes.
		return new DownloadEvent(this, resp, count); // Ok
	}

	private static boolean isInsideDirectory(File aDirectory, File aFile) throws IOException {
		String base = aDirectory.getCanonicalPath();
		String path = aFile.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links, and the separator is added so that
		// "/files/inboxX" does not count as inside "/files/inbox".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * A file named *.ics or given the text/calendar type is accepted.
	 */
	public boolean importEventFromIntent(Intent aIntent, ContentResolver aResolver) {
		// aIntent.getData() must not be null; String.valueOf turns a missing last segment into
		// "null", which fails the suffix test.
		if (!"text/calendar".equals(aIntent.getType()) &&
				!String.valueOf(aIntent.getData().getLastPathSegment()).endsWith(".ics"))
			return false; // not an ics file

		byte[] content = null;
		
		// An import counts as a download so listeners get willDownload and didDownload; every
		// failure path below ends it with a non-null event to keep the count balanced.
		setDownloading(null);
		String protocol = aIntent.getData().getScheme();
		if ("file".equals(protocol)) {
			// retrieve contents
			String path = null;
			try {
				path = aIntent.getData().getPath();
				content = FileUtil.readContents(new File(path));
			} catch (IOException e) {
				Log.e(TAG, "Failed to read ics file:" + path + ", " + e);
				setDownloading(new DownloadEvent(this, null, 0));
				return false;
			}
		} else if ("content".equals(protocol)) {
			// retrieve contents through the content resolver
			try {
				ParcelFileDescriptor fd = null;
				fd = aResolver.openFileDescriptor(aIntent.getData(), "r");
				
				// The buffer is sized from the descriptor's reported file size and filled by one
				// read call.
				content = new byte[(int)fd.getStatSize()];
				ParcelFileDescriptor.AutoCloseInputStream stream = 
					new ParcelFileDescriptor.AutoCloseInputStream(fd);
				try {
					stream.read(content);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to read ics file:" + aIntent.getDataString() + ", " + e);
				setDownloading(new DownloadEvent(this, null, 0));
				return false;
			}
			
		}
		File inboxPath = inboxPath();
		Map<String, Object> dict = IcsSerializer.createEventDictionaryFromData(content, null);
		try {
			// The copy goes to the top of the inbox, where inboxEventPaths finds it like a
			// downloaded event. Named by its UID like one, it is removed once imported; text
			// that is not an event is deleted there.
			File file = dict == null ? File.createTempFile("snapcal", ".ics", inboxPath)
				: new File(inboxPath, (String)dict.get("UID") + ".ics");
			if (!isInsideDirectory(inboxPath, file))
				throw new IOException("Invalid event file name: " + file.getName());
			FileUtil.writeContents(content, file);
		} catch (IOException e) {
			Log.e(TAG, "Failed to save ics file:" + e);
			setDownloading(new DownloadEvent(this, null, 0));
			return false;
		}
		
		// An empty Response has no dict and no error, so success() reports true, and the import
		// counts as one event.
		setDownloading(new DownloadEvent(this, new Response(), 1));

		return true;
	}
	
	/**
	 * Depth-first: it appends matching files to aList and returns the same list. The exclusion
	 * suffix is checked before the inclusion suffix, a null aSuffix accepts any file, and
	 * unreadable directories are skipped.
	 */
	private List<File> listFilesRecursively(List<File> aList, File aDirectory,
			String aSuffix, String aExcludeSuffix) {
		File[] files  = aDirectory.listFiles();
		if (files == null)
			return aList;
		String name;
		
		for (File file : files) {
			if (file.isDirectory())
				listFilesRecursively(aList, file, aSuffix, aExcludeSuffix);
			else {
				name = file.getAbsolutePath();
				if (aExcludeSuffix != null &&
						name.endsWith(aExcludeSuffix))
					continue;
				if (aSuffix == null || name.endsWith(aSuffix))
					aList.add(file);
			}
		}
		
		return aList;
	}
	
	public List<File> inboxEventPaths() {
		return listFilesRecursively(new ArrayList<File>(), inboxPath(), ".ics", null);
	}
	
	public Map<String, Object> inboxEventDictFromPath(File aFile) {
		Map<String, Object> dict = null;
		// The parent directory is passed as the inbox location, so the dictionary can later be
		// matched back to its file; a file that fails to read or parse is deleted.
		if (aFile != null && aFile.getName().endsWith(".ics")) {
			try {
				byte[] content = FileUtil.readContents(aFile);
				if (content != null) {
					String inboxPath = aFile.getParent();
					dict = IcsSerializer.createEventDictionaryFromData(content, inboxPath);
						
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to read local file:" + aFile.getAbsolutePath(), e);
			}
			
			if (dict == null)
				aFile.delete();
		}
		
		return dict;
	}
	
	public int inboxEventCount() {
		return 
		listFilesRecursively(new ArrayList<File>(), inboxPath(), ".ics", null).size();
	}
	
	/**
	 * Returns the first parsable event and leaves its file in place for removeInboxEventFile. Each
	 * file tried before it that could not be read or parsed is deleted, and null comes back when
	 * none is valid.
	 */
	public Map<String, Object> nextInboxEventDict() {
		List<File> inboxEventFiles =
			listFilesRecursively(new ArrayList<File>(), inboxPath(), ".ics", null);
		
		Map<String, Object> dict = null;
		byte[] content;
				
		for (File file : inboxEventFiles) {
			try {
				content = FileUtil.readContents(file);
				if (content != null) {
					String inboxPath = file.getParent();
					dict = IcsSerializer.createEventDictionaryFromData(content, inboxPath);
						
					if (dict != null) // return only valid event
						break;
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to read local file:" + file.getAbsolutePath(), e);
			}

			file.delete();
		}
		
		return dict;
	}
	
	public void removeInboxEventFile(Map<String, Object> aEventDict) {
		// The "inbox" entry is tried first as a name under the inbox root, then as a path on its
		// own.
		File dir = new File(inboxPath(), (String)aEventDict.get("inbox"));
		File file = new File(dir, (String)aEventDict.get("UID") + ".ics");
		
		if (file.exists())
			file.delete();
		else {
			dir = new File((String)aEventDict.get("inbox"));
			file = new File(dir, (String)aEventDict.get("UID") + ".ics");
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * A calendar titled with the user's own username or one of the user's own emails cannot be
	 * shared.
	 */
	public boolean canShareCalendar(TwitcalCalendar cal) {
		if (_account == null || !_account.isActivated())
			return false;
		String calTitle = cal.title();
		if (calTitle.equals(_account.username()))
			return false;
		return !_account.emails().contains(calTitle);
	}
	
	/**
	 * Following needs an activated account and an event from another sender that carries a Twitter
	 * name.
	 */
	public boolean canFollowEvent(TwitcalEvent event) {
		if (_account == null || !_account.isActivated())
			return false;
		String from = event.from();
		if (from == null || from.length() <= 0)
			return false;
		if (from.equals(_account.username()))
			return false;
		if (event.twitterName() == null ||
				event.twitterName().length() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Any event with a sender other than the current user counts; with no account, every event
	 * that has a sender counts.
	 */
	public boolean isDownloadedEvent(TwitcalEvent event) {
		if (event == null)
			return false;
		String from = event.from();
		if (from == null || from.length() == 0)
			return false;
		
		return _account == null || !from.equals(_account.username());
	}

	/**
	 * Counts outbox files other than eventinfo.plist, and returns true when at least one such file
	 * exists.
	 */
	public boolean outboxEmpty() {
		return listFilesRecursively(new ArrayList<File>(), outboxPath(),
				null/*any file*/, EventInfoFileName).size() != 0;
	}
	
	/**
	 * Replays every outbox folder. Login happens lazily, once per pass, on the first folder with
	 * work, and a failed login returns at once, leaving all remaining folders for a later pass
	 * without logging out.
	 */
	public void shareEvents() {
	    boolean logged = false;
	    Set<String> notifiedRecipients =
	    	null;
	    
		for (File dir : outboxPath().listFiles()) {
			if (!dir.isDirectory())
				continue; // skip invalid entry in outbox folder
			
			// Folder names come from createOutboxFolder as millisecond timestamps, so any entry
			// not starting with a digit is skipped.
			if (!Character.isDigit(dir.getName().charAt(0)))
				continue; // Ignore again because filename must be number

			File infoFile = new File(dir, EventInfoFileName);
			if (!infoFile.exists())
				continue; // something is wrong...
			
			Map<String, Object> dict = 
				SerializeUtil.deserializeStirngObjectMap(infoFile);
			if (dict == null)
				continue; // corrupt file last time..
			
			boolean success = true;
			
			List<String> uids = (List<String>)dict.get(EventUIDsKey);
			if (uids != null && uids.size() > 0) {
				List<String> recipients;
				
				// Test for added recipients
				recipients = 
					(List<String>)dict.get(AddedRecipientsKey);
				// For each UID, one multipart POST sends every recipient as data[Event][to][i]
				// along with that UID's .add file.
				if (recipients != null && recipients.size() > 0) {
					if (notifiedRecipients == null)
						notifiedRecipients = new HashSet<String>(10);
					notifiedRecipients.addAll(recipients);
					
					for (String uid : uids) {
						// ADDED RECIPIENTS
						
						// check login;
						if (!logged) {
							if (!login().success()) {
								return;
							}
						
							logged = true;
						}
						
						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
								_requester.generateMultipartBoundary(), UTF8CHARSET);
						
						for (int i = 0; i < recipients.size(); i++) {
							String recipient =
								recipients.get(i);
							
							String prop =
								"data[Event][to][" + i + "]";
							try {
								entity.addPart(prop, new StringBody(recipient));
							} catch (UnsupportedEncodingException e) {
							}
						}
						
						File file = new File(dir, uid + ".add");

						entity.addPart("data[Event][ics][0]", new FileBody(file, "text/calendar"));
						
						Response resp = (Response)
							_requester.postFormDataWithPath(PATH_SHARE, entity);
						
						// Only status 500 counts as a failure that keeps the folder. Any other
						// value, including the 0 that statusCode returns when no numeric status is
						// found, deletes the file.
						if (resp.statusCode() != 500)
							file.delete();
						else
							success = false;
					}
				}
				
				// Test for removed recipients
				recipients = 
					(List<String>) dict.get(RemovedRecipientsKey);
				// Same as the added case, but with the .rvd removal copies, so recipients receive
				// the removal form of each event.
				if (recipients != null && recipients.size() > 0) {
					if (notifiedRecipients == null)
						notifiedRecipients = new HashSet<String>(10);
					notifiedRecipients.addAll(recipients);
					
					for (String uid : uids) {
						// REMOVED RECIPIENTS
						
						// check login
						if (!logged) {
							if (!login().success()) {			
								return;
							}
							
							logged = true;
						}
						
						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
								_requester.generateMultipartBoundary(), UTF8CHARSET);

						for (int i = 0; i < recipients.size(); i++) {
							String recipient =
								recipients.get(i);
							
							String prop =
								"data[Event][to][" + i + "]";
							try {
								entity.addPart(prop, new StringBody(recipient));
							} catch (UnsupportedEncodingException e) {
							}
						}
						
						File file = new File(dir, uid + ".rvd");

						entity.addPart("data[Event][ics][0]", new FileBody(file, "text/calendar"));
						
						Response resp = (Response)
							_requester.postFormDataWithPath(PATH_SHARE, entity);
						
						if (resp.statusCode() != 500)
							file.delete();
						else
							success = false;
					}
				}
				
				// Test for Twitter
				Boolean tw = 
					(Boolean)dict.get(TwitteredEventKey);
				if (tw != null && tw.booleanValue()) {
					
					// Check login
					if (!logged) {
						if (!login().success()) {
							return;
						}
						
						logged = true;
					}
					
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
							_requester.generateMultipartBoundary(), UTF8CHARSET);

					// Only the last UID of the folder is tweeted.
					String uid = uids.get(uids.size() - 1); // we need only last uid for twitter
					File file = new File(dir, uid + ".twt");
					
					// A non-empty .twt file means tweet the event; otherwise, for example when the
					// flag was set by a removal, the server is asked to remove the tweeted event
					// by UID.
					if (file.exists() && file.length() != 0) {
						try {
							TwitterServer tw2 = TwitterServer.defaultServer();
							entity.addPart("data[Twitter][username]",
									new StringBody(tw2.screenName()));
							entity.addPart("data[Twitter][token]",
									new StringBody(tw2.token()));
							entity.addPart("data[Twitter][secret]",
									new StringBody(tw2.tokenSecret()));
							String tweet = (String)dict.get(TweetKey);
							entity.addPart("data[Twitter][tweet]",
									new StringBody(tweet == null ? "" : tweet));
						} catch (UnsupportedEncodingException e) {
						}
						
						entity.addPart("data[Event][ics]", new FileBody(file, "text/calendar"));
						
						Response resp = (Response)
							_requester.postFormDataWithPath(PATH_TWITTER, entity);
						
						if (resp.statusCode() != 500)
							file.delete();
						else
							success = false;
					} else {
						List<NameValuePair> postData =
							new ArrayList<NameValuePair>();
						postData.add(new BasicNameValuePair("data[Event][uid]", uid));
						Response resp2 = (Response)
							_requester.postUrlEncodedWithPath(PATH_REMOVETWITTEREVENT,
									postData);
					}
				}
			}
			
			// A folder with a 500 response is kept for a retry; files already accepted have been
			// deleted, so they are not sent again.
			if (success) { // Remove folder only if there's no error
				FileUtil.removeFolderTree(dir);
			}
		}
		
		// One notification covers the union of recipients from every processed folder, with
		// duplicates removed by the set, and is sent while the session is still open.
		if (notifiedRecipients != null && notifiedRecipients.size() > 0)
			pushNotification(notifiedRecipients);

		if (logged)
			logout();
	}

	/**
	 * Unlike the other asynchronous entry points, this one calls no callback; it just runs one
	 * outbox pass on its own thread.
	 */
	public void asynchronousShareEvents() {
		// Then try shareEvents call.
		if (!HTTPRequester.networkEnabled() ||
				_account == null || !_account.isActivated())
			return;
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					shareEvents();
				}
			}
		}.start();
	}
	
	public void asynchronousShareEvent(final TwitcalEvent aEvent,
			boolean aRemoved) {
		asynchronousShareEvent(aEvent, aRemoved, true);
	}

	/**
	 * Queues one folder for the event, addressed to the union of its own and its calendar's
	 * recipients, with the set removing duplicates. aShareNow false lets a batch write many
	 * folders before a single pass.
	 */
	public void asynchronousShareEvent(final TwitcalEvent aEvent,
			boolean aRemoved, final boolean aShareNow) {
		if (isDownloadedEvent(aEvent)) // We don't share downloaded event
			return;
		
		Set<String> recipients = new HashSet<String>(10);
		if (aEvent.recipientCount() > 0) {
			recipients.addAll(aEvent.recipients());
		}
		
		if (aEvent.calendar() != null &&
				aEvent.calendar().recipientCount() > 0) {
			recipients.addAll(aEvent.calendar().recipients());
		}
		
		// Nothing to share now
		if (recipients.size() == 0 && aEvent.lastTwittered() == 0)
			return;
		
		List<String> recipientsN = new ArrayList<String>(recipients);

		// Prepare eventinfo.plist
		File dir = createOutboxFolder();

		Map<String, Object> dict = new HashMap<String, Object>(4);
		// A removal uses RemovedRecipientsKey with an .rvd removal copy; otherwise
		// AddedRecipientsKey with an .add copy.
		dict.put(aRemoved ? RemovedRecipientsKey : AddedRecipientsKey,
				recipientsN);
		File file = new File(dir,
			aEvent.uid() + 
				(aRemoved ? ".rvd" : ".add"));

		byte [] content = IcsSerializer
			.icsStringFromEvent(aEvent, aRemoved ? IcsType.IcsTypeRemove : IcsType.IcsTypeNormal);
		try {
			FileUtil.writeContents(content, file);
		} catch (IOException e) {
			Log.e(TAG, "Failed to save the event to local file:" +
					aEvent.uid(), e);
		}
		
		// Only an add stamps the last-shared time.
		if (!aRemoved)
			aEvent.setLastShared(System.currentTimeMillis());
		
		List<String> uids = new ArrayList<String>();
		uids.add(aEvent.uid());
		dict.put(EventUIDsKey, uids);
		
		// The Twitter flag is set even for a removal, but the .twt file is written only for an
		// add. A removal therefore reaches shareEvents' remove-tweet branch, while an add tweets
		// the same .ics and moves the tweet time to now.
		if (aEvent.lastTwittered() != 0) {
			dict.put(TwitteredEventKey, true);
			if (!aRemoved) {
				file = new File(dir,
					aEvent.uid() + ".twt");
				try {
					FileUtil.writeContents(content, file);
				} catch (IOException e) {
					Log.e(TAG, "Failed to save the event to local file:" +
							aEvent.uid(), e);
				}
				aEvent.setLastTwittered(System.currentTimeMillis());
			}
		}
		
		if (aEvent.tweet() != null)
			dict.put(TweetKey, aEvent.tweet());
		
		SerializeUtil.serializeStringObjectMap(dict, new File(dir, EventInfoFileName));

		if (aShareNow) {
			if (HTTPRequester.networkEnabled())
				asynchronousShareEvents();
		}
	}

	/**
	 * Each event gets its own outbox folder, and a single outbox pass then covers them all.
	 */
	public void asynchronousShareEvents(Collection<TwitcalEvent> events, boolean aRemoved) {
		for (TwitcalEvent e : events)
			asynchronousShareEvent(e, aRemoved, false);

		if (HTTPRequester.networkEnabled())
			asynchronousShareEvents();
	}
	
	/**
	 * Works out who joined and who left. Example: old [a, b] and new [b, c] give added [c] and
	 * removed [a]. One folder is then written for all the calendar's own events, with .add and
	 * .rvd copies as needed.
	 */
	public void asynchronousShareCalendar(TwitcalCalendar aCal,
			Collection<String> aNewRecipients,
			Collection<String> aOldRecipients) {
		List<String> addedRecipients = null;
		if (aNewRecipients != null &&
				aNewRecipients.size() > 0) {
			addedRecipients = new ArrayList<String>(aNewRecipients);
			if (aOldRecipients != null &&
					aOldRecipients.size() > 0)
				addedRecipients.removeAll(aOldRecipients);
		}

		List<String> removedRecipients = null;
		if (aOldRecipients != null &&
				aOldRecipients.size() > 0) {
			removedRecipients = new ArrayList<String>(aOldRecipients);
			if (aNewRecipients != null &&
					aNewRecipients.size() > 0)
				removedRecipients.removeAll(aNewRecipients);
		}

		// Check if sharing is necessary
		boolean areThereAdded =
			addedRecipients != null && addedRecipients.size() > 0;
		boolean areThereRemoved =
			removedRecipients != null && removedRecipients.size() > 0;
		
		if (!areThereAdded && !areThereRemoved)
			return;

		CalendarManager cm = CalendarManager.defaultCalendarManager();
		List<TwitcalEvent> eventsToSave = new ArrayList<TwitcalEvent>();
		List<TwitcalEvent> events = cm.eventsByCalendar(aCal);
		if (events.size() > 0) {
			File dir = createOutboxFolder();
			Map<String, Object> dict = new HashMap<String, Object>(4);
			
			if (areThereAdded)
				dict.put(AddedRecipientsKey, addedRecipients);
			if (areThereRemoved)
				dict.put(RemovedRecipientsKey, removedRecipients);
			
			long now = System.currentTimeMillis();
			
			List<String> uids = new ArrayList<String>(events.size());
			
			for (TwitcalEvent e : events) {
				// Events from other senders are never re-shared, so only the user's own events go
				// into the folder.
				if (isDownloadedEvent(e))
					continue;

				uids.add(e.uid());
				
				if (areThereAdded) {
					File file = new File(dir, e.uid() + ".add");

					byte[] content = IcsSerializer.icsStringFromEvent(e,
							IcsType.IcsTypeNormal);
					try {
						FileUtil.writeContents(content, file);
					} catch (IOException ee) {
						Log.e(TAG, "Failed to save the event to local file:" +
								e.uid(), ee);
					}
				}
				
				if (areThereRemoved) {
					File file = new File(dir, e.uid() + ".rvd");

					byte[] content = IcsSerializer.icsStringFromEvent(e,
							IcsType.IcsTypeRemove);
					try {
						FileUtil.writeContents(content, file);
					} catch (IOException ee) {
						Log.e(TAG, "Failed to save the event to local file:" +
								e.uid(), ee);
					}
				}
				
				e.setLastShared(now);
				
				eventsToSave.add(e);
			}

			// The plist is written only when at least one of the user's own events was queued;
			// without it, shareEvents skips the folder.
			if (uids.size() > 0) {
				
				dict.put(EventUIDsKey, uids);
				
				SerializeUtil.serializeStringObjectMap(dict, new File(dir, EventInfoFileName));
							
				if (HTTPRequester.networkEnabled())
					asynchronousShareEvents();
			}
		}
		
		// Persists the new last-shared times of the queued events; the list may be empty.
		cm.save(null, eventsToSave);
	}
	
	public Response registerDeviceToken(byte[] aToken) {
		// Offline, an empty Response is returned, which success() treats as success.
		if (!HTTPRequester.networkEnabled())
			return new Response(); // Return a success response
		
		// Just trust that the caller has checked _account & its login info
		
		StringBuilder devToken = new StringBuilder(aToken.length * 2);
		int length = aToken.length;
		for (int i = 0; i < length; i++) {
			// Each byte becomes two lowercase hex digits; a negative byte is formatted as
			// unsigned, for example {0x0A, (byte)0xFF} gives "0aff".
			devToken.append(String.format("%02x", aToken[i]));
		}
		
		Response resp = login();
		if (!resp.success())
			return resp;
		
		List<NameValuePair> postData =
			new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("data[Cellphone][type]", "android"));
		postData.add(new BasicNameValuePair("data[Cellphone][identifier]",
				devToken.toString()));
		
		Response resp2 = (Response)
			_requester.postUrlEncodedWithPath(PATH_REGISTERCELLPHONE, postData);
		
		logout();
		
		return resp2;
	}
	
	public void asynchronousRegisterDeviceToken(final byte[] devToken) {
		if (!HTTPRequester.networkEnabled() ||
				_account == null || !_account.isActivated())
			return;
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					registerDeviceToken(devToken);
				}
			}
		}.start();
	}
	
	/**
	 * Does not log in itself; shareEvents calls it while its own session is still open. Recipients
	 * are numbered data[To][0], data[To][1] and so on.
	 */
	public Response pushNotification(Collection<String> aRecipients) {
		List<NameValuePair> postData =
			new ArrayList<NameValuePair>();
		int cnt = 0;
		for (String recipient : aRecipients) {
			String prop =
				"data[To][" + cnt + "]";
			postData.add(new BasicNameValuePair(prop, recipient));
			++cnt;
		}
		
		return (Response)
			_requester.postUrlEncodedWithPath(PATH_PUSHEVENTNOTIFICATION,
					postData);
	}
	
	/**
	 * The purchase details are sent within a session of their own, with the app identifier.
	 */
	public Response registerProductWithId(String productId, String transactionId,
			String transactionDate, String locale) {
		Response resp = login();
		if (!resp.success())
			return resp;

		List<NameValuePair> postData =
			new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("appId", APP_IDENTIFIER));
		postData.add(new BasicNameValuePair("data[Payment][product_id]", productId));
		postData.add(new BasicNameValuePair("data[Payment][transaction_id]", transactionId));
		postData.add(new BasicNameValuePair("data[Payment][transaction_date]", transactionDate));
		postData.add(new BasicNameValuePair("data[Payment][locale]", locale));
	
		Response resp2 = (Response)
			_requester.postUrlEncodedWithPath(PATH_REGISTERPRODUCT, postData);
		
		logout();
		
		return resp2;
	}
	
	/**
	 * Names the folder after the current time in milliseconds and retries until the name is
	 * unused, so two folders created in the same millisecond wait for the clock to move on. The
	 * numeric name satisfies shareEvents' digit check.
	 */
	private File createOutboxFolder() {
		File parentDir = outboxPath();
		
		File dir = null;
		do {
			String dirName =
				String.valueOf(System.currentTimeMillis());
			dir = new File(parentDir, dirName);
		} while (dir.exists());
		
		dir.mkdirs();
		
		return dir;
	}
	
	/**
	 * An inner class, so it can read the server's context and message map. It interprets the
	 * parsed reply held in dict, or the exception held in error.
	 */
	public class Response extends XMLResponse {
		static final String DictKeyForFilename = "filename";
		
		Response() {
		}

		Response(HttpResponse resp) throws IOException {
			super(resp);
		}
		
		Response(Exception e) {
			super(e);
		}
		

		@Override
		protected void parseEntity(HttpEntity entity,
				String contentType) throws IOException {
			// A calendar body is kept as raw bytes under "content" with a synthetic "200" status,
			// so success() passes and downloadEvents can read the event back.
			if ("text/calendar".equals(contentType)) { // for ics file
				dict.put("content", EntityUtils.toByteArray(entity));

				Map<String, String> status = new HashMap<String, String>();
				status.put("content", "200");
				// pretend the status is 200.
				dict.put("status", status);
			} else
				super.parseEntity(entity, contentType);
		}
		
		/**
		 * A reply with neither an error nor a parsed dict, such as an empty Response, counts as
		 * success; otherwise status/content must be exactly "200".
		 */
		@Override
		public boolean success() {
			if (error != null)
				return false;
			
			if (dict == null) // means error is null now
				return true;
			
			Object status =
				valueForKeyPath("status", "content");
			return "200".equals(status);
		}

		@Override
		public int statusCode() {
			// Returns 0 when the status is missing or not numeric, which shareEvents treats as
			// "not 500".
			Object value = valueForKeyPath("status", "content");
			if (!(value instanceof String))
				return 0;
			try {
				return Integer.parseInt((String)value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * One address parses as a single string and is wrapped in a list; null means the reply had
		 * no email entry.
		 */
		public List<String> emails() {
			Object dictOrArray = valueForKeyPath("email", "content");
			
			if (dictOrArray instanceof List)
				return (List<String>) dictOrArray;
			else if (dictOrArray instanceof String) {
				List<String> emails = new ArrayList<String>();
				emails.add((String)dictOrArray);
				return emails;
			}

			return null;
		}

		/**
		 * Reads the raw "email" entry without path lookup and never returns null; it needs a
		 * non-null dict.
		 */
		public List<Object> emailElements() {
			Object dictOrArray = dict.get("email");
			
			if (dictOrArray instanceof List)
				return (List<Object>) dictOrArray;
			else if (dictOrArray != null) {
				List<Object> elements = new ArrayList<Object>();
				elements.add(dictOrArray);
				return elements;
			}

			return new ArrayList<Object>();
		}
		
		/**
		 * The same single-versus-list handling as emails(); downloadEvents skips an inbox when
		 * this is null.
		 */
		public List<String> uids() {
			Object dictOrArray = valueForKeyPath("uid", "content");
			
			if (dictOrArray instanceof List)
				return (List<String>) dictOrArray;
			else if (dictOrArray instanceof String) {
				List<String> uids = new ArrayList<String>();
				uids.add((String)dictOrArray);
				return uids;
			} else
				return null;
		}
				
		/**
		 * Returns the content of the first element, in the dict's own key order, whose status is
		 * present and not "200"; entries without a status are ignored.
		 */
		public String invalidValue() {
			if (dict == null) // dict is null means error is not null
				return null;
			
			for (String key : dict.keySet()) {
				Object value = dict.get(key);
				
				if (value instanceof Map) {
					Map dict = (Map)value;
					String status = (String)dict.get("status");
					if (status != null && !"200".equals(status))
						return (String)dict.get("content");
				} else if (value instanceof List) {

					for (Map dict : (List<Map>)value) {
						String status = (String)dict.get("status");
						if (status != null && !"200".equals(status))
							return (String)dict.get("content");
					}
				}
			}
			
			return null;
		}
			
		/**
		 * Example: username/count "2" and email/count ["1", "3"] give 6. A non-numeric count
		 * string throws NumberFormatException.
		 */
		public int eventCount() {
			if (dict == null)
				return 0;
			
			Object username =
				valueForKeyPath("username", "count");
			int count = 0;
			if (username instanceof String)
				count = Integer.parseInt((String)username);
					
			Object email =
				valueForKeyPath("email", "count");
			if (email instanceof List) {
				for (Object cntStr : (List)email)
					if (cntStr instanceof String)
						count += Integer.parseInt((String)cntStr);
			} else {
				if (email instanceof String)
					count += Integer.parseInt((String)email);
			}
			
			return count;
		}
		
		/**
		 * Three-valued: a missing or unrecognized flag yields null, which the login methods treat
		 * as "no account information in this reply".
		 */
		public Boolean activated() {
			Object value = valueForKeyPath("username", "activated");
			if (!(value instanceof String))
				return null;
			if (value.equals("true"))
				return true;
			if (value.equals("false"))
				return false;
			return null;
		}
		
		/**
		 * A server message is translated through the message map when it is known. Otherwise, an
		 * unknown host is formatted into the UnknownHost string, and any other exception gives its
		 * own message; null is returned when there is neither.
		 */
		public String localizedErrorMessage() {
			Resources resources = _context.getResources();
			
			Object value = valueForKeyPath("message", "content");
			if (value instanceof String) {
				Integer strId = _localizedMessageMap.get(value);
				return strId != null
					? resources.getString(strId)
					: (String)value;
			} else {
				if (error != null) {
					if (error instanceof UnknownHostException) {
						return String.format(resources.getString(R.string.UnknownHost),
								error.getLocalizedMessage());
					} else
						return error.getLocalizedMessage();
				} else
					return null;
			}
		}
	}
}
