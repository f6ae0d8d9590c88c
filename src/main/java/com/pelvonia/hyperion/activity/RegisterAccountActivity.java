/*
 * Registers a new account with the server from a username, a password, a repeated password and,
 * through the address-list editing of EditAddressArrayActivity, a list of addresses. onCreate
 * builds one of two layouts, chosen by the fullOption intent extra. Without it, the login row is
 * removed. With it, the address section is removed, the account is marked optional and cancel
 * reads as using the app without registering. endEdit validates the input and doRegisterAccount
 * starts an asynchronous request whose listener hands a RegisterAccountResponseHandler to
 * TwitcalMain.postUIOperation. While a request runs, the progress dialog in _activityDialog acts
 * as a busy flag that makes the button handlers do nothing.
 */
package com.pelvonia.hyperion.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.util.ContactUtil;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.List;

public class RegisterAccountActivity extends EditAddressArrayActivity {
  /**
   * Assigned in onCreate before super.onCreate. It supplies the existing account's emails and runs
   * the registration request.
   */
  private TwitcalServer _ts;
  private EditText _usernameText;
  private EditText _passwordText;
  private EditText _verifyText;
  private View _loginButton;

  /**
   * Non-null from the start of a registration request until its response is handled or the
   * activity is destroyed. endEdit, cancelEdit, startLogin and lookupContactList all check it.
   */
  private ProgressDialog _activityDialog;
  /**
   * Read from the intent extra. It chooses the layout, makes cancel ask for confirmation and is
   * passed on to LoginActivity.
   */
  private boolean _fullOption;

  public RegisterAccountActivity() {
  }

  @Override protected int captionText() { return 0; }
  @Override protected int contentLayoutId() { return R.layout.register_account; }
  @Override protected int maxAddresses() { return 2; }
  @Override protected int addressLabelText() { return 0; }
  @Override protected int newAddressLabelText() { return 0; }
  @Override protected int okText() { return 0; }
  
  /**
   * This container id is also the view that onCreate removes in full mode, so no address rows are
   * shown there.
   */
  @Override 
  protected int addressViewParentId() { return R.id.RegisterAccountAliasViewLayout; }
  @Override
  protected int newAddressLayoutId() { return R.id.RegisterAccountAliasNewAddressLayout; }
  @Override 
  protected int newAddressSeparator1Id() { return R.id.RegisterAccountAliasNewAddressSeparator1; }
  @Override 
  protected int newAddressSeparator2Id() { return R.id.RegisterAccountAliasNewAddressSeparator2; }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  // Keeps the soft keyboard hidden when the window first appears.
	  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Set before super.onCreate, which reads it through getInitialAddressList.
    _ts = TwitcalServer.defaultServer();
    super.onCreate(savedInstanceState);

    // findViewById only finds these once a content view is set, so they are read after
    // super.onCreate.
    _usernameText = (EditText)findViewById(R.id.RegisterAccountTwitcalUsernameText);
    _passwordText = (EditText)findViewById(R.id.RegisterAccountTwitcalPasswordText);
    _verifyText = (EditText)findViewById(R.id.RegisterAccountTwitcalVerifyText);
    
    Intent i = getIntent();
    _fullOption = i.getBooleanExtra("com.pelvonia.hyperion.fullOption", false);
    // The extra defaults to false when absent, so a plain launch gets the layout without the login
    // row.
    if (!_fullOption) {
      // Hide login button
      View v = findViewById(R.id.RegisterAccountLoginButtonLayout);
      ViewGroup parent = (ViewGroup)v.getParent();
      parent.removeView(v);
    } else {
    	// Only assigned in full mode and stays null otherwise, which is why onResume tests it
    	// before use.
    	_loginButton = findViewById(R.id.RegisterAccountLoginButton);
    	
      // Hide email field
      View v = findViewById(R.id.RegisterAccountAliasTitleLayout);
      ViewGroup parent = (ViewGroup)v.getParent();
      parent.removeView(v);
      v = findViewById(R.id.RegisterAccountAliasViewLayout);
      parent = (ViewGroup)v.getParent();
      parent.removeView(v);

      TextView tv = (TextView)findViewById(R.id.RegisterAccountTwitcalAccountText);
      tv.setText(R.string._Optional_);
      
      Button btn = (Button)findViewById(R.id.RegisterAccountCancelButton);
      btn.setText(R.string.UsewithoutRegistration);
    }
  }

  @Override 
  public void onBackPressed() {
    // Back goes through cancelEdit, so it is ignored while a request runs and asks for
    // confirmation in full mode.
    cancelEdit(null);
  }
  
  @Override protected void onDestroy() {
    // Dismisses a progress dialog that is still showing before the activity's window goes away.
    dismissActivityDialog();
    super.onDestroy();
  }

  @Override protected void onResume() {
    super.onResume();
    // Clears the highlight that startLogin puts on the login button.
    if (_loginButton != null) {
    	_loginButton.setBackgroundDrawable(null);
    }
  }
  
  /**
   * Can be called again after the dialog is gone. Nulling the field also ends the busy state that
   * the handlers check.
   */
  private void dismissActivityDialog() {
    if (_activityDialog != null) {
      _activityDialog.dismiss();
      _activityDialog = null;
    }
  }

  /**
   * Presets the address list with the current account's emails. It returns null rather than an
   * empty array when there is no server, no account, or an empty or null email list. For example,
   * an account with two emails gives a two-element array.
   */
  @Override 
  protected String[] getInitialAddressList() {
	  TwitcalServer ts = _ts;
	  String[] retval = null;
	  if (ts != null && ts.account() != null) {
		  List<String> emailList;
		  
		  emailList = ts.account().emails();
		  if (emailList != null && emailList.size() != 0) {
			  retval = emailList.toArray(new String[emailList.size()]);
		  }
	  }
	  return retval;
  }

  /**
   * The request code must match the check in onActivityResult. It is ignored while a request is
   * running.
   */
  public void lookupContactList(View sender) {
    if (_activityDialog == null) {
      ContactUtil.startPickContactActivity(this, TwitcalMain.REQUEST_PICK_USERNAME);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful contact pick with this request code changes anything. A cancelled pick, or
    // a contact without a mail address, leaves the username field as it was.
    if (requestCode == TwitcalMain.REQUEST_PICK_USERNAME &&
        resultCode == RESULT_OK) {
      String email;
      email = ContactUtil.getMailAddressFrom(this, data);
      if (email != null) {
        _usernameText.setText(email);
      }
    }
  }

  @Override
  public void endEdit(View sender) {
    // The whole check is skipped while a request is running, so a second tap cannot start a second
    // registration.
    if (_activityDialog == null) {
      String username = _usernameText.getText().toString();
      String password = _passwordText.getText().toString();
      String verify = _verifyText.getText().toString();
      int errorId = 0;

      // The empty check comes first. A username "a" with password "x" and verify "y" gets the
      // mismatch message, while an empty password gets the empty message, whatever verify holds.
      if (username.length() == 0 || password.length() == 0) {
        errorId = R.string.UsernameorPasswordisempty;
      } else if (!password.equals(verify)) {
        errorId = R.string.Passwordsdontmatch;
      }

      if (errorId != 0) {
        DialogUtil.showAlertDialog(this, errorId);
      } else if (username.length() != 0) {
        // The addresses are taken from the base class's list at the moment of submission.
        doRegisterAccount(username, password, addressList());
      } else {
        Resources r = this.getResources();
        (new AlertDialog.Builder(this))
          .setMessage(r.getString(R.string.YoucangetyourSnapCalAccountanytimeonSettingsSnapCalAccountpanel) + 
        		  "\n" + 
        		  r.getString(R.string.SnapCalAccountisnecessarytosendortweetEvents_))
          .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              RegisterAccountActivity.this.setResult(RESULT_CANCELED);
              RegisterAccountActivity.this.finish();
            }
          })
          .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          })
          .setCancelable(true)
          .show();
      }
    }
  }

  private void doRegisterAccount(String username,
                                 String password,
                                 List<String> emails) {
	// With no network, neither a dialog nor a request is started.
	if (DialogUtil.checkNetworkAvailability(this)) {
	    // The dialog is stored before the request starts, so the busy guard is in place however
	    // soon the response arrives.
	    _activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
	    _ts.asynchronousRegisterAccount
	      (username,
	       password,
	       emails,
	       new TwitcalServer.ResponseListener() {
	        public void requestDidEnd(TwitcalServer.ResponseEvent event) {
	          // The listener does no UI work itself. The handling is passed to
	          // TwitcalMain.postUIOperation as a Runnable.
	          TwitcalMain.postUIOperation(new RegisterAccountResponseHandler(event));
	        }
	      });
	}
  }

  /**
   * Runs the outcome of one registration request. It dismisses the dialog first, which clears the
   * busy flag, so after a failure the form can be submitted again.
   */
  private class RegisterAccountResponseHandler implements Runnable {
    private TwitcalServer.ResponseEvent _event;

    RegisterAccountResponseHandler(TwitcalServer.ResponseEvent event) {
      _event = event;
    }

    public void run() {
      dismissActivityDialog();

      TwitcalServer.Response r = _event.response();
      // On failure an error dialog is shown and the screen stays open with its input intact.
      if (!r.success()) {
        DialogUtil.showNetworkErrorDialog(RegisterAccountActivity.this, r);
        return;
      }
      Toast toast = Toast.makeText(RegisterAccountActivity.this, 
                                   R.string.RegistrationCompleted,
                                   Toast.LENGTH_LONG);
      toast.show();
      // RESULT_OK tells the caller that registration finished before this screen closes.
      RegisterAccountActivity.this.setResult(RESULT_OK);
      RegisterAccountActivity.this.finish();
    }
  }

  public void startLogin(View sender) {
	  if (_activityDialog == null) {
		  _loginButton.setBackgroundResource(R.color.menu_selected_background);
		  Intent intent = new Intent(this, LoginActivity.class);
		  // Carries full mode on, so the login screen is shown in the same mode.
		  if (_fullOption) {
			  intent.putExtra("com.pelvonia.hyperion.fullOption", true);
		  }
		  // This activity finishes immediately after, so the flag makes the launch treat the
		  // previous activity as the top rather than this one.
		  intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		  startActivity(intent);
		  // The caller sees RESULT_CANCELED because login takes over from registration.
		  setResult(RESULT_CANCELED);
		  finish();
	  }
  }

  @Override
  public void cancelEdit(View sender) {
	  if (_activityDialog == null) {
		  // In full mode a dialog asks for confirmation, and only OK finishes with
		  // RESULT_CANCELED. In plain mode the screen closes at once.
		  if (_fullOption) {	
			  Resources r = this.getResources();
			  (new AlertDialog.Builder(this))
			  .setMessage(r.getString(R.string.YoucangetyourSnapCalAccountanytimeonSettingsSnapCalAccountpanel) + 
					  "\n" + 
					  r.getString(R.string.SnapCalAccountisnecessarytosendortweetEvents_))
			  .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  RegisterAccountActivity.this.setResult(RESULT_CANCELED);
					  RegisterAccountActivity.this.finish();
				  }
			  })
			  .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  dialog.cancel();
				  }
			  })
			  .setCancelable(true)
			  .show();
		  } else {
			  setResult(RESULT_CANCELED);
			  finish();
		  }    	
	  }
  }
}
