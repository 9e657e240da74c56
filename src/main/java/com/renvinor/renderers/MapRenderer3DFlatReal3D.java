/*
 * Draws the map twice per frame, in the left and right halves of the viewport, with the camera
 * shifted sideways for each eye to give a stereo pair. onDrawFrame runs the usual updates, clears
 * once, and derives a sideways unit axis and an eye offset from the camera-to-focus vector and the
 * up vector. It then calls draw for the left side and then the right side. applyCamera rebuilds
 * each eye's look-at matrix after a camera change, and it uses matricesChangeCount so that both
 * passes of that frame see the change. Cull tasks are started only during the left pass.
 */
package com.renvinor.renderers;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MutableVector;
import com.renvinor.render.DefaultMapRenderer;
import com.renvinor.tasks.RasterCullTask;
import com.renvinor.tasks.VectorCullTask;
import com.renvinor.utils.Const;
import com.renvinor.utils.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stereoscopic renderer that draws the map twice, side by side, once for each eye.
 */
public class MapRenderer3DFlatReal3D extends DefaultMapRenderer {

    private static final float EYE_ANGLE = 1.6f;
    // EYE_ANGLE in radians
    private static final float EYE_ANGLE_SIN = (float) Math.sin(0.027925267815589905);
    private static final float EYE_ANGLE_COS = (float) Math.cos(0.027925267815589905);
    private static final float EYE_ANGLE_TAN = (float) Math.tan(0.027925267815589905);

    private static final int LEFT_SIDE = 0;
    private static final int RIGHT_SIDE = 1;
    
    /**
     * Per-eye modelview matrices; they persist across frames and are rebuilt only after a camera
     * change.
     */
    private final float[] leftModelviewMatrix = new float[16];
    private final float[] rightModelviewMatrix = new float[16];
    
    /**
     * Scratch vector reused each frame, first as the view direction, then as the sideways eye
     * axis.
     */
    final private MutableVector cameraOffset = new MutableVector();
    private volatile float eyeDistance;

    private volatile int matricesChangeCount;

    /**
     * Creates the renderer.
     * 
     * @param components
     *            - the {@link Components} instance to access all map components
     */
    public MapRenderer3DFlatReal3D(final Components components) {
        super(components);
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        startTime = System.currentTimeMillis();

        processPendingTasks(gl);
        updateTextures(gl);

        updateAnimations();
        updateCameraState();

        updateLayers(gl);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // View vector from the camera to the focus point on the ground plane (z = 0).
        cameraOffset.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y, -cameraPos.z);
        double length3d = cameraOffset.getLength3D();
        cameraOffset.setCoords(cameraOffset.x / length3d, cameraOffset.y / length3d, cameraOffset.z / length3d);
        // Each eye is offset by distance times the tangent of the eye angle, so the separation
        // grows with viewing distance; a distance of 1000 gives about 27.9 units per side.
        eyeDistance = (float) length3d * EYE_ANGLE_TAN;
        // The cross product of the view direction and upVector gives an axis perpendicular to
        // both, pointing sideways across the screen.
        cameraOffset.setCoords(
                cameraOffset.y * upVector.z - upVector.y * cameraOffset.z,
                cameraOffset.z * upVector.x - upVector.z * cameraOffset.x,
                cameraOffset.x * upVector.y - upVector.x * cameraOffset.y);
        // Renormalized because the view and up vectors need not be perpendicular, so the cross
        // product is not unit length.
        cameraOffset.normalize3D();

        if (matricesChanged) {
            matricesChanged = false;
            // Arms a two-step counter: the left pass moves it to 2 and the right pass resets it to
            // 0, so both eye matrices are rebuilt in the same frame.
            matricesChangeCount = 1;
        }

        draw(gl, LEFT_SIDE);
        draw(gl, RIGHT_SIDE);

        lastFrameTime = (int) (System.currentTimeMillis() - startTime);
    }

    public void draw(final GL10 gl, final int side) {
        applyCamera(gl, side);

        if (side == LEFT_SIDE) {
            // Cull tasks are queued only on the left pass, so each is submitted at most once per
            // frame; the calculating flags stop a new task from starting while one is still
            // running.
            if ((calculateRasterCull || tileTextureCreateCount > 0) && !calculatingRasterCull) {
                rendererTaskPool.execute(new RasterCullTask(firstCullCalculation, components, texBufs));
                tileTextureCreateCount = 0;
                calculatingRasterCull = true;
            }
            if (calculateVectorCull && !calculatingVectorCull) {
                rendererTaskPool.execute(new VectorCullTask(firstCullCalculation, components));
                calculatingVectorCull = true;
            }
        }
        // Cleared after the first side so later tasks are not marked as the first calculation.
        firstCullCalculation = false;

        final Color bgColor = options.getClearColor();
        gl.glClearColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a);

        drawBackground(gl);
        drawRasterLayers(gl);
        drawVectorLayers(gl);
        drawModels(gl);
        drawLabels(gl);
        drawMarkers(gl);
        drawOverlays(gl);

        Thread.yield();
    }

    private void applyCamera(final GL10 gl, int side) {
        if (matricesChangeCount > 0) {
            if (matricesChangeCount > 1) {
                matricesChangeCount = 0;
            } else {
                matricesChangeCount++;
            }
            // Camera position and focus point are read under the shared lock; rCameraPos keeps a
            // snapshot for the rest of the pass.
            generalLock.lock();

            if (side == LEFT_SIDE) {
                // The look-at uses a fixed +z up axis and aims at the ground focus point, so the
                // two eyes converge on the same point.
                Matrix.setLookAtM(leftModelviewMatrix,
                        cameraPos.x - cameraOffset.x * eyeDistance,
                        cameraPos.y - cameraOffset.y * eyeDistance,
                        cameraPos.z - cameraOffset.z * eyeDistance,
                        focusPoint.x,
                        focusPoint.y,
                        0.0,
                        0,
                        0,
                        1);
            } else {
                Matrix.setLookAtM(rightModelviewMatrix,
                        cameraPos.x + cameraOffset.x * eyeDistance,
                        cameraPos.y + cameraOffset.y * eyeDistance,
                        cameraPos.z + cameraOffset.z * eyeDistance,
                        focusPoint.x,
                        focusPoint.y,
                        0.0,
                        0,
                        0,
                        1);
            }

            rCameraPos.setCoords(cameraPos.x, cameraPos.y, cameraPos.z);
            generalLock.unlock();

            // The projection is rebuilt only when camera height changes, and near and far scale
            // with that height; the right pass normally sees the same z and skips this step.
            if (rCameraPos.z != lastCameraZ) {

                far = rCameraPos.z * options.getDrawDistance();
                near = rCameraPos.z * Const.HALF_FOV_COS_Y;
                skyScale = (float) (far * 2.0 / SQRT_3);
                backgroundScale = (float) (far * 2.0 / halfFovCosXY);
                lastCameraZ = rCameraPos.z;

                // Frustum bounds come from the vertical half field of view at the near plane, and
                // the horizontal bounds are scaled by aspect.
                final double top = Const.HALF_FOV_TAN_Y * near;
                final double bottom = -Const.HALF_FOV_TAN_Y * near;
                final double left = aspect * bottom;
                final double right = aspect * top;

                gl.glMatrixMode(GL10.GL_PROJECTION);
                Matrix.frustumReinitializeM(projectionMatrix, left, right, bottom, top, near, far);
                gl.glLoadMatrixf(projectionMatrix, 0);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
            }

            if (side == LEFT_SIDE) {
                // Called only on the left pass, so listeners are notified once per camera change.
                onCameraMatricesChanged();
            }
        }

        if (side == LEFT_SIDE) {
            // Each eye gets half the width: the left eye at x 0 and the right eye starting at
            // widthDiv2.
            gl.glViewport(0, 0, (int) widthDiv2, (int) height);
            gl.glLoadMatrixf(leftModelviewMatrix, 0);
        }
        else {
            gl.glViewport((int) widthDiv2, 0, (int) widthDiv2, (int) height);
            gl.glLoadMatrixf(rightModelviewMatrix, 0);
        }
    }

}
