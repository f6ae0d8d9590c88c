/*
 * Edits which recipients a calendar is shared with. onCreate picks the calendar from the uid
 * extra, falling back to the current calendar. updateCalendar then copies the calendar into
 * _calendarDict, the working copy that the screen shows and changes. The calendar picker and the
 * recipient editor are opened for a result, and onActivityResult swaps the calendar or replaces
 * the dictionary's "recipients" list before redrawing. endEdit writes the working copy back
 * through CalendarManager.updateCalendar, while cancelEdit simply closes and discards it.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.TwitterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ShareCalendarActivity extends Activity {
  private CalendarManager _cm;
  private TwitcalCalendar _calendar;
  /**
   * The working copy of the calendar. Its "recipients" key holds a list of address strings, and
   * the copy reaches the calendar only in endEdit.
   */
  private Map<String, Object> _calendarDict;

  private LinearLayout _calendarLayout;
  private TextView _calendarText;
  private View _calendarMoreButton;

  private LinearLayout _recipientsLayout;
  private View _recipientsMoreButton;
  private TextView _recipientsNoneText;
  private LinearLayout _recipientsTextLayout;
  /**
   * A pool of row views reused across redraws. It grows as needed and never shrinks.
   */
  private List<TextView> _recipientsTextViews;

  /**
   * Created on the first row and shared by every row after that.
   */
  private LinearLayout.LayoutParams _addressRowLayout;
  
  public ShareCalendarActivity() {
    _recipientsTextViews = new ArrayList<TextView>();
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE); 
    setContentView(R.layout.share_calendar);
    
    _calendarLayout = (LinearLayout)findViewById(R.id.ShareCalendarCalendarLayout);
    _calendarText = (TextView)findViewById(R.id.ShareCalendarCalendarText);
    _calendarMoreButton = findViewById(R.id.ShareCalendarCalendarMoreButton);

    _recipientsLayout = (LinearLayout)findViewById(R.id.ShareCalendarRecipientsLayout);
    _recipientsNoneText = (TextView)findViewById(R.id.ShareCalendarRecipientsNoneText);
    _recipientsMoreButton = findViewById(R.id.ShareCalendarRecipientsMoreButton);
    _recipientsTextLayout = (LinearLayout)findViewById(R.id.ShareCalendarRecipientsText);

    _cm = CalendarManager.defaultCalendarManager();

    String uid =  getIntent().getStringExtra("com.pelvonia.hyperion.calendar.uid");
    if (uid != null) {
      _calendar = _cm.calendarByUid(uid);
    }
    // Covers both a missing uid extra and a uid that names no calendar.
    if (_calendar == null) {
      _calendar = _cm.currentCalendar();
    }
    updateCalendar();
  }

  @Override protected void onResume() {
    super.onResume();
    // Clears the highlight set by selectCalendar or startEditRecipients when the user comes back.
    _calendarLayout.setBackgroundDrawable(null);
    _recipientsLayout.setBackgroundDrawable(null);
  }
  
  private void updateCalendar() {
    // A fresh dictionary is built each time, so switching calendars drops any unsaved recipient
    // changes.
    _calendarDict = _cm.newCalendarDict(_calendar);
    _calendarText.setText(_calendar.title());
    updateRecipients();
  }

  private void updateRecipients() {
    List<String> addrList = (List<String>)_calendarDict.get("recipients");

    // The "none" label shows for a null or empty list. INVISIBLE rather than GONE keeps its space
    // in the layout.
    _recipientsNoneText.setVisibility((addrList == null || addrList.size() == 0) ? 
                                      View.VISIBLE : View.INVISIBLE);
    updateAddressRows(_recipientsTextLayout, _recipientsTextViews, addrList);
  }

  private TextView createAddressRow() {
    Resources res = getResources();
    // Converts dp values to pixels with truncation. At density 1.5, the 5 dp margins give (int)7.5
    // = 7 px and the 10 dp margins give 15 px.
    float dp = res.getDisplayMetrics().density;
    if (_addressRowLayout == null) {
      _addressRowLayout = new LinearLayout.LayoutParams
        (LinearLayout.LayoutParams.FILL_PARENT,
         LinearLayout.LayoutParams.WRAP_CONTENT);
      _addressRowLayout.gravity = Gravity.RIGHT;
      _addressRowLayout.setMargins((int)(10 * dp), (int)(5 * dp), (int)(10 * dp), (int)(5 * dp));
    }

    TextView t = new TextView(this);
    t.setLayoutParams(_addressRowLayout);
    t.setCompoundDrawablePadding((int)(5 * dp));
    // setTextSize(float) takes scaled pixels, so the rows follow the user's font size setting.
    t.setTextSize(18);
    t.setEllipsize(TextUtils.TruncateAt.END);
    t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private void updateAddressRows(LinearLayout layout,
                                 List<TextView> viewList,
                                 List<String> addrList) {
    // Rows are detached first, so a null list leaves the layout empty while the views stay in
    // viewList for reuse.
    layout.removeAllViews();
    if (addrList == null) return;

    // Only the shortfall is created. Three addresses with one pooled view create two more, and
    // extra pooled views simply stay detached.
    while (viewList.size() < addrList.size()) {
      viewList.add(createAddressRow());
    }
    for (int i = 0; i < addrList.size(); i++) {
      TextView t = viewList.get(i);
      layout.addView(t);
      Drawable d;
      String addr = addrList.get(i);
      // An address that maps to a Twitter screen name shows that name in gray with its image on
      // the right. Any other address shows as-is in the value color.
      String screenName = TwitterServer.defaultServer().twitterName(addr);
      if (screenName != null) {
        t.setText(screenName);
        t.setTextColor(Color.GRAY);
        d = TwitterServer.defaultServer().imageForTwitterName(screenName);
      } else {
        t.setText(addr);
        t.setTextColor(getResources().getColor(R.color.value_foreground));
        d = null;
      }
      // Passing null clears an image left on a reused row from an earlier address.
      t.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    }
  }

  public void selectCalendar(View sender) {
    _calendarLayout.setBackgroundResource(R.color.menu_selected_background);
    _calendarMoreButton.setPressed(true);
    Intent intent = new Intent(this, ListCalendarActivity.class);
    intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());
    intent.putExtra("com.pelvonia.hyperion.calendar.containable", false);
    // Both request codes must match the checks in onActivityResult.
    startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_CALENDAR);
  }

  public void startEditRecipients(View sender) {
    _recipientsLayout.setBackgroundResource(R.color.menu_selected_background);
    _recipientsMoreButton.setSelected(true);
    Intent intent = new Intent(this, EditRecipientsActivity.class);
    // The current working-copy recipients are passed as an array, and no extra is added when there
    // are none.
    List<?> recipients = (List<?>)_calendarDict.get("recipients");
    if (recipients != null) {
      String[] recipientArray = recipients.toArray(new String[recipients.size()]);
      intent.putExtra("com.pelvonia.hyperion.addressArray", recipientArray);
    }
    startActivityForResult(intent, 8);
  }

  @SuppressWarnings("unchecked")
@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == TwitcalMain.REQUEST_SELECT_CALENDAR) {
      if (resultCode == RESULT_OK) {
        String uid = data.getStringExtra("com.pelvonia.hyperion.calendar.uid");
        // A result without a uid leaves the calendar and its unsaved edits untouched. An unknown
        // uid falls back to the first calendar before the dictionary is rebuilt.
        if (uid != null) {
          _calendar = _cm.calendarByUid(uid);
          if (_calendar == null) {
            _calendar = _cm.calendarAtIndex(0);
          }
          updateCalendar();
        }
      }
    } else if (requestCode == 8) {
      if (resultCode == RESULT_OK) {
        String[] recipientArray = data.getStringArrayExtra("com.pelvonia.hyperion.addressArray");
        List<?> a = Arrays.asList(recipientArray);

        // Only the working copy changes here. The new list is saved when endEdit runs.
        _calendarDict.put("recipients", a);
        updateRecipients();
      }
    }
  }

  public void endEdit(View sender) {
    // The calendar returned by the manager replaces the field.
    _calendar = _cm.updateCalendar(_calendar, _calendarDict);
    setResult(RESULT_OK);
    finish();
  }

  public void cancelEdit(View sender) {
    setResult(RESULT_CANCELED);
    finish();
  }
  
}
