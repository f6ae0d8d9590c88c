/*
 * Shows one calendar's title and color and lets the user add a new calendar, or edit, delete or
 * fully resync an existing one. onCreate looks up the calendar from the uid extra and builds
 * _calendarDict from it, and _calendarDict holds the pending title and color. Edits stay in that
 * dict until endEdit hands it to updateCalendar. _mode decides which views updateMode attaches and
 * which items onPrepareOptionsMenu builds: a new calendar opens straight in EDIT_MODE, and an
 * existing one stays in VIEW_MODE until the Edit item is picked. Color picking runs in a child
 * activity whose result returns through onActivityResult.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.Map;

public class EditCalendarActivity extends Activity 
{
	/**
	 * VIEW_MODE is set only when _calendar is non-null, so code guarded by VIEW_MODE may
	 * dereference _calendar without a check.
	 */
	private static final int EDIT_MODE = 1;
	private static final int VIEW_MODE = 0;

	private static final int MENU_EDIT = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST+1;
	private static final int MENU_SYNC = Menu.FIRST+2;

	private CalendarManager _cm;
	private TwitcalCalendar _calendar;
	/**
	 * Working copy of the "title" and "color" entries; handlers change it and only endEdit writes
	 * it back, so cancelling just drops it.
	 */
	private Map<String, Object> _calendarDict;
	private int _mode;
	private LinearLayout _titleLayout;
	private TextView _titleTextView;
	private EditText _titleEditText;
	private LinearLayout _colorLayout;
	private View _colorMoreButton;
	private LinearLayout _mainLayout;
	private View _buttonsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which is why the views are
		// looked up only afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edit_calendar);

		_titleLayout = (LinearLayout)findViewById(R.id.EditCalendarTitleLayout);
		_titleTextView = (TextView)findViewById(R.id.EditCalendarTitleText);
		_titleEditText = (EditText)findViewById(R.id.EditCalendarTitleEditText);
		_colorLayout = (LinearLayout)findViewById(R.id.EditCalendarColorLayout);
		_colorMoreButton = findViewById(R.id.EditCalendarColorMoreButton);
		_mainLayout = (LinearLayout)findViewById(R.id.EditCalendarLayout);
		_buttonsLayout = findViewById(R.id.EditCalendarButtonLayout);

		_cm = CalendarManager.defaultCalendarManager();

		Intent intent = this.getIntent();
		String calendarUid = intent.getStringExtra("com.pelvonia.hyperion.calendar.uid");
		// If the uid extra is missing, or the lookup gives null, _calendar stays null and the
		// screen adds a new calendar.
		if(calendarUid != null)
		{
			_calendar = _cm.calendarByUid(calendarUid);
		}
		_calendarDict = _cm.newCalendarDict(_calendar);

		Button okButton = (Button)findViewById(R.id.EditCalendarOKButton);
		if(_calendar == null) //add new
		{
			_mode = EDIT_MODE;
			okButton.setText(R.string.Add);
		}
		else //edit
		{
			_mode = VIEW_MODE;
			okButton.setText(R.string.Change);
		}
		// Runs after _mode is chosen so the title view, color button and button row match the mode
		// from the start.
		updateMode();

		// Both title views get the text, so switching from view to edit mode shows the same value.
		String title = (String)_calendarDict.get("title");
		if(title != null)
		{
			_titleTextView.setText(title);
			_titleEditText.setText(title);
		}

		updateColor();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Clears the highlight that startSelectColor puts on the color row, so it is gone once the
		// color picker returns.
		_colorLayout.setBackgroundResource(0);
	}

	private void updateMode()
	{
		// Both views are detached before one is added back, so repeated calls after a mode change
		// never attach a view twice; the color button and button row follow the same pattern.
		_titleLayout.removeViewInLayout(_titleTextView);
		_titleLayout.removeViewInLayout(_titleEditText);
		_titleLayout.addView(_mode == EDIT_MODE ? _titleEditText : _titleTextView);
		
		_colorLayout.removeViewInLayout(_colorMoreButton);
		if(_mode == EDIT_MODE)
		{
			_colorLayout.addView(_colorMoreButton);
		}
		_mainLayout.removeViewInLayout(_buttonsLayout);
		if(_mode == EDIT_MODE)
		{
			_mainLayout.addView(_buttonsLayout);
		}
	}
	
	private void updateColor()
	{
		// The color comes from the working dict rather than the calendar; a new calendar shows no
		// initials.
		Integer color = (Integer)_calendarDict.get("color");
		TextView colorView = (TextView)findViewById(R.id.EditCalenadrColorView);
		colorView.setBackgroundColor(color);
		colorView.setText(_calendar == null ? "" : _calendar.colorInitials());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Android calls this before each menu display, so the menu is cleared and rebuilt for the
		// current mode; in EDIT_MODE it stays empty.
		menu.clear();
		if(_mode == VIEW_MODE) //edit exisiting
		{
			menu.add(0, MENU_EDIT, 0, R.string.EditCalendars)
			.setIcon(R.drawable.icon_edit);
			
			// Full sync is offered only for these three kinds, which executeFullSync relies on
			// when it treats any calendar that is neither Evernote food nor Android as a Google
			// one.
			if(_calendar.isGoogleCalendar() || 
					_calendar.isEvernoteFoodCalendar() ||
					_calendar.isAndroidCalendar())
			{
				menu.add(0, MENU_SYNC, 0, R.string.ExecuteFullSync)
				.setIcon(R.drawable.icon_edit);
			}
			
			menu.add(0, MENU_DELETE, 0, R.string.RemoveCalendar)
			.setIcon(R.drawable.icon_delete);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
		case MENU_EDIT: //edit
			// Swaps in the editable views; the next menu display then has no items.
			_mode = EDIT_MODE;
			updateMode();
			return true;
		case MENU_DELETE: //delete
			deleteCalendar();
			return true;
		case MENU_SYNC: //execute full sync
			executeFullSync();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Delete the current calendar
	 * Called when the delete menu item is selected
	 */
	private void deleteCalendar()
	{
		//outbound sync is performed to this calendar
		GoogleServer server = GoogleServer.defaultServer();
		// The three-choice dialog appears only when signed in to Google and this calendar syncs
		// outbound; otherwise a plain confirm dialog removes only the local calendar.
		if(server.isSignedIn() && _calendar.isOutboundSyncEnabled())
		{
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.vertical_buttons);
			dialog.setTitle(R.string.RemoveCalendar);
			
			Resources r = this.getResources();
			String text = r.getString(R.string.Areyousuretoremovethecalendarandallofeventsinit_) + "\n" + 
			r.getString(R.string.ItsyncswithGoogleCalendar_Doyouremovebothofthem_);
			((TextView)dialog.findViewById(R.id.VerticalButtonsText)).setText(text);

			Button button1 = (Button)dialog.findViewById(R.id.VerticalButton1);
			Button button2 = (Button)dialog.findViewById(R.id.VerticalButton2);
			Button button3 = (Button)dialog.findViewById(R.id.VerticalButton3);
			Button button4 = (Button)dialog.findViewById(R.id.VerticalButton4);

			button1.setText(R.string.OnlyTwitCalCalendar);
			button1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();

					// Passes false here and in the plain dialog; button2, labeled to remove both
					// calendars, passes true instead.
					_cm.removeCalendar(_calendar, false);
					setResult(RESULT_OK);
					finish();
				}
			});

			button2.setText(R.string.RemoveBothCalendars);
			button2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();

					_cm.removeCalendar(_calendar, true);
					setResult(RESULT_OK);
					finish();
				}
			});

			((ViewGroup)button3.getParent()).removeView(button3);

			// The shared vertical_buttons layout has four buttons; the third is detached so only
			// three choices remain.
			button4.setText(R.string.Cancel);
			button4.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.cancel();
				}
			});
			// The back key cancels without removing anything.
			dialog.setCancelable(true);
			dialog.show();
		}
		else
		{
			new AlertDialog.Builder(EditCalendarActivity.this)
			.setTitle(R.string.RemoveCalendar)
			.setMessage(R.string.Areyousuretoremovethecalendarandallofeventsinit_)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					_cm.removeCalendar(_calendar, false);
					setResult(RESULT_OK);
					finish();
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
			{
				/**
				 * cancel
				 */
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
			})
			.setCancelable(true)
			.show();
		}
	}

    /**
     * Execute full sync from this calendar
     * this is called when ExecuteFullSync menu is clicked
     */
    private void executeFullSync()
    {
        // Checks connectivity first and shows an alert instead of the sync dialog when offline.
        if(!HTTPRequester.networkEnabled())
        {
			DialogUtil.showAlertDialog(this, R.string.TheInternetconnectionappearstobeoffline_);
			return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.vertical_buttons);
        dialog.setTitle(R.string.ExecuteFullSync);
        
		TextView titleText = (TextView)dialog.findViewById(R.id.VerticalButtonsText);
		// Message order is Evernote food, then Android, otherwise the Google wording.
		titleText.setText(_calendar.isEvernoteFoodCalendar() ? 
				R.string.AreyousuretoreplacealllocaleventswiththeEvernoteFoodnotes : 
					_calendar.isAndroidCalendar() ? R.string.Areyousuretoreplacealllocalevents:
					R.string.Areyousuretoreplacealleventswiththeothersynccalendarevents_);

		Button button1 = (Button)dialog.findViewById(R.id.VerticalButton1);
        Button button2 = (Button)dialog.findViewById(R.id.VerticalButton2);
        Button button3 = (Button)dialog.findViewById(R.id.VerticalButton3);
        Button button4 = (Button)dialog.findViewById(R.id.VerticalButton4);

        button1.setText(_calendar.isEvernoteFoodCalendar() || _calendar.isAndroidCalendar() ? R.string.Resync : R.string.GoogleCalendaroverwrites);
        button1.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				dialog.dismiss();

				// Same dispatch as the message: Evernote food resyncs the food calendar as a
				// whole, while Android and Google reset and sync this calendar through their own
				// server.
				if(_calendar.isEvernoteFoodCalendar())
				{
					EvernoteServer.defaultServer().resyncFoodCalendar();
				}
				else if(_calendar.isAndroidCalendar())
				{
					AndroidServer.defaultServer().resetAndSyncCalendar(_calendar);
				}
				else
				{
					GoogleServer.defaultServer().resetAndSyncCalendar(_calendar);
				}
				setResult(RESULT_OK);
				finish();
			}
        });
        
        // The reverse direction, where the local calendar overwrites the remote one, is offered
        // only for Google calendars with outbound sync enabled; otherwise button2 is detached and
        // two choices remain.
        if(_calendar.isEvernoteFoodCalendar() || _calendar.isAndroidCalendar() || !_calendar.isOutboundSyncEnabled())
        {
        	((ViewGroup)button2.getParent()).removeView(button2);
        }
        else
        {
            button2.setText(R.string.TwitCalCalendaroverwrites);
            button2.setOnClickListener(new View.OnClickListener()
            {
    			public void onClick(View v) 
    			{
    				dialog.dismiss();

    				GoogleServer.defaultServer().reverseSyncCalendar(_calendar);
    				setResult(RESULT_OK);
    				finish();
    			}
            });
        }
        
        ((ViewGroup)button3.getParent()).removeView(button3);

        // Button3 is always detached, leaving Cancel as the last choice.
        button4.setText(R.string.Cancel);
        button4.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				dialog.cancel();
			}
        });

        dialog.setCancelable(true);
        dialog.show();
    }

	/**
	 * Ends editing
	 * @param v
	 */
	public void endEdit(View v)
	{
		// The title is only checked for being empty, so a title of spaces passes.
		String title = _titleEditText.getText().toString();
		if(title.length() == 0)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.Pleasefillthecalendartitle);
			dialog.show();
			// The activity stays open so the user can fill in the title.
			return;
		}

		_calendarDict.put("title", title);
		// The returned calendar replaces _calendar, so a newly added one has a uid to send back.
		_calendar = _cm.updateCalendar(_calendar, _calendarDict);

		Intent intent = getIntent();
		// The uid goes back on the launching intent so the caller can find the added or changed
		// calendar.
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelEdit(View v)
	{
		// Nothing was written to the manager, so discarding _calendarDict is enough.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Starts selecting the color of the calendar being edited
	 * @param v
	 */
	public void startSelectColor(View v)
	{
		// Color clicks do nothing in view mode.
		if(_mode != EDIT_MODE)
		{
			return;
		}
		
		_colorLayout.setBackgroundResource(R.color.menu_selected_background);
		_colorMoreButton.setSelected(true);

		Intent intent;
		// Google calendars use their own color picker; a new calendar (null) always uses the
		// generic one.
		if((_calendar != null) && _calendar.isGoogleCalendar())
		{
			intent = new Intent(this, GoogleColorSelectActivity.class);
		}
		else
		{
			intent = new Intent(this, ColorSelectActivity.class);
		}
		// Passes the current working color so the picker starts from it.
		intent.putExtra("com.pelvonia.hyperion.colorValue", ((Integer)_calendarDict.get("color")).intValue());
		// The request code must match the check in onActivityResult.
		this.startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_COLOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == TwitcalMain.REQUEST_SELECT_COLOR && resultCode == RESULT_OK)
		{
			// Defaults to 0 if the extra is missing; the color lands only in _calendarDict, so it
			// persists only if endEdit runs.
			int color = data.getIntExtra("com.pelvonia.hyperion.colorValue", 0);
			// Only the swatch background changes here; the initials text stays as updateColor set
			// it.
			findViewById(R.id.EditCalenadrColorView).setBackgroundColor(color);
			_calendarDict.put("color", color);
		}
	}

}
