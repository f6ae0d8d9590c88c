package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch whose value is the selected state.
 */
public class SwitchButton extends View {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
