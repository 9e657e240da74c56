/*
 * Holds shared numeric constants for unit conversion, tile ids, lighting and the camera. Several
 * are computed when the class loads, from other constants, from Math, or from the platform release
 * string.
 */
package com.renvinor.utils;

import android.os.Build;

import com.renvinor.components.ImmutableMapPos;

/**
 * Various constants used by SDK.
 *
 */
public class Const {

    // Internal units to meters scale
    public static final float UNIT_SIZE = 500000.0f;

    // Internal units / degress lat/lon scale
    public static final float LAT_LON_TO_INTERNAL = UNIT_SIZE / 180.0f;
    /**
     * LAT_LON_TO_INTERNAL is 500000/180, about 2777.8 internal units per degree, so one internal
     * unit is about 0.00036 degrees.
     */
    public static final float INTERNAL_TO_LAT_LON = 1.0f / LAT_LON_TO_INTERNAL;

    // Degress / radians conversion
    public static final float DEG_TO_RAD = (float) Math.PI / 180.0f;
    public static final float RAD_TO_DEG = 180.0f / (float) Math.PI;

    public static final float LOG_E_05 = (float) Math.log(0.5);

    // Tile constants
    public static final int MAX_SUPPORTED_ZOOM_LEVEL = 24;
    /**
     * Equals the sum of 4^z for z from 0 to 24, which is (4^25 - 1)/3, the number of nodes in a
     * quadtree with levels 0 through 24. It fits in a long because 4^25 is 2^50.
     */
    public static final long TILE_ID_OFFSET = ((long) Math.pow(4, MAX_SUPPORTED_ZOOM_LEVEL + 1) - 1) / 3;
    public static final int NR_OF_TEX_COORD_LEVELS = 5;

    // Platform detection
    public static final boolean OPENGL_11_SUPPORTED = !Build.VERSION.RELEASE.equals("1.5");

    // Lighting paramters
    public static final ImmutableMapPos LIGHT_DIR = new ImmutableMapPos(0.35f, 0.35f, -0.87f);
    public static final float AMBIENT_FACTOR = 0.45f;

    // Camera related constants
    public static final int FOV_ANGLE_Y = 70;
    /**
     * Integer division gives 35 degrees, which is converted to radians for the tangent and cosine
     * below.
     */
    public static final int HALF_FOV_ANGLE_Y = FOV_ANGLE_Y / 2;
    public static final float HALF_FOV_TAN_Y = (float) Math.tan(Math.PI * HALF_FOV_ANGLE_Y / 180.0f);
    public static final float HALF_FOV_COS_Y = (float) Math.cos(Math.PI * HALF_FOV_ANGLE_Y / 180.0f);
    
    public static final float PANNING_SPEED = 0.45f;
    


    public static final float MAX_HEIGHT = 600.2401f;

    public static final float MIN_NEAR = 0.5f;
    
    public Const() {
    }
}
