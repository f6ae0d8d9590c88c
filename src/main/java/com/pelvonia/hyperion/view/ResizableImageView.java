package com.pelvonia.hyperion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ZoomControls;

public class ResizableImageView extends ImageView {

	private Bitmap _bitmap;

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomControls(ZoomControls zoomControls) {
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public void clearBitmap() {
		_bitmap = null;
	}

	public Bitmap getResizedBitmap() {
		return null;
	}
}
