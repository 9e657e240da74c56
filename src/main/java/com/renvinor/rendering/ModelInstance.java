package com.renvinor.rendering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL render for model protobuf object.
 * 
 */
public class ModelInstance {

	// Model colors
	private float[] ambientColor = new float[3];
	private float[] diffuseColor = new float[3];

	// Model parts
	private Map<String, Mesh> meshes = new HashMap<String, Mesh>();
	private Map<String, Texture> textures = new HashMap<String, Texture>();
	ModelNode[] nodes;

	/**
	 * Release memory used by model instance (including GL memory).
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 */
	public void release(GL10 gl) {
		// Only textures own GL memory here; meshes and nodes are just dropped.
		for (Texture texture : textures.values()) {
			texture.release(gl);
		}
		meshes.clear();
		textures.clear();
		nodes = null;
	}

	/**
	 * Replaces GL texture with given texture.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param name
	 *            Name of texture to replace.
	 * @param texture
	 *            Texture to use as replacement.
	 */
	public void replaceTexture(GL10 gl, String name, Texture texture) {
		if (this.nodes == null) {
			return;
		}
		for (ModelNode curNode : this.nodes) {
			curNode.replaceTexture(name, texture);
		}
	}

	/**
	 * Draw model nodes.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param drawMode
	 *            Draw mode to use.
	 */
	public void draw(GL10 gl, ModelNode.DrawMode drawMode) {
		if (this.nodes == null) {
			return;
		}
		for (ModelNode curNode : this.nodes) {
			curNode.draw(gl, drawMode);
		}
	}

	/**
	 * Loads model instance from protobuf blob.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param src
	 *            Protobuf object of model instance.
	 */
	public void load(GL10 gl, ModelProtos.ModelData src) {

		// Releases any previous contents so a reload does not leak GL textures.
		release(gl);

		// Get colors
		ModelProtos.Vector3 ambientProto = src.getColors().getAmbient();
		ModelProtos.Vector3 diffuseProto = src.getColors().getDiffuse();
		ambientColor = new float[] { ambientProto.getX(), ambientProto.getY(), ambientProto.getZ() };
		diffuseColor = new float[] { diffuseProto.getX(), diffuseProto.getY(), diffuseProto.getZ() };

		// Create textures
		for (ModelProtos.TextureData curTexture : src.getTexturesList()) {
			Texture texture = new Texture();
			texture.load(gl, curTexture);
			textures.put(curTexture.getName(), texture);
		}

		// Create meshes
		for (ModelProtos.MeshData curMesh : src.getMeshesList()) {
			Mesh mesh = new Mesh();
			mesh.load(gl, curMesh);
			meshes.put(curMesh.getName(), mesh);
		}

		// Create nodes with reference on meshes and textures.
		List<ModelNode> tmpNodes = new ArrayList<ModelNode>();
		for (ModelProtos.NodeData curNode : src.getNodesList()) {
			ModelNode node = new ModelNode();
			node.load(gl, curNode, meshes, textures);
			tmpNodes.add(node);
		}

		this.nodes = tmpNodes.toArray(new ModelNode[tmpNodes.size()]);
	}

	/**
	 * Calculate size in bytes of cpu memory used by this model.
	 * 
	 * @return Memory size in bytes.
	 */
	public int getByteSize() {

		int byteSize = 0;
		for (Mesh mesh : this.meshes.values()) {
			byteSize += mesh.getByteSize();
		}

		return byteSize;
	}
}
