package com.pelvonia.hyperion.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterServer {

	private static TwitterServer _server;

	public static TwitterServer defaultServer() {
		return _server;
	}

	public static void initialize(Context aContext, SharedPreferences aPreferences) {
		if (_server == null)
			_server = new TwitterServer();
	}

	public static void savePreferences(SharedPreferences.Editor aEditor) {
	}

	private TwitterServer() {
	}

	public String screenName() {
		return null;
	}

	public String token() {
		return null;
	}

	public String tokenSecret() {
		return null;
	}

	public boolean isSignedIn() {
		return false;
	}

	public void signOut() {
	}

	public String urlForSignIn(String aCallbackUrl) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		return null;
	}

	public void signInCallback(Uri aUri) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException {
	}

	public void refreshUserImages() {
	}

	public String twitterName(String aAddress) {
		return null;
	}

	public Drawable imageForTwitterName(String aTwitterName) {
		return null;
	}
}
