/*
 * Tests, under Robolectric, that news from the NewsHost stub is fetched at start and offered once
 * through a prompt and a news page. It also checks that an entry whose dates have passed is stored
 * but shows nothing, and that the guide and info screens open from the settings menu. The news
 * tests make AsyncTasks run inline and then drain the main looper, so assertions made right after
 * launch see the finished check. Every test ends by publishing over the stub, so one test's news
 * does not reach the next launch.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.GuideViewActivity;
import com.pelvonia.hyperion.activity.InfoViewActivity;
import com.pelvonia.hyperion.activity.NewsPageActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.news.NewsManager;
import com.pelvonia.hyperion.stubs.NewsHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class NewsGuideInfoTest extends AppTestCase {
	@After
	public void withdrawNews() {
		// Runs after each test and overwrites the stub's entry with id 0 and null dates.
		NewsHost.publish(0, null, null);
	}

	/** Launches the app, whose news checks run as they are started. */
	private TwitcalMain launchAndCheckNews() {
		// Set before launch, so every AsyncTask the news check starts runs on the calling thread
		// instead of waiting in a queue.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TwitcalMain main = launch();
		// Runs what the finished checks posted to the main thread, such as the prompt dialog.
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static String pageOf(Activity aActivity) {
		// Both the news page and the guide screen hold their WebView as the first child of this
		// layout, so one helper reads either page's last loaded URL.
		ViewGroup layout = aActivity.findViewById(R.id.GuideViewLayout);
		return shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void newsIsFetchedAtStartAndItsPageOpensOnce() {
		// Entry 2 runs from 2000-01-01 to 2999-12-31, so today lies inside it; it is offered in fr
		// and en, and the page below loads the en one.
		NewsHost.publish(2, "2000-01-01", "2999-12-31", "fr", "en");
		TwitcalMain main = launchAndCheckNews();
		// Exactly one shown dialog proves the prompt opened only once.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsPageActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the very intent the app started, so its extras decide the title and the URL.
		NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
		assertEquals("News 2", page.getTitle().toString());
		// The URL is the hyperion.news base followed by news/<id>/<language>.html, here
		// news/2/en.html.
		assertEquals(System.getProperty("hyperion.news") + "news/2/en.html", pageOf(page));
	}

	@Test
	public void newsWhoseDatesHavePassedShowsNothing() {
		// Both dates lie in 2001, so the entry's window ended long before today.
		NewsHost.publish(3, "2001-01-01", "2001-12-31", "en");
		launchAndCheckNews();
		// The entry was fetched and kept even though no prompt follows.
		assertNotNull(NewsManager.getInstance().getNewsEntry(3, "en"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Started with no news intent, the page finishes at once.
		NewsPageActivity page = Robolectric.buildActivity(NewsPageActivity.class).setup().get();
		assertTrue(page.isFinishing());
	}

	@Test
	public void guideAndInfoScreensOpenFromTheSettingsMenu() {
		TwitcalMain main = launch();
		// Settings row 9 opens the guide and row 8 the info screen.
		GuideViewActivity guide = openSetting(main, 9, GuideViewActivity.class);
		assertEquals(System.getProperty("hyperion.guide") + "app/android/en/", pageOf(guide));

		InfoViewActivity info = openSetting(main, 8, InfoViewActivity.class);
		String text = ((TextView) info.findViewById(R.id.InfoViewText)).getText().toString();
		// The info text must begin with the build number from TwitcalMain.getVersion().
		assertTrue(text.startsWith("Build Number: " + TwitcalMain.getVersion()));
	}
}
