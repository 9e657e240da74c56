/*
 * Shows one geometry table of a SpatiaLite database as a read-only layer. The constructor opens
 * the database, picks the metadata entry whose table and geometry column both match, and finds the
 * lowest zoom at which any given style set draws. Each calculateVisibleElements call turns the
 * view box back into map coordinates and queries up to maxObjects geometries. It builds styled
 * points, line segments and polygons from them and swaps the new list in as the visible elements.
 * Geometry types other than points, line strings, polygons and their multi forms are dropped
 * without notice.
 */
package com.renvinor.vectorlayers;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.db.DBLayer;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.Line;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Vector layer implementation which reads vector elements 
 * from SpatiaLite sqlite databases. 
 * 
 */
public class GeometryDbLayer extends GeometryLayer {
    private SpatialLite spatialLite;       
    private DBLayer dbLayer;

    public GeometryDbLayer(Projection projection,
                           String dbPath,
                           String tableName,
                           String geomColumnName,
                           String[] userColumns,
                           int maxObjects,
                           StyleSet<PointStyle> pointStyleSet, 
                           StyleSet<LineStyle> lineStyleSet,
                           StyleSet<PolygonStyle> polygonStyleSet) {
        super(projection);

        this.userColumns = userColumns;
        this.pointStyleSet = pointStyleSet;
        this.lineStyleSet = lineStyleSet;
        this.polygonStyleSet = polygonStyleSet;
        this.maxObjects = maxObjects;
        
        // minZoom starts above every zoom, so each given style set can lower it to its first zoom.
        if (pointStyleSet != null) {
            // No comparison is needed here, because minZoom still holds Integer.MAX_VALUE at this
            // point. If all three style sets are null, minZoom stays at MAX_VALUE and every later
            // zoom is below it.
            minZoom = pointStyleSet.getFirstNonNullZoomStyleZoom();
        }
        if (lineStyleSet != null) {
            if (lineStyleSet.getFirstNonNullZoomStyleZoom() < minZoom) {
                minZoom = lineStyleSet.getFirstNonNullZoomStyleZoom();
            }
        }
        if (polygonStyleSet  != null) {
            if (polygonStyleSet.getFirstNonNullZoomStyleZoom() < minZoom) {
                minZoom = polygonStyleSet.getFirstNonNullZoomStyleZoom();
            }
        }
        
        // open DB        
        spatialLite = new SpatialLite(dbPath);
        // find layer
        Vector<DBLayer> layers = spatialLite.qrySpatialLayerMetadata();
        for (DBLayer layer : layers) {
            // Both the table and the geometry column must match exactly, and the first matching
            // entry wins.
            if (layer.table.compareTo(tableName) != 0 || layer.geomColumn.compareTo(geomColumnName) != 0) {
                continue;
            }
            
            dbLayer = layer;
            break;
        }
        
        // On a miss, dbLayer stays null and the layer is left built but inert:
        // calculateVisibleElements then returns at once and leaves the visible list untouched.
        if (dbLayer == null) {
            Log.error("SpatialiteLayer: Could not find a matching layer " + tableName + "." + geomColumnName);
            return;
        }
    }

    /**
     * Elements come only from the database query, so adding and removing are refused.
     */
    public void add(Geometry element) {
        throw new UnsupportedOperationException();
    }

    public void remove(Geometry element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        if (dbLayer == null) {
            return;
        }
        // Below the first styled zoom the list is set to null, so nothing from this layer is
        // drawn.
        if (zoom < minZoom) {
            visibleElementsList = null;
            return;
        }
        // The view box arrives in internal coordinates, but the query needs map coordinates. Each
        // corner is converted separately, and the JTS Envelope constructor sorts each pair into
        // min and max.
        MapPos minPos = projection.fromInternal((float) envelope.getMinX(), (float) envelope.getMinY());
        MapPos maxPos = projection.fromInternal((float) envelope.getMaxX(), (float) envelope.getMaxY());
        Envelope mapEnvelope = new Envelope(minPos.x, maxPos.x, minPos.y, maxPos.y);
        List<Geometry> geometries = spatialLite.qrySpatiaLiteGeom(mapEnvelope, maxObjects, dbLayer, userColumns);
        
        // Store visible elements
        List visibleElements = new LinkedList();
        
        // Create objects
        for (Geometry geometry : geometries) {
            // A point takes the geometry's single coordinate, narrowed to float. Every element
            // built here gets its internal position from the projection and its style for the
            // current zoom.
            if (geometry instanceof com.vividsolutions.jts.geom.Point) {
                Coordinate pos = geometry.getCoordinate();
                com.renvinor.geometry.Point point = new com.renvinor.geometry.Point(new ImmutableMapPos((float) pos.x, (float) pos.y), null, pointStyleSet, geometry.getUserData());
                point.calculateInternalPos(projection);
                point.setActiveStyle(zoom);
                visibleElements.add(point);
            } else if (geometry instanceof com.vividsolutions.jts.geom.LineString || geometry instanceof com.vividsolutions.jts.geom.MultiLineString) {
                // For a plain LineString, getNumGeometries is 1 and getGeometryN(0) is the line
                // itself, so the cast holds for both accepted types.
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    LineString lineString = (LineString) geometry.getGeometryN(i);
                    // Each pair of neighbouring coordinates becomes its own two-vertex Line. For
                    // example, a 4-coordinate line string gives 3 Lines, and one with fewer than 2
                    // coordinates gives none.
                    for (int j = 1; j < lineString.getCoordinates().length; j++) {  
                        Coordinate start = lineString.getCoordinateN(j - 1);
                        Coordinate end = lineString.getCoordinateN(j);
                        List<ImmutableMapPos> vertices = new LinkedList<ImmutableMapPos>();
                        vertices.add(new ImmutableMapPos((float) start.x, (float) start.y));
                        vertices.add(new ImmutableMapPos((float) end.x, (float) end.y));
                        // Every segment shares the user data of the whole source geometry.
                        Line line = new Line(vertices, null, lineStyleSet, geometry.getUserData());
                        line.calculateInternalPos(projection);
                        line.setActiveStyle(zoom);
                        visibleElements.add(line);
                    }
                }
            } else if (geometry instanceof com.vividsolutions.jts.geom.Polygon || geometry instanceof com.vividsolutions.jts.geom.MultiPolygon) {            
                // Each part of a multipolygon becomes its own Polygon: its exterior ring is the
                // outline and each interior ring a hole.
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    com.vividsolutions.jts.geom.Polygon polygonN = (com.vividsolutions.jts.geom.Polygon) geometry.getGeometryN(i);
                    List<List<ImmutableMapPos>> holes = new Vector<List<ImmutableMapPos>>();
                    for (int h = 0; h < polygonN.getNumInteriorRing(); h++) {
                        holes.add(ringVertices(polygonN.getInteriorRingN(h)));
                    }
                    com.renvinor.geometry.Polygon polygon = new com.renvinor.geometry.Polygon(ringVertices(polygonN.getExteriorRing()), holes, null, polygonStyleSet, geometry.getUserData());
                    // If the internal position cannot be computed, the error is logged and only
                    // this polygon part is skipped; the other parts and geometries still go
                    // through.
                    try {
                        polygon.calculateInternalPos(projection);
                    } catch (RuntimeException e) {
                        Log.error("GeometryDbLayer: Failed to triangulate! " + e.getMessage());
                        continue;
                    }
                    polygon.setActiveStyle(zoom);
                    visibleElements.add(polygon);
                }
            }
        }

        // The list is published in one assignment, only after it is fully built.
        visibleElementsList = visibleElements;
    }

    /** A ring's vertices without its repeated closing point. */
    private static List<ImmutableMapPos> ringVertices(LineString ring) {
        List<ImmutableMapPos> vertices = new Vector<ImmutableMapPos>();
        Coordinate[] coordinates = ring.getCoordinates();
        // The loop stops one short because a ring repeats its first point at the end. A square
        // ring of 5 coordinates gives 4 vertices, and an empty ring gives an empty list.
        for (int j = 0; j < coordinates.length - 1; j++) {
            vertices.add(new ImmutableMapPos((float) coordinates[j].x, (float) coordinates[j].y));
        }
        return vertices;
    }
    
    /**
     * The three style sets may each be null. Each is passed unchanged to the elements of its
     * geometry type.
     */
    private StyleSet<PointStyle> pointStyleSet;
    private StyleSet<LineStyle> lineStyleSet;
    private StyleSet<PolygonStyle> polygonStyleSet;
    private int minZoom = Integer.MAX_VALUE;
    /**
     * This is passed to the query as the limit on how many geometries one view fetches.
     */
    private int maxObjects;
    private String[] userColumns;
}
