/*
 * Tests reminder alarms: events saved through CalendarManager must set RTC_WAKEUP alarms at their
 * start minus the alarm offset. Firing an alarm through AlarmActivity must post a notification on
 * the reminders channel that opens ViewEventActivity, which forwards to the main screen with the
 * event's uid and start date. A second test clears every pending intent, as a restart does, then
 * makes the app set alarms again from its store. It checks that an alarm inside the 14-day window
 * is set for an event beyond it, and that firing a daily event's alarm arms the next day's.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvonia.hyperion.activity.AlarmActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.activity.ViewEventActivity;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReminderTest extends AppTestCase {
	/**
	 * Milliseconds in one hour; DAY is 86 400 000 ms.
	 */
	private static final long HOUR = 3600 * 1000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * Assigned in each test after launch(); addEvent reads it.
	 */
	private CalendarManager _cm;

	private TwitcalEvent addEvent(String aSummary, long aStart, int aAlarm, RecurrenceRule aRule) {
		// Starts from the values the manager builds for a new event and overwrites only the fields
		// the tests depend on.
		Map<String, Object> values = _cm.eventDictWithEvent(null, aStart, -1);
		values.put("dtstart", aStart);
		values.put("dtend", aStart + HOUR);
		values.put("summary", aSummary);
		// aAlarm is a lead time in seconds: 600 fires ten minutes before the start (600 * 1000 ms)
		// and 2 * 86400 two days before.
		values.put("alarms", Arrays.asList(aAlarm));
		values.put("recurrence_rule", aRule);
		// Saving with no existing event creates it, and the tests expect its alarm to be scheduled
		// by this call.
		return _cm.updateEvent(null, values, 0);
	}

	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The alarm set last for aTime, or null. */
	private static ScheduledAlarm alarmAt(long aTime) {
		// Keeps scanning to the end, so when one time was set more than once the last alarm in the
		// list wins.
		ScheduledAlarm found = null;
		for (ScheduledAlarm alarm : alarms()) {
			if (alarm.triggerAtTime == aTime) {
				found = alarm;
			}
		}
		return found;
	}

	/** Fires aAlarm as AlarmManager does and returns the notification it posts. */
	private static Notification fire(ScheduledAlarm aAlarm) {
		// The pending intent's saved intent is what AlarmManager would deliver; creating
		// AlarmActivity with it runs the alarm handling.
		Intent intent = shadowOf(aAlarm.operation).getSavedIntent();
		Robolectric.buildActivity(AlarmActivity.class, intent).create();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the intent's reqid extra, read as 0 when it is missing.
		return shadowOf(nm).getNotification(intent.getIntExtra("reqid", 0));
	}

	@Test
	public void alarmsFireAtTheirTimeAndNotificationsOpenTheirOwnEvents() {
		launch();
		_cm = CalendarManager.defaultCalendarManager();
		// Dentist starts two hours from now, so its 600 s alarm falls at now + 2 h − 10 min.
		TwitcalEvent dentist = addEvent("Dentist", System.currentTimeMillis() + 2 * HOUR, 600, null);
		TwitcalEvent lunch = addEvent("Lunch", System.currentTimeMillis() + 4 * HOUR, 600, null);

		List<ScheduledAlarm> scheduled = alarms();
		// One alarm per event, listed in the order the events were added, which the loop below
		// relies on.
		assertEquals(2, scheduled.size());
		TwitcalEvent[] events = { dentist, lunch };
		for (int i = 0; i < 2; i++) {
			ScheduledAlarm alarm = scheduled.get(i);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// Trigger time is dtstart − 600 000 ms.
			assertEquals(events[i].dtstart() - 600 * 1000L, alarm.triggerAtTime);
			Notification notification = fire(alarm);
			assertEquals(events[i].summary(), notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("reminders", notification.getChannelId());
			// The notification's content intent targets ViewEventActivity with the event's uid.
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(ViewEventActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(events[i].uid(), open.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID));
			// Creating ViewEventActivity starts the main screen straight away, passing on the uid
			// and start date.
			ViewEventActivity view = Robolectric.buildActivity(ViewEventActivity.class, open).create().get();
			Intent toMain = shadowOf(view).getNextStartedActivity();
			assertEquals(TwitcalMain.class.getName(), toMain.getComponent().getClassName());
			assertEquals(events[i].uid(), toMain.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID));
			assertEquals(events[i].startDate(), toMain.getLongExtra(TwitcalMain.INTENT_EXTRA_START_DATE, 0));
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both notifications remain posted, so each alarm used its own reqid.
		assertEquals(2, shadowOf(nm).size());
	}

	@Test
	public void alarmsAreSetAgainFromTheStoreAndRecurringOnesReArmed() throws Exception {
		TwitcalMain main = launch();
		_cm = CalendarManager.defaultCalendarManager();
		// Daily; its first alarm is three seconds away.
		TwitcalEvent standup = addEvent("Standup", System.currentTimeMillis() + 603 * 1000L, 600, new RecurrenceRule("DAILY"));
		// Its day lies past the 14-day window and its alarm, two days before, inside it.
		TwitcalEvent trip = addEvent("Trip", CalendarProfile.today() + 15 * DAY + 9 * HOUR, 2 * 86400, null);
		// Trip starts at 9:00 fifteen days from today, so its alarm lands on day 13 at 9:00;
		// saving it did not set that alarm.
		assertNull(alarmAt(trip.dtstart() - 2 * DAY));

		// The device restarts, which drops every pending intent; on its first start the app
		// sets its alarms again from its store.
		ShadowPendingIntent.reset();
		// Calling the focus callback on the live activity repeats the first-start work without
		// building a new one.
		main.onWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		assertNotNull(alarmAt(trip.dtstart() - 2 * DAY));
		// Standup starts 603 s from now, so its first alarm, 600 s earlier, is about three seconds
		// away.
		ScheduledAlarm first = alarmAt(standup.dtstart() - 600 * 1000L);

		// Sleeps until 5 ms past the trigger so the alarm is due when it fires; Math.max keeps the
		// sleep at zero if that time has already passed.
		Thread.sleep(Math.max(0, first.triggerAtTime + 5 - System.currentTimeMillis()));
		fire(first);
		// Firing a daily event's alarm sets the next one exactly one DAY later.
		assertNotNull(alarmAt(first.triggerAtTime + DAY));
	}
}
