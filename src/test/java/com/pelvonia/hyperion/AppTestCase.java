package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelvonia.hyperion.activity.SettingMenuActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.iab.IABManager;
import com.pelvonia.hyperion.iab.IABService;
import com.pelvonia.hyperion.stubs.BillingCheckServer;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.stubs.DeviceCalendarProvider;
import com.pelvonia.hyperion.stubs.DeviceContactsProvider;
import com.pelvonia.hyperion.stubs.FacebookGraph;
import com.pelvonia.hyperion.stubs.Hosts;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test starts from a fresh process state, as a new app start,
 * with the stubs/ replacements on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void resetProcess() throws Exception {
		Hosts.startAll();
		DeviceCalendarProvider.register();
		DeviceContactsProvider.register();
		FacebookGraph.reset();
		// Robolectric keeps static state between tests; these decide whether the
		// app runs its process-wide setup again.
		setStatic(TwitcalMain.class, "_versionName", null);
		setStatic(ColorManager.class, "_manager", null);
		setStatic(CalendarProfile.class, "_changeListeners", null);
		// The store's database helper would keep the last test's calendars and events.
		setStatic(CalendarManager.class, "_databaseHelper", null);
		setStatic(IABManager.class, "_service", null);
		setStatic(IABManager.class, "_billingSupported", IABManager.UNKNOWN);
		setStatic(IABManager.class, "_purchaseState", IABManager.UNKNOWN);
		setStatic(IABManager.class, "_listeners", null);
		setStatic(IABService.class, "_market", null);
		setStatic(IABService.class, "_bound", null);
		BillingCheckServer.reset();
		setStatic(GoogleServer.class, "_server", null);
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

	/** Builds the screen aFrom was asked to start last, checking that it is aClass. */
	protected static <T extends Activity> T follow(Activity aFrom, Class<T> aClass) {
		Intent intent = shadowOf(aFrom).getNextStartedActivity();
		assertEquals(aClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(aClass, intent).setup().get();
	}

	/** Lets posted, delayed and background work run until aDone holds. */
	protected static void waitFor(BooleanSupplier aDone) {
		long end = System.currentTimeMillis() + 20000;
		while (!aDone.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.yield();
		}
	}

	/** Opens the screen in aRow of the settings menu as a tap on it does. */
	protected static <T extends Activity> T openSetting(TwitcalMain aMain, int aRow, Class<T> aScreen) {
		aMain.startSetting(null);
		SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class,
			shadowOf(aMain).getNextStartedActivity()).setup().get();
		menu.getListView().performItemClick(null, aRow, aRow);
		return Robolectric.buildActivity(aScreen, shadowOf(menu).getNextStartedActivity()).setup().get();
	}
}
