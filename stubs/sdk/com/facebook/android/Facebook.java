// Stand-in for the old Facebook Android SDK's Facebook class, which no registry serves. Sign-in is
// plain: authorize hands the listener a token made from the app id and the time. Graph requests go
// over HTTP to the base URL in the system property "hyperion.facebook.graph".
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	private static final String kToken = "access_token";
	private static final String kExpires = "expires_in";

	private static final long kExpiresIn = 60L * 24 * 60 * 60;

	private final String _appId;
	private String _accessToken;
	private long _accessExpires;

	public interface DialogListener {
		void onComplete(Bundle aValues);
		void onFacebookError(FacebookError aError);
		void onError(DialogError aError);
		void onCancel();
	}

	public Facebook(String aAppId) {
		_appId = aAppId;
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String aToken) {
		_accessToken = aToken;
	}

	public long getAccessExpires() {
		return _accessExpires;
	}

	public void setAccessExpires(long aTime) {
		_accessExpires = aTime;
	}

	/** Completes at once, as if the login dialog had returned a token. */
	public void authorize(Activity aActivity, String[] aPermissions, DialogListener aListener) {
		long now = System.currentTimeMillis();
		_accessToken = "stub-" + _appId + "-" + Long.toHexString(now);
		_accessExpires = now + kExpiresIn * 1000;
		Bundle values = new Bundle();
		values.putString(kToken, _accessToken);
		values.putString(kExpires, Long.toString(kExpiresIn));
		aListener.onComplete(values);
	}

	public void authorizeCallback(int aRequestCode, int aResultCode, Intent aData) {
	}

	public String request(String aGraphPath) throws IOException {
		return request(aGraphPath, new Bundle(), "GET");
	}

	public String request(String aGraphPath, Bundle aParams) throws IOException {
		return request(aGraphPath, aParams, "GET");
	}

	/** GET and DELETE send the parameters in the query, POST sends them as a form. */
	public String request(String aGraphPath, Bundle aParams, String aHttpMethod) throws IOException {
		StringBuilder query = new StringBuilder("format=json");
		if (_accessToken != null) {
			appendParam(query, kToken, _accessToken);
		}
		for (String key : aParams.keySet()) {
			String value = aParams.getString(key);
			if (value != null) {
				appendParam(query, key, value);
			}
		}
		boolean post = "POST".equals(aHttpMethod);
		String base = System.getProperty("hyperion.facebook.graph", "https://graph.facebook.com/");
		URL url = new URL(base + aGraphPath + (post ? "" : "?" + query));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(aHttpMethod);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// Error replies carry a JSON body too, which Util.parseJson turns into a FacebookError.
			InputStream in = connection.getResponseCode() >= 400
					? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	public String logout(Context aContext) throws IOException {
		_accessToken = null;
		_accessExpires = 0;
		return "true";
	}

	private static void appendParam(StringBuilder aQuery, String aKey, String aValue) throws IOException {
		aQuery.append('&').append(URLEncoder.encode(aKey, "UTF-8"))
				.append('=').append(URLEncoder.encode(aValue, "UTF-8"));
	}
}
