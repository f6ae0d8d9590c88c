// Stand-in for Play services' ConnectionResult, which no registry serves: only the status code for
// services that are present.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
