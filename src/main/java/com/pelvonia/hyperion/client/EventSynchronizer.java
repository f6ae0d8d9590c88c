/*
 * Queues one Google Calendar change for a locally stored event and carries it out against the
 * server when the execution queue calls start. The factory methods choose a command (create,
 * update, delete, or cancel one instance of a recurring event) and the ids that command needs.
 * expression and the string constructor let the item be stored and rebuilt. Work on local events
 * runs inside UIOperations posted with postAndWait, while server calls run on the calling thread
 * under HTTPRequester.httpMutex. Each command sets isFinished unless a failure asks for a retry,
 * and upload results are written back to the local event.
 */
package com.pelvonia.hyperion.client;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.util.List;

public class EventSynchronizer extends ExecutionQueue.ExecutionItem {

	private static final String COMMAND_CANCEL_RECURRING_EVENT = "cancelRecurEvent";
	private static final String COMMAND_CREATE = "create";
	private static final String COMMAND_UPDATE = "update";
	private static final String COMMAND_DELETE = "delete";
	private static final String TAG = "SnapCal.EventSynchronizer";

	@Override
	public String toString() {
		return "command="+this.command+", calendarGid="+this.calendarGid+", eventGid="+this.eventGid+
		", uid="+this.eventUid+", startTime="+this.originalStartTime;
	}
	/**
	 * A plain event is created with an empty event id. An instance of a recurring event needs the
	 * base event held locally, found by the instance's recurringEventId; without it this returns
	 * null, so callers must handle null. The base event formats the instance's start so the start
	 * can select that occurrence on the server.
	 */
	public static EventSynchronizer creatorForEvent(TwitcalEvent event) {
		if (event.recurringEventId() == null)
			return new EventSynchronizer(COMMAND_CREATE, event.calendar().syncId(), "", event.uid());
		else {
			TwitcalEvent recurEvent = CalendarManager.defaultCalendarManager().eventBySyncId(event.recurringEventId());
			if (recurEvent == null)
				return null;
			
			return new EventSynchronizer(COMMAND_CREATE, event.calendar().syncId(), 
					event.recurringEventId(), event.uid(),
					recurEvent.formatOriginalStartTime(event.originalStartTime()));
		}
	}

	public static EventSynchronizer updaterForEvent(TwitcalEvent event) {
		return new EventSynchronizer(COMMAND_UPDATE, event.calendar().syncId(), event.syncId(), event.uid());
	}

	public static EventSynchronizer deleterForEvent(TwitcalEvent event) {
		return deleterForEvent(event, event.calendar());
	}

	public static EventSynchronizer deleterForEvent(TwitcalEvent event, TwitcalCalendar calendar) {
		return new EventSynchronizer(COMMAND_DELETE, calendar.syncId(), event.syncId(), event.uid());
	}
	
	public static EventSynchronizer cancellerForEventRecurrence(TwitcalEvent recurEvent, long startTime) {
		return new EventSynchronizer(COMMAND_CANCEL_RECURRING_EVENT, recurEvent.calendar().syncId(), recurEvent.syncId(), recurEvent.uid(),
				recurEvent.formatOriginalStartTime(startTime));
	}
	
	private EventSynchronizer(String command, String calendarGid, String eventGid, String uid) {
		this(command, calendarGid, eventGid, uid, null);
	}
	
	private EventSynchronizer(String command, String calendarGid, String eventGid, String uid,
				String originalStartTime) {
		// The item is rejected only when both ids are missing; a create carries an empty event id,
		// so it must have a calendar id.
		if ((calendarGid == null || calendarGid.isEmpty()) &&
				(eventGid == null || eventGid.isEmpty()))
			throw new IllegalArgumentException("missing calendar/event id");
		this.command = command;
		this.calendarGid = calendarGid;
		this.eventGid = eventGid;
		this.eventUid = uid;
		this.originalStartTime = originalStartTime;
		this._cm = CalendarManager.defaultCalendarManager();
	}

	/**
	 * Reads the tab-separated form written by expression(): command, calendar id, event id, uid,
	 * retry count, then an optional original start time. Fewer than five fields is rejected. An
	 * empty field, such as the event id of a create, is kept; an empty last field is dropped.
	 */
	EventSynchronizer(String itemExpression) {
		String[] fields = itemExpression.split("\t");
		int count = fields.length;
		if (count < 5)
			throw new IllegalArgumentException(itemExpression);
		this.command = fields[0];
		this.calendarGid = fields[1];
		this.eventGid = fields[2];
		this.eventUid = fields[3];
		this.retryCount = Integer.parseInt(fields[4]);
		
		if (count >= 6)
			this.originalStartTime = fields[5];
		
		this._cm = CalendarManager.defaultCalendarManager();
	}

	@Override
	public boolean equals(Object obj) {
		// retryCount is left out, so an item rebuilt with a higher retry count still equals the
		// original.
		if (obj instanceof EventSynchronizer) {
			EventSynchronizer other = (EventSynchronizer)obj;
			return (this.command.equals(other.command) &&
					Tools.equals(this.calendarGid, other.calendarGid) &&
					Tools.equals(this.eventGid, other.eventGid) &&
					Tools.equals(this.eventUid, other.eventUid) &&
					Tools.equals(this.originalStartTime, other.originalStartTime));
		}
		else
			return false;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String expression() {
		// The field order must match the string constructor. An absent original start time is
		// written empty, so it reads back as absent.
		return String.format("%1$s\t%2$s\t%3$s\t%4$s\t%5$d\t%6$s", 
				this.command, this.calendarGid, this.eventGid, this.eventUid, this.retryCount,
				(this.originalStartTime != null) ? this.originalStartTime : "");
	}

	@Override
	public void start() {
		// An unrecognised command, for example one read from a stored expression, just finishes
		// the item.
		if (COMMAND_CREATE.equals(command)) {
			create();
		} else if (COMMAND_UPDATE.equals(command)) {
			update();
		} else if (COMMAND_DELETE.equals(command)) {
			delete();
		} else if (COMMAND_CANCEL_RECURRING_EVENT.equals(command)) {
			cancelEventRecurrence();
		}
		else
			this.isFinished = true;
	}

	private void create() {
		// Looks up the event inside a UI operation whose finally marks it finished on every exit,
		// including when the event is gone. A queued sync marker becomes the syncing marker, and
		// only a create that is not a recurring instance builds its entry here.
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					TwitcalEvent event = _cm.eventByUid(eventUid);
					if (event == null)
						return;
					if (GoogleServer.SYNCID_QUEUED.equals(event.syncId()))
						event.setSyncId(GoogleServer.SYNCID_SYNCING);
					if (originalStartTime == null)
						_eventEntry = IcsSerializer.GDataEntryCalendarEventFromEvent(null, event);
				}
				finally {
					this.setFinished();
				}
			}
		
		}.postAndWait();

		// An instance of a recurring event starts from the server's copy of that occurrence,
		// selected by originalStartTime; if none matches, the item finishes without retry.
		if (originalStartTime != null) {
			try {
				// for exception event, 'eventGid' represents base recurring event id
				Calendar.Events.Instances req = GoogleServer.defaultServer().calendarService().events()
						.instances(calendarGid, eventGid);
				req.setOriginalStart(originalStartTime);
				Events eventFeed;
				// Every server call in this class runs while holding HTTPRequester.httpMutex, so
				// it never overlaps another holder of that lock.
				synchronized (HTTPRequester.httpMutex) {
					eventFeed = req.execute();
				}
				List<Event> instances = eventFeed.getItems();
				if (instances.size() > 0) {
					_eventEntry = instances.get(0);					
				}
				else {
					Log.e(TAG, "No such instances for recurring event : "+eventGid+", date : "+originalStartTime);
					isFinished = true;
					return;
				}
			} catch (IOException e) {
				// An authentication failure also queues a bad-authentication notification; the
				// retry rule below still applies.
				if (e instanceof GoogleAuthIOException)
					ExecutionQueue.defaultQueue().addExecutionItem(
							ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
				
				Log.e(TAG, "Failed to get instances for recurring event : "+eventGid+", date : "+originalStartTime+", "+e);
				if (e instanceof GoogleJsonResponseException) {
					// A 4xx response finishes the item, and any other status, such as a
					// temporary 5xx, is retried. I/O failures without a JSON response are always
					// retried.
					needsRetry = (((GoogleJsonResponseException) e).getStatusCode() / 100 != 4);
				}
				else
					needsRetry = true;
				
				if (!needsRetry)
					isFinished = true;
				return;
			}
			
			// update exception event data with original base event data
			new ExecutionQueue.UIOperation() {
				@Override
				public void run() {
					try {
						// _eventEntry is cleared first, so a vanished local event leaves it null
						// and the item finishes below instead of uploading the bare server
						// instance.
						Event origEntry = _eventEntry;
						_eventEntry = null;
						TwitcalEvent exceptionEvent = _cm.eventByUid(eventUid);
						if (exceptionEvent == null) return;
						_eventEntry = IcsSerializer.GDataEntryCalendarEventFromEvent(origEntry, exceptionEvent);
					}
					finally {
						this.setFinished();
					}
				}
			
			}.postAndWait();
		}
		
		if (_eventEntry == null) {
			isFinished = true;
			return;
		}

		doUpload(_eventEntry);
	}

	private void update() {
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					// Cleared so that a missing event cannot leave an earlier entry to be
					// uploaded.
					_eventEntry = null;
					TwitcalEvent event = _cm.eventByUid(eventUid);
					if (event == null) return;
					_eventEntry = IcsSerializer.GDataEntryCalendarEventFromEvent(null, event);
					_eventEntry.setEtag("*");
				}
				finally {
					this.setFinished();
				}
			}
		
		}.postAndWait();
		
		if (_eventEntry == null) {
			isFinished = true;
			return;
		}

		doUpload(_eventEntry);
	}
	
	/**
	 * Applies the server's reply to the local event inside a UI operation. A reply with status
	 * cancelled drops the local sync id and last-sync time and queues a fresh create for the
	 * event. Otherwise the server id is stored, and the reply's updated time, in milliseconds or 0
	 * when absent, becomes both lastSync and dtstamp. The event is saved in both cases, and errors
	 * are only logged.
	 */
	private class UploadOperation extends ExecutionQueue.UIOperation {
		UploadOperation(com.google.api.services.calendar.model.Event entry) {
			this.entry = entry;
		}

		@Override
		public void run() {
			try {
				TwitcalEvent event = _cm.eventByUid(eventUid);
				if (event != null) {
					if ("cancelled".equals(entry.getStatus())) {
						event.setSyncId(null);
						event.setLastSync(0);
						ExecutionQueue.defaultQueue().addExecutionItem(EventSynchronizer.creatorForEvent(event));
					} else {
						event.setSyncId(entry.getId());
						event.setLastSync((entry.getUpdated() != null) ? entry.getUpdated().getValue() : 0);
						event.setDtstamp(event.lastSync());
					}
					_cm.save(event);
				}
			} catch (Exception e) {
				Log.e(TAG, "error in post-processing insert/update event: " + eventGid, e);
			}
			// Outside the try, so the operation is marked finished even after an error.
			setFinished();
		}

		private com.google.api.services.calendar.model.Event entry;
	}
	
	private void delete() {
		doDelete();
	}
	
	/**
	 * Fetches the instances of recurring event eventGid at originalStartTime and pushes each back
	 * with status cancelled. Any I/O failure, including one partway through the loop, goes to the
	 * retry decision, and a retry fetches and cancels the matched instances again.
	 */
	private void cancelEventRecurrence() {
		try {
			Calendar.Events.Instances req = GoogleServer.defaultServer().calendarService().events()
					.instances(calendarGid, eventGid);
			req.setOriginalStart(originalStartTime);
			Events eventFeed;
			synchronized (HTTPRequester.httpMutex) {
				eventFeed = req.execute();
			}
			List<Event> instances = eventFeed.getItems();
			if (instances.size() > 0) {
				for (Event instance : instances) {
					// for exception cancellation, just need to set 'cancelled' on status.
					instance.setStatus("cancelled");
					synchronized (HTTPRequester.httpMutex) {
						GoogleServer.defaultServer().calendarService().events()
							.update(calendarGid, instance.getId(), instance)
							.execute();
					}					
				}
			}
			else {
				Log.e(TAG, "No such instances for recurring event : "+eventGid+", time ; "+originalStartTime);
				isFinished = true;
				return;
			}
		} catch (IOException e) {
			if (e instanceof GoogleAuthIOException)
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));

			Log.e(TAG, "Failed to get/cancel instances for recurring event : "+eventGid+", time : "+originalStartTime+", "+e);
			if (e instanceof GoogleJsonResponseException) {
				// The same rule as the other requests: status / 100 is 4 for a client error such
				// as 404, which finishes the item, while 503 gives 5 and is retried.
				needsRetry = (((GoogleJsonResponseException) e).getStatusCode() / 100 != 4);
			}
			else
				needsRetry = true;
		}
		
		if (!needsRetry)
			isFinished = true;
	}
	
	/**
	 * Inserts for a create and otherwise replaces event eventGid, then passes the entry the server
	 * returns to UploadOperation; insert and update share the same failure handling.
	 */
	private void doUpload(com.google.api.services.calendar.model.Event entry) {
		try {
			com.google.api.services.calendar.model.Event result;
			
			synchronized (HTTPRequester.httpMutex) {
				result = COMMAND_CREATE.equals(command) ? 
							GoogleServer.defaultServer().calendarService().events()
								.insert(calendarGid, entry)
								.execute() :
							GoogleServer.defaultServer().calendarService().events()
								.update(calendarGid, eventGid, entry)
								.execute();
			}
			new UploadOperation(result).postAndWait();
		} catch (IOException e) {
			if (e instanceof GoogleAuthIOException)
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));

			Log.e(TAG, "Failed to "+command+" the Event Entry: "+eventGid+", "+e);
			if (e instanceof GoogleJsonResponseException) {
				needsRetry = (((GoogleJsonResponseException) e).getStatusCode() / 100 != 4);
			}
			else
				needsRetry = true;
		}
		
		if (!needsRetry)
			isFinished = true;
	}

	/**
	 * Deletes eventGid from calendarGid; a 4xx reply such as 404 finishes the item rather than
	 * retrying.
	 */
	private void doDelete() {
		try {
			synchronized (HTTPRequester.httpMutex) {
				GoogleServer.defaultServer().calendarService().events()
					.delete(calendarGid, eventGid)
					.execute();
			}
		} catch (IOException e) {
			if (e instanceof GoogleAuthIOException)
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));

			Log.e(TAG, "Failed to delete the Event Entry: "+eventGid+", "+e);
			if (e instanceof GoogleJsonResponseException) {
				needsRetry = (((GoogleJsonResponseException) e).getStatusCode() / 100 != 4);
			}
			else
				needsRetry = true;
		}
		
		if (!needsRetry)
			isFinished = true;
	}
	
	@Override
	public boolean isSynchronizer() {
		return true;
	}
	
	@Override
	public boolean isSynchronizer(String uid) {
		return false;
	}
	
	private String command;
	private String calendarGid;
	/**
	 * Server id of the event for updates and deletes, the recurring event's id for instance
	 * creates and cancels, and empty for plain creates.
	 */
	private String eventGid;
	private String eventUid;
	/**
	 * Instance start as formatted by the recurring event; null outside recurring-instance
	 * commands, and written empty by expression.
	 */
	private String originalStartTime;

	/**
	 * Carries the entry built in the UI operations to the request code in create and update, where
	 * it is read only after postAndWait returns.
	 */
	private com.google.api.services.calendar.model.Event _eventEntry;

	private CalendarManager _cm;
}
