package com.renvinor.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

/**
 * Renderer contract for the map view; the surface-callback methods from GLSurfaceView.Renderer run
 * on the GL thread.
 */
public interface MapRenderer extends GLSurfaceView.Renderer {
	public void saveState();
	
	public void restoreState();
	
	public void reset();
	
    public void release();
	
    /**
     * Converts a screen point at depth z into a world position using the current view and
     * projection.
     */
    public MapPos screenToWorld(float x, float y, float z);
	
    public MapPos screenToMap(float x, float y, float z);
    
	public void moveBy(float dx, float dy);
	
	public void setScreenCenter(float x, float y);
	
	public MapPos getMapPos();
	
	public MapPos getFocusPos();
	public MapPos getTargetPos();
	
	public float[] getViewMatrix();
	public float[] getProjMatrix();
	
	public float getRotation();
	public float getTilt();
	public float getZoomLevel();
	public float getFovY();
	public float getScale();
	
	public void setRotation(float rotation);
	public void setTilt(float tilt);
	public void setZoom(float zoomLevel);
	public void setFovY(float fovY);
	public void setScale(float scale);
	public void setDistance(float distance);
	
	/**
	 * Sets every camera parameter in one call so that the view is updated once rather than after
	 * each field.
	 */
	public void setViewState(float rotation, float tilt, float zoomLevel, float fovY, float scale, boolean locked, boolean adjust, boolean forced);
	/**
	 * The four screen-space points are given as separate x and y floats rather than as an array.
	 */
	public void setFrustum(float points0x, float points0y, float points1x, float points1y, float points2x, float points2y, float points3x, float points3y, boolean dragging, boolean dpinch, boolean forced);
	
	public void setViewport(float width, float height);
	
	public void setLogo(Bitmap logo);
	
	public void setBackground(Bitmap background);
	
	public void setOverlay(Bitmap overlay);
	
	public void setInteractive(boolean interactive);
	
	public void onStart();
	
	public boolean isAnimating();
	
	public void startAnimation();
	
	public void stopAnimation();
	
	public void invalidate();
	
	public void requestRedraw();
	
	/**
	 * Returns whether the touch event was consumed.
	 */
	public boolean onTouchEvent(MotionEvent e);
	
	public void setLocked(boolean locked);
	
	public void onElementPicked(VectorElement picked);
	
	/**
	 * Called when the GL context is lost, so GL resources held by the renderer must be rebuilt.
	 */
	public void onSurfaceLost();
}
