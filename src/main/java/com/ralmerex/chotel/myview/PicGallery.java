/*
 * Gallery for full-screen pictures that adds pinch zoom and panning on the selected MyImageView. A
 * touch listener turns two-finger moves into zoomTo calls. onScroll either pans a zoomed image or
 * lets the Gallery scroll, depending on whether the image edge has reached the screen edge. On
 * finger up, onTouchEvent first replays any pending page change as a D-pad key press. It then
 * animates an oversized image back so that no gap shows at its edges. The screen size used by
 * these checks is read only in the two-argument constructor.
 */
package com.ralmerex.chotel.myview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.ralmerex.chotel.util.ScreenInfo;

public class PicGallery extends Gallery {
	private MyImageView currentImage;
	/**
	 * Screen size from ScreenInfo. It is set only by the (Context, AttributeSet) constructor,
	 * which also requires the context to be an Activity. The other constructors leave both at 0.
	 */
	private float viewWidth;
	private float viewHeight;
	/**
	 * Scratch buffer for the image matrix. Index 2 is the x translation and index 5 the y
	 * translation.
	 */
	float[] matrixValues = new float[9];
	/**
	 * Key code queued by onScroll and replayed by onTouchEvent on ACTION_UP. -1 means no page
	 * change is pending.
	 */
	int pendingKeyCode = -1;
	private GestureDetector gestureDetector;
	public static final int INVALID_POSITION = -1;

	public PicGallery(Context context) {
		super(context);
	}

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		ScreenInfo screen = new ScreenInfo((Activity)context);
		viewWidth = screen.getWidth();
		viewHeight = screen.getHeight();
		// Pinch-to-zoom on the selected image
		setOnTouchListener(new OnTouchListener() {
			float pivX = 0f;
			float pivY = 0f;
			// Finger distance at the first two-finger move of a gesture. 0 means no baseline has
			// been taken yet.
			float scaleFactor = 0f;
			float lastScaleFactor = 0f;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View child = PicGallery.this.getSelectedView();
				if (child instanceof MyImageView) {
					currentImage = (MyImageView) child;
					// Each new gesture resets the baseline and remembers the scale the image had
					// when the finger went down.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						scaleFactor = 0f;
						lastScaleFactor = currentImage.getScale();
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE
							&& event.getPointerCount() == 2) {
						pivX = event.getX(0) - event.getX(1);
						pivY = event.getY(0) - event.getY(1);
						float distance = (float) Math.sqrt((pivX * pivX) + (pivY * pivY));
						// The first two-finger move only records the distance. Scaling starts on
						// the next move.
						if (scaleFactor == 0f) {
							scaleFactor = distance;
						} else {
							// The new scale is the old scale times the ratio of current to
							// starting finger distance. With a 200-pixel start, 300 pixels now and
							// a starting scale of 1.0, the result is 1.5.
							float newScale = distance / scaleFactor * lastScaleFactor;
							// pivX + getX(1) equals getX(0), so the zoom is centred on the first
							// finger's position.
							currentImage.zoomTo(newScale, pivX + event.getX(1), pivY
									+ event.getY(1));
						}
					}
				}
				// Returning false lets the Gallery still receive every touch event.
				return false;
			}
		});
	}

	public void setDetector(GestureDetector detector) {
		gestureDetector = detector;
	}

	public PicGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returning false ignores flings, so the Gallery does not page on a fast swipe. Page
		// changes come only from the drag distance in onScroll.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View view = getSelectedView();
		if (view instanceof MyImageView) {
			// A drag longer than a quarter of the screen width queues a page change. On a
			// 1080-pixel screen the drag must exceed 270 pixels. Dragging right queues the
			// previous item, dragging left the next.
			if (getHorizontalDistance(e1, e2) > (viewWidth / 4)) {
				if (isScrollingRight(e1, e2)) {
					pendingKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				} else {
					pendingKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
			}
			currentImage = (MyImageView) view;
			// Reads the current translation so that the image's right edge can be found as
			// translation plus scaled width.
			currentImage.getImageMatrix().getValues(matrixValues);
			float width = currentImage.getImageWidth()
					* currentImage.getScale();
			float height = currentImage.getImageHeight()
					* currentImage.getScale();
			// Only an image wider or taller than the screen can pan. A smaller one always lets the
			// Gallery scroll.
			if ((int) width > viewWidth || (int) height > viewHeight) {
				// 判断子view边缘和容器边缘的情况，如果两边都在容器内，不允许滚动，将滚动事件分发给viewpage

				float right = matrixValues[2] + width;
				Rect rect = new Rect();
				currentImage.getGlobalVisibleRect(rect);
				// 不在容器内，执行ImageView中的实现
				if (distanceX > 0) {
					// distanceX > 0 means the finger moves left. The Gallery scrolls once the
					// image's visible left edge is past x = 0 or its right edge is already inside
					// the screen. Otherwise the image moves by the opposite of the scroll
					// distance.
					if ((rect.left > 0) || right < viewWidth) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						currentImage.postTranslate(-distanceX, -distanceY);
					}
				} else if (distanceX < 0) {
					// For a rightward drag, the Gallery takes over once the image's right edge is
					// inside the screen or its left edge has moved past x = 0.
					if ((rect.right < viewWidth) || (matrixValues[2] > 0)) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						currentImage.postTranslate(-distanceX, -distanceY);
					}
				}
			} else {
				super.onScroll(e1, e2, distanceX, distanceY);
			}
		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}

		// Always false, whichever branch handled the scroll.
		return false;
	}

	private boolean isScrollingRight(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	private float getHorizontalDistance(MotionEvent e1, MotionEvent e2) {
		return Math.abs(e2.getX() - e1.getX());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(gestureDetector!=null){
			gestureDetector.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			View child = PicGallery.this.getSelectedView();
			if (child instanceof MyImageView) {
				// The queued page change is fired as a key press and then cleared, so it happens
				// at most once per drag.
				if (pendingKeyCode != PicGallery.INVALID_POSITION) {
					onKeyDown(pendingKeyCode, null);
					pendingKeyCode = INVALID_POSITION;
				}
				currentImage = (MyImageView) child;
				float width = currentImage.getScale()
						* currentImage.getImageWidth();
				float height = currentImage.getScale()
						* currentImage.getImageHeight();
				// The edges are corrected only when the scaled image exceeds the screen in either
				// direction.
				if (!((int) width <= viewWidth) || !((int) height <= viewHeight)) {
					// Snap the image back so that no gap remains at its edges
					float[] matrixValues = new float[9];
					currentImage.getImageMatrix().getValues(matrixValues);
					float transY = matrixValues[5];
					float bottom = height + transY;
					// If the image was dragged up far enough to leave a gap at the bottom, it
					// slides down by that gap over 200. For example, with height 3000, screen 1920
					// and transY -1200, the bottom is at 1800 and the image moves 120 down.
					if (transY < 0.0f && bottom < viewHeight) {
						currentImage.translateYAnimated(viewHeight - bottom, 200f);
					}
					// If a gap shows at the top while the bottom is still off screen, the image
					// slides up until its top is flush with the screen.
					if (transY > 0.0f && bottom > viewHeight) {
						currentImage.translateYAnimated(-transY, 200f);
					}
					float transX = matrixValues[2];
					float right = width + transX;
					// The same correction is made horizontally, using the right edge (translation
					// plus scaled width) and the left translation.
					if (transX < 0f && right < viewWidth) {
						currentImage.translateXAnimated(viewWidth - right, 200f);
					}
					if (transX > 0f && right > viewWidth) {
						currentImage.translateXAnimated(-transX, 200f);
					}
				}

			}
		}

		return super.onTouchEvent(event);
	}

}
