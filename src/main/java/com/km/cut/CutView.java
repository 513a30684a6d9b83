/*
 * Shows a bitmap fitted and centred in the view, and records one finger outline in the bitmap's
 * own pixel coordinates. matrix maps photo pixels to the view and inverse maps touches back, so
 * the path never depends on the view's size. onDraw maps the path forward into shownPath to draw
 * it over the photo.
 */
package com.km.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo fitted in the view; a finger draws round the part to keep. The path is kept in
 * the photo's own pixels and closed when the finger lifts; a new touch starts it again.
 */
public class CutView extends View {

    private final Path path = new Path();
    private final Path shownPath = new Path();
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;

    public CutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.YELLOW);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fit();
        invalidate();
    }

    /** What was drawn, in the photo's pixels. */
    public Path getPath() {
        return path;
    }

    private void fit() {
        if (bitmap == null) return;
        // CENTER keeps the aspect ratio, scales to the tighter side and centres the other.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Touches need the reverse mapping: with a 2000-pixel-wide photo in a 1000-wide view the
        // scale is 0.5, so a touch at x 100 becomes photo x 200.
        matrix.invert(inverse);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // setBitmap can run before layout, so the fit is worked out again once the view's real
        // size is known.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch drops the old outline, so only the latest one is cut.
                path.reset();
                path.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_UP:
                path.close();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, matrix, null);
        // Drawing from a transformed copy leaves path in photo pixels for getPath.
        path.transform(matrix, shownPath);
        canvas.drawPath(shownPath, linePaint);
    }
}
