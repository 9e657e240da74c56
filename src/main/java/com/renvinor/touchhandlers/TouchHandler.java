package com.renvinor.touchhandlers;

import android.view.MotionEvent;

/**
 * Handles the map's touch events and the gestures that the click thread recognizes.
 */
public interface TouchHandler {

	public boolean onTouchEvent(MotionEvent event);

	public void click(float x, float y);

	public void longClick(float x, float y);

	public void doubleClick(float x, float y);

	/**
	 * This takes no coordinates, unlike the single-pointer click callbacks above.
	 */
	public void dualClick();

	public void singlePointer(float x, float y);

	public void dualPointer(float x1, float y1, float x2, float y2);

	public void onStartMapping();

	public void onStopMapping();
}
