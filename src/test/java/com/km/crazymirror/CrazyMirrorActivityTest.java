/*
 * Drives the mirror screen end to end and checks its two helpers on their own. The main test
 * writes a photo to the cache and starts CrazyMirrorActivity with its path as "imgPath". It reads
 * results back through shown() and polls with TestUtil.waitFor, because the rendered bitmap, the
 * saved file and the toasts appear only later. It then switches background, saves twice (into a
 * writable Pictures folder, then into one replaced by a link to /proc) and presses back twice. The
 * last two tests call MirrorLoader and MirrorRenderer directly, with no activity.
 */
package com.km.crazymirror;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrazyMirrorActivityTest {

    /**
     * Returns the bitmap behind the mirror image view, or null while the view has no drawable yet;
     * the cast relies on the activity setting a BitmapDrawable.
     */
    private Bitmap shown(CrazyMirrorActivity activity) {
        ImageView view = activity.findViewById(R.id.imageview_crazymirror);
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void rendersPhotoInMirrorSwitchesBackgroundSavesAndClosesPanelsOnBack() throws Exception {
        File photo = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png"), 80, 120, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrazyMirrorActivity.class).putExtra("imgPath", photo.getPath());
        ActivityController<CrazyMirrorActivity> controller = Robolectric.buildActivity(CrazyMirrorActivity.class, intent).setup();
        CrazyMirrorActivity activity = controller.get();
        TestUtil.waitFor(() -> shown(activity) != null);
        Bitmap first = shown(activity);
        // background_1's mirror (40,40)-(200,280): the photo shows flipped, blue on the left
        assertTrue(TestUtil.isBluish(first.getPixel(90, 160)));
        assertTrue(TestUtil.isReddish(first.getPixel(150, 160)));
        // Pixel (5, 5) lies outside the mirror area, so it shows the first background itself; the
        // second background is told apart by a different value at the same spot.
        assertEquals(0xff2e7d32, first.getPixel(5, 5));

        activity.onClickBackgrounds(null);
        activity.findViewById(R.id.bg2).performClick();
        // Compares by reference: a new bitmap object means the activity rendered again with the
        // chosen background.
        TestUtil.waitFor(() -> shown(activity) != first);
        assertEquals(0xff6a1b9a, shown(activity).getPixel(5, 5));
        // Choosing a background also hides the backgrounds panel.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mirror_backgrounds).getVisibility());

        activity.onClickSave(null);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // list() is null until the Pictures folder exists, so both checks are needed before
        // counting exactly one saved file.
        TestUtil.waitFor(() -> pictures.list() != null && pictures.list().length == 1);
        assertTrue(pictures.list()[0].endsWith(".jpg"));
        TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.photo_saved_to_gallery), ShadowToast.getTextOfLatestToast());

        // a Pictures folder nothing can be written to: the save fails and says so
        pictures.listFiles()[0].delete();
        // The saved file and then the empty folder are removed so that a symbolic link can take
        // the folder's path.
        pictures.delete();
        java.nio.file.Files.createSymbolicLink(pictures.toPath(), new File("/proc").toPath());
        // The count taken before the second save lets the wait tell the new failure toast from the
        // earlier success toast.
        int toasts = ShadowToast.shownToastCount();
        activity.onClickSave(null);
        TestUtil.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.unable_to_save), ShadowToast.getTextOfLatestToast());

        activity.onClickMirrors(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mirror_effect).getVisibility());
        // The first back press only closes the open panel; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mirror_effect).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loaderReadsAsset() {
        List<MirrorSpec> specs = MirrorLoader.loadMirrors(RuntimeEnvironment.getApplication(), "mirror.txt");
        // The asset holds two mirror specs, and the first one's area is the rectangle the main
        // test checks pixels in.
        assertEquals(2, specs.size());
        assertEquals("background_2", specs.get(1).backgroundName);
        assertEquals(new Rect(40, 40, 200, 280), specs.get(0).area);
    }

    @Test
    public void rendererLeavesBackgroundWithoutPhoto() {
        Bitmap background = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        background.eraseColor(0xff00ff00);
        // With a null photo, pixel (50, 50), inside the mirror area, keeps the background's
        // colour.
        assertEquals(0xff00ff00, MirrorRenderer.render(new MirrorSpec("m", "b", new Rect(10, 10, 90, 90)), background, null).getPixel(50, 50));
    }
}
