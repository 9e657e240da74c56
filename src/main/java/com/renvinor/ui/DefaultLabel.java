/*
 * Measures a title and optional description once, then draws them centered in a rounded callout
 * bubble with a pointer triangle underneath. The constructor fixes the text heights and bubble
 * size from the text bounds. drawMarkerLabel reuses those sizes and the shared triangle paths on
 * every render. It returns a TextureInfo whose texture coordinates cover only the part of the
 * bitmap that holds the label.
 */
package com.renvinor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Default implementation of Label using two lines of text drawn in a callout
 * bubble.
 *
 */
public class DefaultLabel extends Label {
    private static final Typeface boldTypeface = Typeface.create("Arial", Typeface.BOLD);
    private static final Typeface regularTypeface = Typeface.create("Arial", Typeface.NORMAL);
    /**
     * Both triangles are 15 pixels wide at the top. Drawing the smaller inner one in white over
     * the black outer one leaves a black outline on the slanted sides.
     */
    private static final Path markerOuterPath;
    private static final Path markerInnerPath;
    static {
        markerOuterPath = new Path();

        markerOuterPath.moveTo(0, 0);
        markerOuterPath.lineTo(15, 0);
        markerOuterPath.lineTo(7, 15);
        markerOuterPath.lineTo(0, 0);

        markerInnerPath = new Path();

        markerInnerPath.moveTo(2, 0);
        markerInnerPath.lineTo(13, 0);
        markerInnerPath.lineTo(7, 12);
        markerInnerPath.lineTo(2, 0);
    }

    private Paint paint;
    private String title;
    private String description;
    private int titleHeight;
    private int descriptionHeight;
    private int labelWidth;
    private int labelHeight;

    /**
     * Constructs a new DefaultLabel with the specified title but without
     * description field.
     * 
     * @param title
     *                string to be drawn on the callout bubble
     */
    public DefaultLabel(String title) {
        this(title, null);
    }

    /**
     * Constructs a new DefaultLabel with the specified title and description.
     * 
     * @param title
     *                string to be drawn on the callout bubble
     * @param description
     *                string to be drawn below the title
     */
    public DefaultLabel(String title, String description) {
        // With center alignment, drawText takes the horizontal middle as x, which is why the later
        // calls pass labelWidth / 2.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);

        this.title = title;
        this.description = description;

        paint.setTypeface(boldTypeface);
        paint.setTextSize(19);
        Rect titleRect = new Rect();
        // title must not be null, because its length is read directly.
        paint.getTextBounds(title, 0, title.length(), titleRect);
        titleHeight = titleRect.height();

        if (description != null) {
            paint.setTypeface(regularTypeface);
            paint.setTextSize(16);
            Rect descriptionRect = new Rect();
            paint.getTextBounds(description, 0, description.length(),
                    descriptionRect);
            descriptionHeight = descriptionRect.height();

            // Adds 12 pixels of padding on each side, plus 6 pixels between the two lines. For
            // example, a 80x14 title and a 100x12 description give a width of 124 and a height of
            // 14+12+24+6=56.
            labelWidth = Math.max(titleRect.width(), descriptionRect.width())
                    + 24;
            labelHeight = titleRect.height() + descriptionRect.height() + 24 + 6;
        } else {
            labelWidth = titleRect.width() + 24;
            labelHeight = titleRect.height() + 24;
        }
    }

    

    @Override
	public TextureInfo drawMarkerLabel() {

        int bitmapWidth = labelWidth;
        // Adds the 15-pixel triangle height minus 2, because the triangle starts 2 pixels above
        // the bubble's bottom edge. A labelHeight of 56 gives 69.
        int bitmapHeight = labelHeight + 15 - 2;
        int pow2Width = Utils.upperPow2(bitmapWidth);
        int pow2Height = Utils.upperPow2(bitmapHeight);
        // The bitmap is allocated at the upperPow2 sizes, and u and v are the fractions of it that
        // the label fills.
        float u = (float) bitmapWidth / pow2Width;
        float v = (float) bitmapHeight / pow2Height;
        Bitmap label = Bitmap.createBitmap(pow2Width, pow2Height,
                Bitmap.Config.ARGB_8888);
        float texCoords[] = new float[] { 0, v, u, v, 0, 0, u, 0, };
        TextureInfo labelTextureInfo = new TextureInfo(label, texCoords,
                bitmapWidth, bitmapHeight);

        Canvas labelCanvas = new Canvas(labelTextureInfo.bitmap);
        paint.setColor(Color.BLACK);
        // A black rounded rectangle with a white one inset by 2 pixels gives a 2-pixel border.
        labelCanvas.drawRoundRect(new RectF(0, 0, labelWidth, labelHeight), 15,
                15, paint);
        paint.setColor(Color.WHITE);
        labelCanvas.drawRoundRect(new RectF(2, 2, labelWidth - 2,
                labelHeight - 2), 13, 13, paint);

        // Moves the origin so the 15-wide triangle is centered (7 is about half its width) and
        // overlaps the bottom border. The white inner triangle then covers the border, joining the
        // pointer to the bubble. setMatrix(null) undoes this before the text is drawn.
        labelCanvas.translate(labelWidth / 2 - 7, labelHeight - 2);

        paint.setColor(Color.BLACK);
        labelCanvas.drawPath(markerOuterPath, paint);
        paint.setColor(Color.WHITE);
        labelCanvas.drawPath(markerInnerPath, paint);
        labelCanvas.setMatrix(null);

        // Font settings are set again because the constructor may have left the description font
        // on the shared paint.
        paint.setColor(Color.BLACK);
        paint.setTypeface(boldTypeface);
        paint.setTextSize(19);
        // The title baseline is the 12-pixel top padding plus the title height; the description
        // baseline sits a further 6 pixels plus its own height below.
        labelCanvas.drawText(title, labelWidth / 2, 12 + titleHeight, paint);

        if (description != null) {
            paint.setTypeface(regularTypeface);
            paint.setTextSize(16);
            labelCanvas.drawText(description, labelWidth / 2, 12 + titleHeight + 6
                    + descriptionHeight, paint);
        }
        return labelTextureInfo;

    }

    /**
     * @return the title being drawn
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the description being drawn
     */
    public String getDescription() {
        return description;
    }
}
