/*
 * Lets the user choose an end point that is either endless or a specific day, held in _until as
 * milliseconds with 0 meaning endless. The value arrives in the "com.pelvonia.hyperion.date" extra
 * and goes back under the same key through endEdit. Any date picker change calls selectDate, so
 * the tick marks and text always follow _until.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

public class EditUntilActivity extends Activity implements DatePicker.OnDateChangedListener
{
	private long _until;
	private ImageView _endlessCheckView;
	private ImageView _dateCheckView;
	private TextView _dateText;
	private DatePicker _datePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edit_until);

		Intent intent = this.getIntent();
		// A missing extra also gives 0, so the screen then starts in endless mode.
		_until = intent.getLongExtra("com.pelvonia.hyperion.date", 0);

		_endlessCheckView = (ImageView)findViewById(R.id.EditUntilEndlessCheckView);
		_dateCheckView = (ImageView)findViewById(R.id.EditUntilDateCheckView);
		_dateText = (TextView)findViewById(R.id.EditUntilDateText);
		_datePicker = (DatePicker)findViewById(R.id.EditUntilDatePicker);
		Calendar cal = CalendarProfile.calendar();
		
		//updates UI
		if(_until == 0) //endless
		{
			_endlessCheckView.setImageResource(R.drawable.icon_tick);
			_dateCheckView.setImageBitmap(null);
			_dateText.setText("");
			// The picker still needs a date in endless mode, so it starts at the current time.
			cal.setTimeInMillis(System.currentTimeMillis());
		}
		else //specific day
		{
			_endlessCheckView.setImageBitmap(null);
			_dateCheckView.setImageResource(R.drawable.icon_tick);
			_dateText.setText(CalendarProfile.dayStringFromDate(_until));
			cal.setTimeInMillis(_until);
		}
		//set datepicker
		_datePicker.init(
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH), 
				this);
	}
	
	public void selectEndless(View v)
	{
		// Only _until and the ticks change; the picker keeps its date until the user picks again.
		_until = 0;
		_endlessCheckView.setImageResource(R.drawable.icon_tick);
		_dateCheckView.setImageBitmap(null);
		_dateText.setText("");
	}
	
	public void selectDate(View v)
	{
		Calendar cal = CalendarProfile.calendar();
		// The series ends at the last second of the picked day, whatever the time of the pick.
		// Months are zero-based in both DatePicker and Calendar, so they pass through unchanged.
		cal.set(_datePicker.getYear(), 
				_datePicker.getMonth(), 
				_datePicker.getDayOfMonth(), 23, 59, 59);
		// The six-field set leaves milliseconds untouched, so they are zeroed to make the end time
		// exact.
		cal.set(Calendar.MILLISECOND, 0);
		_until = cal.getTimeInMillis();
		
		_endlessCheckView.setImageBitmap(null);
		_dateCheckView.setImageResource(R.drawable.icon_tick);
		_dateText.setText(CalendarProfile.dayStringFromDate(_until));
	}
	
	/* (non-Javadoc)
	 * @see android.widget.DatePicker.OnDateChangedListener#onDateChanged(android.widget.DatePicker, int, int, int)
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) 
	{
		// Any change on the picker switches to date mode at once, even after endless was chosen.
		selectDate(view);
	}

	public void endEdit(View v)
	{
		Intent intent = getIntent();
		// _until is returned as it stands, 0 for endless.
		intent.putExtra("com.pelvonia.hyperion.date", _until);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelEdit(View v)
	{
		// No value is returned, so the caller keeps its previous one.
		setResult(RESULT_CANCELED);
		finish();
	}
}
