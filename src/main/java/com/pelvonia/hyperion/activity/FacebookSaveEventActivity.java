/*
 * Asks whether to upload a stored calendar event to Facebook, with a privacy switch. onCreate
 * looks up the event by the UID in the intent, and ends the activity as cancelled when the UID is
 * missing, empty or unknown. The switch's selected state is the privacy flag that endEdit passes
 * to FacebookServer.uploadEvent; cancelEdit uploads nothing.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.FacebookServer;
import com.pelvonia.hyperion.view.SwitchButton;

public class FacebookSaveEventActivity extends Activity {
    private FacebookServer  _fs;
    private TwitcalEvent    _event;
    private SwitchButton    _privacyButton;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    setContentView(R.layout.facebook_save);

        _fs = FacebookServer.defaultServer();
        Intent      intent = getIntent();
        String      eventUid = intent.getStringExtra("com.pelvonia.hyperion.event.uid");
        boolean     ok = false;
        // An empty UID is treated like a missing one and never reaches the calendar lookup.
        if(eventUid != null && eventUid.length() != 0) {
            _event = CalendarManager.defaultCalendarManager().eventByUid(eventUid);
            if(_event != null) {
                ok = true;
            }
        }
        // In this case _privacyButton stays null, so the buttons' handlers depend on the activity
        // having been finished here.
        if(!ok) {
            // Die
            setResult(RESULT_CANCELED);
            finish();
        } else {
            _privacyButton = (SwitchButton)findViewById(R.id.FacebookSaveEventPrivacyButton);
            _privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePrivacy(view);
                }
            });
        }
    }

    public void togglePrivacy(View view) {
        // The button's selected state is the only record of the privacy choice; nothing else keeps
        // it.
        _privacyButton.setSelected(!_privacyButton.isSelected());
    }

    public void cancelEdit(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void endEdit(View view) {
        // RESULT_OK is set as soon as uploadEvent returns; no result of the upload is checked
        // here.
        _fs.uploadEvent(_event, _privacyButton.isSelected());
        setResult(RESULT_OK);
        finish();
    }
}
