/*
 * Robolectric tests that drive the sticker screen the way a user would. They click buttons, answer
 * picker screens with crafted results and dispatch touches to the view. Pictures are small
 * solid-colour PNGs, and each effect is checked by reading pixels from the view's texture bitmap
 * or from the saved JPEG. Many checks wait, because decoding can finish after the call that
 * triggered it.
 */
package com.km.advancescreenbackground;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.km.common.ColorPreference;
import com.km.cut.CutActivity;
import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;
import com.km.edit.EditActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.textartlib.TextArtExtras;
import com.km.textartlib.TextArtLibActivity;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.TestUtil;
import com.km.topphotobackgrounds.freecollage.model.FreeCollageConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StickerActivityTest {

    // The view is 320x470; the 80x120 photo fills its height, red left of x=160, blue right.
    // A 40x40 sticker is centred: 140..180, 215..255.

    private static String solid(File file, int color) throws Exception {
        // A 40x40 square in one colour, written as a PNG; returns its path.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return TestUtil.writePng(file, bitmap).getPath();
    }

    private static String solid(String name, int color) throws Exception {
        // The same square, written into the app's cache directory.
        return solid(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), color);
    }

    private static StickerActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), StickerActivity.class);
        // setup() takes the activity from create through resume to visible.
        return Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
    }

    private static StickerActivity startWithPhoto() throws Exception {
        return startWithPhoto(new Intent());
    }

    private static StickerActivity startWithPhoto(Intent intent) throws Exception {
        // Writes the 80x120 photo and opens the screen on it through the url extra.
        File photo = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"), 80, 120, 0);
        StickerActivity activity = start(intent.putExtra("url", photo.getPath()));
        // (100, 235) lies in the red half, so a reddish pixel there means the photo has been
        // decoded and drawn.
        TestUtil.waitFor(() -> TestUtil.isReddish(pixel(activity, 100, 235)));
        return activity;
    }

    private static StickerView view(Activity activity) {
        return activity.findViewById(R.id.sticker);
    }

    private static int pixel(Activity activity, int x, int y) {
        // Pixels are read from the view's texture bitmap, which the tests treat as the picture
        // shown.
        return view(activity).getTextureBitmap().getPixel(x, y);
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the last started activity and fails unless it is the expected screen; the returned
        // intent is then answered with receiveResult.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void addSticker(Activity activity, int color) throws Exception {
        // The sticker button opens the sticker picker, which is answered with a one-path list
        // under StickerpathList. The sticker lands centred, over x 140..180 and y 215..255.
        activity.findViewById(R.id.imageViewSticker).performClick();
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(solid("sticker.png", color)));
        shadowOf(activity).receiveResult(next(activity, StickerCategoryActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("StickerpathList", paths));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float x0, float y, float x1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y);
        // Sends one move at the midpoint; drag(200, 100, 280) passes (240, 100), where the
        // freehand tests look.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
        touch(view, MotionEvent.ACTION_UP, x1, y);
    }

    private static Dialog longPress(Activity activity, float x, float y) {
        touch(view(activity), MotionEvent.ACTION_DOWN, x, y);
        // Advancing the main looper by a second lets the long-press timeout fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view(activity), MotionEvent.ACTION_UP, x, y);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the colour swatch and size button of the open picker panel (-1: leave as is), then OK or Cancel. */
    private static void pick(Activity activity, int colorIndex, int sizeIndex, boolean ok) {
        // The open picker is the first child of colorRelative; its rows are colour swatches,
        // sizes, then OK and Cancel.
        ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.colorRelative)).getChildAt(0);
        if (colorIndex >= 0) ((ViewGroup) panel.getChildAt(0)).getChildAt(colorIndex).performClick();
        if (sizeIndex >= 0) ((ViewGroup) panel.getChildAt(1)).getChildAt(sizeIndex).performClick();
        ((ViewGroup) panel.getChildAt(2)).getChildAt(ok ? 0 : 1).performClick();
    }

    /** Waits for the toast that follows the write, then returns the one picture saved. */
    private static File onlySavedPicture(Activity activity) {
        // The toast comes after the file is written, so waiting for it means waiting for the save.
        TestUtil.waitFor(() -> activity.getString(R.string.photo_saved_to_gallery).equals(ShadowToast.getTextOfLatestToast()));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Exactly one JPEG is expected there: this test's own save.
        assertEquals(1, pictures.list().length);
        assertTrue(pictures.list()[0].endsWith(".jpg"));
        return pictures.listFiles()[0];
    }

    @Test
    public void photoShowsAndPasteStripTapAddsCutPhoto() throws Exception {
        File cutDir = new File(AppPaths.CUT_IMAGES_PATH);
        // One cut photo is on disk, so the paste strip should show one item.
        solid(new File(cutDir, "a_cropped.png"), Color.GREEN);
        StickerActivity activity = startWithPhoto();
        assertTrue(TestUtil.isBluish(pixel(activity, 220, 235)));
        LinearLayout strip = activity.findViewById(R.id.containerCutImages);
        // The strip fills later, so the test waits until it has one child per file in the folder.
        TestUtil.waitFor(() -> strip.getChildCount() == cutDir.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPasteList).getVisibility());
        TestUtil.assertSquare(strip.getChildAt(0), 72);
        assertTrue(activity.findViewById(R.id.imageViewAddCut).getGlobalVisibleRect(new Rect()));

        strip.getChildAt(0).performClick();
        // Tapping an item pastes that cut photo centred; (150, 235) lies inside it, and the strip
        // then closes.
        assertEquals(Color.GREEN, pixel(activity, 150, 235));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPasteList).getVisibility());

        // back with the strip open only closes it
        activity.findViewById(R.id.imageButtonIcPaste).performClick();
        // Back is taken by the open strip, and the activity stays.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPasteList).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCutPathThatCannotBeDecodedLeavesThePhotoAlone() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
        // Three bytes are not an image, so nothing decodes and no sticker is added.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        StickerActivity activity = startWithPhoto(new Intent().putExtra("cutPath", broken.getPath()));
        assertFalse(view(activity).hasStickers());
    }

    @Test
    public void openImageAddsPickedPhotoAsSticker() throws Exception {
        StickerActivity activity = startWithPhoto();
        activity.findViewById(R.id.imageViewOpenImage).performClick();
        shadowOf(activity).receiveResult(next(activity, GalleryTabActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", solid("picked.png", Color.GREEN)));
        TestUtil.assertUnchangedOffMainThread(() -> view(activity).hasStickers());
        // The picked photo appears only after a wait, since it is decoded after the result
        // arrives.
        TestUtil.waitFor(() -> pixel(activity, 150, 235) == Color.GREEN);
    }

    @Test
    public void addCutGoesFromGalleryToCutAndEditButtonThroughEditActivity() throws Exception {
        StickerActivity activity = startWithPhoto();
        String picked = solid("picked.png", Color.YELLOW);
        String cut = solid(new File(AppPaths.CUT_IMAGES_PATH, "b_cropped.png"), Color.GREEN);
        activity.findViewById(R.id.imageViewAddCut).performClick();
        shadowOf(activity).receiveResult(next(activity, GalleryTabActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", picked));
        Intent cutIntent = next(activity, CutActivity.class);
        // CutActivity receives the gallery path under url.
        assertEquals(picked, cutIntent.getStringExtra("url"));
        shadowOf(activity).receiveResult(cutIntent, Activity.RESULT_OK, new Intent().putExtra("path", cut));
        // The cut that CutActivity returns is pasted.
        TestUtil.waitFor(() -> pixel(activity, 150, 235) == Color.GREEN);

        activity.findViewById(R.id.imageViewAddCut).performClick();
        shadowOf(activity).receiveResult(next(activity, GalleryTabActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", picked));
        shadowOf(activity).receiveResult(next(activity, CutActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("path", cut).putExtra("open advance edit", true));
        Intent edit = next(activity, EditActivity.class);
        assertEquals(cut, edit.getStringExtra("editimagepath"));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("path", solid("edited.png", Color.MAGENTA)));
        TestUtil.waitFor(() -> pixel(activity, 150, 235) == Color.MAGENTA);
    }

    @Test
    public void stickerPickerAndTextArtEachAddASticker() throws Exception {
        StickerActivity activity = startWithPhoto();
        addSticker(activity, Color.GREEN);
        assertEquals(Color.GREEN, pixel(activity, 150, 235));

        activity.findViewById(R.id.imageViewAddText).performClick();
        Intent textArt = next(activity, TextArtLibActivity.class);
        int texture = textArt.getIntExtra(TextArtExtras.TEXTURE, 0);
        // The text art screen is given one of the collage textures.
        assertTrue(Arrays.stream(FreeCollageConfig.TEXTURES).anyMatch(id -> id == texture));
        shadowOf(activity).receiveResult(textArt, Activity.RESULT_OK, new Intent().putExtra("textimgurl", solid("text.png", Color.YELLOW)));
        // The text picture is added last, so it covers the green sticker at the centre.
        assertEquals(Color.YELLOW, pixel(activity, 150, 235));
    }

    @Test
    public void longPressAsksAndYesRemovesStickerNoKeepsIt() throws Exception {
        StickerActivity activity = startWithPhoto();
        addSticker(activity, Color.GREEN);
        Dialog dialog = longPress(activity, 150, 235);
        assertTrue(dialog.isShowing());
        // No closes the dialog and keeps the sticker.
        dialog.findViewById(R.id.buttonDialogNo).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Color.GREEN, pixel(activity, 150, 235));

        longPress(activity, 150, 235).findViewById(R.id.buttonDialogYes).performClick();
        // Yes removes the sticker; the red photo shows again and the view holds no stickers.
        assertTrue(TestUtil.isReddish(pixel(activity, 150, 235)));
        assertFalse(view(activity).hasStickers());
    }

    @Test
    public void freehandDrawsInChosenColourAndUndoRedoTakeTheStrokeAwayAndBack() throws Exception {
        StickerActivity activity = startWithPhoto();
        activity.findViewById(R.id.imageViewDrawFreehand).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouttopBarFreeHand).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutBottom).getVisibility());
        // Swatch index 3 is green.
        pick(activity, 3, -1, true); // green
        drag(view(activity), 200, 100, 280);
        assertEquals(Color.GREEN, pixel(activity, 240, 100));

        activity.findViewById(R.id.imageViewUndoClick).performClick();
        // (240, 100) is in the blue half, so a bluish pixel means the stroke is gone.
        assertTrue(TestUtil.isBluish(pixel(activity, 240, 100)));
        activity.findViewById(R.id.imageViewRedoClick).performClick();
        assertEquals(Color.GREEN, pixel(activity, 240, 100));

        // Done leaves freehand mode: the bottom bar returns and a drag no longer paints.
        activity.findViewById(R.id.imageViewDoneClick).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBottom).getVisibility());
        drag(view(activity), 200, 150, 280);
        assertTrue(TestUtil.isBluish(pixel(activity, 240, 150)));

        // back with the freehand bar open only closes it
        activity.findViewById(R.id.imageViewDrawFreehand).performClick();
        // Back with the freehand bar open closes the bar and keeps the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layouttopBarFreeHand).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveNeedsAStickerThenWritesJpegAndToasts() throws Exception {
        StickerActivity activity = startWithPhoto();
        activity.findViewById(R.id.imageButtonIcSave).performClick();
        // Saving with no sticker only shows a toast.
        assertEquals(activity.getString(R.string.msg_pls_add_sticker), ShadowToast.getTextOfLatestToast());

        addSticker(activity, Color.GREEN);
        activity.findViewById(R.id.imageButtonIcSave).performClick();
        Bitmap saved = BitmapFactory.decodeFile(onlySavedPicture(activity).getPath());
        // The JPEG has the view's width of 320. Colour checks use loose bounds, because JPEG
        // shifts pixel values slightly.
        assertEquals(320, saved.getWidth());
        assertTrue(TestUtil.isReddish(saved.getPixel(100, 235)));
        assertTrue(Color.green(saved.getPixel(150, 235)) > 200 && Color.red(saved.getPixel(150, 235)) < 60);
    }

    @Test
    public void collageStartsOnFirstTextureMenuChangesItAndSaveWritesTheCollage() throws Exception {
        // Without a photo, the collage starts on the first texture.
        StickerActivity activity = start(new Intent().putExtra("iscollage", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottombar).getVisibility());
        assertEquals(0xff8d6e63, pixel(activity, 0, 0));
        assertEquals(0xffd7ccc8, pixel(activity, 30, 0));

        // Opens the texture menu, which has one item per texture.
        activity.onTextureChoose(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textureMenuLayout).getVisibility());
        LinearLayout menu = activity.findViewById(R.id.textureLayout);
        assertEquals(FreeCollageConfig.TEXTURES.length, menu.getChildCount());
        // The third item switches the texture, which shows at (0, 0) and (0, 20).
        menu.getChildAt(2).performClick();
        assertEquals(0xff388e3c, pixel(activity, 0, 0));
        assertEquals(0xffc8e6c9, pixel(activity, 0, 20));

        addSticker(activity, Color.BLUE);
        activity.findViewById(R.id.imageButtonIcSave).performClick();
        Bitmap saved = BitmapFactory.decodeFile(onlySavedPicture(activity).getPath());
        // Loose bounds again, because the saved file is a JPEG.
        assertTrue(Color.green(saved.getPixel(0, 20)) > 200 && Color.red(saved.getPixel(0, 20)) > 180);
        assertTrue(TestUtil.isBluish(saved.getPixel(160, 235)));
    }

    @Test
    public void strokeKeepsItsBrushUndoTakesLastFirstAndANewStrokeEndsRedo() {
        // A bare view with no activity, laid out at 100x100.
        StickerView view = new StickerView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 100);
        // Undo and redo with nothing drawn must not fail.
        view.undo();
        view.redo();
        view.setFreHandDrawMode(true);
        view.setDrawingObject(new DrawingObject(Color.RED, 6, new BrushSettings()));
        drag(view, 10, 20, 90);
        // The brush changes between the two strokes; each stroke keeps the brush it was drawn
        // with.
        view.setDrawingObject(new DrawingObject(Color.BLUE, 6, new BrushSettings()));
        drag(view, 10, 60, 90);
        assertEquals(Color.RED, view.getTextureBitmap().getPixel(50, 20));
        assertEquals(Color.BLUE, view.getTextureBitmap().getPixel(50, 60));

        view.undo();
        // Undo removes the last stroke first; 0 is a transparent pixel.
        assertEquals(0, view.getTextureBitmap().getPixel(50, 60));
        view.undo();
        assertEquals(0, view.getTextureBitmap().getPixel(50, 20));
        view.redo();
        assertEquals(Color.RED, view.getTextureBitmap().getPixel(50, 20));
        assertEquals(0, view.getTextureBitmap().getPixel(50, 60));

        // A new stroke empties the redo list, so redo does not bring the blue stroke back.
        drag(view, 10, 80, 90);
        view.redo();
        assertEquals(0, view.getTextureBitmap().getPixel(50, 60));
        assertEquals(Color.BLUE, view.getTextureBitmap().getPixel(50, 80));
    }

    @Test
    public void pickerHandsBackColourAndBrushAndTheNextPickerStartsFromThem() throws Exception {
        StickerActivity activity = startWithPhoto();
        activity.findViewById(R.id.imageViewDrawFreehand).performClick();
        // Swatch index 4 is blue and size index 3 is 40 px; OK stores the colour in
        // ColorPreference.
        pick(activity, 4, 3, true); // blue, 40 px
        assertEquals(Color.BLUE, ColorPreference.getColor(activity));

        activity.findViewById(R.id.imageViewBrushSize).performClick();
        // Cancel keeps the stored colour.
        pick(activity, 3, 0, false); // green, 5 px, cancelled
        assertEquals(Color.BLUE, ColorPreference.getColor(activity));

        // a second tap closes the open picker
        activity.findViewById(R.id.imageViewBrushSize).performClick();
        // A second tap on the button closes the open picker, leaving colorRelative empty.
        activity.findViewById(R.id.imageViewBrushSize).performClick();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.colorRelative)).getChildCount());
        activity.findViewById(R.id.imageViewBrushSize).performClick();
        // OK with no taps keeps blue and 40 px.
        pick(activity, -1, -1, true);
        drag(view(activity), 40, 100, 120);
        // The stroke runs along y 100 and is 40 px wide, so it covers y 80..120 and (80, 115) is
        // blue.
        assertEquals(Color.BLUE, pixel(activity, 80, 115));
    }
}
