package com.dalmeria.studio.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal swipes on a view: a swipe to the left calls onSwipeLeft, one to the right
 * onSwipeRight. A swipe is a touch that moves at least the minimal distance (px) sideways, more
 * sideways than up or down, at the minimal speed (px per second) or faster. Other touches are not
 * consumed, so the view and its children still get their taps and scrolls.
 */
public class OnSwipeListener implements View.OnTouchListener {

	private final int mMinDistance;
	private final int mMinVelocity;
	private float mDownX, mDownY;
	private long mDownTime;

	public OnSwipeListener(int minDistance, int minVelocity) {
		mMinDistance = minDistance;
		mMinVelocity = minVelocity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mDownTime = event.getEventTime();
				break;

			case MotionEvent.ACTION_UP:
				float dx = event.getX() - mDownX;
				float dy = event.getY() - mDownY;
				long time = Math.max(1, event.getEventTime() - mDownTime);
				if (Math.abs(dx) >= mMinDistance && Math.abs(dx) > Math.abs(dy)
						&& Math.abs(dx) * 1000 / time >= mMinVelocity) {
					return dx < 0 ? onSwipeLeft() : onSwipeRight();
				}
				break;
		}
		return false;
	}

	public boolean onSwipeLeft() {
		return false;
	}

	public boolean onSwipeRight() {
		return false;
	}
}
