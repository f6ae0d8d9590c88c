package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.appwidget.SnapCalWidget;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.client.FacebookServer;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.iab.IABManager;
import com.pelvonia.hyperion.news.NewsManager;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.CalendarScrollView;
import com.pelvonia.hyperion.view.CalendarToggleView;
import com.pelvonia.hyperion.view.MonthScrollView;
import com.pelvonia.hyperion.view.TimelineHorizontalScrollView;
import com.pelvonia.hyperion.view.TimelineVerticalScrollView;
import com.pelvonia.hyperion.view.TimelineViewHolder;
import com.pelvonia.hyperion.view.ViewEventDialog;
import com.pelvonia.hyperion.view.WeekScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TwitcalMain extends Activity implements
		CalendarManager.CalendarChangeListener,
		CalendarManager.EventChangeListener,
		CalendarProfile.CalendarProfileChangeListener,
		TwitcalServer.DownloadListener,
		ExecutionQueue.ServerEventListener,
		ExecutionQueue.ServerProgressListener {
	/**
	 * Request codes for startActivityForResult. All results arrive in one onActivityResult, so the
	 * values must stay distinct from each other and from the codes further down. Only
	 * REQUEST_SELECT_CALENDAR_FOR_DOWNLOAD, REQUEST_GMS_ERROR_DIALOG and
	 * REQUEST_GOOGLE_OAUTH_AUTHENTICATE are handled in this class, after ViewEventDialog has had
	 * the first chance to take the result.
	 */
	public static final int REQUEST_PICK_IMAGE = 1;
	public static final int REQUEST_RESIZE_IMAGE = 2;
	public static final int REQUEST_PICK_CONTACT = 3;
	public static final int REQUEST_SELECT_CALENDAR = 4;
	public static final int REQUEST_UPDATE_CALENDAR = 5;
	public static final int REQUEST_SELECT_COLOR = 6;
	public static final int REQUEST_PICK_USERNAME = 10;
	public static final int REQUEST_SELECT_CALENDAR_FOR_DOWNLOAD = 11;
	public static final int REQUEST_SELECT_CALENDAR_FOR_FOLLOW = 12;
	public static final int REQUEST_EDIT_RECURRENCE_UNTIL = 13;
	public static final int REQUEST_EDIT_GOOGLE_ACCOUNT = 14;
	public static final int REQUEST_EDIT_GOOGLE_CALENDAR = 15;
	public static final int REQUEST_CAPTURE_IMAGE = 16;
	/**
	 * Intent action and extra keys shared with other activities and the widget. onCreate and
	 * onNewIntent read INTENT_EXTRA_DATE, INTENT_EXTRA_EVENT_UID and INTENT_EXTRA_START_DATE, then
	 * remove each one once it has been acted on, so the same intent does not select the date or
	 * open the event a second time.
	 */
	public static final String ACTION_VIEW_EVENT = "com.pelvonia.hyperion.VIEW.EVENT";
	public static final String ACTION_VIEW_TODAY = "com.pelvonia.hyperion.VIEW.TODAY";
	public static final String INTENT_EXTRA_EVENT_UID = "com.pelvonia.hyperion.event.uid";
	public static final String INTENT_EXTRA_EVENT_SUMMARY = "com.pelvonia.hyperion.event.summary";
	public static final String INTENT_EXTRA_EVENT_FROM = "com.pelvonia.hyperion.event.from";
	public static final String INTENT_EXTRA_IMAGE_FILE = "com.pelvonia.hyperion.imageFile";
	public static final String INTENT_EXTRA_DATE = "com.pelvonia.hyperion.date";
	public static final String INTENT_EXTRA_START_DATE = "com.pelvonia.hyperion.startDate";
	public static final String INTENT_EXTRA_START_HOUR = "com.pelvonia.hyperion.startHour";
	public static final String INTENT_EXTRA_FULL_OPTION = "com.pelvonia.hyperion.fullOption";
	public static final String INTENT_EXTRA_URL = "com.pelvonia.hyperion.url";
	public static final String INTENT_EXTRA_CALENDAR_UID = "com.pelvonia.hyperion.calendar.uid";
	public static final String INTENT_EXTRA_CALENDAR_CONTAINABLE = "com.pelvonia.hyperion.calendar.containable";
	public static final String INTENT_EXTRA_EVENT_FOLLOWER = "com.pelvonia.hyperion.event.follower";
	public static final String INTENT_EXTRA_COLOR_VALUE = "com.pelvonia.hyperion.colorValue";
	public static final String INTENT_EXTRA_NOTE_ID = "com.pelvonia.hyperion.evernote.note.id";
	public static final String INTENT_EXTRA_TAGS = "com.pelvonia.hyperion.evernote.tags";
	public static final String INTENT_EXTRA_NOTEBOOK_ID = "com.pelvonia.hyperion.evernote.notebook.id";
	/**
	 * Name of the private SharedPreferences file. Every preference read and write in this class
	 * uses it, and initialize hands the same preferences to the calendar and server singletons.
	 */
	public static final String PREF_NAME = "Twitcal.preference";
	/**
	 * Values for _backKeyMode, as checked in onBackPressed. BACK_KEY_TO_PREV first pops the view
	 * history. BACK_KEY_TO_EXIT finishes the activity. Any other value, BACK_KEY_TO_HOME included,
	 * moves the task to the back.
	 */
	public static final int BACK_KEY_TO_PREV = 0;
	public static final int BACK_KEY_TO_HOME = 1;
	public static final int BACK_KEY_TO_EXIT = 2;
	public static final int REQUEST_VIEW_SETTING = 28;
	public static final int REQUEST_GOOGLE_SETTING = 29;
	public static final int REQUEST_EVERNOTE_SETTING = 30;
	public static final int REQUEST_GENERAL_SETTING = 31;
	public static final int REQUEST_SELECT_GOOGLE_ACCOUNT = 32;
	public static final int REQUEST_GMS_ERROR_DIALOG = 33;
	public static final int REQUEST_GOOGLE_OAUTH_AUTHENTICATE = 34;
	public static final int REQUEST_EDIT_EVENT = 22;
	public static final int REQUEST_SIGN_IN_EVERNOTE = 23;
	public static final int REQUEST_SELECT_EVERNOTE_TAGS = 24;
	public static final int REQUEST_SELECT_EVERNOTE_NOTEBOOK = 25;

	/**
	 * Width in dp kept for the one-day timeline beside the month grid in landscape. onCreate
	 * multiplies it by the display density to get pixels for _hybridMonthWidth.
	 */
	private static final int HYBRID_TIMELINE_WIDTH = 180; // dp
	public static final int HONEYCOMB = 11;
	private static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	private static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Static display metrics, measured again in each onCreate and read by other classes through
	 * the static getters. The 480 by 854 defaults only hold until the first onCreate runs.
	 */
	private static int _displayWidth = 480;
	private static int _displayHeight = 854;
	private static float _displayInches;
	private static boolean _isLandscape;
	/**
	 * Holds one of NOT_DISPLAYED, TO_BE_DISPLAYED or HAS_BEEN_DISPLAYED. It is static, so it
	 * outlives a single activity instance. HAS_BEEN_DISPLAYED is also carried through the
	 * saved-instance Bundle, and onDestroy resets it to NOT_DISPLAYED.
	 */
	private static int _syncProgressDialogDisplayed;
	/**
	 * One event dialog shared by every instance. startViewEventActivity builds a new one whenever
	 * the dialog belongs to another context, and onDestroy dismisses it and clears the reference.
	 */
	private static ViewEventDialog _viewEventDialog;

	/**
	 * ViewHistory, the three timeline-top keys, ViewEvent, ViewEventDate and SyncPrgDisp are keys
	 * in the saved-instance Bundle. ShutdownMode, MainDisplayMode, BackKeyBehavior,
	 * MainDisplayZoomed, ImportingWithUI and NeedsImportWithUI are keys in SharedPreferences.
	 */
	private static final String DefaultKeyForViewHistory = "ViewHistory";
	private static final String DefaultKeyForTimelineTop = "TimelineTop";
	private static final String DefaultKeyForDayTimelineTop = "DayTimelineTop";
	private static final String DefaultKeyForWeekTimelineTop = "WeekTimelineTop";
	private static final String DefaultKeyForViewEventDate = "ViewEventDate";
	private static final String DefaultKeyForViewEvent = "ViewEvent";
	private static final String DefaultKeyForShutdownMode = "ShutdownMode";
	private static final String DefaultKeyForMainDisplayMode = "MainDisplayMode";
	private static final String DefaultKeyForBackKeyBehavior = "BackKeyBehavior";
	private static final String DefaultKeyForMainDisplayZoomed = "MainDisplayZoomed";
	private static final String DefaultKeyForImportingWithUI = "ImportingWithUI";
	private static final String DefaultKeyForNeedsImportWithUI = "NeedsImportWithUI";
	private static final String DefaultKeyForSyncProgressDisplayed = "SyncPrgDisp";

	/**
	 * States of _syncProgressDialogDisplayed. TO_BE_DISPLAYED lets the next progress update show
	 * the dialog. HAS_BEEN_DISPLAYED also makes updateLeftBarButtonItem show it again while a sync
	 * runs.
	 */
	private static final int TO_BE_DISPLAYED = 1;
	private static final int HAS_BEEN_DISPLAYED = 2;

	private static final int NOT_DISPLAYED = 0;
	/**
	 * onPause writes SHUTDOWN_MODE_UNKNOWN and onDestroy overwrites it with SHUTDOWN_MODE_NORMAL.
	 * If the stored value is still UNKNOWN, firstTimeHook passes true to initEventArray, meaning
	 * the last run paused but never reached onDestroy.
	 */
	private static final int SHUTDOWN_MODE_UNKNOWN = 0;
	private static final int SHUTDOWN_MODE_NORMAL = 1;

	/**
	 * Display modes. onSaveInstanceState stores each history entry as one byte, so the values must
	 * fit in a byte; 1 to 4 do.
	 */
	private static final int DISPLAY_MODE_UNKNOWN = 0;
	private static final int DISPLAY_MODE_LIST = 1;
	private static final int DISPLAY_MODE_DAY = 2;
	private static final int DISPLAY_MODE_MONTH = 3;
	private static final int DISPLAY_MODE_WEEK = 4;

	/**
	 * Option-menu item ids. Menu.FIRST + 6 is not used.
	 */
	private static final int MENU_LIST = Menu.FIRST + 0;
	private static final int MENU_DAY = Menu.FIRST + 1;
	private static final int MENU_WEEK = Menu.FIRST + 2;
	private static final int MENU_MONTH = Menu.FIRST + 3;
	private static final int MENU_SEARCH = Menu.FIRST + 4;
	private static final int MENU_TODAY = Menu.FIRST + 5;
	private static final int MENU_SETTING = Menu.FIRST + 7;

	/**
	 * getRevisionNumber reads the first whitespace-separated token that begins with a digit, which
	 * is 2594 here.
	 */
	private static final String REVISION_NUMBER = "$" + "Revision: 2594 $";
	private static final String TAG = "SnapCal.main";

	/**
	 * Created once, on the thread that first runs onCreate, by initializeHandler. The static post
	 * and schedule helpers all go through it, so they need that first onCreate to have run.
	 */
	private static Handler _handler;
	private static String _versionName;
	/**
	 * Static, so SettingMenu-style callers can change it through setBackKeyBehavior. onPause
	 * writes it to preferences and onCreate reads it back.
	 */
	private static int _backKeyMode;

	private TwitcalServer _ts;
	private CalendarManager _cm;
	private ViewFlipper _mainView;
	private Animation _mainInAnimation;
	private Animation _mainOutAnimation;
	private View _monthScrollView;
	private View _weekScrollView;
	private View _hybridMonthSeparator;
	private LinearLayout _hybridMonthView;
	private TimelineHorizontalScrollView _timelineScrollView;
	private TimelineHorizontalScrollView _weekTimelineView;
	private TimelineVerticalScrollView _onedayTimelineScrollView;
	private ListView _allEventListView;
	private LinearLayout _calendarButtons;
	private Button _calendarToggleButton;
	/**
	 * Position of the search button inside _bottomButtons, taken before it is ever removed.
	 * updateMode uses it to put the button back in the same place when list mode returns.
	 */
	private int _toggleSearchButtonIndex;
	private LinearLayout _bottomButtons;
	private TextView _monthTitleTextView;
	private TextView _dayTitleTextView;
	private ImageButton _calendarZoomButton;
	private EditText _searchText;
	private ImageButton _listViewButton;
	private ImageButton _dayViewButton;
	private ImageButton _weekViewButton;
	private ImageButton _monthViewButton;
	private ImageButton _toggleSearchButton;
	private ImageButton _reloadButton;
	private View _reloadBackground;
	private View _topButtons;
	private ViewFlipper _topFlipper;
	private LayoutInflater _layoutInflator;
	private ProgressDialog _syncProgressDialog;
	private CalendarToggleView _calendarToggleView;
	/**
	 * _needsImportWithUI marks inbox events that could not be imported silently (unknown calendar
	 * or a FOLLOW request) and turns the reload icon green. _importingWithUI marks that the
	 * calendar picker was opened for one of them, so the next window focus resumes the import.
	 * onPause saves both flags and onCreate restores them.
	 */
	private boolean _importingWithUI;
	private boolean _needsImportWithUI;
	/**
	 * Stays true until the first window focus, when downloadHook runs firstTimeHook to load events
	 * and start the ExecutionQueue.
	 */
	private boolean _isFirstTime = true;
	private boolean _displayZoomed;
	/**
	 * Set to true by calendar, event and profile changes. updateWidgetIfRequired clears it once it
	 * runs past its checks. It starts true, so the first eligible call refreshes the widgets.
	 */
	private boolean _widgetUpdateRequired = true;
	/**
	 * Guard flag set while list rows are rebuilt or scrolled to the selected date. Without it, the
	 * list's scroll listener would write its top row's date back into CalendarManager. That fires
	 * dateChanged, which would scroll the list again.
	 */
	private boolean _allEventListDateSetting;
	private int _displayMode = DISPLAY_MODE_UNKNOWN;
	/**
	 * Back-key history of earlier modes. pushDisplayMode adds an entry only when the mode really
	 * changes, so pressing the current mode's button again adds nothing.
	 */
	private List<Integer> _displayModeStack;
	/**
	 * Position of each view among _mainView's children, recorded by the portrait or landscape
	 * initializer as it adds the views. updateMode uses these to pick the child to display.
	 */
	private int _listViewIndex;
	private int _dayViewIndex;
	private int _weekViewIndex;
	private int _monthViewIndex;
	private int _hybridMonthWidth;
	/**
	 * Drawables currently set on the reload button and its background. updateLeftBarButtonItem
	 * compares against them so it only resets images that changed, and checks them to know whether
	 * a rotation drawable, and so a spin, is active.
	 */
	private int _reloadButtonRes = R.drawable.reflash_1;
	private int _reloadBackgroundRes = R.drawable.smallbtn_back;

	/**
	 * One shared Runnable that server callbacks post through postUIOperation, so the reload button
	 * is always refreshed on the Handler's thread.
	 */
	private Runnable _updateLeftButtonTask = new Runnable() {
		public void run() {
			updateLeftBarButtonItem();
		}
	};

	public static String getVersion() {
		return _versionName;
	}

	/**
	 * The scan skips "$Revision:" because it starts with '$' and returns 2594 from the next token.
	 * A token that starts with a digit but fails to parse is skipped. If no token parses, 0 is
	 * returned.
	 */
	public static int getRevisionNumber() {
		StringTokenizer tk = new StringTokenizer(REVISION_NUMBER);
		while (tk.hasMoreTokens()) {
			String tmp = tk.nextToken();
			if (Character.isDigit(tmp.charAt(0))) {
				try {
					return Integer.parseInt(tmp);
				} catch (NumberFormatException e) {
					/* avoid to fault */
				}
			}
		}
		return 0;
	}

	public static int getDisplayWidth() {
		return _displayWidth;
	}

	public static int getDisplayHeight() {
		return _displayHeight;
	}

	public static float getDisplayInches() {
		return _displayInches;
	}

	/**
	 * Returns the smaller stored dimension. For example, 480 by 854 gives 480 in either
	 * orientation.
	 */
	public static int getShortEdgeLength() {
		if (_displayWidth < _displayHeight) {
			return _displayWidth;
		} else {
			return _displayHeight;
		}
	}

	public static boolean isLandscape() {
		return _isLandscape;
	}

	/**
	 * Relies on _handler, which is only set by initializeHandler from the first onCreate.
	 */
	public static void postUIOperation(Runnable task) {
		_handler.post(task);
	}

	public static void postUIOperation(Runnable task, long delay) {
		_handler.postDelayed(task, delay);
	}

	/**
	 * Turns an absolute wall-clock time into a delay. A time 5000 ms from now gives
	 * postDelayed(task, 5000). A time at or before now is posted at once.
	 */
	public static void scheduleUIOperation(Runnable task, long timeInMillis) {
		long delay = timeInMillis - System.currentTimeMillis();
		if (delay <= 0) {
			_handler.post(task);
		} else {
			_handler.postDelayed(task, delay);
		}
	}

	/**
	 * Sets up only the calendar-side singletons. A null default ColorManager is taken as the sign
	 * that none exist yet, so repeated calls, whether from alarms or from initialize, run the
	 * setup only once per process. It returns the shared preferences either way.
	 */
	public static SharedPreferences initializeByAlarm(Context context) {
		SharedPreferences prefs =
			context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		ColorManager cm = ColorManager.defaultColorManager();
		if (cm == null) {
			ColorManager.initialize();
			CalendarProfile.initialize(context, prefs);
			RecurrenceRule.initialize(context);
			CalendarManager.initialize(context, prefs);
			TwitcalEvent.initialize(context);
		}
		return prefs;
	}

	/**
	 * Full process setup. It stores the package versionName in _versionName, which onCreate uses
	 * as its "already initialized" flag. It then sets up the calendar singletons through
	 * initializeByAlarm, and after that the serializer, queue, HTTP requester, each listed server
	 * class and NewsManager.
	 */
	public static void initialize(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		}catch (PackageManager.NameNotFoundException nex) {
			Log.e(TAG, "failed to get PackageInfo", nex);
		}

		_versionName = pi.versionName;
		SharedPreferences prefs = initializeByAlarm(context);
		IcsSerializer.initialize(context);
		ExecutionQueue.initialize(context);
		HTTPRequester.initialize(context);
		TwitcalServer.initialize(context, prefs);
		TwitterServer.initialize(context, prefs);
		GoogleServer.initialize(context, prefs);
		EvernoteServer.initialize(context, prefs);
		AndroidServer.initialize(context, prefs);
		FacebookServer.initialize(context, prefs);
		NewsManager.initialize(context);
	}

	/**
	 * A Handler made with no arguments binds to the calling thread's Looper, so this must first be
	 * called on the UI thread, as onCreate does. Later calls keep the existing Handler.
	 */
	static void initializeHandler() {
		if (_handler == null) {
			_handler = new Handler();
		}
	}

	/**
	 * When CalendarProfile.initialize(context, null) returns true, the CalendarManager rebuilds
	 * its date info array. onResume calls this each time the screen comes back.
	 */
	public static void initializeIfLocaleChanged(Context context) {
		if (CalendarProfile.initialize(context, null)) {
			CalendarManager.defaultCalendarManager().refreshDateInfoArray();
		}
	}

	/**
	 * The static setup runs only while _versionName is null, which happens once per process.
	 * Display sizes and orientation are measured before any view is built, because the portrait
	 * and landscape initializers depend on _isLandscape and _hybridMonthWidth.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Resources res = getResources();
		SharedPreferences prefs =
			getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		if (_versionName == null) {
			initializeHandler();
			initialize(getApplicationContext());
			IABManager.initialize(this, null);
		}

		_isFirstTime = true;

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		_displayWidth = display.getWidth();
		_displayHeight = display.getHeight();
		DisplayMetrics dm = res.getDisplayMetrics();
		// Physical diagonal from pixels divided by dpi on each axis. For example, 480/240 = 2 and
		// 800/240 ≈ 3.33 give about 3.89 inches.
		float w = dm.widthPixels / dm.xdpi;
		float h = dm.heightPixels / dm.ydpi;
		_displayInches = (float) Math.sqrt(w * w + h * h);
		// Month-grid width in landscape: the screen width minus the timeline width in pixels, but
		// never less than the screen height. For example, 1280 by 720 at density 2 gives 1280 -
		// 360 = 920, which is larger than 720, so 920 is used.
		int hybridWidth = (int) (HYBRID_TIMELINE_WIDTH * dm.density);
		_hybridMonthWidth = Math.max(_displayHeight, _displayWidth - hybridWidth);
		_isLandscape = (res.getConfiguration().orientation ==
						Configuration.ORIENTATION_LANDSCAPE);

		_layoutInflator =
			(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so this call
		// must stay above the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.main);

		_topButtons = findViewById(R.id.TopButtons);
		_topFlipper = (ViewFlipper)findViewById(R.id.TopFlipper);
		_calendarZoomButton = (ImageButton)findViewById(R.id.ZoomCalendarButton);
		_calendarToggleButton = (Button)findViewById(R.id.ToggleCalendarButton);
		_calendarButtons = (LinearLayout)findViewById(R.id.CalendarButtons);
		_searchText = (EditText)findViewById(R.id.SearchText);
		_searchText.setHint(R.string.Search);
		_searchText.setCompoundDrawablesWithIntrinsicBounds(
			R.drawable.search, 0, 0, 0
		);
		// Only onTextChanged acts. Each keystroke reloads the list with the new filter. In search
		// mode the list stays disabled while the field is empty, and the row click listeners check
		// that enabled state.
		_searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(
				CharSequence s,
				int start,
				int count,
				int after
			) {
			}

			public void onTextChanged(
				CharSequence s,
				int start,
				int before,
				int count
			) {
				_allEventListView.setEnabled(
					!inSearchMode() || _searchText.getText().length() != 0
				);
				loadEventsInListView();
			}
		});
		_reloadButton = (ImageButton)findViewById(R.id.ReloadButton);
		_reloadBackground = findViewById(R.id.ReloadBackground);
		_bottomButtons = (LinearLayout)findViewById(R.id.BottomButtons);
		_listViewButton = (ImageButton)findViewById(R.id.ListViewButton);
		_dayViewButton = (ImageButton)findViewById(R.id.DayViewButton);
		_weekViewButton = (ImageButton)findViewById(R.id.WeekViewButton);
		_monthViewButton = (ImageButton)findViewById(R.id.MonthViewButton);
		_toggleSearchButton = (ImageButton)findViewById(R.id.ToggleSearchButton);
		// Recorded before any removal, so updateMode can put the search button back at this index.
		_toggleSearchButtonIndex = _bottomButtons.indexOfChild(
			_toggleSearchButton
		);

		// In landscape the bottom bar is detached from the layout, but the object is kept.
		// updateMode still adds the search button to it and removes it again.
		if (_isLandscape) {
			ViewGroup bottomParent = (ViewGroup)_bottomButtons.getParent();
			bottomParent.removeView(_bottomButtons);
		}

		_mainView = (ViewFlipper)findViewById(R.id.MainCalendarView);
		setMainViewAnimation();

		// Portrait gets month, week, one-day timeline and list children. Landscape gets the hybrid
		// month-plus-timeline, a seven-day timeline, a multi-day timeline and the list. Each
		// initializer records the child indexes.
		if (!_isLandscape) {
			_calendarButtons.getLayoutParams().width = FILL_PARENT;
			initializePortraitViews();
		} else {
			initializeLandscapeViews();
		}

		_monthTitleTextView = (TextView)findViewById(R.id.TitleText);
		// Opens a date picker preset to the selected date. The chosen day is set to midnight with
		// zero milliseconds in the profile's calendar, and CalendarManager's date listeners,
		// dateChanged here included, then update the titles and views.
		_monthTitleTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar cal = CalendarProfile.calendar();
				cal.setTimeInMillis(_cm.selectedDate());
				DatePickerDialog dialog =
					new DatePickerDialog(TwitcalMain.this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(
							DatePicker view,
							int year,
							int monthOfYear,
							int dayOfMonth
						) {
							Calendar newdate = CalendarProfile.calendar();
							newdate.set(
								year, monthOfYear, dayOfMonth, 0, 0, 0
							);
							newdate.set(Calendar.MILLISECOND, 0);
							_cm.setSelectedDate(newdate.getTimeInMillis());
						}
					},
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		_dayTitleTextView = (TextView)findViewById(R.id.TimelineTitleText);
		// Every listener added here is removed again in onDestroy, along with the HTTPRequester
		// start/stop pair. Keep both lists in step when adding another.
		_cm = CalendarManager.defaultCalendarManager();
		_cm.addChangeListener(this);
		_cm.addEventChangeListener(this);
		CalendarProfile.addChangeListener(this);
		ExecutionQueue.defaultQueue().addEventListener(this);
		ExecutionQueue.defaultQueue().addProgressListener(this);
		_ts = TwitcalServer.defaultServer();
		_ts.addDownloadListener(this);
		HTTPRequester.start();

		updateCalendarButtonText();

		_importingWithUI = prefs.getBoolean(DefaultKeyForImportingWithUI, false);
		_needsImportWithUI =
			prefs.getBoolean(DefaultKeyForNeedsImportWithUI, false);
		_displayZoomed = prefs.getBoolean(DefaultKeyForMainDisplayZoomed, false);
		// Builds the back history from the saved byte array, one byte per mode, each widened back
		// to an int.
		_displayModeStack = new ArrayList<Integer>();

		if (savedInstanceState != null) {
			byte[] stack = savedInstanceState.getByteArray(DefaultKeyForViewHistory);
			if (stack != null) {
				for (int i = 0; i < stack.length; ++i) {
					_displayModeStack.add((int)stack[i]);
				}
			}
		}

		// Shows the last saved mode, with month as the default; any other stored value also falls
		// to month. _displayMode is still UNKNOWN at this point, so pushDisplayMode adds nothing
		// to the restored history.
		_backKeyMode = prefs.getInt(DefaultKeyForBackKeyBehavior, BACK_KEY_TO_PREV);
		int mode = prefs.getInt(
			DefaultKeyForMainDisplayMode,
			DISPLAY_MODE_MONTH
		);
		if (mode == DISPLAY_MODE_LIST) {
			setListMode(null);
		} else if (mode == DISPLAY_MODE_DAY) {
			setDayMode(null);
		} else if (mode == DISPLAY_MODE_WEEK) {
			setWeekMode(null);
		} else {
			setMonthMode(null);
		}

		// Scroll positions are restored only after the mode is set. Each key exists only if the
		// matching view existed when the state was saved.
		if (savedInstanceState != null) {
			if (_onedayTimelineScrollView != null && 
				savedInstanceState.containsKey(DefaultKeyForTimelineTop)
			) {
				_onedayTimelineScrollView.scrollTo(
					savedInstanceState.getInt(DefaultKeyForTimelineTop)
				);
			}
			if (_timelineScrollView != null && 
				savedInstanceState.containsKey(DefaultKeyForDayTimelineTop)
			) {
				_timelineScrollView.scrollTo(
					savedInstanceState.getInt(DefaultKeyForDayTimelineTop)
				);
			}
			if (_weekTimelineView != null && 
				savedInstanceState.containsKey(DefaultKeyForWeekTimelineTop)
			) {
				_weekTimelineView.scrollTo(
					savedInstanceState.getInt(DefaultKeyForWeekTimelineTop)
				);
			}
			// Reopens the event dialog that was showing before recreation, as long as the event
			// can still be found by uid.
			if (savedInstanceState.containsKey(DefaultKeyForViewEvent)) {
				String uid = savedInstanceState.getString(DefaultKeyForViewEvent);
				long date = savedInstanceState.getLong(DefaultKeyForViewEventDate);
				if (uid != null) {
					TwitcalEvent event = _cm.eventByUid(uid);
					if (event != null) {
						startViewEventActivity(this, event, date);
					}
				}
			}

			// The dialog was showing before recreation. Marking it HAS_BEEN_DISPLAYED lets
			// updateLeftBarButtonItem show it again if a sync is still running.
			if (savedInstanceState.containsKey(DefaultKeyForSyncProgressDisplayed)) {
				_syncProgressDialogDisplayed = HAS_BEEN_DISPLAYED;
			}
		}

		// An ACTION_VIEW intent passes its data to TwitcalServer for import. The date extra
		// selects a day. The uid extra opens the event dialog only when a non-zero start date
		// comes with it, whereas onNewIntent falls back to the event's own start date.
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			_ts.importEventFromIntent(intent, getContentResolver());
		}
		long date = intent.getLongExtra(INTENT_EXTRA_DATE, 0);
		if (date != 0) {
			intent.removeExtra(INTENT_EXTRA_DATE);
		}
		if (date != 0) {
			_cm.setSelectedDate(date);
		}
		String uid = intent.getStringExtra(INTENT_EXTRA_EVENT_UID);
		if (uid != null) {
			intent.removeExtra(INTENT_EXTRA_EVENT_UID);
			TwitcalEvent event = _cm.eventByUid(uid);
			date = intent.getLongExtra(INTENT_EXTRA_START_DATE, 0);
			if (event != null && date != 0) {
				intent.removeExtra(INTENT_EXTRA_START_DATE);
				startViewEventActivity(this, event, date);
			}
		}
		
		// onResume starts another news check as well, so a fresh launch runs two checks.
		CheckNewsTask task = new CheckNewsTask();
		task.execute();
	}

	/**
	 * Each index is the child count just before its add, so it equals that view's position in the
	 * flipper. The month view is shared with landscape and forced to full width here.
	 */
	private void initializePortraitViews() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT);

		initializeMonthView();
		_monthScrollView.getLayoutParams().width = FILL_PARENT;
		_monthViewIndex = _mainView.getChildCount();
		_mainView.addView(_monthScrollView);

		if (_weekScrollView == null) {
			_weekScrollView = new WeekScrollView(this);
			_weekScrollView.setHorizontalFadingEdgeEnabled(false);
			_weekScrollView.setHorizontalScrollBarEnabled(false);
		}
		_weekViewIndex = _mainView.getChildCount();
		_mainView.addView(_weekScrollView, params);

		initializeTimelineView();
		// In portrait the day timeline shows exactly one day, over the profile's start and end
		// hours.
		_timelineScrollView.setDays(1);
		_timelineScrollView.setViewHours(
			CalendarProfile.getDayStartHour(),
			CalendarProfile.getDayEndHour()
		);
		_dayViewIndex = _mainView.getChildCount();
		_mainView.addView(_timelineScrollView, params);

		initializeListView();
		_listViewIndex = _mainView.getChildCount();
		_mainView.addView(_allEventListView, params);
	}

	/**
	 * The week view here is a seven-day TimelineHorizontalScrollView instead of the WeekScrollView
	 * used in portrait. Its hour range is set on every call, even when the view already exists.
	 */
	private void initializeLandscapeViews() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT);

		initializeHybridMonthView();
		_monthViewIndex = _mainView.getChildCount();
		_mainView.addView(_hybridMonthView, params);

		if (_weekTimelineView == null) {
			_weekTimelineView = new TimelineHorizontalScrollView(this);
			_weekTimelineView.setDays(7);
			_weekTimelineView.setHorizontalFadingEdgeEnabled(false);
			_weekTimelineView.setHorizontalScrollBarEnabled(false);
		}
		_weekTimelineView.setViewHours(
			CalendarProfile.getDayStartHour(),
			CalendarProfile.getDayEndHour()
		);
		_weekViewIndex = _mainView.getChildCount();
		_mainView.addView(_weekTimelineView, params);

		initializeTimelineView();
		// In landscape the day view covers CalendarProfile.daysInLandscapeDayView() days. The
		// subclass made in initializeTimelineView can change that count later.
		_timelineScrollView.setDays(CalendarProfile.daysInLandscapeDayView());
		_timelineScrollView.setViewHours(
			CalendarProfile.getDayStartHour(),
			CalendarProfile.getDayEndHour()
		);
		_dayViewIndex = _mainView.getChildCount();
		_mainView.addView(_timelineScrollView, params);

		initializeListView();
		_listViewIndex = _mainView.getChildCount();
		_mainView.addView(_allEventListView, params);
	}

	/**
	 * Lazily creates the month view, only once. Each orientation's initializer then sets its
	 * width: full width in portrait, _hybridMonthWidth in landscape.
	 */
	private void initializeMonthView() {
		if (_monthScrollView != null) return;

		_monthScrollView = new MonthScrollView(this);
		_monthScrollView.setHorizontalFadingEdgeEnabled(false);
		_monthScrollView.setHorizontalScrollBarEnabled(false);
		_monthScrollView.setLayoutParams(new ViewGroup.LayoutParams(
			FILL_PARENT,
			FILL_PARENT
		));
	}

	/**
	 * Lays out the month grid, a 1-pixel black separator and the one-day vertical timeline side by
	 * side. Existing views are reused. onDestroy calls removeAllViews on this layout, so these
	 * children can be added to it again the next time.
	 */
	private void initializeHybridMonthView() {
		initializeMonthView();
		_monthScrollView.getLayoutParams().width = _hybridMonthWidth;
		if (_hybridMonthSeparator == null) {
			_hybridMonthSeparator = new View(this);
			_hybridMonthSeparator.setBackgroundColor(Color.BLACK);
			_hybridMonthSeparator.setLayoutParams(new ViewGroup.LayoutParams(
				1,
				FILL_PARENT
			));
		}
		if (_onedayTimelineScrollView == null) {
			_onedayTimelineScrollView = new TimelineVerticalScrollView(this);
			_onedayTimelineScrollView.setVerticalFadingEdgeEnabled(false);
			_onedayTimelineScrollView.setLayoutParams(new ViewGroup.LayoutParams(
				FILL_PARENT,
				FILL_PARENT
			));
		}

		_onedayTimelineScrollView.setViewHours(
			CalendarProfile.getDayStartHour(),
			CalendarProfile.getDayEndHour()
		);

		if (_hybridMonthView == null) {
			_hybridMonthView = new LinearLayout(this);
		}
		_hybridMonthView.addView(_monthScrollView);
		_hybridMonthView.addView(_hybridMonthSeparator);
		_hybridMonthView.addView(_onedayTimelineScrollView);
	}

	/**
	 * Created once. The anonymous subclass adds one reaction to profile changes: when the changed
	 * key equals the compared string and the screen is landscape, the day count is reset from the
	 * profile.
	 */
	private void initializeTimelineView() {
		if (_timelineScrollView != null) return;

		_timelineScrollView = new TimelineHorizontalScrollView(this) {
			public void profileChanged(
				CalendarProfile.CalendarProfileChangeEvent e
			) {
				super.profileChanged(e);
				if (e.getKeyChanged().equals("DaysInLandscapeDayView ")) {
					if (_isLandscape) {
						setDays(CalendarProfile.daysInLandscapeDayView());
					}
				}
			}
		};
		_timelineScrollView.setHorizontalFadingEdgeEnabled(false);
		_timelineScrollView.setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Created once, with an adapter holding one DateInfo row per date. The adapter stays empty
	 * until loadEventsInListView fills it.
	 */
	private void initializeListView() {
		if (_allEventListView != null) return;

		_allEventListView = new ListView(this);
		_allEventListView.setAdapter(new AllEventDayListAdapter(this));
		_allEventListView.setOnScrollListener(new ListView.OnScrollListener() {
			private int _scrollState;

			public void onScroll(
				AbsListView view,
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount
			) {
				// While scrolling, the top row's date becomes the selected date. This is skipped
				// while the list is disabled and during a fling; when a fling settles, the idle
				// state triggers one update 100 ms later.
				if (!_allEventListView.isEnabled()) return;
				if (_scrollState == ListView.OnScrollListener.SCROLL_STATE_FLING) {
					return;
				}
				updateSelectedDate();
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				_scrollState = scrollState;
				if (!_allEventListView.isEnabled()) return;

				if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
					TwitcalMain.postUIOperation(new Runnable() {
						public void run() {
							updateSelectedDate();
						}
					}, 100);
				}
			}

			// The first visible row's date is sent to CalendarManager. That fires dateChanged,
			// which in list mode calls showSelectedDateInListView. That call returns at once
			// because this flag is set, so the list is not moved away from the user's own scroll.
			private void updateSelectedDate() {
				if (_allEventListDateSetting) return;

				_allEventListDateSetting = true;

				try {
					AllEventDayListAdapter adapter
						= (AllEventDayListAdapter)_allEventListView.getAdapter();
					int pos = _allEventListView.getFirstVisiblePosition();
					// An empty list has a count of 0 and a first position of 0, so nothing is
					// selected.
					if (pos < adapter.getCount()) {
						DateInfo di = adapter.getItem(pos);
						_cm.setSelectedDate(di.date());
					}
				} finally {
					_allEventListDateSetting = false;
				}
			}
		});
	}

	/**
	 * 300 ms fade in and fade out for switching the flipper's children. The animations are made
	 * once and applied again, and hideToggleCalendar reapplies them after the calendar toggle view
	 * closes.
	 */
	private void setMainViewAnimation() {
		if (_mainInAnimation == null) {
			_mainInAnimation = new AlphaAnimation(0.0f, 1.0f);
			_mainInAnimation.setDuration(300);
		}
		_mainView.setInAnimation(_mainInAnimation);
		if (_mainOutAnimation == null) {
			_mainOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			_mainOutAnimation.setDuration(300);
		}
		_mainView.setOutAnimation(_mainOutAnimation);
	}

	/**
	 * Back closes, in this order: search mode, then the calendar toggle view, then one step of
	 * history. Outside BACK_KEY_TO_PREV the history is cleared. The task then either finishes or
	 * moves to the back.
	 */
	public void onBackPressed() {
		if (inSearchMode()) {
			toggleSearchMode(null);
			return;
		}
		if (calendarToggling()) {
			hideToggleCalendar();
			return;
		}
		if (_backKeyMode == BACK_KEY_TO_PREV) {
			if (popDisplayMode()) return;
		} else {
			_displayModeStack.clear();
		}

		if (_backKeyMode == BACK_KEY_TO_EXIT) {
			finish();
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Search is refused while the calendar toggle is open. Otherwise the screen switches to list
	 * mode if needed and then opens the search field.
	 */
	public boolean onSearchRequested() {
		if (calendarToggling()) return false;
		if (_displayMode != DISPLAY_MODE_LIST) {
			setListMode(null);
		}
		toggleSearchMode(null);
		return true;
	}

	/**
	 * Undoes everything onCreate registered and writes SHUTDOWN_MODE_NORMAL, so the next
	 * firstTimeHook treats this run as cleanly ended. The static dialogs are dismissed and
	 * dropped, and the flipper and hybrid layout are emptied.
	 */
	@Override
	protected void onDestroy() {
		ExecutionQueue.prepareSleep();
		_cm.removeChangeListener(this);
		_cm.removeEventChangeListener(this);
		CalendarProfile.removeChangeListener(this);
		_ts.removeDownloadListener(this);
		ExecutionQueue.defaultQueue().removeEventListener(this);
		ExecutionQueue.defaultQueue().removeProgressListener(this);
		// Deactivates the calendar views under every child of the flipper, the displayed one too.
		deactivateCalendarScrollViews(_mainView);
		HTTPRequester.stop();

		SharedPreferences prefs =
			getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(DefaultKeyForShutdownMode, SHUTDOWN_MODE_NORMAL);
		editor.commit();

		if (_hybridMonthView != null) {
			_hybridMonthView.removeAllViews();
		}
		if (_viewEventDialog != null) {
			if (_viewEventDialog.isShowing()) {
				_viewEventDialog.dismiss();
			}
			_viewEventDialog = null;
		}

		// The flag is static, so it is reset here; a new instance then does not show the dialog
		// again on its own.
		_syncProgressDialogDisplayed = NOT_DISPLAYED;
		if (_syncProgressDialog != null) {
			if (_syncProgressDialog.isShowing()) {
				_syncProgressDialog.dismiss();
			}
			_syncProgressDialog = null;
		}
		_mainView.removeAllViews();

		super.onDestroy();
	}

	private boolean calendarToggling() {
		return _calendarToggleView != null && _calendarToggleView.showing();
	}

	/**
	 * Switches zoom by detaching or reattaching bars on the flipper's parent. The top bar goes
	 * back at index 0, above the calendar; in portrait the bottom bar is appended at the end. Two
	 * calls restore the original layout.
	 */
	public void zoomCalendar(View sender) {
		_displayZoomed = !_displayZoomed;
		updateZoomButton();
		ViewGroup container = (ViewGroup)_mainView.getParent();
		if (!_displayZoomed) {
			container.addView(_topButtons, 0);
			if (!_isLandscape) {
				container.addView(_bottomButtons);
			}
		} else {
			container.removeView(_topButtons);
			if (!_isLandscape) {
				container.removeView(_bottomButtons);
			}
		}
	}

	/**
	 * A second press closes the toggle view and refreshes the button text with the new selection.
	 * Opening it places the CalendarToggleView at the button's position in the bar, relabels the
	 * button Close and disables the other buttons.
	 */
	public void toggleCalendar(View sender) {
		if (calendarToggling()) {
			hideToggleCalendar();
			updateCalendarButtonText();
			return;
		}
		int i = _calendarButtons.indexOfChild(_calendarToggleButton);
		if (_calendarToggleView == null) {
			_calendarToggleView = new CalendarToggleView(this);
		}
		_calendarToggleView.show(_calendarButtons, i, _mainView);
		_calendarToggleButton.setText(R.string.Close);
		setButtonsEnabled(false);
	}

	private void hideToggleCalendar() {
		_calendarToggleView.hide();
		setButtonsEnabled(true);
		setMainViewAnimation();
	}

	/**
	 * Disables the bars recursively, then re-enables the toggle button. That button lies inside
	 * _calendarButtons and must stay usable to close the view.
	 */
	private void setButtonsEnabled(boolean enabled) {
		setButtonsEnabled((ViewGroup)_topButtons, enabled);
		setButtonsEnabled(_calendarButtons, enabled);
		if (!_isLandscape) {
			setButtonsEnabled(_bottomButtons, enabled);
		}
		_calendarToggleButton.setEnabled(true);
	}

	/**
	 * Walks the bar recursively, so buttons nested in inner layouts are switched as well.
	 */
	private void setButtonsEnabled(ViewGroup parent, boolean enabled) {
		for (int i = 0; i < parent.getChildCount(); ++i) {
			View child = parent.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				setButtonsEnabled((ViewGroup)child, enabled);
			}
		}
	}

	public void moveToday(View sender) {
		_cm.setSelectedDate(_cm.today());
	}

	/**
	 * Unlike the other modes, list mode also refills the rows, because the adapter is only loaded
	 * on demand.
	 */
	public void setListMode(View sender) {
		pushDisplayMode(DISPLAY_MODE_LIST);
		updateMode();
		loadEventsInListView();
	}

	public void setDayMode(View sender) {
		pushDisplayMode(DISPLAY_MODE_DAY);
		updateMode();
	}

	public void setWeekMode(View sender) {
		pushDisplayMode(DISPLAY_MODE_WEEK);
		updateMode();
	}

	public void setMonthMode(View sender) {
		pushDisplayMode(DISPLAY_MODE_MONTH);
		updateMode();
	}

	/**
	 * Example: month, then day, day, list leaves the history [month, day] with list showing. Back
	 * then returns to day, and then to month.
	 */
	private void pushDisplayMode(int mode) {
		if (_displayMode != DISPLAY_MODE_UNKNOWN &&
			_displayMode != mode
		) {
			_displayModeStack.add(_displayMode);
		}
		_displayMode = mode;
	}

	/**
	 * Restores the previous mode without pushing, so going back never adds to the history. Returns
	 * false on an empty history so onBackPressed moves on to exit or home.
	 */
	private boolean popDisplayMode() {
		if (_displayModeStack.size() == 0) return false;

		_displayMode =
			_displayModeStack.remove(_displayModeStack.size() - 1);
		updateMode();
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
		return true;
	}

	/**
	 * Marks the current mode's button as selected, shows the search button only in list mode and
	 * scrolls the target timeline to its event. Only when the child index changes does it
	 * deactivate the outgoing child's calendar views and switch children. The shown child is
	 * always activated and the titles and zoom icon are refreshed.
	 */
	private void updateMode() {
		if (_listViewButton != null) {
			_listViewButton.setSelected(_displayMode == DISPLAY_MODE_LIST);
			_dayViewButton.setSelected(_displayMode == DISPLAY_MODE_DAY);
			_weekViewButton.setSelected(_displayMode == DISPLAY_MODE_WEEK);
			_monthViewButton.setSelected(_displayMode == DISPLAY_MODE_MONTH);
		}
		int index;
		if (_displayMode == DISPLAY_MODE_LIST) {
			index = _listViewIndex;
			// A null parent means the button was removed earlier. Putting it back at the recorded
			// index keeps the button order.
			if (_toggleSearchButton.getParent() == null) {
				_bottomButtons.addView(_toggleSearchButton, _toggleSearchButtonIndex);
			}
		} else {
			if (_toggleSearchButton.getParent() == _bottomButtons) {
				_bottomButtons.removeView(_toggleSearchButton);
			}
			if (_displayMode == DISPLAY_MODE_DAY) {
				index = _dayViewIndex;
				_timelineScrollView.scrollToEvent();
			} else if (_displayMode == DISPLAY_MODE_WEEK) {
				index = _weekViewIndex;
				if (_isLandscape && _weekTimelineView != null) {
					_weekTimelineView.scrollToEvent();
				}
			} else {
				index = _monthViewIndex;
				if (_isLandscape) {
					_onedayTimelineScrollView.scrollToEvent();
				}
			}
		}

		// Done before the child switch, so the bar width and the day title match the new mode when
		// it appears.
		updateMonthViewWidth();

		if (index != _mainView.getDisplayedChild()) {
			deactivateCalendarScrollViews(_mainView.getCurrentView());
			_mainView.setDisplayedChild(index);
		}
		activateCalendarScrollViews(_mainView.getCurrentView());
		updateDayTitle();
		if (_displayMode == DISPLAY_MODE_MONTH) {
			updateMonthTitle();
		} else if (_displayMode == DISPLAY_MODE_WEEK) {
			updateWeekTitle();
		}
		updateZoomButton();
	}

	/**
	 * Landscape only. In month mode the calendar bar narrows to the month grid's width and the day
	 * title is appended to the bar's container. Other modes widen the bar back to full width and
	 * detach the title.
	 */
	private void updateMonthViewWidth() {
		if (!_isLandscape) return;

		ViewGroup.LayoutParams params = _calendarButtons.getLayoutParams();
		if (_displayMode == DISPLAY_MODE_MONTH) {
			params.width = _hybridMonthWidth;
			if (_dayTitleTextView.getParent() == null) {
				ViewGroup container = (ViewGroup)_calendarButtons.getParent();
				container.addView(_dayTitleTextView);
			}
		} else {
			params.width = FILL_PARENT;
			if (_dayTitleTextView.getParent() != null) {
				ViewGroup container = (ViewGroup)_dayTitleTextView.getParent();
				container.removeView(_dayTitleTextView);
			}
		}
	}

	private void updateZoomButton() {
		int r;
		if (_displayZoomed) {
			r = R.drawable.btn_shrink_selector;
		} else {
			r = R.drawable.btn_zoom_out_selector;
		}
		_calendarZoomButton.setImageResource(r);
	}

	/**
	 * Depth-first walk. A CalendarScrollView or TimelineVerticalScrollView is activated and not
	 * searched further; any other ViewGroup is searched through its children.
	 */
	private void activateCalendarScrollViews(View v) {
		if (v instanceof CalendarScrollView) {
			((CalendarScrollView)v).activate();
		} else if (v instanceof TimelineVerticalScrollView) {
			((TimelineVerticalScrollView)v).activate();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); ++i) {
				activateCalendarScrollViews(((ViewGroup)v).getChildAt(i));
			}
		}
	}

	/**
	 * Mirror of activateCalendarScrollViews. onDestroy runs it on the whole flipper, so every
	 * child is reached, not only the shown one.
	 */
	private void deactivateCalendarScrollViews(View v) {
		if (v instanceof CalendarScrollView) {
			((CalendarScrollView)v).deactivate();
		} else if (v instanceof TimelineVerticalScrollView) {
			((TimelineVerticalScrollView)v).deactivate();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); ++i) {
				deactivateCalendarScrollViews(((ViewGroup)v).getChildAt(i));
			}
		}
	}

	private void updateMonthTitle() {
		_monthTitleTextView.setText(
			CalendarProfile.monthStringFromDate(_cm.selectedDate())
		);
	}

	private void updateWeekTitle() {
		_monthTitleTextView.setText(
			CalendarProfile.weekStringFromDate(_cm.selectedDate())
		);
	}

	/**
	 * Month and week modes write the medium day string to the separate day title, which is checked
	 * for null. Day and list modes put the full day string in the main title instead.
	 */
	private void updateDayTitle() {
		if (_displayMode == DISPLAY_MODE_MONTH ||
			_displayMode == DISPLAY_MODE_WEEK
		) {
			if (_dayTitleTextView != null) {
				_dayTitleTextView.setText(
					CalendarProfile.mediumDayStringFromDate(_cm.selectedDate())
				);
			}
		} else {
			_monthTitleTextView.setText(
				CalendarProfile.dayStringFromDate(_cm.selectedDate())
			);
		}
	}

	public void addEvent(View sender) {
		startAddEventActivity(this);
	}

	public void startSetting(View sender) {
		startActivity(new Intent(this, SettingMenuActivity.class));
	}

	/**
	 * Flipper child 0 holds the normal buttons and child 1 the search field. Entering forces zoom
	 * on and disables the list until text is typed. Leaving calls zoomCalendar, which toggles from
	 * the zoomed state, so leaving always ends with zoom off.
	 */
	public void toggleSearchMode(View sender) {
		if (_topFlipper.getInAnimation() == null) {
			// create the flip animations once
			TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f
			);
			// The incoming child slides up from one own-height below and the outgoing child slides
			// up out by one own-height, each over 300 ms.
			anim.setDuration(300);
			_topFlipper.setInAnimation(anim);
			anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f
			);
			anim.setDuration(300);
			_topFlipper.setOutAnimation(anim);
		}

		_allEventListView.invalidate();
		// Clearing the field runs the watcher, which reloads the unfiltered list. The flipper has
		// not switched yet at that point, so the enabled state is set again just after for the
		// mode being entered.
		_searchText.setText("");
		if (_topFlipper.getDisplayedChild() == 0) {
			if (!_displayZoomed) {
				zoomCalendar(null);
			}
			_topFlipper.setDisplayedChild(1);
			_allEventListView.setEnabled(false);
			_searchText.requestFocus();
		} else {
			_allEventListView.setEnabled(true);
			_topFlipper.setDisplayedChild(0);
			zoomCalendar(null);
		}
	}

	private final boolean inSearchMode() {
		return _topFlipper.getDisplayedChild() != 0;
	}

	/**
	 * Opens EditEventActivity with no extras. The overload below only adds the start hour.
	 */
	public static void startAddEventActivity(Context context) {
		Intent i = new Intent(context, EditEventActivity.class);
		context.startActivity(i);
	}

	public static void startAddEventActivity(Context context, int hour) {
		Intent i = new Intent(context, EditEventActivity.class);
		i.putExtra(INTENT_EXTRA_START_HOUR, hour);
		context.startActivity(i);
	}

	/**
	 * Passes the event's uid and the start date of the chosen occurrence, so the editor can find
	 * the event and that occurrence.
	 */
	public static void startEditEventActivity(
		Context context,
		TwitcalEvent event,
		long startDate
	) {
		Intent i = new Intent(context, EditEventActivity.class);
		i.putExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID, event.uid());
		i.putExtra(TwitcalMain.INTENT_EXTRA_START_DATE, startDate);
		context.startActivity(i);
	}

	/**
	 * Shows the event in the shared ViewEventDialog, not a new activity. A dialog that is already
	 * showing is dismissed first. A new dialog is built when the context changed, which needs
	 * context to be an Activity.
	 */
	public static void startViewEventActivity(
		Context context,
		TwitcalEvent event,
		long startDate
	) {
		if (_viewEventDialog != null && _viewEventDialog.isShowing()) {
			_viewEventDialog.dismiss();
		}
		
		if (_viewEventDialog == null ||
			_viewEventDialog.getContext() != context
		) {
			_viewEventDialog = new ViewEventDialog((Activity)context);
		}
		
		_viewEventDialog.setEvent(event, startDate);
		_viewEventDialog.show();
	}

	/**
	 * True while TwitcalServer downloads, GoogleServer fetches calendars or the ExecutionQueue has
	 * a synchronizer. This drives the reload icon and holds back unforced widget updates.
	 */
	private boolean isSynchronizing() {
		return
			_ts.isDownloading() ||
			GoogleServer.calendarFetching() ||
			ExecutionQueue.hasSynchronizer();
	}

	/**
	 * When idle, it sets the static reload icon (green while inbox events wait for a UI import),
	 * stops the spin if a rotation drawable was set, restores the normal background, hides the
	 * progress dialog and refreshes a pending widget. When busy, it sets the rotation drawable and
	 * an endless 2-second spin around the centre, started only if none is running.
	 */
	private void updateLeftBarButtonItem() {
		if (!isSynchronizing()) { // stop rotate
			int newRes;
			if (_needsImportWithUI) {
				newRes = R.drawable.reflash_green_1;
			} else {
				newRes = R.drawable.reflash_1;
			}
			if (_reloadButtonRes != newRes) {
				_reloadButton.setImageResource(newRes);
			}
			if (_reloadButtonRes == R.drawable.rotation_1 ||
				_reloadButtonRes == R.drawable.rotation_green_1
			) {
				_reloadButton.clearAnimation();
			}
			if (_reloadBackgroundRes != R.drawable.smallbtn_back) {
				_reloadBackground.setBackgroundResource(R.drawable.smallbtn_back);
				_reloadBackgroundRes = R.drawable.smallbtn_back;
			}
			_reloadButtonRes = newRes;
			hideSyncProgressDialog();
			updateWidgetIfRequired(false);
		} else { // start rotate
			int newRes;
			if (_needsImportWithUI) {
				newRes = R.drawable.rotation_green_1;
			} else {
				newRes = R.drawable.rotation_1;
			}
			if (_reloadButtonRes != newRes) {
				_reloadButton.setImageResource(newRes);
			}
			_reloadButtonRes = newRes;
			if (_reloadButton.getAnimation() == null ||
				_reloadButton.getAnimation().hasEnded()
			) {
				RotateAnimation anim = new RotateAnimation(
					0, 360,
					TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.5f
				);
				anim.setDuration(2000);
				anim.setRepeatCount(TranslateAnimation.INFINITE);
				_reloadButton.startAnimation(anim);
			}
			// Only a dialog that was already shown comes back. A dialog the user cancelled stays
			// closed.
			if (_syncProgressDialogDisplayed == HAS_BEEN_DISPLAYED) {
				showSyncProgressDialog(false);
			}
		}
	}

	/**
	 * An empty selection means all calendars. Otherwise the titles are joined with ", ", for
	 * example "Work, Home".
	 */
	private void updateCalendarButtonText() {
		StringBuilder titles = new StringBuilder();
		List<TwitcalCalendar> cals = _cm.selectedCalendars();
		if (cals.size() == 0) {
			_calendarToggleButton.setText(R.string.AllCalendars);
		} else {
			for (TwitcalCalendar c: cals) {
				if (titles.length() != 0) {
					titles.append(", ");
				}
				titles.append(c.title());
			}
			_calendarToggleButton.setText(titles.toString());
		}
	}

	/**
	 * Rebuilds the rows from either all dates or the search hits. It keeps only dates for which
	 * dateInfoWithCalendars, given the selected calendars, returns non-null, then scrolls to the
	 * first kept row on or after the selected date. Example: selected the 10th with rows for the
	 * 8th, 12th and 15th gives selectedPos 1, the 12th. If every row is earlier, the list is not
	 * scrolled.
	 */
	private void loadEventsInListView() {
		_allEventListDateSetting = true;

		try {
			AllEventDayListAdapter adapter =
				(AllEventDayListAdapter)_allEventListView.getAdapter();
			adapter.clear();
			List<TwitcalCalendar> cals = _cm.selectedCalendars();
			long selectedDate = _cm.selectedDate();
			int selectedPos = -1;
			int pos = 0;

			List<DateInfo> list;
			String searchString = _searchText.getText().toString();
			if (searchString.length() == 0) {
				list = _cm.dateInfoArray();
			} else {
				list = _cm.dateInfoArrayBySearch(searchString);
			}

			for (int i = 0; i < list.size(); ++i) {
				DateInfo di = list.get(i);
				di = di.dateInfoWithCalendars(cals);
				if (di == null) continue;

				if (selectedPos < 0 && di.date() >= selectedDate) {
					selectedPos = pos;
				}
				adapter.add(di);
				++pos;
			}
			if (selectedPos >= 0) {
				_allEventListView.setSelectionFromTop(selectedPos, 0);
			}
		} finally {
			_allEventListDateSetting = false;
		}
	}

	/**
	 * Same search for a position over the existing rows, without rebuilding them. It returns early
	 * while a list update is already in progress, so a date set by the list's own scroll does not
	 * move the list.
	 */
	private void showSelectedDateInListView() {
		if (_allEventListDateSetting) return;

		_allEventListDateSetting = true;

		try {
			AllEventDayListAdapter adapter =
				(AllEventDayListAdapter)_allEventListView.getAdapter();
			long selectedDate = _cm.selectedDate();
			int selectedPos = -1;

			for (int i = 0; i < adapter.getCount(); ++i) {
				DateInfo di = adapter.getItem(i);
				if (selectedPos < 0 && di.date() >= selectedDate) {
					selectedPos = i;
				}
			}
			if (selectedPos >= 0) {
				_allEventListView.setSelectionFromTop(selectedPos, 0);
			}
		} finally {
			_allEventListDateSetting = false;
		}
	}

	/**
	 * Rebuilt each time the menu opens. It has Today outside list mode or Search inside it, one
	 * entry for each mode other than the current one, and Settings. Returning false while the
	 * toggle view or search is open shows no menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (calendarToggling()) return false;
		if (inSearchMode()) return false;

		menu.clear();
		if (_displayMode != DISPLAY_MODE_LIST) {
			menu.add(
				Menu.NONE,
				MENU_TODAY,
				Menu.NONE,
				R.string.Today
			).setIcon(R.drawable.ic_today);
		} else {
			menu.add(
				Menu.NONE,
				MENU_SEARCH,
				Menu.NONE,
				R.string.Search
			).setIcon(R.drawable.ic_search);
		}
		if (_displayMode != DISPLAY_MODE_LIST) {
			menu.add(
				Menu.NONE,
				MENU_LIST,
				Menu.NONE,
				R.string.ListView
			).setIcon(R.drawable.ic_list_view);
		}
		if (_displayMode != DISPLAY_MODE_DAY) {
			menu.add(
				Menu.NONE,
				MENU_DAY,
				Menu.NONE,
				R.string.DayView
			).setIcon(R.drawable.ic_day_view);
		}
		if (_displayMode != DISPLAY_MODE_WEEK) {
			menu.add(
				Menu.NONE,
				MENU_WEEK,
				Menu.NONE,
				R.string.WeekView
			).setIcon(R.drawable.ic_week_view);
		}
		if (_displayMode != DISPLAY_MODE_MONTH) {
			menu.add(
				Menu.NONE,
				MENU_MONTH,
				Menu.NONE,
				R.string.MonthView
			).setIcon(R.drawable.ic_month_view);
		}
		menu.add(
			Menu.NONE,
			MENU_SETTING,
			Menu.NONE,
			R.string.Settings
		).setIcon(R.drawable.setting);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TODAY:
			moveToday(null);
			return true;
		case MENU_SEARCH:
			toggleSearchMode(null);
			return true;
		case MENU_LIST:
			setListMode(null);
			return true;
		case MENU_DAY:
			setDayMode(null);
			return true;
		case MENU_WEEK:
			setWeekMode(null);
			return true;
		case MENU_MONTH:
			setMonthMode(null);
			return true;
		case MENU_SETTING:
			startSetting(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each history mode is narrowed to a byte, matching the widening in onCreate. The event
	 * dialog's uid and start date are saved only while it is showing.
	 */
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		byte[] stack = new byte[_displayModeStack.size()];
		for (int i = 0; i < stack.length; ++i) {
			stack[i] = (byte)_displayModeStack.get(i).intValue();
		}
		outState.putByteArray(DefaultKeyForViewHistory, stack);
		if (_onedayTimelineScrollView != null) {
			outState.putInt(
				DefaultKeyForTimelineTop,
				_onedayTimelineScrollView.getScrollTop()
			);
		}
		if (_timelineScrollView != null) {
			outState.putInt(
				DefaultKeyForDayTimelineTop,
				_timelineScrollView.getScrollTop()
			);
		}
		if (_weekTimelineView != null) {
			outState.putInt(
				DefaultKeyForWeekTimelineTop,
				_weekTimelineView.getScrollTop()
			);
		}
		if (_viewEventDialog != null && _viewEventDialog.isShowing()) {
			outState.putString(
				DefaultKeyForViewEvent,
				_viewEventDialog.getEvent().uid()
			);
			outState.putLong(
				DefaultKeyForViewEventDate,
				_viewEventDialog.getStartDate()
			);
		} else {
			outState.remove(DefaultKeyForViewEvent);
		}

		if (_syncProgressDialogDisplayed != HAS_BEEN_DISPLAYED) {
			outState.remove(DefaultKeyForSyncProgressDisplayed);
		} else {
			outState.putBoolean(DefaultKeyForSyncProgressDisplayed, true);
		}

	}

	/**
	 * Closes the toggle view and saves the mode, back behavior, import flags and every singleton's
	 * preferences in one commit. Shutdown mode is set to UNKNOWN here and only onDestroy writes
	 * NORMAL.
	 */
	protected void onPause() {
		super.onPause();
		if (calendarToggling()) {
			hideToggleCalendar();
		}
		SharedPreferences prefs =
			getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(DefaultKeyForBackKeyBehavior, _backKeyMode);
		editor.putInt(DefaultKeyForMainDisplayMode, _displayMode);
		editor.putInt(DefaultKeyForShutdownMode, SHUTDOWN_MODE_UNKNOWN);
		editor.putBoolean(DefaultKeyForImportingWithUI, _importingWithUI);
		editor.putBoolean(DefaultKeyForNeedsImportWithUI, _needsImportWithUI);
		CalendarProfile.savePreferences(editor);
		CalendarManager.savePreferences(editor);
		TwitcalServer.savePreferences(editor);
		TwitterServer.savePreferences(editor);
		GoogleServer.savePreferences(editor);
		AndroidServer.savePreferences(editor);
		FacebookServer.defaultServer().savePreferences(editor);
		editor.commit();

		// Forced so the widget refreshes even during a sync. It also skips the preference save
		// inside, since those preferences were just committed.
		updateWidgetIfRequired(true);
	}

	/**
	 * Stores the intent as current, then handles the date and event extras like onCreate does. If
	 * the start date is missing, the event's own start date is used.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		long date = intent.getLongExtra(INTENT_EXTRA_DATE, 0);
		if (date != 0) {
			intent.removeExtra(INTENT_EXTRA_DATE);
			_cm.setSelectedDate(date);
		}
		String uid = intent.getStringExtra(INTENT_EXTRA_EVENT_UID);
		if (uid != null) {
			intent.removeExtra(INTENT_EXTRA_EVENT_UID);
			TwitcalEvent event = _cm.eventByUid(uid);
			if (event != null) {
				date = intent.getLongExtra(
					INTENT_EXTRA_START_DATE,
					event.startDate()
				);
				intent.removeExtra(INTENT_EXTRA_START_DATE);
				startViewEventActivity(this, event, date);
			}
		}
	}

	/**
	 * Restarts the ExecutionQueue when the activity returns from being stopped.
	 */
	protected void onRestart() {
		super.onRestart();
		ExecutionQueue.defaultQueue().resume();
	}

	/**
	 * Rebuilds date info if the profile re-initialized, updates today, shows the current mode
	 * again and refreshes the reload button for any sync state that changed while paused.
	 */
	protected void onResume() {
		super.onResume();

		initializeIfLocaleChanged(getApplicationContext());
		_cm.updateToday();
		updateMode();
		updateLeftBarButtonItem();

		// News retrieves from server.
		CheckNewsTask task = new CheckNewsTask();
		task.execute();
	}

	/**
	 * Window focus runs downloadHook, so coming back from a dialog or from the calendar picker
	 * continues any pending import.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			downloadHook();
		}
	}

	/**
	 * Results go to the ViewEventDialog first when one exists, and only results it does not take
	 * reach the codes below. A cancelled calendar pick removes the inbox events from the sender
	 * named in the result's INTENT_EXTRA_EVENT_FROM.
	 */
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	) {
		if (_viewEventDialog == null ||
			!ViewEventDialog.processViewEventActivityResult(
			this,
			_viewEventDialog.getEvent(),
			_viewEventDialog.getStartDate(),
			requestCode,
			resultCode,
			data
		)) {
			if (requestCode == REQUEST_SELECT_CALENDAR_FOR_DOWNLOAD) {
				if (resultCode == RESULT_OK) {
					downloadHook();
				} else {
					String from = data.getStringExtra(INTENT_EXTRA_EVENT_FROM);
					cancelDownloadedEvents(from);
				}
			} else if (requestCode == REQUEST_GMS_ERROR_DIALOG ||
				requestCode == REQUEST_GOOGLE_OAUTH_AUTHENTICATE
			) {
				if (resultCode == RESULT_OK) {
					ExecutionQueue.retry();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads events if they are not loaded yet, passing true when the last run paused without a
	 * normal onDestroy. Without a TwitcalServer account it may show GoogleServer's old-account
	 * dialog. With an account it makes an asynchronous setInboxes call with an empty list. That
	 * call's callback, run on the UI thread, signs out, saves TwitcalServer preferences and shows
	 * a non-cancelable notice.
	 */
	private boolean firstTimeHook() {
		_isFirstTime = false;

		if (!_cm.eventLoaded()) {
			SharedPreferences prefs =
				getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
			int shutdownMode = prefs.getInt(
				DefaultKeyForShutdownMode,
				SHUTDOWN_MODE_UNKNOWN
			);
			_cm.initEventArray(
				shutdownMode == SHUTDOWN_MODE_UNKNOWN
			);
		}

		if (TwitcalServer.defaultServer().account() == null) {
			// The Google server is built in the background and may not be there yet.
			if (GoogleServer.defaultServer() != null && GoogleServer.defaultServer().oldAccountExisted()) {
				GoogleServer.defaultServer().showOldAccountExistedDialog(this);
			}
		} else {
			// check account
			_ts.asynchronousSetInboxes(
				Collections.emptyList(),
				new TwitcalServer.ResponseListener() {
				public void requestDidEnd(TwitcalServer.ResponseEvent e) {
					runOnUiThread(new Runnable() {
						public void run() {
							_ts.signOut();
							SharedPreferences prefs =
								getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							TwitcalServer.savePreferences(editor);
							editor.commit();
							Resources res = getResources();
							new AlertDialog.Builder(TwitcalMain.this)
								.setMessage(
									res.getString(
										R.string.SnapcalAccountNoLongerAvailable
									)
								).setPositiveButton(
									R.string.OK,
									new DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface dialog,
										int whichButton
									) {
										dialog.dismiss();
										if (GoogleServer.defaultServer().oldAccountExisted()) {
											GoogleServer.defaultServer().showOldAccountExistedDialog(
												TwitcalMain.this
											);
										}
									}
								}
								).setCancelable(false)
								.show();
						}
					});
				}
			});
		}
		// The queue is started only after the events are in place. The method always returns true.
		ExecutionQueue.defaultQueue().start();
		return true;
	}

	/**
	 * firstTimeHook always returns true, so the first focus only does the first-time setup. Later
	 * focus events either continue a UI import already in progress or retry the silent import of
	 * pending inbox events.
	 */
	private void downloadHook() {
		// 1. need first-time process
		// 2. need UI for import
		// 3. need import before UI for follow-request
		if (!_isFirstTime || !firstTimeHook()) {
			if (_importingWithUI) {
				importDownloadedEventsWithUI();
			} else if (_needsImportWithUI) {
				processDownloadedEvents();
			}
		}
	}

	/* CalendarManager.CalendarChangeListener */

	public void calendarChanged(CalendarManager.CalendarChangeEvent e) {
		// Adding, updating and removing a calendar all do the same work: they mark the widget
		// stale, refresh it unless a sync runs, and update the calendar button and, in list mode,
		// the rows.
		_widgetUpdateRequired = true;
		updateWidgetIfRequired(false);
		updateCalendarButtonText();
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
	}

	public void calendarUpdated(CalendarManager.CalendarChangeEvent e) {
		_widgetUpdateRequired = true;
		updateWidgetIfRequired(false);
		updateCalendarButtonText();
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
	}

	public void calendarRemoved(CalendarManager.CalendarChangeEvent e) {
		_widgetUpdateRequired = true;
		updateWidgetIfRequired(false);
		updateCalendarButtonText();
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
	}

	/**
	 * Loading the calendars only refreshes the button text and the list; the widget is left alone.
	 */
	public void initialized(CalendarManager.CalendarChangeEvent e) {
		updateCalendarButtonText();
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
	}

	public void todayChanged(CalendarManager.DateChangeEvent e) {
	}

	/**
	 * The month title is redrawn only when the month or year changes; moving from the 3rd to the
	 * 20th of the same month leaves it alone. The week title is always redrawn, and list mode
	 * scrolls to the new date.
	 */
	public void dateChanged(CalendarManager.DateChangeEvent e) {
		Calendar cal = CalendarProfile.calendar();

		cal.setTimeInMillis(e.oldDate());
		int oldMonth = cal.get(Calendar.MONTH);
		int oldYear = cal.get(Calendar.YEAR);
		cal.setTimeInMillis(e.newDate());

		updateDayTitle();
		if (_displayMode == DISPLAY_MODE_MONTH) {
			if (oldMonth != cal.get(Calendar.MONTH) ||
				oldYear != cal.get(Calendar.YEAR)
			) {
				updateMonthTitle();
			}
			if (_isLandscape &&
				_onedayTimelineScrollView instanceof TimelineViewHolder
			) {
				_onedayTimelineScrollView.scrollToEvent();
			}
		} else if (_displayMode == DISPLAY_MODE_WEEK) {
			updateWeekTitle();
		} else if (_displayMode == DISPLAY_MODE_LIST) {
			showSelectedDateInListView();
		}
	}

	/* CalendarManager.EventChangeListener */

	public void eventChanged(CalendarManager.EventChangeEvent e) {
		// Uses |= so an event that SnapCalWidget.updateRequired rejects cannot clear an update
		// that is already pending.
		_widgetUpdateRequired |= SnapCalWidget.updateRequired(e);
		updateWidgetIfRequired(false);
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
	}

	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent e) {
		_widgetUpdateRequired |= SnapCalWidget.updateRequired(e);
		updateWidgetIfRequired(false);
		if (_displayMode == DISPLAY_MODE_LIST) {
			loadEventsInListView();
		}
	}

	/* CalendarProfile.CalendarProfileChangeListener */

	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent e) {
		// Only the ShowHolidays key is handled. The list is redrawn, and the widget is refreshed
		// only when today has a holiday name.
		if (e.getKeyChanged().equals("ShowHolidays")) {
			if (_allEventListView != null) {
				_allEventListView.invalidate();
			}
			// Special day might be configured for today
			if (CalendarProfile.holidayNameForDate(_cm.today()) != null) {
				_widgetUpdateRequired = true;
				updateWidgetIfRequired(false);
			}
		}
	}

	/* ExecutionQueue.ServerEventListener */

	public void authenticationFailed(ExecutionQueue.ServerEvent e) {
		// The exception is captured and handled through the UI Handler. When
		// GoogleServer.processRecoverableException returns false, a short failure toast is shown.
		final Exception ex = e.getException();
		postUIOperation(new Runnable() {
			public void run() {
				if (!GoogleServer.defaultServer().
					processRecoverableException(TwitcalMain.this, ex)
				) {
					Toast.makeText(
						TwitcalMain.this,
						R.string.FailToAuthenticateGoogleCalendar,
						Toast.LENGTH_SHORT
					).show();
				}
			}
		});
	}

	/**
	 * Both sync edges only schedule a reload-button refresh on the Handler.
	 */
	public void willSyncCalendar(ExecutionQueue.ServerEvent e) {
		postUIOperation(_updateLeftButtonTask);
	}

	public void didSyncCalendar(ExecutionQueue.ServerEvent e) {
		postUIOperation(_updateLeftButtonTask);
	}

	/**
	 * Reports that carry an exception are ignored. The message ("server" or "server: resource")
	 * and the counts are built before posting, and the posted task checks again whether the
	 * activity is finishing.
	 */
	public void progressUpdated(ExecutionQueue.ServerEvent e) {
		if (isFinishing()) return;
		if (e.getException() != null) return;

		final StringBuilder message = new StringBuilder(e.getServerName());
		if (e.getResourceName() != null) {
			message.append(": ");
			message.append(e.getResourceName());
		}
		final int max = e.getTotalCount();
		final int progress = e.getReadCount();

		postUIOperation(new Runnable() {
			public void run() {
				if (isFinishing()) return;

				updateSyncProgressDialog(
					message.toString(),
					max,
					progress
				);
			}
		});
	}

	/**
	 * Lets other screens ask for the dialog. The next progress update then shows it and moves the
	 * flag to HAS_BEEN_DISPLAYED.
	 */
	public static void setSyncProgressDialogDisplayed() {
		_syncProgressDialogDisplayed = TO_BE_DISPLAYED;
	}

	/**
	 * Back or a touch outside cancels the dialog and sets the flag to NOT_DISPLAYED. Later
	 * progress updates then leave it hidden until it is shown again.
	 */
	private void createSyncProgressDialog() {
		_syncProgressDialog = new ProgressDialog(this);
		_syncProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				_syncProgressDialogDisplayed = NOT_DISPLAYED;
			}
		});
        _syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _syncProgressDialog.setCancelable(true);
        _syncProgressDialog.setCanceledOnTouchOutside(true);
        _syncProgressDialog.setTitle(R.string.DownloadingEvents);
        _syncProgressDialog.setIndeterminate(false);
	}

	/**
	 * A non-positive total becomes max 1 with progress 0, an empty bar; for example, total 0 and
	 * read 3 show 0 of 1. The dialog is shown only when the flag is not NOT_DISPLAYED.
	 */
	private void updateSyncProgressDialog(
		String message,
		int max,
		int progress
	) {
		if (_syncProgressDialog == null) {
			createSyncProgressDialog();
		}
		_syncProgressDialog.setMessage(message);
		if (max <= 0) {
			max = 1;
			progress = 0;
		}
		_syncProgressDialog.setMax(max);
		_syncProgressDialog.setProgress(progress);

		if (_syncProgressDialogDisplayed != NOT_DISPLAYED) {
			_syncProgressDialogDisplayed = HAS_BEEN_DISPLAYED;
			_syncProgressDialog.show();
		}
	}

	/**
	 * force resets the dialog to a "connecting" message with an empty bar, for a sync that has not
	 * reported any progress yet.
	 */
	private void showSyncProgressDialog(boolean force) {
		if (_syncProgressDialog == null) {
			createSyncProgressDialog();
		}
		if (force) {
			Resources res = getResources();
			_syncProgressDialog.setMessage(res.getString(R.string.Connecting___));
			_syncProgressDialog.setMax(1);
			_syncProgressDialog.setProgress(0);
		}
		_syncProgressDialogDisplayed = HAS_BEEN_DISPLAYED;
		_syncProgressDialog.show();
	}

	/**
	 * Uses hide, not dismiss, and keeps the instance, so a later progress update or the reload
	 * button can show it again.
	 */
	private void hideSyncProgressDialog() {
		if (_syncProgressDialog == null || !_syncProgressDialog.isShowing()) return;

		_syncProgressDialogDisplayed = NOT_DISPLAYED;
		_syncProgressDialog.hide();
	}

	/**
	 * Marks the button as pressed; updateLeftBarButtonItem restores the background when idle.
	 * Pending UI imports are continued first. A running sync just shows the dialog. Otherwise each
	 * available server starts syncing, with null servers skipped, and the dialog opens in its
	 * connecting state.
	 */
	public void pressDownloadButton(View sender) {
		_reloadBackground.setBackgroundResource(R.drawable.smallbtn_back_select);
		_reloadBackgroundRes = R.drawable.smallbtn_back_select;
		if (_needsImportWithUI) {
			importDownloadedEventsWithUI();
		} else {
			if (isSynchronizing()) {
				showSyncProgressDialog(false);
			} else {
				TwitcalServer.defaultServer().asynchronousDownloadEvents();
				GoogleServer googleServer = GoogleServer.defaultServer();
				if (googleServer != null) {
					googleServer.syncAllCalendars(false);
				}
				AndroidServer androidServer = AndroidServer.defaultServer();
				if (androidServer != null) {
					androidServer.syncAllCalendars(false);
				}
				EvernoteServer evernoteServer = EvernoteServer.defaultServer();
				if (evernoteServer != null) {
					evernoteServer.syncFoodCalendar();
				}
				showSyncProgressDialog(true);
			}
			updateLeftBarButtonItem();
		}
	}

	/**
	 * Called when a TwitcalServer download starts; it only schedules a reload-button refresh on
	 * the Handler.
	 */
	public void willDownload(TwitcalServer.DownloadEvent e) {
		postUIOperation(_updateLeftButtonTask);
	}

	/**
	 * Runs on the Handler's thread. A negative count means failure and shows the network error
	 * dialog, a positive count starts the silent import, and zero only refreshes the button.
	 */
	public void didDownload(final TwitcalServer.DownloadEvent e) {
		postUIOperation(new Runnable() {
			public void run() {
				TwitcalServer.Response res = e.response();
				int eventCount = e.eventCount();
				if (eventCount < 0) {
					updateLeftBarButtonItem();
					DialogUtil.showNetworkErrorDialog(
						TwitcalMain.this,
						res
					);
				} else if (eventCount > 0) {
					processDownloadedEvents();
				} else {
					updateLeftBarButtonItem();
				}
			}
		});
	}

	/**
	 * Each readable inbox event with a known calendar is imported and its file deleted. Unreadable
	 * files are skipped. FOLLOW requests and events without a calendar stay in the inbox and set
	 * _needsImportWithUI, which turns the button green.
	 */
	private void processDownloadedEvents() {
		_needsImportWithUI = false;
		for (File f: _ts.inboxEventPaths()) {
			Map<String, Object> dict = _ts.inboxEventDictFromPath(f);
			if (dict == null) continue;
			if ("FOLLOW".equals(dict.get("X-INFT-REQUEST"))) {
				_needsImportWithUI = true;
				continue;
			}
			TwitcalCalendar cal = _ts.calendarForEventDict(dict);
			if (cal != null) {
				_cm.importEventFromDictionary(dict, cal);
				_ts.removeInboxEventFile(dict);
			} else {
				_needsImportWithUI = true;
			}
		}
		updateLeftBarButtonItem();
	}

	/**
	 * Imports in order until the first event with no calendar. For that event it opens the
	 * calendar picker and stops, with both flags set so the next focus continues from there.
	 * Unlike processDownloadedEvents, X-INFT-REQUEST is not checked.
	 */
	private void importDownloadedEventsWithUI() {
		_needsImportWithUI = false;
		_importingWithUI = false;

		for (File f: _ts.inboxEventPaths()) {
			Map<String, Object> dict = _ts.inboxEventDictFromPath(f);
			if (dict == null) continue;
			TwitcalCalendar cal = _ts.calendarForEventDict(dict);
			if (cal == null) {
				startFromCalendarActivity(
					(String)dict.get("X-INFT-FROM"),
					(String)dict.get("X-INFT-TWITTERSCREENNAME"),
					(String)dict.get("SUMMARY")
				);
				_needsImportWithUI = true;
				_importingWithUI = true;
				break;
			}
			_cm.importEventFromDictionary(dict, cal);
			_ts.removeInboxEventFile(dict);
			_needsImportWithUI = false;
		}
			
		// The button is refreshed only when nothing is waiting. While the picker is open, the icon
		// keeps its current state.
		if (!_needsImportWithUI) {
			updateLeftBarButtonItem();
		}
	}

	/**
	 * Deletes inbox events that are not FOLLOW requests and whose X-INFT-FROM equals from. from
	 * must be non-null, because equals is called on it.
	 */
	private void cancelDownloadedEvents(String from) {
		for (File f: _ts.inboxEventPaths()) {
			Map<String, Object> dict = _ts.inboxEventDictFromPath(f);
			if (dict == null) continue;
			if (!"FOLLOW".equals(
				dict.get("X-INFT-REQUEST"))
			) {
				if (from.equals(
					dict.get("X-INFT-FROM"))
				) {
					_ts.removeInboxEventFile(dict);
				}
			}
		}
	}

	/**
	 * Opens ListCalendarActivity preset to the current calendar, in containable mode, with the
	 * sender and summary. The result comes back as REQUEST_SELECT_CALENDAR_FOR_DOWNLOAD.
	 */
	private void startFromCalendarActivity(
		String from,
		String screenName,
		String summary
	) {
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		TwitcalCalendar cal;
		cal = cm.currentCalendar();

		Intent intent = new Intent(TwitcalMain.this, ListCalendarActivity.class);
		intent.putExtra(INTENT_EXTRA_CALENDAR_UID, cal.uid());
		intent.putExtra(INTENT_EXTRA_CALENDAR_CONTAINABLE, true);
		intent.putExtra(INTENT_EXTRA_EVENT_FROM, from);
		intent.putExtra(INTENT_EXTRA_EVENT_SUMMARY, summary);
		startActivityForResult(intent, REQUEST_SELECT_CALENDAR_FOR_DOWNLOAD);
	}

	/**
	 * Unforced calls wait out a sync; updateLeftBarButtonItem calls this again once idle. The flag
	 * is cleared even when no widget exists. Unforced calls commit the profile and calendar
	 * preferences before SnapCalWidget.doUpdate, while forced calls come from onPause, which has
	 * just committed them.
	 */
	private void updateWidgetIfRequired(boolean force) {
		if (!_widgetUpdateRequired) return;

		if (!force && isSynchronizing()) return;

		_widgetUpdateRequired = false;
		ComponentName componentName =
			new ComponentName(this, SnapCalWidget.class);
		int[] ids = AppWidgetManager.getInstance(this).
			getAppWidgetIds(componentName);
		if (ids.length > 0) {
			if (!force) {
				SharedPreferences prefs =
					getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				CalendarProfile.savePreferences(editor);
				CalendarManager.savePreferences(editor);
				editor.commit();
			}
			SnapCalWidget.doUpdate(this);
		}
	}

	/**
	 * Static accessors for the back-key mode. The value is saved to preferences on the next
	 * onPause.
	 */
	public static int getBackKeyBehavior() {
		return _backKeyMode;
	}

	public static void setBackKeyBehavior(int mode) {
		_backKeyMode = mode;
	}

	/**
	 * One row per date. The day_row layout keeps its first child, the day title, and gets an
	 * event_row for each event, with an ImageView separator between neighbouring events. On reuse,
	 * children after index 0 are removed and sorted into event rows and separators, which are used
	 * again before new ones are inflated.
	 */
	private class AllEventDayListAdapter extends ArrayAdapter<DateInfo> {
		AllEventDayListAdapter(Context context) {
			super(context, 0);
		}

		public View getView(
			final int position,
			View convertView,
			ViewGroup parent
		) {
			View row;
			if (convertView == null) {
				row = _layoutInflator.inflate(R.layout.day_row, null);
			} else {
				row = convertView;
			}
			// A disabled list, during an empty search, draws rows in grey and lowers image alpha
			// to 75 of 255.
			boolean enabled = _allEventListView.isEnabled();

			ViewGroup container = (ViewGroup)row;
			List<View> reusableViews = new ArrayList<View>();
			List<ImageView> reusableLines = new ArrayList<ImageView>();

			while (container.getChildCount() > 1) {
				View rv = container.getChildAt(1);
				container.removeViewAt(1);
				if (rv instanceof ImageView) {
					reusableLines.add((ImageView)rv);
				} else {
					reusableViews.add(rv);
				}
			}

			final DateInfo dateInfo = getItem(position);

			// day row
			TextView titleText = (TextView)row.findViewById(R.id.DayRowTitleText);
			StringBuilder sb = new StringBuilder(dateInfo.title());

			if (dateInfo.isHoliday()) {
				sb.append(' ');
				sb.append(dateInfo.holidayName());
			}
			// Holiday titles use the holiday color, with alpha cut to 75 of 255 (about 29%) while
			// the list is disabled.
			if (dateInfo.isHoliday()) {
				int c = getResources().getColor(R.color.color_holiday);
				if (!enabled) {
					c = Color.argb(
						75,
						Color.red(c),
						Color.green(c),
						Color.blue(c)
					);
				}
				titleText.setTextColor(c);
			} else {
				titleText.setTextColor(enabled ? Color.WHITE : Color.GRAY);
			}
			titleText.setText(sb.toString());

			long date = dateInfo.date();

			ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams(
					FILL_PARENT,
					WRAP_CONTENT
				);

			for (int i = 0; i < dateInfo.eventCount(); ++i) {
				View eventRow;
				if (reusableViews.size() > 0) {
					eventRow = reusableViews.remove(0);
				} else {
					eventRow = _layoutInflator.inflate(R.layout.event_row, null);
				}
				eventRow.setBackgroundColor(enabled ? Color.WHITE : Color.GRAY);
				if (i > 0) {
					ImageView view;
					if (reusableLines.size() > 0) {
						view = reusableLines.remove(0);
					} else {
						view = new ImageView(getContext());
						if (enabled) {
							view.setBackgroundResource(R.drawable.separate_line);
						} else {
							view.setBackgroundColor(Color.BLACK);
						}
					}
					container.addView(view, params);
				}
				final TwitcalEvent event = dateInfo.eventAtIndex(i);
				final long startDate = dateInfo.startDateAtIndex(i);

				// Tapping the color, title, detail or more button selects the row's date and then
				// opens that occurrence in the event dialog. Taps are ignored while the list is
				// disabled.
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View v) {
						if (!_allEventListView.isEnabled()) return;
						_cm.setSelectedDate(dateInfo.date());
						startViewEventActivity(getContext(), event, startDate);
					}
				};

				ImageView colorView =
					(ImageView)eventRow.findViewById(R.id.EventRowColorView);
				// An event with an icon shows the bitmap and clears the background. Otherwise the
				// image is cleared and the calendar's color fills the view.
				Bitmap icon = event.icon();
				if (icon == null) {
					colorView.setImageDrawable(null);
					colorView.setBackgroundColor(event.calendar().color());
				} else {
					colorView.setImageBitmap(icon);
					colorView.setBackgroundResource(0);
				}
				colorView.setAlpha(enabled ? 255 : 75);
				colorView.setOnClickListener(listener);

				ImageView iconView =
					(ImageView)eventRow.findViewById(R.id.EventRowTitleImage);
				if (event.ennoteId() != null) {
					iconView.setImageResource(R.drawable.icon_evernote_s);
					iconView.setAlpha(enabled ? 255 : 75);
				} else {
					iconView.setImageResource(R.color.transparent);
				}

				TextView view =
					(TextView)eventRow.findViewById(R.id.EventRowTitleText);
				view.setText(event.summary());
				view.setOnClickListener(listener);

				view = (TextView)eventRow.findViewById(R.id.EventRowDetailText);
				// Time text for this occurrence relative to the row's date, followed by two spaces
				// and the location when there is one.
				sb = new StringBuilder(event.timeStringForStartDate(
					startDate,
					date
				));
				if (event.location() != null) {
					sb.append("  ");
					sb.append(event.location());
				}
				view.setText(sb.toString());
				view.setOnClickListener(listener);

				ImageButton button =
					(ImageButton)eventRow.findViewById(R.id.EventRowMoreButton);
				button.setOnClickListener(listener);

				container.addView(eventRow, params);
			}

			return row;
		}
	}

	/**
	 * retrieveNews runs off the UI thread. When it returns true, onPostExecute on the UI thread
	 * asks whether to open NewsPageActivity; declining only cancels the dialog.
	 */
	public class CheckNewsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return NewsManager.getInstance().retrieveNews();
		}

		@Override
		protected void onPostExecute(Boolean param) {
			if(param)
			{
				new AlertDialog.Builder(TwitcalMain.this)
				.setTitle(R.string.NewsAlertTitle)
	            .setMessage(R.string.NewsAlertMessage)
	            .setPositiveButton(R.string.NewsAlertYes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	Intent intent = new Intent(TwitcalMain.this, NewsPageActivity.class);
	                	startActivity(intent);
	                }
	            })
	            .setNegativeButton(R.string.NewsAlertNo, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	                }
	            })
	            .show();	
			}
		}
	}
}
