/*
 * Edits sync settings for device calendars: which calendars sync, how many past days of events
 * sync, and the auto-update interval. onCreate inserts a calendar toggle list into the layout,
 * copies the current duration and interval from the default AndroidServer into fields, shows a
 * progress dialog and starts an asynchronous calendar fetch whose result
 * FetchCalendarsResponseHandler applies. While that dialog is up, _activityDialog is non-null and
 * every edit, save and cancel handler returns early. Changes stay local until endEdit writes them
 * to the server, saves preferences and may start a sync; cancelEdit and the back key drop them.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.AbstractCalendarToggleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidCalendarsActivity extends Activity {
    private static final String TAG = "SnapCal.AndroidCalendarsActiivty";
    
    /**
     * All fetched calendars in fetch order; a position in androidCalsView is an index into this
     * list.
     */
    private List<Map<String, Object>> androidCals = new ArrayList<Map<String, Object>>();
    /**
     * Calendars chosen for sync, a subset of androidCals. Membership is tested with contains and
     * remove, which go by Map equality, and remove drops only the first equal entry.
     */
    private List<Map<String, Object>> selectedAndroidCals = new ArrayList<Map<String, Object>>();
    
    private AbstractCalendarToggleView androidCalsView;
    private TextView _syncDurationText;
    /**
     * Doubles as the busy flag: non-null from the start of the fetch until the response handler or
     * onDestroy dismisses it.
     */
    private ProgressDialog _activityDialog;
    
    private AndroidServer _as;
    
    /**
     * Working copy of the server's sync duration in days (-1 for all events); written back only in
     * endEdit.
     */
    private int _syncDuration;
    /**
     * Working copy of the auto-update interval in minutes; written back only in endEdit.
     */
    private int _autoUpdateInterval;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.android_calendars);
        
        _as = AndroidServer.defaultServer();
        
        View androidToSnapCalView = findViewById(R.id.AndroidSettingAndroidToSnapcalLayout);
        ViewGroup parentView = (ViewGroup) androidToSnapCalView.getParent();
        
        // Maps toggle positions to androidCals entries, so a toggle adds to or removes from
        // selectedAndroidCals without touching the server.
        androidCalsView = new AbstractCalendarToggleView(this) {
            protected void setSelected(int position, boolean value) {
                Map<String, Object> cal = androidCals.get(position);
                if (value) {
                    selectedAndroidCals.add(cal);
                }
                else {
                    selectedAndroidCals.remove(cal);
                }
            }
            
            protected boolean isSelected(int position) {
                Map<String, Object> cal = androidCals.get(position);
                return selectedAndroidCals.contains(cal);
            }
        };
        // One past the anchor row's index puts the list directly below that row in the same
        // parent.
        int pos = parentView.indexOfChild(androidToSnapCalView) + 1;
        parentView.addView(androidCalsView, pos);
        
        _syncDurationText = (TextView) findViewById(R.id.AndroidSettingSyncDurationText);
        _syncDuration = _as.syncDuration();
        updateSyncDurationText();
        
        _autoUpdateInterval = _as.autoUpdateInterval();
        updateAutoUpdateText();
        
        if (_activityDialog == null) {
            _activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
            // The listener does not touch views itself; it wraps the event in
            // FetchCalendarsResponseHandler and hands it to TwitcalMain.postUIOperation.
            _as.asynchronousFetchCalendars(new AndroidServer.ResponseListener() {
                public void requestDidEnd(AndroidServer.ResponseEvent event) {
                    TwitcalMain.postUIOperation (new FetchCalendarsResponseHandler(event));
                }
            });
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onBackPressed(){
        // Routed through cancelEdit, so back is ignored while the fetch dialog shows and otherwise
        // finishes with RESULT_CANCELED.
        cancelEdit(null);
    }
    
    @Override
    protected void onDestroy() {
        // Clearing the field here makes a fetch response that arrives later return without
        // touching this activity.
        dismissActivityDialog();
        super.onDestroy();
    }	
    
    private void dismissActivityDialog() {
        if (_activityDialog != null) {
            _activityDialog.dismiss();
            _activityDialog = null;
        }
    }
    
    /**
     * Highlights the duration row and opens a single-choice list; picking an item updates
     * _syncDuration and the label, while cancelling only clears the highlight. Nothing is saved
     * here.
     */
    public void startSyncDurationSetting(View v) {
        if (_activityDialog != null || isFinishing()) {
            return;
        }
    	
        View syncDurationMoreButton = findViewById(R.id.AndroidSettingSyncDurationMoreButton);
        syncDurationMoreButton.setPressed(true);
        View syncDurationLayout = findViewById(R.id.AndroidSettingSyncDurationLayout);
        syncDurationLayout.setBackgroundResource(R.color.menu_selected_background);
        
        Resources resources = getResources();
        // Days to look back; -1 means all events
        final int values[] = new int[]{ 0, 30, 100, 365, -1 };
        CharSequence labels[] = new CharSequence[values.length];
        int selectedValue = -1;
        
        for (int i=0; i<values.length; ++i) {
            int days = values[i];
            labels[i] = stringWithDuration(resources, days);
            
            // Preselects the first option at or above the current value. For example, a current
            // value of 50 checks "100". A current value above 365 matches nothing, and
            // selectedValue stays -1, so no item is checked. A current -1 checks "All".
            if (selectedValue < 0 && (_syncDuration < 0 ? days < 0 : days >= _syncDuration)) {
                selectedValue = i;
            }
        }
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.SyncPastEvents)
        .setSingleChoiceItems(labels, selectedValue, new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface dialog, int which) {
                if (AndroidCalendarsActivity.this.isFinishing()) {
                    return;
                }
                // which indexes values, since labels was built from values in the same order.
                _syncDuration = values[which];
                updateSyncDurationText();
                View syncDurationLayout = findViewById(R.id.AndroidSettingSyncDurationLayout);
                syncDurationLayout.setBackgroundDrawable(null);
                dialog.dismiss();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                View syncDurationLayout = findViewById(R.id.AndroidSettingSyncDurationLayout);
                syncDurationLayout.setBackgroundDrawable(null);
            }
        })
        .show();
    }
    
    private void updateSyncDurationText() {
        Resources resources = getResources();
        _syncDurationText.setText(stringWithDuration(resources, _syncDuration));
    }
    
    /**
     * Negative gives the plain "All" string; 0 puts the Today string and a positive count puts the
     * _daysago string formatted with that number (for 30, the 30-days-ago text) into the from__
     * format.
     */
    private static String stringWithDuration(Resources resources, int duration) {
        if (duration < 0) {
            return resources.getString(R.string.All);
        }
        
        String daysStr = (duration == 0) ?
                resources.getString(R.string.Today) :
                resources.getString(R.string._daysago, duration);
        
        return resources.getString(R.string.from__, daysStr);
    }
    
    /**
     * Same flow as startSyncDurationSetting, for the auto-update interval.
     */
    public void startAutoUpdateSetting(View v) {
        if (_activityDialog != null) {
            return;
        }
    	
        View autoUpdateMoreButton = findViewById(R.id.AndroidSettingAutoUpdateMoreButton);
        autoUpdateMoreButton.setPressed(true);
        View autoUpdateLayout = findViewById(R.id.AndroidSettingAutoUpdateLayout);
        autoUpdateLayout.setBackgroundResource(R.color.menu_selected_background);
        
        Resources resources = getResources();
        // Update intervals in minutes; 0 means no automatic update
        final int values[] = new int[]{ 0, 15, 30, 60, 120, 360, 1440 };
        CharSequence labels[] = new CharSequence[values.length];
        int selectedValue = -1;
        
        for (int i = 0; i < values.length; ++i) {
            int minutes = values[i];
            labels[i] = AutoUpdater.updateIntervalLabel(resources, minutes);
            
            // Preselects the first interval at or above the current one: 45 checks 60, any value
            // of 0 or below checks 0, and a value above 1440 leaves nothing checked.
            if (selectedValue < 0 && minutes >= _autoUpdateInterval) {
                selectedValue = i;
            }
        }
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.AutoUpdate)
        .setSingleChoiceItems(labels, selectedValue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _autoUpdateInterval = values[which];
                updateAutoUpdateText();
                View autoUpdateLayout = findViewById(R.id.AndroidSettingAutoUpdateLayout);
                autoUpdateLayout.setBackgroundDrawable(null);
                dialog.dismiss();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                View autoUpdateLayout = findViewById(R.id.AndroidSettingAutoUpdateLayout);
                autoUpdateLayout.setBackgroundDrawable(null);
            }
        })
        .show();
    }
    
    private void updateAutoUpdateText() {
        TextView autoUpdateText = (TextView) findViewById(R.id.AndroidSettingAutoUpdateText);
        int interval = _autoUpdateInterval;
        // An interval of 0 shows the None string instead of the label AutoUpdater gives.
        if (interval == 0) {
        	autoUpdateText.setText(R.string.None);
        }
        else {
        	autoUpdateText.setText(AutoUpdater.updateIntervalLabel(getResources(), interval));
        }
    }
    
    /**
     * Rebuilds both lists from the server, seeding the selection from each calendar's syncEnabled
     * flag, then refills the toggle view. The view rows come from a second calendars() call, so
     * their order must match androidCals for positions to line up.
     */
    private void loadCalendars() {
        androidCals.clear();
        selectedAndroidCals.clear();
        
        for (Map<String, Object> cal : _as.calendars()) {
            androidCals.add(cal);
            if (_as.syncEnabled(cal)) {
                selectedAndroidCals.add(cal);
            }
        }
        
        androidCalsView.clear();
        for (Map<String, Object> cal : _as.calendars()) {
            androidCalsView.add(_as.title(cal), null, _as.color(cal), false, selectedAndroidCals.contains(cal));
        }
    }
    
    private void savePreferences() {
        // Saved under "Twitcal.preference"; commit writes synchronously before endEdit goes on to
        // start a sync.
        SharedPreferences settings = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        AndroidServer.savePreferences(editor);
        editor.commit();
    }
    
    /**
     * Applies the calendar selection, duration and interval in turn, saves preferences once if any
     * changed, then syncs if needed. Always finishes with RESULT_OK unless the fetch dialog is
     * still up.
     */
    public void endEdit(View v) {
    	if (_activityDialog != null) {
            return;
        }
    	
    	boolean hasChanged = false;
    	
    	if (androidCalsView.isModified()) {
            _as.setAndroidToTwitcalSyncCalendars(selectedAndroidCals);
            hasChanged = true;
            
        }
    	
        boolean needVerifyAllEvents = false;
    	
        if (_as.syncDuration() != _syncDuration) {
            // A wider sync range requires all events to be checked again
            needVerifyAllEvents = (_as.syncDuration() >= 0) && (_as.syncDuration() < _syncDuration || _syncDuration < 0);
            
            _as.setSyncDuration(_syncDuration);
            hasChanged = true;
        }
        
        if (_as.autoUpdateInterval() != _autoUpdateInterval) {
        	_as.setAutoUpdateInterval(_autoUpdateInterval);
        	hasChanged = true;
        }
        
        if (hasChanged) {
        	savePreferences();
        }
        
        // A narrower range alone is saved without a sync; only a changed calendar selection or a
        // wider range starts one.
        if (androidCalsView.isModified() || needVerifyAllEvents) {
        	if (_as.syncAllCalendars(needVerifyAllEvents)) {
        		// Called only when syncAllCalendars returns true.
        		TwitcalMain.setSyncProgressDialogDisplayed();
        	}
        }
        
        this.setResult(Activity.RESULT_OK);
        this.finish();        
    }
    
    public void cancelEdit(View v) {
    	if (_activityDialog != null) {
            return;
        }
    	
    	this.setResult(Activity.RESULT_CANCELED);
    	this.finish();
    }
    
    /**
     * Applies a fetch result to this activity; built in the fetch listener and run through
     * TwitcalMain.postUIOperation.
     */
    private class FetchCalendarsResponseHandler implements Runnable {
        private AndroidServer.ResponseEvent _event;
        
        FetchCalendarsResponseHandler(AndroidServer.ResponseEvent event) {
            _event = event;
        }
        
        public void run() {
            // onDestroy has dismissed the dialog already when the screen is gone, as on rotation,
            // and its window can show nothing more.
            if (_activityDialog == null) {
                return;
            }
            dismissActivityDialog();
            
            // On failure the error is logged and an alert shown, and the calendar lists stay
            // empty.
            if (_event.getException() != null) {
                Log.e(TAG, "error in getting android calendars", _event.getException());
                DialogUtil.showAlertDialog(AndroidCalendarsActivity.this, R.string.FailedToAccessAndroidCalendars);
            }
            else {
            	loadCalendars();
            }
        }
    }
}
