/*
 * Fills in EditAccountActivity for the app's own account. It supplies the stored username and
 * password, the title and the empty-password message. Sign-in, sign-out and preference saving go
 * through TwitcalServer's default server. Server replies arrive through listeners and are posted
 * with TwitcalMain.postUIOperation before they touch dialogs. On success the server preferences
 * are saved and the screen finishes with RESULT_OK.
 */
package com.pelvonia.hyperion.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;
import com.pelvonia.hyperion.util.DialogUtil;

/**
 * Signs in to the app's account, or asks the server to send a new password. An account that the
 * server reports as not activated gets the activation prompt.
 */
public class LoginActivity extends EditAccountActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is shared with the Google screen. Its login row becomes the new-password row,
		// and its other rows go.
		View text = findViewById(R.id.GoogleAccountText);
		// The rows are removed from the parent of the account text, so they must all share that
		// parent.
		ViewGroup parent = (ViewGroup)text.getParent();
		parent.removeView(text);
		parent.removeView(findViewById(R.id.GoogleAccountLogoutSeparator1));
		parent.removeView(findViewById(R.id.GoogleAccountLogoutSeparator2));
		parent.removeView(findViewById(R.id.GoogleAccountLogoutLayout));
		((TextView)findViewById(R.id.GoogleAccountLoginLabel)).setText(R.string.Requestnewpassword);
		// The row that used to sign in now requests a new password.
		findViewById(R.id.GoogleAccountLoginLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				requestNewPassword(view);
			}
		});
	}

	@Override
	protected int titleId() {
		return R.string.Login;
	}

	@Override
	protected String getUsername() {
		// Null when no account is stored.
		UserAccount account = TwitcalServer.defaultServer().account();
		return (account != null) ? account.username() : null;
	}

	@Override
	protected String getPassword() {
		UserAccount account = TwitcalServer.defaultServer().account();
		return (account != null) ? account.password() : null;
	}

	@Override
	protected int passwordEmptyId() {
		return R.string.Passwordisempty;
	}

	@Override
	protected void signIn(String username, String password) {
		// The reply is handed to postUIOperation, so loginDidEnd can dismiss dialogs and show
		// toasts.
		TwitcalServer.defaultServer().asynchronousLoginWithUsername(username, password,
				new TwitcalServer.ResponseListener() {
					public void requestDidEnd(final TwitcalServer.ResponseEvent event) {
						TwitcalMain.postUIOperation(new Runnable() {
							public void run() {
								loginDidEnd(event.response());
							}
						});
					}
				});
	}

	private void loginDidEnd(TwitcalServer.Response response) {
		// Dismissed first, whatever the outcome, so the progress dialog never stays behind an
		// alert.
		dismissActivityDialog();

		if (response.success()) {
			Toast.makeText(this, R.string.Loggedinsuccessfully, Toast.LENGTH_SHORT).show();
			savePreferencesAndFinish();
		} else if (Boolean.FALSE.equals(response.activated())) {
			// The server knows the account, and the login stored it as not activated.
			DialogUtil.showActivationAlertDialog(this, new DialogUtil.ActivateListener() {
				public void activationCompleted(DialogUtil.ActivateEvent event) {
					savePreferencesAndFinish();
				}
			});
		} else {
			// Any other failure, including an unreachable server, shows the network error for that
			// response.
			DialogUtil.showNetworkErrorDialog(this, response);
		}
	}

	private void savePreferencesAndFinish() {
		savePreferences();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The server sends the new password to the address given as the username.
	 */
	public void requestNewPassword(View view) {
		// A non-null _activityDialog means a request is still running, so further taps are ignored
		// until it ends.
		if ((_activityDialog == null) && DialogUtil.checkNetworkAvailability(this)) {
			_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
			// The username box is sent as typed, with no empty check.
			TwitcalServer.defaultServer().asynchronousRequestNewPasswordWithUsername(
					_usernameText.getText().toString(), new TwitcalServer.ResponseListener() {
						public void requestDidEnd(final TwitcalServer.ResponseEvent event) {
							TwitcalMain.postUIOperation(new Runnable() {
								public void run() {
									dismissActivityDialog();
									if (event.response().success()) {
										DialogUtil.showAlertDialog(LoginActivity.this,
												R.string.Anewpasswordhasbeensent);
									} else {
										DialogUtil.showNetworkErrorDialog(LoginActivity.this,
												event.response());
									}
								}
							});
						}
					});
		}
	}

	@Override
	protected boolean signOut(boolean removeUser) {
		TwitcalServer.defaultServer().signOut();
		// Returns true, whatever removeUser says.
		return true;
	}

	@Override
	protected void savePreferences() {
		SharedPreferences preferences = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// TwitcalServer writes its own keys; commit stores them synchronously before
		// savePreferencesAndFinish closes the screen.
		TwitcalServer.savePreferences(editor);
		editor.commit();
	}
}
