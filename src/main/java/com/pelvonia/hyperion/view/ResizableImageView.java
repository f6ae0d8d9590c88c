package com.pelvonia.hyperion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

/**
 * Shows a bitmap that the user scales down by pinching or with zoom controls, from full size to a
 * tenth of it; getResizedBitmap gives the bitmap at that scale.
 */
public class ResizableImageView extends ImageView {
	private static final float MIN_SCALE = 0.1f;

	private Bitmap _bitmap;
	private float _scale = 1.0f;
	private ScaleGestureDetector _scaleDetector;

	public ResizableImageView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(aContext,
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector aDetector) {
					zoom(aDetector.getScaleFactor());
					return true;
				}
			});
	}

	public void setZoomControls(ZoomControls aZoomControls) {
		aZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				zoom(1.25f);
			}
		});
		aZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				zoom(0.8f);
			}
		});
	}

	public void setBitmap(Bitmap aBitmap) {
		_bitmap = aBitmap;
		setImageBitmap(aBitmap);
		_scale = 1.0f;
		zoom(1.0f);
	}

	/**
	 * Also called when no bitmap was ever set.
	 */
	public void clearBitmap() {
		setImageDrawable(null);
		if (_bitmap != null) {
			_bitmap.recycle();
			_bitmap = null;
		}
	}

	/**
	 * At full scale this may be the shown bitmap itself.
	 */
	public Bitmap getResizedBitmap() {
		int width = Math.max(1, Math.round(_bitmap.getWidth() * _scale));
		int height = Math.max(1, Math.round(_bitmap.getHeight() * _scale));
		return Bitmap.createScaledBitmap(_bitmap, width, height, true);
	}

	private void zoom(float aFactor) {
		_scale = Math.max(MIN_SCALE, Math.min(1.0f, _scale * aFactor));
		Matrix matrix = new Matrix();
		matrix.setScale(_scale, _scale);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		_scaleDetector.onTouchEvent(aEvent);
		return true;
	}
}
