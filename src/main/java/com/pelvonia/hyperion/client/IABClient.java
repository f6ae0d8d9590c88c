/*
 * Talks to a billing verification server over HTTP through one shared requester that initialize()
 * builds, and reads each reply as an XML response whose "status", "nonce" and "message" entries
 * decide the outcome. askAlive and generateNonce throw IABServerException when a reply is not a
 * success, while removeNonce only logs and returns a boolean. verifyPurchase sends the signed data
 * and signature to the server for checking, then parses the JSON "orders" array into
 * VerifiedPurchase records. initialize() must run before any request method, because each of them
 * dereferences the shared requester.
 */
package com.pelvonia.hyperion.client;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvonia.hyperion.iab.IABConsts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABClient {
	private static final String TAG = "SnapCal.IABClient";
	
	private static final String SERVER_HOST = "billing.example";
	/**
	 * The "hyperion.billing" system property overrides the base URL; without it the built-in
	 * default is used.
	 */
	private static final String SERVER_BASE = System.getProperty("hyperion.billing", "https://billing.example/");
	private static final String PATH_VERIFY = "iab.php";
	private static final String PATH_ASK_ALIVE = "iab.php?ask=alive";
	private static final String PATH_GET_NONCE = "iab.php?generate=nonce";
	/**
	 * The nonce is appended as decimal text, so nonce 42 requests "iab.php?remove=42".
	 */
	private static final String PATH_REMOVE_NONCE = "iab.php?remove=";

	/**
	 * Reads the fields this client needs from a parsed server reply; the requester's creator makes
	 * every reply an instance of this class.
	 */
	private static class Response extends XMLResponse {
		Response(Exception e) {
			super(e);
		}
		
		Response(HttpResponse httpResponse) throws IOException {
			super(httpResponse);
		}
		
		@Override
		public boolean success() {
			if (error != null) {
				return false;
			} else if (dict != null) {
				if (statusCode() != 200) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		public int statusCode() {
			// The content of the "status" element is trimmed before parsing, so " 200 " gives 200;
			// a missing, non-string or non-numeric status gives 0, which success() treats as a
			// failure.
			int statusCode = 0;
			Object status = valueForKeyPath("status", "content");
			if (status instanceof String) {
				try {
					statusCode = Integer.parseInt(((String) status).trim());
				} catch (NumberFormatException nfe) {
					;
				}
			}
			return statusCode;
		}
		
		long nonce() {
			// Parsed the same way as the status, so 0 is returned when the nonce is absent or not
			// a number.
			long nonce = 0;
			Object str = valueForKeyPath("nonce", "content");
			if (str instanceof String) {
				try {
					nonce = Long.parseLong(((String) str).trim());
				} catch (NumberFormatException nfe) {
					;
				}
			}
			return nonce;
		}
		
		String message() {
			Object o = valueForKeyPath("message", "content");
			// An empty string is returned instead of null, so the result can go straight into log
			// messages.
			if (!(o instanceof String)) {
				o = "";
			}
			return (String) o;
		}
	}
	
	/**
	 * Null until initialize() runs; initialized() reports this.
	 */
	private static HTTPRequester _requester;
	
	public static void initialize() {
		// Because this creator only builds Response objects, the request methods below can cast
		// whatever the requester returns to Response.
		_requester = new HTTPRequester(SERVER_HOST, SERVER_BASE, new XMLResponse.Creator() {
			@Override
			public XMLResponse create(Exception e) {
				return new Response(e);
			}

			@Override
			public XMLResponse create(HttpResponse httpResponse) throws IOException {
				return new Response(httpResponse);
			}
		});
	}
	
	public static boolean initialized() {
		return _requester != null;
	}
	
	public static void askAlive() throws RemoteException {
		Response rsp = (Response) _requester.getWithPath(PATH_ASK_ALIVE);
		
		if (!rsp.success()) {
			if (rsp.error() != null) {
				Log.e(TAG, "amctrl server error:" + rsp.error());
			}
			// This is thrown even when nothing was logged, for example when the reply parsed but
			// its status was not 200.
			throw new IABServerException();
		}
	}

	public static long generateNonce() throws RemoteException {
		Response rsp = (Response) _requester.getWithPath(PATH_GET_NONCE);
		
		if (!rsp.success()) {
			if (rsp.error() != null) {
				Log.e(TAG, "amctrl server error:" + rsp.error());
			}
			throw new IABServerException();
		}
		// This can be 0 if the server replied with status 200 but no usable nonce.
		return rsp.nonce();
	}
	
	public static boolean removeNonce(long nonce) {
		Response rsp = (Response) _requester.getWithPath(PATH_REMOVE_NONCE + nonce);
		
		if (rsp.error() != null) {
			Log.e(TAG, "amctrl server error:" + rsp.error());
		}
		// Failures are only logged here, and the caller decides what a false result means.
		return rsp.success();
	}
	
	/**
	 * Holds the fields of one order; notificationId and developerPayload may be null, and orderId
	 * falls back to "".
	 */
	public static class VerifiedPurchase {
		public IABConsts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		
		public VerifiedPurchase(IABConsts.PurchaseState purchaseState, String notificationId,
				String productId, String orderId,
				long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}
	
	/**
	 * Extends RemoteException so that server failures pass through methods that already declare
	 * RemoteException.
	 */
	public static class IABServerException extends RemoteException {
		
	}
	
	/**
	 * Returns null on any failure and a possibly empty list on success; a null or empty signature
	 * skips the server check, so verified stays false.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			Log.e(TAG, "data is null");
			return null;
		}
		boolean verified = false;
		if (!TextUtils.isEmpty(signature)) {
			List<NameValuePair> dict = new ArrayList<NameValuePair>();
			dict.add(new BasicNameValuePair("signedData", signedData));
			dict.add(new BasicNameValuePair("signature", signature));
			
			Response rsp = (Response) _requester.postUrlEncodedWithPath(PATH_VERIFY, dict);
			// One rejected signature discards every order in the batch.
			if (!rsp.success()) {
				Log.w(TAG, "signature does not match data, " + rsp.message());
				return null;
			}
			verified = true;
		}
		
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        try {
            // Malformed JSON gives null, while a missing "orders" array leaves numTransactions at
            // 0 and gives an empty list.
            JSONObject jObject = new JSONObject(signedData);
            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }
        } catch (JSONException e) {
            return null;
        }
        
        ArrayList<VerifiedPurchase> purchases = null;
        purchases = new ArrayList<VerifiedPurchase>();
        for (int i = 0; i < numTransactions; i++) {
            try {
                JSONObject jElement = jTransactionsArray.getJSONObject(i);
                // getInt, getString and getLong throw when their field is missing, and the catch
                // below then returns null for the whole batch.
                int response = jElement.getInt("purchaseState");
                IABConsts.PurchaseState purchaseState = IABConsts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement
                        .optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);
                
                // If the purchase state is PURCHASED, then we require a
                // server-verified signature.
                if (purchaseState == IABConsts.PurchaseState.PURCHASED && !verified) {
                    continue;
                }
                purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload));
            } catch (JSONException e) {
                Log.e(TAG, "JSON exception: ", e);
                return null;
            }
        }
        // The list is empty when there are no orders or when every order was a PURCHASED one
        // skipped for lack of a verified signature.
        return purchases;
	}
}
