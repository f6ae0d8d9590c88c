// Stand-in for Play services' GooglePlayServicesAvailabilityException, which no registry serves:
// a token request that failed because the services are missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private static final long serialVersionUID = 1L;

	private final int _connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int aConnectionStatusCode, String aMessage, Intent aIntent) {
		super(aMessage, aIntent);
		_connectionStatusCode = aConnectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return _connectionStatusCode;
	}
}
