/*
 * Robolectric tests that drive the app's Evernote features through its own screens: signing in and
 * out, choosing search tags, turning searched notes into events, saving and updating events as
 * notes, syncing food notes, keeping a queued save across a process restart, and reading dates and
 * places from text. Most tests call connect() first, which launches the main screen, waits for
 * events to load and signs in, leaving _main and _settings set for the rest of the test. Screens
 * are reached by clicking views, following the activity each click starts and handing its result
 * back by hand. Expected values are checked against the note store through the test's own client.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.pelvonia.hyperion.activity.EditEventActivity;
import com.pelvonia.hyperion.activity.EvernoteSaveEventActivity;
import com.pelvonia.hyperion.activity.EvernoteSearchActivity;
import com.pelvonia.hyperion.activity.EvernoteSelectNotebookActivity;
import com.pelvonia.hyperion.activity.EvernoteSelectTagActivity;
import com.pelvonia.hyperion.activity.EvernoteSettingActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.ExecutionQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class EvernoteTest extends AppTestCase {
	/**
	 * Header for every note the tests create: note() and the food test append their body after it
	 * and close the en-note element.
	 */
	private static final String kENML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>";

	private TwitcalMain _main;
	/**
	 * Set only by signIn(), so any test that clicks settings views must call connect() first.
	 */
	private EvernoteSettingActivity _settings;

	/**
	 * Cancelling the OAuth screen must leave the app signed out with the label still reading
	 * Login; a later full sign-in shows "Account: " plus the username the user store reports for
	 * the session token, and the label becomes Relogin.
	 */
	@Test
	public void cancelledSignInLeavesLoginThenConnectShowsUsername() throws Exception {
		start();
		// 4 is the same settings-menu index signIn passes, which opens the Evernote settings
		// screen.
		EvernoteSettingActivity settings = openSetting(_main, 4, EvernoteSettingActivity.class);
		settings.findViewById(R.id.EvernoteSettingLoginLayout).performClick();
		ShadowActivity shadow = shadowOf(settings);
		// Feeds RESULT_CANCELED straight back to the settings screen without running the OAuth
		// screen.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(EvernoteServer.defaultServer().isSignedIn());
		settings = openSetting(_main, 4, EvernoteSettingActivity.class);
		assertEquals(settings.getString(R.string.Login), text(settings, R.id.EvernoteSettingLoginLabel));

		signIn();
		// The expected username comes from a separate user store client rather than from the app.
		String username = session().getClientFactory().createUserStoreClient().getClient().getUser(token()).getUsername();
		assertEquals("Account: " + username, text(_settings, R.id.EvernoteSettingAccountText));
		assertEquals(_settings.getString(R.string.Relogin), text(_settings, R.id.EvernoteSettingLoginLabel));
	}

	/**
	 * After connecting, the logout entry shows a confirmation; idling the main looper runs what
	 * the OK click posted, so the asserts see the sign-out, a null username and the plain account
	 * label.
	 */
	@Test
	public void disconnect() throws Exception {
		connect();
		_settings.findViewById(R.id.EvernoteSettingLogoutLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(EvernoteServer.defaultServer().isSignedIn());
		assertNull(EvernoteServer.defaultServer().username());
		assertEquals(_settings.getString(R.string.EvernoteAccount), text(_settings, R.id.EvernoteSettingAccountText));
	}

	@Test
	public void chooseSearchTags() throws Exception {
		connect();
		// The tag screen needs this note so that it has a "work" row to pick.
		note("Packing list", "Boots", "trip", "work");
		_settings.findViewById(R.id.EvernoteSettingTagsLayout).performClick();
		pickTags(_settings, "work");
		assertEquals("work", text(_settings, R.id.EvernoteSettingTagsText));
	}

	@Test
	public void listsUnfetchedOfflineSayWhyThenClose() throws Exception {
		connect();
		// A null active network, followed by the CONNECTIVITY_ACTION broadcast, makes the app see
		// itself as offline.
		shadowOf((ConnectivityManager)_main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		_main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		_settings.findViewById(R.id.EvernoteSettingTagsLayout).performClick();
		EvernoteSelectTagActivity tags = follow(_settings, EvernoteSelectTagActivity.class);
		// The tag screen stays open to show its alert and finishes only after OK is pressed.
		assertFalse(tags.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(tags.isFinishing());

		// The notebook list says it on the screen that is left after a turn, not the gone one.
		dialogButton(event("Picnic", "Riverside Park"), R.id.ViewEventEvernoteButton);
		EvernoteSaveEventActivity save = follow(_main, EvernoteSaveEventActivity.class);
		save.selectNotebook(null);
		// Built by hand from the started intent, not through follow, so that recreate() can
		// replace the screen the way a rotation does.
		ActivityController<EvernoteSelectNotebookActivity> notebooks = Robolectric.buildActivity(
			EvernoteSelectNotebookActivity.class, shadowOf(save).getNextStartedActivity()).create();
		EvernoteSelectNotebookActivity gone = notebooks.get();
		notebooks.recreate();
		// The discarded instance must have shown no alert; the dialog checked next belongs to the
		// recreated one.
		assertEquals(0, AccountTest.alerts(gone));
		assertFalse(notebooks.get().isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(notebooks.get().isFinishing());
	}

	/**
	 * Only the dinner note carries "trip", so the search lists one row; the event starts on 12
	 * June 2031 at 19:30 local time, ends one hour (3600000 ms) later, takes Harbor Grill as its
	 * location and the note title as its summary.
	 */
	@Test
	public void searchedNoteBecomesEventWithItsDateTimeAndPlace() throws Exception {
		connect();
		Note dinner = note("Team dinner", "Dinner with the team on June 12, 2031 at 7:30 pm at Harbor Grill.", "trip");
		note("Shopping", "Milk on June 13, 2031", "home");
		EvernoteSearchActivity search = search("trip");
		ListView list = search.findViewById(R.id.EvernoteSearchNoteList);
		waitFor(() -> list.getAdapter().getCount() == 1);
		row(list, "Team dinner").performClick();
		// endEdit(null) saves the event the edit screen opened with, which can then be found
		// through the note's guid.
		follow(search, EditEventActivity.class).endEdit(null);
		TwitcalEvent event = CalendarManager.defaultCalendarManager().eventByENnoteId(dinner.getGuid());
		Calendar start = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the expected start falls on an exact minute.
		start.clear();
		start.set(2031, Calendar.JUNE, 12, 19, 30);
		assertEquals(start.getTimeInMillis(), event.dtstart());
		assertEquals(start.getTimeInMillis() + 3600000L, event.dtend());
		assertEquals("Harbor Grill", event.location());
		assertEquals("Team dinner", event.summary());
	}

	@Test
	public void searchFindingNothingSaysSo() throws Exception {
		connect();
		note("Packing list", "Boots", "trip");
		note("Shopping", "Milk", "home");
		// no note has both tags
		EvernoteSearchActivity search = search("trip", "home");
		String noMatches = search.getString(R.string.Nomatches);
		// Waits until the latest alert carries the Nomatches text, because an earlier or different
		// dialog may be the latest one first.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& noMatches.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Pressing OK on the no-match alert finishes the search screen.
		assertTrue(search.isFinishing());
	}

	@Test
	public void savedEventNoteIsUpdatedAfterEditing() throws Exception {
		connect();
		// The "family" tag exists only through this note, so the tag screen has a row for it, and
		// listTags(...).get(0) below can only be this tag.
		note("Packing list", "Boots", "family");
		Notebook notebook = new Notebook();
		notebook.setName("Plans");
		Notebook plans = store().createNotebook(token(), notebook);
		TwitcalEvent event = event("Picnic", "Riverside Park");
		dialogButton(event, R.id.ViewEventEvernoteButton);
		EvernoteSaveEventActivity save = follow(_main, EvernoteSaveEventActivity.class);
		save.selectNotebook(null);
		EvernoteSelectNotebookActivity notebooks = follow(save, EvernoteSelectNotebookActivity.class);
		ListView list = notebooks.findViewById(R.id.EvernoteSelectNotebookList);
		// Waits for two notebook rows, one of them the Plans notebook created above.
		waitFor(() -> list.getAdapter().getCount() == 2);
		row(list, "Plans").performClick();
		// Returns the picked notebook to the save screen before tags are chosen.
		result(save, notebooks);
		save.selectTags(null);
		pickTags(save, "family");
		save.endEdit(null);
		// The note is created after endEdit returns, so the test polls until the event holds its
		// note guid.
		waitFor(() -> event.ennoteId() != null);
		Note note = store().getNote(token(), event.ennoteId(), true, false, false, false);
		assertEquals(plans.getGuid(), note.getNotebookGuid());
		assertEquals(store().listTags(token()).get(0).getGuid(), note.getTagGuids().get(0));
		assertTrue(note.getContent().contains("Riverside Park"));

		dialogButton(event, R.id.ViewEventEditButton);
		EditEventActivity edit = follow(_main, EditEventActivity.class);
		((TextView)edit.findViewById(R.id.EditEventSummaryText)).setText("Picnic by the river");
		edit.endEdit(null);
		// After the edit, Plans must still hold exactly one note, now titled with the new summary;
		// the event's note guid stays unchanged, so the note was updated and not replaced.
		waitFor(() -> notesIn(plans.getGuid()).size() == 1 && "Picnic by the river".equals(notesIn(plans.getGuid()).get(0).getTitle()));
		assertEquals(note.getGuid(), event.ennoteId());
	}

	/**
	 * A note whose content class is evernote.food.meal becomes an event in the food calendar: the
	 * title becomes the summary, the place-name div becomes the location, and the remaining divs
	 * become the description with a blank line between them ("12 Main Street\n\nRich broth.").
	 */
	@Test
	public void foodNotesComeInAsEventsAndExpungedOnesGo() throws Exception {
		connect();
		Note meal = new Note();
		meal.setTitle("Ramen lunch");
		meal.setContent(kENML + "<div style=\"x-evernote:place-name\">Noodle Bar</div><div>12 Main Street</div>"
			+ "<div style=\"x-evernote:meal-review\">Rich broth.</div></en-note>");
		meal.setAttributes(new NoteAttributes());
		meal.getAttributes().setContentClass("evernote.food.meal");
		meal.getAttributes().setPlaceName("Noodle Bar");
		meal = store().createNote(token(), meal);
		// A plain note that must not appear in the food calendar, so the count stays at 1.
		note("Shopping", "Milk", "home");
		_settings.findViewById(R.id.EvernoteSettingSyncFoodButton).performClick();
		_settings.onBackPressed();
		EvernoteServer es = EvernoteServer.defaultServer();
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		waitFor(() -> cm.eventsByCalendar(es.foodCalendar()).size() == 1);
		TwitcalEvent event = cm.eventsByCalendar(es.foodCalendar()).get(0);
		assertEquals("Ramen lunch", event.summary());
		assertEquals("Noodle Bar", event.location());
		assertEquals("12 Main Street\n\nRich broth.", event.desc());

		// a changed note updates its event rather than adding one
		meal.setTitle("Ramen dinner");
		store().updateNote(token(), meal);
		// Downloading again has to update the same event: the title changes while the calendar
		// still holds one event.
		_main.pressDownloadButton(null);
		waitFor(() -> "Ramen dinner".equals(cm.eventsByCalendar(es.foodCalendar()).get(0).summary()));
		assertEquals(1, cm.eventsByCalendar(es.foodCalendar()).size());

		// Once the note is expunged and events are downloaded again, its event must leave the food
		// calendar.
		store().expungeNote(token(), meal.getGuid());
		_main.pressDownloadButton(null);
		waitFor(() -> cm.eventsByCalendar(es.foodCalendar()).isEmpty());
	}

	@Test
	public void queuedSaveSurvivesRestart() throws Exception {
		connect();
		TwitcalEvent event = event("Dentist", "Harbor Clinic");
		String uid = event.uid();
		// the queue is busy, and the process ends before the save has run
		CountDownLatch busy = new CountDownLatch(1);
		// This item blocks the queue on the latch, so the save queued next cannot run before the
		// simulated restart.
		ExecutionQueue.defaultQueue().addAndExecuteExecutionItem(new ExecutionQueue.ExecutionItem() {
			public boolean isSynchronizer() { return false; }
			public boolean isSynchronizer(String aAccount) { return false; }
			public String expression() { return null; }
			public void start() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
				// Marks the item done once the latch is released at the end of the test.
				isFinished = true;
			}
		});
		// Queues a save of the event as a note tagged "health"; the other arguments are left null.
		EvernoteServer.defaultServer().saveEvent(event, null, Arrays.asList("health"), null);
		// a new process start reads the saved queue and runs the save
		resetProcess();
		start();
		waitFor(() -> CalendarManager.defaultCalendarManager().eventByUid(uid).ennoteId() != null);
		Note note = store().getNote(token(), CalendarManager.defaultCalendarManager().eventByUid(uid).ennoteId(), true, false, false, false);
		assertEquals("Dentist", note.getTitle());
		// get(0) can be taken as "health" because the save created the account's only tag.
		assertEquals("health", store().listTags(token()).get(0).getName());
		// Releases the blocked item so its thread does not stay waiting after the test.
		busy.countDown();
	}

	/**
	 * Parsing rules: "3-5pm on 3/4/2031" gives 4 March 2031 from 15:00 to 17:00 (2 × 3600000 ms)
	 * with the text after the date as the location; "4 March 2031" with no time gives an all-day
	 * event at midnight with no location, and the impossible "Feb 30" is not used as the date.
	 */
	@Test
	public void contentRulesForNewEvents() throws Exception {
		launch();
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2031, Calendar.MARCH, 4, 15, 0);
		Map<String, Object> range = cm.eventDictWithContent("Review 3-5pm on 3/4/2031, 12 Main Street, Springfield");
		assertEquals(day.getTimeInMillis(), range.get("dtstart"));
		assertEquals(day.getTimeInMillis() + 2 * 3600000L, range.get("dtend"));
		assertEquals("12 Main Street, Springfield", range.get("location"));
		assertEquals(false, range.get("allday"));
		// Reuses the cleared calendar, so only the date and time fields change and seconds stay
		// zero.
		day.set(2031, Calendar.MARCH, 4, 0, 0);
		Map<String, Object> allday = cm.eventDictWithContent("Holiday on 4 March 2031, not on Feb 30");
		assertEquals(day.getTimeInMillis(), allday.get("dtstart"));
		assertEquals(true, allday.get("allday"));
		assertNull(allday.get("location"));
	}

	/** Starts the app; its first focus loads the events and starts the request queue. */
	private void start() {
		_main = launch();
		_main.onWindowFocusChanged(true);
		// Tests create and look up events, so each waits until the event store has loaded.
		waitFor(() -> CalendarManager.defaultCalendarManager().eventLoaded());
	}

	/**
	 * Leaves _main and _settings set for every test that uses them.
	 */
	private void connect() {
		start();
		signIn();
	}

	/** Opens the Evernote settings from the settings menu, and signs in on the sign-in page. */
	private void signIn() {
		_settings = openSetting(_main, 4, EvernoteSettingActivity.class);
		_settings.findViewById(R.id.EvernoteSettingLoginLayout).performClick();
		// Runs the OAuth screen as started and passes its result back to settings.
		result(_settings, follow(_settings, EvernoteOAuthActivity.class));
		// Sign-in finishes off the click path, so this waits for the account line to show a
		// username.
		waitFor(() -> text(_settings, R.id.EvernoteSettingAccountText).startsWith("Account: "));
	}

	/** Hands aTo's result back to aFrom, which started it. */
	private static void result(Activity aFrom, Activity aTo) {
		// aTo's own intent stands in for the request aFrom sent; the result code and data are what
		// aTo set before finishing.
		shadowOf(aFrom).receiveResult(aTo.getIntent(), shadowOf(aTo).getResultCode(), shadowOf(aTo).getResultIntent());
	}

	/** Picks aNames on the tag screen aFrom has started. */
	private static void pickTags(Activity aFrom, String... aNames) {
		EvernoteSelectTagActivity tags = follow(aFrom, EvernoteSelectTagActivity.class);
		ListView list = tags.findViewById(R.id.EvernoteSelectTagList);
		// Tags load off the click path, so rows are clicked only after some have arrived.
		waitFor(() -> list.getAdapter().getCount() > 0);
		for (String name : aNames) {
			row(list, name).performClick();
		}
		// endEdit records the picked tags as the screen's result, which result() then delivers.
		tags.endEdit(null);
		result(aFrom, tags);
	}

	/**
	 * Sets the search tags on the settings screen, then starts the search, so it needs connect()
	 * first.
	 */
	private EvernoteSearchActivity search(String... aTags) {
		_settings.findViewById(R.id.EvernoteSettingTagsLayout).performClick();
		pickTags(_settings, aTags);
		_settings.findViewById(R.id.EvernoteSettingStartSearchLayout).performClick();
		return follow(_settings, EvernoteSearchActivity.class);
	}

	private void dialogButton(TwitcalEvent aEvent, int aId) {
		// Opens the event's view dialog for its start date; aId selects which button in that
		// dialog is clicked.
		TwitcalMain.startViewEventActivity(_main, aEvent, aEvent.startDate());
		ShadowDialog.getLatestDialog().findViewById(aId).performClick();
	}

	private TwitcalEvent event(String aSummary, String aLocation) {
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		// Takes the default values for a new event at the current time, then overrides summary and
		// location before storing it.
		Map<String, Object> values = cm.eventDictWithEvent(null, System.currentTimeMillis(), 10);
		values.put("summary", aSummary);
		values.put("location", aLocation);
		return cm.updateEvent(null, values, 0);
	}

	private Note note(String aTitle, String aText, String... aTags) throws Exception {
		Note note = new Note();
		note.setTitle(aTitle);
		// Wraps the text in one div inside the ENML header.
		note.setContent(kENML + "<div>" + aText + "</div></en-note>");
		note.setTagNames(Arrays.asList(aTags));
		return store().createNote(token(), note);
	}

	private List<Note> notesIn(String aNotebookGuid) {
		try {
			NoteFilter filter = new NoteFilter();
			filter.setNotebookGuid(aNotebookGuid);
			// Returns at most 10 notes from offset 0; checked exceptions are rethrown unchecked so
			// this can run inside waitFor lambdas.
			return store().findNotes(token(), filter, 0, 10).getNotes();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The test's own client of the replacement, so it shares no connection with the app's. */
	private NoteStore.Client store() throws Exception {
		return session().getClientFactory().createNoteStoreClient().getClient();
	}

	private String token() {
		return session().getAuthToken();
	}

	private EvernoteSession session() {
		return EvernoteSession.getInstance(_main, null, null, null);
	}

	/**
	 * Builds each row from the adapter and returns the first one whose tag, notebook or note text
	 * equals aText exactly; if no row matches, it fails with an AssertionError.
	 */
	private static View row(ListView aList, String aText) {
		ListAdapter adapter = aList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, aList);
			for (int id : new int[] { R.id.TagRowText, R.id.NotebookRowText, R.id.NoteRowText }) {
				TextView text = row.findViewById(id);
				if (text != null && text.getText().toString().equals(aText)) {
					return row;
				}
			}
		}
		throw new AssertionError("no row " + aText);
	}

	private static String text(Activity aActivity, int aId) {
		// The cast means aId must name a TextView on that screen.
		return ((TextView)aActivity.findViewById(aId)).getText().toString();
	}
}
