package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;

/**
 * Base class for all layers
 */
public abstract class Layer {
	/**
	 * Common state for map layers; components is set by Layers when added and cleared on removal.
	 */
	protected final Projection projection;
	protected boolean visible = true;
	protected Components components;
	
	protected Layer(final Projection projection) {
		this.projection = projection;
	}
	
	/**
	 * Get the projection used by this layer.
	 * @return Projection of this layer.
	 */
	public Projection getProjection() {
		return projection;
	}
	
	/**
	 * Check if this layer is visible.
	 * @return True if the layer is visible, false otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Set visibility of this layer.
	 * @param visible True if layer should be visible, false otherwise.
	 */public void setVisible(boolean visible) {
		// Only the flag is stored here; no redraw is requested.
		this.visible = visible;
	}
	
	public void setComponents(Components components) {
		this.components = components;
	}
}
