package com.renvinor.ui;

import com.renvinor.components.TextureInfo;

/**
 * Optional component that is displayed when selected.
 *
 */
public abstract class Label {

	/**
	 * Returns a new texture of the rendered label each time it is called.
	 */
	public abstract TextureInfo drawMarkerLabel();

}
