package com.renvinor.render;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.renvinor.components.Bounds;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.components.TexCoordsQuadTreeNode;
import com.renvinor.components.TextureInfo;
import com.renvinor.components.TileDrawData;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.layers.Layers;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.Style;
import com.renvinor.style.TextStyle;
import com.renvinor.tasks.RasterCullTask;
import com.renvinor.tasks.VectorCullTask;
import com.renvinor.touchhandlers.MapTouchHandler;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Utils;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.NMLModelLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map renderer: holds the camera (camera position, focus point on the ground and a horizontal
 * up vector, guarded by generalLock), starts the raster and vector cull tasks when the camera or
 * the content changes, and draws background, raster tiles, vector elements, models, texts,
 * markers and the selected element's label with fixed-function GL10 calls. Not every
 * MapRenderer method does what its name says; each one's comment here tells what it does.
 */
public class DefaultMapRenderer implements MapRenderer {
	protected static final double SQRT_3 = Math.sqrt(3);
	/** Fade-in time of a new tile in milliseconds. */
	private static final float TILE_FADE_TIME = 400;
	/** Billboard texture sizes (as Text makes them) per screen pixel. */
	private static final float BILLBOARD_UNITS_PER_PIXEL = 0.006f * Const.UNIT_SIZE;
	/** Kinetic panning: speed decay time in ms, and the start window after the last move. */
	private static final float KINETIC_DECAY_TIME = 300;
	private static final long KINETIC_START_WINDOW = 100;

	protected final Components components;
	protected final Options options;
	protected final ThreadPoolExecutor rendererTaskPool;
	/** Texture coordinates of whole tiles and of their sub-squares, for ancestor tiles. */
	protected final TexCoordsQuadTreeNode texBufs = new TexCoordsQuadTreeNode(Const.NR_OF_TEX_COORD_LEVELS);
	private final MapTouchHandler touchHandler;
	private final ElementPicker picker = new ElementPicker();

	/** Guards the camera state; setCameraLocked holds it while a caller reads several values. */
	protected final ReentrantLock generalLock = new ReentrantLock();
	/** Camera position, focus point (z 0) and up vector (horizontal unit vector, screen up). */
	protected final MutableVector cameraPos = new MutableVector();
	protected final MutableVector focusPoint = new MutableVector();
	protected final MutableVector upVector = new MutableVector();
	/** Ground resolution: the camera distance at zoom 0; it follows the viewport height. */
	private double groundResolution;
	/** Set by every camera change under generalLock; updateCameraState hands it to the GL thread. */
	private boolean cameraChanged = true;

	/** GL thread copies: camera position, view matrix, and their change flag. */
	protected final MutableVector rCameraPos = new MutableVector();
	private final float[] modelviewMatrix = new float[16];
	protected boolean matricesChanged;
	/** World size of a screen pixel at the focus distance, and of a billboard texture unit. */
	private float pixelSize;
	private float billboardScale;

	/** Projection state, rebuilt when the camera height changes. */
	protected double near, far;
	protected double aspect = 1;
	protected double halfFovCosXY = Const.HALF_FOV_COS_Y;
	protected float skyScale, backgroundScale;
	protected double lastCameraZ = -1;
	protected final float[] projectionMatrix = new float[16];
	/**
	 * All three stay at these values until onSurfaceChanged, so divisions by width and height
	 * remain finite.
	 */
	protected float width = 1, height = 1, widthDiv2 = 0.5f;

	/** Frame timing: start of this frame, its length, and the time since the previous one. */
	protected long startTime;
	protected int lastFrameTime;
	private long lastStartTime;
	private float frameDelta;

	/** Cull flags: needed / queued or running; the first cull runs without the tasks' delay. */
	protected volatile boolean firstCullCalculation = true;
	protected volatile boolean calculateRasterCull = true;
	protected volatile boolean calculatingRasterCull;
	protected volatile boolean calculateVectorCull = true;
	protected volatile boolean calculatingVectorCull;
	/** Set by onVectorCullStarted: the running vector cull has read the camera. */
	private volatile boolean vectorCullStarted;
	/** Tile textures uploaded since the last raster cull started. */
	protected int tileTextureCreateCount;
	/** Between startMapping and stopMapping. */
	private volatile boolean mapping;

	/** X shift of the drawn tiles after the view wrapped, until a cull of the new view ends. */
	private volatile float wrapOffset;
	private volatile float cullWrapOffset;

	/** Kinetic panning: running flag, focus speed in units per ms, time of the last pan move. */
	private volatile boolean kinetic;
	private double kineticX, kineticY;
	private long lastPanTime;

	/** Sky, background plane and background image bitmaps, and their textures (GL thread). */
	private volatile Bitmap skyBitmap, backgroundBitmap, overlayBitmap;
	private volatile boolean bitmapsChanged;
	private int skyTex, backgroundTex, overlayTex;

	/** Selected element; its label texture and last screen rectangle (left, top, right, bottom). */
	private volatile VectorElement selectedElement;
	private volatile boolean selectionChanged;
	private TextureInfo labelInfo;
	private int labelTex;
	private float[] labelRect;

	/** Taps waiting for the GL thread: x, y, and 1 for a long press. */
	private final List<float[]> pendingClicks = new LinkedList<float[]>();

	/** Layer lists copied once a frame, and the GL resources of the vector passes. */
	private List<RasterLayer> rasterLayers = new ArrayList<RasterLayer>();
	private List<Layer> geometryLayers = new ArrayList<Layer>();
	private List<TextLayer> textLayers = new ArrayList<TextLayer>();
	private List<MarkerLayer> markerLayers = new ArrayList<MarkerLayer>();
	private List<Polygon3DLayer> polygon3DLayers = new ArrayList<Polygon3DLayer>();
	private final Map<NMLModelLayer, NMLModelLayerRenderer> modelRenderers = new HashMap<NMLModelLayer, NMLModelLayerRenderer>();
	private final Map<TextureInfo, Integer> styleTextures = new IdentityHashMap<TextureInfo, Integer>();
	private final Map<Text, TextureInfo> textInfos = new HashMap<Text, TextureInfo>();
	private final Map<Text, Integer> textTextures = new HashMap<Text, Integer>();
	/** Time each drawn tile was first drawn, for fading. */
	private Map<Long, Long> tileFadeStarts = new HashMap<Long, Long>();

	/** Unit quad (-0.5..0.5) in triangle strip order, whole-bitmap texture coordinates, scratch quad. */
	private final FloatBuffer quadBuf = floatBuffer(new float[] { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0 });
	private final FloatBuffer fullTexBuf = floatBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });
	private final FloatBuffer scratchBuf = floatBuffer(new float[12]);
	private final FloatBuffer scratchTexBuf = floatBuffer(new float[8]);

	public DefaultMapRenderer(final Components components) {
		this.components = components;
		this.options = components.options;
		this.rendererTaskPool = components.rendererTaskPool;
		// The perspective term, clip w = -eye z, is set once here; getProjMatrix sets the same
		// entry on its own matrix.
		projectionMatrix[11] = -1;
		// At this distance the view's half height at the focus is UNIT_SIZE, so the internal
		// square's full height fills the view.
		groundResolution = Const.UNIT_SIZE / Const.HALF_FOV_TAN_Y;
		upVector.setCoords(0, 1, 0);
		// The camera starts straight above the origin: tilt 90, rotation 0.
		cameraPos.setCoords(0, 0, groundResolution);
		touchHandler = new MapTouchHandler(this, components);
	}

	private static FloatBuffer floatBuffer(final float[] values) {
		// GL10 pointer calls take direct buffers in native byte order; position 0 makes GL read
		// from the first value.
		final ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		final FloatBuffer fb = bb.asFloatBuffer();
		fb.put(values);
		fb.position(0);
		return fb;
	}

	// ---- GL callbacks ----

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		texBufs.calculateTBOs(gl);
		// Textures of an earlier GL context are gone
		components.textureMemoryCache.clear();
		styleTextures.clear();
		textInfos.clear();
		textTextures.clear();
		modelRenderers.clear();
		// 0 means no texture; the flags below make the next frames rebuild these from the kept
		// bitmaps and selection.
		skyTex = backgroundTex = overlayTex = labelTex = 0;
		bitmapsChanged = true;
		selectionChanged = true;
		// Tiles need new textures in this context.
		calculateRasterCull = true;
		// -1 matches no positive camera height, so the projection is rebuilt once
		// onSurfaceChanged, which follows, marks the camera changed.
		lastCameraZ = -1;
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		gl.glViewport(0, 0, width, height);
		this.width = width;
		this.height = height;
		this.widthDiv2 = width / 2.0f;
		aspect = (double) width / height;
		// Cosine of the angle between the view axis and a frustum corner
		halfFovCosXY = Math.cos(Math.atan(Const.HALF_FOV_TAN_Y * Math.sqrt(1 + aspect * aspect)));
		// The camera fields are shared with the UI thread.
		generalLock.lock();
		// A tile of getTileSize() pixels covers the world at zoom 0; the zoom level is kept
		final double resolution = Const.UNIT_SIZE * height / (Const.HALF_FOV_TAN_Y * options.getTileSize());
		// Example: height 800 and tile size 256 give 3.125 times the constructor's value.
		final double s = resolution / groundResolution;
		// Scaling the camera's offset from the focus by s keeps tilt, rotation and
		// log2(groundResolution / distance), so the zoom is unchanged.
		cameraPos.setCoords(focusPoint.x + (cameraPos.x - focusPoint.x) * s, focusPoint.y + (cameraPos.y - focusPoint.y) * s, cameraPos.z * s);
		groundResolution = resolution;
		cameraChanged = true;
		generalLock.unlock();
		// The aspect changed, so the projection is rebuilt even at the same height.
		lastCameraZ = -1;
		final MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onSurfaceChanged(gl, width, height);
		}
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		startTime = System.currentTimeMillis();

		// Runs before glClear, so the picking draws made here are cleared before the visible
		// frame.
		processPendingTasks(gl);
		updateTextures(gl);
		updateAnimations();
		// The camera is updated before layers and culls, so this frame draws and culls the newest
		// camera.
		updateCameraState();
		updateLayers(gl);

		// applyCamera sets the cull flags when the camera moved, so it must come before the cull
		// start below.
		applyCamera(gl);
		if (mapping) {
			// A cull starts when the camera or content changed or tiles were uploaded, and only if
			// none is queued or running.
			if ((calculateRasterCull || tileTextureCreateCount > 0) && !calculatingRasterCull) {
				// Marked before the start: a quick task clears the mark when it ends
				calculatingRasterCull = true;
				rendererTaskPool.execute(new RasterCullTask(firstCullCalculation, components, texBufs));
				// The count restarts: uploads from now on call for the next cull.
				tileTextureCreateCount = 0;
			}
			if (calculateVectorCull && !calculatingVectorCull) {
				calculatingVectorCull = true;
				rendererTaskPool.execute(new VectorCullTask(firstCullCalculation, components));
			}
			// Only the first tasks after onStart run without the delay.
			firstCullCalculation = false;
		}

		final Color bgColor = options.getClearColor();
		gl.glClearColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Back to front: later passes draw over earlier ones, as most of them run without the
		// depth test.
		drawBackground(gl);
		drawRasterLayers(gl);
		drawVectorLayers(gl);
		drawModels(gl);
		drawLabels(gl);
		drawMarkers(gl);
		drawOverlays(gl);

		// Milliseconds spent in this frame.
		lastFrameTime = (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Rebuilds the projection when the camera height changed and loads the view matrix.
	 */
	private void applyCamera(final GL10 gl) {
		if (matricesChanged) {
			matricesChanged = false;
			// The projection depends only on camera height and aspect, so it is rebuilt only when
			// one of them changed; a lastCameraZ of -1 forces a rebuild.
			if (rCameraPos.z != lastCameraZ) {
				// Example: camera height 1000 and draw distance 30 give far 30000.
				far = rCameraPos.z * options.getDrawDistance();
				near = rCameraPos.z * Const.HALF_FOV_COS_Y;
				skyScale = (float) (far * 2.0 / SQRT_3);
				// A corner ray reaches the far plane at far / halfFovCosXY from the camera; the
				// plane is twice that wide, so it covers all visible ground.
				backgroundScale = (float) (far * 2.0 / halfFovCosXY);
				lastCameraZ = rCameraPos.z;
				final double top = Const.HALF_FOV_TAN_Y * near;
				gl.glMatrixMode(GL10.GL_PROJECTION);
				Matrix.frustumReinitializeM(projectionMatrix, -aspect * top, aspect * top, -top, top, near, far);
				gl.glLoadMatrixf(projectionMatrix, 0);
				// Every pass leaves GL_MODELVIEW current, which the load below relies on.
				gl.glMatrixMode(GL10.GL_MODELVIEW);
			}
			onCameraMatricesChanged();
		}
		// Loaded every frame as the start matrix of all passes.
		gl.glLoadMatrixf(modelviewMatrix, 0);
	}

	// ---- frame steps ----

	/**
	 * GL-thread work queued by other threads: new sky/background bitmaps, label of a new
	 * selection, and taps to pick.
	 */
	protected void processPendingTasks(final GL10 gl) {
		if (bitmapsChanged) {
			// Cleared before the bitmaps are read, so a bitmap set in the meantime raises the flag
			// again and is uploaded next frame.
			bitmapsChanged = false;
			skyTex = replaceTexture(gl, skyTex, skyBitmap);
			overlayTex = replaceTexture(gl, overlayTex, overlayBitmap);
			backgroundTex = replaceTexture(gl, backgroundTex, backgroundBitmap);
			if (backgroundTex != 0) {
				// These act on the texture bound to GL_TEXTURE_2D, so the background must stay the
				// last texture built above.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			}
		}
		if (selectionChanged) {
			// Cleared first, for the same reason as bitmapsChanged.
			selectionChanged = false;
			final VectorElement selected = selectedElement;
			labelInfo = selected != null && selected.label != null ? selected.label.drawMarkerLabel() : null;
			labelTex = replaceTexture(gl, labelTex, labelInfo != null ? labelInfo.bitmap : null);
			// The old rectangle belongs to the old label; taps miss it until drawOverlays sets a
			// new one.
			labelRect = null;
		}
		while (true) {
			final float[] click;
			synchronized (pendingClicks) {
				if (pendingClicks.isEmpty()) {
					break;
				}
				// Each tap is taken under the lock and picked outside it, so click() does not wait
				// on picking.
				click = pendingClicks.remove(0);
			}
			pick(gl, click[0], click[1], click[2] != 0);
		}
	}

	private int replaceTexture(final GL10 gl, final int oldTex, final Bitmap bitmap) {
		if (oldTex != 0) {
			// The old texture is deleted even when no new bitmap comes; 0 then means none, and the
			// draws check for 0.
			gl.glDeleteTextures(1, new int[] { oldTex }, 0);
		}
		return bitmap != null ? Utils.buildMipmaps(gl, bitmap) : 0;
	}

	/**
	 * Uploads a pending tile texture; new textures make the next raster cull start.
	 */
	protected void updateTextures(final GL10 gl) {
		tileTextureCreateCount += components.textureMemoryCache.uploadPending(gl);
	}

	/**
	 * Frame time, and kinetic panning: the focus keeps moving with a decaying speed.
	 */
	protected void updateAnimations() {
		// The first frame has no predecessor, so its delta is 0.
		final long delta = lastStartTime == 0 ? 0 : startTime - lastStartTime;
		lastStartTime = startTime;
		// frameDelta is in seconds, for the listener.
		frameDelta = delta / 1000.0f;
		if (!kinetic) {
			return;
		}
		generalLock.lock();
		final Bounds bounds = components.constraints.getMapBoundsInternal();
		double fx = focusPoint.x + kineticX * delta;
		// Seamless panning over bounds of the whole world width wraps past the edge, as a pan does
		if (!options.isSeamlessHorizontalPan() || bounds.left != -Const.UNIT_SIZE || bounds.right != Const.UNIT_SIZE) {
			fx = Utils.toRange((float) fx, bounds.left, bounds.right);
		} else if (Math.abs(fx) > Const.UNIT_SIZE) {
			onViewWrapped(fx < 0);
			// Example: fx = UNIT_SIZE + 10 becomes -UNIT_SIZE + 10.
			fx -= Math.signum(fx) * 2 * Const.UNIT_SIZE;
		}
		final double fy = Utils.toRange((float) (focusPoint.y + kineticY * delta), bounds.bottom, bounds.top);
		// The camera moves with the focus, keeping tilt, rotation and zoom.
		cameraPos.setCoords(cameraPos.x + fx - focusPoint.x, cameraPos.y + fy - focusPoint.y, cameraPos.z);
		focusPoint.setCoords(fx, fy, 0);
		// Example: a 16 ms frame keeps exp(-16 / 300), about 0.948, of the speed.
		final double decay = Math.exp(-delta / KINETIC_DECAY_TIME);
		kineticX *= decay;
		kineticY *= decay;
		// Stops once the focus moves less than a pixel a second
		if (Math.sqrt(kineticX * kineticX + kineticY * kineticY) * 1000 < pixelSize) {
			kinetic = false;
		}
		cameraChanged = true;
		generalLock.unlock();
	}

	/**
	 * Takes a changed camera over to the GL thread: view matrix, camera copy and billboard scale.
	 */
	protected void updateCameraState() {
		generalLock.lock();
		if (cameraChanged) {
			cameraChanged = false;
			Matrix.setLookAtM(modelviewMatrix, cameraPos.x, cameraPos.y, cameraPos.z, focusPoint.x, focusPoint.y, 0,
					upVector.x, upVector.y, upVector.z);
			rCameraPos.setCoords(cameraPos.x, cameraPos.y, cameraPos.z);
			// The world height of the view at the focus, divided by its pixels. Example: distance
			// D and height 800 give D * tanY / 400 per pixel.
			pixelSize = (float) (distance() * 2 * Const.HALF_FOV_TAN_Y / height);
			// A texture width of BILLBOARD_UNITS_PER_PIXEL then draws one screen pixel wide at the
			// focus distance, at any zoom.
			billboardScale = pixelSize / BILLBOARD_UNITS_PER_PIXEL;
			matricesChanged = true;
		}
		generalLock.unlock();
	}

	/**
	 * Copies the layer lists for this frame, drops textures of texts no longer visible and
	 * synchronizes the model renderers with their layers.
	 */
	protected void updateLayers(final GL10 gl) {
		final Layers layers = components.layers;
		// Lists are copied under the read lock, so the passes below draw without holding it while
		// other threads change layers.
		layers.setReadLock(true);
		rasterLayers = new ArrayList<RasterLayer>(layers.getRasterLayers());
		geometryLayers = new ArrayList<Layer>(layers.getGeometryOverlayLayers());
		textLayers = new ArrayList<TextLayer>(layers.getTextLayers());
		markerLayers = new ArrayList<MarkerLayer>(layers.getMarkerLayers());
		polygon3DLayers = new ArrayList<Polygon3DLayer>(layers.getPolygon3DLayers());
		final List<NMLModelLayer> modelLayers = new ArrayList<NMLModelLayer>(layers.getModelLayers());
		layers.setReadLock(false);

		// GL textures are deleted here on the GL thread; texts no longer visible give theirs up.
		for (final TextLayer layer : textLayers) {
			final List<Text> old = layer.getOldVisibleElements();
			if (old != null) {
				for (final Text text : old) {
					deleteTextTexture(gl, text);
				}
			}
		}

		// Iterates over a copy, as entries are removed inside the loop.
		for (final NMLModelLayer layer : new ArrayList<NMLModelLayer>(modelRenderers.keySet())) {
			if (!modelLayers.contains(layer)) {
				modelRenderers.remove(layer).clearModels(gl);
			}
		}
		for (final NMLModelLayer layer : modelLayers) {
			NMLModelLayerRenderer renderer = modelRenderers.get(layer);
			if (renderer == null) {
				renderer = new NMLModelLayerRenderer(layer);
				modelRenderers.put(layer, renderer);
			}
			renderer.syncModels(gl);
		}
	}

	private void deleteTextTexture(final GL10 gl, final Text text) {
		// Both entries go, so drawLabels builds the texture again if the text shows again.
		final Integer tex = textTextures.remove(text);
		textInfos.remove(text);
		if (tex != null) {
			gl.glDeleteTextures(1, new int[] { tex }, 0);
		}
	}

	/**
	 * The camera moved: cull again and tell the listener.
	 */
	protected void onCameraMatricesChanged() {
		calculateRasterCull = true;
		calculateVectorCull = true;
		final MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onMapMovedInternal();
		}
	}

	// ---- draw passes ----

	/**
	 * Background image (screen-filling), sky bitmap above the horizon and the background plane
	 * under the tiles, each as Options' draw modes say; none of them writes depth.
	 */
	protected void drawBackground(final GL10 gl) {
		final MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onDrawFrameBefore3D(gl, frameDelta);
		}
		// None of this writes depth, so it cannot hide the passes that follow.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		gl.glDisable(GL10.GL_CULL_FACE);
		// White leaves the textures untinted.
		gl.glColor4f(1, 1, 1, 1);

		if (options.getBackgroundImageDrawMode() == Options.DRAW_BITMAP && overlayTex != 0) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// Identity matrices with the unit quad scaled by 2 span -1..1, the whole viewport.
			gl.glScalef(2, 2, 1);
			drawTexturedQuad(gl, overlayTex, quadBuf, fullTexBuf);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		if (options.getSkyDrawMode() == Options.DRAW_BITMAP && skyTex != 0) {
			// A vertical quad ahead of the camera, its centre skyOffset camera heights high
			final double d = far * 0.9;
			final double cx = rCameraPos.x + upVector.x * d;
			final double cy = rCameraPos.y + upVector.y * d;
			// (upVector.y, -upVector.x) is screen right on the ground; the quad is 2 * skyScale
			// wide and skyScale high.
			final double rx = upVector.y * skyScale;
			final double ry = -upVector.x * skyScale;
			final float zc = (float) (rCameraPos.z * options.getSkyOffset());
			final float bottom = zc - skyScale / 2;
			final float top = zc + skyScale / 2;
			setScratchQuad((float) (cx - rx), (float) (cy - ry), bottom, (float) (cx + rx), (float) (cy + ry), bottom,
					(float) (cx - rx), (float) (cy - ry), top, (float) (cx + rx), (float) (cy + ry), top);
			drawTexturedQuad(gl, skyTex, scratchBuf, fullTexBuf);
		}

		final int planeMode = options.getBackgroundPlaneDrawMode();
		if (planeMode == Options.DRAW_COLOR || (planeMode == Options.DRAW_BITMAP && backgroundTex != 0)) {
			final float half = backgroundScale / 2;
			// The plane follows the camera, so it always covers the view.
			final float x0 = (float) rCameraPos.x - half, x1 = (float) rCameraPos.x + half;
			final float y0 = (float) rCameraPos.y - half, y1 = (float) rCameraPos.y + half;
			setScratchQuad(x0, y0, 0, x1, y0, 0, x0, y1, 0, x1, y1, 0);
			if (planeMode == Options.DRAW_COLOR) {
				final Color c = options.getBackgroundPlaneColor();
				gl.glColor4f(c.r, c.g, c.b, c.a);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, scratchBuf);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glColor4f(1, 1, 1, 1);
			} else {
				// The bitmap repeats every tile size of screen pixels, fixed to the map
				final double period = options.getTileSize() * pixelSize;
				// The fractional start keeps the pattern fixed to the map while the plane moves.
				// Example: period 100 and x0 = 250 give s0 = 0.5.
				final float s0 = (float) (x0 / period - Math.floor(x0 / period));
				// t runs against y, so the top edge y1 starts it; n is the repeat count across the
				// plane.
				final float t0 = (float) (-y1 / period - Math.floor(-y1 / period));
				final float n = (float) (2 * half / period);
				scratchTexBuf.put(new float[] { s0, t0 + n, s0 + n, t0 + n, s0, t0, s0 + n, t0 });
				scratchTexBuf.position(0);
				drawTexturedQuad(gl, backgroundTex, scratchBuf, scratchTexBuf);
			}
		}
		// Restores the state the other passes start from.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	private void setScratchQuad(final float... coords) {
		scratchBuf.put(coords);
		scratchBuf.position(0);
	}

	private void drawTexturedQuad(final GL10 gl, final int tex, final FloatBuffer vertices, final FloatBuffer texCoords) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Leaves texturing and the texture coordinate array off; the vertex array stays on, as
		// enabled in onSurfaceCreated.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Each visible raster layer's tiles, in layer order, as quads on the ground textured from the
	 * texture cache; new tiles fade in when Options.isTileFading().
	 */
	protected void drawRasterLayers(final GL10 gl) {
		// Tiles lie flat at z 0; without the depth test each layer draws over the ones before it.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuf);
		final boolean fading = options.isTileFading();
		final Map<Long, Long> fadeStarts = new HashMap<Long, Long>();
		final float offset = wrapOffset;
		for (final RasterLayer layer : rasterLayers) {
			final List<TileDrawData> tiles = layer.getNewVisibleTiles();
			if (!layer.isVisible() || tiles == null) {
				continue;
			}
			for (final TileDrawData tile : tiles) {
				final int tex = components.textureMemoryCache.getTextureId(tile.fullTileId);
				// 0 means the texture is not uploaded yet, so the tile is skipped this frame.
				if (tex == 0) {
					continue;
				}
				float alpha = 1;
				if (fading) {
					Long start = tileFadeStarts.get(tile.fullTileId);
					if (start == null) {
						start = startTime;
					}
					fadeStarts.put(tile.fullTileId, start);
					// Example: 200 ms after its first frame a tile has alpha 0.5.
					alpha = Math.min(1, (startTime - start) / TILE_FADE_TIME);
				}
				gl.glColor4f(1, 1, 1, alpha);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tile.texBuf);
				gl.glPushMatrix();
				// The wrap offset shifts tiles culled before the view wrapped; scaling the unit
				// quad by tile.size makes tile.size the side length.
				gl.glTranslatef(tile.centerX + offset, tile.centerY, 0);
				gl.glScalef(tile.size, tile.size, 1);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glPopMatrix();
			}
		}
		// Only tiles drawn this frame keep their start time; a tile missing for one frame fades in
		// again.
		tileFadeStarts = fadeStarts;
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Points, lines and polygons of the geometry layers, flat on the ground.
	 */
	protected void drawVectorLayers(final GL10 gl) {
		drawGeometry(gl, false);
	}

	private void drawGeometry(final GL10 gl, final boolean picking) {
		// Without the depth test, elements draw in list order; face culling is off so quads of
		// either winding show.
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		for (final Layer layer : geometryLayers) {
			if (!(layer instanceof GeometryLayer) || !layer.isVisible()) {
				continue;
			}
			final List<?> elements = ((GeometryLayer) layer).getVisibleElements();
			if (elements == null) {
				continue;
			}
			for (final Object element : elements) {
				final VectorElement e = (VectorElement) element;
				final Style style = e.getActiveStyle();
				// Points and lines need a texture; elements without one are skipped.
				if (style == null || e instanceof Point && ((PointStyle) style).textureInfo == null
						|| e instanceof Line && ((LineStyle) style).textureInfo == null) {
					continue;
				}
				setColor(gl, e, style, picking);
				if (e instanceof Polygon) {
					final FloatBuffer vertices = ((Polygon) e).getVertBuf();
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
					// The buffer holds x, y and z for each vertex of whole triangles, so capacity
					// / 3 is the vertex count.
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices.capacity() / 3);
					final LineStyle lineStyle = ((PolygonStyle) style).lineStyle;
					if (lineStyle != null && lineStyle.textureInfo != null) {
						// While picking, the picking colour set above is kept for edges and
						// points.
						if (!picking) {
							gl.glColor4f(lineStyle.color.r, lineStyle.color.g, lineStyle.color.b, lineStyle.color.a);
						}
						drawEdges(gl, ((Polygon) e).getEdgeInfo(), lineStyle, picking);
					}
				} else if (e instanceof Line) {
					drawEdges(gl, ((Line) e).getEdgeInfo(), (LineStyle) style, picking);
				} else if (e instanceof Point) {
					final ImmutableMapPos pos = ((Point) e).getMapPos();
					drawBillboard(gl, pos.x, pos.y, 0, ((PointStyle) style).textureInfo, null, 1, picking);
				}
			}
		}
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_CULL_FACE);
	}

	private void setColor(final GL10 gl, final VectorElement e, final Style style, final boolean picking) {
		if (picking) {
			picker.drawElement(gl, e);
		} else {
			gl.glColor4f(style.color.r, style.color.g, style.color.b, style.color.a);
		}
	}

	/**
	 * Each edge as a ground quad of the line style's width, seen as a fixed screen width, with the
	 * style's texture across it; then the style's point style at the vertices.
	 */
	private void drawEdges(final GL10 gl, final List<EdgeInfo> edges, final LineStyle style, final boolean picking) {
		// Texture width times billboardScale, so the line keeps its pixel width at every zoom.
		final float lineWidth = style.textureInfo.width * billboardScale;
		if (!picking) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, styleTexture(gl, style.textureInfo));
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, style.textureInfo.texBuf);
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuf);
		for (final EdgeInfo edge : edges) {
			// Such edges get no quad but still get a vertex point below.
			if (edge.lineMapPos == null) {
				continue;
			}
			gl.glPushMatrix();
			// The unit quad is moved to lineMapPos, turned by the edge's rotation in degrees, and
			// stretched to lineWidth by the edge length.
			gl.glTranslatef(edge.lineMapPos.x, edge.lineMapPos.y, 0);
			gl.glRotatef(edge.rotation, 0, 0, 1);
			gl.glScalef(lineWidth, edge.length, 1);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glPopMatrix();
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		final PointStyle pointStyle = style.pointStyle;
		if (pointStyle != null && pointStyle.textureInfo != null) {
			if (!picking) {
				gl.glColor4f(pointStyle.color.r, pointStyle.color.g, pointStyle.color.b, pointStyle.color.a);
			}
			for (final EdgeInfo edge : edges) {
				drawBillboard(gl, edge.pointMapPos.x, edge.pointMapPos.y, 0, pointStyle.textureInfo, null, 1, picking);
			}
		}
	}

	/** The texture of a style's bitmap, made on first use. */
	private int styleTexture(final GL10 gl, final TextureInfo info) {
		// Keyed by TextureInfo instance, so two equal infos get separate textures; the map is
		// cleared with the GL context.
		Integer tex = styleTextures.get(info);
		if (tex == null) {
			tex = Utils.buildMipmaps(gl, info.bitmap);
			styleTextures.put(info, tex);
		}
		return tex;
	}

	/**
	 * Extruded 3D polygons and NML models, with the depth test.
	 */
	protected void drawModels(final GL10 gl) {
		drawPolygon3Ds(gl, false);
		for (final NMLModelLayerRenderer renderer : modelRenderers.values()) {
			renderer.drawModels(gl);
		}
	}

	private void drawPolygon3Ds(final GL10 gl, final boolean picking) {
		// The depth test stays on, so 3D polygons and models hide each other.
		gl.glDisable(GL10.GL_CULL_FACE);
		if (!picking) {
			// Per-vertex colours, except when picking, where the picking colour applies.
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		for (final Polygon3DLayer layer : polygon3DLayers) {
			final List<Polygon3D> elements = layer.getVisibleElements();
			if (!layer.isVisible() || elements == null) {
				continue;
			}
			// Heights are in metres; internal units per metre at the focus point
			final MapPos focus = layer.getProjection().fromInternal((float) rCameraPos.x, (float) rCameraPos.y);
			// [10] is scaleZ of internalTransformationMatrix; taken at the point under the camera,
			// it is one scale for the whole layer this frame.
			final float zScale = layer.getProjection().internalTransformationMatrix(focus.x, focus.y, 0)[10];
			for (final Polygon3D e : elements) {
				if (e.getActiveStyle() == null) {
					continue;
				}
				if (picking) {
					picker.drawElement(gl, e);
				} else {
					gl.glColorPointer(4, GL10.GL_FLOAT, 0, e.getColorBuf());
				}
				final FloatBuffer vertices = e.getVertBuf();
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
				gl.glPushMatrix();
				// Vertex z is multiplied by the element's height in metres times zScale.
				gl.glScalef(1, 1, e.getHeight() * zScale);
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices.capacity() / 3);
				gl.glPopMatrix();
			}
		}
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_CULL_FACE);
	}

	/**
	 * Visible texts of the text layers, as billboards; their textures are made on first use.
	 */
	protected void drawLabels(final GL10 gl) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glColor4f(1, 1, 1, 1);
		for (final TextLayer layer : textLayers) {
			final List<Text> texts = layer.getVisibleElements();
			if (!layer.isVisible() || texts == null) {
				continue;
			}
			for (final Text text : texts) {
				final TextureInfo info = text.textureInfo;
				if (text.getActiveStyle() == null || info == null) {
					continue;
				}
				// Compared by instance, so a new TextureInfo for the text replaces its texture.
				if (textInfos.get(text) != info) {
					deleteTextTexture(gl, text);
					textTextures.put(text, Utils.buildMipmaps(gl, info.bitmap));
					textInfos.put(text, info);
				}
				// Enabled for each text, as drawBillboard disables texturing after each draw; the
				// bound texture stays, since drawBillboard binds none for a TextStyle.
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textTextures.get(text));
				final ImmutableMapPos pos = text.getMapPos();
				drawBillboard(gl, pos.x, pos.y, 0, info, (TextStyle) text.getActiveStyle(), 1, false);
			}
		}
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Visible markers of the marker layers, as billboards tinted with the style colour.
	 */
	protected void drawMarkers(final GL10 gl) {
		drawMarkerElements(gl, false);
	}

	private void drawMarkerElements(final GL10 gl, final boolean picking) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		// Picking draws markers enlarged by the click tolerance, so taps near a marker still hit
		// it.
		final float scale = picking ? options.getMarkerClickTolerance() : 1;
		for (final MarkerLayer layer : markerLayers) {
			final List<Marker> markers = layer.getVisibleElements();
			if (!layer.isVisible() || markers == null) {
				continue;
			}
			for (final Marker marker : markers) {
				final MarkerStyle style = (MarkerStyle) marker.getActiveStyle();
				if (style == null || style.textureInfo == null) {
					continue;
				}
				setColor(gl, marker, style, picking);
				final ImmutableMapPos pos = marker.getMapPos();
				drawBillboard(gl, pos.x, pos.y, 0, style.textureInfo, style, scale, picking);
			}
		}
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Draws a quad facing the screen at x, y, z, placed by the style's anchor and offsets. The
	 * texture is the style texture's (made on first use) unless picking or already bound by the
	 * caller (texts).
	 */
	private void drawBillboard(final GL10 gl, final float x, final float y, final float z, final TextureInfo info,
			final BillBoardStyle style, final float scale, final boolean picking) {
		// Sizes in world units that keep the texture's pixel size at any zoom.
		final float w = info.width * billboardScale * scale;
		final float h = info.height * billboardScale * scale;
		float ox = 0, oy = 0, oz = 0;
		if (style != null) {
			// An anchor of 1 moves the centre by half the size; 2D offsets are scaled like the
			// sizes, while the 3D z offset is in world units.
			ox = style.anchorX * w / 2 + style.offset2DX * billboardScale;
			oy = style.anchorY * h / 2 + style.offset2DY * billboardScale;
			oz = style.offset3DZ;
		}
		// Screen right and up axes are the first two rows of the view matrix
		final float rx = modelviewMatrix[0], ry = modelviewMatrix[4], rz = modelviewMatrix[8];
		final float ux = modelviewMatrix[1], uy = modelviewMatrix[5], uz = modelviewMatrix[9];
		final float cx = x + rx * ox + ux * oy;
		final float cy = y + ry * ox + uy * oy;
		final float cz = z + oz + rz * ox + uz * oy;
		final float hw = w / 2, hh = h / 2;
		setScratchQuad(cx - rx * hw - ux * hh, cy - ry * hw - uy * hh, cz - rz * hw - uz * hh,
				cx + rx * hw - ux * hh, cy + ry * hw - uy * hh, cz + rz * hw - uz * hh,
				cx - rx * hw + ux * hh, cy - ry * hw + uy * hh, cz - rz * hw + uz * hh,
				cx + rx * hw + ux * hh, cy + ry * hw + uy * hh, cz + rz * hw + uz * hh);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, scratchBuf);
		if (picking) {
			// Picking draws untextured, in the colour set by the caller.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			return;
		}
		if (!(style instanceof TextStyle)) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, styleTexture(gl, info));
		}
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, info.texBuf);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Texturing is left off; callers enable it again when they need it.
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * The selected element's label, in screen pixels above the element, after the listener's
	 * onDrawFrameAfter3D.
	 */
	protected void drawOverlays(final GL10 gl) {
		final MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onDrawFrameAfter3D(gl, frameDelta);
		}
		final VectorElement selected = selectedElement;
		if (selected == null || labelInfo == null) {
			return;
		}
		final float[] anchor = labelAnchor(selected);
		final MapPos screen = worldToScreen(anchor[0], anchor[1], anchor[2]);
		final float l = screen.x - labelInfo.widthDiv2, r = screen.x + labelInfo.widthDiv2;
		final float t = screen.y - labelInfo.height, b = screen.y;
		// Kept in screen pixels, y down, for the label hit test in pick.
		labelRect = new float[] { l, t, r, b };

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Pixel coordinates with y down, as worldToScreen returns them.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glColor4f(1, 1, 1, 1);
		// The bottom edge sits at the anchor, centred horizontally.
		setScratchQuad(l, b, 0, r, b, 0, l, t, 0, r, t, 0);
		drawTexturedQuad(gl, labelTex, scratchBuf, labelInfo.texBuf);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * World point the label of an element points at: a marker's top, else the element's position.
	 */
	private float[] labelAnchor(final VectorElement e) {
		ImmutableMapPos pos = null;
		float z = 0;
		if (e instanceof Marker) {
			pos = ((Marker) e).getMapPos();
			final MarkerStyle style = (MarkerStyle) e.getActiveStyle();
			if (style != null) {
				final float h = style.textureInfo.height * billboardScale;
				// Anchor shift plus offset plus half the height gives the top of the billboard
				// along screen up, row 1 of the view matrix.
				final float up = style.anchorY * h / 2 + style.offset2DY * billboardScale + h / 2;
				return new float[] { pos.x + modelviewMatrix[1] * up, pos.y + modelviewMatrix[5] * up,
						style.offset3DZ + modelviewMatrix[9] * up };
			}
		} else if (e instanceof Point) {
			pos = ((Point) e).getMapPos();
		} else if (e instanceof Line) {
			pos = ((Line) e).getLabelMapPos();
		} else if (e instanceof Polygon) {
			pos = ((Polygon) e).getLabelMapPos();
		} else if (e instanceof Polygon3D) {
			pos = ((Polygon3D) e).getLabelMapPos();
		} else if (e instanceof NMLModel) {
			pos = ((NMLModel) e).getMapPos();
			if (((NMLModel) e).getMaxBounds() != null) {
				z = ((NMLModel) e).getMaxBounds().z;
			}
		} else if (e instanceof Text) {
			pos = ((Text) e).getMapPos();
		}
		// A marker without an active style ends up here, at z 0.
		return new float[] { pos.x, pos.y, z };
	}

	// ---- picking ----

	/**
	 * Picks at a tap: the shown label first, then the element drawn in picking colours under the
	 * point; reports to the listener and shows or closes labels.
	 */
	private void pick(final GL10 gl, final float x, final float y, final boolean longClick) {
		final MapListener listener = options.getMapListener();
		final VectorElement selected = selectedElement;
		final float[] rect = labelRect;
		// A tap on the shown label reports the label only; nothing is picked.
		if (selected != null && rect != null && x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
			if (listener != null) {
				listener.onLabelClickedInternal(selected, longClick);
			}
			return;
		}

		picker.clearPicking(gl);
		gl.glViewport(0, 0, (int) width, (int) height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// These are the matrices of the last applied camera, as picking runs before this frame's
		// applyCamera.
		gl.glLoadMatrixf(projectionMatrix, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(modelviewMatrix, 0);
		// Blending and texturing are off so the picking colours stay exact.
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		drawGeometry(gl, true);
		drawPolygon3Ds(gl, true);
		for (final NMLModelLayerRenderer renderer : modelRenderers.values()) {
			renderer.drawWithPicking(gl, picker);
		}
		drawMarkerElements(gl, true);
		// GL rows count from the bottom. Example: height 800 and tap y 0 read row 799.
		final VectorElement picked = picker.getElementAt(gl, (int) x, (int) (height - y - 1));
		gl.glEnable(GL10.GL_BLEND);
		gl.glColor4f(1, 1, 1, 1);
		final Color bgColor = options.getClearColor();
		// Restored for the visible frame, whose glClear follows.
		gl.glClearColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a);

		if (picked != null) {
			if (listener != null) {
				listener.onVectorElementClickedInternal(picked, longClick);
			}
			if (picked.label != null && (listener == null || listener.showLabelOnVectorElementClick(picked, longClick))) {
				selectVectorElement(picked);
			}
		} else {
			deselectVectorElement();
			if (listener != null) {
				// Window depth 0.5 applies only when the ray does not reach the ground.
				final MapPos pos = screenToWorld(x, y, 0.5f);
				listener.onMapClickedInternal(pos.x, pos.y, longClick);
			}
		}
	}

	// ---- camera ----

	/** Camera to focus distance; call under generalLock. */
	private double distance() {
		final double dx = cameraPos.x - focusPoint.x, dy = cameraPos.y - focusPoint.y;
		return Math.sqrt(dx * dx + dy * dy + cameraPos.z * cameraPos.z);
	}

	/** Puts the camera at the distance and tilt (degrees) behind the focus along the up vector. */
	private void placeCamera(final double distance, final double tilt) {
		// Call under generalLock. Example: distance 1000 and tilt 30 put the camera 866 behind the
		// focus and 500 high; tilt 90 is straight above.
		final double t = tilt * Const.DEG_TO_RAD;
		final double horizontal = distance * Math.cos(t);
		cameraPos.setCoords(focusPoint.x - upVector.x * horizontal, focusPoint.y - upVector.y * horizontal, distance * Math.sin(t));
		cameraChanged = true;
	}

	private double tiltDeg() {
		// z / distance is sin(tilt).
		return Math.asin(cameraPos.z / distance()) * Const.RAD_TO_DEG;
	}

	private double zoomLevel() {
		// Example: a distance of groundResolution / 8 gives zoom 3.
		return Math.log(groundResolution / distance()) / Math.log(2);
	}

	@Override
	public MapPos getCameraPos() {
		generalLock.lock();
		final MapPos pos = new MapPos((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z);
		generalLock.unlock();
		return pos;
	}

	@Override
	public MapPos getFocusPos() {
		generalLock.lock();
		final MapPos pos = new MapPos((float) focusPoint.x, (float) focusPoint.y, 0);
		generalLock.unlock();
		return pos;
	}

	@Override
	public MapPos getUpVector() {
		generalLock.lock();
		final MapPos pos = new MapPos((float) upVector.x, (float) upVector.y, (float) upVector.z);
		generalLock.unlock();
		return pos;
	}

	@Override
	public float[] getViewMatrix() {
		final float[] m = new float[16];
		generalLock.lock();
		Matrix.setLookAtM(m, cameraPos.x, cameraPos.y, cameraPos.z, focusPoint.x, focusPoint.y, 0, upVector.x, upVector.y, upVector.z);
		generalLock.unlock();
		return m;
	}

	@Override
	public float[] getProjMatrix() {
		final float[] m = new float[16];
		m[11] = -1;
		generalLock.lock();
		// The matrix is built from the current camera height, as applyCamera builds its own;
		// aspect is read without the lock.
		final double z = cameraPos.z;
		generalLock.unlock();
		final double n = z * Const.HALF_FOV_COS_Y;
		final double top = Const.HALF_FOV_TAN_Y * n;
		Matrix.frustumReinitializeM(m, -aspect * top, aspect * top, -top, top, n, z * options.getDrawDistance());
		return m;
	}

	/** Ground resolution: zoom = log2(getGroundResolution() / camera distance). */
	@Override
	public float getGroundResolution() {
		generalLock.lock();
		final float resolution = (float) groundResolution;
		generalLock.unlock();
		return resolution;
	}

	/** Aspect ratio, width / height. */
	@Override
	public float getAspectRatio() {
		return (float) aspect;
	}

	/** Rotation in degrees, counter-clockwise: the up vector is (sin, cos) of it. */
	@Override
	public float getRotation() {
		generalLock.lock();
		// Example: rotation 90 gives up vector (1, 0).
		final float rotation = (float) (Math.atan2(upVector.x, upVector.y) * Const.RAD_TO_DEG);
		generalLock.unlock();
		return rotation;
	}

	/** Tilt in degrees, 90 looking straight down. */
	@Override
	public float getTilt() {
		generalLock.lock();
		final float tilt = (float) tiltDeg();
		generalLock.unlock();
		return tilt;
	}

	/** Zoom level. */
	@Override
	public float getZoom() {
		generalLock.lock();
		final float zoom = (float) zoomLevel();
		generalLock.unlock();
		return zoom;
	}

	/** Sets the rotation in degrees, when Constraints allow rotating. */
	@Override
	public void setRotation(final float rotation) {
		if (!components.constraints.isRotatable()) {
			return;
		}
		generalLock.lock();
		// Distance and tilt are kept; only the camera's direction around the focus turns.
		final double distance = distance();
		final double tilt = tiltDeg();
		final double r = rotation * Const.DEG_TO_RAD;
		upVector.setCoords(Math.sin(r), Math.cos(r), 0);
		placeCamera(distance, tilt);
		generalLock.unlock();
	}

	/** Rotates by the given degrees. */
	@Override
	public void rotate(final float degrees) {
		generalLock.lock();
		// generalLock is reentrant, so setRotation locks again; holding it makes the read and the
		// set one step for other threads.
		setRotation(getRotation() + degrees);
		generalLock.unlock();
	}

	/** Sets the tilt in degrees, within Constraints' tilt range. */
	@Override
	public void setTilt(final float tilt) {
		final Range range = components.constraints.getTiltRange();
		// The range is read before locking, and the tilt is clamped into it.
		generalLock.lock();
		placeCamera(distance(), Utils.toRange(tilt, range.min, range.max));
		generalLock.unlock();
	}

	/** Tilts by the given degrees. */
	@Override
	public void tilt(final float degrees) {
		generalLock.lock();
		// Held across the read and the set, as in rotate.
		setTilt(getTilt() + degrees);
		generalLock.unlock();
	}

	/** Sets the zoom level, within Constraints' zoom range. */
	@Override
	public void setZoom(final float zoom) {
		final Range range = components.constraints.getZoomRange();
		generalLock.lock();
		final double clamped = Utils.toRange(zoom, range.min, range.max);
		// Example: zoom 3 puts the camera at groundResolution / 8 from the focus; tilt is kept.
		placeCamera(groundResolution / Math.pow(2, clamped), tiltDeg());
		generalLock.unlock();
	}

	/** Zooms by the given levels. */
	@Override
	public void zoom(final float levels) {
		generalLock.lock();
		// Held across the read and the set, as in rotate.
		setZoom(getZoom() + levels);
		generalLock.unlock();
	}

	/** Sets camera (x, y, z) and focus (x, y); a pan also measures the speed for kinetic panning. */
	@Override
	public void setViewState(final float cameraX, final float cameraY, final float cameraZ, final float focusX,
			final float focusY, final boolean locked, final boolean adjust, final boolean forced) {
		generalLock.lock();
		final long now = System.currentTimeMillis();
		final long dt = now - lastPanTime;
		// Speed is measured only from a move within 100 ms of the previous one; otherwise it
		// restarts at 0.
		if (lastPanTime != 0 && dt > 0 && dt < KINETIC_START_WINDOW) {
			double dx = focusX - focusPoint.x;
			// A wrap past +/-500000 (onViewWrapped) is no move
			if (Math.abs(dx) > Const.UNIT_SIZE) {
				dx -= Math.signum(dx) * 2 * Const.UNIT_SIZE;
			}
			// Each new speed is averaged with the last one. Example: 40 units in 10 ms is 4 per
			// ms; with 2 before, the speed becomes 3.
			kineticX = (kineticX + dx / dt) / 2;
			kineticY = (kineticY + (focusY - focusPoint.y) / dt) / 2;
		} else {
			kineticX = kineticY = 0;
		}
		lastPanTime = now;
		// Camera and focus are taken as given, without bounds or range checks.
		cameraPos.setCoords(cameraX, cameraY, cameraZ);
		focusPoint.setCoords(focusX, focusY, 0);
		cameraChanged = true;
		generalLock.unlock();
	}

	/** Sets camera (x, y, z), focus (x, y) and up vector (x, y, z). */
	@Override
	public void setFrustum(final float cameraX, final float cameraY, final float cameraZ, final float focusX,
			final float focusY, final float upX, final float upY, final float upZ, final boolean dragging,
			final boolean dpinch, final boolean forced) {
		generalLock.lock();
		cameraPos.setCoords(cameraX, cameraY, cameraZ);
		focusPoint.setCoords(focusX, focusY, 0);
		upVector.setCoords(upX, upY, upZ);
		cameraChanged = true;
		generalLock.unlock();
	}

	/** Focuses the view on internal x, y within Constraints' map bounds. */
	@Override
	public void setFocusPoint(final float x, final float y) {
		final Bounds bounds = components.constraints.getMapBoundsInternal();
		// Clamped into the map bounds, with no wrapping here.
		final float fx = Utils.toRange(x, bounds.left, bounds.right);
		final float fy = Utils.toRange(y, bounds.bottom, bounds.top);
		generalLock.lock();
		// The camera moves by the same shift, keeping tilt, rotation and zoom.
		cameraPos.setCoords(cameraPos.x + fx - focusPoint.x, cameraPos.y + fy - focusPoint.y, cameraPos.z);
		focusPoint.setCoords(fx, fy, 0);
		cameraChanged = true;
		generalLock.unlock();
	}

	/**
	 * Screen point to world: the point at window depth z on the ray through the screen point,
	 * carried along the ray to the ground when the ray goes down.
	 */
	@Override
	public MapPos screenToWorld(final float x, final float y, final float z) {
		generalLock.lock();
		// Only the camera is copied under the lock; width, height and aspect are GL-thread fields
		// read without it.
		final double cx = cameraPos.x, cy = cameraPos.y, cz = cameraPos.z;
		final double[] basis = cameraBasis(cameraPos, focusPoint, upVector);
		generalLock.unlock();
		final double tanY = Const.HALF_FOV_TAN_Y;
		// Tangent-space offsets: the left edge gives -aspect * tanY, the centre 0 and the top edge
		// +tanY.
		final double sx = (2.0 * x / width - 1) * aspect * tanY;
		final double sy = (1 - 2.0 * y / height) * tanY;
		// Ray direction with a forward component of 1
		final double dx = basis[0] + basis[3] * sx + basis[6] * sy;
		final double dy = basis[1] + basis[4] * sx + basis[7] * sy;
		final double dz = basis[2] + basis[5] * sx + basis[8] * sy;
		double t;
		// A downward ray meets the ground, z = 0, at eye depth -cz / dz; the z argument is then
		// unused.
		if (dz < 0) {
			t = -cz / dz;
		} else {
			// Eye depth of the window depth
			final double n = cz * Const.HALF_FOV_COS_Y, f = cz * options.getDrawDistance();
			// Inverse of the perspective depth: z 0 gives n and z 1 gives f.
			t = 2 * f * n / ((f + n) - (2 * z - 1) * (f - n));
		}
		return new MapPos((float) (cx + dx * t), (float) (cy + dy * t), (float) (cz + dz * t));
	}

	/**
	 * World point to screen pixels; z is the window depth.
	 */
	@Override
	public MapPos worldToScreen(final float x, final float y, final float z) {
		generalLock.lock();
		final MapPos screen = worldToScreen(x, y, z, cameraPos, focusPoint, upVector);
		generalLock.unlock();
		return screen;
	}

	private MapPos worldToScreen(final double x, final double y, final double z, final MutableVector camera,
			final MutableVector focus, final MutableVector up) {
		final double[] b = cameraBasis(camera, focus, up);
		final double px = x - camera.x, py = y - camera.y, pz = z - camera.z;
		// ez is the eye depth; a point with ez <= 0 is not in front of the camera and has no
		// screen position.
		final double ez = px * b[0] + py * b[1] + pz * b[2];
		final double ex = px * b[3] + py * b[4] + pz * b[5];
		final double ey = px * b[6] + py * b[7] + pz * b[8];
		final double tanY = Const.HALF_FOV_TAN_Y;
		final double n = camera.z * Const.HALF_FOV_COS_Y, f = camera.z * options.getDrawDistance();
		// Window depth runs from 0 at the near plane to 1 at the far plane.
		final double depth = ((f + n) / (f - n) - 2 * f * n / ((f - n) * ez) + 1) / 2;
		// Screen y counts down from the top.
		return new MapPos((float) ((ex / (ez * tanY * aspect) + 1) * width / 2), (float) ((1 - ey / (ez * tanY)) * height / 2),
				(float) depth);
	}

	/** Forward, right and screen-up unit vectors of a camera, 3 doubles each. */
	private static double[] cameraBasis(final MutableVector camera, final MutableVector focus, final MutableVector up) {
		double fx = focus.x - camera.x, fy = focus.y - camera.y, fz = -camera.z;
		final double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx /= fl;
		fy /= fl;
		fz /= fl;
		// right = forward x up; if up is parallel to forward, as at tilt 0 with a horizontal up
		// vector, sl is 0 and the basis is NaN.
		double sx = fy * up.z - fz * up.y, sy = fz * up.x - fx * up.z, sz = fx * up.y - fy * up.x;
		final double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx /= sl;
		sy /= sl;
		sz /= sl;
		// screen up = right x forward, a unit vector since both are unit and perpendicular.
		return new double[] { fx, fy, fz, sx, sy, sz, sy * fz - sz * fy, sz * fx - sx * fz, sx * fy - sy * fx };
	}

	// ---- taps, selection, bitmaps ----

	/** A tap at a screen point: picked on the GL thread. */
	@Override
	public void click(final float x, final float y) {
		synchronized (pendingClicks) {
			// The third value is 0 for a tap and 1 for a long press.
			pendingClicks.add(new float[] { x, y, 0 });
		}
	}

	/** A long press at a screen point: picked on the GL thread. */
	@Override
	public void longClick(final float x, final float y) {
		synchronized (pendingClicks) {
			pendingClicks.add(new float[] { x, y, 1 });
		}
	}

	/** Selects the element: its label is shown. */
	@Override
	public void selectVectorElement(final VectorElement element) {
		// The label texture is built on the GL thread in the next frame.
		selectedElement = element;
		selectionChanged = true;
	}

	/** Deselects: the label is closed. */
	@Override
	public void deselectVectorElement() {
		// Only a change raises the flag, so deselecting when nothing is selected leaves the label
		// texture alone.
		if (selectedElement != null) {
			selectedElement = null;
			selectionChanged = true;
		}
	}

	/** Sky bitmap. */
	@Override
	public void setSkyBitmap(final Bitmap bitmap) {
		// Like the two setters below, the bitmap is uploaded on the GL thread next frame; null
		// removes the texture.
		skyBitmap = bitmap;
		bitmapsChanged = true;
	}

	/** Background plane bitmap. */
	@Override
	public void setBackgroundPlaneBitmap(final Bitmap bitmap) {
		backgroundBitmap = bitmap;
		bitmapsChanged = true;
	}

	/** Background image bitmap. */
	@Override
	public void setBackgroundImageBitmap(final Bitmap bitmap) {
		overlayBitmap = bitmap;
		bitmapsChanged = true;
	}

	// ---- state and cull signals ----

	/** Locks (true) or unlocks (false) the camera state while a caller reads it. */
	@Override
	public void setCameraLocked(final boolean locked) {
		// Each true must be matched by a false on the same thread; ReentrantLock throws
		// IllegalMonitorStateException when another thread unlocks.
		if (locked) {
			generalLock.lock();
		} else {
			generalLock.unlock();
		}
	}

	/** The map starts: the next culls run at once. */
	@Override
	public void onStart() {
		firstCullCalculation = true;
		calculateRasterCull = true;
		calculateVectorCull = true;
	}

	/** Whether kinetic panning is running. */
	@Override
	public boolean isAnimating() {
		return kinetic;
	}

	/** A raster cull has read the camera. */
	@Override
	public void onRasterCullStarted() {
		calculateRasterCull = false;
		// Records the wrap offset that this cull's view belongs to.
		cullWrapOffset = wrapOffset;
	}

	/** A raster cull has finished; its tiles are in the view it read. */
	@Override
	public void onRasterCullFinished() {
		// Only that offset is removed; a wrap during the cull stays until the next cull, which
		// onViewWrapped has requested. Example: after a wrap before the start, 2 * UNIT_SIZE - 2 *
		// UNIT_SIZE leaves 0.
		wrapOffset -= cullWrapOffset;
		calculatingRasterCull = false;
	}

	/** A vector cull has read the camera. */
	@Override
	public void onVectorCullStarted() {
		calculateVectorCull = false;
		vectorCullStarted = true;
	}

	/** End of a started vector cull, or changed content: cull again. */
	@Override
	public void requestRedraw() {
		// While vectorCullStarted is set, a call counts as that cull's end and requests no new
		// cull.
		if (vectorCullStarted) {
			vectorCullStarted = false;
			calculatingVectorCull = false;
		} else {
			calculateVectorCull = true;
			calculateRasterCull = true;
		}
	}

	/** Start of mapping: touch handling on, culls at once. */
	@Override
	public void startMapping() {
		touchHandler.onStartMapping();
		onStart();
		// Set last, after the cull flags, so the next frame starts both culls.
		mapping = true;
	}

	/** Stop of mapping: touch handling and kinetic panning off, no more culls. */
	@Override
	public void stopMapping() {
		// Cleared first, so no new cull starts; running culls still finish.
		mapping = false;
		kinetic = false;
		touchHandler.onStopMapping();
	}

	/** After a one-finger pan: kinetic panning, if on in Options and the finger was moving. */
	@Override
	public void startKineticPanning() {
		generalLock.lock();
		// Starts only if the last move was within 100 ms and left a nonzero speed.
		kinetic = options.isKineticPanning() && System.currentTimeMillis() - lastPanTime < KINETIC_START_WINDOW
				&& (kineticX != 0 || kineticY != 0);
		generalLock.unlock();
	}

	/** A new press stops kinetic panning. */
	@Override
	public void stopKineticPanning() {
		generalLock.lock();
		kinetic = false;
		kineticX = kineticY = 0;
		// 0 makes the next setViewState measure speed afresh.
		lastPanTime = 0;
		generalLock.unlock();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		return touchHandler.onTouchEvent(e);
	}

	/** The view wrapped: true to the +x side, false to the -x side; tiles shift until re-culled. */
	@Override
	public void onViewWrapped(final boolean toPositiveX) {
		// Example: the focus jumps from -UNIT_SIZE - 10 to UNIT_SIZE - 10 and the offset grows by
		// 2 * UNIT_SIZE, keeping the old tiles under the view.
		wrapOffset += toPositiveX ? 2 * Const.UNIT_SIZE : -2 * Const.UNIT_SIZE;
		calculateRasterCull = true;
	}
}
