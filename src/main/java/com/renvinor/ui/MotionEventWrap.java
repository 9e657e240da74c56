package com.renvinor.ui;

import android.view.MotionEvent;

/**
 * Reads the coordinates of one pointer of a multi-touch event.
 */
public class MotionEventWrap {

	/**
	 * pointerIndex must be below event.getPointerCount().
	 */
	public static float getX(final MotionEvent event, final int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(final MotionEvent event, final int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
