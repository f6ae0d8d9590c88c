/*
 * Runs the Facebook settings screen: logging in and out, turning on event and birthday sync into
 * local calendars, and choosing the sync range, duplication mode and auto-update interval.
 * onCreate saves certain views with their parents and anchors so the toggles and login state can
 * detach and reattach those sections in place. Login runs from _fs.authorize through
 * onActivityResult (forwarded to authorizeCallback) to onComplete, then requestUsername, then
 * onLoginComplete. Each settings change is written at once through _fs.savePreferences into the
 * "Twitcal.preference" preferences. Several entry points treat a non-null _activityDialog as
 * "busy" and return early.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.client.FacebookServer;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class FacebookSettingActivity extends Activity {

	private static final String TAG = "SnapCal.FacebookSetting";

	/**
	 * Progress dialog for network work. It also acts as a busy flag: login, logout, the setting
	 * pickers, sync-now and back all return early while it is non-null. dismissActivityDialog sets
	 * it back to null.
	 */
	private ProgressDialog _activityDialog;

	private FacebookServer _fs;

	/**
	 * The options section is removed from its parent while logged out. Its parent and original
	 * index are kept so updateMainLayout can put it back at the same position.
	 */
	private View _optionsLayout;
	private ViewGroup _optionsLayoutParent;
	private int _optionsLayoutIndex;

	private SwitchButton _syncEventButton;
	private View _syncEventLayout;
	private ViewGroup _syncEventLayoutParent;
	/**
	 * The sibling just before the sync-event section, used as an anchor. Indexes can shift while
	 * other children are detached, so the section is reinserted after the anchor's current index
	 * rather than at a saved number.
	 */
	private View _syncEventPreviousLayout;

	/**
	 * Event uid passed in by the caller. When set, a successful login forwards to
	 * FacebookSaveEventActivity and closes this screen instead of staying here.
	 */
	private String _eventToSave;

	private View _eventCalendarLayout;
	private TextView _eventCalendarColor;
	private TextView _eventCalendarTitle;

	private TextView _syncDurationText;

	private TextView _allowsDuplicationText;

	private TextView _autoUpdateText;

	private SwitchButton _syncBirthdayButton;
	private View _syncBirthdayLayout;
	private ViewGroup _syncBirthdayLayoutParent;
	private View _syncBirthdayPreviousLayout;

	private View _birthdayCalendarLayout;
	private TextView _birthdayCalendarColor;
	private TextView _birthdayCalendarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.facebook_setting);

		_fs = FacebookServer.defaultServer();

		// With no server the screen closes before any view fields are set. onResume checks
		// isFinishing, so it never touches those null fields.
		if (_fs == null) {
			finish();
			return;
		}

		_eventToSave = getIntent().getStringExtra("com.pelvonia.hyperion.event.uid");

		_optionsLayout = findViewById(R.id.FacebookSettingOptionsLayout);
		_optionsLayoutParent = (ViewGroup)_optionsLayout.getParent();
		_optionsLayoutIndex = _optionsLayoutParent.indexOfChild(_optionsLayout);

		_syncEventButton = (SwitchButton)findViewById(R.id.FacebookSettingSyncEventButton);
		_syncEventLayout = findViewById(R.id.FacebookSettingSyncEventLayout);
		_syncEventLayoutParent = (ViewGroup)_syncEventLayout.getParent();
		int layoutIndex = _syncEventLayoutParent.indexOfChild(_syncEventLayout);
		_syncEventPreviousLayout = _syncEventLayoutParent.getChildAt(layoutIndex - 1);

		// The toggle's selected state mirrors whether the event calendar exists.
		// updateSyncEventLayout reads that state to show or hide the section.
		_syncEventButton.setSelected(_fs.eventCalendar() != null);
		
		_syncEventButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Removal may happen later, from the confirmation dialog, so the screen may be
				// closing by then. The isFinishing check keeps this from touching views or
				// preferences in that case.
				DialogUtil.RemoveCallback removeCallback = new DialogUtil.RemoveCallback() {
					
					public void doRemove(boolean removeEvents) {
						if (!isFinishing()) {
							_syncEventButton.setSelected(false);
							
							_fs.removeEventCalendar(removeEvents);
							
							updateSyncEventLayout();
							
							savePreferences();
						}
					}
				};

				// Turning sync on creates the calendar immediately. Turning it off asks for
				// confirmation first. If the dialog is shown, the callback does the removal and
				// this handler stops. Otherwise the calendar is removed at once with removeEvents
				// false.
				if (_fs.eventCalendar() == null) {
					_syncEventButton.setSelected(true);

					_fs.initEventCalendar();

					updateEventCalendarLayout();
				} else {
					List<TwitcalCalendar> calendars = new ArrayList<TwitcalCalendar>();

					calendars.add(_fs.eventCalendar());

					if (DialogUtil.showConfirmRemovingCalendarsDialog(FacebookSettingActivity.this,	calendars, removeCallback))
						return;

					removeCallback.doRemove(false);
				}

				updateSyncEventLayout();

				savePreferences();
			}
		});

		_eventCalendarLayout = findViewById(R.id.FacebookSettingEventCalendarLayout);
		_eventCalendarColor = (TextView)findViewById(R.id.FacebookSettingEventCalendarColor);
		_eventCalendarTitle = (TextView)findViewById(R.id.FacebookSettingEventCalendarTitle);

		_syncDurationText = (TextView)findViewById(R.id.FacebookSettingSyncDurationText);
		_allowsDuplicationText = (TextView)findViewById(R.id.FacebookSettingAllowsDuplicationText);

		_autoUpdateText = (TextView)findViewById(R.id.FacebookSettingAutoUpdateText);

		_syncBirthdayButton = (SwitchButton)findViewById(R.id.FacebookSettingSyncBirthdayButton);
		_syncBirthdayLayout = findViewById(R.id.FacebookSettingSyncBirthdayLayout);
		_syncBirthdayLayoutParent = (ViewGroup)_syncBirthdayLayout.getParent();
		layoutIndex = _syncBirthdayLayoutParent.indexOfChild(_syncBirthdayLayout);
		_syncBirthdayPreviousLayout = _syncBirthdayLayoutParent.getChildAt(layoutIndex - 1);

		_syncBirthdayButton.setSelected(_fs.birthdayCalendar() != null);
		
		// Same flow as the event toggle, applied to the birthday calendar, its section and its
		// callback.
		_syncBirthdayButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DialogUtil.RemoveCallback callback = new DialogUtil.RemoveCallback() {
					
					public void doRemove(boolean removeEvents) {
						if (!isFinishing()) {
							_syncBirthdayButton.setSelected(false);
							
							_fs.removeBirthdayCalendar(removeEvents);
							
							updateSyncBirthdayLayout();
							
							savePreferences();
						}
					}
				};

				if (_fs.birthdayCalendar() == null) {
					_syncBirthdayButton.setSelected(true);

					_fs.initBirthdayCalendar();

					updateBirthdayCalendarLayout();
				} else {
					List<TwitcalCalendar> calendars = new ArrayList<TwitcalCalendar>();

					calendars.add(_fs.birthdayCalendar());

					if (DialogUtil.showConfirmRemovingCalendarsDialog(FacebookSettingActivity.this,	calendars, callback))
						return;

					callback.doRemove(false);
				}

				updateSyncBirthdayLayout();

				savePreferences();
			}
		});

		_birthdayCalendarLayout = findViewById(R.id.FacebookSettingBirthdayCalendarLayout);
		_birthdayCalendarColor = (TextView)findViewById(R.id.FacebookSettingBirthdayCalendarColor);
		_birthdayCalendarTitle = (TextView)findViewById(R.id.FacebookSettingBirthdayCalendarTitle);

		// Brings every section and label in line with the server state once all views are found.
		updateSyncEventLayout();
		updateEventCalendarLayout();

		updateSyncBirthdayLayout();
		updateBirthdayCalendarLayout();

		updateSyncDurationText();

		updateAllowsDuplicationText();
		
		updateAutoUpdateText();
	}

	/**
	 * Fills the colour swatch (background colour plus initials) and the title. With no calendar it
	 * does nothing and leaves the previous text.
	 */
	private void updateEventCalendarLayout() {
		TwitcalCalendar tc = _fs.eventCalendar();
		if (tc != null) {
			_eventCalendarColor.setBackgroundColor(tc.color());
			_eventCalendarColor.setText(tc.colorInitials());

			_eventCalendarTitle.setText(tc.title());
		}
	}

	private void updateBirthdayCalendarLayout() {
		TwitcalCalendar tc = _fs.birthdayCalendar();
		if (tc != null) {
			_birthdayCalendarColor.setBackgroundColor(tc.color());
			_birthdayCalendarColor.setText(tc.colorInitials());

			_birthdayCalendarTitle.setText(tc.title());
		}
	}

	@Override
	public void onBackPressed() {
		// Ignored while a network operation is running or the screen is already closing.
		if (_activityDialog != null || isFinishing())
			return;

		// A last_fbsync of 0 marks a calendar that has not been synced yet. Events are synced here
		// only when the auto-update interval is 0, but the sync progress flag is set either way.
		// Birthdays are always synced in that case.
		if (_fs.eventCalendar() != null && _fs.eventCalendar().last_fbsync() == 0) {
			if (_fs.autoUpdateInterval() == 0) {
				_fs.syncEvents();
			}

			TwitcalMain.setSyncProgressDialogDisplayed();
		}

		if (_fs.birthdayCalendar() != null && _fs.birthdayCalendar().last_fbsync() == 0) {
			_fs.syncBirthdays();
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		dismissActivityDialog();

		super.onDestroy();
	}
	
	/**
	 * Safe to call with no dialog. Clearing the field lets the guarded entry points run again.
	 */
	protected void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}

	/**
	 * Clears a row's highlight. The null check covers a row that findViewById cannot find.
	 */
	private void resetBackground(int id) {
		View v = findViewById(id);
		if (v != null) {
			v.setBackgroundDrawable(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears highlights left from rows that opened other screens, then refreshes the
		// login-dependent layout, which may have changed while this screen was away.
		if (!isFinishing()) {
			resetBackground(R.id.FacebookSettingLoginLayout);
			resetBackground(R.id.FacebookSettingLogoutLayout);
			_eventCalendarLayout.setBackgroundDrawable(null);
			_birthdayCalendarLayout.setBackgroundDrawable(null);

			updateMainLayout();
		}
	}

	/**
	 * Logged out shows the generic account label and "Login" and removes the options. Logged in
	 * shows "Account: name", or the generic label when no username is known, and "Relogin". The
	 * parent checks make repeated calls idempotent, which avoids adding a view that already has a
	 * parent.
	 */
	private void updateMainLayout() {
		Resources res = getResources();

		TextView accountText = (TextView)findViewById(R.id.FacebookSettingAccountText);
		TextView loginLabel = (TextView)findViewById(R.id.FacebookSettingLoginLabel);
		if (!_fs.isLoggedIn()) {
			accountText.setText(R.string.FacebookAccount);
			loginLabel.setText(R.string.Login);

			if (_optionsLayout.getParent() == _optionsLayoutParent) {
				_optionsLayoutParent.removeView(_optionsLayout);
			}
		} else {
			String username = _fs.username();
			if (username == null) {
				accountText.setText(R.string.FacebookAccount);
			} else {
				accountText.setText(res.getString(R.string.Account) + ": " + username);
			}
			loginLabel.setText(R.string.Relogin);
			
			if (_optionsLayout.getParent() == null)
				_optionsLayoutParent.addView(_optionsLayout, _optionsLayoutIndex);
		}
	}

	/**
	 * Shows the section when the toggle is selected by inserting it right after its anchor. For
	 * example, with the anchor at index 3 it is added at 4. Otherwise it is removed if attached.
	 */
	private void updateSyncEventLayout() {
		if (_syncEventButton.isSelected()) {
			if (_syncEventLayout.getParent() == null) {
				int layoutIndex = _syncEventLayoutParent.indexOfChild(_syncEventPreviousLayout);

				_syncEventLayoutParent.addView(_syncEventLayout, layoutIndex + 1);
			}
		} else {
			if (_syncEventLayout.getParent() == _syncEventLayoutParent) {
				_syncEventLayoutParent.removeView(_syncEventLayout);
			}
		}
	}

	/**
	 * Birthday counterpart of updateSyncEventLayout, with the same anchor rule.
	 */
	private void updateSyncBirthdayLayout() {
		if (_syncBirthdayButton.isSelected()) {
			if (_syncBirthdayLayout.getParent() == null) {
				int layoutIndex = _syncBirthdayLayoutParent.indexOfChild(_syncBirthdayPreviousLayout);

				_syncBirthdayLayoutParent.addView(_syncBirthdayLayout, layoutIndex + 1);
			}
		} else {
			if (_syncBirthdayLayout.getParent() == _syncBirthdayLayoutParent) {
				_syncBirthdayLayoutParent.removeView(_syncBirthdayLayout);
			}
		}
	}

	/**
	 * Starts authorization after the busy and network checks. The login row stays highlighted
	 * until the flow ends. Every error and cancel path clears the highlight and any progress
	 * dialog, and the Facebook-error path also shows an alert.
	 */
	public void doLogin(View v) {
		if (_activityDialog != null || isFinishing())
			return;

		if (!DialogUtil.checkNetworkAvailability(this))
			return;

		View loginLayout = findViewById(R.id.FacebookSettingLoginLayout);

		loginLayout.setBackgroundResource(R.color.menu_selected_background);

		_fs.authorize(this, new Facebook.DialogListener() {
			
			public void onFacebookError(FacebookError e) {
				resetBackground(R.id.FacebookSettingLoginLayout);
				
				Log.w(TAG, e);

				DialogUtil.showAlertDialog(FacebookSettingActivity.this,
						R.string.AuthenticationforFacebookAcountFailed_Pleaseloginagain);

				dismissActivityDialog();
			}
			
			public void onError(DialogError e) {
				resetBackground(R.id.FacebookSettingLoginLayout);
				
				Log.w(TAG, e);

				dismissActivityDialog();
			}
			
			// The progress dialog may already exist from onActivityResult, so a second one is
			// created only when needed. onLoginComplete runs whenever the username request ends,
			// whatever its event holds.
			public void onComplete(Bundle values) {
				if (_activityDialog == null) {
					_activityDialog = DialogUtil.showProgressDialog(FacebookSettingActivity.this, R.string.Connecting___);
				}

				_fs.requestUsername(new FacebookServer.ResponseListener() {
					
					public void requestDidEnd(FacebookServer.FacebookEvent inEvent) {
						onLoginComplete();
					}
				});
			}
			
			public void onCancel() {
				resetBackground(R.id.FacebookSettingLoginLayout);

				dismissActivityDialog();
			}
		});
	}

	/**
	 * Skipped if the screen is closing, since it runs from an asynchronous response.
	 */
	private void onLoginComplete() {
		if (isFinishing())
			return;

		dismissActivityDialog();
		resetBackground(R.id.FacebookSettingLoginLayout);
		
		Toast.makeText(FacebookSettingActivity.this, R.string.Loggedinsuccessfully, Toast.LENGTH_SHORT).show();

		savePreferences();

		// With an event waiting, control passes to the save-event screen carrying the same uid,
		// and this screen closes.
		if (_eventToSave != null) {
			Intent intent = new Intent(this, FacebookSaveEventActivity.class);
			intent.putExtra("com.pelvonia.hyperion.event.uid", _eventToSave);
			intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

			startActivity(intent);

			finish();
		} else {
			updateMainLayout();
		}
	}

	/**
	 * Builds the confirmation from the four-button vertical layout. Buttons 2 and 3 are removed,
	 * so only Logout and Cancel remain.
	 */
	public void doLogout(View v) {
		if (_activityDialog != null || isFinishing())
			return;

		if (!DialogUtil.checkNetworkAvailability(FacebookSettingActivity.this))
			return;

		findViewById(R.id.FacebookSettingLogoutLayout).setBackgroundResource(R.color.menu_selected_background);

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.vertical_buttons);

		TextView tv = (TextView)dialog.findViewById(R.id.VerticalButtonsText);
		tv.setText(R.string.AreyousuretologoutfromFacebook_ThesyncedSnapCalcalendarswillberemoved);

		Button button1 = (Button)dialog.findViewById(R.id.VerticalButton1);
		Button button2 = (Button)dialog.findViewById(R.id.VerticalButton2);
		Button button3 = (Button)dialog.findViewById(R.id.VerticalButton3);
		Button button4 = (Button)dialog.findViewById(R.id.VerticalButton4);

		// Shows progress and logs out, passing whether synced events should be removed. When the
		// response arrives it saves preferences and closes the screen.
		final DialogUtil.RemoveCallback removeCallback = new DialogUtil.RemoveCallback() {
			
			public void doRemove(boolean removeEvents) {
				_activityDialog = DialogUtil.showProgressDialog(FacebookSettingActivity.this, R.string.Connecting___);

				_fs.logout(removeEvents, new FacebookServer.ResponseListener() {

					public void requestDidEnd(FacebookServer.FacebookEvent inEvent) {
						dismissActivityDialog();

						savePreferences();
						
						finish();
					}
				});
			}
		};

		button1.setText(R.string.Logout);
		button1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isFinishing())
					return;
				
				dialog.dismiss();

				// Collects whichever calendars exist, which may be none, for the removal
				// confirmation.
				List<TwitcalCalendar> calendars = new ArrayList<TwitcalCalendar>();

				if (_fs.eventCalendar() != null)
					calendars.add(_fs.eventCalendar());

				if (_fs.birthdayCalendar() != null)
					calendars.add(_fs.birthdayCalendar());

				// If the confirmation is shown, its callback performs the logout. Otherwise logout
				// proceeds at once with removeEvents false.
				if (DialogUtil.showConfirmRemovingCalendarsDialog(FacebookSettingActivity.this, calendars, removeCallback))
					return;

				removeCallback.doRemove(false);
			}
		});

		((ViewGroup)button2.getParent()).removeView(button2);

		((ViewGroup)button3.getParent()).removeView(button3);

		button4.setText(R.string.Cancel);
		button4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Opens the calendar editor for the event calendar's uid. onResume clears the highlight set
	 * here when the editor returns.
	 */
	public void eventCalendarClicked(View v) {
		if (_fs.eventCalendar() != null) {
			_eventCalendarLayout.setBackgroundResource(R.color.menu_selected_background);

			Intent intent = new Intent(this, EditCalendarActivity.class);
			intent.putExtra("com.pelvonia.hyperion.calendar.uid", _fs.eventCalendar().uid());

			startActivity(intent);
		}
	}

	public void startSyncDurationSetting(View v) {
		if (_activityDialog != null || isFinishing())
			return;

		findViewById(R.id.FacebookSettingSyncDurationMoreButton).setPressed(true);

		findViewById(R.id.FacebookSettingSyncDurationLayout).setBackgroundResource(R.color.menu_selected_background);

		Resources res = getResources();

		// Day counts offered. The preselected item is the first value at or above the current
		// duration, so a duration of 10 selects 30 (index 2). A duration above 100 leaves the
		// index at -1, so nothing is checked.
		final int values[] = { 0, 7, 30, 100 };

		String items[] = new String[values.length];
		
		int selectedItem = -1;
		for (int i = 0; i < values.length; i++) {
			int item = values[i];
			items[i] = stringWithDuration(res, item);
			
			if (selectedItem < 0 && item >= _fs.syncDuration())
				selectedItem = i;
		}

		new AlertDialog.Builder(this).
			setTitle(R.string.SyncPastEvents).
			setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					if (isFinishing())
						return;
					
					// The choice is stored on the server and persisted immediately, before the
					// label is refreshed.
					_fs.setSyncDuration(values[which]);

					// This is the same file that savePreferences writes.
					SharedPreferences preferences = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					_fs.savePreferences(editor);
					editor.commit();
					
					updateSyncDurationText();

					findViewById(R.id.FacebookSettingSyncDurationLayout).setBackgroundDrawable(null);
					
					dialog.dismiss();
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					findViewById(R.id.FacebookSettingSyncDurationLayout).setBackgroundDrawable(null);
				}
			}).
			show();
	}

	private void updateSyncDurationText() {
		Resources res = getResources();
		_syncDurationText.setText(stringWithDuration(res, _fs.syncDuration()));
	}
	
	/**
	 * Maps 0 to "Today", 7 to "a week ago", and any other value to the days-ago string formatted
	 * with the number (for example 30). The result is then wrapped in the "from" template.
	 */
	private static String stringWithDuration(Resources res, int duration) {
		String dur;

		switch (duration) {
		case 0:
			dur = res.getString(R.string.Today);
			break;
		case 7:
			dur = res.getString(R.string.aweekago);
			break;
		default:
			dur = res.getString(R.string._daysago, duration);
		}

		return res.getString(R.string.from__, dur);
	}
	
	public void startAllowsDuplicationSetting(View v) {
		if (_activityDialog != null || isFinishing())
			return;

		findViewById(R.id.FacebookSettingAllowsDuplicationMoreButton).setPressed(true);

		findViewById(R.id.FacebookSettingAllowsDuplicationLayout).setBackgroundResource(R.color.menu_selected_background);

		Resources res = getResources();

		// Item order matches selectedItem below: index 0 means no duplication and index 1 means
		// duplication allowed.
		String[] items = {
			stringWithAllowsDuplication(res, false),
			stringWithAllowsDuplication(res, true),
		};
		
		int selectedItem = _fs.allowsDuplication() ? 1 : 0;
		
		new AlertDialog.Builder(this).
			setTitle(R.string.SyncPastEvents).
			setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Only index 1 exists besides 0, so this sets true exactly for the second
					// item.
					_fs.setAllowsDuplication(which != 0 ? true : false);

					SharedPreferences preferences = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					_fs.savePreferences(editor);
					editor.commit();
					
					updateAllowsDuplicationText();
					
					findViewById(R.id.FacebookSettingAllowsDuplicationLayout).setBackgroundDrawable(null);
					
					dialog.dismiss();
				}
			}).
			show();
	}

	private void updateAllowsDuplicationText() {
		Resources res = getResources();
		_allowsDuplicationText.setText(stringWithAllowsDuplication(res, _fs.allowsDuplication()));
	}
	
	private static String stringWithAllowsDuplication(Resources res, boolean allowsDuplication) {
		return res.getString(allowsDuplication ? R.string.withthelocalFacebookCalendar : R.string.withthesourceEvents);
	}

	public void startAutoUpdateSetting(View v) {
		if (_activityDialog != null || isFinishing())
			return;

		findViewById(R.id.FacebookSettingAutoUpdateMoreButton).setPressed(true);

		findViewById(R.id.FacebookSettingAutoUpdateLayout).setBackgroundResource(R.color.menu_selected_background);

		Resources res = getResources();

		// Interval values offered. Preselection uses the same first-at-or-above rule: a current
		// value of 45 selects 60 at index 3.
		final int values[] = { 0, 15, 30, 60, 120, 360, 1440 };

		String items[] = new String[values.length];
		
		int selectedItem = -1;
		for (int i = 0; i < values.length; i++) {
			int item = values[i];
			items[i] = AutoUpdater.updateIntervalLabel(res, item);
			
			if (selectedItem < 0 && item >= _fs.autoUpdateInterval())
				selectedItem = i;
		}

		new AlertDialog.Builder(this).
			setTitle(R.string.AutoUpdate).
			setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					_fs.setAutoUpdateInterval(values[which]);

					SharedPreferences preferences = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					_fs.savePreferences(editor);
					editor.commit();
					
					updateAutoUpdateText();

					findViewById(R.id.FacebookSettingAutoUpdateLayout).setBackgroundDrawable(null);
					
					dialog.dismiss();
				}
			}).
			show();
	}

	private void updateAutoUpdateText() {
		int interval = _fs.autoUpdateInterval();
		// An interval of 0 is labelled "None" here, while the picker list labels 0 through
		// updateIntervalLabel.
		if (interval == 0) {
			_autoUpdateText.setText(R.string.None);
		} else {
			Resources res = getResources();
			_autoUpdateText.setText(AutoUpdater.updateIntervalLabel(res, interval));
		}
	}

	public void birthdayCalendarClicked(View v) {
		if (_fs.birthdayCalendar() != null) {
			_birthdayCalendarLayout.setBackgroundResource(R.color.menu_selected_background);

			Intent intent = new Intent(this, EditCalendarActivity.class);
			intent.putExtra("com.pelvonia.hyperion.calendar.uid", _fs.birthdayCalendar().uid());

			startActivity(intent);
		}
	}

	/**
	 * Shows progress and starts a birthday sync. The dialog and highlight are cleared after a
	 * fixed 1000 ms delay, not when the sync reports back.
	 */
	public void doSyncBirthday(View v) {
		if (_activityDialog != null || isFinishing())
			return;

		findViewById(R.id.FacebookSettingSyncNowLayout).setBackgroundResource(R.color.menu_selected_background);

		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);

		_fs.syncBirthdays();
		
		TwitcalMain.postUIOperation(new Runnable() {
			
			public void run() {
				dismissActivityDialog();

				findViewById(R.id.FacebookSettingSyncNowLayout).setBackgroundDrawable(null);
			}
		}, 1000L);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isFinishing()) {
			if (_activityDialog == null) {
				_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
			}

			_fs.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Writes the server's settings into "Twitcal.preference". commit writes synchronously before
	 * returning.
	 */
	private void savePreferences() {
		SharedPreferences preferences = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		_fs.savePreferences(editor);
		editor.commit();
	}
}
