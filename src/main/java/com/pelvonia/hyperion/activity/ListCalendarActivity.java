package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.TwitcalServer;

/**
 * Picks one calendar and returns its uid under the calendar uid extra; the calendar given in that
 * extra is marked. Only writable calendars are listed when the containable extra is set. Each row
 * can also be edited, and new calendars added, through EditCalendarActivity.
 */
public class ListCalendarActivity extends Activity {
	private CalendarManager _cm;
	private String _calendarUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_calendar);

		_cm = CalendarManager.defaultCalendarManager();
		Intent intent = getIntent();
		_calendarUid = intent.getStringExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_UID);
		// A cancel also returns the intent, since TwitcalMain reads the sender from it.
		setResult(RESULT_CANCELED, intent);

		// With a sender, this picks the calendar for events downloaded from it.
		String from = intent.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_FROM);
		TextView summaryText = (TextView)findViewById(R.id.ListCalendarSummaryText);
		if (from == null) {
			summaryText.setVisibility(View.GONE);
		} else {
			summaryText.setText(getString(R.string.from__, from) + "\n" +
				intent.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_SUMMARY));
		}
		loadCalendars();
	}

	private void loadCalendars() {
		ViewGroup layout = (ViewGroup)findViewById(R.id.ListCalendarLayout);
		layout.removeAllViews();
		boolean containable = getIntent().getBooleanExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_CONTAINABLE, false);
		for (final TwitcalCalendar calendar : (containable ? _cm.containableCalendars() : _cm.calendarArray())) {
			View row = getLayoutInflater().inflate(R.layout.color_row, layout, false);
			row.findViewById(R.id.ColorRowColor).setBackgroundColor(calendar.color());
			((TextView)row.findViewById(R.id.ColorRowText)).setText(calendar.title());
			if (calendar.uid().equals(_calendarUid)) {
				row.setBackgroundResource(R.color.menu_selected_background);
			}
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					calendarSelected(calendar);
				}
			});
			ImageButton editButton = (ImageButton)row.findViewById(R.id.ColorRowButton);
			editButton.setImageResource(R.drawable.icon_edit);
			editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					editCalendar(calendar.uid());
				}
			});
			layout.addView(row);
		}
	}

	private void calendarSelected(TwitcalCalendar aCalendar) {
		Intent intent = getIntent();
		String from = intent.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_FROM);
		// Later events from the sender then go straight into this calendar.
		if (from != null) {
			TwitcalServer.defaultServer().setCalendar(aCalendar, from);
		}
		intent.putExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_UID, aCalendar.uid());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void addCalendar(View aSender) {
		editCalendar(null);
	}

	private void editCalendar(String aUid) {
		Intent intent = new Intent(this, EditCalendarActivity.class);
		intent.putExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_UID, aUid);
		startActivityForResult(intent, TwitcalMain.REQUEST_UPDATE_CALENDAR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The calendar edited may have been renamed, recoloured, added or removed.
		loadCalendars();
	}

	public void cancelEdit(View aSender) {
		finish();
	}
}
