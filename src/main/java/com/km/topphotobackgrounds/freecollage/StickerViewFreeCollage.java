package com.km.topphotobackgrounds.freecollage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.km.advancescreenbackground.StickerView;
import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;
import com.km.topphotobackgrounds.BlendSticker;
import com.km.topphotobackgrounds.StickerTouchHandler;
import com.km.topphotobackgrounds.freecollage.model.PhotoSticker;
import com.km.topphotobackgrounds.freecollage.model.listeners.TextureListener;

import java.util.List;
import java.util.Random;

/**
 * The free collage: a texture with PhotoStickers on it. As on StickerView, a finger drags a
 * picture, two fingers scale it, a long press asks to delete it, and in freehand mode a finger
 * draws strokes that can be undone and redone. The picture last touched is framed, except while
 * the collage is drawn for saving.
 */
public class StickerViewFreeCollage extends StickerView implements TextureListener {

    public interface OnTapListener {
        void onDeleteRequest(Object image, TextureListener listener);
    }

    public boolean isSaving;
    private final Paint framePaint = new Paint();
    private Bitmap texture;

    public StickerViewFreeCollage(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.YELLOW);
    }

    public void setOnTapListener(final OnTapListener listener) {
        setOnActionListener(new OnActionListener() {
            @Override
            public void onRemoveRequest(Object image, StickerTouchHandler.Callback callback) {
                if (((PhotoSticker) image).isEditable()) {
                    listener.onDeleteRequest(image, StickerViewFreeCollage.this);
                }
            }
        });
    }

    /** The background, drawn from the top left corner at its own size. */
    public void setTexture(Bitmap bitmap) {
        texture = bitmap;
    }

    /** Strokes are drawn in this colour until a brush is chosen. */
    public void setDrawColor(int color) {
        setDrawingObject(new DrawingObject(color, 10, new BrushSettings()));
    }

    public void addImage(PhotoSticker image) {
        addSticker(image);
    }

    public List<BlendSticker> getImages() {
        return stickers;
    }

    public void removeImage(Object image) {
        removeObject(image);
    }

    public boolean hasImages() {
        return hasStickers();
    }

    public void positionImage(Context context, boolean fit, int[] topLeft) {
        positionSticker(context, fit, topLeft);
    }

    /**
     * Fits the last added picture into the rect, centred. With no rect it is shrunk to at most half
     * the view and put at a random spot inside it.
     */
    public void placeImage(Context context, RectF rect) {
        BlendSticker image = stickers.get(stickers.size() - 1);
        Bitmap bitmap = image.getBitmap();
        if (rect == null) {
            float scale = Math.min(1f, Math.min(getWidth() / 2f / bitmap.getWidth(), getHeight() / 2f / bitmap.getHeight()));
            float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
            Random random = new Random();
            float left = random.nextFloat() * (getWidth() - width), top = random.nextFloat() * (getHeight() - height);
            rect = new RectF(left, top, left + width, top + height);
        }
        image.setCenter(rect.centerX(), rect.centerY());
        image.setScale(Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight()));
    }

    private static RectF rectOf(BlendSticker image) {
        float halfWidth = image.getBitmap().getWidth() * image.getScale() / 2;
        float halfHeight = image.getBitmap().getHeight() * image.getScale() / 2;
        return new RectF(image.getCenterX() - halfWidth, image.getCenterY() - halfHeight,
                image.getCenterX() + halfWidth, image.getCenterY() + halfHeight);
    }

    /** The topmost picture under the point becomes the selected one; an unmovable one is passed by. */
    @Override
    public BlendSticker getStickerAt(float x, float y) {
        BlendSticker touched = super.getStickerAt(x, y);
        if (touched != null && !((PhotoSticker) touched).isMovable()) {
            touched = null;
        }
        for (BlendSticker image : stickers) {
            ((PhotoSticker) image).setSelected(image == touched);
        }
        invalidate();
        return touched;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (texture != null) {
            canvas.drawBitmap(texture, 0, 0, null);
        }
        super.onDraw(canvas);
        for (BlendSticker image : stickers) {
            if (((PhotoSticker) image).isSelected() && !isSaving) {
                canvas.drawRect(rectOf(image), framePaint);
            }
        }
    }
}
