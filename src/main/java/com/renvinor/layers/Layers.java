/*
 * Sorts each added layer into typed lists by its runtime class and guards the lists with one
 * ReentrantLock, which rendering code can also hold through setReadLock. Raster layers and
 * GeometryLayer instances share geometryOverlayLayers, and every VectorLayer also goes into
 * vectorLayers beside its own typed list. setBaseLayer removes the previous base and puts a raster
 * or geometry base at the front of its lists. Each add, remove or base change ends with a redraw
 * request to the current renderer.
 */
package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.geometry.VectorElement;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.NMLModelLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Layers object which handles all layers that can be added to the map view
 * 
 */
public class Layers {
	/**
	 * Base layer of the map. The layer that has the very lowest index in the map.
	 * All other layers are drawn over the base layer.
	 */
	private Layer baseLayer;			
	
	private final LinkedList<RasterLayer> rasterLayers = new LinkedList<RasterLayer>();
	private final List<VectorLayer<VectorElement>> vectorLayers = new LinkedList<VectorLayer<VectorElement>>();

	/**
	 * Holds both RasterLayer and GeometryLayer instances; only a base layer is inserted at the
	 * front, and all others are appended.
	 */
	private final LinkedList<Layer> geometryOverlayLayers = new LinkedList<Layer>();
	private final List<TextLayer> textLayers = new LinkedList<TextLayer>();
	private final List<MarkerLayer> markerLayers = new LinkedList<MarkerLayer>();
	private final List<Polygon3DLayer> polygon3DLayers = new LinkedList<Polygon3DLayer>();
	private final List<NMLModelLayer> modelLayers = new LinkedList<NMLModelLayer>();

	/**
	 * Reentrant, so a thread that already holds it through setReadLock(true) can call addLayer or
	 * removeLayer without blocking itself. The list getters return the live lists without locking.
	 */
	private ReentrantLock readLock = new ReentrantLock();
	
	private final Components components;

	public Layers(final Components components) {
		this.components = components;
	}
	
	/**
	 * Each true must be matched by a false on the same thread; unlocking a lock the thread does
	 * not hold throws IllegalMonitorStateException.
	 */
	public void setReadLock(boolean on){
		if(on){
			readLock.lock();
		}
		else{
			readLock.unlock();
		}
	}

	public Layer getBaseLayer(){return baseLayer;}
	
	public List<RasterLayer> getRasterLayers(){return rasterLayers;}
	
	public List<VectorLayer<VectorElement>> getVectorLayers(){return vectorLayers;}
	
	public List<Layer> getGeometryOverlayLayers(){return geometryOverlayLayers;}

	public List<TextLayer> getTextLayers(){return textLayers;}

	public List<MarkerLayer> getMarkerLayers(){return markerLayers;}
	
	public List<Polygon3DLayer> getPolygon3DLayers(){return polygon3DLayers;}
	
	/**
	 * Synchronized on this object, which is a different monitor from readLock.
	 */
	public synchronized List<NMLModelLayer> getModelLayers(){return modelLayers;}

	public void addLayer(Layer layer) {
		layer.setComponents(components);
		//Lock while modifying the layer lists
		readLock.lock();
		// A layer that is neither raster nor vector still receives components and triggers a
		// redraw, but it joins no list.
		if (layer instanceof RasterLayer) {
			geometryOverlayLayers.add(layer);	
			rasterLayers.add((RasterLayer) layer);

		} else if (layer instanceof VectorLayer<?>) {
			if (layer instanceof GeometryLayer) {
				geometryOverlayLayers.add(layer);
				
			} else if (layer instanceof TextLayer) {
				textLayers.add((TextLayer) layer);
				
			} else if (layer instanceof MarkerLayer) {
				markerLayers.add((MarkerLayer) layer);
				
			} else if (layer instanceof Polygon3DLayer) {
				polygon3DLayers.add((Polygon3DLayer) layer);
				
			} else if (layer instanceof NMLModelLayer){
				modelLayers.add((NMLModelLayer) layer);
			}
			// Every VectorLayer lands here, including one that matches none of the subtypes above;
			// the cast is unchecked.
			vectorLayers.add((VectorLayer<VectorElement>) layer);
		}
		readLock.unlock();
		
		//notify that something has changed:
		components.mapRenderers.getRenderer().requestRedraw();
	}

	/**
	 * Components are detached before locking; removing a layer that is not in a list leaves that
	 * list unchanged.
	 */
	public void removeLayer(Layer layer) {
		layer.setComponents(null);
		readLock.lock();

		if (layer instanceof RasterLayer) {
			geometryOverlayLayers.remove(layer);
			rasterLayers.remove(layer);

		} else if (layer instanceof VectorLayer<?>) {
			if (layer instanceof GeometryLayer) {
				geometryOverlayLayers.remove(layer);

			} else if (layer instanceof TextLayer) {
				textLayers.remove(layer);

			} else if (layer instanceof MarkerLayer) {
				markerLayers.remove(layer);
				
			} else if (layer instanceof Polygon3DLayer) {
				polygon3DLayers.remove(layer);
			} else if (layer instanceof NMLModelLayer){
				modelLayers.remove(layer);
			}
			
			vectorLayers.remove(layer);
		}
		readLock.unlock();

		//notify that something has changed:
		components.mapRenderers.getRenderer().requestRedraw();
	}

	public void setBaseLayer(Layer layer){ 
		if(layer==null)return;
		// Removing the old base takes and releases the lock and requests a redraw on its own,
		// before the new base is added.
		if(baseLayer != null)removeLayer(baseLayer);
		
		layer.setComponents(components);
		
		readLock.lock();
		if (layer instanceof RasterLayer) {
			geometryOverlayLayers.addFirst(layer);
			rasterLayers.addFirst((RasterLayer) layer);

		} else if (layer instanceof VectorLayer<?>) {
			if (layer instanceof GeometryLayer) {
				geometryOverlayLayers.addFirst(layer);

			} else if (layer instanceof TextLayer) {
				// Text, marker, 3D polygon and model bases are appended like ordinary layers, not
				// put first.
				textLayers.add((TextLayer) layer);

			} else if (layer instanceof MarkerLayer) {
				markerLayers.add((MarkerLayer) layer);
				
			} else if (layer instanceof Polygon3DLayer) {
				polygon3DLayers.add((Polygon3DLayer) layer);
			} else if (layer instanceof NMLModelLayer){
				modelLayers.add((NMLModelLayer) layer);
			}
			vectorLayers.add((VectorLayer<VectorElement>) layer);
		}
		baseLayer = layer;
		readLock.unlock();

		//notify that something has changed:
		components.mapRenderers.getRenderer().requestRedraw();
	}

	public void onStartMapping() {
		readLock.lock();
		for (VectorLayer<VectorElement> layer : vectorLayers) {
			layer.onStartMapping();
		}
		readLock.unlock();
	}
}
