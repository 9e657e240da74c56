/*
 * Builds 3D building models from the buildings table of a SpatiaLite database, whose footprint
 * column is the spatial index. Each calculateVisibleElements call queries footprints in view
 * together with id, folder, origin, blob length and rowid. A model is reused when its id was in
 * the previous result; otherwise its origin is decoded, its blob is read and parsed, and a new
 * model is made. The visible list and the id map are then replaced together. Last, pending texture
 * work is cancelled and one texture fetch task is started over the new map.
 */
package com.renvinor.vectorlayers;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.rendering.NMLModelData;
import com.renvinor.components.MapPos;
import com.renvinor.db.DBLayer;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.DbNMLTextureFetchTask;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NMLModelDbLayer extends NMLModelLayer {
    private static final String BUILDINGS_TABLE_NAME = "buildings";
    /**
     * This is qualified with the table name. The same string is the query column and the key used
     * to read the value back from the geometry's attribute map.
     */
    private static final String ID_COLUMN_NAME = "buildings.id";
    private static final String FOLDER_COLUMN_NAME = "folder";
    private static final String ORIGIN_COLUMN_NAME = "origin";
    private static final String FOOTPRINT_COLUMN_NAME = "footprint";
    private static final String NMLMODEL_COLUMN_NAME = "nmlmodel";
    
    private SpatialLite spatialLite;       
    private DBLayer dbLayer;
    
    public NMLModelDbLayer(Projection projection,
            String dbPath,
            int maxObjects,
            int textureLevel,
            int maxTextureFootprint,
            StyleSet<ModelStyle> styleSet) {
        super(projection);
        
        this.styleSet = styleSet; 
        // styleSet must not be null, since its first styled zoom is read here and becomes the
        // layer's minimum zoom.
        this.minZoom = styleSet.getFirstNonNullZoomStyleZoom();
        this.maxObjects = maxObjects;
        
        this.textureLevel = textureLevel;
        this.maxTextureFootprint = maxTextureFootprint;
        // The map starts empty, so the first query reuses nothing and lookups never see null.
        this.modelMap = Collections.unmodifiableMap(new HashMap<Integer, NMLModel>());

        // open DB        
        spatialLite = new SpatialLite(dbPath);
        // find layer
        Vector<DBLayer> layers = spatialLite.qrySpatialLayerMetadata();
        for (DBLayer layer : layers) {
            // The metadata entry must be for the buildings table with footprint as its geometry
            // column.
            if (layer.table.compareTo(BUILDINGS_TABLE_NAME) != 0 || layer.geomColumn.compareTo(FOOTPRINT_COLUMN_NAME) != 0) {
                continue;
            }
            
            dbLayer = layer;
            break;
        }
        
        if (dbLayer == null) {
            Log.error("NMLModelDbLayer: Could not find a matching DBLayer!");
            return;
        }
    }

    @Override
    public void add(NMLModel element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(NMLModel element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        if (dbLayer == null) {
            return;
        }
        // Below minZoom, only the visible list is cleared. modelMap keeps its models, so they can
        // still be reused when zooming back in.
        if (zoom < minZoom) {
            visibleElementsList = null;
            return;
        }
        MapPos minPos = projection.fromInternal((float) envelope.getMinX(), (float) envelope.getMinY());
        MapPos maxPos = projection.fromInternal((float) envelope.getMaxX(), (float) envelope.getMaxY());
        Envelope mapEnvelope = new Envelope(minPos.x, maxPos.x, minPos.y, maxPos.y);        
        // CastToXY drops any Z or M values, and the point is returned as hex-encoded WKB text that
        // is decoded at the WKBReader call. The expression string also serves as its attribute
        // key.
        String originExpr = "HEX(AsBinary(CastToXY(" + ORIGIN_COLUMN_NAME + ")))";
        // The blob's byte length is fetched with the row so that readBlob can read exactly that
        // many bytes from offset 0.
        String lengthExpr = "LENGTH(" + NMLMODEL_COLUMN_NAME + ")";
        String rowIdExpr = BUILDINGS_TABLE_NAME + ".rowid";
        List<Geometry> geometries = spatialLite.qrySpatiaLiteGeom(mapEnvelope, maxObjects, dbLayer, new String[] { ID_COLUMN_NAME, FOLDER_COLUMN_NAME, originExpr, lengthExpr, rowIdExpr });
        // The timer starts after the query, so the debug log measures only model creation.
        long start = System.currentTimeMillis();
        
        // Store visible elements
        List<NMLModel> visibleElements = new LinkedList<NMLModel>();
        // Only ids found in this query end up in the new map, so models that leave the view are
        // dropped from reuse.
        Map<Integer, NMLModel> newModelMap = new HashMap<Integer, NMLModel>();
        
        // Create objects
        for (Geometry geometry : geometries) {
            @SuppressWarnings("unchecked")
            Map<String, String> attributes = (Map<String, String>) geometry.getUserData();
            
            // Reuse existing model, if it has the same id
            Integer modelId = Integer.parseInt(attributes.get(ID_COLUMN_NAME));
            NMLModel model = modelMap.get(modelId);
            // A reused model skips origin decoding, the blob read and style setup.
            if (model != null) {
                visibleElements.add(model);
                newModelMap.put(modelId, model);
                continue;
            }
            
            // Get model origin
            Geometry originGeometry;
            try {
                // A malformed origin skips only this building.
                originGeometry = new WKBReader().read(Utils.hexStringToByteArray(attributes.get(originExpr)));
            } catch (ParseException e) {
                Log.error("NMLModelDbLayer: Failed to read model origin! " + e.getMessage());
                continue;
            }
            // Only the first coordinate of the origin geometry is used, narrowed to float.
            MapPos origin = new MapPos((float) originGeometry.getCoordinate().x, (float) originGeometry.getCoordinate().y);
            
            // Get model footprint
            List<MapPos> footprintPoses = new LinkedList<MapPos>();
            // getCoordinates flattens every ring in order, including each ring's repeated closing
            // point.
            for (Coordinate pos : geometry.getCoordinates()) {
                footprintPoses.add(new MapPos((float) pos.x, (float) pos.y));
            }
            
            // Load model
            long rowId = Long.parseLong(attributes.get(rowIdExpr));
            int len = Integer.parseInt(attributes.get(lengthExpr));
            // The row is located by the rowid from the query, and len bytes are read from the
            // start of the blob.
            byte[] nmlModelData = spatialLite.readBlob(BUILDINGS_TABLE_NAME, NMLMODEL_COLUMN_NAME, rowId, 0, len);
            NMLModelData modelData = null;
            try {
                // A blob that does not parse as model data is logged and skips only this building.
                modelData = NMLModelData.parse(nmlModelData);
            } catch (InvalidProtocolBufferException e) {
                Log.error("NMLModelDbLayer: Failed to load model! " + e.getMessage());
                continue;
            }
            
            // Create model
            String folder = attributes.get(FOLDER_COLUMN_NAME);
            // When present, the folder value becomes a DefaultLabel; otherwise the model has no
            // label.
            model = new NMLModel(origin, footprintPoses, folder != null ? new DefaultLabel(folder, "") : null, styleSet, modelData, null);
            model.calculateInternalPos(projection);
            model.setActiveStyle(zoom);
            visibleElements.add(model);
            newModelMap.put(modelId, model);
        }

        Log.debug("NMLModelDbLayer: Create time " + (System.currentTimeMillis() - start) + "ms");
        
        visibleElementsList = visibleElements;
        // The map is wrapped as unmodifiable and handed to the texture task below, while later
        // passes build a fresh map instead of changing this one.
        modelMap = Collections.unmodifiableMap(newModelMap);
        
        // Bundle textures of one level
        threadPool.cancelAll();        
        threadPool.execute(new DbNMLTextureFetchTask(spatialLite, components, modelMap, textureLevel, maxTextureFootprint)); 
    }
    
    /**
     * One thread and a queue of one, so at most one fetch task runs and one waits.
     */
    private CancelableThreadPoolExecutor threadPool = new CancelableThreadPoolExecutor(1, 1,
            0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            new TaskPoolThreadFactory("General"));   

    private StyleSet<ModelStyle> styleSet;
    private int minZoom;
    private int maxObjects;
    /**
     * This is passed to the texture fetch task together with maxTextureFootprint.
     */
    private int textureLevel;
    private int maxTextureFootprint;
    private Map<Integer, NMLModel> modelMap;
}
