package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evernote.edam.type.Notebook;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;

import java.util.Arrays;
import java.util.List;

/**
 * Saves the event named by the intent as an Evernote note, in the chosen notebook (the default
 * one when none is chosen) and with the chosen tags. A note saved before is updated.
 */
public class EvernoteSaveEventActivity extends Activity {

	private EvernoteServer _es;
	private TwitcalEvent _event;
	private Notebook _notebook;
	private String _tags = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.evernote_save);

		_es = EvernoteServer.defaultServer();
		String eventUid = getIntent().getStringExtra("com.pelvonia.hyperion.event.uid");
		if (eventUid != null && eventUid.length() != 0) {
			_event = CalendarManager.defaultCalendarManager().eventByUid(eventUid);
		}
		// A missing or unknown event cancels at once.
		if (_event == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void selectNotebook(View view) {
		Intent intent = new Intent(this, EvernoteSelectNotebookActivity.class);
		if (_notebook != null) {
			intent.putExtra("com.pelvonia.hyperion.evernote.notebook.id", _notebook.getGuid());
		}
		startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_EVERNOTE_NOTEBOOK);
	}

	public void selectTags(View view) {
		Intent intent = new Intent(this, EvernoteSelectTagActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", _tags);
		startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_EVERNOTE_TAGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// The request codes match selectNotebook and selectTags.
		if (requestCode == TwitcalMain.REQUEST_SELECT_EVERNOTE_NOTEBOOK) {
			Notebook notebook = _es.notebookWithGuid(data.getStringExtra("com.pelvonia.hyperion.evernote.notebook.id"));
			if (notebook != null) {
				_notebook = notebook;
				((TextView)findViewById(R.id.EvernoteSaveEventNotebookText)).setText(notebook.getName());
			}
		} else if (requestCode == TwitcalMain.REQUEST_SELECT_EVERNOTE_TAGS && data.getStringExtra("com.pelvonia.hyperion.evernote.tags") != null) {
			_tags = data.getStringExtra("com.pelvonia.hyperion.evernote.tags");
			((TextView)findViewById(R.id.EvernoteSaveEventTagsText)).setText(_tags);
		}
	}

	public void cancelEdit(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The save is queued, and kept for a retry when the service cannot be reached.
	 */
	public void endEdit(View view) {
		List<String> tagNames = _tags.length() == 0 ? null : Arrays.asList(_tags.split(","));
		_es.saveEvent(_event, _notebook, tagNames, null);
		setResult(RESULT_OK);
		finish();
	}
}
