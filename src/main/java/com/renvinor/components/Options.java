/*
 * Holds the map's display and interaction settings, mostly in volatile fields so that a change
 * made on one thread is seen by the threads that read it. Some setters only store a value, while
 * others forward straight to the caches or to the current renderer held by Components and keep
 * nothing here. The constructor fills in defaults, sets starting cache limits and derives the
 * preload field-of-view tangent. Boolean settings that the constructor does not touch start false.
 */
package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

public class Options {
    /**
     * Degrees; setPreloadFOV clamps into 120..160, so this default is used as is.
     */
    public static final float DEFAULT_PRELOAD_FOV = 130.0f;
    public static final int DEFAULT_BACKGROUND_PLANE_COLOR = -5066062;
    public static final int DEFAULT_CLEAR_COLOR = -1;
    public static final float DEFAULT_DRAW_DISTANCE = 8.0f;
    public static final float DEFAULT_SKY_OFFSET = 4.86f;
    public static final float DEFAULT_MARKER_CLICK_TOLERANCE = 1.0f;
    /**
     * Draw modes shared by the sky, background plane and background image settings.
     */
    public static final int DRAW_NOTHING = 0;
    public static final int DRAW_COLOR = 1;
    public static final int DRAW_BITMAP = 2;
    public static final int DEFAULT_TILE_SIZE = 256;
    private volatile float preloadFOV;
    /**
     * Kept in step with preloadFOV by setPreloadFOV and never set on its own.
     */
    private volatile float halfPreloadFOVTan;
    private volatile boolean preloading;
    private volatile int skyDrawMode;
    private volatile float skyOffset;
    private volatile int backgroundPlaneDrawMode;
    private volatile Color backgroundPlaneColor;
    private volatile int backgroundImageDrawMode;
    private volatile Color clearColor;
    private volatile float drawDistance;
    private volatile boolean tileFading;
    private volatile boolean seamlessHorizontalPan;
    private volatile boolean doubleClickZoomIn;
    private volatile boolean dualClickZoomOut;
    private volatile int tileSize;
    private MapListener mapListener;
    private volatile float markerClickTolerance;
    private volatile boolean kineticPanning;
    private final Components components;

    /**
     * The caches are field initializers of Components, so they already exist here; the limits set
     * below are starting values that the setters can replace. setPreloadFOV is called instead of
     * assigning preloadFOV directly so that halfPreloadFOVTan is derived too.
     */
    public Options(final Components components) {
        this.skyDrawMode = DRAW_NOTHING;
        this.skyOffset = DEFAULT_SKY_OFFSET;
        this.backgroundPlaneDrawMode = DRAW_NOTHING;
        this.backgroundPlaneColor = new Color(DEFAULT_BACKGROUND_PLANE_COLOR);
        this.backgroundImageDrawMode = DRAW_NOTHING;
        this.clearColor = new Color(DEFAULT_CLEAR_COLOR);
        this.tileSize = DEFAULT_TILE_SIZE;
        this.markerClickTolerance = DEFAULT_MARKER_CLICK_TOLERANCE;
        this.drawDistance = DEFAULT_DRAW_DISTANCE;
        this.components = components;
        setPreloadFOV(DEFAULT_PRELOAD_FOV);
        components.textureMemoryCache.setSizeLimit(15728640);
        components.compressedMemoryCache.setSizeLimit(5242880);
        components.persistentCache.setSizeLimit(52428800);
    }

    public boolean isPreloading() {
        return preloading;
    }

    public void setPreloading(final boolean preloading) {
        this.preloading = preloading;
    }

    public float getPreloadFOV() {
        return preloadFOV;
    }

    public float getHalfPreloadFOVTan() {
        return halfPreloadFOVTan;
    }

    /**
     * Clamps into 120..160 and stores the tangent of half the angle. The default 130 gives
     * tan(65°), about 2.1445, while 100 is raised to 120 and gives tan(60°), about 1.732.
     */
    public void setPreloadFOV(final float preloadFOV) {
        final float clampedPreloadFOV = Utils.toRange(preloadFOV, 120.0f, 160.0f);
        this.preloadFOV = clampedPreloadFOV;
        this.halfPreloadFOVTan = (float) Math.tan(clampedPreloadFOV * Const.DEG_TO_RAD / 2.0f);
    }

    public int getSkyDrawMode() {
        return skyDrawMode;
    }

    /**
     * DRAW_COLOR is turned into DRAW_NOTHING, so passing 1 stores 0. Other values, including
     * DRAW_BITMAP, are stored unchanged without any check.
     */
    public void setSkyDrawMode(int skyDrawMode) {
        if (skyDrawMode == DRAW_COLOR) {
            skyDrawMode = DRAW_NOTHING;
        }
        this.skyDrawMode = skyDrawMode;
    }

    /**
     * Goes to whichever renderer the holder returns at call time and is not stored here.
     * Components assigns mapRenderers after building Options, so this and the other bitmap setters
     * work only once construction has finished.
     */
    public void setSkyBitmap(final Bitmap skyBitmap) {
        this.components.mapRenderers.getRenderer().setSkyBitmap(skyBitmap);
    }

    public float getSkyOffset() {
        return skyOffset;
    }

    public void setSkyOffset(final float skyOffset) {
        this.skyOffset = skyOffset;
    }

    public int getBackgroundPlaneDrawMode() {
        return backgroundPlaneDrawMode;
    }

    public void setBackgroundPlaneDrawMode(final int backgroundPlaneDrawMode) {
        this.backgroundPlaneDrawMode = backgroundPlaneDrawMode;
    }

    public Color getBackgroundPlaneColor() {
        return backgroundPlaneColor;
    }

    public void setBackgroundPlaneColor(final int backgroundPlaneColor) {
        this.backgroundPlaneColor = new Color(backgroundPlaneColor);
    }

    public void setBackgroundPlaneBitmap(final Bitmap backgroundPlaneBitmap) {
        this.components.mapRenderers.getRenderer().setBackgroundPlaneBitmap(backgroundPlaneBitmap);
    }

    public int getBackgroundImageDrawMode() {
        return backgroundImageDrawMode;
    }

    public void setBackgroundImageDrawMode(final int backgroundImageDrawMode) {
        this.backgroundImageDrawMode = backgroundImageDrawMode;
    }

    public void setBackgroundImageBitmap(final Bitmap backgroundImageBitmap) {
        this.components.mapRenderers.getRenderer().setBackgroundImageBitmap(backgroundImageBitmap);
    }

    public Color getClearColor() {
        return clearColor;
    }

    public void setClearColor(final int clearColor) {
        this.clearColor = new Color(clearColor);
    }

    public float getDrawDistance() {
        return drawDistance;
    }

    /**
     * VisibleElementsCalculator multiplies this by the camera height, so a height of 2 with the
     * default 8 gives a view distance of 16.
     */
    public void setDrawDistance(final float drawDistance) {
        this.drawDistance = drawDistance;
    }

    public boolean isTileFading() {
        return tileFading;
    }

    public void setTileFading(final boolean tileFading) {
        this.tileFading = tileFading;
    }

    public boolean isSeamlessHorizontalPan() {
        return seamlessHorizontalPan;
    }

    public void setSeamlessHorizontalPan(final boolean seamlessHorizontalPan) {
        this.seamlessHorizontalPan = seamlessHorizontalPan;
    }

    public boolean isDoubleClickZoomIn() {
        return doubleClickZoomIn;
    }

    public void setDoubleClickZoomIn(final boolean doubleClickZoomIn) {
        this.doubleClickZoomIn = doubleClickZoomIn;
    }

    public boolean isDualClickZoomOut() {
        return dualClickZoomOut;
    }

    public void setDualClickZoomOut(final boolean dualClickZoomOut) {
        this.dualClickZoomOut = dualClickZoomOut;
    }

    public MapListener getMapListener() {
        return mapListener;
    }

    public void setMapListener(final MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public float getMarkerClickTolerance() {
        return markerClickTolerance;
    }

    public void setMarkerClickTolerance(final float markerClickTolerance) {
        this.markerClickTolerance = markerClickTolerance;
    }

    /**
     * The cache size setters pass the value through unchanged, with no clamping.
     */
    public void setTextureMemoryCacheSize(final int textureMemoryCacheSize) {
        this.components.textureMemoryCache.setSizeLimit(textureMemoryCacheSize);
    }

    public void setCompressedMemoryCacheSize(final int compressedMemoryCacheSize) {
        this.components.compressedMemoryCache.setSizeLimit(compressedMemoryCacheSize);
    }

    public void setPersistentCacheSize(final int persistentCacheSize) {
        this.components.persistentCache.setSizeLimit(persistentCacheSize);
    }

    /**
     * Each call opens the persistent cache at the given path.
     */
    public void setPersistentCachePath(final String persistentCachePath) {
        this.components.persistentCache.open(persistentCachePath);
    }

    public boolean isKineticPanning() {
        return kineticPanning;
    }

    public void setKineticPanning(final boolean kineticPanning) {
        this.kineticPanning = kineticPanning;
    }

    public int getTileSize() {
        return tileSize;
    }

    /**
     * Stored without any check; the default is 256.
     */
    public void setTileSize(final int tileSize) {
        this.tileSize = tileSize;
    }
}
