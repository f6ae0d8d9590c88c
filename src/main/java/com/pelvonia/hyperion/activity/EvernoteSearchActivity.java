/*
 * Searches Evernote for notes that match a comma-separated tag list from the launching intent and
 * lists the notes found. From a listed note the user can open the calendar event tied to it, or
 * start a new event from it. onCreate builds the query and calls searchNotes, and each server
 * reply is posted back to the UI thread as a Runnable: first SearchResultHandler, then a chain of
 * GetResultHandler steps that fetch the notes one at a time and add each to the list. A progress
 * dialog stays up through this chain, and its Cancel button sets the shared _searchCancelled flag
 * to stop the chain between fetches.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.EvernoteServer.EvernoteEvent;
import com.pelvonia.hyperion.client.EvernoteServer.ResponseListener;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.util.DataDetector;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EvernoteSearchActivity extends Activity {

	// ************************************************************************
	// static

	private final static String TAG = "SnapCal.EvernoteSearchActivity";

	// ************************************************************************
	// private members

	private EvernoteServer _es;
	private CalendarManager _cm;

	/**
	 * Holds the fetched notes; rows appear as each GetResultHandler adds one, so its count shows
	 * whether anything was found before a cancel.
	 */
	private NoteListAdapter _noteListAdapter;
	
	/**
	 * Calendar passed on to EditEventActivity when a note has no linked event.
	 */
	private String _defaultCalendarUid;
	/**
	 * Non-null while the search dialog is showing; onBackPressed uses it to block Back during
	 * loading, and dismissActivityDialog sets it back to null.
	 */
	private ProgressDialog _activityDialog;
	/**
	 * Every row view the adapter has made, kept so onResume can clear the highlight a click leaves
	 * on a row.
	 */
	private List<View> _eventViews;
	
	/**
	 * Search result whose note list drives the fetch chain and is handed to the server before
	 * editing.
	 */
	private NoteList _noteList;
	/**
	 * Set by the Cancel button while a request is running; the handlers check it before starting
	 * the next fetch.
	 */
	private boolean _searchCancelled;

	// ************************************************************************
	// life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.evernote_search);

		Intent intent = getIntent();
		String tagsString = intent.getStringExtra("com.pelvonia.hyperion.evernote.tags");
		// Without tags there is nothing to search, so the screen closes at once.
		if (tagsString == null || tagsString.length() == 0) {
			finish();
			return;
		}
		_defaultCalendarUid = intent.getStringExtra("com.pelvonia.hyperion.calendar.uid");

		_es = EvernoteServer.defaultServer();
		_cm = CalendarManager.defaultCalendarManager();
		_eventViews = new ArrayList<View>();

		try {
			// If the resources this needs are missing, the screen closes instead of searching.
			DataDetector.initialize(getResources());
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "fail to initialize DataDetector", e);
			finish();
			return;
		}

		NoteListAdapter listAdapter = new NoteListAdapter(this);
		ListView listView = (ListView)findViewById(R.id.EvernoteSearchNoteList);
		listView.setAdapter(listAdapter);

		_noteListAdapter = listAdapter;

		Resources res = getResources();

		TextView tagsTextView = (TextView)findViewById(R.id.EvernoteSearchTagsText);
		String text = res.getString(R.string.SearchTags) + ": " + tagsString;
		tagsTextView.setText(text);
		
		// build the Evernote search query from the comma separated tags
		List<String> existingTags = _es.tagStringArray();
		// Each trimmed tag becomes a tag: term, and terms are joined by spaces. Known tags with a
		// space or tab are quoted. Unknown tags are quoted only when they have whitespace and no
		// double quote, and text already holding tag: is copied as is. For "work, my trip" with
		// neither tag known, the query is tag:work tag:"my trip".
		String[] splitTags = tagsString.split(",");
		StringBuilder tb = new StringBuilder(40);
		for (String tag: splitTags) {
			tag = tag.trim();
			// Empty pieces, as from "a,,b" or a trailing comma, are skipped.
			if (tag.length() <= 0)
				continue;
			
			if (tb.length() > 0)
				tb.append(' ');
			
			if (existingTags != null && existingTags.contains(tag)) {
				if (tag.indexOf(' ') != -1 || tag.indexOf('\t') != -1) {
					tb.append("tag:\"");
					tb.append(tag);
					tb.append('"');
				} else {
					tb.append("tag:");
					tb.append(tag);
				}
			} else if (tag.indexOf("tag:") != -1) {
				tb.append(tag);
			} else {
				if ((tag.indexOf(' ') == -1 && tag.indexOf('\t') == -1) || tag.indexOf('"') != -1) {
					tb.append("tag:");
					tb.append(tag);
				} else {
					tb.append("tag:\"");
					tb.append(tag);
					tb.append('"');
				}
			}
		}
		
		_searchCancelled = false;
		_activityDialog = new ProgressDialog(this);
		_activityDialog.setMessage(res.getString(R.string.Searching___));
		// The empty listener only creates the button; its real handler is set after show(),
		// because a press handled through the dialog would make the dialog dismiss itself.
		_activityDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				res.getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
					
				});
		// Not cancelable, so the dialog closes only through the Cancel button or the result
		// handlers.
		_activityDialog.setCancelable(false);
		_activityDialog.show();
		// The button exists only once the dialog is shown, so this must follow show(); a View
		// listener set on it keeps the dialog open when pressed.
		final Button cancelButton = _activityDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a request is in flight, the dialog stays up saying it is cancelling and
				// the next handler stops the chain. Otherwise nothing is pending, so the dialog
				// closes at once, and the screen closes if no note was listed.
				if (ExecutionQueue.defaultQueue().hasEvernoteRequester()) {
					_activityDialog.setMessage(getResources().getString(R.string.Cancelling___));
					cancelButton.setEnabled(false);
					_searchCancelled = true;
				} else {
					dismissActivityDialog();
					if (_noteListAdapter.getCount() <= 0) {
						finish();
					}
				}
			}
			
		});
		

		// The reply arrives off the UI thread, so it is posted back before any view is touched.
		_es.searchNotes(tb.toString(), new ResponseListener() {

			@Override
			public void requestDidEnd(EvernoteEvent event) {
				TwitcalMain.postUIOperation(new SearchResultHandler(event));
			}
			
		});
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while the search dialog is up; Cancel is the way out then.
		if (_activityDialog != null)
			return;
		
		finish();
	}
	
	@Override
	protected void onDestroy() {
		dismissActivityDialog();
        super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the selection highlight that a row click set before another screen opened.
		for (View view: _eventViews)
			view.setBackgroundResource(R.color.transparent);
	}
	
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}

	private void displayNoMatches() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.Nomatches)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}

			}).setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}

			}).show();
	}

	private void noteClicked(Note note, TwitcalEvent event) {
		// A note already linked to a calendar event opens that event; otherwise the note goes to
		// the editor to make a new one.
		if (event != null) {
			TwitcalMain.startViewEventActivity(this, event, event.startDate());
			return;
		}
		
		// The server keeps the search notes while the editor runs; onActivityResult resets them.
		_es.setSearchedNotes(_noteList.getNotes());
		
		Intent intent = new Intent(this, EditEventActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.note.id", note.getGuid());
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _defaultCalendarUid);
		startActivityForResult(intent, TwitcalMain.REQUEST_EDIT_EVENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TwitcalMain.REQUEST_EDIT_EVENT) {
			_es.resetSearchedNotes();
			if (resultCode == Activity.RESULT_OK) {
				// Redraws the rows so each one looks up its linked event again, which the edit may
				// have just created, and shows the matching icon.
				_noteListAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ************************************************************************
	// nested class

	private class NoteListAdapter extends ArrayAdapter<Note> {

		private LayoutInflater _inflator;

		public NoteListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and records it in _eventViews for onResume.
			View view = _inflator.inflate(R.layout.evernote_note_row, null);
			final Note note = getItem(position);
			
			final TwitcalEvent event;
			// Only a note with content is looked up for a linked event; without content the row
			// shows the add icon.
			if (note.isSetContent())
				event = _cm.eventByENnoteId(note.getGuid());
			else
				event = null;

			OnClickListener clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A press on the button reaches the listener as the button itself, so the walk
					// up the parents finds the enclosing LinearLayout row to highlight.
					if (!(v instanceof LinearLayout)) {
						while (true) {
							v = (View) v.getParent();
							if (v == null || (v instanceof LinearLayout))
								break;
						}
					}
					
					if (v instanceof LinearLayout)
						v.setBackgroundResource(R.color.menu_selected_background);
					
					noteClicked(note, event);
				}

			};
			
			TextView textView = (TextView)view.findViewById(R.id.NoteRowText);
			textView.setText(note.getTitle());
			view.setClickable(true);
			view.setOnClickListener(clickListener);
			
			ImageButton nextButton = (ImageButton)view.findViewById(R.id.NoteRowButton);
			// The icon shows whether a click opens an existing event or starts a new one.
			nextButton.setImageResource(event != null ? R.drawable.note_next_selector : R.drawable.note_add_selector);
			nextButton.setOnClickListener(clickListener);

			_eventViews.add(view);
			
			return view;
		}

	}

	private class SearchResultHandler implements Runnable {

		private EvernoteEvent _event;

		SearchResultHandler(EvernoteEvent event) {
			_event = event;
		}

		@Override
		public void run() {
			Map<String, Object> resultDict = _event.getResultDict();
			
			// On failure the error alert is followed by the no-matches dialog, and dismissing that
			// dialog closes the screen.
			if (_event.getException() != null) {
				dismissActivityDialog();
				DialogUtil.showAlertDialog(EvernoteSearchActivity.this, R.string.EvernoteSearch, _event.getException().getLocalizedMessage());
				displayNoMatches();
				return;
			}

			_noteList = (NoteList)resultDict.get("EvernoteNoteList");
			if (_noteList == null) {
				dismissActivityDialog();
				displayNoMatches();
				return;
			}

			List<Note> notes = _noteList.getNotes();
			
			if (notes == null || notes.size() == 0) {
				dismissActivityDialog();
				displayNoMatches();
				return;
			}

			// Cancel is checked only after the search returns, so a cancelled search that has
			// results ends here before any note is fetched.
			if (_searchCancelled) {
				dismissActivityDialog();
				finish();
				return;
			}
			
			// Fetches the first note in full; its handler adds it and asks for index 1, and so on.
			_es.getNoteWithNote(notes.get(0), _noteList, new ResponseListener() {

				@Override
				public void requestDidEnd(EvernoteEvent event) {
					TwitcalMain.postUIOperation(new GetResultHandler(event, 1));
				}

			});
		}

	}

	private class GetResultHandler implements Runnable {

		private EvernoteEvent _event;
		/**
		 * Index in _noteList of the note to fetch after the one carried by _event.
		 */
		private int _nextNoteIndex;

		GetResultHandler(EvernoteEvent event, int nextNoteIndex) {
			_event = event;
			_nextNoteIndex = nextNoteIndex;
		}

		@Override
		public void run() {

			// On failure the chain stops, and the notes fetched so far stay in the list.
			if (_event.getException() != null) {
				dismissActivityDialog();
				DialogUtil.showAlertDialog(EvernoteSearchActivity.this, R.string.EvernoteSearch, _event.getException().getLocalizedMessage());
				return;
			}
			
			Map<String, Object> resultDict = _event.getResultDict();
			Note note = (Note)resultDict.get("EvernoteNote");
			// The fetched note is listed even when a cancel is pending, since the cancel check
			// comes after.
			_noteListAdapter.add(note);

			List<Note> notes = _noteList.getNotes();
			// With three notes, handlers run with indexes 1, 2 and 3, each adding one note; at 3
			// the chain ends and the dialog closes.
			if (_nextNoteIndex >= notes.size()) {
				dismissActivityDialog();
				return;
			}
			
			if (_searchCancelled) {
				dismissActivityDialog();
				if (_noteListAdapter.getCount() <= 0) {
					finish();
				}
				return;
			}

			_es.getNoteWithNote(notes.get(_nextNoteIndex), _noteList, new ResponseListener() {

				@Override
				public void requestDidEnd(EvernoteEvent event) {
					TwitcalMain.postUIOperation(new GetResultHandler(event, _nextNoteIndex+1));
				}

			});
		}

	}
}
