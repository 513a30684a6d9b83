package com.km.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.LoadListener;

import java.util.ArrayList;

/**
 * Shows a cut photo fitted to the view. A finger stroke erases (makes transparent) or, in adder
 * mode, paints back the original photo's pixels; zoom mode pans and pinches instead; effect mode
 * ignores touches. Strokes are kept in photo pixels so they can be undone, redone and laid again
 * over a new effect bitmap.
 */
public class EraseView extends View {

    private static class Stroke {
        final Path path = new Path();
        float width;
        boolean adder;
    }

    private LoadListener loadListener;
    /** The shown photo without strokes: the source or its current effect. */
    private Bitmap base;
    /** The untouched photo the adder paints back from; null turns restoring off. */
    private Bitmap originalBmp;
    /** base with the strokes laid on it. */
    private Bitmap result;
    private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    private final ArrayList<Stroke> undone = new ArrayList<Stroke>();
    private final Matrix matrix = new Matrix();
    /** The flips laid on the strokes since the source photo was set. */
    private final Matrix flips = new Matrix();
    private final Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private boolean zoom;
    private boolean adderMode;
    private boolean effectMode;
    private int brushSize = 50;
    private float lastX, lastY;

    public EraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint.setAlpha(80);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (base != null) {
            fit();
        } else if (oldw == 0 && oldh == 0 && loadListener != null) {
            loadListener.loadBitmaps();
        }
    }

    /** original is the photo to edit, overlay the whole photo the adder restores from (may be null). */
    public void setBitmaps(Bitmap original, Bitmap overlay) {
        AppPaths.sourceBitmap = original;
        // a new photo has no flip output yet
        EditCache.bitmap = null;
        base = original;
        originalBmp = overlay;
        strokes.clear();
        undone.clear();
        flips.reset();
        fit();
        redraw();
    }

    public void setOriginalBmp(Bitmap bitmap) {
        originalBmp = bitmap;
    }

    /** Shows the given effect of the photo with the strokes so far. */
    public void setEffectBitmap(Bitmap bitmap) {
        base = bitmap;
        redraw();
    }

    /** Mirrors the strokes, done and undone, with the flip FlipTask laid on the photo. */
    public void flipStrokes(Matrix flip) {
        transformStrokes(flip);
        flips.postConcat(flip);
    }

    /** Takes the flips off the strokes again (each flip undoes itself), as the original is unflipped. */
    public void unflipStrokes() {
        transformStrokes(flips);
        flips.reset();
    }

    private void transformStrokes(Matrix transform) {
        for (Stroke stroke : strokes) {
            stroke.path.transform(transform);
        }
        for (Stroke stroke : undone) {
            stroke.path.transform(transform);
        }
    }

    /** Makes the strokes so far part of the source photo and starts a new undo history. */
    public void reset() {
        AppPaths.sourceBitmap = result.copy(Bitmap.Config.ARGB_8888, false);
        base = AppPaths.sourceBitmap;
        strokes.clear();
        undone.clear();
        flips.reset();
        redraw();
    }

    public Bitmap getErasedBitmap() {
        return result;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public void setAdderMode(boolean adderMode) {
        this.adderMode = adderMode;
        invalidate();
    }

    public void setEffectMode(boolean effectMode) {
        this.effectMode = effectMode;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            redraw();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            redraw();
        }
    }

    /** Editing is over: the undo history is dropped. */
    public void finishDrawing() {
        strokes.clear();
        undone.clear();
    }

    public void release() {
        if (result != null) {
            result.recycle();
            result = null;
        }
        base = null;
        originalBmp = null;
    }

    private void fit() {
        matrix.setRectToRect(new RectF(0, 0, base.getWidth(), base.getHeight()), new RectF(0, 0, getWidth(), getHeight()),
                Matrix.ScaleToFit.CENTER);
    }

    private void redraw() {
        result = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        invalidate();
    }

    private void drawStroke(Canvas canvas, Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.width);
        if (stroke.adder) {
            if (originalBmp == null) {
                return;
            }
            paint.setShader(new BitmapShader(originalBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        canvas.drawPath(stroke.path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (result == null || effectMode) {
            return true;
        }
        if (zoom) {
            scaleDetector.onTouchEvent(event);
            int index = 0;
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) {
                index = 1;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            }
            lastX = event.getX(index);
            lastY = event.getY(index);
            invalidate();
            return true;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = { event.getX(), event.getY() };
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            Stroke stroke = new Stroke();
            stroke.width = brushSize / matrix.mapRadius(1);
            stroke.adder = adderMode;
            stroke.path.moveTo(point[0], point[1]);
            stroke.path.lineTo(point[0], point[1]);
            strokes.add(stroke);
            undone.clear();
            break;
        case MotionEvent.ACTION_MOVE:
            strokes.get(strokes.size() - 1).path.lineTo(point[0], point[1]);
            break;
        default:
            return true;
        }
        drawStroke(new Canvas(result), strokes.get(strokes.size() - 1));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (result == null) {
            return;
        }
        if (adderMode && originalBmp != null) {
            // shows faintly what the adder can bring back
            canvas.drawBitmap(originalBmp, matrix, overlayPaint);
        }
        canvas.drawBitmap(result, matrix, null);
    }
}
