package com.renvinor.rendering;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Mesh made of submeshes.
 * 
 */
public class Mesh {

	// Model colors
	private float[] ambientColor = new float[3];
	/**
	 * Stored only; the shown code never reads these colors.
	 */
	private float[] diffuseColor = new float[3];

	// Submeshes
	SubMesh[] subMeshes;

	/**
	 * Load mesh from protobuf blob.
	 * 
	 * @param gl
	 *            GL10 graphics context.
	 * @param src
	 *            Protobuf object of mesh.
	 */
	public void load(GL10 gl, ModelProtos.MeshData src) {

		// Get colors
		ModelProtos.Vector3 ambientProto = src.getColors().getAmbient();
		ModelProtos.Vector3 diffuseProto = src.getColors().getDiffuse();

		ambientColor = new float[] { ambientProto.getX(), ambientProto.getY(), ambientProto.getZ() };
		diffuseColor = new float[] { diffuseProto.getX(), diffuseProto.getY(), diffuseProto.getZ() };

		// Create submeshes
		List<SubMesh> tmpSubMeshes = new ArrayList<SubMesh>();
		for (ModelProtos.SubMeshData curSubMesh : src.getSubMeshesList()) {
			SubMesh subMesh = new SubMesh();
			subMesh.load(gl, curSubMesh);
			tmpSubMeshes.add(subMesh);
		}

		// The submesh order follows the protobuf list, and ModelNode draws them in that order.
		this.subMeshes = tmpSubMeshes.toArray(new SubMesh[tmpSubMeshes.size()]);
	}

	/**
	 * Returns array of submeshes.
	 * 
	 * @return Array of submeshes.
	 */
	public SubMesh[] getSubMeshes() {
		return subMeshes;
	}

	/**
	 * Calculate size in bytes of cpu memory used by this mesh.
	 * 
	 * @return Memory size in bytes.
	 */
	public int getByteSize() {
		// Returns 0 before load has run.
		if (this.subMeshes == null) {
			return 0;
		}
		int byteSize = 0;
		for (SubMesh subMesh : this.subMeshes) {
			byteSize += subMesh.getByteSize();
		}
		return byteSize;
	}
}
