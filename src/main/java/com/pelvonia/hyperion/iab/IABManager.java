/*
 * Keeps app-wide static billing state for a single product: whether billing is supported and the
 * current purchase state, and tells registered listeners when that state changes. initialize()
 * must run first; it sets up IABClient, creates an IABService, restores a saved state tied to the
 * device's ANDROID_ID and starts the service with a check-billing-supported intent. The public
 * callbacks take results back in: a supported result requests restored transactions, failed checks
 * reset the state to NOT_PURCHASED, and purchase results are applied on the UI thread. They are
 * then persisted and shown as toasts while an activity is being observed.
 */
package com.pelvonia.hyperion.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.client.IABClient;
import com.pelvonia.hyperion.util.Tools;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class IABManager {
	/**
	 * Values for _billingSupported.
	 */
	public static final int UNKNOWN = 0;
	public static final int SUPPORTED = 1;
	public static final int NOT_SUPPORTED = 2;
	
	/**
	 * Values for _purchaseState, which starts at UNKNOWN like the billing flag.
	 */
	public static final int PURCHASED = 3;
	public static final int NOT_PURCHASED = 4;
	public static final int REFUNDED = 5;
	public static final int CANCELED = 6;
	
	private static final String TAG = "SnapCal.IABManager";
	private static final String SNAPCAL_PRO_ITEM_ID = "item_001";
	private static final String DefaultKeyForPurchased = "IABManager.PurchaseState";
	
	private static Context _context;
	private static IABService _service;
	/**
	 * Set by initialize and startObservingUI and cleared by stopObservingUI; toasts and the buy
	 * page are shown only while it is non-null, and most accesses hold the class lock.
	 */
	private static Activity _activity;
	private static int _billingSupported = UNKNOWN;
	private static int _purchaseState = UNKNOWN;
	/**
	 * The two halves of ANDROID_ID; they stay null when the ID is unavailable, which turns off
	 * both loading and saving the state.
	 */
	private static String _androidIdLeft;
	private static String _androidIdRight;
	private static List<PurchaseStateChangeListener> _listeners;
	
	public static class PurchaseStateChangeEvent extends EventObject {
		private String _itemId;
		private int _oldState;
		private int _newState;
		
		public PurchaseStateChangeEvent(Object source, String itemId, int oldState, int newState) {
			super(source);
			_itemId = itemId;
			_oldState = oldState;
			_newState = newState;
		}
		
		public String getItemId() {
			return _itemId;
		}
		
		public int getOldState() {
			return _oldState;
		}
		
		public int getNewState() {
			return _newState;
		}
	}
	
	public static interface PurchaseStateChangeListener extends EventListener {
		public void purchaseStateChanged(PurchaseStateChangeEvent e);
	}
	
	/**
	 * The list is created on first use, and adding the same listener twice has no effect.
	 */
	public static void addPurchaseStateChangeListener(PurchaseStateChangeListener l) {
		if (_listeners == null) {
			_listeners = new ArrayList<PurchaseStateChangeListener>();
		}
		if (!_listeners.contains(l)) {
			_listeners.add(l);
		}
	}
	
	public static void removePurchaseStateChangeListener(PurchaseStateChangeListener l) {
		if (_listeners != null) {
			_listeners.remove(l);
		}
	}
	
	private static void firePurchaseStateChangeEvent(Object source, String itemId, int oldState, int newState) {
		// No event is sent for a non-change, and listeners run synchronously on the caller's
		// thread.
		if (oldState == newState) {
			return;
		}
		PurchaseStateChangeEvent e = new PurchaseStateChangeEvent(source, itemId, oldState, newState);
		if (_listeners != null) {
			for (PurchaseStateChangeListener l : _listeners) {
				l.purchaseStateChanged(e);
			}
		}
	}
	
	public static void initialize(Activity activity, PurchaseStateChangeListener listener) {
		// Only the first call has any effect; later calls neither replace the activity nor add
		// their listener.
		if (_service == null) {
			_context = activity.getApplicationContext();
			_activity = activity;
			IABClient.initialize();
			_service = new IABService();
			_service.setContext(_context);
			// split the android id into left and right halves
			String androidId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				// A 16-character ID splits into 8 and 8 characters; for an odd length such as 15,
				// the right half gets the extra character (7 and 8).
				_androidIdLeft = androidId.substring(0, androidId.length() / 2);
				_androidIdRight = androidId.substring(_androidIdLeft.length());
			}
			// The state is loaded before the listener is registered, so restoring a saved state
			// fires no event.
			loadPurchaseState();
			if (listener != null) {
				addPurchaseStateChangeListener(listener);
			}
			// start up billing service
			Intent intent = new Intent("com.pelvonia.hyperion.iab.CHECK_BILLING_SUPPORTED");
			intent.setClass(_context, IABService.class);
			_context.startService(intent);
		}
	}
	
	private static void loadPurchaseState() {
		// The stored text is passed through Tools.ed with -1 and must be the left half, one digit,
		// then the right half; with halves "abcd" and "efgh", "abcd3efgh" (length 9) restores
		// PURCHASED.
		if (_androidIdLeft == null) {
			return;
		}
		SharedPreferences pref = _context.getSharedPreferences(
				"Twitcal.preference", Context.MODE_PRIVATE);
		String value = pref.getString(IABManager.DefaultKeyForPurchased, null);
		if (value == null) {
			return;
		}
		value = Tools.ed(value, -1);
		if (value == null) {
			return;
		}
		int expectedLength = _androidIdLeft.length() + _androidIdRight.length() + 1;
		if (value.length() != expectedLength || !value.startsWith(_androidIdLeft) || !value.endsWith(_androidIdRight)) {
			return;
		}
		String strState = value.substring(_androidIdLeft.length(), _androidIdLeft.length() + 1);
		try {
			int state = Integer.parseInt(strState);
			// Only PURCHASED, CANCELED and REFUNDED are accepted; anything else leaves the state
			// at UNKNOWN.
			if (state == PURCHASED || state == CANCELED || state == REFUNDED) {
				_purchaseState = state;
			}
		} catch (NumberFormatException e) {
			return;
		}
	}
	
	private static void savePurchaseState() {
		// Only these three states are written, so a NOT_PURCHASED or UNKNOWN state leaves any
		// earlier saved value in place.
		if ((_purchaseState != PURCHASED && _purchaseState != CANCELED && _purchaseState != REFUNDED)
				|| _androidIdLeft == null) {
			return;
		}
		// This builds the same left + digit + right layout that loadPurchaseState checks, passed
		// through Tools.ed with 1.
		String value = Tools.ed(_androidIdLeft + String.valueOf(_purchaseState) + _androidIdRight, 1);
		SharedPreferences pref = _context.getSharedPreferences(
				"Twitcal.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(IABManager.DefaultKeyForPurchased, value);
		editor.commit();
	}
	
	public static boolean initialized() {
		return _service != null;
	}
	
	public static boolean isBillingSupported() {
		return _billingSupported == SUPPORTED;
	}
	
	public static int getPurchaseState() {
		return _purchaseState;
	}
	
	public static void stop() {
		// This needs initialize() to have created _service.
		_service.unbind();
	}
	
	public static synchronized void startObservingUI(Activity activity) {
		_activity = activity;
	}
	
	public static synchronized void stopObservingUI() {
		_activity = null;
	}
	
	/**
	 * Asks the service to buy the single product with no developer payload and returns at once.
	 */
	public static void doPurchase() {
		Intent intent = new Intent("com.pelvonia.hyperion.iab.REQUEST_PURCHASE");
		intent.putExtra("product_id", SNAPCAL_PRO_ITEM_ID);
		intent.putExtra("developer_payload", (String) null);
		intent.setClass(_context, IABService.class);
		_context.startService(intent);
	}
	
	public static void checkBillingSupportedResponse(boolean supported) {
		// If billing is supported, transactions are restored; if not, the state becomes
		// NOT_PURCHASED and an event is sent with the service as its source.
		_billingSupported = (supported) ? SUPPORTED : NOT_SUPPORTED;
		if (supported) {
			Intent intent = new Intent("com.pelvonia.hyperion.iab.RESTORE_TRANSACTIONS");
			intent.setClass(_context, IABService.class);
			_context.startService(intent);
		} else {
			int oldState = _purchaseState;
			_purchaseState = NOT_PURCHASED;
			firePurchaseStateChangeEvent(_service, SNAPCAL_PRO_ITEM_ID, oldState, _purchaseState);
		}
	}
	
	public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		// The buy page needs an observed activity; without one the request is dropped, and launch
		// failures are only logged.
		if (_activity != null) {
			try {
				_activity.startIntentSender(pendingIntent.getIntentSender(),
						intent, 0, 0, 0);
			} catch (Exception e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}

	public static void purchaseResponse(final IABConsts.PurchaseState purchaseState,
			final String itemId, final String orderId,
			final long purchaseTime, final String developerPayload) {
        // Posted to the UI thread, so state changes, events and toasts all happen there.
        TwitcalMain.postUIOperation(new Runnable() {
			
        	@Override
			public void run() {
				int oldState = _purchaseState;
				int message = 0;
		        if (purchaseState == IABConsts.PurchaseState.PURCHASED) {
	        		// Only the known product changes the state, but any item still selects a
	        		// message, which is shown only if the state changed.
	        		if (SNAPCAL_PRO_ITEM_ID.equals(itemId)) {
	        			_purchaseState = PURCHASED;
	        		} 
	            	message = R.string.PurchaseCompleted;
	            } else if (purchaseState == IABConsts.PurchaseState.CANCELED) {
	        		if (SNAPCAL_PRO_ITEM_ID.equals(itemId)) {
	        			_purchaseState = CANCELED;
	        		}
	            	message = R.string.PurchaseCanceled;
	            } else if (purchaseState == IABConsts.PurchaseState.REFUNDED) {
	        		if (SNAPCAL_PRO_ITEM_ID.equals(itemId)) {
	        			_purchaseState = REFUNDED;
	        		}
	            	message = R.string.PurchaseRefunded;
	            }
		        
		        // The Runnable is the event source here, and no event is sent when the item did
		        // not match.
		        firePurchaseStateChangeEvent(this, itemId, oldState, _purchaseState);
		        
		        // Saving and the toast happen only on a real change, so a repeated PURCHASED
		        // result gives no second toast.
		        if (oldState != _purchaseState) {
			        synchronized (IABManager.class) {
			        	savePurchaseState();
						if (_activity != null && message != 0) {
							Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
						}
			        }
		        }
			}
        	
        });
	}
	
	public static void responseCodeReceived(IABService.RequestPurchase request, IABConsts.ResponseCode responseCode) {
		// RESULT_OK does nothing here; a user cancel shows the canceled toast, and any other code
		// shows a server-failure message or the code's ordinal.
		if (responseCode != IABConsts.ResponseCode.RESULT_OK) {
			if (responseCode == IABConsts.ResponseCode.RESULT_USER_CANCELED) {
				synchronized (IABManager.class) {
					if (_activity != null) {
						// The activity is copied into a final local because stopObservingUI may
						// clear _activity before the posted Runnable runs.
						final Activity activity = _activity;
				        TwitcalMain.postUIOperation(new Runnable() {
				        	@Override
							public void run() {
								Toast.makeText(activity, R.string.PurchaseCanceled, Toast.LENGTH_LONG).show();
							}
				        });
					}
				}
			} else {
				synchronized (IABManager.class) {
					if (_activity != null) {
						final Activity activity = _activity;
						// The text is resolved now, while _activity is known to be non-null.
						final String message = (responseCode == IABConsts.ResponseCode.RESULT_IAB_SERVER_EXCEPTION) ? 
								_activity.getResources().getString(R.string.Connectingtoamctrlserverfailed)
								: _activity.getResources().getString(R.string.ConnectingtoAppStorefailedwithanerror____, responseCode.ordinal());
						TwitcalMain.postUIOperation(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
	}
	
	public static void responseCodeReceived(IABService.RestoreTransactions request, IABConsts.ResponseCode responseCode) {
		// Any failed restore resets the state to NOT_PURCHASED for this session, including a
		// PURCHASED state that was loaded at startup; savePurchaseState skips NOT_PURCHASED, so
		// the stored value is not overwritten.
		if (responseCode != IABConsts.ResponseCode.RESULT_OK) {
			int oldState = _purchaseState;
			_purchaseState = NOT_PURCHASED;
			firePurchaseStateChangeEvent(_service, SNAPCAL_PRO_ITEM_ID, oldState, _purchaseState);
		}
	}
}
