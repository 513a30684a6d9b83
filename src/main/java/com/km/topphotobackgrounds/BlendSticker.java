/*
 * Holds one picture with its centre, scale and opacity. setCenter, moveBy and setScale change
 * where it lies, contains tests a point against the scaled box around the centre, and draw paints
 * it in that same box. Because both use one box, what is drawn is what can be touched.
 */
package com.km.topphotobackgrounds;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A picture pasted over the photo: drawn at its opacity (0-255), centred on its place, at its
 * scale.
 */
public class BlendSticker {

    private final Bitmap bitmap;
    private int opacity = 255;
    private float centerX;
    private float centerY;
    private float scale = 1f;

    public BlendSticker(Bitmap bitmap, Resources res) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void moveBy(float dx, float dy) {
        centerX += dx;
        centerY += dy;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean contains(float x, float y) {
        // Compares against half the scaled size on each axis. Example: a 40x40 picture at scale 1
        // centred on (160, 235) covers x 140..180 and y 215..255, edges included.
        return Math.abs(x - centerX) <= bitmap.getWidth() * scale / 2
                && Math.abs(y - centerY) <= bitmap.getHeight() * scale / 2;
    }

    public void draw(Canvas canvas, Paint paint) {
        paint.setAlpha(opacity);
        // save and restore keep this translate and scale from reaching later drawing on the
        // canvas.
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale);
        // Drawn about the origin, so the translated point is the centre and scaling grows the
        // picture around it.
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();
    }
}
