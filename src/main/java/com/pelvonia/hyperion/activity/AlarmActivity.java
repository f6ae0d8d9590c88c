/*
 * Runs when an alarm fires and shows no screen of its own. If the alarm carries notification
 * content, it posts a notification that opens ViewEventActivity for the event. It then re-arms the
 * alarms and finishes. When CalendarManager has no default instance, as when the alarm started the
 * process, it initializes the app first.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.AlarmInfo;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

public class AlarmActivity extends Activity {
	private static final String CHANNEL_ID = "reminders";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Context appContext = getApplicationContext();
		AlarmInfo alarmInfo = AlarmInfo.getAlarmInfoFromIntent(getIntent());
	
		if (alarmInfo.content() instanceof AlarmInfo.NotificationContent) {
			AlarmInfo.NotificationContent content = (AlarmInfo.NotificationContent)alarmInfo.content();
			
			Intent intent = new Intent(appContext, ViewEventActivity.class);
			intent.putExtra("com.pelvonia.hyperion.event.uid", alarmInfo.eventUid());
			// requestId is both the PendingIntent request code and the notification id, so alarms
			// with different ids keep separate intents and notifications.
			PendingIntent operation = PendingIntent.getActivity(appContext, alarmInfo.requestId(), intent, PendingIntent.FLAG_IMMUTABLE);
			
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists does not add a second one, so this can
			// run on every alarm.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.Reminders), NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = new Notification.Builder(appContext, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_alarm)
					.setTicker(content.ticker())
					.setWhen(System.currentTimeMillis())
					.setDefaults(content.defaults())
					.setContentTitle(content.title())
					.setContentText(content.content())
					.setContentIntent(operation)
					.build();
			notificationManager.notify(alarmInfo.requestId(), notification);
		}
		
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		if (cm == null) {
			TwitcalMain.initializeHandler();
			TwitcalMain.initializeByAlarm(appContext);
			cm = CalendarManager.defaultCalendarManager();
		}
		
		cm.refreshEventAlarms(false);
		
		// The next occurrences of a recurrent event get their alarms here. The event is skipped if
		// its uid no longer resolves.
		if (alarmInfo.eventRecurrent()) {
			TwitcalEvent event = cm.eventByUid(alarmInfo.eventUid());
			if (event != null) {
				cm.setAlarmsForRecurrentEvent(event);
			}
		}
		
		finish();
	}
}
