package com.km.cut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CutActivityTest {

    /** Starts the cut screen on a 100x80 photo, red left half, blue right half. */
    static CutActivity start() throws Exception {
        File photo = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"), 100, 80, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutActivity.class)
                .putExtra("url", photo.getPath()).putExtra("iscut", true).putExtra("result return", true);
        return Robolectric.buildActivity(CutActivity.class, intent).setup().get();
    }

    /** Drags a finger through the given photo points (x, y pairs) on the cut view. */
    static void draw(CutActivity activity, float... points) {
        View view = activity.findViewById(R.id.cutView);
        float scale = Math.min(view.getWidth() / 100f, view.getHeight() / 80f);
        float left = (view.getWidth() - 100 * scale) / 2;
        float top = (view.getHeight() - 80 * scale) / 2;
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, left + points[i] * scale, top + points[i + 1] * scale, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, points.length, MotionEvent.ACTION_UP, left + points[0] * scale, top + points[1] * scale, 0));
    }

    @Test
    public void doneSavesTheDrawnPartAndReturnsItsPath() throws Exception {
        CutActivity activity = start();
        draw(activity, 20, 20, 80, 20, 80, 60, 20, 60);
        activity.onDoneClick(null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.hasExtra("open advance edit"));
        File cut = new File(result.getStringExtra("path"));
        assertEquals(new File(AppPaths.CUT_IMAGES_PATH), cut.getParentFile());
        String name = cut.getName().replace(AppPaths.croppedSuffix + ".png", "");
        Bitmap original = BitmapFactory.decodeFile(AppPaths.cacheFolder + "/" + name + AppPaths.originalSuffix + ".png");
        Bitmap overlay = BitmapFactory.decodeFile(AppPaths.cacheFolder + "/" + name + AppPaths.overlaySuffix + ".png");
        assertEquals(100, original.getWidth());
        assertEquals(0, original.getPixel(5, 5));
        assertTrue(TestUtil.isReddish(original.getPixel(30, 40)));
        assertTrue(TestUtil.isReddish(overlay.getPixel(5, 5)));
        Bitmap trimmed = BitmapFactory.decodeFile(cut.getPath());
        assertEquals(60, trimmed.getWidth(), 1);
        assertEquals(40, trimmed.getHeight(), 1);
        assertTrue(TestUtil.isReddish(trimmed.getPixel(10, 20)));
        assertTrue(TestUtil.isBluish(trimmed.getPixel(trimmed.getWidth() - 10, 20)));
    }

    @Test
    public void nothingDrawnSavesNothingAndCutIsTrimmedToThePhotoAndTransparentOutsideTheLine() throws Exception {
        CutActivity activity = start();
        String[] before = new File(AppPaths.CUT_IMAGES_PATH).list();
        activity.onDoneClick(null);
        draw(activity, 50, 40);
        activity.onEditClick(null);
        draw(activity, 150, 10, 190, 10, 190, 70);
        activity.onDoneClick(null);
        assertEquals(activity.getString(R.string.msg_draw_round_part), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertArrayEquals(before, new File(AppPaths.CUT_IMAGES_PATH).list());

        // a triangle running off the photo's right edge: kept up to the edge, clear above its slope
        draw(activity, 60, 10, 140, 10, 60, 70);
        activity.onEditClick(null);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("open advance edit", false));
        Bitmap trimmed = BitmapFactory.decodeFile(result.getStringExtra("path"));
        assertEquals(40, trimmed.getWidth(), 1);
        assertEquals(60, trimmed.getHeight(), 1);
        assertTrue(TestUtil.isBluish(trimmed.getPixel(5, 5)));
        assertEquals(0, trimmed.getPixel(35, 50));
    }
}
