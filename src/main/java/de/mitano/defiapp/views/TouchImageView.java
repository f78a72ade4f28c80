package de.mitano.defiapp.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for the full-size image: the image is fitted into the view and can be zoomed with a
 * pinch (up to MAX_ZOOM times the fitted size) around the pinch's focus, always kept inside the
 * view or centred in it. A tap without a pinch still reaches the click listener.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;
    /** Zoom relative to the fitted image, between 1 and MAX_ZOOM. */
    private float zoom = 1f;
    /** True from the start of a pinch until all fingers are lifted, so that gesture is no click. */
    private boolean pinched;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinched = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    /**
     * A new image is shown fitted, without zoom. (Also called by the super constructor, before init.)
     */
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
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pinched = false;
        }
        if (pinched) {
            // The pinch is not a tap: the view's own handling is cancelled instead of clicking.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        super.onTouchEvent(event);
        // Always taken, so a pinch's later events arrive even when the view is not clickable.
        return true;
    }

    /** Shows the whole image centred in the view, as large as fits, and resets the zoom. */
    private void fitImage() {
        if (imageMatrix == null) {
            return;
        }
        zoom = 1f;
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        }
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        zoom = newZoom;
        imageMatrix.postScale(applied, applied, focusX - getPaddingLeft(), focusY - getPaddingTop());
        keepImageInView();
        setImageMatrix(imageMatrix);
    }

    /** Centres the image along an axis where it is smaller than the view, else closes gaps at its edges. */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        imageMatrix.postTranslate(correction(bounds.left, bounds.right, viewWidth),
                correction(bounds.top, bounds.bottom, viewHeight));
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }
}
