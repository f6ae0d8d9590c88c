package com.pelvonia.hyperion;

import android.content.Intent;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.iab.IABManager;
import com.pelvonia.hyperion.iab.IABService;
import com.pelvonia.hyperion.stubs.BillingCheckServer;
import com.pelvonia.hyperion.stubs.Hosts;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: each test starts from a fresh process state, as a new app start,
 * with the stubs/ replacements on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void resetProcess() throws Exception {
		Hosts.startAll();
		// Robolectric keeps static state between tests; these two decide whether the
		// app runs its process-wide setup again.
		setStatic(TwitcalMain.class, "_versionName", null);
		setStatic(ColorManager.class, "_manager", null);
		setStatic(CalendarManager.class, "_databaseHelper", null);
		setStatic(IABManager.class, "_service", null);
		setStatic(IABManager.class, "_billingSupported", IABManager.UNKNOWN);
		setStatic(IABManager.class, "_purchaseState", IABManager.UNKNOWN);
		setStatic(IABManager.class, "_listeners", null);
		setStatic(IABService.class, "_market", null);
		setStatic(IABService.class, "_bound", null);
		BillingCheckServer.reset();
	}

	protected static void setStatic(Class<?> aClass, String aName, Object aValue) throws Exception {
		Field f = aClass.getDeclaredField(aName);
		f.setAccessible(true);
		f.set(null, aValue);
	}

	/** Starts TwitcalMain as the launcher does and lets its posted work run. */
	protected TwitcalMain launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<TwitcalMain> controller =
			Robolectric.buildActivity(TwitcalMain.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}
}
