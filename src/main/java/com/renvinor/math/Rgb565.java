/*
 * Converts between 16-bit 5-6-5 colours, red in the top five bits and blue in the low five, and
 * RGB channels.
 */
package com.renvinor.math;

public class Rgb565 {
  public static float[] unpack(int rgb565) {
    float[] rgb = new float[3];
    rgb[2] = (rgb565 & 0x1F) * (255.0f/31.0f) / 255.0f;
    rgb[1] = ((rgb565 >> 5) & 0x3F) * (255.0f/63.0f) / 255.0f;
    rgb[0] = ((rgb565 >> 11) & 0x1F) * (255.0f/31.0f) / 255.0f;
    return rgb;
  }
  
  public static int pack(byte[] rgb) {
    int rgb565 = 0;
    // Masking reads bytes as unsigned; 255 becomes 31, and 128 gives 15.56, rounded to 16.
    rgb565 |= Math.round(((rgb[0] & 0xFF) / (255.0f/31.0f)));
    rgb565 <<= 6;
    rgb565 |= Math.round(((rgb[1] & 0xFF) / (255.0f/63.0f)));
    rgb565 <<= 5;
    rgb565 |= Math.round(((rgb[2] & 0xFF) / (255.0f/31.0f)));
    return rgb565;
  }
}
