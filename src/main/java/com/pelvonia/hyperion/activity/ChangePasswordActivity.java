/*
 * Changes the account password. endEdit checks the entries and starts an asynchronous server
 * request behind a progress dialog. ChangePasswordResponseHandler, posted through
 * TwitcalMain.postUIOperation, dismisses the dialog and reports the outcome. While _activityDialog
 * is non-null, back, cancel and OK do nothing.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.util.DialogUtil;

public class ChangePasswordActivity extends Activity {

	private ProgressDialog _activityDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd);
	}
	
	@Override
	public void onBackPressed() {
		cancelEdit(null);
	}
	
	@Override
	protected void onDestroy() {
		dismissActivityDialog();
		
		super.onDestroy();
	}
	
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}
	
	public void endEdit(View view) {
		if (_activityDialog == null) {
			// 0 means no problem was found. Any other value is the string shown in an alert after
			// the checks.
			int messageId = 0;
			
			String oldPasswdText = ((EditText)findViewById(R.id.ChangePasswordOldText)).getText().toString();
			String newPasswdText = ((EditText)findViewById(R.id.ChangePasswordNewText)).getText().toString();
			String verfiyPasswdText = ((EditText)findViewById(R.id.ChangePasswordVerifyText)).getText().toString();			
			
			TwitcalServer ts = TwitcalServer.defaultServer();
			String password = (ts.account() != null) ? ts.account().password() : "";
			
			// Checks run in order and only the first failure is reported: a wrong current password
			// with an empty new one shows Invalidcurrentpassword. With no account the stored
			// password counts as empty, so an empty current entry passes.
			if (oldPasswdText.equals(password)) {
				if (newPasswdText.length() == 0) {
					messageId = R.string.Newpasswordisempty;
				} else {
					if (!newPasswdText.equals(verfiyPasswdText)) {
						messageId = R.string.Passwordsdontmatch;
					} else {
						if (!HTTPRequester.networkEnabled()) {
							messageId = R.string.NetworkUnavailable;
						} else {
							_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
							ts.asynchronousChangePasswordWithNewPassword(newPasswdText, 
									new TwitcalServer.ResponseListener() {
										public void requestDidEnd(TwitcalServer.ResponseEvent event) {
											TwitcalMain.postUIOperation(new ChangePasswordResponseHandler(event));
										}
							});						
						}
					}
				}
			} else {
				messageId = R.string.Invalidcurrentpassword;
			}
			
			if (messageId != 0) {
				DialogUtil.showAlertDialog(this, messageId);
			}
		}
	}
	
	public void cancelEdit(View view) {
		if (_activityDialog == null) {
			finish();
		}
	}
	
	private class ChangePasswordResponseHandler implements Runnable {
		private TwitcalServer.ResponseEvent _event;
		
		ChangePasswordResponseHandler(TwitcalServer.ResponseEvent event) {
			_event = event;
		}

		public void run() {
			dismissActivityDialog();
			
			final TwitcalServer.Response response = _event.response();
			// On failure the screen stays open with its entries, so the user can retry. On success
			// it finishes.
			if (!response.success()) {
				DialogUtil.showNetworkErrorDialog(ChangePasswordActivity.this, response);
			} else {
				Toast.makeText(ChangePasswordActivity.this, R.string.Passwordchangedsuccessfully, Toast.LENGTH_SHORT).show();
				finish();
			}
		}		
	}	
}
