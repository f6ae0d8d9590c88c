/*
 * Tests sharing between accounts by running two simulated phones one after another in a single
 * Robolectric process. otherDevice pauses the current app, swaps its shared preferences, database
 * directory and files directory with a saved copy, resets the process and starts the app again, so
 * one test can act as sender, then recipient, then sender again. Sending is awaited by polling the
 * outbox directory until it is empty, and downloads by a listener flag set when a download ends.
 * The AppServer stub's inboxes show what reached each address. The tests cover sharing then
 * removing an event, sharing a calendar, and a reload whose account signs out before its download
 * runs.
 */
package com.pelvonia.hyperion;

import static com.pelvonia.hyperion.AccountTest.register;
import static com.pelvonia.hyperion.AccountTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.EditRecipientsActivity;
import com.pelvonia.hyperion.activity.ListCalendarActivity;
import com.pelvonia.hyperion.activity.ShareCalendarActivity;
import com.pelvonia.hyperion.activity.ShareEventActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.stubs.AppServer;
import com.pelvonia.hyperion.view.ViewEventDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SharingTest extends AppTestCase {
	/**
	 * The other phone's preferences; empty before the first swap, and each swap stores the current
	 * phone's values here.
	 */
	private Map<String, ?> _otherPrefs = new HashMap<String, Object>();

	@Test
	public void shareEventDownloadAtRecipientThenRemove() throws Exception {
		// The sender's phone starts without window focus; the recipient's first start below gets
		// it.
		ActivityController<TwitcalMain> phone = start(false);
		TwitcalMain main = phone.get();
		register(main, "hal@example.com", "pw");
		TwitcalEvent dinner = newEvent(main, "Dinner");
		EventEditTest.view(main, dinner, dinner.dtstart()).findViewById(R.id.ViewEventShareButton)
			.performClick();
		Activity share = follow(main, ShareEventActivity.class);
		// Each click adds one empty address row; the two rows are filled in order below.
		share.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		share.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		rows(share, R.id.EditAddressViewLayout).get(0).setText("gus@example.com");
		rows(share, R.id.EditAddressViewLayout).get(1).setText("ivy@example.com");
		share.findViewById(R.id.EditAddressOKButton).performClick();
		// The inbox is checked only after the outbox has emptied.
		sent();
		assertTrue(AppServer.get().inbox("ivy@example.com").contains(dinner.uid()));

		// The recipient registers on his phone; the reload button fetches the event, whose sender
		// is unknown there.
		phone = otherDevice(phone, true);
		main = phone.get();
		register(main, "gus@example.com", "pw");
		reload(main);
		main.pressDownloadButton(null);
		// The fetched event waits for a calendar to be picked; pressing download opens the
		// calendar list for a result, naming the sender in INTENT_EXTRA_EVENT_FROM.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ListCalendarActivity pick = Robolectric.buildActivity(ListCalendarActivity.class, request.intent)
			.setup().get();
		assertEquals("hal@example.com", request.intent.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_FROM));
		((android.view.ViewGroup) pick.findViewById(R.id.ListCalendarLayout)).getChildAt(0).performClick();
		// Hands the list's result back to the main screen as the framework would, after the first
		// calendar row was clicked; the event is then stored under the sender's uid.
		shadowOf(main).receiveResult(request.intent, shadowOf(pick).getResultCode(),
			shadowOf(pick).getResultIntent());
		TwitcalEvent received = CalendarManager.defaultCalendarManager().eventByUid(dinner.uid());
		assertEquals("Dinner", received.summary());
		// The stored copy keeps the sender's address as its from field.
		assertEquals("hal@example.com", received.from());

		// The sender removes it; the recipient's next reload removes it there too.
		phone = otherDevice(phone, false);
		main = phone.get();
		// Re-read from the sender's own store, which the swap has just put back in place.
		dinner = CalendarManager.defaultCalendarManager().eventByUid(dinner.uid());
		EventEditTest.view(main, dinner, dinner.dtstart()).findViewById(R.id.ViewEventDeleteButton)
			.performClick();
		// Confirms the delete prompt, which queues the removal for the recipient.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sent();
		// Swaps back to the recipient's phone; no focus, as its first start has already happened.
		main = otherDevice(phone, false).get();
		reload(main);
		assertNull(CalendarManager.defaultCalendarManager().eventByUid(dinner.uid()));
	}

	@Test
	public void shareCalendarWithItsRecipients() throws Exception {
		TwitcalMain main = launch();
		register(main, "kay@example.com", "pw");
		TwitcalEvent standup = newEvent(main, "Standup");
		// Settings row 10 opens the calendar sharing screen.
		ShareCalendarActivity share = openSetting(main, 10, ShareCalendarActivity.class);
		share.startEditRecipients(null);
		// The recipients editor is started for a result; the test builds it from that request and
		// returns its result by hand.
		ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditRecipientsActivity.class, request.intent).setup().get();
		edit.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		rows(edit, R.id.EditAddressViewLayout).get(0).setText("jon@example.com");
		edit.findViewById(R.id.EditAddressOKButton).performClick();
		shadowOf(share).receiveResult(request.intent, shadowOf(edit).getResultCode(),
			shadowOf(edit).getResultIntent());
		// The added address shows as the first child of the recipients list.
		assertEquals("jon@example.com",
			((TextView) ((android.view.ViewGroup) share.findViewById(R.id.ShareCalendarRecipientsText))
				.getChildAt(0)).getText().toString());
		// Saving shares the calendar's events, so the recipient's inbox gets the event's uid once
		// the outbox is sent.
		share.endEdit(null);
		sent();
		assertTrue(AppServer.get().inbox("jon@example.com").contains(standup.uid()));
	}

	@Test
	public void reloadEndsWhenTheAccountIsGoneBeforeTheDownloadRuns() throws Exception {
		TwitcalMain main = launch();
		register(main, "lyn@example.com", "pw");
		TwitcalServer ts = TwitcalServer.defaultServer();
		// Registered before download starts, so this flag belongs to this download.
		boolean[] ended = downloadEnd();
		// The download thread waits for the server's lock while the account signs out.
		synchronized (ts) {
			main.pressDownloadButton(null);
			ts.signOut();
		}
		// Passes only if the download still reaches its end listener after its account has gone.
		waitFor(() -> ended[0]);
		assertFalse(ts.isDownloading());
	}

	private static TwitcalEvent newEvent(TwitcalMain aMain, String aTitle) throws Exception {
		EventEditTest.newEvent(aMain, aTitle, 10, 19).endEdit(null);
		return EventEditTest.find(aTitle);
	}

	/** Presses reload and lets the app handle the download once it has ended. */
	private static void reload(TwitcalMain aMain) {
		// Registered before pressing, so the end of this download cannot be missed.
		boolean[] ended = downloadEnd();
		aMain.pressDownloadButton(null);
		waitFor(() -> ended[0]);
		// The flag is set on the download's thread; idling then runs what the app posted to the
		// main thread in reply.
		ShadowLooper.idleMainLooper();
	}

	/** A flag set at the next download's end, after the app's own listener has posted its work. */
	private static boolean[] downloadEnd() {
		// A one-element array lets the anonymous listener set a value the caller polls.
		boolean[] ended = new boolean[1];
		TwitcalServer.defaultServer().addDownloadListener(new TwitcalServer.DownloadListener() {
			public void willDownload(TwitcalServer.DownloadEvent e) {
			}

			public void didDownload(TwitcalServer.DownloadEvent e) {
				ended[0] = true;
			}
		});
		return ended;
	}

	/** Waits until the outbox has been sent. */
	private static void sent() {
		File outbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outbox");
		// The outbox directory holds queued items until sent; list() returning none means all have
		// gone out.
		waitFor(() -> outbox.list().length == 0);
	}

	/** Starts the app as AppTestCase.launch does, with the window focus a first start gets. */
	private ActivityController<TwitcalMain> start(boolean aFocus) {
		// The same action and category as a launcher start.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<TwitcalMain> controller =
			Robolectric.buildActivity(TwitcalMain.class, intent).create();
		// Waits after create() until GoogleServer exists, before the activity goes on to start and
		// resume.
		waitFor(() -> GoogleServer.defaultServer() != null);
		// aFocus decides whether this start gets the window focus.
		controller.start().postCreate(null).resume().visible().windowFocusChanged(aFocus);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Puts this phone's data aside, brings back the other phone's and starts the app there. The
	 * first start on a phone gets the window focus, which runs the app's first-time work.
	 */
	@SuppressWarnings("unchecked")
	private ActivityController<TwitcalMain> otherDevice(ActivityController<TwitcalMain> aCurrent,
			boolean aFocus) throws Exception {
		aCurrent.pause();
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(TwitcalMain.PREF_NAME, 0);
		// Copies the current values before clearing, since the editor's clear drops them from the
		// shared file.
		Map<String, ?> mine = new HashMap<String, Object>(prefs.getAll());
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> e : _otherPrefs.entrySet()) {
			Object v = e.getValue();
			// The chain writes String, Integer, Long and Boolean; any other type reaches the
			// Boolean cast.
			if (v instanceof String)
				editor.putString(e.getKey(), (String) v);
			else if (v instanceof Integer)
				editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Long)
				editor.putLong(e.getKey(), (Long) v);
			else
				editor.putBoolean(e.getKey(), (Boolean) v);
		}
		// commit writes synchronously, so the swapped values are on disk before the process reset.
		editor.commit();
		_otherPrefs = mine;
		Field helper = CalendarManager.class.getDeclaredField("_databaseHelper");
		helper.setAccessible(true);
		((SQLiteOpenHelper) helper.get(null)).close();
		// Three renames exchange each directory with its .other copy via .swap; on the first swap
		// there is no .other yet, so mkdirs leaves the live directory present and empty.
		for (File dir : new File[] { app.getDatabasePath("twitcal.db").getParentFile(), app.getFilesDir() }) {
			File other = new File(dir.getPath() + ".other");
			File swap = new File(dir.getPath() + ".swap");
			dir.renameTo(swap);
			other.renameTo(dir);
			swap.renameTo(other);
			dir.mkdirs();
		}
		resetProcess();
		return start(aFocus);
	}
}
