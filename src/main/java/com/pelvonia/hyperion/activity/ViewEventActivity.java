package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

/**
 * The target of an alarm's notification: hands the event to TwitcalMain, which shows it, and
 * finishes.
 */
public class ViewEventActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CalendarManager cm = CalendarManager.defaultCalendarManager();
		// As in AlarmActivity, the process may start here.
		if (cm == null) {
			TwitcalMain.initializeHandler();
			TwitcalMain.initializeByAlarm(getApplicationContext());
			cm = CalendarManager.defaultCalendarManager();
		}
		Intent intent = new Intent(this, TwitcalMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String uid = getIntent().getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID);
		TwitcalEvent event = cm.eventByUid(uid);
		if (event != null) {
			// The notification names no occurrence, so TwitcalMain gets the first one from today
			// on, or the event's first one when all are past.
			long date = event.startDate();
			for (long d : event.startDateArray()) {
				if (d >= cm.today()) {
					date = d;
					break;
				}
			}
			intent.putExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID, uid);
			intent.putExtra(TwitcalMain.INTENT_EXTRA_START_DATE, date);
		}
		startActivity(intent);
		finish();
	}
}
