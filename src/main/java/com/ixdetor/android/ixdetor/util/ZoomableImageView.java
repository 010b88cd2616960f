/*
 * Turns touch input into one image Matrix. The ScaleGestureDetector's callbacks feed zoom, which
 * scales the matrix around the gesture focus, and one-finger moves add translations to the same
 * matrix. The field scale keeps the product of all scale steps applied so far, so each new step
 * can be held to the allowed range before it reaches the matrix.
 */
package com.ixdetor.android.ixdetor.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms with two fingers (between MIN_SCALE and MAX_SCALE times) and pans
 * with one.
 */
public class ZoomableImageView extends ImageView {
	public static final float MIN_SCALE = 1f;
	public static final float MAX_SCALE = 4f;

	/**
	 * Owned by this view; after each change it is passed again to setImageMatrix so the drawn
	 * image follows the new transform.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Previous touch point; a one-finger move pans by the difference between the new point and
	 * this one.
	 */
	private final PointF last = new PointF();
	/**
	 * Total zoom applied to the matrix; it starts at 1 to match the identity matrix.
	 */
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the MATRIX scale type the ImageView lays the image out itself and the matrix has
		// no effect.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/** Multiplies the zoom by factor around (focusX, focusY), kept between MIN_SCALE and MAX_SCALE. */
	public void zoom(float factor, float focusX, float focusY) {
		// Clamp the target zoom first, then apply only the ratio next/scale: at scale 3 with
		// factor 2, next is capped at 4 and the matrix is scaled by 4/3, not by 2.
		float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
		matrix.postScale(next / scale, next / scale, focusX, focusY);
		scale = next;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first so that a pinch can begin or continue before the pan
		// logic runs.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Pans only with a single finger and while no pinch is in progress, so a pinch
				// does not also drag the image.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					setImageMatrix(matrix);
				}
				// Updated on every move, panned or not, so the first one-finger move after a pinch
				// does not jump by the distance the fingers covered during the pinch.
				last.set(event.getX(), event.getY());
				break;
		}
		return true;
	}
}
