// Stand-in for the Evernote Android SDK's sign-in page, which no registry serves. Sign-in is plain:
// the page signs the session in at once and answers RESULT_OK, as the SDK's page does once the
// user has signed in. A page left without signing in answers RESULT_CANCELED and signs nothing in.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvernoteSession.getInstance(this, null, null, null).signedIn();
		setResult(RESULT_OK);
		finish();
	}
}
