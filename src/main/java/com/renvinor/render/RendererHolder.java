/*
 * Creates one DefaultMapRenderer at construction and returns that same instance on every
 * getRenderer call.
 */
package com.renvinor.render;

import com.renvinor.components.Components;

public class RendererHolder {
	private MapRenderer r;
	
	public RendererHolder(Components components){
		r = new DefaultMapRenderer(components);
	}
	
	public final MapRenderer getRenderer(){
		return r;
	}
}
