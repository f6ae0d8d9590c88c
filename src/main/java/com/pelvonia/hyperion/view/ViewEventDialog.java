package com.pelvonia.hyperion.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.pelvonia.hyperion.calendar.TwitcalEvent;

public class ViewEventDialog extends Dialog {

	private TwitcalEvent _event;
	private long _startDate;

	public ViewEventDialog(Activity activity) {
		super(activity);
	}

	public void setEvent(TwitcalEvent event, long startDate) {
		_event = event;
		_startDate = startDate;
	}

	public TwitcalEvent getEvent() {
		return _event;
	}

	public long getStartDate() {
		return _startDate;
	}

	/**
	 * Returns true when the result belonged to a screen this dialog started.
	 */
	public static boolean processViewEventActivityResult(Activity activity, TwitcalEvent event,
			long startDate, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
