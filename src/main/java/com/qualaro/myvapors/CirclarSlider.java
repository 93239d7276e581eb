/*
 * Draws a ring with a thumb placed by the progress value, and turns drags along the ring into new
 * progress values. onSizeChanged fixes the center and radius that both onDraw and onTouchEvent
 * use, so drawing and touch agree on the same circle. A drag must begin on the bar. Each change of
 * value calls onProgressChange, and lifting the finger calls onTouchUp.
 */
package com.qualaro.myvapors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round power slider of the home screen. The arc starts at the bottom of the ring and runs
 * clockwise, as myVaporsActivity.getBitmap draws it; progress is 0..100 along it.
 */
public class CirclarSlider extends View {

	public interface OnSeekChangeListener {
		void onProgressChange(CirclarSlider view, int newVal);
		void onTouchUp();
	}

	OnSeekChangeListener mListener;
	Drawable mRing, mThumb;
	int mBarWidth, mMarginTop;
	/**
	 * Meant to run 0..100, but setProgress stores whatever int it is given.
	 */
	int mProgress = 0;
	/**
	 * True from a down on the bar until the finger lifts; move events are ignored while it is
	 * false.
	 */
	boolean mTracking = false;
	float cx, cy, radius;

	public CirclarSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRing = context.getResources().getDrawable(R.drawable.circlar_slider);
		mThumb = context.getResources().getDrawable(R.drawable.circlar_slider_hi);
		mBarWidth = context.getResources().getDimensionPixelSize(R.dimen.circlar_seekbar_bar_width);
		mMarginTop = context.getResources().getDimensionPixelSize(R.dimen.circlar_seekbar_margin_top);
	}

	public void setSeekBarChangeListener(OnSeekChangeListener listener) {
		mListener = listener;
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The ring is the largest circle below the top margin; the thumb runs on the middle of
		// the bar.
		float d = Math.min(w, h - mMarginTop);
		cx = w / 2.0f;
		cy = mMarginTop + d / 2.0f;
		// Example: w 400, h 500, top margin 50 and bar width 40 give d 400, center (200, 250) and
		// a thumb radius of 180.
		radius = (d - mBarWidth) / 2.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r reaches the outer edge of the bar. In the example it is 180 + 20 = 200, so the ring
		// fills (0, 50)..(400, 450).
		int r = (int) (radius + mBarWidth / 2.0f);
		mRing.setBounds((int) cx - r, (int) cy - r, (int) cx + r, (int) cy + r);
		mRing.draw(canvas);

		// Same point as getBitmap: (cx - r·sin a, cy + r·cos a).
		double ang = mProgress * 2 * Math.PI / 100;
		// Progress 0 puts the thumb at the bottom and 25 at the left, because ang π/2 gives x = cx
		// − radius and y = cy. Progress 50 is at the top and 75 at the right.
		int x = (int) (cx - Math.sin(ang) * radius);
		int y = (int) (cy + Math.cos(ang) * radius);
		int tw = mThumb.getIntrinsicWidth() / 2, th = mThumb.getIntrinsicHeight() / 2;
		mThumb.setBounds(x - tw, y - th, x + tw, y + th);
		mThumb.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - cx;
		float dy = event.getY() - cy;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch on the bar starts a drag.
			double dist = Math.sqrt(dx * dx + dy * dy);
			// A touch is accepted up to one bar width either side of the thumb's circle, so the
			// band that starts a drag is twice as wide as the bar.
			mTracking = Math.abs(dist - radius) <= mBarWidth;
			if (!mTracking)
				return false;
		// ACTION_DOWN falls through into this case, so the touch that starts a drag already sets
		// the progress.
		case MotionEvent.ACTION_MOVE:
			if (mTracking) {
				// Angle from the bottom, clockwise on screen.
				double ang = Math.atan2(-dx, dy);
				if (ang < 0)
					ang += 2 * Math.PI;
				// A touch at the right (dx = radius, dy = 0) gives atan2(−radius, 0) = −π/2, which
				// is raised to 3π/2 and becomes 75. A touch just right of the bottom rounds up to
				// 100, the same spot as 0.
				int progress = (int) Math.round(ang * 100 / (2 * Math.PI));
				// The listener hears only real changes of value.
				if (progress != mProgress) {
					setProgress(progress);
					if (mListener != null)
						mListener.onProgressChange(this, progress);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTracking && mListener != null)
				mListener.onTouchUp();
			mTracking = false;
			break;
		}
		// Returning true after a down on the bar keeps the rest of the gesture coming to this
		// view. A down elsewhere returned false above and gets no further events of that gesture.
		return true;
	}
}
