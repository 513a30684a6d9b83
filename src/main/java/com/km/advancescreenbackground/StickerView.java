package com.km.advancescreenbackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.topphotobackgrounds.BlendSticker;
import com.km.topphotobackgrounds.StickerTouchHandler;

import java.util.ArrayList;

/**
 * A photo fitted in the view with stickers over it, each drawn at its opacity; a finger drags a
 * sticker, two fingers scale it.
 */
public class StickerView extends View implements StickerTouchHandler.Callback {

    private final ArrayList<BlendSticker> stickers = new ArrayList<BlendSticker>();
    private final StickerTouchHandler touchHandler = new StickerTouchHandler(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF baseRect = new RectF();
    private Bitmap baseImage;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
    }

    public void clearSelection() {
        touchHandler.clearSelection();
    }

    public boolean hasStickers() {
        return !stickers.isEmpty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouchEvent(event);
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
    }
}
