/*
 * Common state for vector elements: a label, user data, a zoom-indexed style set and the style
 * chosen from it. The envelope stays null until a subclass's calculateInternalPos sets it.
 */
package com.renvinor.geometry;

import com.renvinor.projections.Projection;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Base class for all vector geometry objects
 * 
 */
public abstract class VectorElement {
	public final Label label;
	public final Object userData;
	protected Envelope envelope;
	protected final StyleSet<?> styleSet;
	protected Style activeStyle;
	
	public VectorElement(final Label label, final StyleSet<?> styleSet, final Object userData) {
		super();
		this.label = label;
		this.styleSet = styleSet;
		this.userData = userData;
	}

	public Envelope getEnvelope() {
		return envelope;
	}
	
	//Returns label
	public Label getLabel(){
		return label;
	}
	
	//Calculates the internal position and envelope using the given projection
	public abstract void calculateInternalPos(Projection proj);
	
	/**
	 * Synchronized together with getActiveStyle, so a style set on one thread is seen by readers
	 * on another.
	 */
	public synchronized void setActiveStyle(final int zoom) {
		activeStyle = styleSet.getZoomStyle(zoom);
	}
		
	public synchronized Style getActiveStyle() {
		return activeStyle;
	}
}
