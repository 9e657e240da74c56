/*
 * Renderer contract used by the map: camera queries and setters, touch and gesture entry points,
 * background bitmaps, vector selection, and callbacks from background cull tasks. As a
 * GLSurfaceView.Renderer it also receives the GL surface callbacks.
 */
package com.renvinor.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

public interface MapRenderer extends GLSurfaceView.Renderer {
	public void startKineticPanning();
	
	public void stopKineticPanning();
	
	public void startMapping();
	
    public void stopMapping();
	
    public MapPos screenToWorld(float x, float y, float z);
	
    public MapPos worldToScreen(float x, float y, float z);
    
	public void click(float x, float y);
	
	public void longClick(float x, float y);
	
	public MapPos getCameraPos();
	
	public MapPos getFocusPos();
	public MapPos getUpVector();
	
	public float[] getViewMatrix();
	public float[] getProjMatrix();
	
	/**
	 * FrustumCullTask divides camera height by this value to derive its deepest zoom level.
	 */
	public float getGroundResolution();
	public float getAspectRatio();
	public float getRotation();
	/**
	 * FrustumCullTask uses 90 minus this value as its view angle.
	 */
	public float getTilt();
	public float getZoom();
	
	public void setRotation(float rotation);
	public void rotate(float degrees);
	public void setTilt(float tilt);
	public void tilt(float degrees);
	public void setZoom(float zoom);
	public void zoom(float levels);
	
	public void setViewState(float cameraX, float cameraY, float cameraZ, float focusX, float focusY, boolean locked, boolean adjust, boolean forced);
	public void setFrustum(float cameraX, float cameraY, float cameraZ, float focusX, float focusY, float upX, float upY, float upZ, boolean dragging, boolean dpinch, boolean forced);
	
	public void setFocusPoint(float x, float y);
	
	public void setSkyBitmap(Bitmap bitmap);
	
	public void setBackgroundPlaneBitmap(Bitmap bitmap);
	
	public void setBackgroundImageBitmap(Bitmap bitmap);
	
	/**
	 * FrustumCullTask calls this with true before snapshotting camera values and with false right
	 * after.
	 */
	public void setCameraLocked(boolean locked);
	
	public void onStart();
	
	public boolean isAnimating();
	
	/**
	 * FrustumCullTask calls this after its camera snapshot, and calls onRasterCullFinished after
	 * handing tile lists to the layers.
	 */
	public void onRasterCullStarted();
	
	public void onRasterCullFinished();
	
	public void onVectorCullStarted();
	
	public void requestRedraw();
	
	public boolean onTouchEvent(MotionEvent e);
	
	public void onViewWrapped(boolean toPositiveX);
	
	public void selectVectorElement(VectorElement element);
	
	public void deselectVectorElement();
}
