package com.pelvonia.hyperion.client;

import android.text.TextUtils;
import android.util.Log;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.userstore.Constants;
import com.evernote.thrift.transport.TTransportException;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queue item that runs one Evernote request, described by the dictionary EvernoteServer builds,
 * and hands it back with its results through evernoteRequestDidEnd on the UI thread. Only a note
 * save has an expression() form and is not one-shot, so it is the only request that is persisted
 * and retried.
 */
@SuppressWarnings("unchecked")
public class EvernoteRequester extends ExecutionQueue.ExecutionItem {
	private static final String TAG = "SnapCal.EvernoteRequester";
	private static final String FOOD_CONTENT_CLASS = "evernote.food.meal";
	private static final int MAX_ENTRIES = 100;

	private Map<String, Object> _dict;
	private Exception _error;

	EvernoteRequester(Map<String, Object> aDictionary) {
		_dict = aDictionary;
	}

	/**
	 * Rebuilds a persisted save from expression(): the request, the event uid, the notebook guid
	 * and the comma-separated tag names, then the retry count, tab-separated, for example
	 * "EvernoteSaveNote\t<uid>\t<guid>\twork,home\t1". A missing notebook or tag list is written as
	 * " ". The server and token are taken when it starts; an unknown event throws.
	 */
	EvernoteRequester(String aExpression) {
		String[] fields = aExpression.split("\t");
		TwitcalEvent event = fields.length == 5 ? CalendarManager.defaultCalendarManager().eventByUid(fields[1]) : null;
		if (event == null || !"EvernoteSaveNote".equals(fields[0])) {
			throw new IllegalArgumentException("Invalid expression, " + aExpression);
		}
		_dict = new HashMap<String, Object>();
		_dict.put("EvernoteRequest", fields[0]);
		_dict.put("TwitcalEvent", event);
		if (fields[2].trim().length() > 0) {
			Notebook notebook = new Notebook();
			notebook.setGuid(fields[2]);
			_dict.put("EvernoteNotebook", notebook);
		}
		if (fields[3].trim().length() > 0) {
			_dict.put("EvernoteTagNames", Arrays.asList(fields[3].split(",")));
		}
		retryCount = Integer.parseInt(fields[4]);
	}

	public Map<String, Object> dict() {
		return _dict;
	}

	public Exception error() {
		return _error;
	}

	public Object get(String aKey) {
		return _dict.get(aKey);
	}

	public void put(String aKey, Object aValue) {
		_dict.put(aKey, aValue);
	}

	public void setErrorWithMessage(String aMessage) {
		_error = new EvernoteServer.EvernoteException(aMessage);
	}

	@Override
	public String expression() {
		if (!"EvernoteSaveNote".equals(get("EvernoteRequest"))) {
			return null;
		}
		Notebook notebook = (Notebook)get("EvernoteNotebook");
		List<String> tagNames = (List<String>)get("EvernoteTagNames");
		return "EvernoteSaveNote\t" + ((TwitcalEvent)get("TwitcalEvent")).uid()
			+ '\t' + (notebook != null ? notebook.getGuid() : " ")
			+ '\t' + (tagNames != null && tagNames.size() > 0 ? TextUtils.join(",", tagNames) : " ")
			+ '\t' + retryCount;
	}

	@Override
	public boolean isOneShot() {
		return expression() == null;
	}

	@Override
	public boolean isSynchronizer() {
		return false;
	}

	@Override
	public boolean isSynchronizer(String aSyncAccount) {
		return false;
	}

	/**
	 * A save that cannot reach the service is left for a retry. Any other failure is kept as
	 * error(), and the server hears of every request that ends.
	 */
	@Override
	public void start() {
		final String request = (String)get("EvernoteRequest");
		EvernoteServer server = (EvernoteServer)get("EvernoteServer");
		if (server == null) {
			server = EvernoteServer.defaultServer();
			// a restored save takes the server and token it was stored without
			if (!"EvernoteSyncDidEnd".equals(request)) {
				Map<String, Object> dict = server.dictionaryWithRequest(request, null);
				dict.putAll(_dict);
				_dict = dict;
			}
		}
		String token = (String)get("EvernoteAuthToken");
		try {
			if (Boolean.TRUE.equals(get("EvernoteCheck"))) {
				synchronized (HTTPRequester.httpMutex) {
					put("EvernoteResultCheck", server.userStore().checkVersion("Hyperion/" + TwitcalMain.getVersion(),
						Constants.EDAM_VERSION_MAJOR, Constants.EDAM_VERSION_MINOR));
				}
			}
			if ("EvernoteSaveNote".equals(request)) {
				saveNote(server, token);
			} else if ("EvernoteSyncNotes".equals(request)) {
				syncNotes(server, token);
			} else if (!"EvernoteSyncDidEnd".equals(request)) {
				synchronized (HTTPRequester.httpMutex) {
					fetch(server, request, token);
				}
			}
		} catch (TTransportException ex) {
			Log.w(TAG, "fail to request " + request, ex);
			if ("EvernoteSaveNote".equals(request)) {
				needsRetry = true;
				return;
			}
			_error = new EvernoteServer.EvernoteException(ex);
		} catch (Exception ex) {
			Log.w(TAG, "fail to request " + request, ex);
			_error = new EvernoteServer.EvernoteException(ex);
		}
		final EvernoteServer es = server;
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					Note note = (Note)get("EvernoteNote");
					TwitcalEvent event = (TwitcalEvent)get("TwitcalEvent");
					if ("EvernoteSaveNote".equals(request) && _error == null
							&& (event = CalendarManager.defaultCalendarManager().eventByUid(event.uid())) != null) {
						// The note's guid makes the next save of this event an update.
						event.setEnnoteId(note.getGuid());
						event.setLastSaved(System.currentTimeMillis());
						CalendarManager.defaultCalendarManager().save(event);
					} else if ("EvernoteGetNote".equals(request) && get("EvernoteNoteList") != null && _error == null) {
						// the listed note is replaced by the full one, content included
						List<Note> notes = ((NoteList)get("EvernoteNoteList")).getNotes();
						for (int i = 0; i < notes.size(); i++) {
							if (notes.get(i).getGuid().equals(note.getGuid())) {
								notes.set(i, note);
							}
						}
					}
					es.evernoteRequestDidEnd(EvernoteRequester.this);
				}
				finally {
					setFinished();
				}
			}
		}.postAndWait();
		isFinished = true;
	}

	private void fetch(EvernoteServer aServer, String aRequest, String aToken) throws Exception {
		if ("EvernoteGetUsername".equals(aRequest)) {
			put("EvernoteUsername", aServer.userStore().getUser(aToken).getUsername());
		} else if ("EvernoteSearchNotes".equals(aRequest)) {
			NoteFilter filter = new NoteFilter();
			filter.setWords((String)get("EvernoteSearchWords"));
			put("EvernoteNoteList", aServer.noteStore().findNotes(aToken, filter, 0, MAX_ENTRIES));
		} else if ("EvernoteGetNote".equals(aRequest)) {
			Note note = (Note)get("EvernoteNote");
			String guid = note != null ? note.getGuid() : (String)get("EvernoteGuid");
			put("EvernoteNote", aServer.noteStore().getNote(aToken, guid, true, true, false, false));
		} else if ("EvernoteListNotebooks".equals(aRequest)) {
			put("EvernoteNotebookList", aServer.noteStore().listNotebooks(aToken));
		} else if ("EvernoteListTags".equals(aRequest)) {
			put("EvernoteTagList", aServer.noteStore().listTags(aToken));
		} else if ("EvernoteSyncFood".equals(aRequest)) {
			// The dictionary comes back for each further chunk: a failed chunk leaves no chunk, and
			// expunged guids add up over the chunks.
			_dict.remove("EvernoteSyncChunk");
			SyncChunkFilter filter = new SyncChunkFilter();
			filter.setIncludeNotes(true);
			filter.setIncludeNoteAttributes(true);
			filter.setIncludeExpunged(Boolean.TRUE.equals(get("EvernoteIncludeExpunged")));
			filter.setRequireNoteContentClass(FOOD_CONTENT_CLASS);
			SyncChunk chunk = aServer.noteStore().getFilteredSyncChunk(aToken, (Integer)get("EvernoteUSN"), MAX_ENTRIES, filter);
			if (chunk.isSetExpungedNotes()) {
				List<String> guids = (List<String>)get("EvernoteExpungedGuids");
				if (guids == null) {
					guids = new ArrayList<String>();
					put("EvernoteExpungedGuids", guids);
				}
				guids.addAll(chunk.getExpungedNotes());
			}
			put("EvernoteSyncChunk", chunk);
		}
	}

	/**
	 * The note is built from the event on the UI thread. An event with a note guid updates that
	 * note; a null notebook or tag list leaves the note's own. A removed event fails the save.
	 */
	private void saveNote(EvernoteServer aServer, String aToken) throws Exception {
		ExecutionQueue.UIOperation builder = new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					// A restored save holds the event as read before the events were loaded, so
					// the event is found again by uid, here and when the note is saved.
					TwitcalEvent event = CalendarManager.defaultCalendarManager().eventByUid(((TwitcalEvent)get("TwitcalEvent")).uid());
					if (event == null) {
						return;
					}
					Note note = new Note();
					if (event.ennoteId() != null && event.ennoteId().length() > 0) {
						note.setGuid(event.ennoteId());
					}
					note.setTitle(event.summary());
					String when = CalendarProfile.dayStringFromDate(event.dtstart());
					if (!event.allday()) {
						when += " " + CalendarProfile.startTimeStringFromDate(event.dtstart())
							+ " - " + CalendarProfile.endTimeStringFromDate(event.dtend());
					}
					StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>");
					for (String line : new String[] { when, event.location(), event.desc() }) {
						if (line != null && line.length() > 0) {
							content.append("<div>").append(TextUtils.htmlEncode(line).replace("\n", "<br/>")).append("</div>");
						}
					}
					note.setContent(content.append("</en-note>").toString());
					Notebook notebook = (Notebook)get("EvernoteNotebook");
					if (notebook != null) {
						note.setNotebookGuid(notebook.getGuid());
					}
					note.setTagNames((List<String>)get("EvernoteTagNames"));
					put("EvernoteNote", note);
				}
				finally {
					setFinished();
				}
			}
		};
		builder.postAndWait();
		Note note = (Note)get("EvernoteNote");
		if (note == null) {
			throw new EvernoteServer.EvernoteException("The event no longer exists");
		}
		synchronized (HTTPRequester.httpMutex) {
			note = note.isSetGuid() ? aServer.noteStore().updateNote(aToken, note) : aServer.noteStore().createNote(aToken, note);
		}
		put("EvernoteNote", note);
	}

	/**
	 * Imports each food note as an event, one hour from the meal's time, unless the meal is older
	 * than the server's sync duration in days before today.
	 */
	private void syncNotes(final EvernoteServer aServer, String aToken) throws Exception {
		Calendar since = Calendar.getInstance();
		since.set(Calendar.HOUR_OF_DAY, 0);
		since.set(Calendar.MINUTE, 0);
		since.set(Calendar.SECOND, 0);
		since.set(Calendar.MILLISECOND, 0);
		since.add(Calendar.DAY_OF_MONTH, -aServer.syncDuration());
		for (Note entry : (List<Note>)get("EvernoteNoteArray")) {
			Note note;
			synchronized (HTTPRequester.httpMutex) {
				note = aServer.noteStore().getNote(aToken, entry.getGuid(), true, false, false, false);
			}
			NoteAttributes attributes = note.getAttributes();
			long start = attributes != null && attributes.isSetSubjectDate() ? attributes.getSubjectDate() : note.getCreated();
			if (start < since.getTimeInMillis()) {
				continue;
			}
			final Map<String, Object> dict = new HashMap<String, Object>();
			dict.put("DataSource", "DATASOURCE_EVERNOTE");
			dict.put("ennote_id", note.getGuid());
			dict.put("EvernoteUSN", note.getUpdateSequenceNum());
			dict.put("SUMMARY", note.getTitle());
			dict.put("DESCRIPTION", new ENMLParser.FoodENMLParser().parseENML(note.getContent()));
			dict.put("DTSTAMP", note.getUpdated());
			dict.put("DTSTART", start);
			dict.put("DTEND", start + 3600 * 1000L);
			dict.put("allday", false);
			if (attributes != null && attributes.isSetPlaceName()) {
				dict.put("LOCATION", attributes.getPlaceName());
			}
			new ExecutionQueue.UIOperation() {
				@Override
				public void run() {
					try {
						aServer.importFoodNoteEventDict(dict);
					}
					finally {
						setFinished();
					}
				}
			}.postAndWait();
		}
	}
}
