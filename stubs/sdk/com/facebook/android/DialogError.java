// Stand-in for the old Facebook Android SDK's DialogError, which no registry serves: a failure of
// the login dialog. The plain stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String aMessage) {
		super(aMessage);
	}
}
