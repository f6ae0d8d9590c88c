/*
 * Lets the user choose which local calendars sync up to a Google account, which Google calendars
 * sync down, how far back past events sync, and the auto-update interval. Every choice is held in
 * fields until endEdit writes it to the shared GoogleServer. onCreate builds two toggle lists next
 * to their headers and fills them through loadCalendars, which runs again after an account change
 * or a calendar fetch. A non-null activityDialog marks a fetch in progress, and most handlers
 * return early while it is set.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.GoogleServer.ResponseEvent;
import com.pelvonia.hyperion.client.GoogleServer.ResponseListener;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.AbstractCalendarToggleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleSettingActivity extends Activity {
    private static final String TAG = "SnapCal.GoogleSettingActivity";
    /**
     * Request code passed to startActivityForResult for the account screen and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SHOW_GOOGLE_ACCOUNT = 14;

    /**
     * Progress dialog shown during a calendar fetch; while it is non-null it also serves as the
     * busy flag that the button handlers check before doing anything.
     */
    private ProgressDialog activityDialog;
    private CalendarManager calendarManager;
    private GoogleServer googleServer;
    /**
     * Local calendars that are not Google calendars, kept in the same order as the rows of
     * twitcalToGoogleView, so a row position indexes this list.
     */
    private List<TwitcalCalendar> twitCals = new ArrayList<TwitcalCalendar>();
    /**
     * Pending selections, compared through List.contains and remove, which use equals;
     * selectedGoogleCals holds the Map objects taken from googleServer.calendars().
     */
    private List<TwitcalCalendar> selectedTwitCals = new ArrayList<TwitcalCalendar>();
    private List<Map<String, Object>> selectedGoogleCals = new ArrayList<Map<String, Object>>();
    private AbstractCalendarToggleView googleToTwitcalView;
    private AbstractCalendarToggleView twitcalToGoogleView;
    private TextView syncDurationText;
    /**
     * Pending values edited on screen; they reach googleServer only in endEdit.
     */
    private int syncDuration;
    private int autoUpdateInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.google_setting);

        calendarManager = CalendarManager.defaultCalendarManager();
        googleServer = GoogleServer.defaultServer();
        // Without a server or a signed-in username there is nothing to configure, so the activity
        // closes at once.
        if (googleServer != null && googleServer.username() != null) {
            View twitcalToGoogleHeader = findViewById(R.id.GoogleSettingSnapcalToGoogleLayout);
            View googleToTwitcalHeader = findViewById(R.id.GoogleSettingGoogleToSnapcalLayout);
            ViewGroup contentLayout = (ViewGroup)twitcalToGoogleHeader.getParent();

            // Row positions index twitCals, which loadCalendars fills in the same order in which
            // it adds the rows.
            twitcalToGoogleView = new AbstractCalendarToggleView(this) {
                @Override
                protected void setSelected(int position, boolean flag) {
                    TwitcalCalendar cal = twitCals.get(position);
                    if (flag) {
                        selectedTwitCals.add(cal);
                    } else {
                        selectedTwitCals.remove(cal);
                    }
                }

                @Override
                protected boolean isSelected(int position) {
                    TwitcalCalendar cal = twitCals.get(position);
                    return selectedTwitCals.contains(cal);
                }
            };
            // Inserting at the header's index plus one places each list directly below its header
            // within the shared parent layout.
            int index = contentLayout.indexOfChild(twitcalToGoogleHeader) + 1;
            contentLayout.addView(twitcalToGoogleView, index);

            googleToTwitcalView = new AbstractCalendarToggleView(this) {
                @Override
                protected void setSelected(int position, boolean flag) {
                    // Row positions index googleServer.calendars() directly, so that list must
                    // keep the order it had when loadCalendars added the rows.
                    Map<String, Object> cal = googleServer.calendars().get(position);
                    if (flag) {
                        selectedGoogleCals.add(cal);
                    } else {
                        selectedGoogleCals.remove(cal);
                    }
                }

                @Override
                protected boolean isSelected(int position) {
                    Map<String, Object> cal = googleServer.calendars().get(position);
                    return selectedGoogleCals.contains(cal);
                }
            };
            index = contentLayout.indexOfChild(googleToTwitcalHeader) + 1;
            contentLayout.addView(googleToTwitcalView, index);

            syncDurationText = (TextView)findViewById(R.id.GoogleSettingSyncDurationText);
            syncDuration = googleServer.syncDuration();
            updateSyncDurationText();

            autoUpdateInterval = googleServer.autoUpdateInterval();
            updateAutoUpdateText();

            // This must come after both toggle views exist, since loadCalendars clears and refills
            // them.
            loadCalendars();
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancelEdit, so it is ignored while a fetch dialog is showing.
        cancelEdit(null);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving its window, and it also nulls
        // activityDialog, which the fetch handler checks.
        dismissActivityDialog();
        super.onDestroy();
    }

    private void dismissActivityDialog() {
        if (activityDialog != null) {
            activityDialog.dismiss();
            activityDialog = null;
        }
    }

    public void selectAccount(View view) {
        if (activityDialog != null) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        startActivityForResult(new Intent(this, GoogleAccountActivity.class), REQUEST_CODE_SHOW_GOOGLE_ACCOUNT);
    }

    public void startSyncDurationSetting(View view) {
        if (activityDialog != null) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        // Marks the row as pressed and highlighted while the chooser is open; both the click and
        // the cancel listener clear the background again.
        findViewById(R.id.GoogleSettingSyncDurationMoreButton).setPressed(true);
        findViewById(R.id.GoogleSettingSyncDurationLayout).setBackgroundResource(R.color.menu_selected_background);

        final Resources res = getResources();
        // Values are days back: 0 means from today and -1 means all past events. The preselected
        // item is the first value not below the current one, so 50 preselects 100, and a value
        // above 365 leaves index at -1 with nothing checked; a current -1 preselects All.
        final int[] values = {0, 30, 100, 365, -1 };
        String[] durations = new String[values.length];
        int index = -1;
        for (int i = 0; i < values.length; ++i) {
            int value = values[i];
            durations[i] = stringWithDuration(res, value);
            if (index < 0 && (syncDuration < 0 ? value < 0 : value >= syncDuration)) {
                index = i;
            }
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.SyncPastEvents)
            .setSingleChoiceItems(durations, index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    if (isFinishing()) {
                        return;
                    }

                    // Only the pending field changes here; googleServer sees the new value in
                    // endEdit.
                    syncDuration = values[which];
                    updateSyncDurationText();
                    findViewById(R.id.GoogleSettingSyncDurationLayout).setBackgroundDrawable(null);
                    dlg.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    findViewById(R.id.GoogleSettingSyncDurationLayout).setBackgroundDrawable(null);
                }
            })
            .show();
    }

    private void updateSyncDurationText() {
        final Resources res = getResources();
        syncDurationText.setText(stringWithDuration(res, syncDuration));
    }

    /**
     * Example: 30 gives from__ filled with _daysago formatted with 30, 0 gives from__ filled with
     * Today, and any negative value gives All.
     */
    static private String stringWithDuration(final Resources res, int value) {
        if (value < 0) {
            return res.getString(R.string.All);
        }
        return res.getString(R.string.from__, (value == 0 ? res.getString(R.string.Today) : res.getString(R.string._daysago, value)));
    }

    public void startAutoUpdateSetting(View view) {
        if (activityDialog != null) {
            return;
        }

        findViewById(R.id.GoogleSettingAutoUpdateMoreButton).setPressed(true);
        findViewById(R.id.GoogleSettingAutoUpdateLayout).setBackgroundResource(R.color.menu_selected_background);

        final Resources res = getResources();
        // Preselection compares against the pending autoUpdateInterval shown on screen. 0 means no
        // automatic update.
        final int[] values = {0, 15, 30, 60, 120, 360, 1440 };
        String[] durations = new String[values.length];
        int index = -1;
        for (int i = 0; i < values.length; ++i) {
            int value = values[i];
            durations[i] = AutoUpdater.updateIntervalLabel(res, value);
            // Example: an interval of 45 preselects 60, while one above 1440 leaves index at -1
            // and no item is checked.
            if (index < 0 && value >= autoUpdateInterval) {
                index = i;
            }
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.AutoUpdate)
            .setSingleChoiceItems(durations, index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    autoUpdateInterval = values[which];
                    updateAutoUpdateText();
                    findViewById(R.id.GoogleSettingAutoUpdateLayout).setBackgroundDrawable(null);
                    dlg.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    findViewById(R.id.GoogleSettingAutoUpdateLayout).setBackgroundDrawable(null);
                }
            })
            .show();
    }

    private void updateAutoUpdateText() {
        TextView autoUpdateText = (TextView)findViewById(R.id.GoogleSettingAutoUpdateText);
        final int interval = autoUpdateInterval;
        // 0 shows the None string rather than the label from AutoUpdater.
        if (interval == 0) {
            autoUpdateText.setText(R.string.None);
        } else {
            autoUpdateText.setText(AutoUpdater.updateIntervalLabel(getResources(), interval));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or a cancelled result changes nothing. After a successful visit to the
        // account screen, a signed-out account closes this screen; otherwise the lists are rebuilt
        // for the current account.
        if (requestCode == REQUEST_CODE_SHOW_GOOGLE_ACCOUNT && resultCode == RESULT_OK) {
            if (googleServer.username() == null) {
                finish();
            } else {
                loadCalendars();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds both selection lists from the stored sync flags and repopulates both toggle views,
     * which discards any unsaved toggles. Calendars flagged as Google calendars are left out of
     * the upward list.
     */
    private void loadCalendars() {
        // A null username shows as an empty string.
        final String username = googleServer.username() == null ? "" : googleServer.username();
        ((TextView)findViewById(R.id.GoogleSettingUsernameText)).setText(username);

        twitCals.clear();
        selectedTwitCals.clear();
        for (TwitcalCalendar cal : calendarManager.calendarArray()) {
            if (!cal.isGoogleCalendar()) {
                twitCals.add(cal);
                if (cal.isSyncEnabled()) {
                    selectedTwitCals.add(cal);
                }
            }
        }
        selectedGoogleCals.clear();
        for (Map<String, Object> cal : googleServer.calendars()) {
            if (googleServer.syncEnabled(cal)) {
                selectedGoogleCals.add(cal);
            }
        }

        twitcalToGoogleView.clear();
        for (TwitcalCalendar cal : twitCals) {
            twitcalToGoogleView.add(cal.title(), null, cal.color(), cal.readOnly(), selectedTwitCals.contains(cal));
        }

        googleToTwitcalView.clear();
        for (Map<String, Object> cal : googleServer.calendars()) {
            googleToTwitcalView.add(googleServer.title(cal), null, googleServer.color(cal), googleServer.readOnly(cal), selectedGoogleCals.contains(cal));
        }
    }

    public void pressDownloadButton(View view) {
        if (activityDialog != null) {
            return; // still working
        }
        // Does nothing unless signed in and DialogUtil reports the network as available.
        if (!googleServer.isSignedIn()) {
            return;
        }
        if (!DialogUtil.checkNetworkAvailability(this)) {
            return;
        }

        View backgroundView = findViewById(R.id.GoogleSettingReloadBackground);
        ImageButton button = (ImageButton)findViewById(R.id.GoogleSettingReloadButton);
        button.setImageResource(R.drawable.rotation_1);
        backgroundView.setBackgroundResource(R.drawable.smallbtn_back_select);
        // Setting activityDialog before the fetch starts blocks the other handlers until
        // FetchCalendarsResponseHandler clears it.
        activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);

        // rotate the downloading image
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        button.startAnimation(anim);

        googleServer.asynchronousFetchCalendars(new ResponseListener() {
            public void requestDidEnd(ResponseEvent event) {
                // The listener touches no views itself; it hands the work to
                // TwitcalMain.postUIOperation as a Runnable.
                TwitcalMain.postUIOperation(new FetchCalendarsResponseHandler(event));
            }
        });
    }

    /**
     * Runs after a fetch ends: restores the reload button, then either reports the error or
     * reloads the lists.
     */
    private class FetchCalendarsResponseHandler implements Runnable {
        private ResponseEvent event;

        FetchCalendarsResponseHandler(ResponseEvent event) {
            this.event = event;
        }

        public void run() {
            // onDestroy has dismissed the dialog already when the screen is gone, as on rotation,
            // and its window can show nothing more.
            if (activityDialog == null) {
                return;
            }
            dismissActivityDialog();

            View backgroundView = findViewById(R.id.GoogleSettingReloadBackground);
            ImageButton button = (ImageButton)findViewById(R.id.GoogleSettingReloadButton);
            button.clearAnimation();
            button.setImageResource(R.drawable.reflash_1);
            backgroundView.setBackgroundResource(R.drawable.smallbtn_back);

            if (event.getException() != null) {
                Exception e = event.getException();
                final int messageId;
                // An authentication failure and any other exception get different messages, and
                // both are logged with the exception.
                if (e instanceof GoogleAuthException) {
                    messageId = R.string.FailedToAccessAndroidCalendars;
                    Log.e(TAG, "error in authentication", e);
                } else {
                    messageId = R.string.GoogleServiceUnavailable;
                    Log.e(TAG, "error in communicating with google server", e);
                }
                DialogUtil.showAlertDialog(GoogleSettingActivity.this, messageId);
            } else {
                // On success the lists are rebuilt from the freshly fetched calendars, dropping
                // pending toggles.
                loadCalendars();
            }
        }
    }

    private void savePreferences() {
        // GoogleServer.savePreferences writes its settings into the editor, and commit stores them
        // synchronously in the private Twitcal.preference file.
        SharedPreferences sharedPreferences = getSharedPreferences("Twitcal.preference", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        GoogleServer.savePreferences(editor);
        editor.commit();
    }

    public void endEdit(View view) {
        if (activityDialog != null) {
            return;
        }

        boolean modified = false;
        if (twitcalToGoogleView.isModified()) {
            googleServer.setTwitcalToGoogleSyncCalendars(selectedTwitCals);
        }
        if (googleToTwitcalView.isModified()) {
            googleServer.setGoogleToTwitcalSyncCalendars(selectedGoogleCals);
            modified = true;
        }
        boolean syncEventPast = false;
        if (googleServer.syncDuration() != syncDuration) {
            // True only when the past window grows: from 30 to 100 gives true, from 30 to -1 (all)
            // gives true, from 100 to 30 gives false, and from -1 to anything gives false.
            syncEventPast = (googleServer.syncDuration() >= 0 && (googleServer.syncDuration() < syncDuration || syncDuration < 0));
            googleServer.setSyncDuration(syncDuration);
            modified = true;
        }
        if (googleServer.autoUpdateInterval() != autoUpdateInterval) {
            googleServer.setAutoUpdateInterval(autoUpdateInterval);
            modified = true;
        }

        // save preferences
        if (modified) {
            savePreferences();
        }

        // synchronize Google calendars
        if ((twitcalToGoogleView.isModified() || googleToTwitcalView.isModified() || syncEventPast)
                && googleServer.syncAllCalendars(syncEventPast)) {
            TwitcalMain.setSyncProgressDialogDisplayed();
        }

        setResult(RESULT_OK);
        finish();
    }

    public void cancelEdit(View view) {
        if (activityDialog != null) {
            return;
        }

        // Pending edits live only in this activity's fields, so finishing without endEdit leaves
        // googleServer unchanged.
        setResult(RESULT_CANCELED);
        finish();
    }
}
