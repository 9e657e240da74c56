package com.renvinor.rendering;

import com.renvinor.math.BoundingBox;

/**
 * Node of quadtree.
 * 
 */
public class TreeNode {
	/**
	 * Holds the tree level given to load, not the node's array position. -1 until load runs.
	 */
	private int level = -1;
	private BoundingBox boundingBox;
	/**
	 * The extent box is used for frustum tests and the bounding box for projected size and depth
	 * sorting.
	 */
	private BoundingBox extentBox;
	private ModelProtos.Primitive[] primitives;
	private int[] childIndices;

	/**
	 * Converts protobuf vector to float array.
	 * 
	 * @param src
	 *            Protobuf vector.
	 * @return Vector as array of floats.
	 */
	private float[] toVector(ModelProtos.Vector3 src) {
		return new float[] { src.getX(), src.getY(), src.getZ() };
	}

	/**
	 * Converts protobuf bounding box to BoundingBox class.
	 * 
	 * @param src
	 *            Protobuf bounding box.
	 * @return BoundingBox where used float arrays.
	 */
	private BoundingBox toBox(ModelProtos.Bounds src) {
		return new BoundingBox(toVector(src.getMin()), toVector(src.getMax()));
	}

	/**
	 * Load tree node from protobuf object.
	 * 
	 * @param src
	 *            Tree node protobuf object.
	 * @param level
	 *            Level of node in tree.
	 */
	public void load(ModelProtos.TreeNodeData src, int level) {
		this.level = level;
		this.boundingBox = toBox(src.getBounds());
		this.extentBox = toBox(src.getExtent());

		primitives = new ModelProtos.Primitive[src.getPrimitivesCount()];
		for (int i = 0; i < src.getPrimitivesCount(); i++) {
			primitives[i] = src.getPrimitives(i);
		}

		// Child entries are indices into the tree's node array.
		childIndices = new int[src.getChildrenCount()];
		for (int i = 0; i < src.getChildrenCount(); i++) {
			childIndices[i] = src.getChildren(i);
		}
	}

	/**
	 * Returns node level in tree.
	 * 
	 * @return Node level.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Returns node bounding box.
	 * 
	 * @return Node bounding box.
	 */
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Returns node extent box.
	 * 
	 * @return Node extent box.
	 */
	public BoundingBox getExtentBox() {
		return extentBox;
	}

	/**
	 * Returns node primitives.
	 * 
	 * @return Node primitives.
	 */
	public ModelProtos.Primitive[] getPrimitives() {
		return primitives;
	}

	/**
	 * Return if node is leaf.
	 * 
	 * @return True if node is leaf.
	 */
	public boolean isLeaf() {
		return childIndices == null || childIndices.length == 0;
	}

	/**
	 * Return number of child nodes.
	 * 
	 * @return Number of child nodes.
	 */
	public int getChildCount() {
		return childIndices != null ? childIndices.length : 0;
	}

	/**
	 * Return child node with given index or -1, if it is out of bounds.
	 * 
	 * @param index
	 *            Index of node to return.
	 * @return Index of child node, or -1.
	 */
	public int getChild(int index) {
		if (childIndices == null) {
			return -1;
		}
		if (index < 0 || index >= childIndices.length) {
			return -1;
		}
		return childIndices[index];
	}
}
