/*
 * Shows the image attached to one calendar event, whose uid arrives as an intent extra. onCreate
 * finds the event through the shared CalendarManager and sets the title text. onResume loads the
 * bitmap and onPause recycles it, so the image is reloaded every time the screen comes back to the
 * foreground.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

public class ViewImageActivity extends Activity {
	private TwitcalEvent _event;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_image);

		CalendarManager calMgr = CalendarManager.defaultCalendarManager();
		Intent in = getIntent();
		String uid = in.getStringExtra("com.pelvonia.hyperion.event.uid");
		// A missing or empty uid closes the screen before any event lookup is attempted.
		if (uid == null || uid.length() == 0) {
			finish();
			return;
		}

		_event = calMgr.eventByUid(uid);
		if (_event == null) {
			finish();
			return;
		}

		TextView titleTextView = (TextView)findViewById(R.id.ViewImageTitleText);
		titleTextView.setText(_event.summary());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Bitmap bitmap = _event.loadImage();
		// An event without a loadable image has nothing to show, so the screen closes.
		if (bitmap == null) {
			finish();
			return;
		}

        ImageView v = (ImageView) findViewById(R.id.ViewImageView);
        v.setImageBitmap(bitmap);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
        ImageView v = (ImageView) findViewById(R.id.ViewImageView);
        if (v != null && v.getDrawable() != null) {
        	BitmapDrawable bd = (BitmapDrawable) v.getDrawable();
        	// Recycling frees the bitmap's pixel memory. Clearing the drawable afterwards keeps
        	// the view from drawing a recycled bitmap.
        	bd.getBitmap().recycle();
			v.setImageDrawable(null);
		}
	}
}
