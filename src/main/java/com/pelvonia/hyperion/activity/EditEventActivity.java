/*
 * Edits an event held as a map of string keys (summary, location, desc, allday, dtstart, dtend,
 * recurrence_rule, alarms, calendar, image, image_type). onCreate builds the map, and every
 * handler changes it and then calls updateViews, which redraws all fields from it. Dialogs answer
 * through listeners, and child screens answer through onActivityResult, and both write back into
 * the same map. An image moves in steps: it is picked or photographed, passed through
 * ImageResizeActivity, then decoded into the map. endEdit copies the text fields in and hands the
 * map to CalendarManager.updateEvent with a save option. The static askSaveOptions and
 * confirmRemoveEvent need only a Context.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Creates or edits an event through the dictionary of CalendarManager.eventDictWithEvent. With
 * the event uid and start date extras it edits that occurrence; with a note id and calendar uid
 * it starts from an Evernote note; otherwise it creates an event on the selected date, at the
 * startHour extra when given. Sets RESULT_OK once saved or deleted.
 */
public class EditEventActivity extends Activity {
	private static final String TAG = "SnapCal.EditEvent";
	// Alarm choices in seconds before the start; -1 stands for none.
	private static final int[] ALARMS = {-1, 0, 300, 900, 1800, 3600, 86400};

	/**
	 * Receives the chosen option, which is 0 for the whole series or one of CalendarManager's
	 * EventSaveOption flags; it serves both saving and removing.
	 */
	public static interface SaveOptionListener {
		void saveOptionChosen(int aOption);
	}

	private CalendarManager _cm;
	/**
	 * Null while creating; that hides the delete button, and the null is passed to updateEvent as
	 * is.
	 */
	private TwitcalEvent _event;
	/**
	 * Start of the occurrence being edited, taken from the intent; it stays 0 for new events and
	 * is the occurrence deleteEvent removes.
	 */
	private long _startDate;
	/**
	 * The working state. Its value types must match what eventDictWithEvent produces: Boolean
	 * allday, Long dtstart and dtend, RecurrenceRule, List of Integer alarms, String calendar uid,
	 * Bitmap image.
	 */
	private Map<String, Object> _values;
	/**
	 * Temporary PNG of a camera photo, kept from capture until the resize request returns and then
	 * deleted.
	 */
	private File _photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_event);

		_cm = CalendarManager.defaultCalendarManager();
		Intent intent = getIntent();
		String uid = intent.getStringExtra(TwitcalMain.INTENT_EXTRA_EVENT_UID);
		String noteId = intent.getStringExtra(TwitcalMain.INTENT_EXTRA_NOTE_ID);
		// An event uid wins over a note id; an unknown uid or a note that yields no map closes the
		// screen before any view is filled.
		if (uid != null) {
			_event = _cm.eventByUid(uid);
			if (_event == null) {
				finish();
				return;
			}
			// Falls back to 0 when the extra is missing.
			_startDate = intent.getLongExtra(TwitcalMain.INTENT_EXTRA_START_DATE, 0);
			_values = _cm.eventDictWithEvent(_event, _startDate, CalendarManager.START_HOUR_BASED_ON_NOW);
		} else if (noteId != null) {
			_values = EvernoteServer.defaultServer().eventDictWithNote(noteId,
				intent.getStringExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_UID));
			if (_values == null) {
				finish();
				return;
			}
		} else {
			// A new event on the calendar's selected date; without the start hour extra the hour
			// is based on the current time.
			_values = _cm.eventDictWithEvent(null, _cm.selectedDate(),
				intent.getIntExtra(TwitcalMain.INTENT_EXTRA_START_HOUR, CalendarManager.START_HOUR_BASED_ON_NOW));
		}
		((EditText)findViewById(R.id.EditEventSummaryText)).setText((String)_values.get("summary"));
		((EditText)findViewById(R.id.EditEventLocationText)).setText((String)_values.get("location"));
		((EditText)findViewById(R.id.EditEventDescText)).setText((String)_values.get("desc"));
		// Deleting needs an existing event, so the button only shows when editing one.
		if (_event == null) {
			findViewById(R.id.EditEventDeleteButton).setVisibility(View.GONE);
		}
		// Fills every field except the three text boxes, which are only set here and read back in
		// endEdit.
		updateViews();
	}

	@SuppressWarnings("unchecked")
	private void updateViews() {
		// Unboxing assumes allday, dtstart and dtend are always in the map; a missing key throws
		// NullPointerException.
		boolean allday = (Boolean)_values.get("allday");
		long start = (Long)_values.get("dtstart");
		long end = (Long)_values.get("dtend");
		((CheckBox)findViewById(R.id.EditEventAlldayCheck)).setChecked(allday);
		((TextView)findViewById(R.id.EditEventStartText)).setText(allday ?
			CalendarProfile.dayStringFromDate(start) : CalendarProfile.dateTimeStringFromDate(start));
		((TextView)findViewById(R.id.EditEventEndText)).setText(allday ?
			CalendarProfile.dayStringFromAlldayDTEND(end) : CalendarProfile.dateTimeStringFromDate(end));

		RecurrenceRule rule = (RecurrenceRule)_values.get("recurrence_rule");
		((TextView)findViewById(R.id.EditEventRecurrenceText)).setText(
			CalendarManager.labelStringForRecurFreq(rule == null ? null : rule.frequency()));
		// editUntil reads the rule without a null check, so the until row must stay hidden when
		// there is no rule.
		findViewById(R.id.EditEventUntilLayout).setVisibility(rule == null ? View.GONE : View.VISIBLE);
		((TextView)findViewById(R.id.EditEventUntilText)).setText(rule == null || rule.until() == 0 ?
			getString(R.string.label_endless) : CalendarProfile.dayStringFromDate(rule.until()));

		// No alarms key shows None; editAlarm removes the key rather than storing an empty list.
		List<Integer> alarms = (List<Integer>)_values.get("alarms");
		((TextView)findViewById(R.id.EditEventAlarmText)).setText(alarms == null ?
			getString(R.string.None) : TwitcalEvent.localizedAlarmsDescription(alarms));

		// A missing or unknown calendar uid shows an empty title rather than failing.
		TwitcalCalendar calendar = _cm.calendarByUid((String)_values.get("calendar"));
		((TextView)findViewById(R.id.EditEventCalendarText)).setText(calendar == null ? "" : calendar.title());

		// A new image waits in the dictionary; a kept one is shown from the event.
		Bitmap image = (Bitmap)_values.get("image");
		// image_type without a bitmap means the event's stored image is kept, so its icon is
		// shown; removing both keys shows no image.
		if (image == null && _event != null && _values.get("image_type") != null) {
			image = _event.icon();
		}
		((ImageView)findViewById(R.id.EditEventImageView)).setImageBitmap(image);
	}

	public void toggleAllday(View aSender) {
		boolean allday = ((CheckBox)aSender).isChecked();
		long start = (Long)_values.get("dtstart");
		long end = (Long)_values.get("dtend");
		// All-day times run from midnight to the midnight after the last day, as
		// eventDictWithEvent gives them; a timed event gets the next whole hour.
		if (allday) {
			// Example: a 10:00–11:00 event becomes midnight of that day to the following midnight.
			// Subtracting 1 keeps an end at exactly midnight on the day it closes, and max covers
			// an end not after the start.
			end = CalendarProfile.nextDate(Math.max(start, end - 1));
			start = CalendarProfile.date(start);
		} else {
			// Back to a timed event: the start moves to the next whole hour and the event lasts
			// one hour.
			start = CalendarProfile.nextHourlyAdjustedDate(start);
			end = start + (3600 * 1000L);
		}
		_values.put("allday", allday);
		_values.put("dtstart", start);
		_values.put("dtend", end);
		updateViews();
	}

	public void editStart(View aSender) {
		pickTime(true);
	}

	public void editEnd(View aSender) {
		pickTime(false);
	}

	/**
	 * Asks for a date and, for a timed event, then for a time.
	 */
	private void pickTime(final boolean aStart) {
		final boolean allday = (Boolean)_values.get("allday");
		long time = (Long)_values.get(aStart ? "dtstart" : "dtend");
		// An all-day end shows the last day rather than the midnight after it.
		final long shown = (allday && !aStart ? time - 1 : time);
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(shown);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker aView, int aYear, int aMonth, int aDay) {
				Calendar cal = CalendarProfile.calendar();
				cal.setTimeInMillis(shown);
				// DatePicker months are 0-based like Calendar's. Only the date changes here, so
				// the old time of day stays, and the time picker below opens on it.
				cal.set(aYear, aMonth, aDay);
				final long date = cal.getTimeInMillis();
				if (allday) {
					// An all-day start snaps to midnight; an end becomes the midnight after the
					// picked day, which undoes the minus one above. Picking day 7 as the end
					// stores the start of day 8.
					setTime(aStart, aStart ? CalendarProfile.date(date) : CalendarProfile.nextDate(date));
					return;
				}
				new TimePickerDialog(EditEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker aView, int aHour, int aMinute) {
						Calendar cal = CalendarProfile.calendar();
						cal.setTimeInMillis(date);
						cal.set(Calendar.HOUR_OF_DAY, aHour);
						cal.set(Calendar.MINUTE, aMinute);
						setTime(aStart, cal.getTimeInMillis());
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					DateFormat.is24HourFormat(EditEventActivity.this)).show();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * A new start moves the end with it, keeping the length. An end that is not after the start
	 * is ignored, as eventDictWithContent ignores a date before the start.
	 */
	private void setTime(boolean aStart, long aTime) {
		long start = (Long)_values.get("dtstart");
		long end = (Long)_values.get("dtend");
		if (aStart) {
			_values.put("dtstart", aTime);
			// Example: start 10:00, end 11:30, new start 14:00 gives end 15:30.
			_values.put("dtend", end + (aTime - start));
		} else if (aTime > start) {
			// Any other end leaves the map unchanged, but the views are still redrawn.
			_values.put("dtend", aTime);
		}
		updateViews();
	}

	public void editRecurrence(View aSender) {
		// The item index goes straight to RecurrenceRule.freqAt, so recurFreqLabels must list the
		// frequencies in that order with None first.
		new AlertDialog.Builder(this).setItems(CalendarManager.recurFreqLabels(),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface aDialog, int aWhich) {
					RecurrenceRule rule = (RecurrenceRule)_values.get("recurrence_rule");
					// Item 0 is None; another frequency keeps the rule's end.
					if (aWhich == 0) {
						_values.remove("recurrence_rule");
					} else if (rule == null) {
						_values.put("recurrence_rule", new RecurrenceRule(RecurrenceRule.freqAt(aWhich)));
					} else {
						rule.setFrequency(RecurrenceRule.freqAt(aWhich));
					}
					updateViews();
				}
			}).show();
	}

	public void editUntil(View aSender) {
		RecurrenceRule rule = (RecurrenceRule)_values.get("recurrence_rule");
		Intent intent = new Intent(this, EditUntilActivity.class);
		// An until of 0 means the rule has no end.
		intent.putExtra(TwitcalMain.INTENT_EXTRA_DATE, rule.until());
		startActivityForResult(intent, TwitcalMain.REQUEST_EDIT_RECURRENCE_UNTIL);
	}

	public void editAlarm(View aSender) {
		String[] labels = new String[ALARMS.length];
		labels[0] = getString(R.string.None);
		// Index 0 is -1, the none entry, which gets the None label instead of a description.
		for (int i = 1; i < ALARMS.length; ++i) {
			labels[i] = TwitcalEvent.localizedAlarmDescription(ALARMS[i]);
		}
		new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDialog, int aWhich) {
				if (aWhich == 0) {
					_values.remove("alarms");
				} else {
					// One alarm replaces the whole list, including several alarms an existing
					// event may have had.
					List<Integer> alarms = new ArrayList<Integer>(1);
					alarms.add(ALARMS[aWhich]);
					_values.put("alarms", alarms);
				}
				updateViews();
			}
		}).show();
	}

	public void selectCalendar(View aSender) {
		Intent intent = new Intent(this, ListCalendarActivity.class);
		intent.putExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_UID, (String)_values.get("calendar"));
		// Asks the list to offer only calendars that can hold events.
		intent.putExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_CONTAINABLE, true);
		startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_CALENDAR);
	}

	public void editImage(View aSender) {
		// The label order fixes aWhich below: 0 picks an image, 1 takes a photo, anything else
		// deletes.
		String[] labels = {getString(R.string.ChooseImage), getString(R.string.TakePhoto), getString(R.string.label_delete)};
		new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDialog, int aWhich) {
				if (aWhich == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, TwitcalMain.REQUEST_PICK_IMAGE);
				} else if (aWhich == 1) {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TwitcalMain.REQUEST_CAPTURE_IMAGE);
				} else {
					// With neither key, updateEvent removes the event's image.
					_values.remove("image");
					_values.remove("image_type");
					updateViews();
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The temporary photo goes on every resize result, cancelled or not, so this runs before
		// the result code check.
		if (requestCode == TwitcalMain.REQUEST_RESIZE_IMAGE && _photoFile != null) {
			_photoFile.delete();
			_photoFile = null;
		}
		// A cancelled child leaves the map untouched and the views are not redrawn.
		if (resultCode != RESULT_OK) return;

		if (requestCode == TwitcalMain.REQUEST_EDIT_RECURRENCE_UNTIL) {
			RecurrenceRule rule = (RecurrenceRule)_values.get("recurrence_rule");
			// The rule must still exist; a missing extra sets until to 0, which means endless.
			rule.setUntil(data.getLongExtra(TwitcalMain.INTENT_EXTRA_DATE, 0));
		} else if (requestCode == TwitcalMain.REQUEST_SELECT_CALENDAR) {
			_values.put("calendar", data.getStringExtra(TwitcalMain.INTENT_EXTRA_CALENDAR_UID));
		} else if (requestCode == TwitcalMain.REQUEST_PICK_IMAGE) {
			// The picked image's content URI is passed on as the data of the resize request.
			Intent intent = new Intent(this, ImageResizeActivity.class);
			intent.setData(data.getData());
			startActivityForResult(intent, TwitcalMain.REQUEST_RESIZE_IMAGE);
		} else if (requestCode == TwitcalMain.REQUEST_CAPTURE_IMAGE) {
			// The camera returns a small bitmap, which ImageResizeActivity reads from a file.
			Bitmap photo = (Bitmap)data.getExtras().get("data");
			try {
				// Kept in _photoFile so the resize result can delete it.
				_photoFile = File.createTempFile("photo", ".png", CalendarManager.imageFolder());
				FileOutputStream out = new FileOutputStream(_photoFile);
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "failed to write the photo", e);
				// Without the file there is nothing to resize, and the image stays as it was.
				return;
			}
			Intent intent = new Intent(this, ImageResizeActivity.class);
			intent.putExtra(TwitcalMain.INTENT_EXTRA_IMAGE_FILE, _photoFile.getAbsolutePath());
			startActivityForResult(intent, TwitcalMain.REQUEST_RESIZE_IMAGE);
		} else if (requestCode == TwitcalMain.REQUEST_RESIZE_IMAGE) {
			// The resized file belongs to this screen; the bitmap goes to updateEvent.
			String path = data.getStringExtra(TwitcalMain.INTENT_EXTRA_IMAGE_FILE);
			// If decoding fails, the previous image stays, but the file is deleted either way.
			Bitmap image = BitmapFactory.decodeFile(path);
			new File(path).delete();
			if (image != null) {
				_values.put("image", image);
				_values.put("image_type", TwitcalEvent.IMAGE_PNG);
			}
		}
		// Runs for every accepted result, including the pick and capture steps that only start the
		// next screen.
		updateViews();
	}

	/**
	 * Empty text removes the key, so updateEvent sees no value instead of an empty string.
	 */
	private void putText(String aKey, int aId) {
		String text = ((EditText)findViewById(aId)).getText().toString();
		if (text.length() == 0) {
			_values.remove(aKey);
		} else {
			_values.put(aKey, text);
		}
	}

	/**
	 * An empty title is saved as the NewEvent string by updateEvent. For a recurring event, the
	 * user picks the occurrences the change applies to among those eventSaveOptionsFor allows.
	 */
	public void endEdit(View aSender) {
		putText("summary", R.id.EditEventSummaryText);
		putText("location", R.id.EditEventLocationText);
		putText("desc", R.id.EditEventDescText);
		SaveOptionListener save = new SaveOptionListener() {
			public void saveOptionChosen(int aOption) {
				// _event is still null for a new event; the option decides which occurrences of a
				// recurring event change.
				_cm.updateEvent(_event, _values, aOption);
				setResult(RESULT_OK);
				finish();
			}
		};
		// 0 means there is no choice to offer, so the save goes ahead at once with option 0.
		int options = _cm.eventSaveOptionsFor(_event, _values);
		if (options == 0) {
			save.saveOptionChosen(0);
		} else {
			askSaveOptions(this, options, save);
		}
	}

	public void cancelEdit(View aSender) {
		// Nothing is written back; the map is dropped with the screen.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void deleteEvent(View aSender) {
		// The button only shows for an existing event, so _event is not null here.
		confirmRemoveEvent(this, _event, _startDate, new Runnable() {
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Offers the options in aOptions, a mask of EventSaveOptionOnlyThis and
	 * EventSaveOptionAllFuture, and always 0 for the whole series.
	 */
	public static void askSaveOptions(Context aContext, int aOptions, final SaveOptionListener aListener) {
		// options runs parallel to labels, so the tapped index maps back to a flag. Example: a
		// mask holding only AllFuture gives AllFutureEvents and AllEvents, and a tap on the second
		// returns 0.
		final List<Integer> options = new ArrayList<Integer>(3);
		List<String> labels = new ArrayList<String>(3);
		if ((aOptions & CalendarManager.EventSaveOptionOnlyThis) != 0) {
			options.add(CalendarManager.EventSaveOptionOnlyThis);
			labels.add(aContext.getString(R.string.OnlyThisEvent));
		}
		if ((aOptions & CalendarManager.EventSaveOptionAllFuture) != 0) {
			options.add(CalendarManager.EventSaveOptionAllFuture);
			labels.add(aContext.getString(R.string.AllFutureEvents));
		}
		options.add(0);
		labels.add(aContext.getString(R.string.AllEvents));
		// The Cancel button only dismisses the dialog, so the listener is not called.
		new AlertDialog.Builder(aContext).setItems(labels.toArray(new String[labels.size()]),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface aDialog, int aWhich) {
					aListener.saveOptionChosen(options.get(aWhich));
				}
			}).setNegativeButton(R.string.Cancel, null).show();
	}

	/**
	 * Removes the occurrence on aStartDate after asking; for a recurring event the user picks
	 * which occurrences go. aDone runs after the removal.
	 */
	public static void confirmRemoveEvent(Context aContext, final TwitcalEvent aEvent, final long aStartDate, final Runnable aDone) {
		// aDone runs only after an actual removal; cancelling either dialog skips it.
		final SaveOptionListener remove = new SaveOptionListener() {
			public void saveOptionChosen(int aOption) {
				CalendarManager.defaultCalendarManager().removeEvent(aEvent, aStartDate, aOption);
				aDone.run();
			}
		};
		// A recurring event goes straight to the occurrence choice with both flags, while any
		// other event gets a yes/no prompt and is removed with option 0.
		if (aEvent.isRecurrent()) {
			askSaveOptions(aContext,
				CalendarManager.EventSaveOptionOnlyThis | CalendarManager.EventSaveOptionAllFuture, remove);
		} else {
			new AlertDialog.Builder(aContext).setMessage(R.string.Areyousuretodeletethisevent_)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aWhich) {
						remove.saveOptionChosen(0);
					}
				}).setNegativeButton(R.string.Cancel, null).show();
		}
	}
}
