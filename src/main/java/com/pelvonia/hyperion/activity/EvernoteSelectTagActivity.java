/*
 * Lets the user choose any number of Evernote tags and returns them as a comma-separated string.
 * The incoming list from the intent seeds _selectedTags, and the server's tag names fill the list
 * once ListTagsResponseHandler runs on the UI thread. Each row's switch toggles the tag's
 * membership in that shared list. endEdit and cancelEdit end the screen, and both do nothing while
 * the loading dialog is up.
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
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.EvernoteServer.EvernoteEvent;
import com.pelvonia.hyperion.client.EvernoteServer.ResponseListener;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class EvernoteSelectTagActivity extends Activity {

	// ************************************************************************
	// private members

	private EvernoteServer _es;

	/**
	 * Tags currently switched on; it can hold names the server does not list, and endEdit leaves
	 * those out.
	 */
	private List<String> _selectedTags;

	private TagListAdapter _tagListAdapter;

	private ProgressDialog _activityDialog;

	// ************************************************************************
	// life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.evernote_select_tag);

		_es = EvernoteServer.defaultServer();
		
		_selectedTags = new ArrayList<String>();
		Intent intent = getIntent();
		String tagsString = intent.getStringExtra("com.pelvonia.hyperion.evernote.tags");
		if (tagsString != null) {
			String[] tags = tagsString.split(",");
			for (String tag: tags) {
				// Pieces are trimmed so "a, b" matches the server names a and b.
				_selectedTags.add(tag.trim());
			}
		}

		ListView listView = (ListView)findViewById(R.id.EvernoteSelectTagList);
		_tagListAdapter = new TagListAdapter(this);
		listView.setAdapter(_tagListAdapter);

		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);

		_es.listTagsWithDelegate(new ResponseListener() {

			@Override
			public void requestDidEnd(EvernoteEvent event) {
				TwitcalMain.postUIOperation(new ListTagsResponseHandler(event));
			}

		});
		
	}

	@Override
	public void onBackPressed() {
		// Back cancels the same way and is likewise ignored while loading.
		cancelEdit(null);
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
	// public method

	public void cancelEdit(View view) {
		if (_activityDialog != null)
			return;

		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void endEdit(View view) {
		if (_activityDialog != null)
			return;

		StringBuilder tb = new StringBuilder();

		// The output follows the list's order, not the order of selection, and keeps only listed
		// tags: with selection b, a, x and list a, b, c the result is a,b.
		for (int i = 0; i < _tagListAdapter.getCount(); i++) {
			String tag = _tagListAdapter.getItem(i);
			if (_selectedTags.contains(tag)) {
				if (tb.length() != 0)
					tb.append(',');
				tb.append(tag);
			}
		}

		Intent intent = getIntent();
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", tb.toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// ************************************************************************
	// nested class

	private class TagListAdapter extends ArrayAdapter<String> {

		private LayoutInflater _inflator;

		public TagListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflator.inflate(R.layout.evernote_tag_row, null);
			}
			
			final String tag = getItem(position);

			OnClickListener clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is toggled in the shared selection before the switch is updated, so
					// the selection changes even if no switch is found.
					if (_selectedTags.contains(tag)) {
						_selectedTags.remove(tag);
					} else {
						_selectedTags.add(tag);
					}

					// A tap on the switch is resolved to its row, so the switch lookup works for
					// both tap targets.
					if (v instanceof SwitchButton)
						v = (View) v.getParent();

					SwitchButton button = (SwitchButton)(v.findViewById(R.id.TagRowButton));
					if (button == null)
						return;
					
					button.setSelected(_selectedTags.contains(tag));
				}

			};
			
			TextView textView = (TextView)convertView.findViewById(R.id.TagRowText);
			textView.setText(tag);
			convertView.setOnClickListener(clickListener);

			SwitchButton switchButton = (SwitchButton)convertView.findViewById(R.id.TagRowButton);
			// Recycled rows get their switch state reset for the tag now shown.
			switchButton.setSelected(_selectedTags.contains(tag));
			switchButton.setOnClickListener(clickListener);

			return convertView;
		}

	}

	private class ListTagsResponseHandler implements Runnable {

		private EvernoteEvent _event;

		ListTagsResponseHandler(EvernoteEvent event) {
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
				new AlertDialog.Builder(EvernoteSelectTagActivity.this).setTitle(R.string.Tags)
					.setMessage(_event.getException().getLocalizedMessage())
					.setPositiveButton(R.string.OK, null).show()
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							cancelEdit(null);
						}
					});
				return;
			}

			// Tag names come from the server object; a null list leaves the screen empty.
			List<String> tags = _es.tagStringArray();
			if (tags != null) {
				for (String tag: tags)
					_tagListAdapter.add(tag);
			}
		}

	}
}
