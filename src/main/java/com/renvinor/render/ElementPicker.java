/*
 * Picks elements by color: clearPicking resets, drawElement sets a color encoding the element's
 * list position and records it, and getElementAt decodes one read-back pixel to that position. The
 * calls go in that order within one frame.
 */
package com.renvinor.render;

import com.renvinor.geometry.VectorElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class ElementPicker {
  private int nextColorIndex = 1;
  private List<VectorElement> elements = new LinkedList<VectorElement>();
  
  final void clearPicking(GL10 gl) {
    gl.glClearColor(1, 1, 1, 1);
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    nextColorIndex = 0;
    elements.clear();
  }
  
  final void drawElement(GL10 gl, VectorElement element) {
    // Index 33 splits 5-6-5 into blue 1, green 1 and red 0, which widen to 8, 4 and 0.
    int b = (int)((nextColorIndex & 0x1F) * (255.0f / 0x1F));
    int g = (int)(((nextColorIndex >> 5) & 0x3F) * (255.0f / 0x3F));
    int r = (int)(((nextColorIndex >> 11) & 0x1F) * (255.0f / 0x1F));
    gl.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, 1);
    nextColorIndex++;
    elements.add(element);
  }
  
  final VectorElement getElementAt(GL10 gl, int x, int y) {
    ByteBuffer rgb = ByteBuffer.allocateDirect(4); 
    rgb.order(ByteOrder.nativeOrder());
    gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgb);
    
    byte pixel[] = new byte[4];
    rgb.get(pixel);
    
    int colorIndex = 0;
    // Keeping the top bits undoes the widening: 8>>3 and 4>>2 give back 33. The white background
    // decodes past the end of the list, so the result is null.
    colorIndex |= (pixel[0] & 0xFF) >> 3;
    colorIndex <<= 6;
    colorIndex |= (pixel[1] & 0xFF) >> 2;
    colorIndex <<= 5;
    colorIndex |= (pixel[2] & 0xFF) >> 3;
    if (colorIndex >= elements.size()) {
      return null;
    }
    return elements.get(colorIndex);
  }
}
