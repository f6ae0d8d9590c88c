/*
 * Runs one queued synchronization job between a local calendar and Google Calendar: fetching the
 * calendar list, pulling a calendar's events inbound, or creating, updating or deleting the remote
 * calendar. The job's state is written as a tab-separated string by expression() and read back by
 * the String constructor, and start() dispatches on the command field. Network calls run on the
 * calling thread inside HTTPRequester.httpMutex. Each change to the local store is wrapped in an
 * ExecutionQueue.UIOperation and sent with postAndWait, so the job blocks until that change is
 * done. Completion is reported through the inherited isFinished and needsRetry fields.
 */
package com.pelvonia.hyperion.client;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Which fields carry meaning depends on command: inbound uses title, time, since and sync token,
 * create and update use title, color and owned, and delete uses only the ids.
 */
public class CalendarSynchronizer extends ExecutionQueue.ExecutionItem {

	private static final String TAG = "SnapCal.CalendarSynchronizer";
	
	/**
	 * These strings are also the first token of the serialized form, so renaming one makes stored
	 * items unreadable.
	 */
	private static final String COMMAND_CREATE = "create";
	private static final String COMMAND_UPDATE = "update";
	private static final String COMMAND_DELETE = "delete";
	private static final String COMMAND_INBOUND = "inbound";
	private static final String COMMAND_CALENDARLIST = "calendarList";
	/**
	 * The String constructor accepts tstamp, but start() has no branch for it, so such an item
	 * finishes without doing any work.
	 */
	private static final String COMMAND_TSTAMP = "tstamp";

	private String			command;
	private String			calendarGid;
	private String			calendarUid;
	private String			calendarTitle;		/* not for delete */
	private int				calendarColor;		/* not for delete */
	private boolean			calendarOwned;		/* not for delete */
	/**
	 * For inbound this is the local calendar's last sync time in milliseconds and sets the
	 * updatedMin filter; for tstamp it is parsed from the gid slot.
	 */
	private long			calendarTime;
	/**
	 * Lower bound for event start times, sent only on a first pull that has no sync token.
	 */
	private long			calendarSince;
	/**
	 * Incremental sync token from the last completed pull; when present it replaces the time
	 * filters.
	 */
	private String			syncToken;
	private int				totalCount;			/* not persisted */
	private int				readCount;			/* not persisted */

	private CalendarManager calendarManager;
	/**
	 * Instances of recurring events, grouped by the id of their parent event; kept across result
	 * pages so a parent that arrives on a later page still receives its exclusions.
	 */
	private Map<String, List<Event>>	derivedEntryDict;	/* not persisted */

	/**
	 * Rebuilds an item from expression() output: command, gid, uid and retry count come first,
	 * then the fields for that command. For example "inbound\tg\tu\t0\tWork\t1700\t5" has 7
	 * tokens, so since becomes 5 and the sync token stays null.
	 */
	CalendarSynchronizer(String string) {
		StringTokenizer st = new StringTokenizer(string, "\t");
		int tokenCount = st.countTokens();
		if (tokenCount < 4)
			throw new IllegalArgumentException(string);

		command = st.nextToken();
		calendarGid = st.nextToken();
		calendarUid = st.nextToken();
		// retryCount is inherited from the queue item, so retries survive a round trip through the
		// string form.
		retryCount = Integer.parseInt(st.nextToken());

		if (COMMAND_INBOUND.equals(command)) {
			if (tokenCount < 6)
				throw new IllegalArgumentException(string);
			calendarTitle = st.nextToken();
			calendarTime = Long.parseLong(st.nextToken());
			if (tokenCount >= 7)
				calendarSince = Long.parseLong(st.nextToken());
			if (tokenCount >= 8)
				syncToken = st.nextToken();
			totalCount = 0;
			readCount = 0;
		}
		else if (COMMAND_CREATE.equals(command) || COMMAND_UPDATE.equals(command)) {
			if (tokenCount < 6)
				throw new IllegalArgumentException(string);
			calendarTitle = st.nextToken();
			calendarColor = Integer.parseInt(st.nextToken());
			// Older strings without the owned flag are treated as owned calendars.
			calendarOwned = tokenCount >= 7 ? Boolean.parseBoolean(st.nextToken()) : true;
		}
		else if (COMMAND_DELETE.equals(command)) {
			// nothing more to read for delete
		}
		else if (COMMAND_TSTAMP.equals(command)) {
			// A tstamp item carries its time in the gid position.
			calendarTime = Long.parseLong(calendarGid);
		}
		else
			throw new IllegalArgumentException(string);
		// The manager is not part of the string form, so it is looked up again on every rebuild.
		calendarManager = CalendarManager.defaultCalendarManager();
	}

	@Override
	public String toString() {
		return "command=" + command + ", gid=" + calendarGid + ", uid=" + calendarUid + ", title=" + calendarTitle
				+ ", color=" + calendarColor + ", owned=" + calendarOwned + ", time=" + calendarTime + ", since="
				+ calendarSince + ", syncToken=" + syncToken;
	}

	public static CalendarSynchronizer calendarListFetcher() {
		// The literal string "null" stands in for the missing gid and uid.
		return new CalendarSynchronizer(COMMAND_CALENDARLIST, null, null);
	}

	public static CalendarSynchronizer inboundSynchronizerForCalendar(TwitcalCalendar calendar, long sinceTime) {
		return new CalendarSynchronizer(COMMAND_INBOUND, calendar.syncId(), calendar, sinceTime);
	}

	public static CalendarSynchronizer creatorForCalendar(TwitcalCalendar calendar) {
		// A create item has no remote id yet; create() fills calendarGid from the server's reply.
		return new CalendarSynchronizer(COMMAND_CREATE, null, calendar);
	}

	public static CalendarSynchronizer updaterForCalendar(TwitcalCalendar calendar) {
		return new CalendarSynchronizer(COMMAND_UPDATE, calendar.syncId(), calendar);
	}

	public static CalendarSynchronizer deleterForCalendar(TwitcalCalendar calendar) {
		return new CalendarSynchronizer(COMMAND_DELETE, calendar.syncId(), calendar);
	}

	private CalendarSynchronizer(String command, String gid, TwitcalCalendar calendar, long since) {
		this(command, gid, calendar);
		calendarSince = since;
	}
	
	private CalendarSynchronizer(String command, String gid, TwitcalCalendar calendar) {
		this.command = command;
		// A null id is stored as the text "null" so the tab-separated form keeps its four leading
		// tokens; StringTokenizer skips empty fields, which would shift every later field.
		this.calendarGid = gid == null ? "null" : gid;
		if (calendar == null)
			this.calendarUid = "null";
		else {
			this.calendarUid = calendar.uid();
			this.calendarTitle = calendar.title();
			this.calendarColor = calendar.color();
			this.calendarOwned = calendar.isOwned();
			this.syncToken = calendar.syncToken();
		}
		if (COMMAND_TSTAMP.equals(this.command))
			this.calendarTime = Long.parseLong(gid);
		else if (calendar != null)
			this.calendarTime = calendar.lastSync();
		this.totalCount = 0;
		this.readCount = 0;
		this.derivedEntryDict = null;
		this.calendarManager = CalendarManager.defaultCalendarManager();
	}

	/**
	 * %d is formatted in the default locale. Each branch writes exactly the fields that the String
	 * constructor reads for that command. An absent sync token is written empty, so it reads back
	 * as absent.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String expression() {
		if (COMMAND_INBOUND.equals(command))
			return String.format("%s\t%s\t%s\t%d\t%s\t%d\t%d\t%s", command, calendarGid, calendarUid, retryCount, calendarTitle, calendarTime, calendarSince, syncToken != null ? syncToken : "");
		else if (COMMAND_CREATE.equals(command) || COMMAND_UPDATE.equals(command))
			return String.format("%s\t%s\t%s\t%d\t%s\t%d\t%s", command, calendarGid, calendarUid, retryCount, calendarTitle, calendarColor, String.valueOf(calendarOwned));
		else
			return String.format("%s\t%s\t%s\t%d", command, calendarGid, calendarUid, retryCount);
	}

	@Override
	public boolean equals(Object item) {
		if (item instanceof CalendarSynchronizer) {
			CalendarSynchronizer cs = (CalendarSynchronizer)item;
			if (command.equals(cs.command) && Tools.equals(calendarGid, cs.calendarGid) && Tools.equals(calendarUid, cs.calendarUid)) {
				if (COMMAND_INBOUND.equals(command))
					return Tools.equals(calendarTitle, cs.calendarTitle)
						&& calendarTime == cs.calendarTime && calendarSince == cs.calendarSince
						&& Tools.equals(syncToken, cs.syncToken);
				else if (COMMAND_CREATE.equals(command) || COMMAND_UPDATE.equals(command))
					return Tools.equals(calendarTitle, cs.calendarTitle)
						&& calendarColor == cs.calendarColor && calendarOwned == cs.calendarOwned;
				else
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSynchronizer() {
		return true;
	}

	@Override
	public boolean isSynchronizer(String calendarUid) {
		return COMMAND_INBOUND.equals(command) && this.calendarUid.equals(calendarUid);
	}

	@Override
	public boolean isOneShot() {
		return COMMAND_CALENDARLIST.equals(command);
	}

	@Override
	public void start() {
		if (COMMAND_CALENDARLIST.equals(command))
			fetchCalendarList();
		else if (COMMAND_INBOUND.equals(command))
			inboundSync();
		else if (COMMAND_CREATE.equals(command))
			create();
		else if (COMMAND_UPDATE.equals(command))
			update();
		else if (COMMAND_DELETE.equals(command))
			delete();
		else
			isFinished = true;
	}

	/**
	 * A failed fetch does not set needsRetry, so the item finishes unless a retry was already
	 * requested.
	 */
	private void fetchCalendarList() {
		final List<CalendarListEntry> list;
		try {
			list = GoogleServer.defaultServer().executeCalendarListQuery();
		}
		catch (IOException e) {
            if (e instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
			Log.e(TAG, "Failed to sync Calendar Events for " + calendarTitle + " : " + e.getLocalizedMessage());
			if (!needsRetry)
				isFinished = true;
			return;
		}

		(new ExecutionQueue.UIOperation(){
			@Override
			public void run() {
                // The list is handed to GoogleServer inside the posted operation, and postAndWait
                // returns only after setFinished.
                GoogleServer.defaultServer().calendarListFinished(list);
				setFinished();
			}
		}).postAndWait();
		if (!needsRetry)
			isFinished = true;
	}

	/**
	 * Builds an events.list query for the remote calendar, applies either the sync token or the
	 * time filters, then hands it to doQuery.
	 */
	private void inboundSync() {
		com.google.api.services.calendar.Calendar.Events.List query;

        GoogleServer googleServer = GoogleServer.defaultServer();
		try {
			query = googleServer.calendarService().events().list(calendarGid);
		}
		catch (IOException e) {
            if (e instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
			Log.e(TAG, "Failed to sync Calendar Events for " + calendarTitle + " : " + e.getLocalizedMessage());
			if (!needsRetry)
				isFinished = true;
			return;
		}

		// Without a sync token the pull falls back to time-based filters.
		if (syncToken == null || syncToken.isEmpty()) {
			if (calendarTime != 0) {
                // Adding one millisecond keeps events updated exactly at the last sync time from
                // being read again.
                long minUpdate = calendarTime + 1;
				// getOffset returns milliseconds and DateTime expects minutes, so for example
				// 32400000 ms becomes 540.
				int offset = CalendarProfile.calendar().getTimeZone().getOffset(minUpdate) / 60000;
				query.setUpdatedMin(new DateTime(false, minUpdate, offset));
			}
			// timeMin is applied only while no events have been counted in this item, so a restart
			// after pages were already counted pulls without a start bound.
			if (totalCount == 0 && calendarSince != 0) {
                int offset = CalendarProfile.calendar().getTimeZone().getOffset(calendarSince) / 60000;
				query.setTimeMin(new DateTime(false, calendarSince, offset));
			}
		}
		else {
			// The token alone defines the increment; the Calendar API does not allow it together
			// with updatedMin or timeMin.
			query.setSyncToken(syncToken);
		}

		doQuery(calendarTitle, query);
	}

	/**
	 * Pages through the query results, imports each page's events, applies recurrence exclusions,
	 * reports progress, and finally stores the feed's update time and next sync token.
	 */
	private void doQuery(String calendarTitle, com.google.api.services.calendar.Calendar.Events.List query) {
		GoogleServer googleServer = GoogleServer.defaultServer();
		ExecutionQueue que = ExecutionQueue.defaultQueue();
		Events eventFeed = null;
        String pageToken = null;
        while (true) {
            if (pageToken != null)
                query.setPageToken(pageToken);
            String serverId = googleServer.serverName();
            try {
                // The shared mutex serializes this request with other HTTP traffic in the app.
                synchronized (HTTPRequester.httpMutex) {
                    eventFeed = query.execute();
                }
                pageToken = eventFeed.getNextPageToken();
            }
            catch (IOException e) {
                if (e instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException ge = (GoogleJsonResponseException) e;
                    int errorCode = ge.getStatusCode();
                    // A missing calendar clears the local sync data; the reset is posted without
                    // waiting and paging stops.
                    if (errorCode == 404) {
                        Log.w(TAG, "Calendar " + calendarTitle + " seems to be deleted at Google: " + e.getLocalizedMessage());
                        (new ResetSyncDataOperation()).post();
                    } else if (errorCode == 410) {
                        // A 410 first clears the stored sync token while leaving lastSync
                        // untouched. The pull then restarts without the token, or else without the
                        // time filter; the early return skips the final timestamp step because the
                        // restarted pull performs it.
                        new TimeStampOperation(null).postAndWait();
                        if (syncToken != null) {
                            Log.w(TAG, "Invalid sync token, clearing event store and re-syncing: " + calendarTitle);
                            syncToken = null;
                            inboundSync();
                            return;
                        } else if (calendarTime != 0) {
                            Log.w(TAG, "Too far last sync time, clearing event store and re-syncing: " + calendarTitle);
                            calendarTime = 0;
                            inboundSync();
                            return;
                        }
                        Log.e(TAG, "Failed to sync Calendar Events: " + calendarTitle, e);
                    }
                    // Any other HTTP status stops paging; needsRetry is not set, so the item
                    // finishes after the timestamp step below.
                    break;
                } else if (e instanceof GoogleAuthIOException) {
                    que.addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
                }
                Log.e(TAG, "Failed to sync Calendar Events: " + calendarTitle, e);
                break;
            }

            final List<Event> eventList = eventFeed.getItems();
            // The total grows page by page, so the reported total rises as pages arrive.
            totalCount += eventList.size();
            if (totalCount > 0 && que.hasProgressListener())
                que.updateSyncProgress(serverId, calendarTitle, readCount, totalCount);

            // Maps remote ids to local events for this page's events and their recurring parents,
            // filled in one posted operation so the loop below needs no per-event lookup on the
            // queue.
            final Map<String, TwitcalEvent> syncIdEventMap = new HashMap<String, TwitcalEvent>();
            (new ExecutionQueue.UIOperation() {
                public void run() {
                    try {
                        for (Event e : eventList) {
                            String syncId = e.getId();
                            TwitcalEvent tce = calendarManager.eventBySyncId(syncId);
                            if (tce != null) {
                                syncIdEventMap.put(syncId, tce);
                            }
                            String ps = e.getRecurringEventId();
                            if (ps != null) {
                                tce = calendarManager.eventBySyncId(ps);
                                if (tce != null) {
                                    syncIdEventMap.put(ps, tce);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error in building syncId - uid map", e);
                    }
                    setFinished();
                }
            }).postAndWait();

            if (derivedEntryDict == null)
                derivedEntryDict = new HashMap<String, List<Event>>(10);
            for (Event calendarEvent : eventList) {
                readCount += 1;
                String syncId = calendarEvent.getId();
                TwitcalEvent tce = syncIdEventMap.get(syncId);
                String parentId = calendarEvent.getRecurringEventId();
                // An instance of a recurring event is recorded under its parent so the parent can
                // exclude that original date.
                if (parentId != null) {
                    List<Event> deEntryList = derivedEntryDict.get(parentId);
                    if (deEntryList == null) {
                        deEntryList = new ArrayList<Event>();
                        derivedEntryDict.put(parentId, deEntryList);
                    }
                    deEntryList.add(calendarEvent);

                    // A cancelled instance with no local copy only serves as an exclusion of its
                    // parent and is not imported.
                    if ("cancelled".equals(calendarEvent.getStatus()) && tce == null) {
                        continue;
                    }
                }

                final Map<String, Object> dict = IcsSerializer.eventDictionaryFromGDataEntryCalendarEvent(calendarEvent);

                if (tce != null) {
                    // Equal last_sync values mean the local copy is already current, so the event
                    // is skipped.
                    long syncEtag = ((Long)dict.get("last_sync")).longValue();
                    long localEtag = tce.lastSync();
                    if (localEtag == syncEtag) {
                        continue;
                    }

                    // Reusing the local UID makes the import update that event; otherwise a fresh
                    // UUID creates a new one.
                    dict.put("UID", tce.uid());
                }
                else {
                    dict.put("UID", CalendarManager.stringForUuid());
                }

                // If instances of this event were seen earlier, on this page or a previous one,
                // their original start dates become its EXDATE list, and the group is removed so
                // the pass below does not apply it again.
                List<Event> derivedEntries = derivedEntryDict.get(syncId);
                if (derivedEntries != null) {
                    List<Long> excludedDates = new ArrayList<Long>(derivedEntries.size());
                    for (Event exEvent : derivedEntries) {
                        EventDateTime origStartDate = exEvent.getOriginalStartTime();
                        if (origStartDate == null)
                            continue;
                        // All-day instances carry a date and timed instances a dateTime; either
                        // value is in milliseconds.
                        long nd = origStartDate.getDate() != null ? origStartDate.getDate().getValue() : origStartDate.getDateTime().getValue();
                        if (nd != 0)
                            excludedDates.add(CalendarProfile.date(nd));
                    }
                    dict.put("EXDATE", excludedDates);
                    derivedEntryDict.remove(syncId);
                }

                (new ExecutionQueue.UIOperation(){
                    public void run() {
                        try {
                            TwitcalCalendar tc = calendarManager.calendarByUid(calendarUid);
                            if (tc != null) {
                                TwitcalEvent tcevent = calendarManager.importEventFromDictionary(dict, tc);
                                if (tcevent != null) {
                                    final String syncId = tcevent.syncId();
                                    if (syncId != null) {
                                        // Adding the imported event lets the exclusion pass below
                                        // find parents that were created on this page.
                                        syncIdEventMap.put(syncId, tcevent);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Log.e(TAG, "error in importing event", e);
                        }
                        setFinished();
                    }
                }).postAndWait();

                // Progress is reported every 25 events, e.g. at 25, 50 and 75.
                if ((readCount % 25) == 0 && que.hasProgressListener())
                    que.updateSyncProgress(serverId, calendarTitle, readCount, totalCount);
            }

            // Keys are copied first because groups are removed inside the loop. Groups whose
            // parent has no local event stay for later pages.
            String[] parentKeys = derivedEntryDict.keySet().toArray(new String[0]);
            for (String parentId : parentKeys) {
                TwitcalEvent tce = syncIdEventMap.get(parentId);
                if (tce == null)
                    continue;
                List<Event> derivedEntries = derivedEntryDict.get(parentId);
                if (derivedEntries != null && derivedEntries.size() != 0) {
                    List<Long> excludedDates = new ArrayList<Long>(derivedEntries.size());
                    for (Event exEvent : derivedEntries) {
                        EventDateTime origStartDate = exEvent.getOriginalStartTime();
                        if (origStartDate == null)
                            continue;
                        long nd = origStartDate.getDate() != null ? origStartDate.getDate().getValue() : origStartDate.getDateTime().getValue();
                        if (nd != 0)
                            excludedDates.add(CalendarProfile.date(nd));
                    }
                    new AddExDateOperation(tce.uid(), excludedDates).postAndWait();
                    derivedEntryDict.remove(parentId);
                }
            }

            if (eventList.size() > 0 && que.hasProgressListener())
                que.updateSyncProgress(serverId, calendarTitle, readCount, totalCount);
            // No next page token means the last page has been read.
            if (pageToken == null)
                break;
        }

        // The feed kept here is the last page fetched, whose updated time and next sync token
        // become the calendar's new sync state.
        if (eventFeed != null)
            (new TimeStampOperation(eventFeed.getUpdated(), eventFeed.getNextSyncToken())).postAndWait();
        if (!needsRetry)
            isFinished = true;
	}
	
	/**
	 * Marks the local calendar as syncing, creates the remote calendar, records its id, then
	 * continues as an update to apply the color.
	 */
	private void create() {
		(new ExecutionQueue.UIOperation() {
			public void run() {
				try {
					TwitcalCalendar tcalendar = calendarManager.calendarByUid(calendarUid);
					if (tcalendar != null) {
						// Only a calendar still in the queued state is moved to syncing.
						if (GoogleServer.SYNCID_QUEUED.equals(tcalendar.syncId())) {
							tcalendar.setSyncId(GoogleServer.SYNCID_SYNCING);
							calendarManager.save(tcalendar, null);
						}
					}
				}
				catch (Exception e) {
					Log.e(TAG, "error in setting syncid operation", e);
				}
				setFinished();
			}
		}).postAndWait();

		com.google.api.services.calendar.model.Calendar calendarEntry = new com.google.api.services.calendar.model.Calendar();
		calendarEntry.setSummary(calendarTitle);
		calendarEntry.setDescription("SnapCal Calendar");
		// The new calendar takes the device's current time zone ID.
		calendarEntry.setTimeZone(CalendarProfile.calendar().getTimeZone().getID());
		com.google.api.services.calendar.model.Calendar createdEntry;

		try {
			synchronized (HTTPRequester.httpMutex) {
				createdEntry = GoogleServer.defaultServer().calendarService().calendars().insert(calendarEntry).execute();
			}
			// InsertOperation stores this id on the local calendar and queues a creator for each
			// of its events.
			calendarGid = createdEntry.getId();
			(new InsertOperation(createdEntry)).postAndWait();
		}
		catch (IOException e) {
            if (e instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
			Log.e(TAG, "Failed to " + command + " calendar : " + calendarTitle + ", " + e);
			// A 4xx status finishes the item, for example a 403 or 404. Other statuses, such as a
			// temporary 5xx, and non-HTTP I/O failures are retried.
			needsRetry = e instanceof GoogleJsonResponseException ? ((GoogleJsonResponseException)e).getStatusCode() / 100 != 4 : true;
			if (!needsRetry)
				isFinished = true;
			return;
		}

		// The insert already set the summary, so title is cleared and update() patches only the
		// color in the calendar list.
		command = COMMAND_UPDATE;
		calendarTitle = null;
		update();
	}

	private void update() {
		com.google.api.services.calendar.model.Calendar primaryCalendarEntry = new com.google.api.services.calendar.model.Calendar();
		CalendarListEntry calendarEntry = new CalendarListEntry();

		// Alpha is dropped before formatting, e.g. 0xFF3366CC becomes 0x3366CC and then "#3366cc".
		calendarColor &= 0xFFFFFF;
		calendarEntry.setBackgroundColor(String.format("#%06x", calendarColor));

		// sb collects the fields for calendars.patch; ssb collects those for calendarList.patch
		// and starts with backgroundColor.
		StringBuilder sb = new StringBuilder();
		StringBuilder ssb = new StringBuilder("backgroundColor");
		if (calendarTitle != null) {
			// An owned calendar is renamed itself; for any other calendar only this user's
			// summaryOverride in the list is set.
			if (calendarOwned) {
				primaryCalendarEntry.setSummary(calendarTitle);
				if (sb.length() > 0) sb.append(',');
				sb.append("summary");
			}
			else {
				calendarEntry.setSummaryOverride(calendarTitle);
				if (ssb.length() > 0) ssb.append(',');
				ssb.append("summaryOverride");
			}
		}

		com.google.api.services.calendar.model.Calendar rCal = null;
		CalendarListEntry rCalListEntry;

		try {
			synchronized (HTTPRequester.httpMutex) {
				// calendars.patch is sent only when a summary changed; otherwise rCal stays null
				// and UpdateOperation reads the list entry's override.
				if (sb.length() > 0)
					rCal = GoogleServer.defaultServer().calendarService().calendars().patch(calendarGid, primaryCalendarEntry).setFields(sb.toString()).execute();
				// setColorRgbFormat(true) makes the API accept backgroundColor as a hex value.
				rCalListEntry = GoogleServer.defaultServer().calendarService().calendarList().patch(calendarGid, calendarEntry).setFields(ssb.toString()).setColorRgbFormat(true).execute();
			}
			(new UpdateOperation(rCal, rCalListEntry)).postAndWait();
		}
		catch (IOException e) {
            if (e instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
			Log.e(TAG, "Failed to " + command + " the Calendar Entry: " + e);
			// Same rule as in create(): 4xx statuses finish the item and everything else is
			// retried.
			needsRetry = e instanceof GoogleJsonResponseException ? ((GoogleJsonResponseException)e).getStatusCode() / 100 != 4 : true;
		}

		if (!needsRetry)
			isFinished = true;
	}

	/**
	 * Removes the calendar from the user's calendar list through calendarList().delete; a 4xx
	 * finishes the item and other failures are retried.
	 */
	private void delete() {
		try {
			synchronized (HTTPRequester.httpMutex) {
				GoogleServer.defaultServer().calendarService().calendarList().delete(calendarGid).execute();
			}
		}
		catch (IOException e) {
            if (e instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", e));
			Log.e(TAG, "Failed to delete the Calendar Entry: " + e);
			needsRetry = e instanceof GoogleJsonResponseException ? ((GoogleJsonResponseException)e).getStatusCode() / 100 != 4 : true;
		}

		if (!needsRetry)
			isFinished = true;
	}

	/**
	 * Writes sync state to the local calendar: a null time leaves lastSync unchanged, but the
	 * token is set on every run, including to null.
	 */
	private class TimeStampOperation extends ExecutionQueue.UIOperation {
		private String syncToken;
		private DateTime lastSync;

		TimeStampOperation(DateTime time, String tok)
		{
			lastSync = time;
			syncToken = tok;
		}
		TimeStampOperation(String tok) {
			this(null, tok);
		}

		@Override
		public void run() {
			try {
				TwitcalCalendar tcalendar = calendarManager.calendarByUid(calendarUid);
				if (tcalendar != null) {
					if (lastSync != null)
						tcalendar.setLastSync(lastSync.getValue());
					tcalendar.setSyncToken(syncToken);
					calendarManager.save(tcalendar, null);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "error in timestamp operation", e);
			}
			setFinished();
		}
	}

	/**
	 * Copies the server's color and summary back to the local calendar and calls updateCalendar
	 * only when one of them differs.
	 */
	private class UpdateOperation extends ExecutionQueue.UIOperation {
		private com.google.api.services.calendar.model.Calendar calendarEntry;
		private CalendarListEntry listEntry;

		UpdateOperation(com.google.api.services.calendar.model.Calendar ce, CalendarListEntry le) {
			calendarEntry = ce;
			listEntry = le;
		}
		
		@Override
		public void run() {
			try {
				TwitcalCalendar tc = calendarManager.calendarByUid(calendarUid);
				if (tc != null) {
					boolean updated = false;
					// parseColor of "#rrggbb" yields an opaque ARGB value, e.g. "#3366cc" gives
					// 0xFF3366CC, which is compared with the local color.
					int colorNumber = Color.parseColor(listEntry.getBackgroundColor());
					if (tc.color() != colorNumber) {
						tc.setColor(colorNumber);
						updated = true;
					}
					// The calendar's own summary is used when calendars.patch ran; otherwise the
					// list entry's override.
					String summary = calendarEntry != null ? calendarEntry.getSummary() : listEntry.getSummaryOverride();
					// An empty or unchanged summary leaves the title alone.
					if (summary != null && summary.length() > 0 && !tc.title().equals(summary)) {
						tc.setTitle(summary);
						updated = true;
					}
					if (updated)
						calendarManager.updateCalendar(tc);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "error in post-prorcessig update calendar", e);
			}
			setFinished();
		}
	}

	/**
	 * Links the local calendar to the newly created remote calendar and queues its existing events
	 * for upload.
	 */
	private class InsertOperation extends ExecutionQueue.UIOperation {
		private com.google.api.services.calendar.model.Calendar createdCalendar;

		InsertOperation(com.google.api.services.calendar.model.Calendar cal) {
			createdCalendar = cal;
		}

		@Override
		public void run() {
			try {
				ExecutionQueue que = ExecutionQueue.defaultQueue();
				TwitcalCalendar tc = calendarManager.calendarByUid(calendarUid);
				if (tc != null) {
					tc.setSyncId(createdCalendar.getId());
					calendarManager.save(tc);
					List<TwitcalEvent> tevents = calendarManager.eventsByCalendar(tc);
					if (tevents.size() > 0) {
						for (TwitcalEvent tevent : tevents) {
							// The sync id is cleared so each event is created under the new remote
							// calendar.
							tevent.setSyncId(null);
							que.addExecutionItem(EventSynchronizer.creatorForEvent(tevent));
						}
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, "error in post-prorcessig insert calendar", e);
			}
			setFinished();
		}
	}

	/**
	 * Adds excluded original dates to a local recurring event, tagged with the Google data source.
	 */
	private class AddExDateOperation extends ExecutionQueue.UIOperation {
		private String eventUid;
		private List<Long> exdates;

		AddExDateOperation(String ueid, List<Long> excludingDates) {
			eventUid = ueid;
			exdates = excludingDates;
		}

		@Override
		public void run() {
			try {
				calendarManager.addExdatesToEvent(eventUid, exdates, "DATASOURCE_GOOGLE");
			}
			catch (Exception e) {
				Log.e(TAG, "error in adding exdate", e);
			}
			setFinished();
		}
	}

	/**
	 * Clears the local calendar's sync data after the server reports the calendar as missing.
	 */
	private class ResetSyncDataOperation extends ExecutionQueue.UIOperation {
		ResetSyncDataOperation() {
		}

		@Override
		public void run() {
			try {
				TwitcalCalendar tc = calendarManager.calendarByUid(calendarUid);
				if (tc != null) {
					tc.setSyncData(null);
					calendarManager.save(tc);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "error in updating syncdata", e);
			}
			setFinished();
		}
	}

}
