/*
 * Lets the user pick the addresses an event is shared with, using the address-list editing of
 * EditAddressArrayActivity with Twitter user lookup turned on. onCreate resolves the event from
 * the uid extra and finishes when the server, the uid or the event is missing. endEdit sends the
 * share request, and if the request is accepted it records the share time and the recipients on
 * the event and saves it.
 */
package com.pelvonia.hyperion.activity;

import android.os.Bundle;
import android.view.View;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.TwitcalServer;

import java.util.Collection;

public class ShareEventActivity extends EditAddressArrayActivity {
  private CalendarManager _cm; 
  private TwitcalEvent _event;
  private TwitcalServer _ts;

  public ShareEventActivity() {
  }

  @Override protected int addressLabelText() { return 0; }
  @Override protected int captionText() { return R.string.ShareList; }
  @Override protected int maxAddresses() { return 0; }
  @Override protected int newAddressLabelText() { return 0; }
  @Override protected int okText() { return R.string.Share; }
  @Override protected boolean lookupTwitterUsers() { return true; }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _cm = CalendarManager.defaultCalendarManager();
    _ts = TwitcalServer.defaultServer();
    if (_ts == null) {
      finish();
    } else {
      String uid =  getIntent().getStringExtra("com.pelvonia.hyperion.event.uid");
      if (uid == null || uid.length() == 0) {
        finish();
      } else {
        _event = _cm.eventByUid(uid);
        if (_event == null) {
          finish();
        }
      }
    }
  }

  @Override
  public void endEdit(View sender) {
    Collection<String> coll = addressList();
    // The event is updated and saved only when the request is accepted, and an empty or null list
    // is stored as null recipients. The screen returns RESULT_OK either way.
    if (_ts.asynchronousShareEvent(_event, coll)) {    	
        _event.setLastShared(System.currentTimeMillis());
    	if (coll != null && coll.size() > 0) {
    	    _event.setRecipients(coll);
    	} else {
          _event.setRecipients(null);    		
    	}
        _cm.save(_event);
    }
    setResult(RESULT_OK);
    finish();
  }
}
