/*
 * Drives the app's Facebook screens against FacebookGraph, which each test fills with events,
 * friends and a user and later reads back, to check connecting, syncing events and birthdays,
 * saving app events to Facebook, logging out, and retrying a failed save after a restart. start()
 * launches the main screen and waits until its events are loaded. connect() adds the settings walk
 * and the login tap, and returns once the server reports a user name. A test calls start() or
 * connect() exactly once before openSettings() or facebookButton(), because both read _main, which
 * start() sets. Facebook events and birthdays are then read back through the two calendars
 * FacebookServer keeps.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.FacebookSaveEventActivity;
import com.pelvonia.hyperion.activity.FacebookSettingActivity;
import com.pelvonia.hyperion.activity.SettingMenuActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.client.FacebookServer;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.stubs.FacebookGraph;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FacebookTest extends AppTestCase {
	/**
	 * One day in milliseconds: 24 × 3,600 × 1,000 = 86,400,000. The 1000L literal makes the
	 * product a long.
	 */
	private static final long kDay = 24 * 3600 * 1000L;

	/**
	 * Set by start(), which connect() also calls; openSettings() and facebookButton() use it.
	 */
	private TwitcalMain _main;

	/** Opens the Facebook settings from the settings menu. */
	private FacebookSettingActivity openSettings() {
		_main.startSetting(null);
		SettingMenuActivity menu = follow(_main, SettingMenuActivity.class);
		// Position and id 3 of the settings menu list are taken as the Facebook row; no row view
		// is passed.
		menu.getListView().performItemClick(null, 3, 3);
		return follow(menu, FacebookSettingActivity.class);
	}

	/** Starts the app; its first focus loads the events and starts the request queue. */
	private void start() {
		_main = launch();
		_main.onWindowFocusChanged(true);
		// The sync paths below read the event calendars, so they must not run before loading ends.
		waitFor(() -> CalendarManager.defaultCalendarManager().eventLoaded());
	}

	/**
	 * Leaves the settings screen open, now logged in, for the caller to tap its sync, auto update
	 * and logout rows.
	 */
	private FacebookSettingActivity connect() {
		start();
		FacebookSettingActivity settings = openSettings();
		settings.findViewById(R.id.FacebookSettingLoginLayout).performClick();
		// A non-null user name is the only sign the test uses that login has finished.
		waitFor(() -> FacebookServer.defaultServer().username() != null);
		return settings;
	}

	/** Opens the event and taps its Facebook button, which leads to aScreen. */
	private <T extends Activity> T facebookButton(TwitcalEvent aEvent, Class<T> aScreen) {
		TwitcalMain.startViewEventActivity(_main, aEvent, aEvent.startDate());
		// The event opens in a dialog, so the button is looked up in the latest dialog. Where it
		// leads depends on login: the settings screen when logged out, the save screen when logged
		// in.
		ShadowDialog.getLatestDialog().findViewById(R.id.ViewEventFacebookButton).performClick();
		return follow(_main, aScreen);
	}

	/** aOpen turns the public switch on. */
	private static void save(FacebookSaveEventActivity aSave, boolean aOpen) {
		// The switch starts off. True taps it once and the event is saved as "OPEN"; false leaves
		// it, giving "SECRET", as saveEventToFacebookOpenOrSecret asserts.
		if (aOpen) {
			aSave.findViewById(R.id.FacebookSaveEventPrivacyButton).performClick();
		}
		// endEdit is what sends the save; until it is called nothing reaches the Graph.
		aSave.endEdit(null);
	}

	private static TwitcalEvent newEvent(String aSummary) {
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		// New-event values for the day CalendarProfile.tomorrow() gives. Only the summary is
		// replaced, and updateEvent with a null event creates the event and returns it.
		Map<String, Object> values = cm.eventDictWithEvent(null, CalendarProfile.tomorrow(), 10);
		values.put("summary", aSummary);
		return cm.updateEvent(null, values, 0);
	}

	private static String time(long aTime) {
		// Pattern Z gives a numeric offset in the default zone, e.g. 9:00 in a +0900 zone comes
		// out as "…T09:00:00+0900". Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(aTime));
	}

	/** An event of the user's on the site, changed last an hour ago. */
	private static String addEvent(String aName, long aStart, String aLocation, byte[] aPicture) throws Exception {
		// End is 3,600,000 ms, one hour, after the start; updated_time is one hour before now.
		JSONObject fields = new JSONObject().put("name", aName).put("start_time", time(aStart))
				.put("end_time", time(aStart + 3600000)).put("updated_time", time(System.currentTimeMillis() - 3600000));
		// A null location leaves the key out entirely, as for "Talk".
		if (aLocation != null) {
			fields.put("location", aLocation);
		}
		// The returned Graph id is what tests compare with fbId() and pass to changeEvent and
		// removeEvent.
		return FacebookGraph.addEvent(fields, aPicture);
	}

	private static List<TwitcalEvent> events(boolean aBirthdays) {
		FacebookServer fs = FacebookServer.defaultServer();
		// True selects the birthday calendar, false the event calendar.
		return CalendarManager.defaultCalendarManager().eventsByCalendar(aBirthdays ? fs.birthdayCalendar() : fs.eventCalendar());
	}

	/**
	 * Linear scan by exact summary, giving the first match or null; assertNull relies on the null.
	 */
	private static TwitcalEvent event(List<TwitcalEvent> aEvents, String aSummary) {
		for (TwitcalEvent event : aEvents) {
			if (aSummary.equals(event.summary())) {
				return event;
			}
		}
		return null;
	}

	@Test
	public void connectShowsAccountName() {
		FacebookSettingActivity settings = connect();
		TextView account = settings.findViewById(R.id.FacebookSettingAccountText);
		// endsWith allows other text before the name in the account label.
		assertTrue(account.getText().toString().endsWith(FacebookGraph.userName()));
		assertNotNull(settings.findViewById(R.id.FacebookSettingLogoutLayout));
	}

	@Test
	public void eventsAndBirthdaysAppearAndFollowChanges() throws Exception {
		long tomorrow = System.currentTimeMillis() + kDay;
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		// An 8×8 PNG picture, so the sync also has an image to fetch for "Party".
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
		String party = addEvent("Party", tomorrow, "Town hall", picture.toByteArray());
		// "Talk" is a day after "Party", with no location and no picture.
		String talk = addEvent("Talk", tomorrow + kDay, null, null);
		// A full birth date, which the test expects to become a recurring event.
		FacebookGraph.addFriend("Alex Doe", "03/14/1990");
		// A month and day with no year, which the test expects to come in as an all-day event.
		FacebookGraph.addFriend("Sam Roe", "11/02");
		FacebookSettingActivity settings = connect();
		settings.findViewById(R.id.FacebookSettingSyncEventButton).performClick();
		settings.findViewById(R.id.FacebookSettingSyncBirthdayButton).performClick();
		settings.onBackPressed();
		// The image type is awaited as well, so the picture has arrived before the fields are
		// checked.
		waitFor(() -> events(false).size() == 2 && events(true).size() == 2
				&& event(events(false), "Party").imageType() != null);
		TwitcalEvent partyEvent = event(events(false), "Party");
		assertEquals("Town hall", partyEvent.location());
		assertEquals(party, partyEvent.fbId());
		assertTrue(event(events(true), "Alex Doe").isRecurrent());
		assertTrue(event(events(true), "Sam Roe").allday());

		// Both changes are made only on the site; nothing is synced until auto update runs.
		FacebookGraph.changeEvent(party, "name", "Garden party");
		FacebookGraph.removeEvent(talk);
		// The next sync comes with auto update, which starts once it is turned on.
		settings = openSettings();
		settings.findViewById(R.id.FacebookSettingAutoUpdateLayout).performClick();
		// Item 1 of the auto-update choice list turns updating on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// One event left, renamed: "Talk" was removed and "Party" became "Garden party".
		waitFor(() -> events(false).size() == 1 && event(events(false), "Garden party") != null);
	}

	@Test
	public void eventsBeyondOnePageAreListedAndPastOnesLeftOut() throws Exception {
		long start = System.currentTimeMillis() + kDay;
		// 45 events an hour apart from tomorrow. The wait below needs every one of them, across
		// however many pages the listing returns.
		for (int i = 0; i < 45; i++) {
			addEvent("Class " + i, start + i * 3600000L, null, null);
		}
		// Eight days before tomorrow, i.e. a week ago. The sync must leave it out, so the count
		// stays at 45.
		addEvent("Last week", start - 8 * kDay, null, null);
		FacebookSettingActivity settings = connect();
		settings.findViewById(R.id.FacebookSettingSyncEventButton).performClick();
		settings.onBackPressed();
		waitFor(() -> events(false).size() == 45);
		assertNull(event(events(false), "Last week"));
	}

	@Test
	public void saveEventToFacebookOpenOrSecret() throws Exception {
		start();
		TwitcalEvent open = newEvent("Picnic");
		TwitcalEvent secret = newEvent("Surprise");
		// Not connected yet: the button leads through the settings, and on to the save screen.
		FacebookSettingActivity settings = facebookButton(open, FacebookSettingActivity.class);
		settings.findViewById(R.id.FacebookSettingLoginLayout).performClick();
		// After login the settings screen finishes on its own and moves on to the save screen for
		// the same event.
		waitFor(settings::isFinishing);
		save(follow(settings, FacebookSaveEventActivity.class), true);
		// Now logged in, the button goes straight to the save screen; false keeps the event
		// "SECRET".
		save(facebookButton(secret, FacebookSaveEventActivity.class), false);
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		// fbId stays null until the Graph save returns, so both ids are awaited before reading the
		// saved events.
		waitFor(() -> cm.eventByUid(open.uid()).fbId() != null && cm.eventByUid(secret.uid()).fbId() != null);
		JSONObject saved = FacebookGraph.event(cm.eventByUid(open.uid()).fbId());
		assertEquals("Picnic", saved.getString("name"));
		assertEquals("OPEN", saved.getString("privacy"));
		// The RFC 3339 start_time parsed back must equal the app's dtstart to the millisecond.
		assertEquals(open.dtstart(), IcsSerializer.dateFromRFC3339(saved.getString("start_time")));
		assertEquals("SECRET", FacebookGraph.event(cm.eventByUid(secret.uid()).fbId()).getString("privacy"));
	}

	@Test
	public void disconnectLeavingOrRemovingGoogleCopies() {
		// Signed in to Google, with the Facebook calendars synced there, logging out asks
		// whether to remove the Google copies too.
		RuntimeEnvironment.getApplication().getSharedPreferences(TwitcalMain.PREF_NAME, 0).edit()
				.putString("GoogleAccountName", "pat@example.com").commit();
		FacebookSettingActivity settings = connect();
		waitFor(() -> GoogleServer.defaultServer() != null);
		FacebookServer fs = FacebookServer.defaultServer();
		// Gets one entry per calendarRemoved call: whether that removal also took the Google copy.
		List<Boolean> withGoogle = new ArrayList<Boolean>();
		CalendarManager.defaultCalendarManager().addChangeListener(new CalendarManager.CalendarChangeListener() {
			public void calendarRemoved(CalendarManager.CalendarChangeEvent e) {
				withGoogle.add(e.withSyncCalendar());
			}
			public void initialized(CalendarManager.CalendarChangeEvent e) {}
			public void calendarChanged(CalendarManager.CalendarChangeEvent e) {}
			public void calendarUpdated(CalendarManager.CalendarChangeEvent e) {}
			public void todayChanged(CalendarManager.DateChangeEvent e) {}
			public void dateChanged(CalendarManager.DateChangeEvent e) {}
		});
		// First pass keeps the Google copies, second removes them. The first pass logs out, so the
		// second must log in again.
		for (boolean remove : new boolean[] { false, true }) {
			if (!fs.isLoggedIn()) {
				settings = openSettings();
				settings.findViewById(R.id.FacebookSettingLoginLayout).performClick();
				waitFor(() -> fs.username() != null);
			}
			settings.findViewById(R.id.FacebookSettingSyncEventButton).performClick();
			settings.findViewById(R.id.FacebookSettingSyncBirthdayButton).performClick();
			for (TwitcalCalendar calendar : new TwitcalCalendar[] { fs.eventCalendar(), fs.birthdayCalendar() }) {
				// Sync is enabled and saved on both calendars so that logging out asks about their
				// Google copies.
				calendar.setSyncEnabled(true);
				CalendarManager.defaultCalendarManager().save(calendar);
			}
			settings.findViewById(R.id.FacebookSettingLogoutLayout).performClick();
			// The first dialog's first button confirms the logout.
			ShadowDialog.getLatestDialog().findViewById(R.id.VerticalButton1).performClick();
			// The second dialog asks about the Google copies: button 1 removes them, button 2
			// keeps them.
			ShadowDialog.getLatestDialog().findViewById(remove ? R.id.VerticalButton1 : R.id.VerticalButton2).performClick();
			waitFor(settings::isFinishing);
			assertFalse(fs.isLoggedIn());
			assertNull(fs.eventCalendar());
			assertNull(fs.birthdayCalendar());
			// Each pass removes exactly the two calendars, e.g. remove = true gives [true, true].
			assertEquals(java.util.Arrays.asList(remove, remove), withGoogle);
			// Cleared so the next pass starts counting from empty.
			withGoogle.clear();
		}
		// After logging out, the stored access token is gone from the preferences.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(TwitcalMain.PREF_NAME, 0)
				.contains("FacebookAccessToken"));
	}

	@Test
	public void failedSaveIsRetriedAfterRestartAndDeleteRunsOnce() throws Exception {
		connect();
		TwitcalEvent dinner = newEvent("Dinner");
		String uid = dinner.uid();
		// The queue the app keeps on disk for requests to retry.
		File retry = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queue/retry.queue");
		String graph = System.getProperty("hyperion.facebook.graph");
		// Points the Graph address at port 1 on the local host, so the save cannot get through and
		// is written to retry.queue.
		System.setProperty("hyperion.facebook.graph", "http://127.0.0.1:1/");
		save(facebookButton(dinner, FacebookSaveEventActivity.class), true);
		waitFor(retry::exists);
		// Restored before the restart so that the retried request reaches the Graph.
		System.setProperty("hyperion.facebook.graph", graph);
		// The app starts again and takes up the saved request.
		resetProcess();
		start();
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		waitFor(() -> cm.eventByUid(uid).fbId() != null);
		// Only one event exists on the Graph, so index 0 is the retried save.
		assertEquals("Dinner", FacebookGraph.events().get(0).getString("name"));
		// Removing it here removes it on Facebook, and the request is not made again.
		TwitcalEvent event = cm.eventByUid(uid);
		// Option 0 on the event's start date.
		cm.removeEvent(event, event.startDate(), 0);
		// The Graph being empty is not enough on its own; the queue must also have no synchronizer
		// left running.
		waitFor(() -> FacebookGraph.events().isEmpty() && !ExecutionQueue.hasSynchronizer());
		// The retry file is gone, so the delete will not be sent again on a later start.
		assertFalse(retry.exists());
	}
}
