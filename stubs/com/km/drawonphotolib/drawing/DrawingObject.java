package com.km.drawonphotolib.drawing;

import android.graphics.Paint;

import com.km.drawonphotolib.settings.BrushSettings;

/**
 * Stand-in for the drawing library's brush: colour, size, opacity (0-255), hardness, flow and
 * spread, and the paint strokes are drawn with.
 */
public class DrawingObject {

    private final int color;
    private final int brushSize;
    private final BrushSettings settings;

    public DrawingObject(int color, int brushSize, BrushSettings settings) {
        this.color = color;
        this.brushSize = brushSize;
        this.settings = settings;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public int getOpacity() {
        return settings.getOpacity();
    }

    public float getHardness() {
        return settings.getHardness();
    }

    public int getFlow() {
        return settings.getFlow();
    }

    public int getSpread() {
        return settings.getSpread();
    }

    /** A round stroke of the brush's colour, size and opacity. */
    public Paint getPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(getOpacity());
        paint.setStrokeWidth(brushSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
}
