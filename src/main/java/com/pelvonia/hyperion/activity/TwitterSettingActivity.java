/*
 * Shows whether a Twitter account is signed in and lets the user sign out, start a sign-in, or ask
 * for all user icons to be refreshed. onCreate binds the shared TwitterServer and two views, then
 * updateButtonText picks the text and button label from isSignedIn. doSignInOut and doRefresh each
 * build a confirmation dialog from a four-button layout and keep only its first and fourth
 * buttons. Sign-in hands a URL to TwitterSignInActivity under request code 20, and
 * onActivityResult finishes with RESULT_OK only when that request returns RESULT_OK.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.Dialog;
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

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.TwitterServer;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterSettingActivity extends Activity
{
	private static final String TAG = "SnapCal.TwitterAccount";

	/**
	 * Shared server from TwitterServer.defaultServer(); its sign-in state drives both the labels
	 * and which branch doSignInOut takes.
	 */
	private TwitterServer _ts;
	private TextView _text;
	private Button _button;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_setting);
		_ts = TwitterServer.defaultServer();
		_text = (TextView) findViewById(R.id.TwitterSettingText);
		_button = (Button) findViewById(R.id.TwitterSettingButton);
		// Must run after both views are bound, since it writes to them; it runs again after
		// sign-out so the labels follow the new state.
		updateButtonText();
	}

	private void updateButtonText()
	{
		if (_ts.isSignedIn()) {
			Resources res = getResources();
			_text.setText(res.getString(R.string.TwitterAccount) + ": " + _ts.screenName());
			_button.setText(R.string.SignOut);
		}
		else {
			_text.setText(R.string.YouneedtosigninonTwitterWebSitetoenableTwitterAccount_);
			_button.setText(R.string.SignIn);			
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always reports RESULT_CANCELED, so the caller sees RESULT_OK only after a completed
		// sign-in passes through onActivityResult.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Signed in, it asks for confirmation before signing out; otherwise it starts the web sign-in
	 * flow.
	 */
	public void doSignInOut(View v)
	{
		if (_ts.isSignedIn()) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.vertical_buttons);
			TextView t = (TextView)dialog.findViewById(R.id.VerticalButtonsText);
			t.setText(R.string.AreyousuretoremoveAccountSetting_);
			Button bacct = (Button) dialog.findViewById(R.id.VerticalButton1);
			Button bcal = (Button) dialog.findViewById(R.id.VerticalButton2);
			Button bpic = (Button) dialog.findViewById(R.id.VerticalButton3);
			Button bcan = (Button) dialog.findViewById(R.id.VerticalButton4);
			
			bacct.setText(R.string.SignOut);
			bacct.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// After signing out, the new server state is written to the same
					// "Twitcal.preference" file the sign-in screen saves to, and commit writes it
					// synchronously.
					dialog.dismiss();
					_ts.signOut();
					updateButtonText();
					SharedPreferences sp = getSharedPreferences("Twitcal.preference", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					TwitterServer.savePreferences(editor);
					editor.commit();
				}
			});
			
			// Only the first and the cancel button are used
			ViewGroup v2 = (ViewGroup)bcal.getParent();
			v2.removeView(bcal);
			v2 = (ViewGroup)bpic.getParent();
			v2.removeView(bpic);
			
			bcan.setText(R.string.Cancel);
			bcan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			// The back key cancels the dialog just as the cancel button does.
			dialog.setCancelable(true);
			dialog.show();
		}
		else {
			try {
	            // The sign-in URL redirects to CALLBACK_URL, which TwitterSignInActivity watches
	            // for; getting it may throw any of the four OAuth exceptions below.
	            String url = _ts.urlForSignIn(TwitterSignInActivity.CALLBACK_URL);
	            Intent intent = new Intent(this, TwitterSignInActivity.class);
	            intent.putExtra("com.pelvonia.hyperion.url", url);
	            // Request code 20 is the one matched in onActivityResult.
	            startActivityForResult(intent, 20);
			}
			catch (OAuthMessageSignerException e) {
				// Each failure is only logged, so no screen opens and the labels stay as they
				// were.
				Log.e(TAG, "sign in error", e);
			}
			catch (OAuthNotAuthorizedException e) {
				Log.e(TAG, "sign in error", e);
			}
			catch (OAuthExpectationFailedException e) {
				Log.e(TAG, "sign in error", e);
			}
			catch (OAuthCommunicationException e) {
				Log.e(TAG, "sign in error", e);
			}				
		}
	}

	/**
	 * Uses the same trimmed dialog as the sign-out confirmation; confirming refreshes user images
	 * and closes this screen without setting a result.
	 */
	public void doRefresh(View v)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.vertical_buttons);
		TextView t = (TextView)dialog.findViewById(R.id.VerticalButtonsText);
		t.setText(R.string.AreyousuretorefreshallofTwitterUserIcons_);
		Button bacct = (Button) dialog.findViewById(R.id.VerticalButton1);
		Button bcal = (Button) dialog.findViewById(R.id.VerticalButton2);
		Button bpic = (Button) dialog.findViewById(R.id.VerticalButton3);
		Button bcan = (Button) dialog.findViewById(R.id.VerticalButton4);
		
		bacct.setText(R.string.RefreshAllImages);
		bacct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				_ts.refreshUserImages();
				finish();
			}
		});
		
		ViewGroup v2 = (ViewGroup)bcal.getParent();
		v2.removeView(bcal);
		v2 = (ViewGroup)bpic.getParent();
		v2.removeView(bpic);
		
		bcan.setText(R.string.Cancel);
		bcan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other outcome, such as a cancelled sign-in, leaves this screen open with its labels
		// unchanged.
		if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
