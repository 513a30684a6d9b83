/*
 * Lets the user lay cut-out images over a base photo and save the result to the gallery. onCreate
 * reads the base image path and mode flags from the launching intent. It decodes the photo off the
 * main thread into the sticker view and lists saved cut images as tappable thumbnails. A tap
 * replaces the current blend sticker with the chosen one, centred and at the seek bar's opacity.
 * New cuts come from a gallery pick that passes through a cut screen and sometimes an edit screen,
 * and CollageTask decodes the returned images and adds them. currentSticker is the one sticker the
 * seek bar and paste list act on, and loadingDialog is shared by the save and collage tasks.
 */
package com.km.smartblend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ads.manager.AdHelper;
import com.km.advancescreenbackground.StickerView;
import com.km.cut.CutActivity;
import com.km.dialog.LoadingDialog;
import com.km.edit.EditActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.thumbnail.ThumbnailLoader;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.BitmapSaver;
import com.km.topphotobackgrounds.BlendSticker;
import com.km.topphotobackgrounds.FileDateComparator;
import com.km.topphotobackgrounds.FileUtils;
import com.km.topphotobackgrounds.ImageFileInfo;
import com.km.topphotobackgrounds.PasteLoader;
import com.km.topphotobackgrounds.PhotoLicenseActivity;
import com.km.topphotobackgrounds.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SmartBlendActivity extends Activity implements View.OnClickListener {

    /**
     * Range 0 to 255, starting at 100. Its progress is the opacity given to each new blend sticker
     * and, while the bar moves, to currentSticker.
     */
    private SeekBar opacitySeekBar;

    LinearLayout bottomBar;

    /**
     * toggleBars reads this to decide whether to hide or show the paste list, so it is set beside
     * most visibility changes of pasteListLayout.
     */
    private boolean pasteListVisible = false;
    RelativeLayout pasteListLayout;

    private StickerView stickerView;

    /**
     * Builds the 150 by 150 thumbnails for the paste list and is released in onDestroy.
     */
    public ThumbnailLoader thumbnailLoader;

    private ImageButton saveButton;
    private ImageView pasteButton;

    private String url;
    private ImageView licenceIcon;

    private LinearLayout cutImagesContainer;

    /**
     * Comes from the "iscollage" extra. When true, saving takes the sticker view's texture bitmap
     * instead of a capture of the whole view. The flag is also passed on to the cut screen.
     */
    private boolean isCollage;

    private Point screenSize;

    private LinearLayout bottomLayout;
    private LinearLayout savePasteLayout;
    private String licenceUrl;
    /**
     * Comes from the "iscut" extra. When true, toggleBars hides the bottom and save/paste layouts.
     * The flag is also forwarded to the cut screen.
     */
    private boolean fromCut;

    /**
     * SaveTask and CollageTask each create a new dialog here in onPreExecute and dismiss it in
     * onPostExecute.
     */
    public LoadingDialog loadingDialog;

    /**
     * The sticker the seek bar and paste taps act on. A paste tap removes it before adding a
     * replacement, and CollageTask removes it and puts the last sticker it added in its place.
     */
    private BlendSticker currentSticker = null;
    /**
     * Set once the base image loads, to the area the image takes up when fitted inside the sticker
     * view.
     */
    private RectF cropRect = new RectF();

    private RectF fillRect = new RectF();
    ArrayList<String> imagePaths;
    /**
     * Each decodeBitmap call sets this to 0, 90, 180 or 270 degrees from the file's EXIF
     * orientation.
     */
    private int rotation;


    /**
     * Static, so one value is shared by all instances of the activity and outlives any one of
     * them. It starts as FREE_FORM.
     */
    public static BlendShape shape = BlendShape.FREE_FORM;
    public static enum BlendShape{
        FREE_FORM,
        SQUARE,
        CIRCLE,
        HEART,
        STAR,
    }

    /**
     * Holds the opacity seek bar, which the blend button shows and hides. It is looked up in
     * onCreate after initViews.
     */
    private LinearLayout seekBarLayout;

    /**
     * Reads the display size with Display.getSize. Where that method is missing at run time and
     * throws NoSuchMethodError, it falls back to the older getWidth and getHeight.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Must run after setContentView, since every lookup here finds views in the inflated layout.
     */
    private void initViews() {

        // The screen size found here is handed to PasteLoader each time a cut image is pasted.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        screenSize = getDisplaySize(display);

        thumbnailLoader = new ThumbnailLoader(SmartBlendActivity.this, 150, 150);
        stickerView = (StickerView) findViewById(R.id.sticker);

        licenceIcon = (ImageView)findViewById(R.id.imgShowLicence);
        bottomBar = (LinearLayout)findViewById(R.id.bottombar);
        savePasteLayout = (LinearLayout)findViewById(R.id.savepastelayout);
        bottomLayout = (LinearLayout)findViewById(R.id.layoutBottom);
        saveButton = (ImageButton)findViewById(R.id.imageButtonIcSave);
        pasteButton = (ImageView)findViewById(R.id.imageButtonIcPaste);

        pasteListLayout = (RelativeLayout)findViewById(R.id.layoutPasteList);

        cutImagesContainer = (LinearLayout)findViewById(R.id.containerCutImages);

        // Stays hidden until onCreate finds a "licence" extra.
        licenceIcon.setVisibility(View.GONE);
    }

    /**
     * Decodes the photo at imagePath on a background thread while a spinner shows, and on success
     * makes it the sticker view's base image. If decoding fails, it shows a message and closes the
     * activity.
     */
    private void loadImage(String imagePath) {

        AsyncTask<String, Void, Bitmap> decodeImageTask = new AsyncTask<String, Void, Bitmap>() {
            private ProgressDialog progressDialog;

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                try {
                    // Any exception from decoding, such as a missing file, leaves bitmap null,
                    // which onPostExecute treats as a failed load.
                    bitmap = decodeBitmap(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void onPreExecute() {
                progressDialog = new ProgressDialog(SmartBlendActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The dialog is dismissed first, so it closes whether or not the load worked.
                progressDialog.dismiss();
                if (bitmap != null) {
                    stickerView.setBaseImage(bitmap);

                    stickerView.invalidate();

                    // This fits the image inside the view. For a 2000x1500 bitmap (ratio 1.333) in
                    // a 1080x1600 view, the fitted height is 1080 / 1.333 = 810, so top =
                    // (1600 - 810) / 2 = 395 and cropRect becomes (0, 395, 1080, 1205).
                    float imgaspectRatio = 1.0f * bitmap.getWidth() * 1.0f
                            / bitmap.getHeight() * 1.0f;

                    // First assume the image fills the view's full width.
                    float fittedHeight = 1.0f * stickerView.getWidth()
                            / imgaspectRatio;
                    float fittedWidth = stickerView.getWidth();

                    RectF rect = new RectF();
                    // left stays 0 in this case, so the image spans the full width and is centred
                    // vertically.
                    rect.top = (stickerView.getHeight() - fittedHeight) / 2;
                    rect.bottom = (stickerView.getHeight() - fittedHeight) / 2;

                    // fitted image is taller than the view
                    if (fittedHeight > 1.0f * stickerView.getHeight()) {
                        // Example: a 1000x2000 bitmap (ratio 0.5) in a 1080x1600 view gives a
                        // fitted height of 2160, which is over 1600. Height becomes 1600, width
                        // 800, left = (1080 - 800) / 2 = 140, and cropRect is (140, 0, 940, 1600).
                        fittedHeight = stickerView.getHeight();
                        fittedWidth = 1.0f * stickerView.getHeight() * imgaspectRatio;
                        rect.left = (stickerView.getWidth() - fittedWidth) / 2;
                        rect.right = (stickerView.getWidth() - fittedWidth) / 2;
                        rect.top = 0;
                        rect.bottom = 0;
                    }

                    // Only the left and top of rect are used here; the right and bottom edges come
                    // from the fitted size.
                    cropRect.set(rect.left, rect.top, rect.left + fittedWidth,
                            rect.top + fittedHeight);

                } else {
                    Toast.makeText(SmartBlendActivity.this,
                            getString(R.string.unable_to_load_plz_select_another_image),
                            Toast.LENGTH_LONG).show();
                    // An image that cannot be decoded ends the screen instead of leaving an empty
                    // canvas.
                    finish();
                }
            }

        };

        decodeImageTask.execute(imagePath);
    }

    /**
     * Appends one thumbnail item per entry to cutImagesContainer, in list order, without clearing
     * it first. resetPasteList clears it before reloading.
     */
    private void showPasteItems(ArrayList<ImageFileInfo> imageFileInfos) {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < imageFileInfos.size(); i++) {

            RelativeLayout pasteItemLayout = (RelativeLayout) inflater.inflate(
                    R.layout.layout_paste_item, null);
            // Each item's id is its index, and its tag is the file path the click handler reads
            // back.
            pasteItemLayout.setId(i);
            pasteItemLayout.setTag(imageFileInfos.get(i).getPath());

            pasteItemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PasteLoader loader = new PasteLoader(SmartBlendActivity.this,screenSize.x, screenSize.y);
                    // The list closes on every tap, even when the path is empty or the bitmap
                    // fails to load.
                    pasteListLayout.setVisibility(View.GONE);
                    pasteListVisible = false;
                    String path = (String) v.getTag();

                    if (!TextUtils.isEmpty(path)) {
                        Bitmap bmp = loader.loadBitmap(path, true);

                        if (bmp != null) {

                            // Only one pasted sticker is kept: the previous currentSticker is
                            // removed before the new one is added.
                            if (currentSticker != null)
                                stickerView.removeObject(currentSticker);

                            stickerView.clearSelection();
                            currentSticker = new BlendSticker(bmp, getResources());

                            // The new sticker starts at the seek bar's current opacity, so the
                            // slider and the image agree.
                            currentSticker.setOpacity(opacitySeekBar.getProgress());

                            stickerView.addSticker(currentSticker);
                            // This offset centres the bitmap in the view. For example, a 400x300
                            // bitmap in a 1080x1600 view gives (540 - 200, 800 - 150) = (340,
                            // 650).
                            int[] offset =
                                    {(stickerView.getWidth() / 2 - bmp.getWidth() / 2),
                                            (stickerView.getHeight() / 2 - bmp.getHeight() / 2)};

                            stickerView.positionSticker(SmartBlendActivity.this, true, offset);

                            stickerView.invalidate();
                        }
                    }
                }
            });

            ImageView img = (ImageView) pasteItemLayout.findViewById(R.id.imageViewCategoryIcon);

            // Fills the item's icon view with the thumbnail of the same path stored in its tag.
            thumbnailLoader.loadThumbnail(imageFileInfos.get(i).getPath(), img);

            cutImagesContainer.addView(pasteItemLayout);

        }
    }

    /**
     * Returns the image downsampled by a power of two, then turned upright from its EXIF
     * orientation. It throws FileNotFoundException if the file cannot be opened. loadImage and
     * CollageTask call it on background threads, and each call also updates rotation.
     */
    private Bitmap decodeBitmap(String imagePath)
            throws FileNotFoundException {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        File file = new File(imagePath);

        BitmapFactory.Options retriveBitmapOptions = new BitmapFactory.Options();
        // This first pass reads only the dimensions into outWidth and outHeight, without
        // allocating pixels.
        retriveBitmapOptions.inJustDecodeBounds = true;

        FileInputStream in = new FileInputStream(file);
        BitmapFactory.decodeStream(in, null,
                retriveBitmapOptions);
        // That stream has been read, so the full decode below opens the file again.
        FileUtils.closeQuietly(in);

        // Reset on every call, so orientations other than the three rotations handled below, such
        // as mirrored ones, leave the image as decoded.
        rotation = 0;
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:

                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;

            }
        } catch (IOException e) {
            // no EXIF data: keep the image unrotated
        }

        // The target is the screen's shorter side, for example 1080 on a 1080x1920 screen.
        int reqSize = 0;
        if (screenWidth < screenHeight)
            reqSize = screenWidth;
        else
            reqSize = screenHeight;

        int scale = 1;

        int actualW = retriveBitmapOptions.outWidth;
        int actualH = retriveBitmapOptions.outHeight;

        // Each pass halves both sides, and doubles scale only while both halves stay at or above
        // reqSize. Example: a 4000x3000 image with reqSize 1080 passes once (2000x1500), so scale
        // is 2. It then stops at 1000 < 1080 and decodes at 2000x1500. An image already smaller
        // than reqSize keeps scale 1.
        while (true) {
            if ((actualW /= 2) < reqSize || (actualH /= 2) < reqSize)
                break;
            scale *= 2;
        }

        BitmapFactory.Options newOptions = new BitmapFactory.Options();
        // A sample size of 2 keeps every second pixel in each direction, so memory drops to a
        // quarter.
        newOptions.inSampleSize = scale;

        in = new FileInputStream(file);
        Bitmap scaledBitmap = BitmapFactory.decodeStream(
                in, null, newOptions);
        FileUtils.closeQuietly(in);

        // Rotating builds a new bitmap with filtering and recycles the unrotated one, so only the
        // returned bitmap stays live. At 90 or 270 degrees, width and height swap.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap b = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);
            scaledBitmap.recycle();
            scaledBitmap = b;
        }
        return scaledBitmap;
    }

    /**
     * With fromCut, hides the bottom and save/paste layouts; otherwise shows the paste and save
     * buttons and flips the paste list. onCreate calls it while pasteListVisible is still false,
     * so the list opens on start when fromCut is false.
     */
    private void toggleBars() {



        if (fromCut) {
            bottomLayout.setVisibility(View.GONE);
            savePasteLayout.setVisibility(View.GONE);

        } else {

            pasteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);

            if (pasteListVisible) {
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;
            } else {
                pasteListLayout.setVisibility(View.VISIBLE);
                pasteListVisible = true;

            }
        }
    }

    /**
     * Lists the files, skipping subdirectories, in the cut images directory on a background
     * thread, then hands them to showPasteItems on the main thread. The spinner cannot be
     * cancelled, so it blocks input until the list is built.
     */
    private void loadPasteList() {

        AsyncTask<String, Void, ArrayList<ImageFileInfo>> pastTask =
                new AsyncTask<String, Void, ArrayList<ImageFileInfo>>() {

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(SmartBlendActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected ArrayList<ImageFileInfo> doInBackground(String... params) {
                ArrayList<ImageFileInfo> imageInfos = new ArrayList<ImageFileInfo>();
                ImageFileInfo imageFileInfo;

                // A missing directory gives an empty list and no items.
                File fileDirectory = new File(AppPaths.CUT_IMAGES_PATH);
                if (fileDirectory.exists()) {
                    File[] directoryFiles = fileDirectory.listFiles();

                    for (int i = 0; i < directoryFiles.length; i++) {
                        if (directoryFiles[i].isFile()) {
                            imageFileInfo = new ImageFileInfo();
                            imageFileInfo
                                .setLastModified(directoryFiles[i].lastModified());
                            imageFileInfo.setPath(directoryFiles[i]
                                .getAbsolutePath());

                            imageInfos.add(imageFileInfo);
                        }
                    }
                }
                // The order is whatever FileDateComparator gives, using the lastModified times set
                // above.
                Collections.sort(imageInfos, new FileDateComparator());

                return imageInfos;
            }

            protected void onPostExecute(ArrayList<ImageFileInfo> result) {

                if (result != null) {
                    showPasteItems(result);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                super.onPostExecute(result);
            }

        };
        pastTask.execute();
    }

    /**
     * Clears the current items before reloading, so each file appears once, including a newly
     * saved cut.
     */
    private void resetPasteList(String path) {
        cutImagesContainer.removeAllViews();

        loadPasteList();

    }

    /**
     * Draws the sticker view as it is now into a new ARGB_8888 bitmap the size of the view.
     */
    private Bitmap captureCanvas() {
        Bitmap takenPhoto = Bitmap.createBitmap(stickerView.getWidth(),
                stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(takenPhoto);

        stickerView.draw(canvas);

        return takenPhoto;
    }

    /**
     * Builds the image to save, passes it through BitmapSaver and reports success or failure. The
     * bitmap is recycled afterwards.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        private Bitmap savedBitmap;
        /**
         * The result of saveToGallery, read in onPostExecute.
         */
        private boolean saved;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(SmartBlendActivity.this);
            loadingDialog.show(getString(R.string.saving));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A collage saves the sticker view's texture bitmap; otherwise the whole view is
            // captured.
            if (isCollage)
                savedBitmap = stickerView.getTextureBitmap();
            else
                savedBitmap = captureCanvas();

            savedBitmap = BitmapSaver.prepareBitmap(savedBitmap);
            saved = BitmapSaver.saveToGallery(SmartBlendActivity.this, savedBitmap);
            return null;
        }

        protected void onPostExecute(Void result) {

            if (loadingDialog != null) {

                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // On success, an ad also shows if one is ready.
            if (saved) {

                Toast.makeText(SmartBlendActivity.this,
                        getString(R.string.photo_saved_to_gallery),
                        Toast.LENGTH_LONG).show();

                if (AdHelper.isAdReady(getApplication())) {
                    AdHelper.showAd();
                }

            } else {
                Toast.makeText(SmartBlendActivity.this,
                        getString(R.string.unable_to_save),
                        Toast.LENGTH_LONG).show();
            }

            // Recycled after both outcomes are handled, since nothing draws this bitmap
            // afterwards.
            if (savedBitmap != null) {
                savedBitmap.recycle();
                savedBitmap = null;
            }
        }

    }

    /**
     * Handles the chain of screens started by the add-cut button: 100 is the gallery pick, 20 the
     * cut screen and 30 the edit screen. Results from the cut and edit screens end in CollageTask,
     * which adds the returned images as stickers. Any exception is printed and that result is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        String imagePath;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Gallery pick. With cutFirst, the chosen path goes to the cut screen along with
                // the mode flags, and its result comes back as code 20. Otherwise the path is
                // added directly.
                case 100:

                    try {
                        imagePaths = new ArrayList<>();
                        if (resultCode == Activity.RESULT_OK && data != null) {

                            imagePath = data.getStringExtra("path");

                            if (cutFirst) {

                                Intent intent = new Intent();
                                intent.setClass(SmartBlendActivity.this,
                                        CutActivity.class);

                                intent.putExtra("url", imagePath);
                                intent.putExtra("iscut", fromCut);
                                intent.putExtra("iscollage", isCollage);
                                intent.putExtra("result return", true);
                                startActivityForResult(intent, 20);
                            } else {
                                imagePaths.add(imagePath);
                                if (imagePaths != null) {
                                    new CollageTask().execute();
                                }

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                // Cut screen result: either a single "path" or, when that is absent, a list under
                // "image_list".
                case 20:

                    try {
                        imagePaths = new ArrayList<>();
                        imagePath = data.getStringExtra("path");
                        if (imagePath != null) {
                            // "open advance edit" sends the cut on to the edit screen, whose
                            // result returns as code 30.
                            boolean advedited =
                                    data.getBooleanExtra("open advance edit",
                                            false);

                            if (advedited) {
                                Intent intent = new Intent(SmartBlendActivity.this,
                                        EditActivity.class);
                                intent.putExtra("editimagepath", imagePath);
                                intent.putExtra("result return", true);
                                startActivityForResult(intent, 30);
                            } else {

                                // The new cut joins the paste list and is also added to the
                                // canvas.
                                resetPasteList(imagePath);

                                imagePaths.add(imagePath);
                                if (imagePaths != null) {
                                    new CollageTask().execute();
                                }

                            }

                        } else {
                            imagePaths =
                                    data.getStringArrayListExtra("image_list");
                            if (imagePaths != null) {
                                new CollageTask().execute();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                // Edit screen result, handled like a cut result but without the further edit step.
                case 30:

                    try {
                        imagePaths = new ArrayList<>();
                        imagePath = data.getStringExtra("path");
                        if (imagePath != null) {

                            resetPasteList(imagePath);

                            imagePaths.add(imagePath);
                            if (imagePaths != null) {
                                new CollageTask().execute();
                            }

                        } else {
                            imagePaths =
                                    data.getStringArrayListExtra("image_list");
                            if (imagePaths != null) {
                                new CollageTask().execute();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    break;
            }
        } else {
            try {
                // Passes the cancel on as this activity's own result to its caller.
                setResult(Activity.RESULT_CANCELED);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This task adds one centred sticker per path in imagePaths, decoded here and added on the UI
     * thread. Any exception, including a failed decode, yields 0, which closes the activity.
     */
    class CollageTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The last sticker the loop creates; onPostExecute makes it currentSticker.
         */
        BlendSticker updateSticker;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(SmartBlendActivity.this);
            loadingDialog.show(getString(R.string.please_wait));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (imagePaths != null) {

                    Bitmap bmpEdit = null;
                    for (int i = 0; i < imagePaths.size(); i++) {

                        if (i < imagePaths.size()) {
                            // The call also updates the rotation field for each path.
                            bmpEdit = decodeBitmap(imagePaths.get(i));
                        }

                        updateSticker = new BlendSticker(bmpEdit, getResources());
                        updateSticker.setOpacity(opacitySeekBar.getProgress());

                        final BlendSticker sticker = updateSticker;
                        // Centres each bitmap in the view, the same way a paste tap does.
                        final int[] offset =
                                {(stickerView.getWidth() / 2 - bmpEdit.getWidth() / 2),
                                        (stickerView.getHeight() / 2 - bmpEdit
                                                .getHeight() / 2)};

                        // The view is changed on the UI thread, where it draws.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stickerView.clearSelection();
                                stickerView.addSticker(sticker);
                                stickerView.positionSticker(SmartBlendActivity.this, true, offset);
                            }
                        });

                    }

                }
            } catch (Exception e) {
                return 0;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (loadingDialog != null)
                loadingDialog.dismiss();

            // A failure closes the whole screen, not only the task.
            if (result == 0) {
                Toast.makeText(SmartBlendActivity.this,
                        getString(R.string.unable_to_create_collage),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The previous currentSticker is removed, so a pasted sticker is replaced, and from
            // here the seek bar controls the last sticker added.
            stickerView.removeObject(currentSticker);
            currentSticker = updateSticker;
            currentSticker.setOpacity(opacitySeekBar.getProgress());
            stickerView.invalidate();

        }

    }

    @Override
    public void onBackPressed() {
        // A back press that closes the paste list does only that.
        if (pasteListLayout.getVisibility() == View.VISIBLE) {
            pasteListLayout.setVisibility(View.GONE);
            return;
        } else if (AdHelper.isAdReady(getApplication())) {
            AdHelper.showAd();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.imgShowLicence:
                // The licence icon shows only when a licence was passed, and without one this
                // button does nothing.
                if (licenceUrl != null) {
                    Intent intent = new Intent(SmartBlendActivity.this,
                            PhotoLicenseActivity.class);
                    intent.putExtra("license", licenceUrl);
                    startActivity(intent);
                }
                break;

            case R.id.imageViewAddCut:
            {
                // Sends the picked image through the cut screen first. The gallery allows a single
                // image and hides stickers.
                cutFirst = true;
                Intent intent = new Intent(SmartBlendActivity.this,
                        GalleryTabActivity.class);
                intent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
                intent.putExtra(GalleryExtras.EXTRA_SINGLE_SELECTION, true);
                intent.putExtra(GalleryExtras.EXTRA_SHOW_STICKERS, false);

                startActivityForResult(intent, 100);
            }
            break;

            case R.id.imageButtonIcSave:

                // The paste list closes before any save is attempted.
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;

                // Both modes save only when the view has at least one sticker; otherwise a message
                // asks the user to add one.
                if (isCollage) {
                    if (stickerView.hasStickers())
                        new SaveTask().execute();
                    else
                        Toast.makeText(SmartBlendActivity.this, getString(R.string.msg_pls_add_sticker), Toast.LENGTH_SHORT).show();
                } else {
                    if (stickerView.hasStickers())
                        new SaveTask().execute();
                    else
                        Toast.makeText(SmartBlendActivity.this, getString(R.string.msg_pls_add_sticker), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.imageButtonIcDone:
                finish();
                break;

            case R.id.imageButtonIcPaste:
                // Toggles by the list's actual visibility and keeps pasteListVisible in step with
                // it.
                if (pasteListLayout.getVisibility() == View.VISIBLE) {
                    pasteListLayout.setVisibility(View.GONE);
                    pasteListVisible = false;
                } else {

                    pasteListLayout.setVisibility(View.VISIBLE);
                    pasteListVisible = true;
                }
                break;

            case R.id.imgViewBlend:

                // INVISIBLE keeps the seek bar's space in the layout. isShown is also false when a
                // parent view is hidden, and then this branch shows the layout.
                if (seekBarLayout.isShown()) {

                    seekBarLayout.setVisibility(View.INVISIBLE);
                } else
                    seekBarLayout.setVisibility(View.VISIBLE);

                break;

            default:

                break;
        }
    }

    /**
     * Decides whether a gallery pick goes to the cut screen before being added. The add-cut button
     * sets it to true before opening the gallery.
     */
    boolean cutFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must come before initViews, whose lookups read the inflated layout.
        setContentView(R.layout.activity_smart_blend);
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            try {
                // "url" is the base image path, "iscut" and "iscollage" are the mode flags, and
                // "licence" is passed to the licence screen. Any exception while reading these or
                // starting the load closes the screen.
                url = intent.getStringExtra("url");
                fromCut = intent.getBooleanExtra("iscut", false);

                isCollage = intent.getBooleanExtra("iscollage", false);

                licenceUrl = intent.getStringExtra("licence");
                if (licenceUrl != null)
                    licenceIcon.setVisibility(View.VISIBLE);

                else
                    licenceIcon.setVisibility(View.GONE);
                // The load is asynchronous, so the setup below finishes before the base image
                // appears.
                loadImage(url);
            } catch (Exception e) {
                Toast.makeText(SmartBlendActivity.this,
                        getString(R.string.unable_to_load_photo), Toast.LENGTH_LONG)
                        .show();
                finish();
                return;
            }
        }

        seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekbar);

        // Runs after the view lookups it depends on. loadPasteList then starts filling the list in
        // the background.
        toggleBars();
        loadPasteList();

        opacitySeekBar = (SeekBar) findViewById(R.id.seekBarOpacity);
        // Progress is set to 100 before the listener is attached, so no change callback fires for
        // this initial value.
        opacitySeekBar.setMax(255);
        opacitySeekBar.setProgress(100);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Only currentSticker changes; other stickers keep the opacity they had.
                if (currentSticker != null) {
                    currentSticker.setOpacity(progress);
                    stickerView.invalidate();
                }

            }
        });

        // If an ad is ready, it shows when the screen opens.
        if (AdHelper.isAdReady(getApplication())) {
            AdHelper.showAd();
        }

    }

    @Override
    protected void onDestroy() {

        // Releases the thumbnail loader once the screen is destroyed.
        if (thumbnailLoader != null)
            thumbnailLoader.release();
        super.onDestroy();
    }


}
