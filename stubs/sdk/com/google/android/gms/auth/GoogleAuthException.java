// Stand-in for Play services' GoogleAuthException, which no registry serves: a failed token
// request. google-api-client-android wraps it in GoogleAuthIOException.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String aMessage) {
		super(aMessage);
	}
}
