/*
 * Base for a screen that edits one account's username and password; subclasses supply the title,
 * stored credentials, sign-in, sign-out and saving. OK with an empty username signs out and saves.
 * With both fields filled, OK shows a progress dialog and calls signIn. The delete row signs out
 * with user removal after confirmation. The caller gets RESULT_OK or RESULT_CANCELED, and a
 * non-null _activityDialog blocks back and every button.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.util.ContactUtil;
import com.pelvonia.hyperion.util.DialogUtil;

public abstract class EditAccountActivity extends Activity {

	protected View _deleteAccountLayout;
	protected EditText _usernameText;
	protected EditText _passwordText;
	
	/**
	 * Set by endEdit just before signIn and cleared by dismissActivityDialog; non-null means busy.
	 */
	protected ProgressDialog _activityDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		String username = getUsername();
		String password = getPassword();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With a stored, non-empty username, the soft keyboard is kept hidden when the screen
		// opens.
		if ((username != null) && (username.length() != 0)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	
        setContentView(R.layout.google_account);

        ((TextView)findViewById(R.id.GoogleAccountTitleText)).setText(titleId());
		
		_usernameText = (EditText)findViewById(R.id.GoogleAccountUsernameText);
		_passwordText = (EditText)findViewById(R.id.GoogleAccountPasswordText);
		
		_usernameText.setText((username != null) ? username : "");
		_passwordText.setText((password != null) ? password : "");

		_deleteAccountLayout = findViewById(R.id.GoogleAccountDeleteAccountLayout);
		// Only a null username (not an empty one) removes the delete row and its four separators.
		// The field still points at the detached row.
		if (username == null) {
			ViewGroup parent = (ViewGroup)_deleteAccountLayout.getParent();
			parent.removeView(_deleteAccountLayout);
			parent.removeView(findViewById(R.id.GoogleAccountDeleteAccountSeparator1));
			parent.removeView(findViewById(R.id.GoogleAccountDeleteAccountSeparator2));
			parent.removeView(findViewById(R.id.GoogleAccountDeleteAccountSeparator3));
			parent.removeView(findViewById(R.id.GoogleAccountDeleteAccountSeparator4));
		}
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
	
	protected void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (_deleteAccountLayout != null) {
			_deleteAccountLayout.setBackgroundDrawable(null);
		}
	}
	
	public void lookupContactList(View view) {
		if (_activityDialog == null) {
			// The request code must match the check in onActivityResult.
			ContactUtil.startPickContactActivity(this, TwitcalMain.REQUEST_PICK_CONTACT);
		}
	}
	
	public void deleteAccount(View view) {
		// Deletion goes by the stored username from getUsername, not the text field, and needs it
		// non-empty.
		if ((_activityDialog == null) && (getUsername() != null) && (getUsername().length() != 0)) {
			// The row stays highlighted until the confirm dialog closes; OK and cancel both clear
			// it.
			_deleteAccountLayout.setBackgroundResource(R.color.menu_selected_background);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.AreyousuretoremoveAccountSetting_)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_deleteAccountLayout.setBackgroundDrawable(null);

						dialog.dismiss();

						// true removes the user. The result is then saved and returned as
						// RESULT_OK, at once or, when signOut leaves it to a dialog, by the dialog.
						if (signOut(true)) {
							saveAndFinish();
						}
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						_deleteAccountLayout.setBackgroundDrawable(null);
					}
				})
				.setCancelable(true);
			builder.show();
		}
	}	
	
	public void cancelEdit(View view) {
		if (_activityDialog == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	protected void saveAndFinish() {
		savePreferences();
		
		setResult(RESULT_OK);
		finish();
	}

	public void endEdit(View view) {
		if (_activityDialog == null) {
			String username = _usernameText.getText().toString();
			String password = _passwordText.getText().toString();
			
			// An empty username signs out without removing the user, and the result is saved and
			// returned at once.
			if (username.length() == 0) {
				signOut(false);
				saveAndFinish();
			} else {
				// A filled username with an empty password shows the subclass's message and keeps
				// the screen open.
				if (password.length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(passwordEmptyId());
					builder.setPositiveButton(R.string.OK, null);
					builder.show();
					
					return;	
				} else {
					// signIn runs only when DialogUtil.checkNetworkAvailability returns true. The
					// progress dialog comes first, so the busy state is in place before signIn
					// starts.
					if (DialogUtil.checkNetworkAvailability(this)) {
						_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
						signIn(username, password);
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
		// Fills the username field with the picked contact's mail address; a null address leaves
		// the field as it was.
		if ((requestCode == TwitcalMain.REQUEST_PICK_CONTACT) && (resultCode == RESULT_OK)) {
			String email = ContactUtil.getMailAddressFrom(this, data);
			if (email != null) {
				_usernameText.setText(email);
			}
		}
	}
	
	protected abstract int titleId();
	
	protected abstract String getUsername();
	protected abstract String getPassword();
	
	protected abstract int passwordEmptyId();
	
	protected abstract void signIn(String username, String password);
	/**
	 * Returns false when a dialog finishes the sign-out later and then calls saveAndFinish.
	 */
	protected abstract boolean signOut(boolean removeUser);
	
	protected abstract void savePreferences();
}
