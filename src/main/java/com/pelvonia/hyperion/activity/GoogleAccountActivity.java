/*
 * Lets the user sign in to, switch or sign out of a Google account for calendar access. onCreate
 * strips the editor parts from the shared layout and keeps either only the login row or the switch
 * and logout rows, depending on whether GoogleServer reports a signed-in user. doLogin checks Play
 * Services and opens an account chooser, asking for confirmation first when switching accounts.
 * The chosen account comes back through onActivityResult to signIn, which shows a progress dialog
 * and starts an asynchronous calendar fetch. FetchResponseHandler then dismisses the dialog and
 * either reports the error or saves preferences and finishes.
 */
package com.pelvonia.hyperion.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.GoogleServer.ResponseEvent;
import com.pelvonia.hyperion.client.GoogleServer.ResponseListener;
import com.pelvonia.hyperion.util.DialogUtil;

public class GoogleAccountActivity extends Activity
{
	private static final String TAG = "SnapCal.GoogleAccountActivity";

	/**
	 * Non-null only from the start of a fetch until dismissActivityDialog clears it; doLogin and
	 * doLogout return early while it is set, so taps during a fetch are ignored.
	 */
	private ProgressDialog _activityDialog;
	
    private GoogleServer _gs;
	/**
	 * Null when no one is signed in, which makes doLogin skip account preselection and the
	 * switch-confirmation dialog.
	 */
	private String _username;
	
	private View _loginLayout;
	private TextView _loginLabel;
	private View _logoutLayout;
	private View _logoutSeparator1;
	private View _logoutSeparator2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        _gs = GoogleServer.defaultServer();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.google_account);
        
        _loginLayout = findViewById(R.id.GoogleAccountLoginLayout);
        _loginLabel = (TextView) findViewById(R.id.GoogleAccountLoginLabel);
        _logoutLayout = findViewById(R.id.GoogleAccountLogoutLayout);
        _logoutSeparator1 = findViewById(R.id.GoogleAccountLogoutSeparator1);
        _logoutSeparator2 = findViewById(R.id.GoogleAccountLogoutSeparator2);
        
        // The layout is shared with the account editor, whose bar, fields and rows this screen
        // removes.
        View bar = findViewById(R.id.GoogleAccountBar);
        ((ViewGroup) bar.getParent()).removeView(bar);
        View edit = findViewById(R.id.GoogleAccountEditLayout);
        ((ViewGroup) edit.getParent()).removeView(edit);
        
        // Not signed in: the logout row and both separators are removed, leaving only the login
        // row.
        if (!_gs.isSignedIn())
        {
        	_username = null;
        	
        	ViewGroup layout = (ViewGroup) _logoutLayout.getParent();
        	layout.removeView(_logoutLayout);
        	layout.removeView(_logoutSeparator1);
        	layout.removeView(_logoutSeparator2);
        }
        else
        {
        	_username = _gs.username();
        	// Signed in: the login row becomes "switch account" and the GoogleAccountText view is
        	// removed from the logout row's parent.
        	_loginLabel.setText(R.string.SwitchAccount);
        	
        	((ViewGroup)_logoutLayout.getParent()).removeView(findViewById(R.id.GoogleAccountText));
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	// Dismissing here keeps a progress dialog from a fetch still in flight from staying
    	// attached to the destroyed window.
    	dismissActivityDialog();
    	
    	super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The Play Services error dialog and the authentication request share one path: on
		// RESULT_OK the fetch is retried for the account GoogleServer already holds. Any other
		// result closes this screen.
		switch (requestCode)
		{
			case TwitcalMain.REQUEST_GMS_ERROR_DIALOG:
			case TwitcalMain.REQUEST_GOOGLE_OAUTH_AUTHENTICATE:
				if (resultCode == RESULT_OK)
				{
					signInAgain();
				}
				else
				{
					finish();
				}
				break;
				
			case TwitcalMain.REQUEST_SELECT_GOOGLE_ACCOUNT:
				if (resultCode == RESULT_OK)
				{
					// Stored before signIn so a later doLogin preselects this account and asks
					// before switching away from it.
					_username = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					signIn(_username);
				}
				else
				{
					finish();
				}
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void doLogin(View sender)
    {
    	if (_activityDialog != null)
    	{
    		return;
    	}
    	
		// The highlight is cleared when a confirmation dialog is confirmed or cancelled.
		_loginLayout.setBackgroundResource(R.color.menu_selected_background);
    	
		Resources r = getResources();
		Account selectedAccount = null;
		
		// Looks up the Account whose name equals _username so the chooser can preselect it;
		// selectedAccount stays null if no "com.google" account has that name.
		if (_username != null)
		{
			Account[] gmails = AccountManager.get(this).getAccountsByType("com.google");
			
			for (Account account : gmails)
			{
				if (_username.equals(account.name))
				{
					selectedAccount = account;
					break;
				}
			}
		}
		
		Intent intent;
		
		// Before Ice Cream Sandwich the Play Services AccountPicker is used; otherwise the
		// framework's AccountManager.newChooseAccountIntent, hence @TargetApi. Both get the same
		// arguments, with the prompt always shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			intent = AccountPicker.newChooseAccountIntent(selectedAccount, null, new String[] { "com.google" }, true, r.getString(R.string.SelectGoogleAccount), null, null, null);
		}
		else
		{
			intent = AccountManager.newChooseAccountIntent(selectedAccount, null, new String[] { "com.google" }, true, r.getString(R.string.SelectGoogleAccount), null, null, null);
		}
		
		final int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		// Without Play Services the chooser intent goes unused; the error dialog's result returns
		// under REQUEST_GMS_ERROR_DIALOG, and on RESULT_OK signInAgain retries.
		if (googlePlayStatus != ConnectionResult.SUCCESS)
		{
			GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, this, TwitcalMain.REQUEST_GMS_ERROR_DIALOG).show();
		}
		else
		{
			// Switching from a signed-in account starts the chooser only after the user confirms
			// with OK.
			if (_username != null)
			{
				final Intent accountChooserIntent = intent;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.Areyousuretoswitchaccount)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	_loginLayout.setBackgroundDrawable(null);
					    	startActivityForResult(accountChooserIntent, TwitcalMain.REQUEST_SELECT_GOOGLE_ACCOUNT);
					    }
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int which)
					    {
					        dialog.cancel();
					    }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface arg0)
						{
							_loginLayout.setBackgroundDrawable(null);
						}
					})
					.setCancelable(true)
					.show();
			}
			else
			{
				startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_GOOGLE_ACCOUNT);
			}
		}
    }
    
    public void doLogout(View sender)
    {
    	if (_activityDialog != null)
    	{
    		return;
    	}
    	
		_logoutLayout.setBackgroundResource(R.color.menu_selected_background);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.Areyousuretologout)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	_logoutLayout.setBackgroundDrawable(null);
			    	dialog.dismiss();
			    	
			    	// Signs out and saves the cleared state, then reports RESULT_OK so the caller
			    	// can refresh.
			    	signOut(true);
			    	savePreferences();
			    	
			    	setResult(RESULT_OK);
			    	finish();
			    }
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			        dialog.cancel();
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
					_logoutLayout.setBackgroundDrawable(null);
				}
			})
			.setCancelable(true)
			.show();
    }
	
	/**
	 * Writes GoogleServer's state into the private "Twitcal.preference" store; commit writes
	 * synchronously before returning.
	 */
	private void savePreferences() 
	{
		SharedPreferences.Editor editor = getSharedPreferences("Twitcal.preference", Context.MODE_PRIVATE).edit();
		GoogleServer.savePreferences(editor);
		
		editor.commit();
	}
    
    private void signOut(boolean calendarIntact)
    {
    	// With no GoogleServer instance nothing happens and nothing is saved.
    	if (_gs != null)
    	{
    		_gs.signOut();
    		
        	savePreferences();
    	}
    }
    
	private void signIn(String username)
	{
		// When the network check fails, no progress dialog is shown and nothing is fetched, so
		// _activityDialog stays null and the rows remain usable.
		if (!DialogUtil.checkNetworkAvailability(this))
		{
			return;
		}
		
		// Set before the fetch starts, so doLogin and doLogout are blocked until
		// FetchResponseHandler dismisses it.
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		_gs.asynchronousFetchCalendarsWithUsername(username, new ResponseListener()
		{
			public void requestDidEnd(ResponseEvent event)
			{
				// The event is not handled inside the callback; it is wrapped in
				// FetchResponseHandler and passed to TwitcalMain.postUIOperation.
				TwitcalMain.postUIOperation(new FetchResponseHandler(event));
			}
		});
	}
	
	/**
	 * Like signIn, but it fetches for the account GoogleServer already holds. It is used when the
	 * Play Services error dialog or the authentication screen returns RESULT_OK.
	 */
	private void signInAgain()
	{
		if (!DialogUtil.checkNetworkAvailability(this))
		{
			return;
		}
		
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		_gs.asynchronousFetchCalendars(new ResponseListener()
		{
			public void requestDidEnd(ResponseEvent event)
			{
				TwitcalMain.postUIOperation(new FetchResponseHandler(event));
			}
		});
	}
	
	private void dismissActivityDialog()
	{
		if (_activityDialog != null)
		{
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}
	
	/**
	 * Applies the outcome of a calendar fetch started by signIn or signInAgain.
	 */
	private class FetchResponseHandler implements Runnable
	{
		private ResponseEvent _event;
		
		FetchResponseHandler(ResponseEvent event)
		{
			_event = event;
		}
		
		public void run()
		{
			dismissActivityDialog();
			
			// On failure, processRecoverableException is tried first. Only if it returns false is
			// an alert shown: the authentication message for GoogleAuthException, otherwise the
			// generic unavailable message. The screen stays open either way.
			if (_event.getException() != null)
			{
				Exception e = _event.getException();
				
				if (!_gs.processRecoverableException(GoogleAccountActivity.this, e))
				{
					int alertMessage = R.string.GoogleServiceUnavailable;
					
					if (e instanceof GoogleAuthException)
					{
						alertMessage = R.string.FailToAuthenticateGoogleCalendar;
						Log.e(TAG, "error in authentication", e);
					}
					else
					{
						Log.e(TAG, "error in communicating with google server", e);
					}
					
					DialogUtil.showAlertDialog(GoogleAccountActivity.this, alertMessage);
				}

				return;
			}
			
			savePreferences();
			
			// GoogleSettingActivity is opened unless it launched this screen for a result;
			// getCallingActivity is null when the screen was started without one, so that case
			// also opens it.
			ComponentName callingActivity = getCallingActivity();
			if (callingActivity == null || !callingActivity.getClassName().contains("GoogleSettingActivity"))
			{
				Intent activityIntent = new Intent(GoogleAccountActivity.this, GoogleSettingActivity.class);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				
				startActivity(activityIntent);
			}
			
	    	setResult(RESULT_OK);
			finish();
		}
	}
}
