/*
 * Three seek bars each hold one channel, and color() combines them into an opaque value. The
 * preview repaints on every change. endEdit returns that value in the launching intent.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.pelvonia.hyperion.R;

/**
 * Picks any opaque colour with a bar for each of red, green and blue. The colour travels in and
 * out under the "com.pelvonia.hyperion.colorValue" extra.
 */
public class RGBColorActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	private SeekBar _redBar;
	private SeekBar _greenBar;
	private SeekBar _blueBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rgb_color);

		// A missing extra gives 0, which shows as black; the alpha of the incoming value is
		// ignored.
		int color = getIntent().getIntExtra(TwitcalMain.INTENT_EXTRA_COLOR_VALUE, 0);
		_redBar = (SeekBar)findViewById(R.id.RGBColorRedBar);
		_greenBar = (SeekBar)findViewById(R.id.RGBColorGreenBar);
		_blueBar = (SeekBar)findViewById(R.id.RGBColorBlueBar);
		_redBar.setProgress(Color.red(color));
		_greenBar.setProgress(Color.green(color));
		_blueBar.setProgress(Color.blue(color));
		// Listeners are attached after the bars are set, so setup does not repaint three times;
		// the call below draws the first preview once.
		_redBar.setOnSeekBarChangeListener(this);
		_greenBar.setOnSeekBarChangeListener(this);
		_blueBar.setOnSeekBarChangeListener(this);
		onProgressChanged(_redBar, _redBar.getProgress(), false);
	}

	private int color() {
		// Color.rgb always sets alpha to 255, so the result is opaque.
		return Color.rgb(_redBar.getProgress(), _greenBar.getProgress(), _blueBar.getProgress());
	}

	public void onProgressChanged(SeekBar aBar, int aProgress, boolean aFromUser) {
		findViewById(R.id.RGBColorView).setBackgroundColor(color());
	}

	public void onStartTrackingTouch(SeekBar aBar) {
	}

	public void onStopTrackingTouch(SeekBar aBar) {
	}

	public void endEdit(View aSender) {
		Intent intent = getIntent();
		// The launching intent is returned, so the caller's other extras come back with the
		// colour.
		intent.putExtra(TwitcalMain.INTENT_EXTRA_COLOR_VALUE, color());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelEdit(View aSender) {
		// A cancel returns no intent and no colour.
		setResult(RESULT_CANCELED);
		finish();
	}
}
