/*
 * Draws a bitmap as a textured quad over an OpenGL ES 1.x scene. The constructor builds one fixed
 * quad spanning -1 to 1 and its texture coordinates. On its first call, draw uploads the bitmap to
 * a texture and reuses it afterwards. Each call then scales and places the quad with both matrices
 * set to identity, draws it, and restores both matrices.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class WatermarkRenderer {
	private Bitmap bitmap;
	
	/**
	 * A value of -1 means no texture exists yet.
	 */
	private int glTextureId = -1;
	
	/** This will be used to pass in the vertex buffer. */
	FloatBuffer vertexBuffer;
	/** This will be used to pass in the texture coordinate buffer. */
	FloatBuffer texCoordBuffer;
	
	public WatermarkRenderer(Bitmap bitmap) {
		this.bitmap = bitmap;
		
		final float vertices[] = { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 };
		// 32 / 8 is the bytes per float, so 12 floats take 48 bytes; native byte order lets GL
		// read the direct buffer as floats.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 32 / 8);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		// The top vertices get v = 0, so the bitmap's first row shows at the top.
		final float texCoords[] = { 0, 1, 1, 1, 0, 0, 1, 0 };
		byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 32 / 8);
		byteBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuffer.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
	}
	
	public void draw(GL10 gl, float xp, float yp, float scale, float aspect) {
		// Generate the OpenGL texture object
		if (glTextureId == -1) {
			final int NUM_TEXTURES = 1;
			int[] textureIds = new int[NUM_TEXTURES];
			gl.glGenTextures(NUM_TEXTURES, textureIds, 0);
						
			glTextureId = textureIds[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
			// Linear (bilinear) filtering for minification and magnification
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
				
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
				
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		
		// Place on the screen
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		

		// The longer bitmap side is scaled to scale, then the axis named by aspect shrinks.
		// Example: 200x100 bitmap, scale 0.5, aspect 2 gives size 0.0025, w 0.25, h 0.25.
		float size = scale / Math.max(bitmap.getWidth(), bitmap.getHeight());
		float w = size * Math.min(1 / aspect, 1) * bitmap.getWidth();
		float h = size * Math.min(aspect, 1) * bitmap.getHeight();
		
		// The quad's half-size is w by h, so xp = 1 puts its right edge at 1, -1 its left edge at
		// -1, and 0 centres it.
		gl.glTranslatef(xp*(1 - w), yp*(1 - h), 0);
		gl.glScalef(w, h, 1);
		

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		// An identity projection keeps the quad in normalized device coordinates.
		gl.glLoadIdentity();
				

		
		
		//Point to our buffers
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glColor4f(1, 1, 1, 1);
		
		// Draw 
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		// Both matrices are popped so the caller's transforms are back in place.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glDepthMask(true);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}
	
}
