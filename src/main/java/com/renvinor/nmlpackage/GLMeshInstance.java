/*
 * Pairs a shared mesh, found by the instance id, with materials built for this instance and keyed
 * by material id. draw looks up each submesh's material by that id.
 */
package com.renvinor.nmlpackage;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GLMeshInstance {
    private GLMesh mesh = null;
    private Map<String, GLMaterial> materials = new HashMap<String, GLMaterial>();

    public void create(final GL10 gl, final NMLPackage.MeshInstance meshInstance, final Map<String, GLMesh> meshes, final Map<String, GLTexture> textures) {
        // Null when the id is absent from the map, and draw then does nothing.
        mesh = meshes.get(meshInstance.getId());

        materials.clear();
        for (final NMLPackage.Material material : meshInstance.getMaterialsList()) {
            final GLMaterial glMaterial = new GLMaterial();
            glMaterial.create(gl, material, textures);
            materials.put(material.getId(), glMaterial);
        }
    }

    public void draw(final GL10 gl, final boolean bindMaterials) {
        if (mesh == null) {
            return;
        }

        for (final GLSubmesh submesh : mesh.getSubmeshList()) {
            final GLMaterial material = materials.get(submesh.getMaterialId());
            // Submeshes whose material id has no entry here are skipped, not drawn with a default.
            if (material != null) {
                // With bindMaterials false, the geometry is drawn with whatever color and texture
                // state is already set.
                if (bindMaterials) {
                    material.bind(gl);
                }
                submesh.draw(gl);
                if (bindMaterials) {
                    material.unbind(gl);
                }
            }
        }
    }
}
