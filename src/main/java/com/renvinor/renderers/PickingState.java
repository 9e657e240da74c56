package com.renvinor.renderers;

import com.renvinor.math.Rgb565;
import com.renvinor.geometry.VectorElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Picking coding and decoding class.
 * 
 * <p/>
 * Each bound element is drawn with a color that encodes its index; the color
 * read back from the framebuffer resolves the picked element.
 */

public class PickingState {

    public interface Handler {
        void draw(GL10 gl);
        VectorElement resolve(byte[] pixel);
    }

    /**
     * Index equals the element's position in pickingList, so every bind must append exactly one
     * list entry.
     */
    private int pickingIndex = 1;

    private List<VectorElement> pickingList = new LinkedList<VectorElement>();
    private Map<Integer, Handler> pickingHandlers = new HashMap<Integer, Handler>();

    public void clear(GL10 gl) {
        // Cleared to white so pixels not covered by any element do not decode to a bound index.
        gl.glClearColor(1, 1, 1, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); // clear white

        // The index restarts at 0 after a clear, matching position 0 of the emptied list.
        pickingIndex = 0;
        pickingList.clear();
        pickingHandlers.clear();
    }

    public void bindElement(GL10 gl, VectorElement element) {
        float[] rgb = Rgb565.unpack(pickingIndex);
        gl.glColor4f(rgb[0], rgb[1], rgb[2], 1); // store current element index in picking color

        pickingList.add(element);
        pickingIndex++;
    }

    public void bindHandler(GL10 gl, Handler handler) {
        float[] rgb = Rgb565.unpack(pickingIndex);
        gl.glColor4f(rgb[0], rgb[1], rgb[2], 1); // store current element index in picking color

        // A null placeholder keeps list positions aligned with indices. The handler resolves the
        // real element.
        pickingList.add(null);
        pickingHandlers.put(pickingIndex, handler);
        pickingIndex++;
    }

    public VectorElement resolveElement(GL10 gl, int x, int y) {
        ByteBuffer buf = ByteBuffer.allocateDirect(4); // RGBA
        buf.order(ByteOrder.nativeOrder());

        // Read framebuffer pixel
        gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

        byte[] pixel = new byte[4];
        buf.get(pixel);
        int index = Rgb565.pack(pixel);

        // Use pixel as an index to resolve actual vector element
        if (index >= pickingList.size()) {
            return null;
        }

        // If handler is bound to given index, redraw buffer and read again,
        // using handler to resolve which element is picked
        Handler handler = pickingHandlers.get(index);
        if (handler != null) {
            // The clear resets all bindings. The local handler reference stays valid and does its
            // own resolving from the second read.
            clear(gl);
            handler.draw(gl);
            // The buffer is rewound so the second read overwrites the same four bytes.
            buf.position(0);
            gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
            buf.get(pixel);
            return handler.resolve(pixel);
        }

        return pickingList.get(index);
    }

}
