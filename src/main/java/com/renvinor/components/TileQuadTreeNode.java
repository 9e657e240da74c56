package com.renvinor.components;

import com.renvinor.utils.Const;

/**
 * Node of the tile quad tree.
 */
public class TileQuadTreeNode {
	/**
	 * Parent node type
	 */
	public final static int LEFT = -1;
	/**
	 * Parent node type for root
	 */
	public final static int CENTER = 0;
	/**
	 * Parent node type
	 */
	public final static int RIGHT = 1;
	/**
	 * top-left node index
	 */
	public final static int TOP_LEFT = 0;
	/**
	 * top-right node index
	 */
	public final static int TOP_RIGHT = 1;
	/**
	 * bottom-right node index
	 */
	public final static int BOTTOM_RIGHT = 2;
	/**
	 * bottom-left node index
	 */
	public final static int BOTTOM_LEFT = 3;

	/**
	 * Nodes parent. Null for root.
	 */
	public TileQuadTreeNode parent;
	/**
	 * What kind of a parent the node has. Either {@link #TOP_LEFT}, {@link #TOP_RIGHT},
	 * {@link #BOTTOM_RIGHT} or {@link #BOTTOM_LEFT}.
	 */
	public final int nodeType;
	/**
	 * Geometrical center of the tile x coordinate.
	 */
	public final float centerX;
	/**
	 * Geometrical center of the tile y coordinate.
	 */
	public final float centerY;
	/**
	 * Minimum x map coordinate of the tile.
	 */
	public final float minX;
	/**
	 * Maximum x map coordinate of the tile.
	 */
	public final float maxX;
	/**
	 * Minimum y map coordinate of the tile.
	 */
	public final float minY;
	/**
	 * Maximum y map coordinate of the tile.
	 */
	public final float maxY;
	/**
	 * Minimum z map coordinate of the tile.
	 */
	public final float minZ = 0;
	/**
	 * Maximum z map coordinate of the tile.
	 */
	public final float maxZ = 0;
	/**
	 * Horizontal / vertical size of the tile.
	 */
	public final float size;
	
	/**
	 * A half of the length of the diagonal of the tile. This should be roughly the maximum distance
	 * of the center point to corner points.
	 */
	public final float radius;
	/**
	 * X coordinate of the tile.
	 */
	public final int x;
	/**
	 * Y coordinate of the tile.
	 */
	public final int y;
	/**
	 * Zoom of the tile.
	 */
	public final int zoom;
	/**
	 * Unique tile identifier number.
	 */
	public final long id;
	/**
	 * Distance of the tile to the map. Used for ordering tiles by their importance.
	 */
	public float distance;
	/**
	 * Nodes child node.
	 */
	public TileQuadTreeNode topLeft;
	/**
	 * Nodes child node.
	 */
	public TileQuadTreeNode topRight;
	/**
	 * Nodes child node.
	 */
	public TileQuadTreeNode bottomRight;
	/**
	 * Nodes child node.
	 */
	public TileQuadTreeNode bottomLeft;

	/**
	 * Construct a new node
	 * 
	 * @param parent
	 *            Parent of the new node.
	 * @param nodeType
	 *            Position of the new node inside its parent.
	 */
	public TileQuadTreeNode(final TileQuadTreeNode parent, final int nodeType) {
		// Precondition: parent must be non-null; use the rootType constructor for zoom 0.
		this.parent = parent;
		this.nodeType = nodeType;
		this.zoom = parent.zoom + 1;
		// Each level halves size and radius, so zoom n tile size is root size / 2^n, e.g. 1000000
		// at zoom 0 gives 250000 at zoom 2.
		size = parent.size / 2.0f;
		radius = parent.radius / 2.0f;
		float halfsize = size / 2.0f;
		// set unique node identifier
		id = (parent.id << 2) + nodeType + 1;
		// Y grows downward in tile indices (top rows get the even y) while map minY/maxY grow
		// upward, so the top children take the upper half of the parent.
		switch (nodeType) {
		case TileQuadTreeNode.TOP_RIGHT:
			x = (parent.x << 1) + 1;
			y = parent.y << 1;
			minX = parent.centerX;
			maxX = parent.maxX;
			minY = parent.centerY;
			maxY = parent.maxY;
			centerX = minX + halfsize;
			centerY = minY + halfsize;
			break;
		// Any nodeType other than TOP_LEFT, TOP_RIGHT or BOTTOM_RIGHT is treated as bottom-left.
		default:
			// bottom left by default
			x = parent.x << 1;
			y = (parent.y << 1) + 1;
			minX = parent.minX;
			maxX = parent.centerX;
			minY = parent.minY;
			maxY = parent.centerY;
			centerX = minX + halfsize;
			centerY = minY + halfsize;
			break;
		case TileQuadTreeNode.BOTTOM_RIGHT:
			x = (parent.x << 1) + 1;
			y = (parent.y << 1) + 1;
			minX = parent.centerX;
			maxX = parent.maxX;
			minY = parent.minY;
			maxY = parent.centerY;
			centerX = minX + halfsize;
			centerY = minY + halfsize;
			break;
		case TileQuadTreeNode.TOP_LEFT:
			x = parent.x << 1;
			y = parent.y << 1;
			minX = parent.minX;
			maxX = parent.centerX;
			minY = parent.centerY;
			maxY = parent.maxY;
			centerX = minX + halfsize;
			centerY = minY + halfsize;
			break;
		}
	}

	/**
	 * Construct a root node at zoom level 0.
	 * 
	 * @param rootType
	 *            type of the root node: {@link #LEFT} or {@link #RIGHT}.
	 */
	public TileQuadTreeNode(final int rootType) {
		this.parent = null;
		// Root nodeType is -1, so its id is 0 and its first children get ids 1 to 4.
		this.nodeType = -1;
		this.x = 0;
		this.y = 0;
		this.zoom = 0;
		this.id = 0;
		// The root square spans EXTENT on each side, centered at EXTENT * rootType, so LEFT,
		// CENTER and RIGHT roots sit side by side without overlap.
		float EXTENT = Const.UNIT_SIZE * 2;
		this.centerX = EXTENT * rootType;
		this.centerY = 0;
		minX = centerX - EXTENT / 2;
		maxX = centerX + EXTENT / 2;
		minY = centerY - EXTENT / 2;
		maxY = centerY + EXTENT / 2;
		size = maxX - minX;
		// Half the diagonal of a square: size * sqrt(2) / 2, about 707107 for a size of 1000000.
		radius = (float) (Math.sqrt(2 * size * size) / 2);
	}

}
