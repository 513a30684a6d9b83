/*
 * Exercises the erase-and-effects screen through touch strokes and effect-menu clicks, checking
 * the bitmap that EraseView.getErasedBitmap() reports. The helpers start the activity with a
 * result requested and wait for the erased bitmap. They map photo pixels to view points from the
 * static AppPaths.sourceBitmap, send one-move strokes, and click menu entries by their icon in
 * AppPaths.effectIcons. cutWithCache() lays out the files the cut screen leaves behind, so the
 * erase, undo, restore and save tests work on a cut that has an overlay to restore from.
 * quadrants() gives a small four-colour photo for the filter and flip tests.
 */
package com.km.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private static EditActivity start(String path) {
        // Opening by path uses the "editimagepath" extra.
        return start(new Intent().putExtra("editimagepath", path));
    }

    private static EditActivity start(Intent intent) {
        // Every start asks for a result, so tests can read the saved path back from the result
        // intent.
        intent.setClass(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("result return", true);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The erased bitmap appears only after the image loads, and later helpers such as at()
        // depend on it.
        TestUtil.waitFor(() -> view(activity).getErasedBitmap() != null);
        return activity;
    }

    private static EraseView view(EditActivity activity) {
        return (EraseView) activity.findViewById(R.id.sticker);
    }

    private static Bitmap shown(EditActivity activity) {
        return view(activity).getErasedBitmap();
    }

    /** The view point showing photo pixel (x, y): the photo is fitted to the view and centred. */
    private static float[] at(EditActivity activity, float x, float y) {
        EraseView view = view(activity);
        Bitmap bitmap = AppPaths.sourceBitmap;
        // Worked example: a 100x100 photo in a 400x300 view has scale min(4, 3) = 3, so photo
        // pixel (30, 50) maps to (200 + (30 - 50) * 3, 150 + 0) = (140, 150); the photo size comes
        // from the static AppPaths.sourceBitmap, so this relies on the started activity having set
        // it to the image it shows.
        float scale = Math.min(view.getWidth() / (float) bitmap.getWidth(), view.getHeight() / (float) bitmap.getHeight());
        return new float[] { view.getWidth() / 2f + (x - bitmap.getWidth() / 2f) * scale, view.getHeight() / 2f + (y - bitmap.getHeight() / 2f) * scale };
    }

    /** A finger stroke from photo pixel (x0, y0) to (x1, y1). */
    private static void stroke(EditActivity activity, float x0, float y0, float x1, float y1) {
        float[] from = at(activity, x0, y0), to = at(activity, x1, y1);
        long time = SystemClock.uptimeMillis();
        // Down at the start point, one move and up at the end point, each a millisecond apart; a
        // stroke with equal ends is a single dab.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            float[] p = i == 0 ? from : to;
            MotionEvent event = MotionEvent.obtain(time, time + i, actions[i], p[0], p[1], 0);
            view(activity).dispatchTouchEvent(event);
            // Each event is recycled once dispatched, since obtain() hands out pooled instances.
            event.recycle();
        }
    }

    private static void pickEffect(EditActivity activity, int iconId) {
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.textureLayout);
        // Menu children are in the same order as AppPaths.effectIcons, so the icon's index picks
        // the child; an icon not in the array clicks nothing.
        for (int i = 0; i < AppPaths.effectIcons.length; i++) {
            if (AppPaths.effectIcons[i] == iconId) menu.getChildAt(i).performClick();
        }
    }

    /** Whether shown is expected mirrored left-right (h) and/or top-bottom (v). */
    private static boolean flipped(Bitmap expected, Bitmap shown, boolean h, boolean v) {
        // Compares every pixel over expected's size and stops at the first difference; with h and
        // v both false it is an exact pixel match.
        int w = expected.getWidth(), ht = expected.getHeight();
        for (int x = 0; x < w; x++)
            for (int y = 0; y < ht; y++)
                if (expected.getPixel(h ? w - 1 - x : x, v ? ht - 1 - y : y) != shown.getPixel(x, y)) return false;
        return true;
    }

    /** A cut (red and blue inside a transparent frame) as CutActivity leaves it: with its untrimmed copy and a green photo in the cache. */
    private static File cutWithCache(String name) throws Exception {
        // The three files share one base name with the cut screen's suffixes: the untrimmed
        // original and the overlay go in the cache folder, and the cropped cut goes in
        // AppPaths.CUT_IMAGES_PATH, which is the file returned and opened.
        new File(AppPaths.cacheFolder).mkdirs();
        TestUtil.writePng(new File(AppPaths.cacheFolder, name + AppPaths.originalSuffix + ".png"), 100, 100, 10);
        // The overlay is plain green, so any restored pixel can be told apart from the cut's own
        // red and blue.
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        TestUtil.writePng(new File(AppPaths.cacheFolder, name + AppPaths.overlaySuffix + ".png"), photo);
        return TestUtil.writePng(new File(AppPaths.CUT_IMAGES_PATH, name + AppPaths.croppedSuffix + ".png"), 100, 100, 10);
    }

    @Test
    public void erasesUndoesRestoresFromOverlayAndSavesTrimmedResultToOpenedPath() throws Exception {
        File cut = cutWithCache("job");
        EditActivity activity = start(cut.getPath());
        assertTrue(view(activity).getWidth() > 0);

        // A short stroke across (30, 50) erases that pixel; undo brings back its red and redo
        // clears it again.
        stroke(activity, 28, 50, 32, 50);
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(30, 50));
        activity.onUndoClick(null);
        assertTrue(TestUtil.isReddish(shown(activity).getPixel(30, 50)));
        activity.onRedoClick(null);
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(30, 50));

        // zoom mode moves the photo (here there and back) instead of drawing
        activity.onZoomClick(null);
        // The two strokes cancel out, and (65, 50) keeps its blue, which shows that zoom mode did
        // not erase.
        stroke(activity, 60, 50, 70, 50);
        stroke(activity, 70, 50, 60, 50);
        assertTrue(TestUtil.isBluish(shown(activity).getPixel(65, 50)));

        activity.onAdderClick(null);
        // Corner (3, 3) lies in the cut's transparent frame, so anything visible there in the
        // drawn view comes from the overlay.
        float[] corner = at(activity, 3, 3);
        Bitmap screen = Bitmap.createBitmap(view(activity).getWidth(), view(activity).getHeight(), Bitmap.Config.ARGB_8888);
        view(activity).draw(new Canvas(screen));
        // the photo shows faintly where it can be restored
        int faint = screen.getPixel((int) corner[0], (int) corner[1]);
        assertTrue(Color.alpha(faint) > 0 && Color.alpha(faint) < 255 && Color.green(faint) > 200);
        // Restoring along x = 3 from y 48 to 52 copies the overlay's green into the cut at (3,
        // 50), while (3, 20), outside the stroke, stays clear.
        stroke(activity, 3, 48, 3, 52);
        assertEquals(Color.GREEN, shown(activity).getPixel(3, 50));
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(3, 20));

        activity.findViewById(R.id.imageButtonIcDone).performClick();
        // Saving ends with the activity finishing, so the test waits for that before reading the
        // result.
        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With only "editimagepath" given, the result path is the opened file itself, and the
        // saved image overwrites it.
        assertEquals(cut.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
        Bitmap saved = BitmapFactory.decodeFile(cut.getPath());
        // trimmed to the frame's inside plus the restored strip on the left
        assertEquals(80, saved.getHeight());
        // The restored green column on the left widens the trimmed image beyond the frame's inside
        // but keeps it under the full 100.
        assertTrue(saved.getWidth() < 100 && saved.getWidth() > 80);
        assertEquals(Color.GREEN, saved.getPixel(0, 40));
        assertEquals(Color.TRANSPARENT, saved.getPixel(30, 40));
    }

    @Test
    public void croppedPathExtrasSaveOverTheCachedOriginalAndToTheTrimmedPath() throws Exception {
        File cut = cutWithCache("crop"), trimmed = new File(AppPaths.CUT_IMAGES_PATH, "crop_trimmed.png");
        // Here the opened, original and trimmed paths come from three separate extras, with the
        // first two pointing at the cropped cut.
        EditActivity activity = start(new Intent().putExtra(EditActivity.croppedPathExtra, cut.getPath())
                .putExtra(EditActivity.originalPathExtra, cut.getPath()).putExtra(EditActivity.trimmedPathExtra, trimmed.getPath()));
        stroke(activity, 28, 50, 32, 50);
        activity.findViewById(R.id.imageButtonIcDone).performClick();
        TestUtil.waitFor(activity::isFinishing);
        // The result names the trimmed path, which holds the trimmed image, while the erased spot
        // shows up at untrimmed coordinates (30, 50) in the cache folder's original for the base
        // name "crop".
        assertEquals(trimmed.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertEquals(80, BitmapFactory.decodeFile(trimmed.getPath()).getHeight());
        assertEquals(Color.TRANSPARENT, BitmapFactory.decodeFile(AppPaths.cacheFolder + "/crop" + AppPaths.originalSuffix + ".png").getPixel(30, 50));
    }

    @Test
    public void aFailedSaveSaysSoAndKeepsTheScreenOpen() throws Exception {
        cutWithCache("locked");
        // The returned PNG is a regular file, so a path inside it cannot be written;
        // cutWithCache("locked") supplies the cache files for the same base name.
        File notAFolder = quadrants();
        EditActivity activity = start(new File(notAFolder, "locked" + AppPaths.croppedSuffix + ".png").getPath());
        activity.findViewById(R.id.imageButtonIcDone).performClick();
        // The save fails with the unable_to_save toast, and the screen stays open.
        TestUtil.waitFor(() -> activity.getString(R.string.unable_to_save).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void effectOnRestorableCutAsksFirstThenKeepsErasedPartsAndStopsRestoring() throws Exception {
        EditActivity activity = start(cutWithCache("fx").getPath());
        stroke(activity, 28, 50, 32, 50);
        // Picking an effect on a cut that can still be restored opens a confirm dialog; No leaves
        // the image unfiltered, so (14, 50) stays red.
        pickEffect(activity, R.drawable.effect_sepia_normal);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogNo).performClick();
        assertTrue(TestUtil.isReddish(shown(activity).getPixel(14, 50)));

        pickEffect(activity, R.drawable.effect_sepia_normal);
        // Yes applies the filter; the erased spot stays clear and the adder label is hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogYes).performClick();
        TestUtil.waitFor(() -> !TestUtil.isReddish(shown(activity).getPixel(14, 50)));
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(30, 50));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_adder).getVisibility());
        // the erasing became part of the photo: undo has nothing left, the adder nothing to restore from
        activity.onUndoClick(null);
        // Undo after the confirmed effect leaves the erased spot clear.
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(30, 50));
        activity.onAdderClick(null);
        // A restore stroke at the place that gave green in the first test now leaves (3, 50)
        // clear.
        stroke(activity, 3, 48, 3, 52);
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(3, 50));
    }

    /** Red top-left, blue top-right, green bottom-left, transparent bottom-right. */
    private static File quadrants() throws Exception {
        // 20x20 with 10-pixel quadrants, so (2, 2) is red and (15, 15) is transparent.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 20; y++)
                bitmap.setPixel(x, y, y < 10 ? (x < 10 ? Color.RED : Color.BLUE) : (x < 10 ? Color.GREEN : Color.TRANSPARENT));
        return TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "q.png"), bitmap);
    }

    @Test
    public void filtersChangePixelsKeepAlphaOriginalRestoresAndFlipsMirror() throws Exception {
        EditActivity activity = start(quadrants().getPath());
        Bitmap source = AppPaths.sourceBitmap;
        int red = source.getPixel(2, 2);

        pickEffect(activity, R.drawable.effect_blackandwhite_normal);
        // The test waits here because the shown pixel changes only once the filter has run.
        TestUtil.waitFor(() -> shown(activity).getPixel(2, 2) != red);
        int gray = shown(activity).getPixel(2, 2);
        // Black and white gives equal red, green and blue, and the transparent quadrant stays
        // transparent, so alpha is kept.
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(15, 15));

        pickEffect(activity, R.drawable.effect_orignal_normal);
        // Original brings back the exact source, with no flip.
        assertTrue(flipped(source, shown(activity), false, false));

        pickEffect(activity, R.drawable.effect_sepia_normal);
        TestUtil.waitFor(() -> shown(activity).getPixel(2, 2) != red);
        int sepia = shown(activity).getPixel(2, 2);
        // Sepia on red gives a warm tone with red above green above blue, and blue above zero.
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia) && Color.blue(sepia) > 0);

        pickEffect(activity, R.drawable.effect_oldphoto_normal);
        // Old photo is detected by its difference from sepia, so the two filters must give
        // different values for the same red pixel.
        TestUtil.waitFor(() -> shown(activity).getPixel(2, 2) != sepia);
        int old = shown(activity).getPixel(2, 2);
        assertTrue(Color.red(old) > Color.green(old) && Color.green(old) > Color.blue(old) && Color.blue(old) > 0);
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(15, 15));

        // Original is picked first so that the flips apply to the unfiltered photo.
        pickEffect(activity, R.drawable.effect_orignal_normal);
        pickEffect(activity, R.drawable.effect_fliphorizontal_normal);
        // Flips stack: horizontal and then vertical mirrors the image both ways.
        TestUtil.waitFor(() -> flipped(source, shown(activity), true, false));
        pickEffect(activity, R.drawable.effect_flipvertical_normal);
        TestUtil.waitFor(() -> flipped(source, shown(activity), true, true));
        // After both flips, shown pixel (4, 4) is source pixel (19 - 4, 19 - 4) = (15, 15), in the
        // transparent quadrant.
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(4, 4));
    }

    @Test
    public void filterChosenAfterFlipKeepsFlipAndFlipsStackOnFilterUntilOriginal() throws Exception {
        EditActivity activity = start(quadrants().getPath());
        Bitmap source = AppPaths.sourceBitmap;
        // The expected images are built with ImageFilters directly from the same source bitmap.
        Bitmap bw = ImageFilters.blackAndWhite(source);

        pickEffect(activity, R.drawable.effect_blackandwhite_normal);
        TestUtil.waitFor(() -> flipped(bw, shown(activity), false, false));
        pickEffect(activity, R.drawable.effect_fliphorizontal_normal);
        TestUtil.waitFor(() -> flipped(bw, shown(activity), true, false));
        // a filter after a flip works on the flipped image
        Bitmap sepiaOfBw = ImageFilters.sepia(bw);
        pickEffect(activity, R.drawable.effect_sepia_normal);
        TestUtil.waitFor(() -> flipped(sepiaOfBw, shown(activity), true, false));
        pickEffect(activity, R.drawable.effect_flipvertical_normal);
        TestUtil.waitFor(() -> flipped(sepiaOfBw, shown(activity), true, true));

        // original drops every effect: the next filter and flip start from the photo again
        pickEffect(activity, R.drawable.effect_orignal_normal);
        // After original, sepia and a flip start from the source again, with no earlier horizontal
        // flip.
        assertTrue(flipped(source, shown(activity), false, false));
        Bitmap sepia = ImageFilters.sepia(source);
        pickEffect(activity, R.drawable.effect_sepia_normal);
        TestUtil.waitFor(() -> flipped(sepia, shown(activity), false, false));
        pickEffect(activity, R.drawable.effect_flipvertical_normal);
        TestUtil.waitFor(() -> flipped(sepia, shown(activity), false, true));
    }

    @Test
    public void flipMovesErasedSpotToMirroredPlaceUndoRestoresItThereAndOriginalMovesItBack() throws Exception {
        // Pixel (20, 20) and its mirror (160 - 1 - 20, 20) = (139, 20) lie in differently coloured
        // parts of this 160x120 photo, as the assertions show.
        EditActivity activity = start(TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "flip.png"), 160, 120, 0).getPath());
        // A dab at (20, 20) erases only that spot.
        stroke(activity, 20, 20, 20, 20);
        pickEffect(activity, R.drawable.effect_fliphorizontal_normal);
        // After a horizontal flip the erased spot shows at (139, 20), and (20, 20) shows the blue
        // from the other side.
        TestUtil.waitFor(() -> TestUtil.isBluish(shown(activity).getPixel(20, 20)));
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(139, 20));
        // Undo restores the spot where it now shows, at the mirrored place.
        activity.onUndoClick(null);
        assertTrue(TestUtil.isReddish(shown(activity).getPixel(139, 20)));
        // the original photo is unflipped, and so are its strokes
        activity.onRedoClick(null);
        // Redo erases the spot again, and original then unflips the photo and moves the spot back
        // with it.
        pickEffect(activity, R.drawable.effect_orignal_normal);
        assertEquals(Color.TRANSPARENT, shown(activity).getPixel(20, 20));
        assertTrue(TestUtil.isBluish(shown(activity).getPixel(139, 20)));
    }

    @Test
    public void noImageClosesAndAllErasedIsNotSaved() throws Exception {
        // Only create() runs: with no image extra the activity finishes there and shows the
        // no_cut_photo_to_edit toast.
        EditActivity closed = Robolectric.buildActivity(EditActivity.class, new Intent()).create().get();
        assertTrue(closed.isFinishing());
        assertTrue(ShadowToast.showedToast(closed.getString(R.string.no_cut_photo_to_edit)));

        // A new ARGB_8888 bitmap starts transparent, so only these two red pixels are visible, and
        // one stroke from (50, 50) to (51, 51) erases both.
        Bitmap dot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        dot.setPixel(50, 50, Color.RED);
        dot.setPixel(51, 51, Color.RED);
        File file = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dot.png"), dot);
        EditActivity activity = start(file.getPath());
        stroke(activity, 50, 50, 51, 51);
        // An all-clear result shows the empty_image_cant_saved toast, keeps the screen open and
        // leaves the file on disk with its red pixel.
        activity.findViewById(R.id.imageButtonIcDone).performClick();
        assertEquals(activity.getString(R.string.empty_image_cant_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(Color.RED, BitmapFactory.decodeFile(file.getPath()).getPixel(50, 50));
    }
}
