/*
 * Drives the image through one Matrix and a scale field that measures zoom relative to the fitted
 * size, where 1 means fitted. Each touch goes to a ScaleGestureDetector and a GestureDetector.
 * Their callbacks change the matrix through zoom, through fitImage or by a direct translate.
 * fitImage resets both matrix and scale when the drawable or the view size changes.
 */
package com.calbevex.hookup.ui.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and lets the user zoom it: pinch to zoom, double tap to zoom in
 * or back to fit, drag to move a zoomed image. A single tap is a click.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private Matrix matrix;
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // This keeps scale between 1 and MAX_SCALE: at scale 3, a pinch factor of 1.5
                // would give 4.5, which is clamped to 4.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // zoom multiplies, so it gets the ratio: 4 / 3 takes scale 3 to 4.
                zoom(newScale / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    fitImage();
                } else {
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // negating them moves the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                    return true;
                }
                return false;
            }
        });
        fitImage();
    }

    private void zoom(float factor, float focusX, float focusY) {
        scale *= factor;
        matrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(matrix);
        // On reaching fit size, as a pinch clamped to 1 does, the image is refitted so it is
        // centred again rather than left shifted by earlier drags.
        if (scale <= 1f) {
            fitImage();
        }
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // ImageView's constructor can set a drawable before matrix is assigned, and before layout
        // the size is 0. Fitting then has nothing to map to, so it waits for onSizeChanged or the
        // next setImageDrawable.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = 1f;
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, the pager must not take the drag as a page swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        // Returning true keeps this view receiving the rest of the gesture, even when nothing
        // moved.
        return true;
    }
}
