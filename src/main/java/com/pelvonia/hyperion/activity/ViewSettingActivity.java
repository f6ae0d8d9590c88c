/*
 * Edits calendar display settings: the day-view start and end hours, the number of days in the
 * landscape day view, the first weekday of the week and month views, and whether holidays are
 * shown. onCreate copies the values from CalendarProfile into fields, and the single-choice
 * dialogs change only those fields. Only endEdit writes them back to CalendarProfile and to the
 * preferences file. cancelEdit, which the back key also reaches, finishes with RESULT_CANCELED and
 * leaves the profile as it was. The edit methods take a View argument that they do not use.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.view.SwitchButton;

import java.util.Calendar;

public class ViewSettingActivity extends Activity {
	/**
	 * Bounds for the hour pickers: start hours 0 to 10 give 11 choices, and end hours 16 to 24
	 * give 9 choices.
	 */
	private static final int MIN_START_HOUR = 0;
	private static final int MAX_START_HOUR = 10;
	private static final int MIN_END_HOUR = 16;
	private static final int MAX_END_HOUR = 24;

	/**
	 * Weekday names are indexed by the Calendar day constant minus one, so Sunday (1) is at index
	 * 0 and Saturday (7) is at index 6.
	 */
	private String[] _dayOfWeeks;
	/**
	 * Working copies of the profile values. They stay local until endEdit stores them.
	 */
	private int _startHour;
	private int _endHour;
	private int _daysInLandscapeDayView;
	private int _firstDayOfWeekInWeekView;
	private int _firstDayOfWeekInMonthView;
	private SwitchButton _showHolidaysButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_setting);

		Resources res = getResources();
		// SATURDAY - SUNDAY + 1 gives 7 slots, one for each weekday constant.
		_dayOfWeeks = new String[Calendar.SATURDAY - Calendar.SUNDAY + 1];

		_dayOfWeeks[Calendar.SUNDAY - 1] = res.getString(R.string.Sunday);
		_dayOfWeeks[Calendar.MONDAY - 1] = res.getString(R.string.Monday);
		_dayOfWeeks[Calendar.TUESDAY - 1] = res.getString(R.string.Tuesday);
		_dayOfWeeks[Calendar.WEDNESDAY - 1] = res.getString(R.string.Wednesday);
		_dayOfWeeks[Calendar.THURSDAY - 1] = res.getString(R.string.Thursday);
		_dayOfWeeks[Calendar.FRIDAY - 1] = res.getString(R.string.Friday);
		_dayOfWeeks[Calendar.SATURDAY - 1] = res.getString(R.string.Saturday);

		_startHour = CalendarProfile.getDayStartHour();
		_endHour = CalendarProfile.getDayEndHour();
		_daysInLandscapeDayView = CalendarProfile.daysInLandscapeDayView();
		_firstDayOfWeekInWeekView = CalendarProfile.firstDayOfWeekInWeekView();
		_firstDayOfWeekInMonthView = CalendarProfile.firstDayOfWeekInMonthView();

		_showHolidaysButton = (SwitchButton) findViewById(R.id.ViewSettingShowHolidaysButton);
		_showHolidaysButton.setSelected(CalendarProfile.getShowHolidays());
		_showHolidaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only flips the button's selected state; endEdit reads that state as the holiday
				// setting.
				_showHolidaysButton.setSelected(_showHolidaysButton.isSelected() == false);
			}
		});
    }

    @Override
    public void onBackPressed() {
    	// Back acts like cancel, so the working copies are discarded.
    	cancelEdit(null);
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads the profile from the same file that endEdit writes, then refreshes every label
		// from the working fields rather than from the profile.
		CalendarProfile.initialize(this, this.getSharedPreferences("Twitcal.preference", MODE_PRIVATE));
		updateDayViewFields();
		updateWeekViewFields();
		updateMonthViewFields();
	}

	/**
	 * Builds a time on the profile calendar's current day at the given hour, with minutes and
	 * smaller fields cleared, and formats it with the profile's start-time formatter.
	 */
	private String startTimeString(int hour) {
		Calendar cal = CalendarProfile.calendar();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long time = cal.getTimeInMillis();
		return CalendarProfile.startTimeStringFromDate(time);
	}

	/**
	 * Same construction as startTimeString, but formatted with the end-time formatter.
	 */
	private String endTimeString(int hour) {
		Calendar cal = CalendarProfile.calendar();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long time = cal.getTimeInMillis();
		return CalendarProfile.endTimeStringFromDate(time);
	}

	private void updateDayViewFields() {
		TextView text = (TextView) findViewById(R.id.ViewSettingStartTimeText);
		text.setText(startTimeString(_startHour));

		text = (TextView) findViewById(R.id.ViewSettingEndTimeText);
		text.setText(endTimeString(_endHour));

		text = (TextView) findViewById(R.id.ViewSettingLandscapeDaysText);
		text.setText(String.valueOf(_daysInLandscapeDayView));
	}

	private String dayOfWeekString(int dayOfWeek) {
		// Expects a day value of at least 1. The % 7 wraps values above 7, so 8 maps to index 0,
		// Sunday.
		return _dayOfWeeks[(dayOfWeek - 1) % 7];
	}

	private void updateWeekViewFields() {
		TextView text = (TextView) findViewById(R.id.ViewSettingWeekStartDayText);
		text.setText(dayOfWeekString(_firstDayOfWeekInWeekView));
	}

	private void updateMonthViewFields() {
		TextView text = (TextView) findViewById(R.id.ViewSettingMonthStartDayText);
		text.setText(dayOfWeekString(_firstDayOfWeekInMonthView));
	}

	public void editStartTime(View v) {
		findViewById(R.id.ViewSettingStartTimeMoreButton).setPressed(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Position i in the list is hour i + MIN_START_HOUR. With the bounds 0 and 10, position 3
		// is 3:00.
		String[] items = new String[MAX_START_HOUR - MIN_START_HOUR + 1];
		for (int i = 0; i <= (MAX_START_HOUR - MIN_START_HOUR); i++)
			items[i] = startTimeString(i + MIN_START_HOUR);
		
		builder.setTitle(R.string.Setting_dayViewStartHour);
		// The preselected position is the current hour minus the minimum. The click handler
		// reverses that mapping, refreshes the labels and closes the dialog without saving.
		builder.setSingleChoiceItems(items, _startHour - MIN_START_HOUR, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_startHour = which + MIN_START_HOUR;
				updateDayViewFields();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void editEndTime(View v) {
		findViewById(R.id.ViewSettingEndTimeMoreButton).setPressed(true);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String[] items = new String[MAX_END_HOUR - MIN_END_HOUR + 1];
		// This loop runs over the hours themselves, so each hour is stored at hour - MIN_END_HOUR;
		// for example, 18 lands at index 2.
		for (int i = MIN_END_HOUR; i <= MAX_END_HOUR; i++)
			items[i - MIN_END_HOUR] = endTimeString(i);
		
		builder.setTitle(R.string.Setting_dayViewEndHour);
		// The same offset maps the chosen position back to an hour: position 8 gives 24.
		builder.setSingleChoiceItems(items, _endHour - MIN_END_HOUR, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_endHour = which + MIN_END_HOUR;
				updateDayViewFields();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void editLandscapeDays(View v) {
		findViewById(R.id.ViewSettingLandscapeDaysMoreButton).setPressed(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Day counts 1 to 5 map to positions 0 to 4, and a choice at position which stores which +
		// 1.
		int currDay = (_daysInLandscapeDayView - 1);

		builder.setTitle(R.string.label_landscape_days);
		builder.setSingleChoiceItems(new String[] {"1", "2", "3", "4", "5"}, currDay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_daysInLandscapeDayView = which + 1;
				updateDayViewFields();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void editWeekStartDay(View v) {
		findViewById(R.id.ViewSettingWeekStartDayMoreButton).setPressed(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Turns the Calendar day constant into its index in _dayOfWeeks. Choosing Monday at
		// position 1 stores which + 1, which is Calendar.MONDAY (2).
		int currDay = (_firstDayOfWeekInWeekView - 1) % 7;

		builder.setTitle(R.string.label_week_view_start_day);
		builder.setSingleChoiceItems(_dayOfWeeks, currDay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_firstDayOfWeekInWeekView = which + 1;
				updateWeekViewFields();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void editMonthStartDay(View v) {
		findViewById(R.id.ViewSettingMonthStartDayMoreButton).setPressed(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Uses the same index mapping as the week start day, but for the month view's field.
		int currDay = (_firstDayOfWeekInMonthView - 1) % 7;

		builder.setTitle(R.string.Setting_monthViewStartDay);
		builder.setSingleChoiceItems(_dayOfWeeks, currDay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_firstDayOfWeekInMonthView = which + 1;
				updateMonthViewFields();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void endEdit(View v) {
		// Pushes every working value into the profile first, so savePreferences writes the edited
		// values.
		CalendarProfile.setDayStartHour(_startHour);
		CalendarProfile.setDayEndHour(_endHour);
		CalendarProfile.setDaysInLandscapeDayView(_daysInLandscapeDayView);
		CalendarProfile.setFirstDayOfWeekInWeekView(_firstDayOfWeekInWeekView);
		CalendarProfile.setFirstDayOfWeekInMonthView(_firstDayOfWeekInMonthView);
		CalendarProfile.setShowHolidays(_showHolidaysButton.isSelected());

		SharedPreferences.Editor editor = this.getSharedPreferences("Twitcal.preference", MODE_PRIVATE).edit();
		CalendarProfile.savePreferences(editor);
		// commit writes synchronously, so the file is updated before the activity finishes and
		// onResume or other readers load it.
		editor.commit();

		setResult(RESULT_OK);
		finish();
	}

	public void cancelEdit(View v) {
		// Nothing was stored, so the caller only sees the cancellation.
		setResult(RESULT_CANCELED);
    	finish();
	}
}
