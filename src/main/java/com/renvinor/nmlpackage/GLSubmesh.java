/*
 * Converts a submesh into a GL10 primitive type, vertex counts per primitive run, a material id
 * and direct float buffers for positions, normals and UVs. draw enables a client array for each
 * buffer present, issues one glDrawArrays per count at a running offset, and then disables those
 * arrays again.
 */
package com.renvinor.nmlpackage;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLSubmesh {
    private int primitiveType = -1;
    private int vertexCounts[];
    private String materialId;

    private FloatBuffer positions;
    private FloatBuffer normals;
    private FloatBuffer uvs;

    /**
     * Reads the bytes as little-endian floats and copies them into a direct buffer in native
     * order; e.g. 24 bytes become 6 floats, which are two xyz positions.
     */
    private static FloatBuffer toFloatBuffer(final ByteString value) {
        if (value == null) {
            return null;
        }
        final ByteBuffer bb = value.asReadOnlyByteBuffer();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bb2 = ByteBuffer.allocateDirect(value.size());
        bb2.order(ByteOrder.nativeOrder());
        FloatBuffer result = bb2.asFloatBuffer();
        result.put(bb.asFloatBuffer());
        // Rewinds after put, which left the position at the end; the GL pointer calls read from
        // the current position.
        result.position(0);
        return result;
    }

    public void create(final GL10 gl, final NMLPackage.Submesh submesh) {
        // Primitive type
        primitiveType = -1;
        switch (submesh.getType()) {
        case POINTS:
            primitiveType = GL10.GL_POINTS;
            break;

        case LINES:
            primitiveType = GL10.GL_LINES;
            break;

        case LINE_STRIPS:
            primitiveType = GL10.GL_LINE_STRIP;
            break;

        case TRIANGLES:
            primitiveType = GL10.GL_TRIANGLES;
            break;

        case TRIANGLE_STRIPS:
            primitiveType = GL10.GL_TRIANGLE_STRIP;
            break;

        case TRIANGLE_FANS:
            primitiveType = GL10.GL_TRIANGLE_FAN;
            break;
        
        default:
            // An unknown type throws after primitiveType was reset to -1; the other fields keep
            // their previous values.
            throw new RuntimeException("Unsupported submesh type");
        
        }
        // Runs are consecutive: counts [4, 3] with TRIANGLE_STRIPS draw vertices 0-3 as one strip
        // and vertices 4-6 as a second.
        vertexCounts = new int[submesh.getVertexCountsCount()];
        for (int i = 0; i < submesh.getVertexCountsCount(); i++) {
            vertexCounts[i] = submesh.getVertexCounts(i);
        }

        // Material
        materialId = submesh.getMaterialId();

        // Position, normals, UVs
        positions = toFloatBuffer(submesh.getPositions());
        normals = toFloatBuffer(submesh.getNormals());
        uvs = toFloatBuffer(submesh.getUvs());
    }

    public void draw(final GL10 gl) {
        // Null until create has filled it.
        if (vertexCounts == null) {
            return;
        }

        // Attribute arrays
        if (positions != null) {
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // Positions are tightly packed triples and UVs are packed pairs, since a stride of 0
            // means no gap between elements.
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
        }
        if (normals != null) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
        }
        if (uvs != null) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvs);
        }

        // Draw
        int offset = 0;
        for (final int count : vertexCounts) {
            gl.glDrawArrays(primitiveType, offset, count);
            offset += count;
        }

        // Restore client state
        if (uvs != null) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        if (normals != null) {
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }
        if (positions != null) {
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
    }

    public String getMaterialId() {
        return materialId;
    }
}
