package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.util.DialogUtil;

/**
 * Composes a tweet for one event and shows a live preview of the text that will be sent.
 */
public class TweetEventActivity extends Activity implements android.view.View.OnKeyListener {
  private TwitcalServer _ts;
  private CalendarManager _cm;
  private TwitcalEvent _event;

  private EditText _tweetText;
  private TextView _footerText;

  private ProgressDialog _activityDialog;
  
  public TweetEventActivity() {
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Must come before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.tweet_event);

    _cm = CalendarManager.defaultCalendarManager();
    _ts = TwitcalServer.defaultServer();

    String uid =  getIntent().getStringExtra("com.pelvonia.hyperion.event.uid");
    // Like the share screen, it closes without the app's server.
    if (_ts == null || uid == null || uid.length() == 0) {
      finish();
    } else {
      _event = _cm.eventByUid(uid);
      if (_event == null) {
    		finish();
    	}
      else {
        _tweetText = (EditText)findViewById(R.id.TweetEventTweetText);
        // onKey returns false, so the EditText still handles the key. The key-up event comes after
        // the text changes, which brings the footer current. A soft keyboard sends no key events,
        // so the text watcher brings it current as well.
        _tweetText.setOnKeyListener(this);
        _tweetText.addTextChangedListener(new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
          public void afterTextChanged(Editable s) {
            updateFooter();
          }
        });
        _footerText = (TextView)findViewById(R.id.TweetEventFooterText);
        updateFooter();
      }
    }
  }

  @Override 
  public void onBackPressed() {
    cancelEdit(null);
  }
  
  @Override protected void onDestroy() {
    dismissActivityDialog();
    super.onDestroy();
  }
  
  private void dismissActivityDialog() {
    if (_activityDialog != null) {
      _activityDialog.dismiss();
      _activityDialog = null;
    }
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
    updateFooter();
    return false;
  }

  private void updateFooter() {
    Resources r = getResources();
    // The preview is the header line, then "text - " only when text was typed, then the summary
    // and a link line. For example, text "Lunch" and summary "Meeting" give "Lunch - Meeting".
    StringBuilder sb = new StringBuilder(r.getString(R.string.Youwilltweetwith));
    sb.append('\n');
    String tweetStr = _tweetText.getText().toString();
    if (tweetStr.length() != 0) {
      sb.append(tweetStr).append(" - ");
    }
    sb.append(_event.summary());
    sb.append("\n http://<snapcal_event_view> #snapcal");
    _footerText.setText(sb.toString());
  }

  public void endEdit(View sender) {
	if (_activityDialog == null && DialogUtil.checkNetworkAvailability(this)) {
	    String tweetString = _tweetText.getText().toString();
	    // The tweet is stored on the event before the request, but the event is saved only on
	    // success.
	    _event.setTweet(tweetString);
	    _activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
	    _ts.asynchronousTwitterEvent(_event,
	    		new TwitcalServer.ResponseListener() {
			        public void requestDidEnd(TwitcalServer.ResponseEvent event) {
			          TwitcalMain.postUIOperation(new TwitterResponseHandler(event));
			        }
			    });
	}
  }

  public void cancelEdit(View sender) {
    // Back and cancel are ignored while the request runs. No result is set.
    if (_activityDialog == null) {
        finish();
    }
  }

  private class TwitterResponseHandler implements Runnable {
    private TwitcalServer.ResponseEvent _responseEvent;

    TwitterResponseHandler(TwitcalServer.ResponseEvent event) {
      _responseEvent = event;
    }

    public void run() {
      // On failure the screen stays open for a retry. On success the event is saved and the screen
      // finishes. onDestroy has dismissed the dialog already when the screen is gone, as on
      // rotation, and its window can show no alert then.
      boolean shown = (_activityDialog != null);
      dismissActivityDialog();

      TwitcalServer.Response r = _responseEvent.response();
      if (!r.success()) {
        if (shown)
          DialogUtil.showNetworkErrorDialog(TweetEventActivity.this, r);
      } else {
        _cm.save(_event);
        Toast toast = Toast.makeText(TweetEventActivity.this,
                                     R.string.Tweetedsuccessfully,
                                     Toast.LENGTH_LONG);
        toast.show();
        finish();
      }
    }
  }

}
