package com.pelvonia.hyperion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelvonia.hyperion.activity.TwitcalMain;

import org.junit.Test;

public class StartTest extends AppTestCase {
	@Test
	public void launcherStartShowsMainLayout() {
		TwitcalMain main = launch();
		View calendar = main.findViewById(R.id.MainCalendarView);
		assertNotNull(calendar);
		assertTrue(calendar.isShown());
	}
}
