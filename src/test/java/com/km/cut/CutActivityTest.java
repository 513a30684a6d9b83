/*
 * Tests the freehand cut screen, both on its own and as a step of the blend screen. start() opens
 * CutActivity on a cached 100x80 photo, and draw() turns photo coordinates into touch events on
 * the cut view, so tests can describe outlines in photo pixels. The first test follows the whole
 * round trip. The blend's add-cut button opens the gallery, and the chosen path starts the cut
 * screen. The finished cut comes back as a file in AppPaths.CUT_IMAGES_PATH, with an untrimmed
 * copy and an overlay in AppPaths.cacheFolder, and the blend then shows it. The second test covers
 * outlines too small to cut and outlines that run past the photo.
 */
package com.km.cut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.km.edit.EditActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.smartblend.SmartBlendActivity;
import com.km.smartblend.SmartBlendActivityTest;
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
        // The view shows the 100x80 photo scaled to fit and centred, so photo points map through
        // one scale plus a margin; for a 200x200 view the scale is min(2, 2.5) = 2, left is 0 and
        // top is (200 - 160) / 2 = 20, which puts photo point (10, 10) at (20, 40).
        float scale = Math.min(view.getWidth() / 100f, view.getHeight() / 80f);
        float left = (view.getWidth() - 100 * scale) / 2;
        float top = (view.getHeight() - 80 * scale) / 2;
        for (int i = 0; i < points.length; i += 2) {
            // The first point presses down and the rest move, with each event's time set to its
            // index in the array.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, left + points[i] * scale, top + points[i + 1] * scale, 0));
        }
        // Lifting at the first point closes the outline.
        view.dispatchTouchEvent(MotionEvent.obtain(0, points.length, MotionEvent.ACTION_UP, left + points[0] * scale, top + points[1] * scale, 0));
    }

    @Test
    public void addCutGoesGalleryCutAndBackWithNewSticker() throws Exception {
        // Earlier cuts are cleared so that the blend's strip ends up with exactly one child.
        SmartBlendActivityTest.clearCuts();
        SmartBlendActivity blend = SmartBlendActivityTest.start(null);
        File photo = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"), 100, 80, 0);
        blend.findViewById(R.id.imageViewAddCut).performClick();
        Intent gallery = shadowOf(blend).getNextStartedActivity();
        assertEquals(GalleryTabActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(blend.getString(R.string.select_image), gallery.getStringExtra(GalleryExtras.EXTRA_TITLE));
        // Feeding the gallery's result back makes the blend start the cut screen with the picked
        // path as "url".
        shadowOf(blend).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
        Intent cutIntent = shadowOf(blend).getNextStartedActivity();
        assertEquals(photo.getPath(), cutIntent.getStringExtra("url"));

        // the red left part of the photo, 30x60
        CutActivity cut = Robolectric.buildActivity(CutActivity.class, cutIntent).setup().get();
        draw(cut, 10, 10, 40, 10, 40, 70, 10, 70);
        cut.onDoneClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        Intent result = shadowOf(cut).getResultIntent();
        File cutFile = new File(result.getStringExtra("path"));
        assertEquals(new File(AppPaths.CUT_IMAGES_PATH), cutFile.getParentFile());
        // The shared base name is recovered by stripping the cropped suffix, and the cached
        // original and overlay files are found by adding their own suffixes to it.
        String name = cutFile.getName().replace(AppPaths.croppedSuffix + ".png", "");
        Bitmap original = BitmapFactory.decodeFile(AppPaths.cacheFolder + "/" + name + AppPaths.originalSuffix + ".png");
        Bitmap overlay = BitmapFactory.decodeFile(AppPaths.cacheFolder + "/" + name + AppPaths.overlaySuffix + ".png");
        // The untrimmed original is clear outside the drawn outline at (60, 40) and keeps red
        // inside it at (20, 40), while the overlay keeps the whole photo, blue at (60, 40).
        assertEquals(0, original.getPixel(60, 40));
        assertTrue(TestUtil.isReddish(original.getPixel(20, 40)));
        assertTrue(TestUtil.isBluish(overlay.getPixel(60, 40)));
        Bitmap trimmed = BitmapFactory.decodeFile(cutFile.getPath());
        // The outline spans 40 - 10 = 30 by 70 - 10 = 60 photo pixels, and the trimmed cut matches
        // that within one pixel.
        assertEquals(30, trimmed.getWidth(), 1);
        assertEquals(60, trimmed.getHeight(), 1);

        // back in the blend: the cut lies centred over the photo's blue half at opacity 100
        shadowOf(blend).receiveResult(cutIntent, Activity.RESULT_OK, result);
        // TestUtil.assertUnchangedOffMainThread is given the same red-channel condition that the
        // next wait needs, together with the strip's thumbnail.
        TestUtil.assertUnchangedOffMainThread(() -> Color.red(SmartBlendActivityTest.pixel(blend, 10, 0)) > 50);
        LinearLayout strip = blend.findViewById(R.id.containerCutImages);
        TestUtil.waitFor(() -> strip.getChildCount() == 1 && Color.red(SmartBlendActivityTest.pixel(blend, 10, 0)) > 50);
        // The strip's thumbnail is tagged with the cut file's path.
        assertEquals(cutFile.getPath(), strip.getChildAt(0).getTag());
        assertEquals(100, Color.red(SmartBlendActivityTest.pixel(blend, 10, 0)), 3);

        // with the edit button the cut goes through the edit screen first
        shadowOf(blend).receiveResult(cutIntent, Activity.RESULT_OK, new Intent(result).putExtra("open advance edit", true));
        // The same result plus "open advance edit" makes the blend start EditActivity on the cut
        // file instead of placing it, and asks for a result back.
        Intent edit = shadowOf(blend).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(cutFile.getPath(), edit.getStringExtra("editimagepath"));
        assertTrue(edit.getBooleanExtra("result return", false));
    }

    @Test
    public void nothingDrawnSavesNothingAndCutIsTrimmedToThePhotoAndTransparentOutsideTheLine() throws Exception {
        CutActivity activity = start();
        String[] before = new File(AppPaths.CUT_IMAGES_PATH).list();
        // Done with no outline, and Edit after a single tap, each show a toast and leave the
        // screen open, and no file is added to the cut folder.
        activity.onDoneClick(null);
        draw(activity, 50, 40);
        activity.onEditClick(null);
        assertEquals(activity.getString(R.string.msg_draw_round_part), ShadowToast.getTextOfLatestToast());
        // One toast per click, so two clicks give two toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertArrayEquals(before, new File(AppPaths.CUT_IMAGES_PATH).list());

        // a triangle running off the photo's right edge: kept up to the edge, clear above its slope
        draw(activity, 60, 10, 140, 10, 60, 70);
        // Edit finishes the cut like Done but also sets "open advance edit" in the result.
        activity.onEditClick(null);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("open advance edit", false));
        Bitmap trimmed = BitmapFactory.decodeFile(result.getStringExtra("path"));
        // Points past x = 100 are clipped to the photo, so the width is 100 - 60 = 40 and the
        // height 70 - 10 = 60.
        assertEquals(40, trimmed.getWidth(), 1);
        assertEquals(60, trimmed.getHeight(), 1);
        // Trimmed pixel (5, 5) is photo pixel (65, 15), in the blue half; trimmed pixel (35, 50)
        // is photo pixel (95, 60), where the slope from (140, 10) to (60, 70) sits at x = 140 - 80
        // * 50 / 60 ≈ 73, so that pixel lies outside the outline and stays clear.
        assertTrue(TestUtil.isBluish(trimmed.getPixel(5, 5)));
        assertEquals(0, trimmed.getPixel(35, 50));
    }
}
