/*
 * Checks Google Calendar sync by driving the app's account and setting screens while a second
 * Calendar API client, acting as another device of the same user, reads and changes the same
 * calendars. Both sides use the address in the hyperion.google.calendar property; one test
 * replaces that host with a server that can answer 503. start() sets _main and _cm, so every
 * helper that reads them needs it first. chooseAccount() signs a user in through the menu and the
 * account chooser; settings() picks up the setting screen that follows; click() ticks a calendar
 * row under a header. Saving with endEdit() queues the sync, and waitForSync() waits until
 * ExecutionQueue has no synchronizer left.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.pelvonia.hyperion.activity.EditCalendarActivity;
import com.pelvonia.hyperion.activity.EvernoteSettingActivity;
import com.pelvonia.hyperion.activity.GoogleAccountActivity;
import com.pelvonia.hyperion.activity.GoogleColorSelectActivity;
import com.pelvonia.hyperion.activity.GoogleSettingActivity;
import com.pelvonia.hyperion.activity.SettingMenuActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.stubs.GoogleCalendarHost;
import com.pelvonia.hyperion.stubs.Hosts;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleCalendarTest extends AppTestCase {
	/**
	 * One hour in milliseconds.
	 */
	private static final long kHour = 3600000L;
	/**
	 * Row index of Google in the settings menu, used both for the list click and for openSetting.
	 */
	private static final int kGoogleRow = 2;

	private TwitcalMain _main;
	/**
	 * Set in start() after the first focus, when events are loaded.
	 */
	private CalendarManager _cm;

	private void start() {
		_main = launch();
		// The first focus reads GoogleServer, which an AsyncTask from onCreate builds, loads the
		// events and starts the queue.
		waitFor(() -> GoogleServer.defaultServer() != null);
		_main.onWindowFocusChanged(true);
		_cm = CalendarManager.defaultCalendarManager();
	}

	/** The Calendar API as another device of aUser uses it. */
	private static Calendar google(String aUser) {
		// Adds a Bearer token from GoogleAuthUtil to each request. The initializer may only throw
		// IOException, so GoogleAuthException is wrapped in one.
		return new Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), request -> {
			try {
				request.getHeaders().setAuthorization("Bearer " + GoogleAuthUtil.getToken(null, aUser, "oauth2:calendar"));
			} catch (GoogleAuthException e) {
				throw new IOException(e);
			}
		}).setRootUrl(System.getProperty("hyperion.google.calendar")).setApplicationName("test").build();
	}

	private static String newCalendar(Calendar aApi, String aSummary) throws IOException {
		// Returns the new calendar's id, which tests later match against the app's syncId.
		return aApi.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary(aSummary))
			.execute().getId();
	}

	private static Event timed(String aSummary, long aStart) {
		String zone = TimeZone.getDefault().getID();
		// One hour long in the default zone, e.g. aStart = today + 36 h ends at today + 37 h.
		return new Event().setSummary(aSummary)
			.setStart(new EventDateTime().setDateTime(new DateTime(aStart)).setTimeZone(zone))
			.setEnd(new EventDateTime().setDateTime(new DateTime(aStart + kHour)).setTimeZone(zone));
	}

	private static CalendarListEntry listEntry(Calendar aApi, String aId) throws IOException {
		// Reads a single list call; null means the calendar is absent, which the removal test
		// asserts.
		for (CalendarListEntry entry : aApi.calendarList().list().execute().getItems()) {
			if (entry.getId().equals(aId)) {
				return entry;
			}
		}
		return null;
	}

	/** Opens the Google row of the settings menu and picks aUser in the account chooser. */
	private GoogleAccountActivity chooseAccount(String aUser) {
		// The account must exist in the AccountManager shadow for the chooser flow to offer it.
		shadowOf(AccountManager.get(_main)).addAccount(new Account(aUser, "com.google"));
		_main.startSetting(null);
		// Builds the menu from the intent _main started.
		SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class,
			shadowOf(_main).getNextStartedActivity()).setup().get();
		menu.getListView().performItemClick(null, kGoogleRow, kGoogleRow);
		GoogleAccountActivity account = Robolectric.buildActivity(GoogleAccountActivity.class,
			shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
		assertNoEditorControls(account);
		account.doLogin(null);
		// doLogin starts the account chooser with request code 32. The test answers it with OK and
		// the account name, as the chooser would.
		ShadowActivity.IntentForResult chooser = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(32, chooser.requestCode);
		shadowOf(account).receiveResult(chooser.intent, Activity.RESULT_OK,
			new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, aUser));
		return account;
	}

	/** The account editor's bar, fields and rows, whose handlers the Google screen lacks, are gone. */
	private static void assertNoEditorControls(GoogleAccountActivity aAccount) {
		assertNull(aAccount.findViewById(R.id.GoogleAccountBar));
		assertNull(aAccount.findViewById(R.id.GoogleAccountEditLayout));
	}

	/** The GoogleSettingActivity that aAccount opens once the calendars are listed. */
	private static GoogleSettingActivity settings(GoogleAccountActivity aAccount) {
		// The account screen finishes only after the calendars are listed; its next started
		// activity is the setting screen.
		waitFor(aAccount::isFinishing);
		return Robolectric.buildActivity(GoogleSettingActivity.class,
			shadowOf(aAccount).getNextStartedActivity()).setup().get();
	}

	/** The rows of the calendar list under aHeader, by title. */
	private static List<View> rows(Activity aSetting, int aHeader, List<String> aTitles) {
		View header = aSetting.findViewById(aHeader);
		ViewGroup content = (ViewGroup) header.getParent();
		// The list is the header's next sibling in the same parent.
		ViewGroup list = (ViewGroup) content.getChildAt(content.indexOfChild(header) + 1);
		List<View> rows = new ArrayList<View>();
		// Only children with a CalendarRowText count as rows. Titles are added in the same order
		// as rows, so an index in one fits the other.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.CalendarRowText);
			if (text != null) {
				rows.add(list.getChildAt(i));
				aTitles.add(text.getText().toString());
			}
		}
		return rows;
	}

	private static void click(Activity aSetting, int aHeader, String aTitle) {
		List<String> titles = new ArrayList<String>();
		List<View> rows = rows(aSetting, aHeader, titles);
		// A missing title gives −1 and get(−1) throws, which fails the test.
		rows.get(titles.indexOf(aTitle)).performClick();
	}

	private static void waitForSync() {
		waitFor(() -> !ExecutionQueue.hasSynchronizer());
	}

	private void pull(String aUser, String aTitle) {
		// Signs in, ticks aTitle under the Google-to-app header, saves and waits, so the
		// calendar's events are local when it returns.
		GoogleSettingActivity setting = settings(chooseAccount(aUser));
		click(setting, R.id.GoogleSettingGoogleToSnapcalLayout, aTitle);
		setting.endEdit(null);
		waitForSync();
	}

	private TwitcalEvent local(String aSummary) {
		// Searches every calendar and returns the first event with that summary, or null.
		for (TwitcalCalendar calendar : _cm.calendarArray()) {
			for (TwitcalEvent event : _cm.eventsByCalendar(calendar)) {
				if (aSummary.equals(event.summary())) {
					return event;
				}
			}
		}
		return null;
	}

	@Test
	public void connectsAccountAndListsItsCalendars() throws Exception {
		start();
		// With an app account the listing also sends an empty batch of changed calendars.
		AccountTest.register(_main, "ann.google@example.com", "pw1");
		newCalendar(google("ann@example.com"), "Work");
		GoogleSettingActivity setting = settings(chooseAccount("ann@example.com"));
		List<String> titles = new ArrayList<String>();
		rows(setting, R.id.GoogleSettingGoogleToSnapcalLayout, titles);
		// The primary calendar, titled with the account name, comes first, then "Work".
		assertEquals(Arrays.asList("ann@example.com", "Work"), titles);
		assertEquals("ann@example.com",
			((TextView) setting.findViewById(R.id.GoogleSettingUsernameText)).getText().toString());
		assertEquals("ann@example.com",
			_main.getSharedPreferences("Twitcal.preference", 0).getString("GoogleAccountName", null));

		// Reopens the account screen from the setting screen; logging out there and confirming
		// signs Google out.
		setting.selectAccount(null);
		GoogleAccountActivity account = Robolectric.buildActivity(GoogleAccountActivity.class,
			shadowOf(setting).getNextStartedActivityForResult().intent).setup().get();
		assertNoEditorControls(account);
		account.findViewById(R.id.GoogleAccountLogoutLayout).performClick();
		EventEditTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(GoogleServer.defaultServer().isSignedIn());
	}

	@Test
	public void accountSignedInAfterStartUpdatesAtItsInterval() throws Exception {
		start();
		Calendar api = google("ida@example.com");
		String work = newCalendar(api, "Work");
		pull("ida@example.com", "Work");
		// Added only after the pull, so just a later update can bring it in.
		api.events().insert(work, timed("Lunch", CalendarProfile.today() + 36 * kHour)).execute();
		GoogleSettingActivity setting = openSetting(_main, kGoogleRow, GoogleSettingActivity.class);
		setting.startAutoUpdateSetting(null);
		// Item 1 of the auto-update choices sets an interval; the event appears without a manual
		// download.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		setting.endEdit(null);
		waitFor(() -> local("Lunch") != null);
	}

	@Test
	public void choosesCalendarsToPullAndPushAndRange() throws Exception {
		start();
		Calendar api = google("bob@example.com");
		String work = newCalendar(api, "Work");
		TwitcalCalendar mine = _cm.calendarWithTitle("Mine");
		GoogleSettingActivity setting = settings(chooseAccount("bob@example.com"));
		// "Work" is pulled from Google into the app; "Mine" is pushed from the app to Google.
		click(setting, R.id.GoogleSettingGoogleToSnapcalLayout, "Work");
		click(setting, R.id.GoogleSettingSnapcalToGoogleLayout, "Mine");
		setting.startSyncDurationSetting(null);
		// Item 0 of the range list; the assertion below reads it back as 0 against the default of
		// 30.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		setting.endEdit(null);
		waitForSync();
		assertTrue(_cm.calendarBySyncId(work).isGoogleCalendar());
		assertEquals("Mine", listEntry(api, mine.syncId()).getSummary());
		// Only the RGB bits count, e.g. 0xFF3366CC & 0xffffff gives "#3366cc".
		assertEquals(String.format("#%06x", mine.color() & 0xffffff), listEntry(api, mine.syncId()).getBackgroundColor());
		assertEquals(0, _main.getSharedPreferences("Twitcal.preference", 0).getInt("GoogleSyncDuration", 30));
	}

	@Test
	public void googleEventsAppearAndCancelledOnesGo() throws Exception {
		start();
		Calendar api = google("cid@example.com");
		String work = newCalendar(api, "Work");
		// Lunch starts 34 hours after today's value and lasts an hour.
		long start = CalendarProfile.today() + 34 * kHour;
		String lunch = api.events().insert(work, timed("Lunch", start)).execute().getId();
		LocalDate day = LocalDate.now().plusDays(3);
		// Date-only start and end a day apart, an all-day event on one day.
		api.events().insert(work, new Event().setSummary("Holiday")
			.setStart(new EventDateTime().setDate(new DateTime(day.toString())))
			.setEnd(new EventDateTime().setDate(new DateTime(day.plusDays(1).toString())))).execute();
		// Four weekly instances starting two hours after Lunch.
		Event weekly = api.events().insert(work, timed("Weekly", start + 2 * kHour)
			.setRecurrence(Arrays.asList("RRULE:FREQ=WEEKLY;COUNT=4"))).execute();
		Event second = api.events().instances(work, weekly.getId())
			.setOriginalStart(new DateTime(start + 2 * kHour + 7 * 24 * kHour).toStringRfc3339()).execute().getItems().get(0);
		api.events().update(work, second.getId(), second.setSummary("Moved")).execute();
		pull("cid@example.com", "Work");

		assertEquals(start, local("Lunch").dtstart());
		assertFalse(local("Lunch").allday());
		assertTrue(local("Holiday").allday());
		// Three, because the moved week is now its own event; its recurringEventId points back to
		// the series.
		assertEquals(3, local("Weekly").startDateArray().size());
		assertEquals(weekly.getId(), local("Moved").recurringEventId());

		// The third week is dropped in the app; Google cancels that instance.
		_cm.removeEvent(local("Weekly"), local("Weekly").startDateArray().get(1), 1);
		waitForSync();
		// Of four instances one is cancelled, so the instance list shows 3, the moved one
		// included.
		assertEquals(3, api.events().instances(work, weekly.getId()).execute().getItems().size());

		api.events().delete(work, lunch).execute();
		// Lunch was deleted only on Google; the download button fetches that change.
		_main.pressDownloadButton(null);
		waitForSync();
		assertNull(local("Lunch"));
	}

	@Test
	public void appEventsReachPushedCalendar() throws Exception {
		start();
		Calendar api = google("dee@example.com");
		TwitcalCalendar mine = _cm.calendarWithTitle("Mine");
		GoogleSettingActivity setting = settings(chooseAccount("dee@example.com"));
		click(setting, R.id.GoogleSettingSnapcalToGoogleLayout, "Mine");
		setting.endEdit(null);
		waitForSync();

		// The main view reads the dates when it draws, which a test window does not do.
		_cm.dateInfoArray();
		// New-event values for today, placed in the pushed "Mine" calendar.
		Map<String, Object> values = _cm.eventDictWithEvent(null, CalendarProfile.today(), 10);
		values.put("calendar", mine.uid());
		values.put("summary", "Dentist");
		TwitcalEvent event = _cm.updateEvent(null, values, 0);
		waitForSync();
		// The pushed calendar holds only this event, so index 0 is it.
		Event remote = api.events().list(mine.syncId()).execute().getItems().get(0);
		assertEquals("Dentist", remote.getSummary());
		// Google's start time must match dtstart in milliseconds.
		assertEquals(event.dtstart(), remote.getStart().getDateTime().getValue());

		// Values of the existing event, so only the summary changes.
		values = _cm.eventDictWithEvent(event, 0, 0);
		values.put("summary", "Dentist at noon");
		_cm.updateEvent(event, values, 0);
		waitForSync();
		assertEquals("Dentist at noon", api.events().list(mine.syncId()).execute().getItems().get(0).getSummary());

		_cm.removeEvent(event, event.startDate(), 0);
		waitForSync();
		assertTrue(api.events().list(mine.syncId()).execute().getItems().isEmpty());
	}

	@Test
	public void eventMadeWhileGoogleFailsIsUploadedAtNextStart() throws Exception {
		// The property is restored in finally, along with stopping the server, so later tests
		// reach the usual host.
		String root = System.getProperty("hyperion.google.calendar");
		GoogleCalendarHost host = new GoogleCalendarHost();
		// Read on the server's thread and set on the test's thread.
		AtomicBoolean down = new AtomicBoolean();
		// While down, Google answers every call with a temporary 503.
		HttpServer server = Hosts.serve("hyperion.google.calendar", exchange -> {
			if (down.get()) {
				// A length of −1 sends the 503 with no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			} else {
				host.handle(exchange);
			}
		});
		try {
			start();
			Calendar api = google("jon@example.com");
			TwitcalCalendar mine = _cm.calendarWithTitle("Mine");
			GoogleSettingActivity setting = settings(chooseAccount("jon@example.com"));
			click(setting, R.id.GoogleSettingSnapcalToGoogleLayout, "Mine");
			setting.endEdit(null);
			waitForSync();

			// Set only after the push is set up, so just the new event's upload fails.
			down.set(true);
			// The main view reads the dates when it draws, which a test window does not do.
			_cm.dateInfoArray();
			Map<String, Object> values = _cm.eventDictWithEvent(null, CalendarProfile.today(), 10);
			values.put("calendar", mine.uid());
			values.put("summary", "Dentist");
			_cm.updateEvent(null, values, 0);
			// Waits for the failed attempt to end before the host comes back.
			waitForSync();
			down.set(false);
			// The next start takes up the failed upload from the saved retry queue.
			resetProcess();
			start();
			waitForSync();
			List<String> remote = new ArrayList<String>();
			for (Event event : api.events().list(mine.syncId()).execute().getItems()) {
				remote.add(event.getSummary());
			}
			// Exactly one "Dentist": the retried upload arrived once.
			assertEquals(Arrays.asList("Dentist"), remote);
		} finally {
			server.stop(0);
			System.setProperty("hyperion.google.calendar", root);
		}
	}

	@Test
	public void googleColourIsChosenForGoogleCalendar() throws Exception {
		start();
		Calendar api = google("eve@example.com");
		String work = newCalendar(api, "Work");
		pull("eve@example.com", "Work");
		Intent intent = new Intent(_main, EditCalendarActivity.class)
			.putExtra("com.pelvonia.hyperion.calendar.uid", _cm.calendarBySyncId(work).uid());
		EditCalendarActivity edit = Robolectric.buildActivity(EditCalendarActivity.class, intent).setup().get();
		shadowOf(edit).clickMenuItem(Menu.FIRST);
		edit.startSelectColor(null);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		GoogleColorSelectActivity colors = Robolectric.buildActivity(GoogleColorSelectActivity.class, pick.intent).setup().get();
		ListView list = colors.findViewById(R.id.ColorListView);
		// Taps row 5 of the colour list; the test then hands the colour screen's result code and
		// intent to the editor as its reply.
		list.getAdapter().getView(5, null, list).performClick();
		shadowOf(edit).receiveResult(pick.intent, shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());
		edit.endEdit(null);
		waitForSync();
		// The Google colour at index 5, as six hex digits, is now Work's background.
		assertEquals(String.format("#%06x", ColorManager.googleColors()[5] & 0xffffff), listEntry(api, work).getBackgroundColor());
	}

	@Test
	public void removingSyncedCalendarAsksAndRemovesGoogleCalendar() throws Exception {
		start();
		Calendar api = google("fay@example.com");
		Robolectric.buildActivity(EvernoteOAuthActivity.class).setup();
		EvernoteSettingActivity evernote = Robolectric.buildActivity(EvernoteSettingActivity.class).setup().get();
		// First tap turns on the Food calendar, which is then pushed to Google.
		evernote.findViewById(R.id.EvernoteSettingSyncFoodButton).performClick();
		GoogleSettingActivity setting = settings(chooseAccount("fay@example.com"));
		click(setting, R.id.GoogleSettingSnapcalToGoogleLayout, _main.getString(R.string.EvernoteFood));
		setting.endEdit(null);
		waitForSync();
		String food = _cm.calendarByTitle(_main.getString(R.string.EvernoteFood)).syncId();
		assertEquals(_main.getString(R.string.EvernoteFood), listEntry(api, food).getSummary());

		// Second tap turns Food off; a dialog naming the calendar asks about its Google copy.
		evernote.findViewById(R.id.EvernoteSettingSyncFoodButton).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) ask.findViewById(R.id.VerticalButtonsText)).getText().toString()
			.contains(_main.getString(R.string.EvernoteFood)));
		// Button 1 removes the Google calendar too, so the list no longer has it.
		ask.findViewById(R.id.VerticalButton1).performClick();
		waitForSync();
		assertNull(listEntry(api, food));
	}

	@Test
	public void refusedTokenGoesThroughConsentAndSignsIn() throws Exception {
		start();
		// With access revoked the token is refused, so sign-in starts a consent screen with
		// request code 34.
		GoogleAuthUtil.revokeAccess("gus@example.com");
		GoogleAccountActivity account = chooseAccount("gus@example.com");
		waitFor(() -> shadowOf(account).peekNextStartedActivityForResult().requestCode == 34);
		ShadowActivity.IntentForResult consent = shadowOf(account).getNextStartedActivityForResult();
		// Access is granted before the consent result comes back, so the retried token succeeds.
		GoogleAuthUtil.grantAccess("gus@example.com");
		shadowOf(account).receiveResult(consent.intent, Activity.RESULT_OK, null);
		GoogleSettingActivity setting = settings(account);
		assertEquals("gus@example.com",
			((TextView) setting.findViewById(R.id.GoogleSettingUsernameText)).getText().toString());

		// Refused again, a reload of the list says that access failed.
		GoogleAuthUtil.revokeAccess("gus@example.com");
		setting.pressDownloadButton(null);
		String failed = setting.getString(R.string.FailedToAccessAndroidCalendars);
		// String.valueOf turns a missing message into "null", so the wait goes on instead of
		// throwing.
		waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void staleSyncTokenFallsBackToUpdatedMinAcrossPages() throws Exception {
		start();
		Calendar api = google("hal@example.com");
		String work = newCalendar(api, "Work");
		long start = CalendarProfile.today() + 30 * kHour;
		List<String> ids = new ArrayList<String>();
		// 25 one-hour events from 30 hours after today's value.
		for (int i = 0; i < 25; i++) {
			ids.add(api.events().insert(work, timed("Event " + i, start + i * kHour)).execute().getId());
		}
		pull("hal@example.com", "Work");
		TwitcalCalendar calendar = _cm.calendarBySyncId(work);
		assertEquals(25, _cm.eventsByCalendar(calendar).size());

		// Kept to prove that the next sync stores a fresh one.
		String token = calendar.syncToken();
		api.events().delete(work, ids.get(0)).execute();
		// With the token expired, the next download must find the deleted event another way,
		// through updatedMin.
		GoogleCalendarHost.expireSyncTokens();
		_main.pressDownloadButton(null);
		waitForSync();
		// 24: the event deleted on Google is gone locally.
		assertEquals(24, _cm.eventsByCalendar(calendar).size());
		assertNotEquals(token, calendar.syncToken());
	}
}
