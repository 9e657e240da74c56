package com.renvinor.geometry;

import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base class of the flat geometry elements: points, lines and polygons.
 */
public abstract class Geometry extends VectorElement {

	/**
	 * Label, style set and user data all go to VectorElement.
	 */
	public Geometry(final Label label, final StyleSet<?> styleSet, final Object userData) {
		super(label, styleSet, userData);
	}
}
