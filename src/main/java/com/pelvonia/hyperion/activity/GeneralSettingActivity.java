/*
 * Lets the user pick one of three back-key behaviors and keeps the pending choice in
 * _backKeyBehavior. The choice survives recreation through instance state and reaches TwitcalMain
 * only in endEdit; cancelEdit and the back key close the screen without storing it.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

public class GeneralSettingActivity extends Activity {
	private static final String KeyBackKeyBehavior = "BackKeyBehavior";
	private String[] _backKeyBehaviors;
	private int _backKeyBehavior = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.general_setting);
		
		Resources res = getResources();
		_backKeyBehaviors = new String[] {
				res.getString(R.string.Setting_BackKeyBackToPrevView),
				res.getString(R.string.Setting_BackKeyBackToHomeView),
				res.getString(R.string.Setting_BackKeyExitApp),
		};
		// Starts from the stored setting, replaced below by a value saved across recreation.
		_backKeyBehavior = TwitcalMain.getBackKeyBehavior();
		
		if (savedInstanceState != null) {
			_backKeyBehavior = savedInstanceState.getInt(KeyBackKeyBehavior, _backKeyBehavior);
		}
		updateBackKeyBehavior(_backKeyBehavior);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the saved choice again after onCreate, falling back to the stored setting when
		// the bundle lacks the key.
		_backKeyBehavior = savedInstanceState.getInt(KeyBackKeyBehavior, TwitcalMain.getBackKeyBehavior());
		updateBackKeyBehavior(_backKeyBehavior);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(KeyBackKeyBehavior, _backKeyBehavior);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		cancelEdit(null);
	}

	private void updateBackKeyBehavior(int which) {
		TextView textView = (TextView)findViewById(R.id.GeneralSettingBackKeyBehaviorText);
		// which must be 0 to 2 to index the three labels.
		textView.setText(_backKeyBehaviors[which]);
	}
	
	public void editBackKeyBehavior(View view) {
		findViewById(R.id.GeneralSettingBackKeyBehaviorMoreButton).setPressed(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Setting_BackKeyBehavior);
		// The current choice is pre-checked; picking one closes the dialog and updates only the
		// pending value, not the stored setting.
		builder.setSingleChoiceItems(_backKeyBehaviors, _backKeyBehavior, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_backKeyBehavior = which;
				updateBackKeyBehavior(which);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void endEdit(View view) {
		TwitcalMain.setBackKeyBehavior(_backKeyBehavior);
		setResult(RESULT_OK);
		finish();
	}
	
	public void cancelEdit(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
