// Stands in for the store's billing service, which the app binds with the action
// com.android.vending.billing.MarketBillingService.BIND. Plain and unpaid: billing is supported,
// nothing is owned, and the buyer leaves the buy page without paying. It answers each request
// bundle and sends the broadcasts the store sends; purchase data is signed with its digest.
package com.pelvonia.hyperion.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StoreBilling extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final Context _context;
	private final List<JSONObject> _orders = new ArrayList<JSONObject>();
	private long _lastRequestId;

	public StoreBilling(Context aContext) {
		_context = aContext;
	}

	/** Whether the buyer pays for aItemId on the buy page. */
	protected boolean pays(String aItemId) {
		// Fixed to false, whereas in the store the buyer decides; so every REQUEST_PURCHASE here
		// broadcasts RESULT_USER_CANCELED and records no order, unless a subclass overrides this.
		return false;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle aRequest) {
		String method = aRequest.getString("BILLING_REQUEST");
		long requestId = ++_lastRequestId;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				String item = aRequest.getString("ITEM_ID");
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(_context, (int) requestId,
					new Intent("com.android.vending.billing.BUY").putExtra("ITEM_ID", item), PendingIntent.FLAG_IMMUTABLE));
				boolean paid = pays(item);
				_context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
					.putExtra("response_code", paid ? RESULT_OK : RESULT_USER_CANCELED));
				if (paid) {
					JSONObject order = new JSONObject().put("notificationId", "n" + requestId)
						.put("orderId", "o" + requestId).put("packageName", aRequest.getString("PACKAGE_NAME"))
						.put("productId", item).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.putOpt("developerPayload", aRequest.getString("DEVELOPER_PAYLOAD"));
					_orders.add(order);
					_context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n" + requestId));
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
				List<String> ids = aRequest.containsKey("NOTIFY_IDS") ? List.of(aRequest.getStringArray("NOTIFY_IDS")) : null;
				JSONArray orders = new JSONArray();
				for (JSONObject order : _orders) {
					if (ids == null || ids.contains(order.getString("notificationId"))) {
						orders.put(order);
					}
				}
				_context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
					.putExtra("response_code", RESULT_OK));
				if (orders.length() > 0) {
					String data = new JSONObject().put("nonce", aRequest.getLong("NONCE")).put("orders", orders).toString();
					_context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", data).putExtra("inapp_signature", digest(data)));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return response;
	}

	public static String digest(String aData) {
		try {
			// The store signs purchase data with an RSA key that the app checks against its public
			// key; this stub sends only a Base64 SHA-256 hash of the data as the signature.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(aData.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
