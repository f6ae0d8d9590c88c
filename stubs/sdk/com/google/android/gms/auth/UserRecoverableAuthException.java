// Stand-in for Play services' UserRecoverableAuthException, which no registry serves: a token
// request the user can fix through the activity its intent starts.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private static final long serialVersionUID = 1L;

	private final Intent _intent;

	public UserRecoverableAuthException(String aMessage, Intent aIntent) {
		super(aMessage);
		_intent = aIntent;
	}

	public Intent getIntent() {
		return _intent == null ? null : new Intent(_intent);
	}
}
