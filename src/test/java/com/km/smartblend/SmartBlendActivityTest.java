/*
 * Drives the blend screen under Robolectric with real PNG files on disk. Cut images are written
 * into the shared cut folder with chosen modification times, the screen is started on a two-colour
 * photo, and the drawn blend view is sampled pixel by pixel. clearCuts and the writing of cuts
 * must come before start, because the strip is expected to hold exactly the test's files, newest
 * first. Saving is checked by counting JPEG names in the public Pictures folder.
 */
package com.km.smartblend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.PhotoLicenseActivity;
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
public class SmartBlendActivityTest {

    /**
     * Empties the cut folder so cuts from earlier tests do not join the strip; listFiles gives
     * null when the folder is missing, which ends the loop at once.
     */
    public static void clearCuts() {
        File[] old = new File(AppPaths.CUT_IMAGES_PATH).listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
    }

    /** A one-colour PNG in the cut folder, changed at the given time. */
    static File cutPng(String name, int size, int color, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = TestUtil.writePng(new File(AppPaths.CUT_IMAGES_PATH, name), bitmap);
        // The modification time decides strip order: the file with the larger time is expected
        // first.
        file.setLastModified(modified);
        return file;
    }

    /** Starts the blend screen on a 200x150 photo (red left half, blue right) and waits for it. */
    public static SmartBlendActivity start(String licence) throws Exception {
        // Frame 0 makes the whole photo opaque, red in the left 100 columns and blue in the right.
        File photo = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "base.png"), 200, 150, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartBlendActivity.class)
                .putExtra("url", photo.getPath()).putExtra("licence", licence);
        SmartBlendActivity activity = Robolectric.buildActivity(SmartBlendActivity.class, intent).setup().get();
        // The photo loads off the main thread; until it is drawn the centre pixel is transparent,
        // so full alpha there means it has arrived.
        TestUtil.waitFor(() -> Color.alpha(pixel(activity, 0, 0)) == 255);
        return activity;
    }

    /** The blend view's pixel at the given offset from its centre. */
    public static int pixel(SmartBlendActivity activity, int dx, int dy) {
        View view = activity.findViewById(R.id.sticker);
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2 + dx, view.getHeight() / 2 + dy);
    }

    static int jpegCount() {
        String[] names = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        int count = 0;
        for (int i = 0; names != null && i < names.length; i++) if (names[i].endsWith(".jpg")) count++;
        return count;
    }

    @Test
    public void pastesNewestCutFirstAtSliderOpacityReplacesItSavesAndShowsLicence() throws Exception {
        clearCuts();
        File green = cutPng("green.png", 60, Color.GREEN, 2000000000000L);
        File white = cutPng("white.png", 20, Color.WHITE, 1000000000000L);
        SmartBlendActivity activity = start("https://example.org/licence");
        LinearLayout strip = activity.findViewById(R.id.containerCutImages);
        TestUtil.waitFor(() -> strip.getChildCount() == 2);
        assertEquals(green.getPath(), strip.getChildAt(0).getTag());
        assertEquals(white.getPath(), strip.getChildAt(1).getTag());
        TestUtil.assertSquare(strip.getChildAt(0), 72);

        // With nothing pasted yet, saving only shows a toast asking for a cut.
        activity.findViewById(R.id.imageButtonIcSave).performClick();
        assertEquals(activity.getString(R.string.msg_pls_add_sticker), ShadowToast.getTextOfLatestToast());

        // slider starts at 100 of 255: green over the red half
        strip.getChildAt(0).performClick();
        // At opacity 100/255, green over red gives red 255 × 155/255 = 155 and green 255 × 100/255
        // = 100, within 3 for rounding.
        int blended = pixel(activity, -10, 0);
        assertEquals(155, Color.red(blended), 3);
        assertEquals(100, Color.green(blended), 3);
        // 40 pixels left of centre lies outside the 60-pixel green cut, so the photo's red shows.
        assertTrue(TestUtil.isReddish(pixel(activity, -40, 0)));

        // A second tap replaces the pasted cut rather than adding one: red is expected again 25
        // pixels left, outside the smaller white cut.
        strip.getChildAt(1).performClick();
        assertTrue(TestUtil.isReddish(pixel(activity, -25, 0)));
        ((SeekBar) activity.findViewById(R.id.seekBarOpacity)).setProgress(255);
        assertEquals(Color.WHITE, pixel(activity, -5, 0));

        // Counts are taken before saving because the save ends on a worker thread and is noticed
        // only by a new toast.
        int jpegs = jpegCount();
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.imageButtonIcSave).performClick();
        TestUtil.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(jpegs + 1, jpegCount());
        assertEquals(activity.getString(R.string.photo_saved_to_gallery), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.imgShowLicence).performClick();
        Intent licence = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoLicenseActivity.class.getName(), licence.getComponent().getClassName());
        PhotoLicenseActivity shown = Robolectric.buildActivity(PhotoLicenseActivity.class, licence).setup().get();
        // The licence screen's first content child is expected to be a TextView showing the string
        // passed to start.
        TextView text = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/licence", text.getText().toString());
    }
}
