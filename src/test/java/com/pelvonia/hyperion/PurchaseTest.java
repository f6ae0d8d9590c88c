/*
 * Tests in-app purchase under Robolectric by binding a StoreBilling stub as the store's billing
 * service, launching the app and pressing Purchase on the info screen. settle() repeatedly drains
 * the main looper, delivers the IABService start requests the app queued and runs the AsyncTasks
 * held by a paused executor. It stops only when a full round does nothing, so assertions see the
 * flow's final state. The tests cover a purchase that comes back unpaid, a paid one the
 * BillingCheckServer stub verifies, and a paid one left unverified.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;

import com.pelvonia.hyperion.activity.InfoViewActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.iab.IABManager;
import com.pelvonia.hyperion.iab.IABService;
import com.pelvonia.hyperion.stubs.BillingCheckServer;
import com.pelvonia.hyperion.stubs.StoreBilling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseTest extends AppTestCase {
	/**
	 * The application whose shadow maps the billing bind intent and queues the services the app
	 * starts.
	 */
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * Holds AsyncTask work instead of running it, so only settle() decides when it runs.
	 */
	private final PausedExecutorService _executor = new PausedExecutorService();
	/**
	 * Created on the first IABService start request and reused for later ones, so one service
	 * instance handles every command of a test.
	 */
	private ServiceController<IABService> _service;

	/** A store where the buyer pays. */
	private StoreBilling paidStore() {
		// Overrides pays so every item is paid; the plain StoreBilling in the first test ends in a
		// canceled purchase.
		return new StoreBilling(_app) {
			@Override
			protected boolean pays(String aItemId) {
				return true;
			}
		};
	}

	/**
	 * Opens aStore as the store's billing service, starts the app and opens the info screen from
	 * the settings menu.
	 */
	private Button startAndOpenInfo(StoreBilling aStore) {
		// Maps the store's billing bind intent to aStore, so the app's bindService reaches the
		// stub.
		shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", "MarketBillingService"), aStore);
		TwitcalMain main = launch();
		// Installed after launch, so AsyncTasks started from here on wait in _executor until
		// settle() runs them.
		ShadowPausedAsyncTask.overrideExecutor(_executor);
		settle();
		return openSetting(main, 8, InfoViewActivity.class).findViewById(R.id.InfoViewPurchase);
	}

	/** Runs the services the app started and the work they set off, until none is left. */
	private void settle() {
		// A round is busy when it delivered a service start or ran a task; either can post or
		// start more work, so rounds repeat until one finds nothing.
		boolean busy;
		do {
			ShadowLooper.idleMainLooper();
			busy = false;
			for (Intent intent; (intent = shadowOf(_app).getNextStartedService()) != null; busy = true) {
				// Only IABService requests are delivered; other started services are taken off the
				// queue and left unhandled.
				if (new ComponentName(_app, IABService.class).equals(intent.getComponent())) {
					if (_service == null) {
						_service = Robolectric.buildService(IABService.class).create();
					}
					_service.withIntent(intent).startCommand(0, 0);
				}
			}
			// runAll returns how many tasks it ran; any count above zero needs another round,
			// since their results post to the main looper.
			busy |= _executor.runAll() > 0;
		} while (busy);
	}

	@Test
	public void purchaseBlockShowsAndAPurchaseComesBackUnpaid() {
		Button button = startAndOpenInfo(new StoreBilling(_app));
		// The restore at start found nothing and left the state alone.
		assertEquals(IABManager.UNKNOWN, IABManager.getPurchaseState());
		assertTrue(button.isShown());
		assertEquals("Purchase", button.getText().toString());

		// Pressing Purchase with the plain stub ends, after settling, in the canceled toast and an
		// enabled button.
		button.performClick();
		settle();
		assertEquals("Purchase canceled.", ShadowToast.getTextOfLatestToast());
		assertEquals("Purchase", button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void paidPurchaseIsVerifiedByTheCheckServerAndTheButtonReadsPurchased() {
		List<String> checked = new CopyOnWriteArrayList<String>();
		// Records each signed-data string and accepts it only when the signature equals the stub's
		// digest of it; add on this list returns true, so the && never skips the digest check.
		BillingCheckServer._verifier = (aSignedData, aSignature) ->
			checked.add(aSignedData) && StoreBilling.digest(aSignedData).equals(aSignature);
		Button button = startAndOpenInfo(paidStore());

		button.performClick();
		settle();
		// One verification means the purchase was checked once, with the signed data naming
		// item_001.
		assertEquals(1, checked.size());
		assertTrue(checked.get(0).contains("\"productId\":\"item_001\""));
		assertEquals(IABManager.PURCHASED, IABManager.getPurchaseState());
		assertEquals("Purchase completed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Purchased", button.getText().toString());
		assertFalse(button.isEnabled());
	}

	@Test
	public void paymentTheCheckServerDoesNotVerifyIsNotAPurchase() {
		Button button = startAndOpenInfo(paidStore());
		button.performClick();
		settle();
		// Only the absence of PURCHASED is checked here; the state may stay at any other value.
		assertFalse(IABManager.getPurchaseState() == IABManager.PURCHASED);
		assertEquals("Purchase", button.getText().toString());
	}
}
