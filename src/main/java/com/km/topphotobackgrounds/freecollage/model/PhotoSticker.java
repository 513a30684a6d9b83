package com.km.topphotobackgrounds.freecollage.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A picture on the free collage: its bitmap, where its centre lies and how far it is scaled.
 */
public class PhotoSticker {

    /** Where a picture lies: its centre in view pixels and its scale. */
    public static class State {
        public float centerX, centerY, scale;

        public State(float centerX, float centerY, float scale) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
        }
    }

    private final Bitmap bitmap;
    private final Paint framePaint = new Paint();
    private State state;
    private String path;
    private boolean selected;
    private boolean editable = true, movable = true;

    public PhotoSticker(Bitmap bitmap, Resources resources) {
        this.bitmap = bitmap;
        state = new State(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, 1f);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * resources.getDisplayMetrics().density);
        framePaint.setColor(Color.YELLOW);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public RectF getRect() {
        float halfWidth = bitmap.getWidth() * state.scale / 2, halfHeight = bitmap.getHeight() * state.scale / 2;
        return new RectF(state.centerX - halfWidth, state.centerY - halfHeight, state.centerX + halfWidth, state.centerY + halfHeight);
    }

    /** Draws the bitmap in its place, framed when it is selected and the frame is wanted. */
    public void draw(Canvas canvas, boolean showFrame) {
        RectF rect = getRect();
        canvas.drawBitmap(bitmap, null, rect, null);
        if (selected && showFrame) {
            canvas.drawRect(rect, framePaint);
        }
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** An editable picture may be deleted with a long press. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** A movable picture may be dragged and scaled. */
    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }
}
