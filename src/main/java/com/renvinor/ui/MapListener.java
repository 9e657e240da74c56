/*
 * Base class for map event callbacks. Move and click events come in through the final Internal
 * methods, which pack each event into a Message and post it to a Handler. The matching abstract
 * callback then runs on the thread that owns that Handler's looper. The what code selects the
 * callback, arg1 carries the long click flag as 1 or 0, and obj carries the position or element.
 * The surface and frame callbacks are not routed through the handler.
 */
package com.renvinor.ui;

import android.os.Handler;
import android.os.Message;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

public abstract class MapListener {
    /**
     * A Handler built without a looper binds to the thread that constructs the listener, so that
     * thread must have a Looper, and it receives every move and click callback.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                onMapMoved();
                break;
            case 1:
                MapPos mapPos = (MapPos) msg.obj;
                // The click position travels wrapped in a MapPos because a Message carries only
                // one object.
                onMapClicked(mapPos.x, mapPos.y, msg.arg1 != 0);
                break;
            case 2:
                onVectorElementClicked((VectorElement) msg.obj, msg.arg1 != 0);
                break;
            case 3:
                onLabelClicked((VectorElement) msg.obj, msg.arg1 != 0);
                break;
            default:
                break;
            }
        }
    };

    public abstract void onSurfaceChanged(GL10 gl, int width, int height);

    public abstract void onDrawFrameBefore3D(GL10 gl, float deltaSeconds);

    public abstract void onDrawFrameAfter3D(GL10 gl, float deltaSeconds);

    public abstract void onMapMoved();

    public abstract void onMapClicked(float internalX, float internalY, boolean longClick);

    public abstract void onVectorElementClicked(VectorElement vectorElement, boolean longClick);

    public abstract void onLabelClicked(VectorElement vectorElement, boolean longClick);

    /**
     * By default the label is shown on a normal click and not on a long click.
     */
    public boolean showLabelOnVectorElementClick(VectorElement vectorElement, boolean longClick) {
        return !longClick;
    }

    /**
     * Each Internal call builds a new Message and returns at once; the callback runs later, when
     * the handler's thread processes it.
     */
    public final void onMapMovedInternal() {
        Message msg = new Message();
        msg.what = 0;
        messageHandler.sendMessage(msg);
    }

    public final void onMapClickedInternal(float internalX, float internalY, boolean longClick) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = new MapPos(internalX, internalY);
        msg.arg1 = longClick ? 1 : 0;
        messageHandler.sendMessage(msg);
    }

    public final void onVectorElementClickedInternal(VectorElement vectorElement, boolean longClick) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = vectorElement;
        msg.arg1 = longClick ? 1 : 0;
        messageHandler.sendMessage(msg);
    }

    public final void onLabelClickedInternal(VectorElement vectorElement, boolean longClick) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = vectorElement;
        msg.arg1 = longClick ? 1 : 0;
        messageHandler.sendMessage(msg);
    }
}
