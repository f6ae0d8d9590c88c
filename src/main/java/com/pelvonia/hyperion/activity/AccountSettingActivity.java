/*
 * Shows the account's username and auto-update interval, and opens the login, password and alias
 * address screens. A non-null _activityDialog marks a server request in flight, and while it is
 * set back and every row tap are ignored. The alias list goes out with request code 7 and comes
 * back in onActivityResult, which sends it to the server asynchronously and hands the reply to
 * SetInboxesResponseHandler through TwitcalMain.postUIOperation. A row tap highlights its row, and
 * the highlight is cleared in onResume or when the interval dialog closes.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.Arrays;
import java.util.List;

public class AccountSettingActivity extends Activity {

	/**
	 * Progress dialog for the pending set-inboxes request. It is null when idle, and every handler
	 * uses that null test as its busy check.
	 */
	private ProgressDialog _activityDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account_setting);
	}
	
	@Override
	public void onBackPressed() {
		// While a request runs, back does nothing, so the screen closes only when the reply
		// handler finishes it on success.
		if (_activityDialog == null) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here also nulls the field, which makes SetInboxesResponseHandler return
		// early.
		dismissActivityDialog();
		
		super.onDestroy();
	}
	
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TwitcalServer ts = TwitcalServer.defaultServer();
		UserAccount account = ts.account();
		
		// With no account the activity is finishing, but the lines below still run: username falls
		// back to null and the text to empty.
		if (account == null) {
			finish();
		}
		
		String username = (account != null) ? account.username() : null;
		
		TextView usernameText = (TextView)findViewById(R.id.AccountSettingUsernameText);
		usernameText.setText((username == null) ? "" : username);
		
		updateAutoUpdateText();
		
		// Clears the selection highlight a row tap set before another screen opened, so no row
		// looks selected on return.
		findViewById(R.id.AccountSettingUsernameLayout).setBackgroundDrawable(null);
		findViewById(R.id.AccountSettingPasswordLayout).setBackgroundDrawable(null);
        findViewById(R.id.AccountSettingAliasLayout).setBackgroundDrawable(null);
		findViewById(R.id.AccountSettingAutoUpdateLayout).setBackgroundDrawable(null);		
	}
	
	public void startLoginSetting(View view) {
		if (_activityDialog == null) {
			findViewById(R.id.AccountSettingUsernameLayout).setBackgroundResource(R.color.menu_selected_background);

			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	public void startChangePassword(View view) {
		if (_activityDialog == null) {
			TwitcalServer ts = TwitcalServer.defaultServer();
						
			// Password change and aliases are offered only for an activated account; otherwise the
			// tap does nothing.
			if ((ts.account() != null) && (ts.account().isActivated())) {
				findViewById(R.id.AccountSettingPasswordMoreButton).setPressed(true);
				findViewById(R.id.AccountSettingPasswordLayout).setBackgroundResource(R.color.menu_selected_background);
			
				Intent intent = new Intent(this, ChangePasswordActivity.class);
				startActivity(intent);
			}			
		}
	}
	
	public void startAliasAddressSetting(View view) {
		if (_activityDialog == null) {
			TwitcalServer ts = TwitcalServer.defaultServer();
			UserAccount account = ts.account();
			
			if ((account != null) && (account.isActivated())) {
				findViewById(R.id.AccountSettingAliasMoreButton).setPressed(true);
				findViewById(R.id.AccountSettingAliasLayout).setBackgroundResource(R.color.menu_selected_background);
				
				Intent intent = new Intent(this, AliasAddressSettingActivity.class);
				
				List<String> inboxes = account.emails();
				if (inboxes != null) {
					String[] addressArray = inboxes.toArray(new String[inboxes.size()]);
					intent.putExtra("com.pelvonia.hyperion.addressArray", addressArray);
				}
				
				// 7 is the request code that onActivityResult checks for the edited address list.
				startActivityForResult(intent, 7);
			}			
		}
	}
	
	public void startAutoUpdateSetting(View view) {
		if (_activityDialog == null) {
			findViewById(R.id.AccountSettingAutoUpdateMoreButton).setPressed(true);
			findViewById(R.id.AccountSettingAutoUpdateLayout).setBackgroundResource(R.color.menu_selected_background);

			TwitcalServer ts = TwitcalServer.defaultServer();
			Resources res = getResources();
			
			// Choices in minutes, where 0 means no auto-update. The array must stay ascending for
			// the selection search below.
			int[] values = {0, 15, 30, 60, 120, 360, 1440};
			String[] labels = new String[values.length];
			int selectedItem = -1;
			
			for (int i = 0; i < values.length; ++i) {
				int minutes = values[i];
				labels[i] = AutoUpdater.updateIntervalLabel(res, minutes);
				// Checks the first choice not below the stored interval. For 45 or 60 that is
				// index 3 (60). A stored value above 1440 leaves selectedItem at -1, so no item is
				// checked.
				if ((selectedItem < 0) && (minutes >= ts.autoUpdateInterval())) {
					selectedItem = i;
				}
			}
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.AutoUpdate)
				.setSingleChoiceItems(labels, selectedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TwitcalServer ts = TwitcalServer.defaultServer();
						ts.setAutoUpdateInterval(values[which]);
						
						// The new interval is written by TwitcalServer.savePreferences into
						// "Twitcal.preference" and committed synchronously before the label is
						// refreshed.
						SharedPreferences preferences = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						TwitcalServer.savePreferences(editor);
						editor.commit();
						
						updateAutoUpdateText();
						
						findViewById(R.id.AccountSettingAutoUpdateLayout).setBackgroundDrawable(null);
						dialog.dismiss();
					}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					findViewById(R.id.AccountSettingAutoUpdateLayout).setBackgroundDrawable(null);
				}
			})
			.show();
		}
	}
	
	private void updateAutoUpdateText() {
		TextView autoUpdateText = (TextView)findViewById(R.id.AccountSettingAutoUpdateText);

		TwitcalServer ts = TwitcalServer.defaultServer();
		int value = ts.autoUpdateInterval();
		
		if (value == 0) {
			autoUpdateText.setText(R.string.None);
		} else {
			Resources res = getResources();
			autoUpdateText.setText(AutoUpdater.updateIntervalLabel(res, value));
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		TwitcalServer ts = TwitcalServer.defaultServer();
		
		// Data is read only for request 7 with RESULT_OK, so a cancel leaves the stored addresses
		// unchanged.
		if ((requestCode == 7) && (resultCode == RESULT_OK)) {
			if (DialogUtil.checkNetworkAvailability(this)) {
				String[] addressArray = data.getStringArrayExtra("com.pelvonia.hyperion.addressArray");
				List<String> emails = Arrays.asList(addressArray);
				// The dialog is set before the async call, so the busy state is in place until the
				// reply is handled.
				_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
				ts.asynchronousSetInboxes(emails, 
						new TwitcalServer.ResponseListener() {
							public void requestDidEnd(TwitcalServer.ResponseEvent event) {
								TwitcalMain.postUIOperation(new SetInboxesResponseHandler(event));
							}
				});
			}
		}
	}
	
	/**
	 * On failure it shows the network error dialog and keeps the screen open. On success it shows
	 * a toast and finishes.
	 */
	private class SetInboxesResponseHandler implements Runnable {
		private TwitcalServer.ResponseEvent _event;
		
		SetInboxesResponseHandler(TwitcalServer.ResponseEvent event) {
			_event = event;
		}

		public void run() {
			// onDestroy has dismissed the dialog already when the screen is gone, as on rotation,
			// and its window can show nothing more.
			if (_activityDialog == null)
				return;
			dismissActivityDialog();
			
			final TwitcalServer.Response response = _event.response();
			if (!response.success()) {
				DialogUtil.showNetworkErrorDialog(AccountSettingActivity.this, response);
			} else {
				Toast.makeText(AccountSettingActivity.this, R.string.AliasAddresseschangedsuccessfully, Toast.LENGTH_SHORT).show();
				finish();
			}
		}		
	}	
}
