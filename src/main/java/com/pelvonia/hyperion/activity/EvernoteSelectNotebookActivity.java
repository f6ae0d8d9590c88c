/*
 * Lets the user pick one Evernote notebook. The list loads from the server behind a progress
 * dialog, and the notebook whose guid came in the launching intent carries a tick. Tapping a row
 * returns that guid in the same intent with RESULT_OK. ListNotebookResponseHandler fills the
 * adapter on the UI thread once the request ends; until then _activityDialog is non-null and Back
 * is ignored.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.type.Notebook;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.EvernoteServer.EvernoteEvent;
import com.pelvonia.hyperion.client.EvernoteServer.ResponseListener;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.List;

public class EvernoteSelectNotebookActivity extends Activity {

	// ************************************************************************
	// private members

	private EvernoteServer _es;

	/**
	 * Guid of the ticked notebook; it is null when the intent has none, and then no row is ticked.
	 */
	private String _selectedGuid;

	private NotebookListAdapter _listAdapter;

	private ProgressDialog _activityDialog;

	// ************************************************************************
	// life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.evernote_select_notebook);

		_es = EvernoteServer.defaultServer();

		Intent intent = getIntent();
		_selectedGuid = intent.getStringExtra("com.pelvonia.hyperion.evernote.notebook.id");

		ListView listView = (ListView)findViewById(R.id.EvernoteSelectNotebookList);
		_listAdapter = new NotebookListAdapter(this);
		listView.setAdapter(_listAdapter);
		
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);

		_es.listNotebooksWithDelegate(new ResponseListener() {

			@Override
			public void requestDidEnd(EvernoteEvent event) {
				TwitcalMain.postUIOperation(new ListNotebookResponseHandler(event));
			}

		});
		
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the notebook list has loaded or failed.
		if (_activityDialog != null)
			return;

		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		dismissActivityDialog();
        super.onDestroy();
    }

	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}

	// ************************************************************************
	// nested class

	private class NotebookListAdapter extends ArrayAdapter<Notebook> {

		private LayoutInflater _inflator;

		public NotebookListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text, icon and listener are all set again for the notebook
			// now shown.
			if (convertView == null) {
				convertView = _inflator.inflate(R.layout.evernote_notebook_row, null);
			}
			
			Notebook notebook = getItem(position);

			OnClickListener clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on the tick button is resolved to its row, so both tap targets check
					// the same row.
					if (v instanceof ImageButton)
						v = (View) v.getParent();

					ImageButton button = (ImageButton)(v.findViewById(R.id.NotebookRowButton));
					if (button == null)
						return;

					// The choice is written into the launching intent and returned at once.
					_selectedGuid = notebook.getGuid();
					notifyDataSetChanged();
					
					Intent intent = getIntent();
					intent.putExtra("com.pelvonia.hyperion.evernote.notebook.id", _selectedGuid);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			};
			
			TextView textView = (TextView)convertView.findViewById(R.id.NotebookRowText);
			textView.setText(notebook.getName());
			convertView.setOnClickListener(clickListener);

			ImageButton imageButton = (ImageButton)convertView.findViewById(R.id.NotebookRowButton);
			// Only the row whose guid equals the selected one shows a tick; the others get a
			// transparent image.
			imageButton.setImageResource(notebook.getGuid().equals(_selectedGuid) ?
					R.drawable.icon_tick : R.color.transparent);
			imageButton.setOnClickListener(clickListener);

			return convertView;
		}

	}

	private class ListNotebookResponseHandler implements Runnable {

		private EvernoteEvent _event;

		ListNotebookResponseHandler(EvernoteEvent event) {
			_event = event;
		}

		@Override
		public void run() {
			// onDestroy has dismissed the dialog already when the screen is gone, as on rotation,
			// and its window can show nothing more.
			if (_activityDialog == null)
				return;
			dismissActivityDialog();

			// The screen closes once the alert is read.
			if (_event.getException() != null) {
				new AlertDialog.Builder(EvernoteSelectNotebookActivity.this).setTitle(R.string.Notebook)
					.setMessage(_event.getException().getLocalizedMessage())
					.setPositiveButton(R.string.OK, null).show()
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					});
				return;
			}

			// Reads the list the server object now holds rather than the event's result.
			List<Notebook> notebooks = _es.notebooks();
			for (Notebook notebook: notebooks)
				_listAdapter.add(notebook);
		}

	}
}
