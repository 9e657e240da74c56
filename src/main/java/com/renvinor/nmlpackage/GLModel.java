/*
 * Owns a model's GL resources: its textures, meshes and nodes, each keyed or listed from the
 * source model. create builds them in that order because each node resolves meshes and material
 * textures through the maps filled before it. draw visits the nodes in source order, and
 * updateTexture refreshes one texture by id.
 */
package com.renvinor.nmlpackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GLModel {
    private float minBounds[] = new float[3];
    private float maxBounds[] = new float[3];

    private Map<String, GLMesh> meshes = new HashMap<String, GLMesh>();
    private Map<String, GLTexture> textures = new HashMap<String, GLTexture>();

    private List<GLNode> nodes = new ArrayList<GLNode>();

    public void create(final GL10 gl, final NMLPackage.Model model) {
        // Disposing first frees the textures from any earlier create and empties the maps, so no
        // old entries remain.
        dispose(gl);

        final NMLPackage.Vector3 min = model.getBounds().getMin();
        final NMLPackage.Vector3 max = model.getBounds().getMax();
        minBounds = new float[] { min.getX(), min.getY(), min.getZ() };
        maxBounds = new float[] { max.getX(), max.getY(), max.getZ() };

        for (final NMLPackage.Texture texture : model.getTexturesList()) {
            final GLTexture glTexture = new GLTexture();
            glTexture.create(gl, texture);
            // A later texture with the same id replaces the earlier one in the map.
            textures.put(texture.getId(), glTexture);
        }

        for (final NMLPackage.Mesh mesh : model.getMeshesList()) {
            final GLMesh glMesh = new GLMesh();
            glMesh.create(gl, mesh);
            meshes.put(mesh.getId(), glMesh);
        }

        for (final NMLPackage.Node node : model.getNodesList()) {
            final GLNode glNode = new GLNode();
            glNode.create(gl, node, meshes, textures);
            nodes.add(glNode);
        }
    }

    public void updateTexture(final GL10 gl, final String textureId, final List<NMLPackage.Texture> mipMaps) {
        final GLTexture glTexture = textures.get(textureId);
        // An unknown texture id is ignored.
        if (glTexture != null) {
            glTexture.update(gl, mipMaps);
        }
    }

    public float[] getMinBounds() {
        return minBounds.clone();
    }

    public float[] getMaxBounds() {
        return maxBounds.clone();
    }

    /**
     * Only textures get a dispose call; meshes and nodes are just dropped, and the bounds keep
     * their values.
     */
    public void dispose(final GL10 gl) {
        for (final GLTexture texture : textures.values()) {
            texture.dispose(gl);
        }
        meshes.clear();
        textures.clear();
        nodes.clear();
    }

    public void draw(final GL10 gl, final boolean bindMaterials) {
        for (final GLNode node : nodes) {
            node.draw(gl, bindMaterials);
        }
    }
}
