/*
 * Sends HTTP requests to a fixed base URL and turns every response or transport failure into an
 * XMLResponse through a supplied creator, and tracks network reachability for the whole process.
 * The static side keeps the context, connectivity service and user agent set by initialize; start
 * registers a receiver for connectivity broadcasts, and each broadcast refreshes the reachability
 * flag and then calls state listeners such as execution queues. Instance helpers build a GET or
 * POST with headers and pass it to sendSynchronousRequest, which sends requests one at a time
 * across all instances and keeps a per-instance count of requests in flight. initialize must run
 * before start, which uses the stored context.
 */
package com.pelvonia.hyperion.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.pelvonia.hyperion.activity.TwitcalMain;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPRequester {

	private static final String TAG = "SnapCal.HTTPRequester";
	
	/**
	 * Written by reachabilityChanged and read by queues on other threads through networkEnabled.
	 */
	private static boolean _networkEnabled;
	private static ConnectivityManager _connectivity;
	private static Context _context;
    private static String _userAgent;

	public static void initialize(Context context) {
		_context = context;
		_connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Built once from the app version and the device's build fields, then sent on every
		// request.
		_userAgent = "Pelvonia SnapCal "+TwitcalMain.getVersion()+"/Android "+Build.VERSION.RELEASE+"/"+Build.MANUFACTURER+" "+Build.MODEL;
	}

	public static void start() {
		// The current state is read right away, because otherwise the flag stays false until the
		// first broadcast; no listener is called here.
		_context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		reachabilityChanged();
	}

	public static void stop() {
		// unregisterReceiver throws if the receiver is not registered
		try {
			_context.unregisterReceiver(_connectivityReceiver);
		} catch (Exception e) {
			Log.w(TAG, "fail to unregister ConnectivityReceiver", e);
		}
	}

	private static List<StateChangeListener> _changeListeners = new ArrayList<StateChangeListener>();

	/**
	 * The contains check keeps a single entry when the same listener is added twice.
	 */
	public static void addStateChangeListener(StateChangeListener changeListener) {
		if (!_changeListeners.contains(changeListener)) {
			_changeListeners.add(changeListener);
		}
	}

	public static void removeStateChangeListener(StateChangeListener changeListener) {
		_changeListeners.remove(changeListener);
	}

	private static void fireReachabilityChanged(ReachabilityChangeEvent event) {
		for (StateChangeListener changeListener:_changeListeners) {
			changeListener.reachabilityChanged(event);
		}
	}

	private static BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reachabilityChanged();
			fireReachabilityChanged(new ReachabilityChangeEvent(_context));
		}
	};

	public static void reachabilityChanged() {
		NetworkInfo info = _connectivity.getActiveNetworkInfo();
		// A missing active network, which getActiveNetworkInfo reports as null, counts as offline;
		// otherwise the network must be both available and connected.
		_networkEnabled = (info != null) && info.isAvailable() && info.isConnected();
	}

	public static boolean networkEnabled() { return _networkEnabled; }

	// Instance

	private String _serverHost;
	private String _serverBase;
	private XMLResponse.Creator _responseCreator;
	private HttpClient _httpClient;
	private int _connectionCount;

	HTTPRequester(String serverHost, String serverBase, XMLResponse.Creator responseCreator) {
		_serverHost = serverHost;
		_serverBase = serverBase;
		_responseCreator = responseCreator;
	}

	XMLResponse getWithPath(String path) {
		// The path is appended by plain string concatenation, with no separator added.
		HttpGet get = new HttpGet(_serverBase+path);
		get.addHeader("Cache-Control", "no-cache");
		get.addHeader("User-Agent", _userAgent);

		return sendSynchronousRequest(get);
	}

	XMLResponse postUrlEncodedWithPath(String path, List<NameValuePair> postData) { 
		HttpPost post = new HttpPost(_serverBase+path);
		// Only this helper sets the Host header explicitly; the language header carries just the
		// language code, such as "en".
		post.addHeader("Host", _serverHost);
		post.addHeader("Cache-Control", "no-cache");
		post.addHeader("User-Agent", _userAgent);
		post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		post.addHeader("Accept-Language", Locale.getDefault().getLanguage());
		try {
			// UTF-8 is a charset every Java platform must support, so this catch does not run in
			// practice.
			post.setEntity(new UrlEncodedFormEntity(postData, "utf-8"));
		} catch (UnsupportedEncodingException ex) {}

		return sendSynchronousRequest(post);
	}

	XMLResponse postFormDataWithPath(String path,  MultipartEntity mpEntity) {
		HttpPost post = new HttpPost(_serverBase+path);
		post.addHeader("Cache-Control", "no-cache");
		post.addHeader("User-Agent", _userAgent);
		// The multipart entity supplies its own content type and boundary.
		post.setEntity(mpEntity);

		return sendSynchronousRequest(post);
	}

	private static final char[] MULTIPART_CHARS =
			"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	String generateMultipartBoundary() {
		StringBuilder builder = new StringBuilder();
		// The quotes are part of the returned string, so a 30-character body gives a 32-character
		// result; each character is drawn from the 64 symbols above.
		builder.append('"');
		Random rand = new Random();
		int count = rand.nextInt(11) + 30; // a random size from 30 to 40
		for (int i = 0; i < count; i++) {
			builder.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
		}
		builder.append('"');
		return builder.toString();
	}

	/**
	 * Package-visible, so other classes in this package can hold the same lock.
	 */
	static final Object httpMutex = new Object();

	/**
	 * The count goes up before the request and comes down after execute returns or fails. The
	 * comment below describes how httpMutex serializes requests across all requesters.
	 */
	private XMLResponse sendSynchronousRequest(HttpUriRequest request) {

		incrementConnectionCount();
		HttpResponse response;
		try {
			// requests are sent one at a time across all requesters
			synchronized (httpMutex) {
				// getClient runs inside the lock, so lazy creation of the client is serialized
				// too.
				response = getClient().execute(request);
			}
			decrementConnectionCount();
			// The creator runs after the lock is released.
			return _responseCreator.create(response);
		} catch (ClientProtocolException ex) {
			decrementConnectionCount();
			return _responseCreator.create(ex);
		} catch (IOException ex) {
			decrementConnectionCount();
			return _responseCreator.create(ex);
		}
	}

	private int incrementConnectionCount() {
		synchronized(this) {
			_connectionCount++;
			return _connectionCount;
		}
	}

	private int decrementConnectionCount() {
		synchronized(this) {
			_connectionCount--;
			// Clamped so that an extra decrement leaves the count at zero instead of going
			// negative.
			if (_connectionCount <= 0) _connectionCount = 0;
			return _connectionCount;
		}
	}

	/**
	 * One client per instance, created on first use and reused afterwards, so cookies are kept
	 * across that instance's requests; connect and socket timeouts are both 10000 ms.
	 */
	private HttpClient getClient() {
		if (_httpClient == null) {
			_httpClient = new DefaultHttpClient();
			_httpClient.getParams().setParameter("http.connection.timeout", 10000);
			_httpClient.getParams().setParameter("http.socket.timeout", 10000);
			HttpClientParams.setCookiePolicy(_httpClient.getParams(), "compatibility");
		}

		return _httpClient;
	}

	public static class ReachabilityChangeEvent extends EventObject {
		public ReachabilityChangeEvent(Context context) {
			super(context);
		}
	}

	public interface StateChangeListener extends EventListener {
		public void reachabilityChanged(ReachabilityChangeEvent event);
	}
}
