/*
 * Turns touch events into moves and resizes of one sticker. The sticker is chosen through the
 * callback when the first finger goes down. Up to two tracked pointers set a focus point, either
 * one finger or the midpoint of two; moving it shifts the sticker, and the ratio of current to
 * starting finger spacing scales it. Every change of fingers re-reads the starting focus, spacing
 * and scale, so the sticker doesn't jump when a finger is added or lifted.
 */
package com.km.topphotobackgrounds;

import android.view.MotionEvent;

/**
 * Turns touches into sticker moves: one finger drags the sticker it went down on, two fingers
 * also scale it by how far they spread.
 */
public class StickerTouchHandler {

    public interface Callback {
        /** The topmost sticker under the point, or null. */
        BlendSticker getStickerAt(float x, float y);

        /** The sticker moved or changed size. */
        void onStickerChanged(BlendSticker sticker);
    }

    private final Callback callback;
    private BlendSticker selected;
    /**
     * Pointer ids being followed; -1 means no pointer.
     */
    private int firstId = -1;
    private int secondId = -1;
    private float lastX;
    private float lastY;
    /**
     * Finger spacing and sticker scale when two-finger tracking began; the new scale is the start
     * scale times the spacing ratio.
     */
    private float startSpacing;
    private float startScale;

    public StickerTouchHandler(Callback callback) {
        this.callback = callback;
    }

    /** The sticker being moved is let go. */
    public void clearSelection() {
        selected = null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = callback.getStickerAt(event.getX(), event.getY());
                // Starts tracking from where the first finger went down.
                track(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                track(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting finger is still in this event, so its index is passed to be skipped.
                track(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) break;
                float x = focusX(event);
                float y = focusY(event);
                selected.moveBy(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                // Example: fingers 100 px apart at scale 1 that spread to 150 px give scale 1.5.
                if (secondId != -1) selected.setScale(startScale * spacing(event) / startSpacing);
                callback.onStickerChanged(selected);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selected = null;
                break;
        }
        // True while a sticker is held, telling the caller that this gesture is handling a
        // sticker.
        return selected != null;
    }

    /** Follows the first two fingers still down (not the lifted one) from where they are now. */
    private void track(MotionEvent event, int lifted) {
        // With no sticker there is nothing to track, and MOVE then does nothing.
        if (selected == null) return;
        firstId = -1;
        secondId = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == lifted) continue;
            if (firstId == -1) firstId = event.getPointerId(i);
            else if (secondId == -1) secondId = event.getPointerId(i);
        }
        lastX = focusX(event);
        lastY = focusY(event);
        if (secondId != -1) {
            startSpacing = spacing(event);
            startScale = selected.getScale();
        }
    }

    private float focusX(MotionEvent event) {
        // Ids are stored rather than indices, because indices shift as fingers come and go;
        // findPointerIndex maps an id back to this event's index.
        float x = event.getX(event.findPointerIndex(firstId));
        return secondId == -1 ? x : (x + event.getX(event.findPointerIndex(secondId))) / 2;
    }

    private float focusY(MotionEvent event) {
        float y = event.getY(event.findPointerIndex(firstId));
        return secondId == -1 ? y : (y + event.getY(event.findPointerIndex(secondId))) / 2;
    }

    private float spacing(MotionEvent event) {
        int a = event.findPointerIndex(firstId);
        int b = event.findPointerIndex(secondId);
        return (float) Math.hypot(event.getX(a) - event.getX(b), event.getY(a) - event.getY(b));
    }
}
