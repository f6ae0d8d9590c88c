/*
 * Shows and edits the Evernote settings: sign-in state, search tags, the initial calendar, the
 * food-calendar sync switch, how far back to sync, and the auto-update interval. onCreate reads
 * the stored tags and calendar uid and caches views with their parents and positions, so whole
 * sections can be detached and re-inserted as the sign-in or food-sync state changes. Tags and
 * calendar are written by savePreferences, and EvernoteServer settings by
 * EvernoteServer.savePreferences, both to the same "Twitcal.preference" store. Child activities
 * return through onActivityResult, and onResume clears row highlights and refreshes the sign-in
 * section.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.SwitchButton;

public class EvernoteSettingActivity extends Activity {
	private static final String DefaultKeyForSearchTags = "EvernoteSetting.SearchTags";
	private static final String DefaultkeyForInitialCalendar = "EvernoteSetting.InitialCalendar";
	private EvernoteServer _es;
	private CalendarManager _cm;
	/**
	 * Event uid passed in by the caller; when it is non-null, a successful sign-in opens
	 * EvernoteSaveEventActivity for that event and closes this screen.
	 */
	private String _eventToSave;
	private View _optionsLayout;
	private ViewGroup _optionsLayoutParent;
	private View _syncFoodLayout;
	private ViewGroup _syncFoodLayoutParent;
	/**
	 * Original position of the options layout in its parent, so re-adding it after sign-in puts it
	 * back in the same place.
	 */
	private int _optionsLayoutIndex;
	private TwitcalCalendar _calendar;
	private TextView _syncDurationText;
	private TextView _autoUpdateText;
	private SwitchButton _syncFoodButton;
	/**
	 * Sibling just before the food-sync layout, used as an anchor because the food layout's own
	 * index is lost once it is removed.
	 */
	private View _syncFoodPreviousLayout;
	private View _foodCalendarLayout;
	private TextView _foodCalendarColor;
	private TextView _foodCalendarTitle;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.evernote_setting);
		
		_es = EvernoteServer.defaultServer();
		_cm = CalendarManager.defaultCalendarManager();
		Intent intent = getIntent();
		_eventToSave = intent.getStringExtra("com.pelvonia.hyperion.event.uid");
		_optionsLayout = findViewById(R.id.EvernoteSettingOptionsLayout);
		_optionsLayoutParent = (ViewGroup)_optionsLayout.getParent();
		// The index is recorded while the layout is still attached, before updateMainLayout can
		// detach it.
		_optionsLayoutIndex = _optionsLayoutParent.indexOfChild(_optionsLayout);
		// The same "Twitcal.preference" file with MODE_PRIVATE is used everywhere in this class,
		// so values written here and by EvernoteServer.savePreferences share one store.
		SharedPreferences prefs = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		
		// Null means nothing has been saved yet, and the text field is then shown empty.
		String tags = prefs.getString(DefaultKeyForSearchTags, null);
		((TextView)findViewById(R.id.EvernoteSettingTagsText)).setText(tags == null ? "" : tags);
		
		String calId = prefs.getString(DefaultkeyForInitialCalendar, null);
		// Runs once: a saved uid is looked up first, and if none was saved or the lookup gives
		// null, the current calendar is used; later code calls title() and uid() on _calendar
		// without null checks.
		do {
			if (calId != null) {
				_calendar = _cm.calendarByUid(calId);
			}
			if (_calendar == null) {
				_calendar = _cm.currentCalendar();
				break;
			}
		} while (false);
		((TextView)findViewById(R.id.EvernoteSettingCalendarText)).setText(_calendar.title());
		
		_syncFoodButton = (SwitchButton)findViewById(R.id.EvernoteSettingSyncFoodButton);
		_syncFoodLayout = findViewById(R.id.EvernoteSettingSyncFoodLayout);
		_syncFoodLayoutParent = (ViewGroup)_syncFoodLayout.getParent();
		int foodCalendarLayoutIndex = _syncFoodLayoutParent.indexOfChild(_syncFoodLayout);
		// The anchor is taken now, while the food layout is still attached at its layout position.
		_syncFoodPreviousLayout = _syncFoodLayoutParent.getChildAt(foodCalendarLayoutIndex - 1);
		// The switch starts on exactly when EvernoteServer already has a food calendar.
		_syncFoodButton.setSelected(_es.foodCalendar() == null ? false : true);
		_syncFoodButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shared by both removal paths: the confirm dialog calls it later, or it is called
				// directly below with includesEvents false.
				DialogUtil.RemoveCallback removeCallback = new DialogUtil.RemoveCallback() {
					public void doRemove(boolean includesEvents) {
						// The dialog may answer after the activity has begun finishing, and then
						// nothing is changed.
						if (isFinishing()) return;
						_syncFoodButton.setSelected(false);
						_es.removeFoodCalendar(includesEvents);
						updateSyncFoodLayout();
						savePreferences();
					}
				};
				// Switching on creates the food calendar and fills its color and title row;
				// switching off goes through removal.
				if (_es.foodCalendar() == null) {
					_syncFoodButton.setSelected(true);
					_es.initFoodCalendar();
					updateFoodCalendarLayout();
				} else {
					// A true return means a dialog is shown and the callback will finish the
					// removal, so nothing more happens here.
					if (DialogUtil.showConfirmRemovingCalendarDialog(EvernoteSettingActivity.this, _es.foodCalendar(), removeCallback)) {
						return;
					}
					removeCallback.doRemove(false);
				}
				// For the add path this re-attaches the food layout; after a direct removal it
				// repeats what doRemove already did.
				updateSyncFoodLayout();
				savePreferences();
			}
		});
		_foodCalendarLayout = findViewById(R.id.EvernoteSettingFoodCalendarLayout);
		_foodCalendarColor = (TextView)findViewById(R.id.EvernoteSettingFoodCalendarColor);
		_foodCalendarTitle = (TextView)findViewById(R.id.EvernoteSettingFoodCalendarTitle);
		_syncDurationText = (TextView)findViewById(R.id.EvernoteSettingSyncDurationText);
		_autoUpdateText = (TextView)findViewById(R.id.EvernoteSettingAutoUpdateText);

		updateSyncFoodLayout();
		updateFoodCalendarLayout();
		updateSyncDurationText();
		updateAutoUpdateText();
	}

	/**
	 * Without a food calendar the row keeps whatever it showed before.
	 */
	private void updateFoodCalendarLayout() {
		TwitcalCalendar foodCal = _es.foodCalendar();
		if (foodCal == null) {
			return;
		}
		int foodCalColor = foodCal.color();
		_foodCalendarColor.setBackgroundColor(foodCalColor);
		_foodCalendarColor.setText(foodCal.colorInitials());
		_foodCalendarTitle.setText(foodCal.title());
	}

	/**
	 * When signed in, settings are saved, and a food calendar whose last_enusn() is 0 starts a
	 * sync here if the auto-update interval is 0; the sync progress dialog is flagged in either
	 * case. The result tells the caller whether an account is signed in.
	 */
	public void onBackPressed() {
		if (_es.isSignedIn()) {
			savePreferences();
			if (_es.foodCalendar() != null && _es.foodCalendar().last_enusn() == 0) {
				if (_es.autoUpdateInterval() == 0) {
					_es.syncFoodCalendar();
				}
				TwitcalMain.setSyncProgressDialogDisplayed();
			}
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		this.finish();
	}
	
	/**
	 * Clears the selection highlight that click handlers set before opening a dialog or child
	 * activity.
	 */
	private void resetBackground(int id) {
		View view = findViewById(id);
		if (view != null) {
			view.setBackgroundDrawable(null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resetBackground(R.id.EvernoteSettingLoginLayout);
		resetBackground(R.id.EvernoteSettingLogoutLayout);
		resetBackground(R.id.EvernoteSettingTagsLayout);
		resetBackground(R.id.EvernoteSettingCalendarLayout);
		resetBackground(R.id.EvernoteSettingStartSearchLayout);
		// The food calendar row is reached through its cached reference rather than by id lookup.
		_foodCalendarLayout.setBackgroundDrawable(null);
		updateMainLayout();
	}
	
	/**
	 * Shows the options section only when signed in; the parent checks keep the view from being
	 * removed or added twice, and addView would throw if the view already had a parent.
	 */
	private void updateMainLayout() {
		Resources res = getResources();
		TextView accountTextView = (TextView)findViewById(R.id.EvernoteSettingAccountText);
		TextView loginTextView = (TextView)findViewById(R.id.EvernoteSettingLoginLabel);
		if (!_es.isSignedIn()) {
			accountTextView.setText(R.string.EvernoteAccount);
			loginTextView.setText(R.string.Login);
			if (_optionsLayout.getParent() == _optionsLayoutParent) {
				_optionsLayoutParent.removeView(_optionsLayout);
			}
		} else {
			String username = _es.username();
			// A null username shows the EvernoteAccount string instead of a name.
			if (username == null) {
				accountTextView.setText(R.string.EvernoteAccount);
			} else {
				accountTextView.setText(res.getString(R.string.Account) + ": " + username);
			}
			loginTextView.setText(R.string.Relogin);
			if (_optionsLayout.getParent() == null) {
				_optionsLayoutParent.addView(_optionsLayout, _optionsLayoutIndex);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After OAuth returns OK, completeAuthentication reports through a listener whose work is
		// posted to the UI thread; it stores the server settings, then either opens the pending
		// event's save screen or refreshes the sign-in section.
		case EvernoteSession.REQUEST_CODE_OAUTH:
			if (resultCode == RESULT_OK) {
				if (_es.isSignedIn()) {
					boolean began = _es.completeAuthentication(new EvernoteServer.ResponseListener() {
						public void requestDidEnd(EvernoteServer.EvernoteEvent evt) {
							TwitcalMain.postUIOperation(new Runnable() {
								public void run() {
									SharedPreferences prefs = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									EvernoteServer.savePreferences(editor);
									editor.commit();
									if (_eventToSave != null) {
										Intent intent = new Intent(EvernoteSettingActivity.this, EvernoteSaveEventActivity.class);
										intent.putExtra("com.pelvonia.hyperion.event.uid", _eventToSave);
										// The save screen is started on top and this activity
										// finishes right away, so it treats the previous activity
										// as the top one.
										intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
										startActivity(intent);
										setResult(Activity.RESULT_OK);
										finish();
									} else {
										updateMainLayout();
									}
								}
							});
						}
					});
					// A false return means authentication could not start, and the user is asked
					// to sign in again.
					if (!began) {
						Toast.makeText(this, R.string.AuthenticationforEvernoteAcountFailed_Pleaseloginagain, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// This request code matches selectTags; a null tags extra leaves the text unchanged.
		case TwitcalMain.REQUEST_SELECT_EVERNOTE_TAGS:
			if (resultCode == RESULT_OK) {
				String tags = data.getStringExtra("com.pelvonia.hyperion.evernote.tags");
				if (tags != null) {
					((TextView)findViewById(R.id.EvernoteSettingTagsText)).setText(tags);
				}
			}
			break;
		// This request code matches selectCalendar; an unknown uid keeps the current calendar.
		case TwitcalMain.REQUEST_SELECT_CALENDAR:
			if (resultCode == RESULT_OK) {
				String calId = data.getStringExtra("com.pelvonia.hyperion.calendar.uid");
				if (calId != null) {
					TwitcalCalendar calendar = _cm.calendarByUid(calId);
					if (calendar != null) {
						_calendar = calendar;
						((TextView)findViewById(R.id.EvernoteSettingCalendarText)).setText(_calendar.title());
					}
				}
			}
			break;
		}
	}
	
	/**
	 * The layout is re-inserted just after the anchor's current index, so it returns to its place
	 * even if earlier siblings changed.
	 */
	private void updateSyncFoodLayout() {
		if (_syncFoodButton.isSelected()) {
			if (_syncFoodLayout.getParent() == null) {
				int previousIndex = _syncFoodLayoutParent.indexOfChild(_syncFoodPreviousLayout);
				_syncFoodLayoutParent.addView(_syncFoodLayout, previousIndex + 1);
			}
		} else {
			if (_syncFoodLayout.getParent() == _syncFoodLayoutParent) {
				_syncFoodLayoutParent.removeView(_syncFoodLayout);
			}
		}
	}
	
	/**
	 * Text without spaces is returned as is; otherwise it is split on commas, each part is trimmed
	 * and rejoined, and the result is written back to the field. Example: "a, ,b" becomes "a,,b",
	 * and "foo bar" stays "foo bar" because inner spaces are kept.
	 */
	private String getNormalizedTags() {
		String tags = ((TextView)findViewById(R.id.EvernoteSettingTagsText)).getText().toString();
		if (tags.indexOf(' ') == -1) {
			return tags;
		}
		String[] components = tags.split(",");
		StringBuilder sb = new StringBuilder();
		for (String comp : components) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(comp.trim());
		}
		String newTags = sb.toString();
		((TextView)findViewById(R.id.EvernoteSettingTagsText)).setText(newTags);
		return newTags;
	}
	
	/**
	 * Saves only the tags and the initial calendar uid under this class's own keys; commit writes
	 * them synchronously.
	 */
	private void savePreferences() {
		SharedPreferences prefs = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DefaultKeyForSearchTags, getNormalizedTags());
		editor.putString(DefaultkeyForInitialCalendar, _calendar.uid());
		editor.commit();
	}
	
	public void doLogin(View view) {
		if (isFinishing()) return;
		// Without network the login row is not highlighted and no authentication starts; the OAuth
		// result comes back in onActivityResult.
		if (!DialogUtil.checkNetworkAvailability(this)) return;
		findViewById(R.id.EvernoteSettingLoginLayout).setBackgroundResource(R.color.menu_selected_background);
		_es.startAuthenticateActivity(this);
	}
	
	public void doLogout(View view) {
		findViewById(R.id.EvernoteSettingLogoutLayout).setBackgroundResource(R.color.menu_selected_background);
		new AlertDialog.Builder(this).setMessage(R.string.AreyousuretoremoveAccountSetting_)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					resetBackground(R.id.EvernoteSettingLogoutLayout);
					dialog.dismiss();
					// The signed-out state is written to the shared store at once and the options
					// section is hidden.
					_es.signOut(true);
					SharedPreferences prefs = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					EvernoteServer.savePreferences(editor);
					editor.commit();
					updateMainLayout();
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling triggers the cancel listener below, so both the Cancel button and
					// the back key clear the highlight.
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					resetBackground(R.id.EvernoteSettingLogoutLayout);
				}
			})
			.setCancelable(true)
			.show();
	}
	
	public void selectTags(View view) {
		findViewById(R.id.EvernoteSettingTagsLayout).setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, EvernoteSelectTagActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", getNormalizedTags());
		// The chosen tags come back in onActivityResult under the same extra key.
		startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_EVERNOTE_TAGS);
	}
	
	public void selectCalendar(View view) {
		findViewById(R.id.EvernoteSettingCalendarLayout).setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, ListCalendarActivity.class);
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());
		intent.putExtra("com.pelvonia.hyperion.calendar.containable", true);
		startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_CALENDAR);
	}
	
	public void searchNotes(View view) {
		findViewById(R.id.EvernoteSettingStartSearchLayout).setBackgroundResource(R.color.menu_selected_background);
		// Saving first keeps the stored tags and calendar equal to what is passed to the search.
		savePreferences();
		Intent intent = new Intent(this, EvernoteSearchActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", getNormalizedTags());
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());
		startActivity(intent);
	}
	
	public void foodCalendarClicked(View view) {
		// Does nothing while no food calendar exists.
		if (_es.foodCalendar() == null) return;
		_foodCalendarLayout.setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, EditCalendarActivity.class);
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _es.foodCalendar().uid());
		startActivity(intent);
	}

	public void startSyncDurationSetting(View view) {
		if (isFinishing()) return;
		findViewById(R.id.EvernoteSettingSyncDurationMoreButton).setPressed(true);
		findViewById(R.id.EvernoteSettingSyncDurationLayout).setBackgroundResource(R.color.menu_selected_background);
		Resources res = getResources();
		// Values are days back to sync; the first value not below the current duration is checked.
		// Example: a duration of 20 checks index 2 (30); above 100 leaves selected at -1, so no
		// item is checked.
		final int[] values = new int[] { 0, 7, 30, 100 };
		String[] items = new String[values.length];
		int selected = -1;
		for (int i = 0; i < values.length; ++i) {
			int value = values[i];
			items[i] = stringWithDuration(res, value);
			if (selected < 0 && value >= _es.syncDuration()) {
				selected = i;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.SyncPastEvents)
									 .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isFinishing()) return;
				// The chosen value is stored in EvernoteServer and persisted before the label is
				// refreshed.
				_es.setSyncDuration(values[which]);
				SharedPreferences prefs = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				EvernoteServer.savePreferences(editor);
				editor.commit();
				updateSyncDurationText();
				findViewById(R.id.EvernoteSettingSyncDurationLayout).setBackgroundDrawable(null);
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				findViewById(R.id.EvernoteSettingSyncDurationLayout).setBackgroundDrawable(null);
			}
		}).show();
	}

	private void updateSyncDurationText() {
		Resources res = getResources();
		_syncDurationText.setText(stringWithDuration(res, _es.syncDuration()));
	}
	
	/**
	 * 0 and 7 get their own labels and any other count uses the formatted days-ago string; the
	 * result is then wrapped in the from__ format. Example: 30 formats _daysago with 30, and that
	 * text fills from__.
	 */
	private static String stringWithDuration(Resources res, int days) {
		String interval;
		switch (days) {
		case 0:
			interval = res.getString(R.string.Today);
			break;
		case 7:
			interval = res.getString(R.string.aweekago);
			break;
		default:
			interval = res.getString(R.string._daysago, days);
			break;
		}
		return res.getString(R.string.from__, interval);
	}

	public void startAutoUpdateSetting(View view) {
		if (isFinishing()) return;
		findViewById(R.id.EvernoteSettingAutoUpdateMoreButton).setPressed(true);
		findViewById(R.id.EvernoteSettingAutoUpdateLayout).setBackgroundResource(R.color.menu_selected_background);
		Resources res = getResources();
		// Same selection rule as the sync duration. Example: a current interval of 45 checks index
		// 3 (60).
		final int[] values = new int[] { 0, 15, 30, 60, 120, 360, 1440 };
		String[] items = new String[values.length];
		int selected = -1;
		for (int i = 0; i < values.length; ++i) {
			int value = values[i];
			items[i] = AutoUpdater.updateIntervalLabel(res, value);
			if (selected < 0 && value >= _es.autoUpdateInterval()) {
				selected = i;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.AutoUpdate)
									 .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_es.setAutoUpdateInterval(values[which]);
				SharedPreferences prefs = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				EvernoteServer.savePreferences(editor);
				editor.commit();
				updateAutoUpdateText();
				findViewById(R.id.EvernoteSettingAutoUpdateLayout).setBackgroundDrawable(null);
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				findViewById(R.id.EvernoteSettingAutoUpdateLayout).setBackgroundDrawable(null);
			}
		}).show();
	}
	
	private void updateAutoUpdateText() {
		int autoUpdateInterval = _es.autoUpdateInterval();
		// 0 shows the None label instead of going through updateIntervalLabel.
		if (autoUpdateInterval == 0) {
			_autoUpdateText.setText(R.string.None);
		} else {
			Resources res = getResources();
			_autoUpdateText.setText(AutoUpdater.updateIntervalLabel(res, autoUpdateInterval));
		}
	}
}
