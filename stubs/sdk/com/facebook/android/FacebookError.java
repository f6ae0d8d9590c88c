// Stand-in for the old Facebook Android SDK's FacebookError, which no registry serves: the error a
// Graph reply reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String aMessage) {
		super(aMessage);
	}
}
