/*
 * Tests Twitter features: a sign-in that outlives a process reset until sign-out, Twitter names
 * among calendar recipients, and tweeting an event. signIn drives the settings screen's sign-in
 * request through TwitterSignInActivity and fetches the stub's sign-in URL without following
 * redirects. It passes the Location header to the running sign-in screen as a browser's return to
 * the app. settingText reads the account line of the Twitter settings, reached through settings
 * row 1, while kShareRow opens the share screen. The tweet test also checks refusals while signed
 * out, that a recreated screen alone shows the refusal, and that a screen started without the
 * app's server closes.
 */
package com.pelvonia.hyperion;

import static com.pelvonia.hyperion.AccountTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.EditRecipientsActivity;
import com.pelvonia.hyperion.activity.ShareCalendarActivity;
import com.pelvonia.hyperion.activity.TweetEventActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.activity.TwitterSettingActivity;
import com.pelvonia.hyperion.activity.TwitterSignInActivity;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.stubs.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class TwitterTest extends AppTestCase {
	/**
	 * Settings-menu row that opens ShareCalendarActivity.
	 */
	private static final int kShareRow = 10;

	@Test
	public void signInSurvivesRestartThenSignOut() throws Exception {
		TwitcalMain main = launch();
		signIn(main, "kim");
		// The account line reads the TwitterAccount label, ": " and the screen name.
		assertEquals(main.getString(R.string.TwitterAccount) + ": kim", settingText(main));

		// After a process reset the name must still appear, read back from stored data.
		resetProcess();
		main = launch();
		assertEquals(main.getString(R.string.TwitterAccount) + ": kim", settingText(main));
		TwitterSettingActivity settings = openSetting(main, 1, TwitterSettingActivity.class);
		settings.doSignInOut(null);
		// Confirms sign-out in the dialog; the next start then shows the signed-out message.
		ShadowDialog.getLatestDialog().findViewById(R.id.VerticalButton1).performClick();

		resetProcess();
		main = launch();
		assertEquals(main.getString(R.string.YouneedtosigninonTwitterWebSitetoenableTwitterAccount_),
			settingText(main));
	}

	@Test
	public void twitterNameAmongRecipientsShowsAsTwitterRow() throws Exception {
		TwitcalMain main = launch();
		ShareCalendarActivity share = openSetting(main, kShareRow, ShareCalendarActivity.class);
		share.startEditRecipients(null);
		ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditRecipientsActivity.class, request.intent).setup().get();
		// Two clicks add two empty rows, filled in order below.
		edit.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		edit.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		// A leading @ marks a Twitter name; its row shows the name without it.
		rows(edit, R.id.EditAddressViewLayout).get(0).setText("@lee");
		rows(edit, R.id.EditAddressViewLayout).get(1).setText("max@example.com");
		edit.findViewById(R.id.EditAddressOKButton).performClick();
		shadowOf(share).receiveResult(request.intent, shadowOf(edit).getResultCode(),
			shadowOf(edit).getResultIntent());
		// Saving the recipients sets off the fetch of the Twitter name's picture.
		share.endEdit(null);

		// The picture comes from the profile image host; once stored, the screens show it.
		waitFor(() -> TwitterServer.defaultServer().imageForTwitterName("lee") != null);
		// Reopened so the screen is built after the picture was stored.
		share = openSetting(main, kShareRow, ShareCalendarActivity.class);
		ViewGroup recipients = share.findViewById(R.id.ShareCalendarRecipientsText);
		TextView twitterRow = (TextView) recipients.getChildAt(0);
		assertEquals("lee", twitterRow.getText().toString());
		// A Twitter row has gray text and a drawable at index 2, the right side of the left, top,
		// right, bottom order.
		assertEquals(Color.GRAY, twitterRow.getCurrentTextColor());
		assertNotNull(twitterRow.getCompoundDrawables()[2]);
		// The email address keeps second place, the order it was entered.
		assertEquals("max@example.com", ((TextView) recipients.getChildAt(1)).getText().toString());
	}

	@Test
	public void tweetAnEventAndRefuseItWhileSignedOut() throws Exception {
		TwitcalMain main = launch();
		AccountTest.register(main, "lou@example.com", "pw");
		EventEditTest.newEvent(main, "Party", 12, 20).endEdit(null);
		TwitcalEvent party = EventEditTest.find("Party");

		// Signed out, the event's tweet button leads to the Twitter settings; a tweet sent anyway
		// is refused by the server and the screen stays.
		EventEditTest.view(main, party, party.dtstart()).findViewById(R.id.ViewEventTweetButton).performClick();
		// Signed out, the tweet button starts the Twitter settings screen rather than the tweet
		// screen.
		assertEquals(TwitterSettingActivity.class.getName(),
			shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Built directly with the event's uid, to send a tweet while still signed out.
		ActivityController<TweetEventActivity> screen = Robolectric.buildActivity(TweetEventActivity.class,
			new Intent(main, TweetEventActivity.class).putExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID, party.uid())).setup();
		TweetEventActivity tweet = screen.get();
		tweet.endEdit(null);
		// The refusal shows as the invalid username or password alert, and the screen stays open.
		assertEquals(main.getString(R.string.InvalidTwitterusernameorpassword) + "|", AccountTest.dialog());
		assertFalse(tweet.isFinishing());
		// Sent again and turned before the answer, the refusal shows on the new screen only.
		tweet.endEdit(null);
		// recreate replaces the activity before the pending request answers.
		screen.recreate();
		screen.get().endEdit(null);
		// Waits for the new screen's single alert, then checks the old instance got none.
		waitFor(() -> AccountTest.alerts(screen.get()) == 1);
		assertEquals(0, AccountTest.alerts(tweet));

		signIn(main, "nia");
		EventEditTest.view(main, party, party.dtstart()).findViewById(R.id.ViewEventTweetButton).performClick();
		tweet = follow(main, TweetEventActivity.class);
		AccountTest.type(tweet, R.id.TweetEventTweetText, "Come along");
		// The footer previews the typed text, " - " and the event title.
		assertTrue(((TextView) tweet.findViewById(R.id.TweetEventFooterText)).getText().toString()
			.contains("Come along - Party"));
		tweet.endEdit(null);
		// The screen finishes once the tweet is sent.
		waitFor(tweet::isFinishing);
		// The last tweet the stub recorded holds the screen name, the text and an ics body with
		// the event's UID.
		Map<String, String> sent = AppServer.get().tweets().get(AppServer.get().tweets().size() - 1);
		assertEquals("nia", sent.get("screenName"));
		assertEquals("Come along", sent.get("tweet"));
		assertTrue(sent.get("ics").contains("UID:" + party.uid()));
		// Sending also records a nonzero last-tweeted value on the stored event.
		assertTrue(CalendarManager.defaultCalendarManager().eventByUid(party.uid()).lastTwittered() != 0);

		// Started without the app's server, as after a process start that skipped the main
		// screen, it closes as the share screen does.
		setStatic(TwitcalServer.class, "_server", null);
		// With the static server cleared, the tweet screen finishes during setup.
		assertTrue(Robolectric.buildActivity(TweetEventActivity.class, tweet.getIntent()).setup().get().isFinishing());
	}

	/** Signs in from the Twitter settings, as the browser would come back to the app. */
	static void signIn(TwitcalMain aMain, String aScreenName) throws Exception {
		TwitterSettingActivity settings = openSetting(aMain, 1, TwitterSettingActivity.class);
		settings.doSignInOut(null);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		ActivityController<TwitterSignInActivity> signIn =
			Robolectric.buildActivity(TwitterSignInActivity.class, request.intent).setup();
		// The sign-in URL from the request's extra gets screen_name appended; that name is what
		// the settings show afterwards.
		HttpURLConnection page = (HttpURLConnection) new URL(
			request.intent.getStringExtra("com.pelvonia.hyperion.url") + "&screen_name=" + aScreenName)
			.openConnection();
		// Redirects are not followed, so the Location header, the address a browser would open
		// next, can be read.
		page.setInstanceFollowRedirects(false);
		// Delivers that address as a VIEW intent to the running sign-in screen, as a browser
		// returning to the app does.
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		// Hands the sign-in result to settings with no data, so only the result code carries the
		// outcome.
		shadowOf(settings).receiveResult(request.intent, shadowOf(signIn.get()).getResultCode(), null);
		// The settings screen then sets RESULT_OK as its own result.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	private static String settingText(TwitcalMain aMain) {
		TwitterSettingActivity settings = openSetting(aMain, 1, TwitterSettingActivity.class);
		return ((TextView) settings.findViewById(R.id.TwitterSettingText)).getText().toString();
	}
}
