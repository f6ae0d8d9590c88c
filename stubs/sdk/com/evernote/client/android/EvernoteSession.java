// Stand-in for the Evernote Android SDK's EvernoteSession, which no registry serves. Sign-in is
// plain: authenticate starts the sign-in page (EvernoteOAuthActivity) for request code 14390, and
// the page, when it answers RESULT_OK, stores a generated token for a new user id.
// The Thrift clients talk to the system property "hyperion.evernote.base" (see ClientFactory).
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {

	private static final String kPrefs = "evernote_stub";
	private static final String kAuthToken = "authToken";
	public static final int REQUEST_CODE_OAUTH = 14390;

	private static EvernoteSession _instance;

	private Context _context;
	private final EvernoteService _service;

	public enum EvernoteService {
		SANDBOX("https://sandbox.evernote.com"),
		PRODUCTION("https://www.evernote.com");

		final String _host;

		EvernoteService(String aHost) {
			_host = aHost;
		}
	}

	private EvernoteSession(EvernoteService aService) {
		_service = aService;
	}

	/**
	 * One session per process; later calls return it whatever their key and service, but it takes
	 * their context, so a new Application (as each Robolectric test has) reads its own preferences.
	 */
	public static synchronized EvernoteSession getInstance(Context aContext, String aConsumerKey,
			String aConsumerSecret, EvernoteService aService) {
		if (_instance == null) {
			_instance = new EvernoteSession(aService);
		}
		Context app = aContext.getApplicationContext();
		_instance._context = app != null ? app : aContext;
		return _instance;
	}

	private SharedPreferences prefs() {
		return _context.getSharedPreferences(kPrefs, Context.MODE_PRIVATE);
	}

	public void authenticate(Context aContext) {
		((Activity)aContext).startActivityForResult(
			new Intent(aContext, EvernoteOAuthActivity.class), REQUEST_CODE_OAUTH);
	}

	void signedIn() {
		String token = "S=s1:U=" + Long.toHexString(System.nanoTime() & 0x7fffffffL) + ":P=stub";
		prefs().edit().putString(kAuthToken, token).commit();
	}

	public boolean isLoggedIn() {
		return getAuthToken() != null;
	}

	public String getAuthToken() {
		return prefs().getString(kAuthToken, null);
	}

	public void logOut(Context aContext) throws InvalidAuthenticationException {
		if (!isLoggedIn()) {
			throw new InvalidAuthenticationException("already logged out");
		}
		prefs().edit().remove(kAuthToken).commit();
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(System.getProperty("hyperion.evernote.base", _service._host), getAuthToken());
	}
}
