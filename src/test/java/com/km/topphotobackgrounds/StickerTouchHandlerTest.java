/*
 * Checks the sticker view's touch handling with synthetic multi-pointer events. A down selects the
 * sticker under the finger and moves drag it; a second pointer switches to pinch scaling about the
 * sticker's centre; lifting it resumes dragging from the remaining finger; clearSelection stops
 * further moves.
 */
package com.km.topphotobackgrounds;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.km.advancescreenbackground.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerTouchHandlerTest {

    /** A touch event with one pointer per x, y pair; pointer ids are 0, 1, ... */
    static MotionEvent event(int action, float... xy) {
        // Each pointer takes an x, y pair; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Pointer index 1 sits in the action's index bits, marking the second pointer as the one going
     * down or up.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void oneFingerDragsTheStickerUnderItTwoScaleItAndLettingGoStops() {
        StickerView view = new StickerView(RuntimeEnvironment.getApplication(), null);
        BlendSticker sticker = new BlendSticker(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), null);
        view.addSticker(sticker);
        // The test expects the 40-pixel sticker's centre at (100, 100) after placement.
        view.positionSticker(view.getContext(), false, new int[] {80, 80});

        // a touch beside the sticker takes nothing
        assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 150)));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 170, 170));
        assertEquals(100, sticker.getCenterX(), 0.01);

        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 110, 100)));
        // The finger moved by (30, 20), so the centre goes from (100, 100) to (130, 120).
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 140, 120));
        assertEquals(130, sticker.getCenterX(), 0.01);
        assertEquals(120, sticker.getCenterY(), 0.01);

        // fingers 40 apart about (160, 120) spread to 80 apart: twice the size, centre kept
        view.onTouchEvent(event(SECOND_DOWN, 140, 120, 180, 120));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120, 120, 200, 120));
        // Scale follows the ratio of finger spacing, 80 / 40 = 2.
        assertEquals(2f, sticker.getScale(), 0.01);
        assertEquals(130, sticker.getCenterX(), 0.01);
        // At scale 2 the sticker is 80 wide about x 130, spanning 90 to 170.
        assertTrue(sticker.contains(165, 120));

        // the second finger lifts: the first drags on from where it is, without a jump
        view.onTouchEvent(event(SECOND_UP, 120, 120, 200, 120));
        // The remaining finger was at (120, 120); moving to (125, 110) shifts the centre by (5,
        // -10) to (135, 110).
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 125, 110));
        assertEquals(135, sticker.getCenterX(), 0.01);
        assertEquals(110, sticker.getCenterY(), 0.01);
        assertEquals(2f, sticker.getScale(), 0.01);

        view.clearSelection();
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 200));
        assertEquals(135, sticker.getCenterX(), 0.01);
    }
}
