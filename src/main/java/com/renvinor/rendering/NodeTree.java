package com.renvinor.rendering;

/**
 * Quadtree of model nodes.
 * 
 */
public class NodeTree {

	private TreeNode[] nodes;

	/**
	 * Builds node at given index and its child nodes recursively.
	 * 
	 * @param src
	 *            Tree protobuf object.
	 */
	private void buildNode(ModelProtos.Tree src, int curIndex, int curLevel) {
		// -1 is TreeNode's marker for a missing child and ends the recursion.
		if (curIndex == -1) {
			return;
		}

		// Create node
		TreeNode curNode = new TreeNode();
		// Passes the depth, which TreeNode stores as its level, so getLevel returns the depth and
		// not this array position.
		curNode.load(src.getNodes(curIndex), curLevel);

		// Create child nodes
		for (int i = 0; i < curNode.getChildCount(); i++) {
			buildNode(src, curNode.getChild(i), curLevel + 1);
		}

		// The node is stored at its protobuf position, so child indices in the tree refer directly
		// to this array.
		this.nodes[curIndex] = curNode;
	}

	/**
	 * Build tree from list of tree node protobuf objects.
	 * 
	 * @param src
	 *            Tree protobuf object.
	 */
	public void build(ModelProtos.Tree src) {
		// Allocate list of nodes
		this.nodes = new TreeNode[src.getNodesCount()];

		// Build tree
		if (src.getNodesCount() > 0) {
			// Node 0 is the root; nodes not reachable from it stay null.
			buildNode(src, 0, 0);
		}
	}

	/**
	 * Return tree node for given index.
	 * 
	 * @param index
	 *            Tree node index.
	 * @return Tree node instance.
	 */
	public TreeNode getNode(int index) {
		if (this.nodes == null) {
			return null;
		}
		if (index < 0 || index >= this.nodes.length) {
			return null;
		}
		return this.nodes[index];
	}
}
