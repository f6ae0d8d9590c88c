/*
 * Each app action given to onStartCommand becomes a Request subclass, and runRequest either runs
 * it on a RequestTask, queues it until onServiceConnected, or fails it with
 * RESULT_BILLING_UNAVAILABLE. execute files any returned request id in _sentRequests, where the
 * receiver later finds it for the RESPONSE_CODE broadcast. A notify broadcast leads to
 * GetPurchaseInformation, whose answer comes back as PURCHASE_STATE_CHANGED and runs
 * VerifyPurchases, which ends with CONFIRM_NOTIFICATIONS. The binder, binding and both request
 * collections are static, so every instance shares them.
 */
package com.pelvonia.hyperion.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.pelvonia.hyperion.client.IABClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries IABManager's requests to the store's billing service. A request waits until the store
 * is bound and then runs off the main thread, one at a time, since the billing check server is
 * asked on the way. The store answers each request at once and later through broadcasts, which
 * this service receives while it runs; purchases it reports are verified by the check server
 * before IABManager hears of them.
 */
public class IABService extends Service implements ServiceConnection {
	private static final String TAG = "SnapCal.IABService";
	private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Non-null only while connected; runRequest uses it to decide between running now and waiting.
	 */
	private static IMarketBillingService _market;
	/**
	 * The instance whose bindService succeeded, kept so that unbindService is called on that same
	 * context.
	 */
	private static IABService _bound;
	/**
	 * Only touched from the main thread, by runRequest and onServiceConnected, so a plain list is
	 * used.
	 */
	private static LinkedList<Request> _pendingRequests = new LinkedList<Request>();
	/**
	 * Concurrent because background tasks add to it while the receiver removes from it on the main
	 * thread.
	 */
	private static Map<Long, Request> _sentRequests = new ConcurrentHashMap<Long, Request>();

	private final BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if (ACTION_RESPONSE_CODE.equals(action)) {
				// Removing the entry means each request hears at most one response code; an
				// unknown or missing id (read as -1) finds nothing and is dropped.
				Request request = _sentRequests.remove(aIntent.getLongExtra("request_id", -1));
				if (request != null) {
					// A broadcast without a code is read as RESULT_ERROR.
					request.responseCodeReceived(IABConsts.ResponseCode.valueOf(
							aIntent.getIntExtra("response_code", IABConsts.ResponseCode.RESULT_ERROR.ordinal())));
				}
			} else if (ACTION_NOTIFY.equals(action)) {
				new GetPurchaseInformation(aIntent.getStringExtra("notification_id")).runRequest();
			} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				new VerifyPurchases(aIntent.getStringExtra("inapp_signed_data"),
						aIntent.getStringExtra("inapp_signature")).runRequest();
			}
		}
	};

	/**
	 * A request to the store. run returns the store's request id, whose response code comes back
	 * later by broadcast, or -1 when no such answer is awaited.
	 */
	abstract class Request {
		/**
		 * A bound but not yet connected service still gets the request queued rather than starting
		 * a second bind.
		 */
		void runRequest() {
			if (_market != null) {
				new RequestTask().execute(this);
			} else if (_bound != null || bindToMarket()) {
				_pendingRequests.add(this);
			} else {
				responseCodeReceived(IABConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			}
		}

		/**
		 * Runs on a background thread, inside RequestTask.
		 */
		void execute() {
			try {
				long requestId = run();
				if (requestId >= 0) {
					// Filed only after run returns, so the response broadcast can be routed back
					// to this request.
					_sentRequests.put(requestId, this);
				}
			} catch (IABClient.IABServerException e) {
				responseCodeReceived(IABConsts.ResponseCode.RESULT_IAB_SERVER_EXCEPTION);
			} catch (RemoteException e) {
				Log.w(TAG, "billing service failed", e);
				// Clearing the binder stops later requests from running against the failed one.
				_market = null;
				responseCodeReceived(IABConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}

		abstract long run() throws RemoteException;

		/**
		 * Empty by default, so subclasses that do not override it ignore their response codes.
		 */
		void responseCodeReceived(IABConsts.ResponseCode aResponseCode) {
		}

		/**
		 * Every store request carries these three entries; subclasses add their own.
		 */
		Bundle makeRequestBundle(String aMethod) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", aMethod);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}
	}

	private static class RequestTask extends AsyncTask<Request, Void, Void> {
		@Override
		protected Void doInBackground(Request... aRequests) {
			aRequests[0].execute();
			return null;
		}
	}

	class CheckBillingSupported extends Request {
		@Override
		long run() throws RemoteException {
			// This request is answered in the returned bundle, so no broadcast is awaited and -1
			// is returned.
			Bundle response = _market.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			responseCodeReceived(IABConsts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
			return -1;
		}

		@Override
		void responseCodeReceived(IABConsts.ResponseCode aResponseCode) {
			IABManager.checkBillingSupportedResponse(aResponseCode == IABConsts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends Request {
		private final String _productId;
		private final String _developerPayload;

		RequestPurchase(String aProductId, String aDeveloperPayload) {
			_productId = aProductId;
			_developerPayload = aDeveloperPayload;
		}

		/**
		 * The check server must be up, or the purchase could not be verified afterwards.
		 */
		@Override
		long run() throws RemoteException {
			IABClient.askAlive();
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", _productId);
			if (_developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", _developerPayload);
			}
			Bundle response = _market.sendBillingRequest(request);
			// Without a purchase page the store refused at once, and its code is reported straight
			// away.
			PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
			if (buyPage == null) {
				responseCodeReceived(IABConsts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
				return -1;
			}
			// The buy page is handed to IABManager to show, while the returned id awaits the later
			// response code.
			IABManager.buyPageIntentResponse(buyPage, new Intent());
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		void responseCodeReceived(IABConsts.ResponseCode aResponseCode) {
			IABManager.responseCodeReceived(this, aResponseCode);
		}
	}

	public class RestoreTransactions extends Request {
		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			// The nonce is what VerifyPurchases later requires the check server to know for the
			// returned purchase data.
			request.putLong("NONCE", IABClient.generateNonce());
			return _market.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}

		@Override
		void responseCodeReceived(IABConsts.ResponseCode aResponseCode) {
			IABManager.responseCodeReceived(this, aResponseCode);
		}
	}

	class GetPurchaseInformation extends Request {
		private final String _notifyId;

		GetPurchaseInformation(String aNotifyId) {
			_notifyId = aNotifyId;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", IABClient.generateNonce());
			request.putStringArray("NOTIFY_IDS", new String[] { _notifyId });
			// The purchase data itself arrives later as a PURCHASE_STATE_CHANGED broadcast.
			return _market.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}
	}

	/**
	 * Purchases count only when the check server verifies the signed data and knows its nonce,
	 * which is used up here. The store is then told they arrived.
	 */
	class VerifyPurchases extends Request {
		private final String _signedData;
		private final String _signature;

		VerifyPurchases(String aSignedData, String aSignature) {
			_signedData = aSignedData;
			_signature = aSignature;
		}

		@Override
		long run() throws RemoteException {
			// The check server is asked before the nonce is read, so an unreadable nonce still
			// costs a verification call.
			ArrayList<IABClient.VerifiedPurchase> purchases = IABClient.verifyPurchase(_signedData, _signature);
			long nonce;
			try {
				nonce = new JSONObject(_signedData).getLong("nonce");
			} catch (JSONException e) {
				return -1;
			}
			// removeNonce runs before the null check, so the nonce is spent even when verification
			// failed; a replay of the same data is then refused.
			if (!IABClient.removeNonce(nonce) || purchases == null) {
				Log.w(TAG, "purchase data not verified");
				return -1;
			}
			List<String> notifyIds = new ArrayList<String>();
			for (IABClient.VerifiedPurchase purchase : purchases) {
				// Purchases without a notification id are still reported, just not confirmed.
				if (purchase.notificationId != null) {
					notifyIds.add(purchase.notificationId);
				}
				IABManager.purchaseResponse(purchase.purchaseState, purchase.productId,
						purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
			}
			// CONFIRM_NOTIFICATIONS is sent only when there is something to confirm; its response
			// code is ignored since no override exists.
			if (!notifyIds.isEmpty()) {
				Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
				return _market.sendBillingRequest(request).getLong("REQUEST_ID", -1);
			}
			return -1;
		}
	}

	public IABService() {
	}

	/**
	 * Lets an instance made outside the system's service start use context calls such as
	 * getPackageName and bindService.
	 */
	public void setContext(Context aContext) {
		attachBaseContext(aContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver lives only between onCreate and onDestroy, so broadcasts arriving while the
		// service is not running are missed.
		IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		// The store is another app.
		registerReceiver(_receiver, filter, Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(_receiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		String action = aIntent.getAction();
		if ("com.pelvonia.hyperion.iab.CHECK_BILLING_SUPPORTED".equals(action)) {
			new CheckBillingSupported().runRequest();
		} else if ("com.pelvonia.hyperion.iab.REQUEST_PURCHASE".equals(action)) {
			new RequestPurchase(aIntent.getStringExtra("product_id"),
					aIntent.getStringExtra("developer_payload")).runRequest();
		} else if ("com.pelvonia.hyperion.iab.RESTORE_TRANSACTIONS".equals(action)) {
			new RestoreTransactions().runRequest();
		}
		// Requests already queued or sent go on without the system restarting this service.
		return START_NOT_STICKY;
	}

	private boolean bindToMarket() {
		// Binding is limited to the store's package so no other app can answer as the billing
		// service.
		Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending");
		if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
			_bound = this;
			return true;
		}
		Log.e(TAG, "could not bind to the billing service");
		return false;
	}

	/**
	 * Requests that waited for the store run now, in the order they came.
	 */
	@Override
	public void onServiceConnected(ComponentName aName, IBinder aService) {
		// Queued requests start only now, in arrival order, each on its own RequestTask.
		_market = IMarketBillingService.Stub.asInterface(aService);
		while (!_pendingRequests.isEmpty()) {
			new RequestTask().execute(_pendingRequests.removeFirst());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName aName) {
		// Clearing both makes the next runRequest bind again instead of queuing behind a lost
		// connection.
		_market = null;
		_bound = null;
	}

	/**
	 * Also clears the binder, so later requests must bind anew.
	 */
	public void unbind() {
		if (_bound != null) {
			_bound.unbindService(_bound);
			_bound = null;
		}
		_market = null;
	}

	/**
	 * Null means this service is started only, never bound by clients.
	 */
	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
}
