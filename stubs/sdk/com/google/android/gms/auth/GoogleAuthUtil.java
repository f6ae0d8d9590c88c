// Stand-in for Play services' GoogleAuthUtil, which no registry serves; google-api-client-android's
// GoogleAccountCredential calls getToken and clearToken. Sign-in is plain: the token is made from
// the account name and the scope, and clearing it does nothing.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context aContext, String aAccountName, String aScope)
			throws IOException, GoogleAuthException {
		return "stub-token-" + aAccountName + "-" + Integer.toHexString(aScope.hashCode());
	}

	public static String getToken(Context aContext, Account aAccount, String aScope)
			throws IOException, GoogleAuthException {
		return getToken(aContext, aAccount.name, aScope);
	}

	public static void clearToken(Context aContext, String aToken)
			throws GoogleAuthException, IOException {
	}
}
