/*
 * Shows a single event occurrence in a dialog with no title bar and sends each button to a screen
 * or action. The constructor makes this dialog the click listener of every id in BUTTONS. setEvent
 * stores the event and start date that onClick later reads, so it must run before any click. Edit
 * and delete act at once through the owner activity. The other buttons choose a screen class, pass
 * the event's uid, and start that screen for result under REQUEST_EVENT_ACTION, which
 * processViewEventActivityResult matches later.
 */
package com.pelvonia.hyperion.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.EditEventActivity;
import com.pelvonia.hyperion.activity.EvernoteSaveEventActivity;
import com.pelvonia.hyperion.activity.EvernoteSettingActivity;
import com.pelvonia.hyperion.activity.FacebookSaveEventActivity;
import com.pelvonia.hyperion.activity.FacebookSettingActivity;
import com.pelvonia.hyperion.activity.ShareEventActivity;
import com.pelvonia.hyperion.activity.TweetEventActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.activity.TwitterSettingActivity;
import com.pelvonia.hyperion.activity.ViewImageActivity;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.FacebookServer;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.List;

/**
 * Shows one occurrence of an event, with buttons to edit, delete, share, tweet, or save it to
 * Facebook or Evernote; a tap on the image shows it whole. The screens are started through the
 * owner activity, which hands their results to processViewEventActivityResult.
 */
public class ViewEventDialog extends Dialog implements View.OnClickListener {
	/**
	 * onClick starts screens under this code and processViewEventActivityResult checks for it. The
	 * owner activity's other request codes must differ from it, or this dialog claims their
	 * results.
	 */
	private static final int REQUEST_EVENT_ACTION = 40;
	/**
	 * The constructor wires each id here to onClick. An id added here but not handled in onClick
	 * falls through to the account check and then to the share screen.
	 */
	private static final int[] BUTTONS = {
		R.id.ViewEventEditButton, R.id.ViewEventDeleteButton, R.id.ViewEventShareButton,
		R.id.ViewEventTweetButton, R.id.ViewEventFacebookButton, R.id.ViewEventEvernoteButton,
		R.id.ViewEventImageView
	};

	/**
	 * The owner activity starts every screen, so its onActivityResult receives their results.
	 */
	private Activity _activity;
	private TwitcalEvent _event;
	/**
	 * Start time of the shown occurrence, passed along with the event to the edit and delete
	 * actions.
	 */
	private long _startDate;

	public ViewEventDialog(Activity aActivity) {
		super(aActivity);
		_activity = aActivity;
		// requestWindowFeature must come before setContentView; the platform refuses it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_event);
		setCanceledOnTouchOutside(true);
		// Each id must exist in the view_event layout. Otherwise findViewById returns null and
		// this line throws.
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public void setEvent(TwitcalEvent aEvent, long aStartDate) {
		_event = aEvent;
		_startDate = aStartDate;
		setText(R.id.ViewEventTitleText, aEvent.summary());
		TextView calendarText = (TextView)findViewById(R.id.ViewEventCalendarText);
		calendarText.setText(aEvent.calendar().title());
		calendarText.setBackgroundColor(aEvent.calendar().color());
		// Two lines of text: the day string, then the event's time for that start date.
		setText(R.id.ViewEventTimeText, CalendarProfile.dayStringFromDate(aStartDate) + "\n" +
			aEvent.timeStringForStartDate(aStartDate, aStartDate));
		// A null text hides the row, so an event that does not recur shows no recurrence line.
		setText(R.id.ViewEventRecurrenceText, aEvent.isRecurrent() ?
			CalendarManager.labelStringForRecurFreq(aEvent.recurrenceRule().frequency()) : null);
		List<Integer> alarms = aEvent.alarms();
		// A null alarm list and an empty one both map to null, which hides the alarm row.
		setText(R.id.ViewEventAlarmText, alarms == null || alarms.size() == 0 ?
			null : TwitcalEvent.localizedAlarmsDescription(alarms));
		setText(R.id.ViewEventLocationText, aEvent.location());
		// Recipients are joined after the ShareList label. For example, recipients a and b give
		// "label: a, b". With none, the row is hidden.
		setText(R.id.ViewEventRecipientsText, aEvent.recipientCount() == 0 ? null :
			getContext().getString(R.string.ShareList) + ": " + TextUtils.join(", ", aEvent.recipients()));
		setText(R.id.ViewEventDescText, aEvent.desc());
		Bitmap icon = aEvent.icon();
		ImageView imageView = (ImageView)findViewById(R.id.ViewEventImageView);
		imageView.setImageBitmap(icon);
		// With no icon the image view is GONE, so it cannot be tapped to open the full image.
		imageView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Every text row goes through here. A null or empty text hides the row and any other text
	 * shows it again, which matters if setEvent runs a second time.
	 */
	private void setText(int aId, CharSequence aText) {
		TextView view = (TextView)findViewById(aId);
		view.setText(aText);
		view.setVisibility(TextUtils.isEmpty(aText) ? View.GONE : View.VISIBLE);
	}

	public TwitcalEvent getEvent() {
		return _event;
	}

	public long getStartDate() {
		return _startDate;
	}

	/**
	 * Edit, delete, the image, Evernote and Facebook are handled before the account check, so only
	 * tweet, share and any unlisted id reach that check.
	 */
	public void onClick(View aView) {
		int id = aView.getId();
		Class<?> screen;
		if (id == R.id.ViewEventEditButton) {
			// Edit closes the dialog before it starts. Delete instead passes dismiss to
			// confirmRemoveEvent as a Runnable and leaves the timing to that method.
			dismiss();
			TwitcalMain.startEditEventActivity(_activity, _event, _startDate);
			return;
		} else if (id == R.id.ViewEventDeleteButton) {
			EditEventActivity.confirmRemoveEvent(_activity, _event, _startDate, new Runnable() {
				public void run() {
					dismiss();
				}
			});
			return;
		} else if (id == R.id.ViewEventImageView) {
			screen = ViewImageActivity.class;
		} else if (id == R.id.ViewEventEvernoteButton) {
			// The setting screens sign in first and then open the save screen for the event.
			screen = (EvernoteServer.defaultServer().isSignedIn() ?
				EvernoteSaveEventActivity.class : EvernoteSettingActivity.class);
		} else if (id == R.id.ViewEventFacebookButton) {
			// Unlike the other servers, this default is checked for null, and a null server is
			// treated as not logged in.
			FacebookServer fs = FacebookServer.defaultServer();
			screen = (fs != null && fs.isLoggedIn() ?
				FacebookSaveEventActivity.class : FacebookSettingActivity.class);
		} else if (TwitcalServer.defaultServer().account() == null) {
			// Sharing and tweeting go through the app's server, which needs an account.
			DialogUtil.showAlertDialog(_activity, R.string.SnapCalAccountisnecessarytosendortweetEvents_);
			return;
		} else if (id == R.id.ViewEventTweetButton) {
			// When not signed in, the setting screen opens instead and gets the same uid extra.
			screen = (TwitterServer.defaultServer().isSignedIn() ?
				TweetEventActivity.class : TwitterSettingActivity.class);
		} else {
			screen = ShareEventActivity.class;
		}
		// Every screen chosen above receives the event uid.
		Intent intent = new Intent(_activity, screen);
		intent.putExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID, _event.uid());
		// Only the share screen is given the event's existing recipients, as a String array.
		if (screen == ShareEventActivity.class && _event.recipientCount() > 0) {
			List<String> recipients = _event.recipients();
			intent.putExtra("com.pelvonia.hyperion.addressArray", recipients.toArray(new String[recipients.size()]));
		}
		// The dialog stays open. The result goes to the owner activity, not to this dialog.
		_activity.startActivityForResult(intent, REQUEST_EVENT_ACTION);
	}

	/**
	 * Returns true when the result belonged to a screen this dialog started. One that reports a
	 * change, such as new recipients, shows the event again.
	 */
	public static boolean processViewEventActivityResult(Activity aActivity, TwitcalEvent aEvent,
			long aStartDate, int aRequestCode, int aResultCode, Intent aData) {
		if (aRequestCode != REQUEST_EVENT_ACTION) {
			return false;
		}
		// Any other result code, such as a cancel, is still claimed but reopens nothing.
		if (aResultCode == Activity.RESULT_OK) {
			TwitcalMain.startViewEventActivity(aActivity, aEvent, aStartDate);
		}
		return true;
	}
}
