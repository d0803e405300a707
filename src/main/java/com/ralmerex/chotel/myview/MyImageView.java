/*
 * Drives the picture through its own Matrix. fitImage resets the matrix to a fitted, centred
 * picture and records that scale as miniZoom whenever the drawable or the view size changes, which
 * drops any zoom or pan. zoomTo scales about a point within the zoom limits and then keepInView
 * centres the picture or closes gaps. postTranslate and the animated moves shift the picture
 * without that correction, and every change ends with setImageMatrix.
 */
package com.ralmerex.chotel.myview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of the picture viewer that PicGallery zooms and pans. It fills the space it is given;
 * its picture starts fitted and centred (the least zoom) and zooms up to three times that. The
 * scale is that of the image matrix, so getImageWidth() * getScale() is the shown width.
 */
public class MyImageView extends ImageView {

    private static final float MAX_ZOOM_FACTOR = 3f;

    private Matrix matrix;
    private float miniZoom = 1f;

    public MyImageView(Context context) {
        super(context);
        init();
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        // The view has no size yet, so this call only resets the matrix to identity.
        fitImage();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a real limit on both sides the view takes all of it, whatever the picture's size;
        // an open side falls back to ImageView's own sizing.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    public int getImageWidth() {
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size, such as plain colours, report -1; clamping to 0
        // makes fitImage skip the scaling.
        return drawable == null ? 0 : Math.max(drawable.getIntrinsicWidth(), 0);
    }

    public int getImageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : Math.max(drawable.getIntrinsicHeight(), 0);
    }

    /** The scale of the image matrix. */
    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix is only scaled evenly and translated, so the X scale stands for both axes.
        return values[Matrix.MSCALE_X];
    }

    /** The scale at which the whole picture fits the view. */
    public float getMiniZoom() {
        return miniZoom;
    }

    public float getMaxZoom() {
        return miniZoom * MAX_ZOOM_FACTOR;
    }

    /** Zooms about the centre of the view. */
    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms to the given matrix scale (kept between the least and the most zoom) about (px, py). */
    public void zoomTo(float scale, float px, float py) {
        // The current scale is a divisor below, so a matrix with no positive scale is left alone.
        if (matrix == null || getScale() <= 0f) {
            return;
        }
        scale = Math.max(getMiniZoom(), Math.min(scale, getMaxZoom()));
        // postScale multiplies, so the factor is target over current: at 1.333 with a target of 4,
        // delta is 3.
        float delta = scale / getScale();
        matrix.postScale(delta, delta, px, py);
        keepInView();
        setImageMatrix(matrix);
    }

    public void postTranslate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /** Moves the picture dx to the side over the given milliseconds. */
    public void translateXAnimated(float dx, float durationMs) {
        animateTranslation(dx, 0f, durationMs);
    }

    /** Moves the picture dy up or down over the given milliseconds. */
    public void translateYAnimated(float dy, float durationMs) {
        animateTranslation(0f, dy, durationMs);
    }

    private void animateTranslation(final float dx, final float dy, float durationMs) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration((long) durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float done;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // Applies only the part since the last frame, so the steps add up to the full
                // move: fractions 0.3, 0.7 and 1.0 give 0.3, 0.4 and 0.3 of dx.
                postTranslate(dx * (fraction - done), dy * (fraction - done));
                done = fraction;
            }
        });
        animator.start();
    }

    /** Fits the whole picture in the view, centred. */
    private void fitImage() {
        // setImageDrawable can run from the ImageView constructor before init creates the matrix,
        // and this check skips that call.
        if (matrix == null) {
            return;
        }
        int imageWidth = getImageWidth();
        int imageHeight = getImageHeight();
        matrix.reset();
        if (imageWidth > 0 && imageHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            // The least zoom is the smaller ratio, so the whole picture fits: a 540 x 1440 picture
            // in a 1080 x 1920 view gives min(2, 1.333) = 1.333, is shown at 720 x 1920, and is
            // moved 180 px right.
            miniZoom = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
            matrix.setScale(miniZoom, miniZoom);
            matrix.postTranslate((getWidth() - imageWidth * miniZoom) / 2f, (getHeight() - imageHeight * miniZoom) / 2f);
        }
        setImageMatrix(matrix);
    }

    /** Centres the picture on each side where it is smaller than the view; else closes gaps at its edges. */
    private void keepInView() {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float dx = offset(values[Matrix.MTRANS_X], getImageWidth() * scale, getWidth());
        float dy = offset(values[Matrix.MTRANS_Y], getImageHeight() * scale, getHeight());
        matrix.postTranslate(dx, dy);
    }

    private static float offset(float start, float size, float viewSize) {
        // When the picture is smaller than the view, it is moved to sit centred: 720 px shown at
        // 100 in a 1080 px view needs +80.
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        // When the picture is larger than the view, a gap at the near edge is closed by moving
        // back by start, and a gap at the far edge by moving forward: 2160 px at -1200 in 1080 px
        // ends at 960, so it moves +120.
        if (start > 0f) {
            return -start;
        }
        if (start + size < viewSize) {
            return viewSize - (start + size);
        }
        return 0f;
    }
}
