/*
 * Exercises the free-collage screen end to end under Robolectric. Tool buttons go through the
 * activity's own onClick, the screens it starts are answered with result intents carrying paths of
 * PNGs written to the cache, and results are checked by drawing the collage view into a bitmap and
 * sampling pixels or by reading its image list. Photo loading and saving run on worker threads, so
 * those tests wait on the main looper until the expected state appears. Each test calls start
 * first, which sets the two fields the helpers use.
 */
package com.km.topphotobackgrounds.freecollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.km.cut.CutActivity;
import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;
import com.km.edit.EditActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.textartlib.TextArtLibActivity;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.BlendSticker;
import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.TestUtil;
import com.km.topphotobackgrounds.freecollage.model.FreeCollageConfig;
import com.km.topphotobackgrounds.freecollage.model.PhotoSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StickerActivityFreeCollageTest {

    /**
     * Set by start; every helper reads it, so start must run first in each test.
     */
    private StickerActivityFreeCollage activity;
    private StickerViewFreeCollage view;

    private void start() {
        activity = Robolectric.buildActivity(StickerActivityFreeCollage.class).setup().get();
        view = activity.findViewById(R.id.sticker);
    }

    private void click(int id) {
        // Calls the activity's click handler directly with the view, so the button need not be
        // touched or laid out.
        activity.onClick(activity.findViewById(id));
    }

    private static File png(String name, int width, int height) throws Exception {
        return TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), width, height, 0);
    }

    /** Answers the screen the activity started last, checking which one it was. */
    private Intent answer(Class<? extends Activity> screen, Intent result) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        return started;
    }

    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Advancing the main looper past the long-press timeout lets the view's delayed long-press
        // check fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void addSticker() throws Exception {
        click(R.id.imageViewSticker);
        // The sticker picker answers with a list of paths, here one 60x60 red-and-blue image.
        answer(StickerCategoryActivity.class, new Intent().putStringArrayListExtra("StickerpathList",
                new ArrayList<String>(Arrays.asList(png("sticker.png", 60, 60).getPath()))));
    }

    @Test
    public void startsOnARandomTextureThatFillsTheViewAndEachThumbnailSwitchesIt() {
        start();
        int right = view.getWidth() - 1, bottom = view.getHeight() - 1;
        Bitmap[] textures = new Bitmap[FreeCollageConfig.TEXTURES.length];
        boolean known = false;
        for (int i = 0; i < textures.length; i++) {
            textures[i] = BitmapFactory.decodeResource(activity.getResources(), FreeCollageConfig.TEXTURES[i]);
            // The background tiles its texture, so the bottom-right pixel is compared with the
            // texture pixel at the same position modulo the texture size; a match with any texture
            // counts.
            known |= pixel(right, bottom) == textures[i].getPixel(right % textures[i].getWidth(), bottom % textures[i].getHeight());
        }
        assertTrue(known);

        click(R.id.imageViewTexture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.teture_option).getVisibility());
        LinearLayout thumbs = activity.findViewById(R.id.containerTextures);
        TestUtil.assertSquare(thumbs.getChildAt(0), 64);
        // The done button must really be on screen, not only flagged visible.
        assertTrue(activity.findViewById(R.id.imageViewTextureDone).getGlobalVisibleRect(new Rect()));
        for (int i = textures.length - 1; i >= 0; i--) {
            thumbs.getChildAt(i).performClick();
            // After each tap the pixel at (5, 5) must equal the chosen texture's own pixel there.
            assertEquals(textures[i].getPixel(5, 5), pixel(5, 5));
        }
    }

    @Test
    public void openImageAddsEveryChosenPhoto() throws Exception {
        start();
        click(R.id.imageViewOpenImage);
        Intent gallery = answer(GalleryMultiSelectionActivity.class, new Intent().putStringArrayListExtra("arrayImage",
                new ArrayList<String>(Arrays.asList(png("a.png", 80, 120).getPath(), png("b.png", 60, 60).getPath()))));
        // The picker is allowed up to ten photos.
        assertEquals(10, gallery.getIntExtra(GalleryExtras.MAX_COUNT, 0));
        // the load task decodes on its worker thread and hands each photo to the UI thread, the last on top
        TestUtil.assertUnchangedOffMainThread(() -> !view.getImages().isEmpty());
        // A centre above zero shows the last image has been placed, not only added.
        TestUtil.waitFor(() -> view.getImages().size() == 2 && view.getImages().get(1).getCenterX() > 0);
        BlendSticker top = view.getImages().get(1);
        assertEquals(60, top.getBitmap().getWidth());
        // Ten pixels right of centre falls in the blue right half of the 60-pixel photo.
        assertTrue(TestUtil.isBluish(pixel((int) top.getCenterX() + 10, (int) top.getCenterY())));
    }

    @Test
    public void addCutGoesThroughGalleryAndCutAndOptionallyEditThenShowsTheCutFirstInTheStrip() throws Exception {
        start();
        File photo = png("photo.png", 100, 100), cut = png("cut.png", 40, 40), edited = png("edited.png", 40, 40);
        LinearLayout strip = activity.findViewById(R.id.linear_layout_cut_photos);

        click(R.id.imageViewAddCut);
        answer(GalleryTabActivity.class, new Intent().putExtra("path", photo.getPath()));
        Intent cutting = answer(CutActivity.class, new Intent().putExtra("path", cut.getPath()));
        // The cut screen receives the gallery's photo under "url".
        assertEquals(photo.getPath(), cutting.getStringExtra("url"));
        TestUtil.waitFor(() -> view.getImages().size() == 1);
        assertEquals(cut.getPath(), strip.getChildAt(0).getTag());

        click(R.id.imageViewAddCut);
        answer(GalleryTabActivity.class, new Intent().putExtra("path", photo.getPath()));
        // The "open advance edit" flag sends the cut on to the edit screen before anything is
        // added.
        answer(CutActivity.class, new Intent().putExtra("path", cut.getPath()).putExtra("open advance edit", true));
        Intent editing = answer(EditActivity.class, new Intent().putExtra("path", edited.getPath()));
        assertEquals(cut.getPath(), editing.getStringExtra("editimagepath"));
        TestUtil.waitFor(() -> view.getImages().size() == 2);
        // The edited image, not the cut, is added and shown first, ahead of the earlier cut.
        assertEquals(edited.getPath(), strip.getChildAt(0).getTag());
    }

    @Test
    public void tappingASavedCutInTheStripAddsIt() throws Exception {
        // Written before start so the strip finds it when it lists the cut folder.
        File saved = TestUtil.writePng(new File(AppPaths.CUT_IMAGES_PATH, "saved.png"), 60, 60, 0);
        start();
        click(R.id.imageViewCutPhoto);
        LinearLayout strip = activity.findViewById(R.id.linear_layout_cut_photos);
        TestUtil.waitFor(() -> strip.findViewWithTag(saved.getPath()) != null);
        TestUtil.assertSquare(strip.getChildAt(0), 72);
        strip.findViewWithTag(saved.getPath()).performClick();
        BlendSticker cut = view.getImages().get(0);
        assertTrue(TestUtil.isBluish(pixel((int) cut.getCenterX() + 10, (int) cut.getCenterY())));
        // Choosing a cut also hides the strip's scroll layout.
        assertEquals(View.GONE, activity.findViewById(R.id.horizontalscrollLayout).getVisibility());
    }

    @Test
    public void stickersAndTextArtAddImagesAtTheCentre() throws Exception {
        start();
        addSticker();
        click(R.id.imageViewAddText);
        answer(TextArtLibActivity.class, new Intent().putExtra("textimgurl", png("text.png", 40, 20).getPath()));
        assertEquals(2, view.getImages().size());
        // 25 pixels right of centre is expected to show the sticker's blue half beyond the edge of
        // the 40-pixel-wide text image on top.
        assertTrue(TestUtil.isBluish(pixel(view.getWidth() / 2 + 25, view.getHeight() / 2)));
    }

    @Test
    public void freehandDrawsWithTheChosenBrushAndUndoesAndRedoes() {
        start();
        click(R.id.imageViewDrawFreehand);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouttopBarFreeHand).getVisibility());
        click(R.id.imageViewBrushSize);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.colorRelative)).getChildCount());
        activity.onBrushStyleChanged(new DrawingObject(Color.BLUE, 20, new BrushSettings()));
        // A blue stroke 20 wide from (50, 100) to (150, 100) passes through (100, 100).
        touch(MotionEvent.ACTION_DOWN, 50, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 100);
        touch(MotionEvent.ACTION_UP, 150, 100);
        assertTrue(TestUtil.isBluish(pixel(100, 100)));
        click(R.id.imageViewUndoClick);
        // Undo removes the stroke and redo restores it, checked at the same pixel.
        assertFalse(TestUtil.isBluish(pixel(100, 100)));
        click(R.id.imageViewRedoClick);
        assertTrue(TestUtil.isBluish(pixel(100, 100)));
    }

    @Test
    public void saveWritesAJpegOrTellsThatTheCollageIsEmpty() throws Exception {
        start();
        click(R.id.imageViewSave);
        assertEquals(activity.getString(R.string.toast_msg_save_clicked), ShadowToast.getTextOfLatestToast());

        addSticker();
        click(R.id.imageViewSave);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        TestUtil.waitFor(() -> activity.getString(R.string.collage_saved_to_gallery).equals(ShadowToast.getTextOfLatestToast()));
        // The saved JPEG is expected to be the only file in Pictures.
        assertTrue(pictures.list()[0].endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(pictures.listFiles()[0].getPath());
        assertTrue(TestUtil.isBluish(saved.getPixel(saved.getWidth() / 2 + 10, saved.getHeight() / 2)));
    }

    @Test
    public void backClosesTheOpenBarFirstThenLeavesAndDeletesTheTempFolder() throws Exception {
        // A file in the temp folder makes the folder exist, so its removal on leaving can be
        // checked.
        TestUtil.writePng(new File(FreeCollageConfig.TEMP_DIR, "t.png"), 4, 4, 0);
        start();
        click(R.id.imageViewDrawFreehand);
        // Back first closes the freehand bar, then the tools bar opened below; only the third
        // press finishes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layouttopBarFreeHand).getVisibility());
        activity.onClickShowToolsDialog(null);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutBottomBar).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(new File(FreeCollageConfig.TEMP_DIR).exists());
    }

    @Test
    public void aPictureWithNoRectLiesInsideTheViewAtMostHalfItsSizeAndOneWithARectFitsIt() {
        start();
        int width = view.getWidth(), height = view.getHeight();
        view.addImage(new PhotoSticker(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), activity.getResources()));
        view.placeImage(activity, null);
        BlendSticker placed = view.getImages().get(0);
        // With no rect, a picture as big as the view is scaled to half and lies within a quarter
        // of the view's size from its centre.
        assertEquals(0.5f, placed.getScale(), 1e-4);
        assertEquals(width / 2f, placed.getCenterX(), width / 4f);
        assertEquals(height / 2f, placed.getCenterY(), height / 4f);

        view.addImage(new PhotoSticker(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), activity.getResources()));
        view.placeImage(activity, new RectF(10, 20, 110, 70));
        BlendSticker fitted = view.getImages().get(1);
        // With a 100x50 rect and a 40x40 picture, scale is min(100/40, 50/40) = 1.25 and the
        // centre is the rect's centre, (60, 45).
        assertEquals(1.25f, fitted.getScale(), 1e-4);
        assertEquals(60f, fitted.getCenterX(), 1e-4);
        assertEquals(45f, fitted.getCenterY(), 1e-4);
    }

    @Test
    public void longPressAsksOnlyForTheTopmostEditablePictureNoKeepsItAndYesDeletesIt() throws Exception {
        start();
        addSticker();
        addSticker();
        PhotoSticker top = (PhotoSticker) view.getImages().get(1);
        // Both stickers sit at the centre, so a long press there hits both and only the later one,
        // drawn on top, may be reported.
        int x = view.getWidth() / 2, y = view.getHeight() / 2;
        final Object[] asked = new Object[1];
        view.setOnTapListener((image, listener) -> asked[0] = image);
        longPress(x, y);
        assertSame(top, asked[0]);

        asked[0] = null;
        // A long press at (5, 5) touches no picture, and in freehand mode a press on the stickers
        // reports nothing either.
        longPress(5, 5);
        view.setFreHandDrawMode(true);
        longPress(x, y);
        assertNull(asked[0]);

        view.setFreHandDrawMode(false);
        // With the activity as listener, a long press opens a confirm dialog: No closes it and
        // keeps both pictures, Yes deletes one.
        view.setOnTapListener(activity);
        longPress(x, y);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.buttonDialogNo).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, view.getImages().size());
        longPress(x, y);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonDialogYes).performClick();
        assertEquals(1, view.getImages().size());
    }
}
