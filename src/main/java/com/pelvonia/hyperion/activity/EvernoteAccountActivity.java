/*
 * Signs in to and out of an Evernote account through the hooks of EditAccountActivity. signIn
 * hands control to the session's own sign-in page, and onActivityResult completes authentication
 * with a listener whose event is run as a FetchResponseHandler through
 * TwitcalMain.postUIOperation. That handler shows an error, or saves the preferences and then
 * opens the settings screen and the event-saving screen as needed. signOut may instead defer to a
 * confirmation dialog whose callback signs out and finishes.
 */
package com.pelvonia.hyperion.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evernote.client.android.EvernoteSession;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.util.DialogUtil;

/**
 * This activity is used to sign in to an Evernote account.
 */
public class EvernoteAccountActivity extends EditAccountActivity {
    private EvernoteServer  _es;
    /**
     * UID of an event passed in the intent; after a successful sign-in it is forwarded to
     * EvernoteSaveEventActivity.
     */
    private String          _eventToSave;

    @Override
    protected int   titleId() {
        return R.string.EvernoteAccount;
    }

    @Override
    protected int   passwordEmptyId() {
        return R.string.Passwordisempty;
    }

    /**
     * Null when there is no server instance, so callers must allow for a missing username.
     */
    @Override
    protected String    getUsername() {
        return (_es != null) ? _es.username() : null;
    }

    @Override
    protected String    getPassword() {
        // The session signs in on the service's own page and keeps no password.
        return null;
    }

    /**
     * Stores EvernoteServer's state in the private "Twitcal.preference" file; commit writes it
     * before returning.
     */
    @Override
    protected void  savePreferences() {
        SharedPreferences   prefs = getSharedPreferences("Twitcal.preference",
                                                         MODE_PRIVATE);
        SharedPreferences.Editor    editor = prefs.edit();
        EvernoteServer.savePreferences(editor);
        editor.commit();
    }

    /**
     * Returns false only when the confirmation dialog was shown and will finish the activity
     * itself. It returns true after an immediate sign-out, or when there is no server. The dialog
     * is offered only if the caller asks and the food calendar exists with sync enabled.
     */
    @Override
    protected boolean  signOut(boolean askRemoveSyncedCals) {
    	if(_es != null) {
    		if(askRemoveSyncedCals && _es.foodCalendar() != null && _es.foodCalendar().isSyncEnabled()) {
    			DialogUtil.RemoveCallback	cb = new DialogUtil.RemoveCallback() {
    				@Override
    				public void	doRemove(boolean removeSyncedcals) {
    					_es.signOut(removeSyncedcals);
    					saveAndFinish();
    				}
    			};
    			// When the dialog is shown, its callback signs out, saves and finishes later. When it
    			// is not shown, sign out now and keep synced calendars.
    			if(DialogUtil.showConfirmRemovingCalendarDialog(this, _es.foodCalendar(), cb)) {
    				return false;
    			}
    			_es.signOut(false);
    			savePreferences();
    		} else {
    			_es.signOut(false);
    			savePreferences();
    		}
    	}
    	return true;
    }

    /**
     * Runs the end of an authentication request; it must run where UI calls are allowed, because
     * it dismisses the dialog and starts activities.
     */
    private class FetchResponseHandler implements Runnable {
        private EvernoteServer.EvernoteEvent    _event;

        FetchResponseHandler(EvernoteServer.EvernoteEvent event) {
            _event = event;
        }

        @Override
        public void run() {
            dismissActivityDialog();
            // On failure the error is shown and the activity stays open, with nothing saved.
            if(_event.getException() != null) {
                DialogUtil.showAlertDialog(EvernoteAccountActivity.this,
                                           R.string.EvernoteAccount,
                                           _event.getException().getLocalizedMessage());
            } else {
                // Save preferences
                savePreferences();
                // If we're called by other activity (i.e. EvernoteSettingActivity)
                // then return to the calling activity.
                // Otherwise, call EvernoteSettingActivity by ourselves.
                ComponentName   caller = EvernoteAccountActivity.this.getCallingActivity();
                // getCallingActivity is null unless this activity was started for a result, so a
                // plain start also opens EvernoteSettingActivity; the caller's class name is
                // matched as a substring.
                if(caller == null || !caller.getClassName().contains("EvernoteSettingActivity")) {
                    Intent  intent = new Intent(EvernoteAccountActivity.this,
                                                EvernoteSettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                }
                // This can run in addition to the settings screen above, so both activities may be
                // started before this one finishes.
                if(_eventToSave != null) {
                    Intent  intent = new Intent(EvernoteAccountActivity.this,
                                                EvernoteSaveEventActivity.class);
                    intent.putExtra("com.pelvonia.hyperion.event.uid", _eventToSave);
                    intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                }
                EvernoteAccountActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void  signIn(String username, String password) {
        // The username and password are typed into the session's own sign-in page, which
        // answers with EvernoteSession.REQUEST_CODE_OAUTH.
        _es.startAuthenticateActivity(this);
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are passed to the base class and ignored here.
        if (requestCode != EvernoteSession.REQUEST_CODE_OAUTH) {
            return;
        }
        // completeAuthentication is tried only on RESULT_OK. If the user cancelled or it returns
        // false, the progress dialog is dismissed at once; otherwise FetchResponseHandler
        // dismisses it later.
        if (resultCode != RESULT_OK || !_es.completeAuthentication(new EvernoteServer.ResponseListener() {
            @Override
            public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
                TwitcalMain.postUIOperation(new FetchResponseHandler(event));
            }
        })) {
            dismissActivityDialog();
        }
    }

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so _es is ready if the base class calls getUsername or other
        // hooks while it is created.
        _es = EvernoteServer.defaultServer();
        super.onCreate(savedInstanceState);
        Intent  intent = getIntent();
        _eventToSave = intent.getStringExtra("com.pelvonia.hyperion.event.uid");
    }
}
