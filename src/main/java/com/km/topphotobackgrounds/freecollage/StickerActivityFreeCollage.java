/*
 * Hosts a free-form collage editor in which StickerViewFreeCollage draws a tiled texture
 * background with photos, stickers, text art and freehand strokes on top. Screens started with
 * startActivityForResult (gallery, cut, edit, sticker picker, text art) come back through
 * onActivityResult. It either adds a bitmap at once, or fills selectedPaths and placeAtCenter so
 * StickerLoadTask can decode the photos off the UI thread and post them to the view. Cut photos
 * found in AppPaths.CUT_IMAGES_PATH are listed by a background task and shown as tappable
 * thumbnails in a horizontal strip. Saving draws the view into a bitmap that SaveCollageTask hands
 * to BitmapSaver. onCreate sets up screenSize, the dialogs, the panels and thumbnailLoader, which
 * the later handlers rely on.
 */
package com.km.topphotobackgrounds.freecollage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ads.manager.AdHelper;
import com.c.a.b.d_2;
import com.km.cut.CutActivity;
import com.km.drawonphotolib.ColorPicker;
import com.km.drawonphotolib.brushstyles.ChangeBrushStyleListener;
import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;
import com.km.edit.EditActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.common.ColorPreference;
import com.km.textartlib.TextArtExtras;
import com.km.textartlib.TextArtLibActivity;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.BitmapSaver;
import com.km.topphotobackgrounds.R;
import com.km.thumbnail.ThumbnailLoader;
import com.km.topphotobackgrounds.freecollage.model.FreeCollageConfig;
import com.km.topphotobackgrounds.freecollage.model.PhotoSticker;
import com.km.topphotobackgrounds.freecollage.model.ResourceSticker;
import com.km.topphotobackgrounds.freecollage.model.TextSticker;
import com.km.topphotobackgrounds.freecollage.model.listeners.TextureListener;
import com.km.topphotobackgrounds.freecollage.util.RoundedImageView;
import com.km.topphotobackgrounds.ImageFileInfo;
import com.km.topphotobackgrounds.FileDateComparator;
import com.km.topphotobackgrounds.FileUtils;
import com.km.topphotobackgrounds.PasteLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Responsibility: 1) To show the collage using given image
 *                       paths and stickers 2) Save the collage after
 *                       required processing 3) To provide customization
 *                       of collage background using texture
 */
public class StickerActivityFreeCollage extends Activity implements OnClickListener, ChangeBrushStyleListener, StickerViewFreeCollage.OnTapListener {

    /**
     * Created in initViews at 150 by 150 and used by addCutPhoto and addStickersFromPaths to fill
     * each strip thumbnail; initViews creates it before loadCutPhotos starts the task whose result
     * needs it.
     */
    public ThumbnailLoader thumbnailLoader;
    /**
     * Refilled in onCreate from the R.array.font_names resource; it is cleared first so the names
     * are not appended twice.
     */
    private ArrayList<String> fontNames = new ArrayList<String>();
    /**
     * Drawable id of the current background texture, chosen at random in onCreate and replaced
     * when a texture thumbnail is tapped; the text art screen receives it as its TEXTURE extra.
     */
    private int textureId;
    /**
     * When true, onCreate passes the stored color_2 to replaceLastImage instead of setting the
     * freehand draw colour from color_1.
     */
    private boolean useSecondColor;
    /**
     * textureOption is the texture panel; colorView is the picker's view, added to colorLayout
     * when the picker opens and removed when it closes.
     */
    private View textureOption, colorView;
    /**
     * Every addition follows the same pattern: addImage first, then positionImage or placeImage to
     * set its spot, then invalidate to redraw.
     */
    private StickerViewFreeCollage stickerView;
    /**
     * hintLayout is hidden by onClickCloseHint; colorLayout is looked up in showBrushPicker when
     * the picker opens.
     */
    private RelativeLayout hintLayout, colorLayout;
    /**
     * textureContainer holds the texture thumbnails, bottomBar is the tool bar toggled by
     * onClickShowToolsDialog, and cutPhotosContainer is the strip of cut photo thumbnails.
     */
    private LinearLayout textureContainer, bottomBar, cutPhotosContainer;
    /**
     * Bar shown while freehand drawing is active; the back button and the done button both hide
     * it.
     */
    private View topBarFreeHand;
    /**
     * Opens the bottom bar; hidden while a panel that covers the bottom is open and shown again
     * when that panel closes.
     */
    private ImageView toolsDialogButton;
    /**
     * saveProgressDialog is shown by SaveCollageTask.onPreExecute and dismissed in onSaved;
     * waitDialog is shown and dismissed the same way by StickerLoadTask. Both are built in
     * onCreate, before any task can start.
     */
    private ProgressDialog saveProgressDialog, waitDialog = null;
    private Context context;
    /**
     * Static, set in onCreate to FreeCollageConfig.COLLAGE_DIR, and the directory is created when
     * missing.
     */
    private static File tempDir;
    /**
     * Read from the launching intent's titleKey extra in onCreate.
     */
    private String title;
    /**
     * Kept between calls so showBrushPicker can tell whether the picker is already open and toggle
     * it.
     */
    public ColorPicker colorPicker;
    /**
     * The brush values are copied from the last DrawingObject in onBrushStyleChanged.
     * rotationAngle is different: it is the EXIF rotation that decodeSampledBitmap found for the
     * photo it decoded last.
     */
    private int brushSize, brushOpacity, brushShadow, rotationAngle, brushBlur, brushSpacing;
    /**
     * Null until the first brush arrives; it is passed to each new ColorPicker so the picker
     * reopens with the brush last chosen.
     */
    private BrushSettings brushSettings;
    /**
     * Decides how request 100 is handled. True forwards the picked photo to CutActivity under
     * request 20; false adds the returned list directly. imageViewAddCut sets it to true and
     * imageViewOpenImage sets it to false.
     */
    boolean cutAfterPick = true;
    /**
     * Last brush received from the picker; its values feed the brush fields and brushSettings.
     */
    private DrawingObject drawingObject;
    /**
     * Request codes of the text art and sticker screens
     */
    private final int textArtRequestCode = 1100, stickerRequestCode = 1001;
    /**
     * Filled by getScreenSize in onCreate and used for the texture bitmap size, the PasteLoader
     * size limits and the random offsets in replaceLastImage.
     */
    private Point screenSize;

    // Paths of the images that StickerLoadTask adds to the collage
    ArrayList<String> selectedPaths;
    /**
     * Set to true by request codes 10, 20 and 30 and cleared in StickerLoadTask.onPostExecute. It
     * is read on the background thread to choose between centring a photo and letting placeImage
     * place it, so a request 100 list load, which leaves it false, uses placeImage.
     */
    private boolean placeAtCenter;

    /**
     * nextInt(length) returns an index from 0 to length - 1, so any element can be chosen; a
     * five-texture array gives indexes 0 to 4. An empty array makes nextInt throw
     * IllegalArgumentException.
     */
    public static int pickRandom(int[] array) {
        return array[new Random().nextInt(array.length)];
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static Point getScreenSize(Display display) {
        // Display.getSize appeared in API 13, so on older platforms the call throws
        // NoSuchMethodError; that error is caught to fall back on the deprecated getWidth and
        // getHeight.
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) { // Older device
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    private void saveCollage(Bitmap image) {
        // The task takes ownership of the bitmap and recycles it after saving, so the caller must
        // not draw or reuse it afterwards.
        new SaveCollageTask(image).execute();
    }

    private void addCutPhoto(String path) {

        // Builds one strip thumbnail for a photo that was just cut; its view id comes from the
        // path's hashCode and its tag holds the path the click handler reads back.
        RelativeLayout mainLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_paste_item, null);
        mainLayout.setId(path.hashCode());
        mainLayout.setTag(path);
        mainLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This loader is given the full screen size, whereas the loader in
                // addStickersFromPaths is given half of it.
                PasteLoader loader = new PasteLoader(StickerActivityFreeCollage.this, screenSize.x, screenSize.y);
                // A tap closes the strip and brings back the tools button before the photo is
                // added.
                cutPhotosContainer.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.VISIBLE);
                // The path is read from the tapped view's tag, so each thumbnail loads its own
                // file.
                String path = (String) v.getTag();
                if (!TextUtils.isEmpty(path)) {
                    Bitmap sticker = loader.loadBitmap(path, true);

                    if (sticker != null) {
                        // Added as a ResourceSticker, while thumbnails from loadCutPhotos add a
                        // PhotoSticker that records its path.
                        ResourceSticker mResourceSticker = new ResourceSticker(sticker, getResources());
                        stickerView.addImage(mResourceSticker);
                        // Top-left point that centres the sticker: a 1080 by 1600 view and a 400
                        // by 300 sticker give 1080/2 - 200 = 340 and 1600/2 - 150 = 650.
                        int[] points = {stickerView.getWidth() / 2 - sticker.getWidth() / 2,
                                stickerView.getHeight() / 2 - sticker.getHeight() / 2};
                        stickerView.positionImage(StickerActivityFreeCollage.this, true, points);
                        stickerView.invalidate();
                    }

                }
            }
        });
        ImageView imageView = (ImageView) mainLayout.findViewById(R.id.imageViewCategoryIcon);
        thumbnailLoader.loadThumbnail(path, imageView);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout_cut_photos);
        // Inserted at index 0, so a newly cut photo appears at the front of the strip, ahead of
        // the thumbnails loadCutPhotos appended.
        linearLayout.addView(mainLayout, 0);
    }

    /**
     * Rebuilds the topmost sticker when it is a TextSticker, using the given font name and colour
     * while keeping its text, size and transform state. A null font or a colour of 0 means keep
     * the current one, so a fully transparent black cannot be chosen through this method.
     */
    private void replaceLastImage(String string, int color) {

        int x, y;
        Random rnd = new Random();
        // The starting offset is a quarter of the screen on each axis; a 1080 by 1920 screen gives
        // x = 270 and y = 480.
        x = (int) (screenSize.x * 0.25); // offset so that image can be viewed
        // properly
        y = (int) (screenSize.y * 0.25);
        int width = screenSize.x;
        int height = screenSize.y;

        // Random shift within the screen less a 100 pixel margin. With the numbers above,
        // nextInt(1080 - 270 - 100 = 710) puts x between 270 and 979, and nextInt(1920 - 480 - 100
        // = 1340) puts y between 480 and 1819.
        x = x + rnd.nextInt(width - x - 100);
        y = y + rnd.nextInt(height - y - 100);

        Resources resources = getResources();
        // Nothing happens when the view is empty or when its last image is not text.
        if (stickerView.getImages().size() > 0) {

            Object lastObject = stickerView.getImages().get(stickerView.getImages().size() - 1);
            if (lastObject instanceof TextSticker) {
                TextSticker stickerText = null;

                if (color == 0) {
                    color = ((TextSticker) lastObject).getColor();
                }

                if (string == null)
                    string = ((TextSticker) lastObject).getFontName();

                String text = ((TextSticker) lastObject).getText();

                // Hex form of the chosen colour, handed to TextSticker together with the int
                // value.
                String hexColor = toHexColor(color);

                int textSize = ((TextSticker) lastObject).getTextSize();

                // The state is captured before the old sticker is removed, so the new one can take
                // over its position and transform.
                PhotoSticker.State photoStickerData = ((TextSticker) lastObject).getState();

                // The old sticker is removed from the list and the new one is appended, which
                // keeps the replacement at the top of the drawing order.
                stickerView.getImages().remove(lastObject);

                stickerText = new TextSticker(text, string, textSize, color, hexColor, resources, getBaseContext());
                stickerText.setEditable(true);
                stickerText.setMovable(true);

                stickerView.addImage(stickerText);

                // A 100 by 50 box whose bottom edge sits at y; x = 300 and y = 600 give the
                // rectangle (300, 550, 400, 600).
                RectF rectF = new RectF(x, y - 50, x + 100, y);
                stickerView.placeImage(this, rectF);

                // Applied after placeImage so the saved state overrides the random placement; with
                // no saved state the random spot is kept.
                if (photoStickerData != null) {
                    stickerText.setState(photoStickerData);
                }

                stickerView.invalidate();
            }

        }
    }

    /*
     * Adds a thumbnail of every saved cut photo to the footer of the layout;
     * tapping a thumbnail adds that photo to the collage
     */
    private void addStickersFromPaths(ArrayList<ImageFileInfo> paths) {
        // Called on the UI thread from the loading task's result. It adds one thumbnail per saved
        // cut photo in list order, each tagged with its path.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < paths.size(); i++) {
            RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.layout_paste_item, null);
            // The view id is the list index here, unlike addCutPhoto, which uses the path's
            // hashCode.
            mainLayout.setId(i);

            mainLayout.setTag(paths.get(i).getPath());
            mainLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loader is limited to half the screen on each axis; a 1080 by 1920 screen
                    // gives 540 by 960.
                    PasteLoader loader = new PasteLoader(StickerActivityFreeCollage.this, screenSize.x / 2, screenSize.y / 2);
                    cutPhotosContainer.setVisibility(View.GONE);
                    toolsDialogButton.setVisibility(View.VISIBLE);
                    String path = (String) v.getTag();

                    if (!TextUtils.isEmpty(path)) {
                        Bitmap sticker = loader.loadBitmap(path, true);
                        if (sticker != null) {
                            // Added as a PhotoSticker that records its source path and starts
                            // unselected.
                            PhotoSticker mPhotoSticker = new PhotoSticker(sticker, getResources());
                            mPhotoSticker.setPath(path);
                            mPhotoSticker.setSelected(false);
                            stickerView.addImage(mPhotoSticker);
                            int[] points = {stickerView.getWidth() / 2 - sticker.getWidth() / 2,
                                    stickerView.getHeight() / 2 - sticker.getHeight() / 2};
                            stickerView.positionImage(StickerActivityFreeCollage.this, true, points);
                            stickerView.invalidate();
                        }
                    }

                }
            });
            ImageView imageView = (ImageView) mainLayout.findViewById(R.id.imageViewCategoryIcon);
            thumbnailLoader.loadThumbnail(paths.get(i).getPath(), imageView);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout_cut_photos);
            // Appended at the end, so the strip follows the order produced by the
            // FileDateComparator sort.
            linearLayout.addView(mainLayout);
        }

    }

    /**
     * Decodes a photo in two passes: first only its bounds, then pixels subsampled by a power of
     * two chosen so that neither side drops below the smaller screen dimension. The result is then
     * turned upright according to the EXIF orientation. Throws FileNotFoundException when the file
     * cannot be opened.
     */
    private Bitmap decodeSampledBitmap(String imagePath) throws FileNotFoundException {
        Display display = getWindowManager().getDefaultDisplay();
        // Deprecated Display size getters; the smaller of the two becomes the target size used
        // further down.
        int width = display.getWidth();
        int height = display.getHeight();

        // First decode with inJustDecodeBounds=true to check dimensions
        File file = new File(imagePath);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream in = new FileInputStream(file);
        // With inJustDecodeBounds set this pass allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeStream(in, null, o);
        FileUtils.closeQuietly(in);

        // Reset before reading EXIF, so a photo whose EXIF cannot be read, and each later photo,
        // starts from no rotation.
        rotationAngle = 0;

        try {

            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the 90, 180 and 270 degree tags are mapped; flipped, transposed and every other
            // orientation leave the angle at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            Log.v("KM", "Angle =" + rotationAngle);

        } catch (IOException e) {
            // keep the image unrotated
        }

        // The new size we want to scale to
        final int REQUIRED_SIZE = width < height ? width : height;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // Halves while both halves stay at least REQUIRED_SIZE. With a 1080 by 1920 screen the
        // target is 1080: a 4000 by 3000 photo halves once to 2000 by 1500 (scale 2), then stops
        // because 1500 / 2 = 750 < 1080. An 800 by 600 photo stops at once with scale 1.
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The second decode reads every scale-th pixel on each axis, so a scale of 2 gives one
        // quarter of the pixels.
        o2.inSampleSize = scale;
        in = new FileInputStream(file);
        Bitmap bm = BitmapFactory.decodeStream(in, null, o2);
        FileUtils.closeQuietly(in);
        // The rotated copy replaces the decoded bitmap, which is recycled to free its memory; a 90
        // or 270 degree turn swaps the width and height.
        if (rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            bm.recycle();
            bm = rotatedBitmap;

        }

        return bm;

    }

    private String toHexColor(int newColor) {
        // %08X prints the ARGB int as eight uppercase hex digits, treating negative values as
        // unsigned; opaque red 0xFFFF0000 becomes "#FFFF0000".
        return String.format("#%08X", newColor);
    }

    private void initViews() {
        // The loader must exist before loadCutPhotos starts, because the task's result callback
        // builds thumbnails with it.
        thumbnailLoader = new ThumbnailLoader(this, 150, 150);
        cutPhotosContainer = (LinearLayout) findViewById(R.id.horizontalscrollLayout);

        loadCutPhotos();

    }

    /**
     * The yes button removes the given image from the view; the no button only closes the dialog.
     */
    private void showDeleteDialog(final Object token, TextureListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StickerActivityFreeCollage.this);

        View delete_layout = getLayoutInflater().inflate(R.layout.layout_dialog, null, false);
        builder.setView(delete_layout);

        final Button delete_butt_yes = (Button) delete_layout.findViewById(R.id.buttonDialogYes);
        final Button delete_butt_no = (Button) delete_layout.findViewById(R.id.buttonDialogNo);

        final AlertDialog dlg = builder.create();
        // The button listeners are attached right after show, before the user can tap either
        // button.
        dlg.show();

        delete_butt_yes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stickerView.removeImage(token);
                dlg.dismiss();
            }
        });

        delete_butt_no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

    }

    private void loadCutPhotos() {
        // Background task that lists the cut photos directory; doInBackground delegates to
        // loadFiles and onPostExecute delegates to showFiles, which builds the strip on the UI
        // thread.
        AsyncTask<String, ArrayList<ImageFileInfo>, ArrayList<ImageFileInfo>> task = new AsyncTask<String, ArrayList<ImageFileInfo>, ArrayList<ImageFileInfo>>() {

            protected ArrayList<ImageFileInfo> loadFiles(String... dummy) {

                ArrayList<ImageFileInfo> allCutPhotos = new ArrayList<ImageFileInfo>();

                File cutCollageDir = new File(AppPaths.CUT_IMAGES_PATH);
                // A missing directory yields an empty list, so the strip stays empty.
                if (cutCollageDir.exists()) {
                    File[] files = cutCollageDir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        // Only regular files are listed; subdirectories are skipped.
                        if (files[i].isFile()) {
                            ImageFileInfo cutPhoto = new ImageFileInfo();
                            cutPhoto.setLastModified(files[i].lastModified());
                            cutPhoto.setPath(files[i].getAbsolutePath());
                            allCutPhotos.add(cutPhoto);
                        }
                    }

                }
                // Sorted with FileDateComparator on the recorded lastModified values before being
                // returned.
                Collections.sort(allCutPhotos, new FileDateComparator());
                return allCutPhotos;

            }

            protected void showFiles(ArrayList<ImageFileInfo> paths) {

                if (paths != null) {
                    // Runs on the UI thread because it is reached through onPostExecute, which
                    // lets it inflate and add views.
                    addStickersFromPaths(paths);
                }

                super.onPostExecute(paths);
            }

            @Override
            protected ArrayList<ImageFileInfo> doInBackground(String... dummy) {
                return loadFiles(dummy);
            }

            @Override
            protected void onPostExecute(ArrayList<ImageFileInfo> paths) {
                showFiles(paths);
            }

        };
        task.execute();

    }

    private void addStickerFromFile(String path) {
        // Decoded at full size, with no sampling and no EXIF rotation. An unreadable file makes
        // decodeFile return null, and then nothing is added.
        Bitmap sticker = BitmapFactory.decodeFile(path);
        if (sticker != null) {
            ResourceSticker mResourceSticker = new ResourceSticker(sticker, getResources());
            stickerView.addImage(mResourceSticker);
            // Centres the sticker in the view using the same arithmetic as the strip thumbnails.
            int[] points = {stickerView.getWidth() / 2 - sticker.getWidth() / 2, stickerView.getHeight() / 2 - sticker.getHeight() / 2};
            stickerView.positionImage(this, true, points);
        }
    }

    private Bitmap captureCollage() {
        // Bitmap the size of the view; the view must already be laid out, because a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the whole view, background texture included, into the new bitmap.
        stickerView.draw(canvas);
        return bitmap;
    }

    private void addTextureThumbs() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < FreeCollageConfig.TEXTURES.length; i++) {
            RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.free_collage_layout_category, null);
            // The id 1000 + i encodes the texture index; the click handler subtracts 1000 to
            // recover it, so the thumbnail with id 1002 selects TEXTURES[2].
            mainLayout.setId(1000 + i);
            mainLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int textureId = FreeCollageConfig.TEXTURES[v.getId() - 1000];
                    StickerActivityFreeCollage.this.textureId = textureId;
                    // Each tap renders a fresh screen-sized bitmap for the view.
                    Bitmap bitmap = renderTexture(textureId);
                    stickerView.setTexture(bitmap);
                    stickerView.invalidate();
                }
            });
            RoundedImageView circularImage = (RoundedImageView) mainLayout.findViewById(R.id.circularImageView);
            circularImage.setImageResource(FreeCollageConfig.TEXTURES[i]);
            textureContainer.addView(mainLayout);
        }
    }

    protected Bitmap renderTexture(int drawableId) {
        // Tiles the drawable across a screen-sized bitmap; a 1080 by 1920 screen with a 256 pixel
        // tile repeats it about 4.2 times across and 7.5 times down.
        int width = screenSize.x;
        int height = screenSize.y;
        Rect bgRect = new Rect(0, 0, width, height);
        // The cast requires the texture resource to be a bitmap drawable; tiling is set before
        // drawing, so the tile repeats instead of being stretched.
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(drawableId);
        drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
        Bitmap bgBitmap = Bitmap.createBitmap(bgRect.width(), bgRect.height(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);
        drawable.setBounds(bgRect);
        drawable.draw(canvas);
        return bgBitmap;
    }

    /**
     * Toggles the brush and colour picker: it creates a picker when none is open, then hides an
     * open one or shows it inside colorLayout.
     */
    public void showBrushPicker() {

        // An open picker is kept, so that this call closes it.
        if (colorPicker == null || !colorPicker.isShowing()) {
            // The picker starts from the colour saved in ColorPreference and the last brush
            // settings; each colour picked is saved back, and this activity receives brush changes
            // through onBrushStyleChanged.
            colorPicker = new ColorPicker(this, ColorPreference.getColor(this), true, new ColorPicker.OnColorPickerListener() {

                @Override
                public void onCancel(ColorPicker dialog) {

                }

                @Override
                public void onColorSelected(ColorPicker dialog, int color) {
                    ColorPreference.setColor(StickerActivityFreeCollage.this, color);
                }
            }, this, brushSettings);
        }

        // colorLayout is assigned only in the else branch. onBrushStyleChanged calls setClickable on
        // it, so the picker must have been opened once before a brush arrives.
        if (colorPicker.isShowing()) {
            // The picker's view is taken out of colorLayout when it hides, so the next show can
            // add it again.
            colorLayout.removeView(colorView);
            colorPicker.hide();
        } else {
            colorView = colorPicker.getView();
            colorLayout = (RelativeLayout) findViewById(R.id.colorRelative);
            colorLayout.setClickable(true);
            colorLayout.addView(colorView);

            colorPicker.show();
        }
    }

    /**
     * Depth first: a directory's children are removed before the directory itself, since a
     * directory must be empty for delete to succeed.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            final int numFiles = files.length;
            for (int i = 0; i < numFiles; i++) {
                deleteRecursively(files[i]); // Recursively remove everything in
                // this directory
            }
        }
        file.delete(); // When deletion gets back to this level it is an empty
        // dir or a file
    }

    @Override
    public void onBrushStyleChanged(Object brush) {
        if (brush != null) {
            stickerView.setDrawingObject(brush);
            drawingObject = (DrawingObject) brush;
            brushSize = drawingObject.getBrushSize();
            brushOpacity = drawingObject.getOpacity();
            // The hardness value is narrowed to int by the cast.
            brushShadow = (int) drawingObject.getHardness();
            brushBlur = drawingObject.getFlow();
            brushSpacing = drawingObject.getSpread();
            // remembered so the picker opens with the current brush next time
            brushSettings = new BrushSettings();
            brushSettings.setBrushSize(brushSize);
            brushSettings.setOpacity(brushOpacity);
            brushSettings.setHardness(brushShadow);
            brushSettings.setFlow(brushBlur);
            brushSettings.setSpread(brushSpacing);
        }
        // colorLayout stops taking clicks even when the brush is null.
        colorLayout.setClickable(false);
    }

    @Override
    public void onDeleteRequest(Object image, TextureListener listener) {
        if (image != null) {
            showDeleteDialog(image, listener);
        }
    }

    /**
     * Saves a captured collage off the UI thread. The progress dialog is shown in onPreExecute,
     * BitmapSaver runs in the background, and the result toast and bitmap recycling happen in
     * onPostExecute.
     */
    public class SaveCollageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in the background step and read in onSaved to choose the toast text; it stays
         * false when nothing was saved.
         */
        boolean hasSaved = false;
        Bitmap bitmap;

        public SaveCollageTask(Bitmap image) {
            bitmap = image;
        }

        protected Void saveInBackground(Void... dummy) {

            // A recycled bitmap is skipped, and the user then sees the unable-to-save message.
            if (bitmap.isRecycled()) {
                return null;
            }

            // The prepared bitmap replaces the field, so the bitmap recycled in onSaved is the one
            // that was saved.
            bitmap = BitmapSaver.prepareBitmap(bitmap);
            hasSaved = BitmapSaver.saveToGallery(StickerActivityFreeCollage.this, bitmap);

            return null;
        }

        protected void onSaved(Void dummy) {

            saveProgressDialog.dismiss();

            Toast.makeText(StickerActivityFreeCollage.this,
                    (hasSaved ? getString(R.string.collage_saved_to_gallery) : getString(R.string.unable_to_save_collage)), Toast.LENGTH_LONG)
                    .show();
            // Recycled after the toast, because the task owns the captured bitmap.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            super.onPostExecute(dummy);
        }

        @Override
        protected void onPreExecute() {
            saveProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... dummy) {
            return saveInBackground(dummy);
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // Delegates to onSaved, which ignores the argument.
            onSaved(null);
        }

    }

    /**
     * On Selection from any of the source with image
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in any branch is printed and dropped, so a result with missing data adds
        // nothing. Chain for cut photos: 100 from a gallery, then CutActivity under 20, then
        // optionally EditActivity under 30; each of 10, 20 and 30 loads through StickerLoadTask
        // with centring on.
        try {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {

                    case stickerRequestCode:
                        try {
                            // Each path in the StickerpathList extra becomes a bitmap through
                            // d_2.a().a; null bitmaps are skipped and the others are centred one
                            // by one.
                            ArrayList<String> allpath = data.getStringArrayListExtra("StickerpathList");

                            if (allpath != null) {
                                for (int i = 0; i < allpath.size(); i++) {
                                    Bitmap sticker = d_2.a().a(allpath.get(i));

                                    if (sticker != null) {

                                        ResourceSticker mResourceSticker = new ResourceSticker(sticker, getResources());
                                        stickerView.addImage(mResourceSticker);

                                        int[] points = {stickerView.getWidth() / 2 - sticker.getWidth() / 2,
                                                stickerView.getHeight() / 2 - sticker.getHeight() / 2};
                                        stickerView.positionImage(StickerActivityFreeCollage.this, true, points);
                                    }

                                }

                                // A single redraw after every sticker has been added.
                                stickerView.invalidate();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    case textArtRequestCode:
                        try {

                            if (resultCode == Activity.RESULT_OK) {

                                if (data != null) {
                                    // The textimgurl extra holds a file path that
                                    // addStickerFromFile decodes and centres.
                                    String fileName = data.getStringExtra("textimgurl");
                                    if (fileName != null) {
                                        addStickerFromFile(fileName);

                                    }
                                }

                            }
                            // The tools button comes back even when no text image was returned.
                            toolsDialogButton.setVisibility(View.VISIBLE);

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                        break;

                    case 10:

                        // Request 10: a single path extra takes priority over the image_list
                        // extra.
                        selectedPaths = new ArrayList<String>();
                        placeAtCenter = true;
                        String singlePath = data.getStringExtra("path");
                        if (singlePath != null) {
                            selectedPaths.add(singlePath);
                            if (selectedPaths != null) {
                                new StickerLoadTask().execute();
                            }
                        } else {

                            selectedPaths = data.getStringArrayListExtra("image_list");

                            if (selectedPaths != null) {
                                new StickerLoadTask().execute();
                            }
                        }
                        break;
                    // Request 20 is the CutActivity result. With the open advance edit flag the
                    // cut photo goes to EditActivity under 30; otherwise it gets a strip thumbnail
                    // and is loaded centred.
                    case 20:

                        selectedPaths = new ArrayList<String>();
                        singlePath = data.getStringExtra("path");
                        placeAtCenter = true;

                        if (singlePath != null) {
                            if (data.getBooleanExtra("open advance edit", false)) {
                                Intent intent = new Intent(this, EditActivity.class);

                                intent.putExtra("editimagepath", singlePath);
                                intent.putExtra("result return", true);
                                startActivityForResult(intent, 30);
                            } else {
                                // The thumbnail is added before loading so the new cut photo can
                                // be reused from the strip.
                                addCutPhoto(singlePath);
                                selectedPaths.add(singlePath);
                                if (selectedPaths != null) {
                                    new StickerLoadTask().execute();
                                }
                            }
                        } else {
                            selectedPaths = data.getStringArrayListExtra("image_list");

                            if (selectedPaths != null) {
                                new StickerLoadTask().execute();
                            }
                        }
                        break;
                    // Request 30 is the EditActivity result and is handled like 20 without the
                    // edit option.
                    case 30:
                        selectedPaths = new ArrayList<String>();
                        singlePath = data.getStringExtra("path");
                        placeAtCenter = true;
                        if (singlePath != null) {
                            addCutPhoto(singlePath);
                            selectedPaths.add(singlePath);
                            if (selectedPaths != null) {
                                new StickerLoadTask().execute();
                            }
                        } else {
                            selectedPaths = data.getStringArrayListExtra("image_list");

                            if (selectedPaths != null) {
                                new StickerLoadTask().execute();
                            }
                        }
                        break;
                    // Request 100 comes from either gallery screen, and cutAfterPick records which
                    // one was opened.
                    case 100:
                        selectedPaths = new ArrayList<String>();
                        if (resultCode == RESULT_OK) {
                            if (data != null) {

                                singlePath = data.getStringExtra("path");

                                // In cut mode the single picked path goes to CutActivity and the
                                // method returns; its result comes back as request 20.
                                if (cutAfterPick) {
                                    Intent intent = new Intent();
                                    intent.setClass(this, CutActivity.class);
                                    intent.putExtra("url", singlePath);
                                    intent.putExtra("iscut", true);
                                    intent.putExtra("iscollage", false);
                                    intent.putExtra("result return", true);
                                    startActivityForResult(intent, 20);
                                    return;
                                }

                                selectedPaths = new ArrayList<String>();
                                if (resultCode == RESULT_OK) {
                                    if (data != null) {
                                        // Otherwise the multi-selection list is read from
                                        // arrayImage; placeAtCenter is left as it is, false after
                                        // any finished load, so the photos go through placeImage.
                                        selectedPaths = data.getStringArrayListExtra("arrayImage");
                                        if (selectedPaths != null) {
                                            new StickerLoadTask().execute();
                                        }

                                    }

                                }

                            }

                        }

                        break;
                }

            } else {
                // Any result other than OK marks this activity's own result as cancelled.
                setResult(RESULT_CANCELED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each press closes only the top open panel, checked in order: the cut strip, the freehand
     * bar, the texture panel, the bottom bar. Only when none is shown does it show an ad if one is
     * ready, delete the temp directory and finish. Freehand drawing is switched off on every
     * press.
     */
    public void onBackPressed() {

        stickerView.setFreHandDrawMode(false);

        if (cutPhotosContainer.isShown()) {
            // The strip is hidden in the animation end listener, so it stays visible while it
            // slides out.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    cutPhotosContainer.setVisibility(View.GONE);
                }
            });
            cutPhotosContainer.startAnimation(anim);
        } else
        // TOP FREEHAND BAR
            if (topBarFreeHand.isShown()) {
                // The bars are set to GONE first and then animated.
                topBarFreeHand.setVisibility(View.GONE);
                topBarFreeHand.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));
            } else if (textureOption.isShown()) {

                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        textureOption.setVisibility(View.GONE);
                    }
                });
                textureOption.startAnimation(anim);

            } else if (bottomBar.isShown()) {
                bottomBar.setVisibility(View.GONE);

                bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));

            } else {
                if (AdHelper.isAdReady(getApplication())) {
                    AdHelper.showAd();
                }
                // FreeCollageConfig.TEMP_DIR is removed with all its contents before the activity
                // finishes.
                deleteRecursively(new File(FreeCollageConfig.TEMP_DIR));
                finish();
                return;
            }
        // Reached after any panel closes, so the tools button returns; the finish branch returns
        // before this line.
        toolsDialogButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each tool closes the other panels and sets freehand mode for its own action; those that
        // open another screen go through startActivityForResult, and onActivityResult handles the
        // result.
        switch (v.getId()) {

            case R.id.imageViewSticker:

                // Opens the sticker picker with this app's button and bar drawables; its result
                // arrives as stickerRequestCode.
                bottomBar.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.VISIBLE);
                stickerView.setFreHandDrawMode(false);
                textureOption.clearAnimation();
                textureOption.setVisibility(View.GONE);
                topBarFreeHand.setVisibility(View.GONE);
                intent = new Intent(this, StickerCategoryActivity.class);
                intent.putExtra("back_button", R.drawable.selector_ic_undo);
                intent.putExtra("done_button", R.drawable.selector_buttondone);
                intent.putExtra("top_bar", R.drawable.bg_searchbar);
                startActivityForResult(intent, stickerRequestCode);

                break;

            case R.id.imageViewAddText:
                bottomBar.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.GONE);
                topBarFreeHand.setVisibility(View.GONE);
                cutPhotosContainer.setVisibility(View.GONE);
                textureOption.setVisibility(View.GONE);
                stickerView.setFreHandDrawMode(false);
                // The tools button is hidden a few lines above and shown again here, so it ends up
                // visible.
                toolsDialogButton.setVisibility(View.VISIBLE);

                intent = new Intent(StickerActivityFreeCollage.this, TextArtLibActivity.class);

                intent.putExtra(TextArtExtras.EDIT_MODE, false);

                intent.putExtra(TextArtExtras.BACK_BUTTON, R.drawable.selector_ic_undo);
                intent.putExtra(TextArtExtras.DONE_BUTTON, R.drawable.selector_buttondone);
                intent.putExtra(TextArtExtras.TAB_SELECTED, R.drawable.btn_tab_selected);
                intent.putExtra(TextArtExtras.TAB_BACKGROUND, R.drawable.tab_selectbackground_selected);
                intent.putExtra(TextArtExtras.THUMBNAIL, R.drawable.thumb_txtart);
                intent.putExtra(TextArtExtras.PROGRESS, R.drawable.progress);
                // Passes the current background texture to the text art screen.
                intent.putExtra(TextArtExtras.TEXTURE, textureId);

                startActivityForResult(intent, textArtRequestCode);

                break;

            case R.id.imageViewCutPhoto:
                // Shows the cut photo strip with a slide-up animation after closing the other
                // panels.
                bottomBar.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.GONE);
                stickerView.setFreHandDrawMode(false);
                textureOption.clearAnimation();
                textureOption.setVisibility(View.GONE);
                topBarFreeHand.setVisibility(View.GONE);
                cutPhotosContainer.setVisibility(View.VISIBLE);
                cutPhotosContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up_anim));
                break;

            // ----- FREEHAND DRAWING ---------

            case R.id.imageViewDrawFreehand:
                // Shows the freehand bar, then falls through to the brush case, which turns
                // drawing on and toggles the picker.
                bottomBar.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.GONE);
                cutPhotosContainer.setVisibility(View.GONE);
                textureOption.setVisibility(View.GONE);
                topBarFreeHand.setVisibility(View.VISIBLE);
                topBarFreeHand.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up_anim));
                // falls through to open the brush picker

            case R.id.imageViewBrushSize:
                // A second tap on the brush size button closes the picker that the first tap
                // opened.
                stickerView.setFreHandDrawMode(true);
                showBrushPicker();

                break;

            case R.id.imageViewUndoClick:

                // Undo and redo both switch freehand mode on before acting on the view.
                stickerView.setFreHandDrawMode(true);
                stickerView.undo();
                break;
            case R.id.imageViewRedoClick:
                stickerView.setFreHandDrawMode(true);
                stickerView.redo();
                break;

            case R.id.imageViewDoneClick:

                // Leaves freehand mode and hides its bar when it is shown.
                toolsDialogButton.setVisibility(View.VISIBLE);
                stickerView.setFreHandDrawMode(false);
                if (this.topBarFreeHand.isShown()) {
                    topBarFreeHand.setVisibility(View.GONE);

                }

                break;

            case R.id.imageViewTexture:
                // Shows the texture panel with a slide-up animation after closing the cut strip
                // and the freehand bar.
                bottomBar.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.GONE);
                stickerView.setFreHandDrawMode(false);

                cutPhotosContainer.clearAnimation();
                cutPhotosContainer.setVisibility(View.GONE);
                topBarFreeHand.setVisibility(View.GONE);
                textureOption.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up_anim));
                textureOption.setVisibility(View.VISIBLE);

                break;
            case R.id.imageViewTextureDone:
                // Only acts while the texture panel is showing; it slides the panel out and hides
                // it when the animation ends.
                if (textureOption.isShown()) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim);
                    anim.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            textureOption.setVisibility(View.GONE);
                        }
                    });
                    textureOption.startAnimation(anim);

                    toolsDialogButton.setVisibility(View.VISIBLE);

                    stickerView.setFreHandDrawMode(false);
                }
                break;

            case R.id.imageViewOpenImage:

                // Multi-select gallery limited to 1 to 10 photos; cutAfterPick is false, so
                // request 100 adds the returned arrayImage list directly.
                cutAfterPick = false;
                toolsDialogButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                intent = new Intent().setClass(this, GalleryMultiSelectionActivity.class);
                intent.putExtra(GalleryExtras.TITLE, "Minimum 1 and maximum 10 photos can be selected.");
                intent.putExtra(GalleryExtras.DONE_BUTTON, R.drawable.selector_buttondone);
                intent.putExtra(GalleryExtras.RETURN_LIST, true);
                intent.putExtra(GalleryExtras.MIN_COUNT, 1);
                intent.putExtra(GalleryExtras.MAX_COUNT, 10);

                startActivityForResult(intent, 100);
                break;

            case R.id.imageViewAddCut:
                // Single-pick gallery; cutAfterPick is true, so the picked photo is sent to
                // CutActivity before it joins the collage.
                cutAfterPick = true;
                toolsDialogButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                cutPhotosContainer.setVisibility(View.GONE);
                Intent intent1 = new Intent(this, GalleryTabActivity.class);
                intent1.putExtra(GalleryExtras.TITLE, getString(R.string.select_image));
                intent1.putExtra(GalleryExtras.PICK_SINGLE, true);
                intent1.putExtra(GalleryExtras.PICK_MULTIPLE, false);
                startActivityForResult(intent1, 100);

                break;

            case R.id.imageViewSave:
                bottomBar.setVisibility(View.GONE);
                toolsDialogButton.setVisibility(View.VISIBLE);
                topBarFreeHand.setVisibility(View.GONE);
                cutPhotosContainer.setVisibility(View.GONE);
                textureOption.setVisibility(View.GONE);
                int msgResultId = R.string.toast_msg_save_clicked;
                // Only a collage with images is saved; otherwise the save-clicked toast is shown.
                if (stickerView.hasImages()) {
                    stickerView.setFreHandDrawMode(false);
                    // isSaving is set only for the drawing done in captureCollage and is cleared
                    // right after it.
                    stickerView.isSaving = true;
                    Bitmap image = captureCollage();
                    stickerView.isSaving = false;
                    msgResultId = R.string.unable_to_save_collage;
                    saveCollage(image);
                    // Returns early because SaveCollageTask shows its own toast once saving is
                    // done.
                    return;

                }
                Toast.makeText(StickerActivityFreeCollage.this, getString(msgResultId), Toast.LENGTH_LONG).show();

                break;

            default:
                break;
        }

    }

    public void onClickCloseHint(View view) {
        // INVISIBLE hides the hint but keeps its space in the layout.
        hintLayout.setVisibility(RelativeLayout.INVISIBLE);

    }

    public void onClickShowToolsDialog(View v) {
        // toggle the bottom tool bar with a slide animation

        if (bottomBar.isShown()) {
            // Hidden first and then animated, so the bar leaves with a slide-out.
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));

        } else {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up_anim));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById call. screenSize is set before renderTexture,
        // which needs it; the texture thumbnails can be added earlier because their clicks come
        // later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_free_collage);
        context = StickerActivityFreeCollage.this;
        saveProgressDialog = new ProgressDialog(context);
        saveProgressDialog.setMessage(getString(R.string.saving_image));
        saveProgressDialog.setCancelable(false);
        // Hides the soft keyboard if some view already has focus.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("titleKey");
        }
        tempDir = new File(FreeCollageConfig.COLLAGE_DIR);
        // Creates the collage directory and any missing parent directories.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        toolsDialogButton = (ImageView) findViewById(R.id.imageViewShowToolSDialog);
        toolsDialogButton.setVisibility(View.VISIBLE);
        hintLayout = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
        stickerView = (StickerViewFreeCollage) findViewById(R.id.sticker);
        stickerView.setOnTapListener(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int color = pref.getInt("color_1", Color.WHITE);
        // Either recolours the last text sticker with color_2 or sets the freehand colour from
        // color_1, which defaults to white.
        if (useSecondColor) {
            replaceLastImage(null, pref.getInt("color_2", Color.WHITE));
        } else {
            stickerView.setDrawColor(color);
        }

        // for texture
        textureOption = findViewById(R.id.teture_option);
        textureContainer = (LinearLayout) findViewById(R.id.containerTextures);
        addTextureThumbs();
        textureOption.setVisibility(View.GONE);

        bottomBar = (LinearLayout) findViewById(R.id.layoutBottomBar);

        topBarFreeHand = findViewById(R.id.layouttopBarFreeHand);
        screenSize = getScreenSize(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
        initViews();

        // The first background is a random texture, rendered and set on the view before the first
        // draw.
        textureId = pickRandom(FreeCollageConfig.TEXTURES);
        Bitmap textureBitmap = renderTexture(textureId);
        stickerView.setTexture(textureBitmap);
        stickerView.invalidate();
        fontNames.clear();
        String[] fonts = getResources().getStringArray(R.array.font_names);
        for (int i = 0; i < fonts.length; i++) {
            fontNames.add(fonts[i]);
        }
        // Shown while StickerLoadTask decodes photos; it cannot be cancelled by the user.
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(getString(R.string.please_wait));
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.creating_collage));

        // Shows an ad on opening when one is ready; the same check runs again before finishing in
        // onBackPressed.
        if (AdHelper.isAdReady(getApplication()))
        {
            AdHelper.showAd();
        }

    }

    /*
     * Decodes the selected photos in the background and adds them to the collage on the UI thread
     */

    class StickerLoadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Decodes each selected path in turn. The first failure returns 0, and onPostExecute
            // then closes the activity; success returns 1.
            try {
                if (selectedPaths != null) {
                    Bitmap photo = null;

                    Resources resources = getResources();
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        if (i < selectedPaths.size()) {
                            photo = decodeSampledBitmap(selectedPaths.get(i));
                        } else {
                            photo = null;
                        }
                        // Photos from request codes 10, 20 and 30 are centred on the view. Any
                        // other load lets placeImage choose the spot from a null rectangle.
                        // A photo that can't be decoded fails the load here, before the view gets it.
                        if (photo == null) {
                            return 0;
                        }
                        // The view is changed on the UI thread, where it draws.
                        if (placeAtCenter) {
                            final PhotoSticker mPhotoSticker = new PhotoSticker(photo, resources);
                            mPhotoSticker.setPath(selectedPaths.get(i));
                            mPhotoSticker.setSelected(false);
                            // The centre is computed from the decoded size; a 1080 by 1600 view
                            // and a 1080 by 1440 photo give 0 and 80.
                            final int[] points = {stickerView.getWidth() / 2 - photo.getWidth() / 2,
                                    stickerView.getHeight() / 2 - photo.getHeight() / 2};
                            // Posted to the main thread ahead of the task's result, so the
                            // invalidate in onPostExecute runs after these additions.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stickerView.addImage(mPhotoSticker);
                                    stickerView.positionImage(StickerActivityFreeCollage.this, true, points);
                                }
                            });
                        } else {
                            final PhotoSticker mPhotoSticker = new PhotoSticker(photo, resources);
                            mPhotoSticker.setPath(selectedPaths.get(i));
                            mPhotoSticker.setSelected(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stickerView.addImage(mPhotoSticker);
                                    // A null rectangle leaves the choice of position to
                                    // placeImage.
                                    stickerView.placeImage(getBaseContext(), null);
                                }
                            });
                        }
                    }

                }

            } catch (Exception e) {
                // Any exception, such as an unreadable file in decodeSampledBitmap, is logged and
                // reported as a failed load.
                Log.v("ERROR", e.toString());
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared so a later request 100 list load falls back to placeImage.
            placeAtCenter = false;
            if (waitDialog != null) {
                waitDialog.dismiss();
            }

            // A failed load shows a toast and closes the whole activity; a successful one redraws
            // the view.
            if (result == 0) {

                Toast.makeText(StickerActivityFreeCollage.this, getString(R.string.unable_to_create_collage), Toast.LENGTH_SHORT).show();
                StickerActivityFreeCollage.this.finish();
            } else {

                stickerView.invalidate();
            }
        }

        @Override
        protected void onPreExecute() {

            // Shown before the background decoding starts and dismissed in onPostExecute.
            waitDialog.show();
        }

    }

}
