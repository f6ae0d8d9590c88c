/*
 * Hosts the Twitter sign-in page in a WebView and completes OAuth when the callback redirect
 * arrives. onCreate needs the shared TwitterServer and the URL extra, finishing at once if either
 * is missing. The redirect comes through onNewIntent, which passes the URI to signInCallback, then
 * saves server state and returns RESULT_OK, or alerts and returns RESULT_CANCELED on an OAuth
 * error.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.util.DialogUtil;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterSignInActivity extends Activity
{
	private static final String TAG = "SnapCal.TwitterSignIn";
	/**
	 * onNewIntent ignores any URI not starting with this prefix.
	 */
	public static final String CALLBACK_URL = "snapcal://twitterSetting";
	
	private WebView _webView;
	private TwitterServer _ts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.twitter_signin);
		_ts = TwitterServer.defaultServer();
		if (_ts == null) {
			finish();
			return;
		}

		Intent intent = getIntent();
		String url = intent.getStringExtra("com.pelvonia.hyperion.url");
		if (url == null) {
			finish();
			return;
		}

		LinearLayout v = (LinearLayout) findViewById(R.id.TwitterSignInLayout);
		// The WebView is built in code and added to fill the layout's container.
		_webView = new WebView(this);
		v.addView(_webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.loadUrl(url);
	}

	// Receives the OAuth callback redirect
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (_ts == null) {
			finish();
			return;
		}
		Uri uri = intent.getData();
		// Null data or any other URI leaves the page open and unchanged.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) return;

		getCurrentFocus();

		// All four OAuth exceptions land in one variable so a single failure path handles them.
		Exception ex = null;
		try {
			_ts.signInCallback(uri);
		}
		catch (OAuthMessageSignerException e) {
			ex = e;
		}
		catch (OAuthNotAuthorizedException e) {
			ex = e;
		}
		catch (OAuthExpectationFailedException e) {
			ex = e;
		}
		catch (OAuthCommunicationException e) {
			ex = e;
		}

		if (ex != null) {
			Log.e(TAG, "sign in error", ex);
			DialogUtil.showAlertDialog(this, R.string.Failtosignin, ex.getLocalizedMessage());
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		Toast.makeText(this, R.string.Signincompleted, Toast.LENGTH_SHORT).show();
		// Same preference file as sign-out in TwitterSettingActivity, so both persist server state
		// to one place.
		SharedPreferences sp = getSharedPreferences("Twitcal.preference", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		TwitterServer.savePreferences(editor);
		editor.commit();
		setResult(Activity.RESULT_OK);
		finish();
	}
}
