/*
 * Holds an NML level-of-detail tree placed at a source position, plus the models it references by
 * id. calculateInternalPos projects that position into internal coordinates, builds the world
 * transform and envelope, and passes projection and style changes on to every model in the map.
 * The getters for projected values are meaningful only after it has run.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.nml.NMLPackage;
import com.renvinor.projections.Projection;

import java.util.HashMap;
import java.util.Map;

public class NMLModelLODTree extends VectorElement {

	private MapPos sourcePos;
	private MapPos mapPos;
	private float[] worldTransform;
	private NMLPackage.LODTree baseLODTree;
	private Map<Long, NMLModel> modelMap = new HashMap<Long, NMLModel>();

	public NMLModelLODTree(MapPos mapPos, NMLPackage.LODTree lodtree, Map<Long, NMLModel> modelMap, Object userData) {
		super(null, null, userData);
		this.sourcePos = mapPos;
		this.baseLODTree = lodtree;
		this.modelMap = modelMap;
	}

	public MapPos getMapPos() {
		return mapPos;
	}

	public float[] getWorldTransform() {
		// Returns a copy, so callers cannot change the stored transform; this throws if called
		// before calculateInternalPos.
		return worldTransform.clone();
	}

	@Override
	public Envelope getEnvelope() {
		return envelope;
	}

	public NMLPackage.LODTree getBaseLODTree() {
		return baseLODTree;
	}
	
	/**
	 * Returns null when no map was supplied or the id is absent.
	 */
	public NMLModel getModel(long id) {
		if (modelMap == null) {
			return null;
		}
		return modelMap.get(id);
	}
	
	public Map<Long, NMLModel> getModelMap() {
		return modelMap;
	}
	
	@Override
	public void setActiveStyle(int zoom) {
		for (NMLModel model : modelMap.values()) {
			model.setActiveStyle(zoom);
		}
	}

	@Override
	public void calculateInternalPos(Projection projection) {
		// Overwrites any earlier result, so calling again with another projection recomputes
		// everything.
		mapPos = projection.toInternal(sourcePos.x, sourcePos.y);
		worldTransform = projection.internalTransformationMatrix(sourcePos.x, sourcePos.y, sourcePos.z);
		// Fallback used when the tree has no nodes.
		envelope = new Envelope(mapPos.x, mapPos.y); // point envelope
		if (baseLODTree.getNodesCount() > 0) {
			// use the bounds of the root node for the envelope
			NMLPackage.Bounds3 bounds = baseLODTree.getNodes(0).getBounds();
			float pointScale = projection.pointScale(sourcePos.x, sourcePos.y);

			// Root bounds are offsets from the source position and are scaled before projecting;
			// for example, x 10, min x -2 and scale 0.5 give 9.
			MapPos min = projection.toInternal(sourcePos.x + bounds.getMin().getX() * pointScale, sourcePos.y + bounds.getMin().getY() * pointScale);
			MapPos max = projection.toInternal(sourcePos.x + bounds.getMax().getX() * pointScale, sourcePos.y + bounds.getMax().getY() * pointScale);
			envelope = new Envelope(min.x, max.x, min.y, max.y);
		}
		
		for (NMLModel model : modelMap.values()) {
			model.calculateInternalPos(projection);
		}
	}
}
