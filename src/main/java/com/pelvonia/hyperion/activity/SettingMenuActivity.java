/*
 * Three parallel arrays, indexed by list position, give each row's title, screen class and request
 * code. They must stay the same length and in the same order. onCreate turns the titles into a
 * simple ArrayAdapter. onListItemClick swaps in another screen for two rows, depending on sign-in
 * state.
 */
package com.pelvonia.hyperion.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.TwitcalServer;

/**
 * The settings list. Each row opens one settings screen; a request code of -1 starts it without
 * a result.
 */
public class SettingMenuActivity extends ListActivity {
	/**
	 * Row titles, in display order; index i also selects SCREENS[i] and REQUEST_CODES[i].
	 */
	private static final int[] TITLES = {
		R.string.Account, R.string.TwitterAccount, R.string.GoogleCalendar,
		R.string.FacebookAccount, R.string.EvernoteAccount, R.string.Setting_DeviceCalendars,
		R.string.Setting_View, R.string.Setting_General, R.string.Setting_Info, R.string.Setting_Guide,
		R.string.Setting_ShareCalendar,
	};
	private static final Class<?>[] SCREENS = {
		AccountSettingActivity.class, TwitterSettingActivity.class, GoogleAccountActivity.class,
		FacebookSettingActivity.class, EvernoteSettingActivity.class, AndroidCalendarsActivity.class,
		ViewSettingActivity.class, GeneralSettingActivity.class, InfoViewActivity.class,
		GuideViewActivity.class, ShareCalendarActivity.class,
	};
	/**
	 * Android treats a negative request code like startActivity, so those rows send no result
	 * back.
	 */
	private static final int[] REQUEST_CODES = {
		-1, -1, TwitcalMain.REQUEST_GOOGLE_SETTING,
		-1, TwitcalMain.REQUEST_EVERNOTE_SETTING, -1,
		TwitcalMain.REQUEST_VIEW_SETTING, TwitcalMain.REQUEST_GENERAL_SETTING, -1,
		-1, -1,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before the list content is created, since Android rejects it afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Google opens its calendar settings when signed in, and the sign-in screen otherwise. Without
	 * an account, Account opens the registration with its Login button.
	 */
	@Override
	protected void onListItemClick(ListView aList, View aView, int aPosition, long anId) {
		// One position indexes all three arrays.
		Class<?> screen = SCREENS[aPosition];
		if (screen == GoogleAccountActivity.class && GoogleServer.defaultServer().isSignedIn()) {
			screen = GoogleSettingActivity.class;
		} else if (screen == AccountSettingActivity.class && TwitcalServer.defaultServer().account() == null) {
			screen = RegisterAccountActivity.class;
		}
		// The request code stays that of the original row. Google keeps REQUEST_GOOGLE_SETTING
		// even when its settings screen opens, and the full option extra is true only for
		// registration.
		startActivityForResult(new Intent(this, screen)
			.putExtra(TwitcalMain.INTENT_EXTRA_FULL_OPTION, screen == RegisterAccountActivity.class), REQUEST_CODES[aPosition]);
	}
}
