package com.km.advancescreenbackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;
import com.km.topphotobackgrounds.BlendSticker;
import com.km.topphotobackgrounds.StickerTouchHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A photo fitted in the view, or a tiled texture, with stickers over it, each drawn at its opacity;
 * a finger drags a sticker, two fingers scale it, a long press asks to remove it. In freehand mode
 * a finger draws strokes with the chosen brush instead; strokes can be undone and redone.
 */
public class StickerView extends View implements StickerTouchHandler.Callback {

    public interface OnActionListener {
        void onRemoveRequest(Object sticker, StickerTouchHandler.Callback callback);
    }

    // the photo background and blend save tasks draw the stickers on a worker thread
    protected final List<BlendSticker> stickers = new CopyOnWriteArrayList<BlendSticker>();
    private final StickerTouchHandler touchHandler = new StickerTouchHandler(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF baseRect = new RectF();
    private Bitmap baseImage;
    private Paint texturePaint;
    private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    private final ArrayList<Stroke> undoneStrokes = new ArrayList<Stroke>();
    private boolean freeHandMode;
    private DrawingObject drawingObject = new DrawingObject(Color.WHITE, 10, new BrushSettings());
    private OnActionListener actionListener;
    private final GestureDetector longPressDetector;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                BlendSticker sticker = getStickerAt(e.getX(), e.getY());
                if (sticker != null && actionListener != null) {
                    touchHandler.clearSelection();
                    actionListener.onRemoveRequest(sticker, StickerView.this);
                }
            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    /** Fills the view with the drawable tiled from its top left corner. */
    public void setBackgroundTexture(int drawableId) {
        Bitmap texture = BitmapFactory.decodeResource(getResources(), drawableId);
        texturePaint = new Paint();
        texturePaint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        invalidate();
    }

    /** In cut mode a finger draws the line round the part to keep, as in freehand mode. */
    public void setMode(boolean cutMode) {
        setFreHandDrawMode(cutMode);
    }

    public void setFreHandDrawMode(boolean freeHand) {
        freeHandMode = freeHand;
    }

    public void setDrawingObject(Object object) {
        drawingObject = (DrawingObject) object;
    }

    /** Takes back the last stroke; redo puts it back until a new stroke is drawn. */
    public void undo() {
        if (!strokes.isEmpty()) {
            undoneStrokes.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undoneStrokes.isEmpty()) {
            strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));
            invalidate();
        }
    }

    /** The collage as saved: texture or photo, stickers and strokes, at the view's size. */
    public Bitmap getTextureBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        onDraw(new Canvas(bitmap));
        return bitmap;
    }

    public void setBaseImage(Bitmap bitmap) {
        baseImage = bitmap;
    }

    public void addSticker(BlendSticker sticker) {
        stickers.add(sticker);
    }

    /**
     * Centres the sticker added last where its bitmap, drawn from topLeft, would lie; with fit it
     * is shrunk about that centre until it fits in the view.
     */
    public void positionSticker(Context context, boolean fit, int[] topLeft) {
        BlendSticker sticker = stickers.get(stickers.size() - 1);
        Bitmap bitmap = sticker.getBitmap();
        sticker.setCenter(topLeft[0] + bitmap.getWidth() / 2f, topLeft[1] + bitmap.getHeight() / 2f);
        if (fit) {
            sticker.setScale(Math.min(1f, Math.min(getWidth() * 1f / bitmap.getWidth(),
                    getHeight() * 1f / bitmap.getHeight())));
        }
    }

    public void removeObject(Object object) {
        stickers.remove(object);
        invalidate();
    }

    public void clearSelection() {
        touchHandler.clearSelection();
    }

    public boolean hasStickers() {
        return !stickers.isEmpty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (freeHandMode) {
            return drawStroke(event);
        }
        longPressDetector.onTouchEvent(event);
        return touchHandler.onTouchEvent(event);
    }

    /** A new stroke keeps the brush chosen when it starts, and ends what redo could bring back. */
    private boolean drawStroke(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(drawingObject.getPaint());
                stroke.path.moveTo(event.getX(), event.getY());
                strokes.add(stroke);
                undoneStrokes.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                Path path = strokes.get(strokes.size() - 1).path;
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public BlendSticker getStickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) return stickers.get(i);
        }
        return null;
    }

    @Override
    public void onStickerChanged(BlendSticker sticker) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (texturePaint != null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), texturePaint);
        }
        if (baseImage != null) {
            float scale = Math.min(getWidth() * 1f / baseImage.getWidth(), getHeight() * 1f / baseImage.getHeight());
            float width = baseImage.getWidth() * scale;
            float height = baseImage.getHeight() * scale;
            baseRect.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                    (getWidth() + width) / 2, (getHeight() + height) / 2);
            paint.setAlpha(255);
            canvas.drawBitmap(baseImage, null, baseRect, paint);
        }
        for (BlendSticker sticker : stickers) {
            sticker.draw(canvas, paint);
        }
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }
}
