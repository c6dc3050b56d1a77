/*
 * Keeps one latest bitmap and stretches it over the whole view, so the picture takes the view's
 * size whatever the frame's aspect ratio.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the latest camera or playback frame scaled to the view. SetBitmap is called from the
 * capture and playback threads; a frame that did not decode (null) leaves the last one shown.
 */
public class SurfaceView extends View {
	private volatile Bitmap bitmap = null;

	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			this.bitmap = bitmap;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reads the volatile field once, so a frame arriving mid-draw cannot swap the bitmap
		// between the null check and the draw.
		Bitmap bmp = bitmap;
		if (bmp != null) {
			canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
