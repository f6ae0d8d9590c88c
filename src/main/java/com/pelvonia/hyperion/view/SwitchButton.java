package com.pelvonia.hyperion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch whose value is the selected state. A click does not toggle it: every caller
 * sets the new state itself.
 */
public class SwitchButton extends View {

	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF _rect = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * A rounded track, blue when on and grey when off, with the knob on the right when on.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		float r = h / 2;
		_rect.set(0, 0, w, h);
		_paint.setColor(isSelected() ? 0xff4a8fe0 : 0xffb0b0b0);
		canvas.drawRoundRect(_rect, r, r, _paint);
		_paint.setColor(0xffffffff);
		canvas.drawCircle(isSelected() ? w - r : r, r, r - 3, _paint);
	}
}
