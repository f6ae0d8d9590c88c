// Stand-in for the Evernote Android SDK's InvalidAuthenticationException, which no registry
// serves: EvernoteSession.logOut throws it when no one is logged in.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAuthenticationException(String aMessage) {
		super(aMessage);
	}
}
