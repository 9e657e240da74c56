/*
 * Draws a bitmap as a textured quad in the bottom-left screen corner, independent of the map
 * camera. The texture is uploaded on the first draw, so draw must run with a current GL context.
 * Afterwards both matrix stacks and the depth mask are restored, while depth testing is left off
 * and texturing left on.
 */
package com.renvinor.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class LogoRenderer {
  private Bitmap logoBitmap;
  private FloatBuffer vertexBuffer;
  private FloatBuffer texCoordBuffer;
  /**
   * -1 marks a texture not yet uploaded.
   */
  private int textureId = -1;
  
  public LogoRenderer(Bitmap logo) {
    logoBitmap = logo;
    
    // Unit quad in triangle-strip order; the texture coordinates below put the bitmap's first row
    // at the top.
    float[] vertices = new float[] {
        -1, -1, 0,
        1, -1, 0,
        -1, 1, 0,
        1, 1, 0
    };
    ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
    byteBuf.order(ByteOrder.nativeOrder());
    vertexBuffer = byteBuf.asFloatBuffer();
    vertexBuffer.put(vertices);
    vertexBuffer.position(0);
    
    float[] texCoords = new float[] {
        0, 1,
        1, 1,
        0, 0,
        1, 0
    };
    byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
    byteBuf.order(ByteOrder.nativeOrder());
    texCoordBuffer = byteBuf.asFloatBuffer();
    texCoordBuffer.put(texCoords);
    texCoordBuffer.position(0);
  }
  
  public final void draw(GL10 gl, float x, float y, float resolution, float aspect) {
    if (textureId == -1) {
      int textures[] = new int[1];
      gl.glGenTextures(1, textures, 0);
      textureId = textures[0];
      
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, logoBitmap, 0);
    }
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    
    gl.glDisable(GL10.GL_DEPTH_TEST);
    gl.glDepthMask(false);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glPushMatrix();
    gl.glLoadIdentity();
    // Half extents of the logo quad in normalized device coordinates, placed in the bottom-left corner
    float logoScale = 0.3f / Math.max(logoBitmap.getWidth(), logoBitmap.getHeight());
    float w = logoScale * Math.min(1.0f / aspect, 1.0f) * logoBitmap.getWidth();
    float h = logoScale * Math.min(aspect, 1.0f) * logoBitmap.getHeight();
    gl.glTranslatef(-(1.0f - w), -(1.0f - h), 0);
    gl.glScalef(w, h, 1.0f);
    
    // An identity projection makes the modelview output the final device coordinates.
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glPushMatrix();
    gl.glLoadIdentity();

    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);    
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
    gl.glColor4f(1, 1, 1, 1);
    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glPopMatrix();
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glPopMatrix();
    gl.glDepthMask(true);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
  }
}
