/*
 * Anchors a text string at a map position and renders it into a texture. calculateInternalPos
 * converts the position through the projection and sets a point envelope. setActiveStyle and
 * isNowVisible mark the bitmap dirty, and createBitmap redraws it only when a style is active. The
 * TextureInfo size is the padded pixel size times 0.006 times Const.UNIT_SIZE.
 */
package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.projections.Projection;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

public class Text extends VectorElement {
	private ImmutableMapPos mapPos;
	private ImmutableMapPos internalPos;
	public String text;
	private boolean bitmapDirty = true;
	public TextureInfo textureInfo;
	
	//constructors
	public Text(final ImmutableMapPos mapPos, final String text, final TextStyle style, final Object userData) {
		this(mapPos, text, new StyleSet<TextStyle>(style), userData);
	}
	
	public Text(final ImmutableMapPos mapPos, final String text, final StyleSet<TextStyle> styleSet, final Object userData) {
		super(null, styleSet, userData);
		this.text = text;
		this.mapPos = mapPos;
	}
	
	//Returns the position in internal coordinates
	public ImmutableMapPos getMapPos(){
		// Null until calculateInternalPos has run; the position passed to the constructor is never
		// returned here.
		return internalPos;
	}
	
	@Override
	public void calculateInternalPos(Projection proj){
		internalPos = proj.toInternal(mapPos.x, mapPos.y);
		envelope = new Envelope(new Coordinate(internalPos.x, internalPos.y)); 
	}
	
	public synchronized void isNowVisible() {
		bitmapDirty = true;
	}
	
	/**
	 * Fonts are compared by reference, so an equal but separate Typeface object still forces a
	 * rebuild.
	 */
	@Override
	public synchronized void setActiveStyle(final int zoom) {
		final TextStyle oldStyle = (TextStyle) activeStyle;
		final TextStyle newStyle = (TextStyle) styleSet.getZoomStyle(zoom);
		// Rebuilds on first style or a font, size or color change; moving to a null style keeps the
		// old bitmap.
		if ((oldStyle == null && newStyle != null) || (newStyle != null && oldStyle != null && (newStyle.font != oldStyle.font || newStyle.size != oldStyle.size
				|| newStyle.color.colorInt != oldStyle.color.colorInt)))
			bitmapDirty = true;
		activeStyle = newStyle;
	}
	
	public synchronized void createBitmap() {
		// Check style
		final TextStyle style = (TextStyle) activeStyle;
		if (style == null || !bitmapDirty)
			return;
		// Cleared before drawing, so a later call returns at once unless a new style or a
		// visibility change sets it again.
		bitmapDirty = false;
		
		// Determine text size
		final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(style.font);
		textPaint.setTextSize(style.size);
		final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// The 4 extra pixels leave 2 on each side for the width-4 white stroke, which extends 2
		// pixels past the glyph outline.
		final float textWidth0 = textPaint.measureText(text) + 4;
		final float textHeight0 = -fontMetrics.ascent + fontMetrics.descent + 4;
		final int textWidth = Utils.upperPow2((int) textWidth0);
		final int textHeight = Utils.upperPow2((int) textHeight0);
		// s and t use the unrounded sizes, so they are the fraction of the bitmap that the text
		// fills; e.g. a width of 100.5 in a 128-pixel bitmap gives s ≈ 0.785. Rows grow downward
		// in the bitmap, so t marks the bottom edge of the text and 0 marks the top.
		final float s = textWidth0 / textWidth;
		final float t = textHeight0 / textHeight;
		
		// Texture coordinates and coordinates
		final float texCoords[] = new float[] { 0, t, s, t, 0, 0, s, 0 };
		
		// Bitmap
		final Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// The stroke is drawn first and the fill over it, which leaves a white outline around the
		// colored text. The baseline at 2 - ascent puts the glyph tops 2 pixels below the bitmap
		// edge.
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(4);
		canvas.drawText(text, 2, 2 - fontMetrics.ascent, textPaint);
		textPaint.setColor(style.color.colorInt);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, 2, 2 - fontMetrics.ascent, textPaint);
		
		// Calculate text size
		textureInfo = new TextureInfo(bitmap, texCoords, textWidth0 * 0.006f * Const.UNIT_SIZE, textHeight0 * 0.006f * Const.UNIT_SIZE);
	}
}
