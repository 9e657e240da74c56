package com.renvinor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layers;
import com.renvinor.render.MapRenderer;
import com.renvinor.render.RendererHolder;

/**
 * MapView is the actual map component provided by library. It is derived from GLSurfaceView and - delegates rendering to MapRenderer class - receives Components object
 * which aggregates all non-rendering parts of map (caching, layers, options etc)
 */
public class MapView extends GLSurfaceView {
	/**
	 * Stays null until setComponents runs, so every other method except the constructors depends
	 * on that call having happened first.
	 */
	private Components components;
	private RendererHolder renderers;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Components getComponents() {
		return components;
	}

	public void setComponents(Components components) {
		this.components = components;

		// Kept so every later call reaches the renderer without going through components again.
		renderers = components.mapRenderers;

		setFocusable(true);
		// Asks for an RGB 565 surface with no alpha, a 24-bit depth buffer and no stencil.
		// GLSurfaceView needs the config chooser set before setRenderer.
		setEGLConfigChooser(5, 6, 5, 0, 24, 0);
		// GLSurfaceView allows setRenderer only once per view, so setComponents should be called
		// once.
		setRenderer(renderers.getRenderer());
	}

	/**
	 * Start map functionality and map updates.
	 */
	public void startMapping() {
		// The texture cache is emptied before the layers restart, so texture ids from an earlier
		// GL context are not reused.
		components.textureMemoryCache.clear();
		components.layers.onStartMapping();
		renderers.getRenderer().startMapping();
	}

	/**
	 * Stop map functionality: cancel pending raster tasks, pause map updates and close the persistent cache
	 */
	public void stopMapping() {
		components.rasterTaskPool.cancelAll();
		renderers.getRenderer().stopMapping();
		components.persistentCache.close();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderers.getRenderer().onTouchEvent(event);
	}

	public Layers getLayers() {
		return components.layers;
	}

	public Options getOptions() {
		return components.options;
	}

	public Constraints getConstraints() {
		return components.constraints;
	}

	/**
	 * Returns current position of camera in map coordinates
	 * 
	 * @return position of camera in map coordinates.
	 */
	public MapPos getCameraPos() {
		final MapRenderer renderer = renderers.getRenderer();
		// The camera is locked only while the position is read, then unlocked again.
		renderer.setCameraLocked(true);
		final MapPos mapPos = renderer.getCameraPos();
		renderer.setCameraLocked(false);
		// The renderer keeps positions in internal coordinates. The base layer's projection turns
		// them into map coordinates, so a base layer must be set.
		return components.layers.getBaseLayer().getProjection().fromInternal(mapPos.x, mapPos.y);
	}

	/**
	 * Returns center of map view in map coordinates
	 */
	public MapPos getFocusPoint() {
		final MapRenderer renderer = renderers.getRenderer();
		renderer.setCameraLocked(true);
		final MapPos focusPos = renderer.getFocusPos();
		renderer.setCameraLocked(false);
		return components.layers.getBaseLayer().getProjection().fromInternal(focusPos.x, focusPos.y);
	}

	/**
	 * Updates the focus position of the map. The position is given in base layer projection coordinates and converted to internal coordinates.
	 * 
	 * @param x
	 *            focus position X in map coordinates
	 * @param y
	 *            focus position Y in map coordinates
	 */
	public void setFocusPoint(float x, float y) {
		// Converts from base layer coordinates to the renderer's internal coordinates. A base
		// layer must be set.
		final ImmutableMapPos internalPos = components.layers.getBaseLayer().getProjection().toInternal(x, y);
		renderers.getRenderer().setFocusPoint(internalPos.x, internalPos.y);
	}

	public void setFocusPoint(ImmutableMapPos focusPos) {
		// Only x and y are passed on.
		setFocusPoint(focusPos.x, focusPos.y);
	}

	/**
	 * Returns the rotation of map view
	 */
	public float getRotation() {
		return renderers.getRenderer().getRotation();
	}

	/**
	 * Sets the rotation of map view
	 * 
	 */
	public void setRotation(float rotation) {
		renderers.getRenderer().setRotation(rotation);
	}

	/**
	 * Rotates the map view clockwise or counter-clockwise
	 * 
	 */
	public void rotate(float degrees) {
		renderers.getRenderer().rotate(degrees);
	}

	/**
	 * Returns the tilt of map view
	 */
	public float getTilt() {
		return renderers.getRenderer().getTilt();
	}

	/**
	 * Sets the tilt of map view
	 */
	public void setTilt(float tilt) {
		renderers.getRenderer().setTilt(tilt);
	}

	/**
	 * Tilts the map view
	 */
	public void tilt(float degrees) {
		renderers.getRenderer().tilt(degrees);
	}

	/**
	 * Returns the zoom of the map view
	 */
	public float getZoom() {
		return renderers.getRenderer().getZoom();
	}

	/**
	 * Sets the zoom of the map view
	 * 
	 */
	public void setZoom(float zoom) {
		renderers.getRenderer().setZoom(zoom);
	}

	/**
	 * Zooms the map in or out by given amount. Notice that the levels are not necessarily integers so it is possible to fractionally zoom in/out the map.
	 */
	public void zoom(float zoom) {
		renderers.getRenderer().zoom(zoom);
	}

	/**
	 * Zooms the map in by one
	 */
	public void zoomIn() {
		renderers.getRenderer().zoom(1);
	}

	/**
	 * Zooms the map out by one
	 */
	public void zoomOut() {
		renderers.getRenderer().zoom(-1);
	}

	public void selectVectorElement(VectorElement vectorElement) {
		renderers.getRenderer().selectVectorElement(vectorElement);
	}

	public void deselectVectorElement() {
		renderers.getRenderer().deselectVectorElement();
	}
}
