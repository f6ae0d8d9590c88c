package com.pelvonia.hyperion;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.stubs.DeviceCalendarProvider;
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
		FacebookGraph.reset();
		// Robolectric keeps static state between tests; these decide whether the
		// app runs its process-wide setup again.
		setStatic(TwitcalMain.class, "_versionName", null);
		setStatic(ColorManager.class, "_manager", null);
		setStatic(CalendarProfile.class, "_changeListeners", null);
		// The store's database helper would keep the last test's calendars and events.
		setStatic(CalendarManager.class, "_databaseHelper", null);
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
			Robolectric.buildActivity(TwitcalMain.class, intent).create();
		// GoogleServer, which the first focus reads, is built by an AsyncTask from onCreate.
		waitFor(() -> GoogleServer.defaultServer() != null);
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		ShadowLooper.idleMainLooper();
		return controller.get();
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
}
