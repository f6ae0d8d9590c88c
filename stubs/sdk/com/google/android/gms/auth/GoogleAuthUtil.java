// Stand-in for Play services' GoogleAuthUtil, which no registry serves; google-api-client-android's
// GoogleAccountCredential calls getToken and clearToken. Sign-in is plain: the token is made from
// the account name and the scope, and clearing it does nothing. An account whose access was
// revoked gets UserRecoverableAuthException, as Play services asks for consent, until it is
// granted again.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleAuthUtil {

	private static final Set<String> _revoked = Collections.synchronizedSet(new HashSet<String>());

	private GoogleAuthUtil() {
	}

	public static void revokeAccess(String aAccountName) {
		_revoked.add(aAccountName);
	}

	public static void grantAccess(String aAccountName) {
		_revoked.remove(aAccountName);
	}

	public static String getToken(Context aContext, String aAccountName, String aScope)
			throws IOException, GoogleAuthException {
		return getToken(aContext, new Account(aAccountName, "com.google"), aScope);
	}

	public static String getToken(Context aContext, Account aAccount, String aScope)
			throws IOException, GoogleAuthException {
		if (_revoked.contains(aAccount.name)) {
			throw new UserRecoverableAuthException("NeedPermission",
				new Intent("com.google.android.gms.auth.GRANT_CREDENTIALS").putExtra("authAccount", aAccount.name));
		}
		return "stub-token-" + aAccount.name + "-" + Integer.toHexString(aScope.hashCode());
	}

	public static void clearToken(Context aContext, String aToken)
			throws GoogleAuthException, IOException {
	}
}
