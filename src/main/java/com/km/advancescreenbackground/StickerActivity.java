/*
 * Builds an image from a base photo or a tiled texture, plus stickers, text art, pasted cut-outs
 * and freehand strokes, then saves the result to the gallery. onCreate reads the launch extras and
 * then takes one of two paths: a collage gets a texture background, and any other launch decodes
 * the base photo in the background. It then fills the paste strip from the cut-images folder.
 * Button clicks open the gallery, sticker and text-art screens, and onActivityResult routes their
 * results by request code, chaining gallery (100) to cut (20) to edit (30) and ending in
 * CollageTask. The shared StickerView collects every added item, and SaveTask renders it to a
 * bitmap.
 */
package com.km.advancescreenbackground;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.manager.AdHelper;
import com.c.a.b.d_2;
import com.km.common.ColorPreference;
import com.km.cut.CutActivity;
import com.km.dialog.LoadingDialog;
import com.km.drawonphotolib.ColorPicker;
import com.km.drawonphotolib.brushstyles.ChangeBrushStyleListener;
import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;
import com.km.edit.EditActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.textartlib.TextArtExtras;
import com.km.textartlib.TextArtLibActivity;
import com.km.thumbnail.ThumbnailLoader;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.BitmapSaver;
import com.km.topphotobackgrounds.BlendSticker;
import com.km.topphotobackgrounds.EffectItemListener;
import com.km.topphotobackgrounds.FileDateComparator;
import com.km.topphotobackgrounds.FileUtils;
import com.km.topphotobackgrounds.ImageFileInfo;
import com.km.topphotobackgrounds.PasteLoader;
import com.km.topphotobackgrounds.PhotoLicenseActivity;
import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.StickerTouchHandler;
import com.km.topphotobackgrounds.freecollage.model.FreeCollageConfig;
import com.km.ui.EffectMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class StickerActivity extends Activity implements OnClickListener,
        StickerView.OnActionListener, ChangeBrushStyleListener, EffectItemListener {

    /**
     * Static, so one value is shared by every instance of this activity.
     */
    public static CropShape defaultShape = CropShape.FREE_FORM;
    /**
     * Picks an element with equal chance. For {a, b, c}, nextInt(3) gives 0, 1 or 2. An empty
     * array makes nextInt throw IllegalArgumentException.
     */
    public static int pickRandom(int[] arr) {
        return arr[new Random().nextInt(arr.length)];
    }

    /**
     * A back press that closes the paste list or the freehand bar does only that; otherwise the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (pasteListLayout.getVisibility() == View.VISIBLE) {
            pasteListLayout.setVisibility(View.GONE);
            return;
        } else if (freeHandBar.isShown()) {
            freeHandBar.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            freeHandBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));
            return;
        } else if (AdHelper.isAdReady(getApplication())) {
            AdHelper.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Fills a Point with the display size, falling back to the older width and height getters when
     * getSize is missing on the running platform and throws NoSuchMethodError.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getScreenSize(Display display) {
        Point size = new Point();

        try {
            display.getSize(size);
        } catch (NoSuchMethodError err) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    private LinearLayout textureLayout;
    private ImageView licenceImage;
    /**
     * Licence text from the "licence" extra; it shows the licence icon and is forwarded to
     * PhotoLicenseActivity.
     */
    private String licence;
    /**
     * Base photo path from the "url" extra, decoded by loadImage when the screen is not a collage.
     */
    private String imagePath;
    /**
     * Cut-out path from the "cutPath" extra; once the base image has loaded it is added as a
     * centred sticker, and null means no cut-out.
     */
    private String cutPath = null;
    LinearLayout bottomBar;
    private LinearLayout savePasteLayout, bottomLayout;
    private View textureMenu;
    /**
     * From the "iscut" extra; it is passed to StickerView.setMode and makes updateBottomBar hide
     * both bottom bars.
     */
    private boolean isCutMode;
    /**
     * True when the background is a texture rather than a photo; SaveTask then saves the texture
     * bitmap instead of a snapshot of the view.
     */
    private boolean isCollage;
    private StickerView stickerView;
    private ImageView pasteButton;
    private ImageButton saveButton;
    /**
     * Screen rectangle the base image occupies once it is fitted into the view, set in loadImage.
     */
    private RectF imageBounds = new RectF();
    private RectF tempBounds = new RectF();
    /**
     * Request codes kept distinct from 100, 20 and 30 (gallery, cut, edit) so that
     * onActivityResult can tell the results apart.
     */
    private final int requestTextArt = 1100;
    private final int requestSticker = 1001;
    /**
     * One of FreeCollageConfig.TEXTURES, chosen in onCreate and handed to the text-art screen.
     */
    private int randomTexture;
    public ColorPicker colorPicker;
    /**
     * Decides what happens to a gallery result (code 100): true sends the picked image through
     * CutActivity, false adds it directly through CollageTask.
     */
    boolean isCutFlow = true;
    /**
     * Shared by CollageTask and SaveTask; each task replaces it in onPreExecute.
     */
    public LoadingDialog loadingDialog;
    /**
     * Mirrors the paste strip's visibility; updateBottomBar flips the strip according to this
     * flag, so every place that hides the strip also clears it.
     */
    private boolean pasteListVisible = false;

    RelativeLayout pasteListLayout;
    private Point screenSize;
    private LinearLayout pasteContainer;
    public ThumbnailLoader thumbLoader;
    /**
     * Files CollageTask turns into stickers; each result path replaces the list before starting
     * the task.
     */
    ArrayList<String> selectedPaths;
    /**
     * EXIF rotation of the file most recently decoded by decodeScaledBitmap, reset on every call.
     */
    private int rotationDegrees;

    private RelativeLayout infoLayout;
    private TextView infoText;
    private View freeHandBar;
    /**
     * Stays null until the first onBrushStyleChanged; it is passed to each new ColorPicker.
     */
    private BrushSettings brushSettings;
    /**
     * Brush values copied from the last DrawingObject received in onBrushStyleChanged.
     */
    private int brushSize;
    private int brushOpacity;
    private int brushHardness;
    private int brushFlow;
    private int brushSpread;
    private DrawingObject drawingObject;
    /**
     * Picker view and its container, kept from the moment the picker is shown so that they can be
     * detached when it is hidden.
     */
    private View colorView;
    private RelativeLayout colorRelative;

    /**
     * Decodes the path off the UI thread behind a spinner, sets it as the StickerView's base image
     * and fits its bounds to the view. When cutPath is set, it also adds that cut-out as a centred
     * sticker. A failed decode shows a toast and finishes the activity.
     */
    private void loadImage(final String path) {
        new AsyncTask<String, Integer, Bitmap>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(StickerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // Any decode failure, such as a missing file, becomes null, which
                    // onImageLoaded treats as a load error.
                    return decodeScaledBitmap(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                onImageLoaded(result);
            }

            protected void onImageLoaded(Bitmap image) {
                progressDialog.dismiss();
                if (image != null) {
                    stickerView.setBaseImage(image);
                    stickerView.invalidate();
                    // Width over height, e.g. 1.333 for a 4000x3000 photo.
                    float widthRatio = image.getWidth() * 1f / image.getHeight() * 1f;
                    // Height the image takes when it fills the view's width. In a 1080x1600 view a
                    // 1.333 ratio gives 810, leaving 395 above and below.
                    float availableHeight = stickerView.getWidth() * 1f / widthRatio;
                    float availableWidth = stickerView.getWidth();
                    RectF validBounds = new RectF();
                    validBounds.top = (stickerView.getHeight() - availableHeight) / 2f;
                    validBounds.bottom = (stickerView.getHeight() - availableHeight) / 2f;

                    // When it is too tall for the view, the image is fitted by height instead. A
                    // 2000x4000 image (ratio 0.5) would need 2160 in a 1080x1600 view, so it gets
                    // height 1600, width 800 and a left offset of 140.
                    if (availableHeight > stickerView.getHeight() * 1f) {
                        availableHeight = stickerView.getHeight();
                        availableWidth = stickerView.getHeight() * 1f * widthRatio;
                        validBounds.left = (stickerView.getWidth() - availableWidth) / 2f;
                        validBounds.right = (stickerView.getWidth() - availableWidth) / 2f;
                        validBounds.top = 0;
                        validBounds.bottom = 0;
                    }
                    // Offsets from the chosen fit plus the fitted size give the on-screen image
                    // rectangle.
                    imageBounds.set(validBounds.left, validBounds.top, availableWidth + validBounds.left, availableHeight + validBounds.top);
                    if (cutPath != null) {
                        pasteListLayout.setVisibility(View.GONE);
                        Bitmap bm = null;
                        try {
                            bm = decodeScaledBitmap(cutPath);
                            // A file that cannot be decoded adds nothing.
                            if (bm != null) {
                                BlendSticker sticker = new BlendSticker(bm, getResources());
                                stickerView.addSticker(sticker);
                                // Top-left corner that centres the sticker, e.g. a 400-wide bitmap
                                // in a 1080-wide view gives x = 340.
                                int x = stickerView.getWidth() / 2 - bm.getWidth() / 2;
                                int y = stickerView.getHeight() / 2 - bm.getHeight() / 2;
                                stickerView.positionSticker(StickerActivity.this, true, new int[]{x, y});
                                stickerView.invalidate();
                            }

                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }

                    }
                } else {
                    Toast.makeText(StickerActivity.this,
                            getString(R.string.unable_to_load_plz_select_another_image),
                            Toast.LENGTH_LONG).show();
                    StickerActivity.this.finish();
                }
            }
        }.execute(path);
    }

    private void initViews() {
        // Screen size is cached for PasteLoader, which bounds pasted images by it; thumbnails are
        // requested at 150x150.
        screenSize = getScreenSize(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        thumbLoader = new ThumbnailLoader(this, 150, 150);
        // All lookups depend on setContentView having run first, as onCreate does.
        stickerView = (StickerView) findViewById(R.id.sticker);
        licenceImage = (ImageView) findViewById(R.id.imgShowLicence);
        textureMenu = findViewById(R.id.textureMenuLayout);
        textureLayout = (LinearLayout) textureMenu.findViewById(R.id.textureLayout);
        bottomBar = (LinearLayout) findViewById(R.id.bottombar);
        savePasteLayout = (LinearLayout) findViewById(R.id.savepastelayout);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        // Remove requests from touched items come back through onRemoveRequest.
        stickerView.setOnActionListener(this);

        saveButton = (ImageButton) findViewById(R.id.imageButtonIcSave);
        pasteButton = (ImageView) findViewById(R.id.imageButtonIcPaste);
        pasteListLayout = (RelativeLayout) findViewById(R.id.layoutPasteList);
        pasteContainer = (LinearLayout) findViewById(R.id.containerCutImages);
        infoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
        infoText = (TextView) findViewById(R.id.textViewActivityStickerInfoSticker);
        licenceImage.setVisibility(View.GONE);
        freeHandBar = findViewById(R.id.layouttopBarFreeHand);
    }

    /**
     * Asks before deleting a touched item. Yes removes obj from the StickerView and closes the
     * dialog; no only closes it.
     */
    private void showConfirmDialog(final Object obj, final StickerTouchHandler.Callback listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(StickerActivity.this);
        View view = getLayoutInflater().inflate(R.layout.layout_dialog, null, false);
        alertDialog.setView(view);
        Button yes = (Button) view.findViewById(R.id.buttonDialogYes);
        Button no = (Button) view.findViewById(R.id.buttonDialogNo);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stickerView.removeObject(obj);
                dialog.dismiss();
            }
        });
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Dispatches on the clicked view's id. Actions that open another screen or add content hide
     * the paste strip and clear pasteListVisible, so the flag keeps matching the strip.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.imageButtonActivityStickerCloseNotification:
                infoLayout.setVisibility(View.INVISIBLE);
                break;

            case R.id.imageViewAddCut:
                // Routes the coming gallery result through CutActivity.
                isCutFlow = true;
                intent = new Intent(this, GalleryTabActivity.class);
                intent.putExtra(GalleryExtras.EXTRA_TITLE,
                        getString(R.string.select_image));
                intent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, true);
                intent.putExtra(GalleryExtras.EXTRA_MULTIPLE_SELECTION, false);
                // 100 is the gallery request code handled in onActivityResult.
                startActivityForResult(intent, 100);
                break;

            case R.id.imageViewOpenImage:
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;
                // Routes the coming gallery result straight to CollageTask without cutting.
                isCutFlow = false;
                intent = new Intent(this, GalleryTabActivity.class);
                intent.putExtra(GalleryExtras.EXTRA_TITLE,
                        getString(R.string.select_image));
                intent.putExtra(GalleryExtras.EXTRA_SHOW_CAMERA, true);
                intent.putExtra(GalleryExtras.EXTRA_MULTIPLE_SELECTION, false);
                startActivityForResult(intent, 100);
                break;

            case R.id.imageViewSticker:
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;
                intent = new Intent(this, StickerCategoryActivity.class);
                // The extras pass drawable ids that style the picker's back and done buttons and
                // its top bar.
                intent.putExtra("back_button", R.drawable.selector_ic_undo);
                intent.putExtra("done_button", R.drawable.selector_buttondone);
                intent.putExtra("top_bar", R.drawable.bg_searchbar);
                startActivityForResult(intent, requestSticker);
                break;

            case R.id.imageViewAddText:
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;

                intent = new Intent(this, TextArtLibActivity.class);
                intent.putExtra(TextArtExtras.IS_PRO, false);
                intent.putExtra(TextArtExtras.BACK_BUTTON, R.drawable.selector_ic_undo);
                intent.putExtra(TextArtExtras.DONE_BUTTON, R.drawable.selector_buttondone);
                intent.putExtra(TextArtExtras.TAB_SELECTED, R.drawable.btn_tab_selected);
                intent.putExtra(TextArtExtras.TAB_BACKGROUND, R.drawable.tab_selectbackground_selected);
                intent.putExtra(TextArtExtras.THUMBNAIL, R.drawable.thumb_txtart);
                intent.putExtra(TextArtExtras.PROGRESS, R.drawable.progress);
                // The text-art screen gets the texture chosen at random in onCreate.
                intent.putExtra(TextArtExtras.TEXTURE, randomTexture);
                startActivityForResult(intent, requestTextArt);
                break;

            case R.id.imageButtonIcPaste:
                // Toggles the paste strip and keeps pasteListVisible in step with it.
                if (pasteListLayout.getVisibility() == View.VISIBLE) {
                    pasteListLayout.setVisibility(View.GONE);
                    pasteListVisible = false;
                } else {
                    pasteListLayout.setVisibility(View.VISIBLE);
                    pasteListVisible = true;
                }

                break;
            case R.id.imageViewUndoClick:
                // Undo, redo and the brush button all switch freehand drawing mode on before
                // acting.
                stickerView.setFreHandDrawMode(true);
                stickerView.undo();
                break;
            case R.id.imageViewRedoClick:
                stickerView.setFreHandDrawMode(true);
                stickerView.redo();
                break;
            case R.id.imageViewBrushSize:
                stickerView.setFreHandDrawMode(true);
                toggleColorPicker();
                break;
            case R.id.imageViewDrawFreehand:
                // Swaps the bottom menu for the freehand bar, slides it in, enables drawing and
                // opens the colour and brush picker.
                pasteListLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                freeHandBar.setVisibility(View.VISIBLE);
                freeHandBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up_anim));
                stickerView.setFreHandDrawMode(true);
                toggleColorPicker();

                break;
            case R.id.imageViewDoneClick:
                // Leaves drawing mode and brings back the bottom menu.
                bottomLayout.setVisibility(View.VISIBLE);
                stickerView.setFreHandDrawMode(false);
                if (freeHandBar.isShown()) {
                    freeHandBar.setVisibility(View.GONE);
                }
                break;

            case R.id.imageButtonIcSave:
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;

                // In both modes saving needs at least one sticker; otherwise a toast asks for one.
                if (isCollage) {
                    if (stickerView.hasStickers()) {
                        new SaveTask().execute();
                    } else {
                        Toast.makeText(this, getString(R.string.msg_pls_add_sticker), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    if (stickerView.hasStickers()) {
                        new SaveTask().execute();
                    } else {
                        Toast.makeText(this,
                                getString(R.string.msg_pls_add_sticker),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case R.id.imageButtonIcDone:
                finish();
                break;

            case R.id.imgShowLicence:
                // Only when a licence extra arrived with the launch intent.
                if (licence != null) {
                    Intent i = new Intent(this, PhotoLicenseActivity.class);
                    i.putExtra("license", licence);
                    startActivity(i);
                }
                break;
        }
    }

    /**
     * Cut mode hides both bottom bars and shows the cut hint. Otherwise it shows the paste and
     * save buttons and flips the paste strip based on pasteListVisible; onCreate calls it while
     * the flag is still false, so the strip starts visible.
     */
    private void updateBottomBar() {

        if (isCutMode) {
            bottomLayout.setVisibility(View.GONE);
            savePasteLayout.setVisibility(View.GONE);
            infoText.setText(getString(R.string.label_screen_1_cut_message));
        } else {

            infoText.setText(getString(R.string.label_screen_1_paste_message));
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
     * Adds every path in selectedPaths as a centred sticker: decoded here, added on the UI thread.
     */
    class CollageTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(StickerActivity.this);
            loadingDialog.show(getString(R.string.please_wait));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A null list adds nothing and still reports success (1).
            if (selectedPaths != null) {
                try {
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        Bitmap partImage = null;

                        if (i < selectedPaths.size()) {
                            partImage = decodeScaledBitmap(selectedPaths.get(i));
                        }
                        // A file that cannot be decoded gives a null bitmap, which throws here or
                        // at getWidth; the catch then stops the loop and returns 0.
                        final BlendSticker sticker = new BlendSticker(partImage, getResources());
                        // The centre offsets are computed on the worker thread from the view size
                        // and captured as finals for the Runnable.
                        final int x = stickerView.getWidth() / 2 - partImage.getWidth() / 2;
                        final int y = stickerView.getHeight() / 2 - partImage.getHeight() / 2;
                        // The view is changed on the UI thread, where it draws.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stickerView.addSticker(sticker);
                                stickerView.positionSticker(StickerActivity.this, true, new int[]{x, y});
                            }
                        });

                    }


                } catch (Exception e) {
                    // 0 makes onPostExecute show an error toast and finish the activity.
                    return 0;


                }
            }
            return 1;

        }

        @Override
        protected void onPostExecute(Integer result) {
            // Adding pictures ends freehand drawing mode.
            stickerView.setFreHandDrawMode(false);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (result == 0) {
                Toast.makeText(StickerActivity.this, getString(R.string.unable_to_create_collage), Toast.LENGTH_SHORT).show();
                StickerActivity.this.finish();
            } else {
                stickerView.invalidate();
            }

        }
    }

    /**
     * Renders the composition in the background (the texture bitmap for a collage, otherwise a
     * snapshot of the view), passes it through BitmapSaver.prepareBitmap and saves it. The saved
     * flag carries the outcome to onPostExecute.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        private boolean saved;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(StickerActivity.this);
            loadingDialog.show(getString(R.string.saving));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Bitmap bmp = null;
            if (isCollage) {
                bmp = stickerView.getTextureBitmap();
            } else {
                bmp = captureCanvas();
            }
            bmp = BitmapSaver.prepareBitmap(bmp);
            saved = BitmapSaver.saveToGallery(StickerActivity.this, bmp);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (saved) {
                Toast.makeText(StickerActivity.this, getString(R.string.photo_saved_to_gallery), Toast.LENGTH_LONG).show();
                // An ad is offered only after a successful save.
                if (AdHelper.isAdReady(getApplication())) {
                    AdHelper.showAd();
                }
            } else {
                Toast.makeText(StickerActivity.this, getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes the file at full size, without the downsampling of decodeScaledBitmap, and adds it
     * as a centred sticker. A file that cannot be decoded adds nothing.
     */
    private void addStickerFromFile(String file) {
        Bitmap partImage = BitmapFactory.decodeFile(file);
        if (partImage != null) {
            BlendSticker sticker = new BlendSticker(partImage, getResources());
            stickerView.addSticker(sticker);
            int x = stickerView.getWidth() / 2 - partImage.getWidth() / 2;
            int y = stickerView.getHeight() / 2 - partImage.getHeight() / 2;
            stickerView.positionSticker(StickerActivity.this, true, new int[]{x, y});
            stickerView.invalidate();

        }
    }

    /**
     * Routes results by request code: text art (1100) and stickers (1001) add stickers at once.
     * Gallery (100) goes to cut (20), cut to edit (30) when asked, and each path ends in
     * CollageTask. Exceptions are only logged, a non-OK result sets RESULT_CANCELED, and super
     * always runs last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case requestTextArt:
                        if (data != null) {
                            try {
                                // "textimgurl" holds the file path of the rendered text art.
                                String fileName = data.getStringExtra("textimgurl");
                                if (fileName != null) {
                                    addStickerFromFile(fileName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case requestSticker:
                        try {
                            // A null data intent throws here and is caught below, so nothing is
                            // added.
                            ArrayList<String> list = data.getStringArrayListExtra("StickerpathList");
                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    Bitmap bitmapSource = d_2.a().a(list.get(i));
                                    // A path that yields no bitmap is skipped and the rest are
                                    // still added.
                                    if (bitmapSource != null) {

                                        BlendSticker layerSticker = new BlendSticker(bitmapSource, getResources());

                                        stickerView.addSticker(layerSticker);

                                        int x = stickerView.getWidth() / 2 - bitmapSource.getWidth() / 2;
                                        int y = stickerView.getHeight() / 2 - bitmapSource.getHeight() / 2;
                                        stickerView.positionSticker(StickerActivity.this, true, new int[]{x, y});

                                    }
                                }
                                // One redraw after all stickers are placed.
                                stickerView.invalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 100:
                        try {
                            selectedPaths = new ArrayList<String>();
                            if (resultCode == Activity.RESULT_OK
                                    && data != null) {
                                String pathOfSelectedImage = data
                                        .getStringExtra("path");

                                // The cut flow hands the picked image and any licence to
                                // CutActivity under request code 20.
                                if (isCutFlow) {
                                    Intent intent = new Intent(
                                            StickerActivity.this,
                                            CutActivity.class);
                                    intent.putExtra("result return", true);
                                    intent.putExtra("iscut", true);

                                    intent.putExtra("url", pathOfSelectedImage);
                                    if (data.getStringExtra("licence") != null) {
                                        intent.putExtra("licence",
                                                data.getStringExtra("licence"));
                                    }
                                    startActivityForResult(intent, 20);
                                } else {
                                    // The non-cut flow adds the picked image directly as a
                                    // sticker.
                                    selectedPaths.add(pathOfSelectedImage);
                                    if (selectedPaths != null) {
                                        new CollageTask().execute();
                                    }
                                }

                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;
                    // A cut result with a single "path" either goes to EditActivity (code 30) when
                    // "open advance edit" is set, or is added as a sticker. Without "path", the
                    // "image_list" array is used instead.
                    case 20:
                        try {
                            selectedPaths = new ArrayList<String>();
                            String path = data
                                    .getStringExtra("path");
                            if (path != null) {
                                boolean isAdvanceEditFlow = data.getBooleanExtra("open advance edit", false);
                                if (isAdvanceEditFlow) {
                                    Intent intent = new Intent(this,
                                            EditActivity.class);
                                    intent.putExtra("editimagepath", path);
                                    intent.putExtra("result return", true);
                                    startActivityForResult(intent, 30);
                                } else {
                                    // Rebuilds the paste strip from the cut-images folder before
                                    // adding the new cut-out.
                                    resetPasteList(path);
                                    selectedPaths.add(path);

                                    if (selectedPaths != null) {
                                        new CollageTask().execute();
                                    }

                                }

                            } else {
                                selectedPaths = data
                                        .getStringArrayListExtra("image_list");
                                if (selectedPaths != null) {
                                    new CollageTask().execute();
                                }
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;

                    // An edit result is handled like the non-edit branch of a cut result.
                    case 30:
                        try {
                            selectedPaths = new ArrayList<String>();
                            String path = data
                                    .getStringExtra("path");

                            if (path != null) {
                                resetPasteList(path);
                                selectedPaths.add(path);
                                if (selectedPaths != null) {
                                    new CollageTask().execute();
                                }
                            } else {

                                selectedPaths = data
                                        .getStringArrayListExtra("image_list");
                                if (selectedPaths != null) {
                                    new CollageTask().execute();
                                }
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;
                }
            } else {
                setResult(RESULT_CANCELED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Appends one inflated item per file to the paste strip and requests each thumbnail from
     * thumbLoader. Tapping an item loads that file through PasteLoader, bounded by the cached
     * screen size, and adds it as a centred sticker.
     */
    private void populatePasteList(ArrayList<ImageFileInfo> folders) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < folders.size(); i++) {
            RelativeLayout item = (RelativeLayout) inflater.inflate(
                    R.layout.layout_paste_item, null);
            // Item ids are the list indexes 0 to n-1.
            item.setId(i);
            // The tag carries the file path that the click handler reads back.
            item.setTag(folders.get(i).getPath());
            item.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PasteLoader loader = new PasteLoader(StickerActivity.this,
                            screenSize.x, screenSize.y);
                    pasteListLayout.setVisibility(View.GONE);
                    stickerView.setFreHandDrawMode(false);
                    pasteListVisible = false;
                    String path = (String) v.getTag();
                    // Items with an empty path do nothing beyond closing the strip.
                    if (!TextUtils.isEmpty(path)) {
                        Bitmap bitmap = loader.loadBitmap(path, true);

                        if (bitmap != null) {
                            BlendSticker sticker = new BlendSticker(bitmap, getResources());
                            stickerView.addSticker(sticker);
                            int x = stickerView.getWidth() / 2 - bitmap.getWidth() / 2;
                            int y = stickerView.getHeight() / 2 - bitmap.getHeight() / 2;
                            stickerView.positionSticker(StickerActivity.this, true, new int[]{x, y});
                            stickerView.invalidate();
                        }
                    }
                }
            });

            ImageView preview = (ImageView) item
                    .findViewById(R.id.imageViewCategoryIcon);

            thumbLoader.loadThumbnail(folders.get(i).getPath(), preview);

            pasteContainer.addView(item);
        }
    }

    /**
     * Decodes the image downsampled towards the screen's smaller side and
     * rotated according to its EXIF orientation.
     */
    private Bitmap decodeScaledBitmap(String bitmapPath)
            throws FileNotFoundException {
        Bitmap src;
        Display display = getWindowManager().getDefaultDisplay();
        int dstWidth = display.getWidth();
        int dstHeight = display.getHeight();
        File f = new File(bitmapPath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions; a missing file throws FileNotFoundException to the
        // caller.
        options.inJustDecodeBounds = true;

        FileInputStream in = new FileInputStream(f);
        BitmapFactory.decodeStream(in, null, options);
        FileUtils.closeQuietly(in);
        int width = 0, height = 0;
        // Orientations other than the three rotations, including a missing tag or an unreadable
        // EXIF block, leave the rotation at 0.
        rotationDegrees = 0;
        try {
            ExifInterface ei = new ExifInterface(bitmapPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
            }
        } catch (IOException e) {
        }
        // Both targets become the screen's smaller side, e.g. 1080x1920 gives 1080x1080.
        if (dstWidth < dstHeight) {
            dstHeight = dstWidth;
        } else {
            dstWidth = dstHeight;
        }

        width = options.outWidth;
        height = options.outHeight;
        int inSampleSize = 1;

        // Doubles inSampleSize while halving still keeps both sides at or above the target. A
        // 4000x3000 image with target 1080 halves once to 2000x1500, then 1500x... stops at 1000 <
        // 1080, so inSampleSize is 2 and the decode is about 2000x1500.
        while (true) {
            if ((width /= 2) < dstWidth || (height /= 2) < dstHeight) {
                break;
            }
            inSampleSize *= 2;
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = inSampleSize;
        in = new FileInputStream(f);
        src = BitmapFactory.decodeStream(in, null, options2);
        FileUtils.closeQuietly(in);

        // Rotation makes a new, filtered bitmap and recycles the unrotated one, so only the
        // returned bitmap stays usable.
        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            Bitmap oldSrc = src;
            src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            oldSrc.recycle();
        }
        return src;
    }

    /**
     * Draws the whole view, base image, stickers and strokes, into a new ARGB_8888 bitmap of the
     * view's size.
     */
    private Bitmap captureCanvas() {
        Bitmap bmp = Bitmap.createBitmap(stickerView.getWidth(),
                stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        stickerView.draw(canvas);
        return bmp;
    }

    /**
     * Lists the regular files in AppPaths.CUT_IMAGES_PATH in the order given by FileDateComparator. A
     * missing directory gives an empty list and an empty paste strip. The dialog cannot be
     * cancelled while scanning.
     */
    private void loadPasteItems() {
        new AsyncTask<String, Integer, ArrayList<ImageFileInfo>>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(StickerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected ArrayList<ImageFileInfo> doInBackground(String... params) {
                ArrayList<ImageFileInfo> files = new ArrayList<ImageFileInfo>();
                File dir = new File(AppPaths.CUT_IMAGES_PATH);
                if (dir.exists()) {

                    File[] filelist = dir.listFiles();
                    for (int i = 0; i < filelist.length; i++) {
                        if(filelist[i].isFile()){
                            ImageFileInfo file = new ImageFileInfo();
                            file.setLastModified(filelist[i].lastModified());
                            file.setPath(filelist[i].getAbsolutePath());
                            files.add(file);
                        }
                    }
                }

                // FileDateComparator sets the order of the strip items.
                Collections.sort(files, new FileDateComparator());
                return files;
            }

            @Override
            protected void onPostExecute(ArrayList<ImageFileInfo> result) {
                onItemsLoaded(result);
            }

            protected void onItemsLoaded(ArrayList<ImageFileInfo> result) {
                if (result != null)
                    populatePasteList(result);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }.execute();
    }

    /**
     * populatePasteList only appends, so the existing items are removed first to avoid duplicates.
     */
    private void resetPasteList(String pathOfSelectedImage) {
        pasteContainer.removeAllViews();
        loadPasteItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_background);
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            try {
                imagePath = intent.getStringExtra("url");
                cutPath = intent.getStringExtra("cutPath");
                isCutMode = intent.getBooleanExtra("iscut", false);
                isCollage = intent.getBooleanExtra("iscollage", false);
                licence = intent.getStringExtra("licence");
                if (licence != null) {
                    licenceImage.setVisibility(View.VISIBLE);
                } else {
                    licenceImage.setVisibility(View.GONE);
                }
                // A collage builds the texture menu and starts on the first texture; otherwise the
                // mode is applied and the base photo is loaded in the background.
                if (isCollage) {
                    bottomBar.setVisibility(View.VISIBLE);
                    EffectMenuBuilder.build(this, textureLayout, this, FreeCollageConfig.TEXTURES, null);
                    stickerView.setBackgroundTexture(FreeCollageConfig.TEXTURES[0]);
                } else {
                    stickerView.setMode(isCutMode);
                    loadImage(imagePath);
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.unable_to_load_photo),
                        Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }
        }

        // The random texture, bottom bar state and paste strip are set up in both modes.
        randomTexture = pickRandom(FreeCollageConfig.TEXTURES);
        updateBottomBar();
        loadPasteItems();
    }

    /**
     * Texture menu callback that swaps the background texture.
     */
    @Override
    public void onEffectSelected(int value) {
        stickerView.setBackgroundTexture(value);
    }

    /**
     * Toggles the texture menu between visible and invisible.
     */
    public void onTextureChoose(View v) {
        textureMenu.setVisibility(textureMenu.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Releases the thumbnail loader created in initViews.
        if (thumbLoader != null) {
            thumbLoader.release();
        }
        super.onDestroy();
    }

    /**
     * StickerView callback that asks for confirmation before an item is removed.
     */
    @Override
    public void onRemoveRequest(Object obj, StickerTouchHandler.Callback listener) {
        if (obj != null) {
            showConfirmDialog(obj, listener);
        }
    }

    /**
     * Shows or hides the colour and brush picker inside the colorRelative container. The picker is
     * seeded with the saved colour and the current brushSettings.
     */
    public void toggleColorPicker() {
        // An open picker is kept, so that this call closes it.
        if (colorPicker == null || !colorPicker.isShowing()) {
            colorPicker = new ColorPicker(StickerActivity.this, ColorPreference.getColor(this), true,
                    new ColorPicker.OnColorPickerListener() {

                        @Override
                        public void onCancel(ColorPicker dialog) {
                        }

                        @Override
                        public void onColorSelected(ColorPicker dialog, int color) {
                            // The chosen colour is stored in ColorPreference and used to seed the
                            // next picker.
                            ColorPreference.setColor(StickerActivity.this, color);
                        }
                    }, this, brushSettings);
        }
        if (colorPicker.isShowing()) {
            // The picker's view is detached before hiding so the container can take a fresh view
            // next time.
            colorRelative.removeView(colorView);
            colorPicker.hide();
        } else {
            colorView = colorPicker.getView();
            colorRelative = (RelativeLayout) findViewById(R.id.colorRelative);
            // The container consumes touches while the picker is shown.
            colorRelative.setClickable(true);
            colorRelative.addView(colorView);
            colorPicker.show();
        }
    }

    /**
     * Receives the brush chosen in the picker. The object is cast to DrawingObject, handed to the
     * StickerView, and its values are copied into a new BrushSettings for the next picker.
     */
    @Override
    public void onBrushStyleChanged(Object object) {
        if (object != null) {
            stickerView.setDrawingObject(object);
            drawingObject = (DrawingObject) object;
            brushSize = drawingObject.getBrushSize();
            brushOpacity = drawingObject.getOpacity();
            brushHardness = (int) drawingObject.getHardness();
            brushFlow = drawingObject.getFlow();
            brushSpread = drawingObject.getSpread();
            brushSettings = new BrushSettings();
            brushSettings.setBrushSize(brushSize);
            brushSettings.setOpacity(brushOpacity);
            brushSettings.setHardness(brushHardness);
            brushSettings.setFlow(brushFlow);
            brushSettings.setSpread(brushSpread);
        }
        // Undoes the setClickable(true) made when the picker was shown.
        colorRelative.setClickable(false);
    }

    public void onClickMagnifyingSetting(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Values for defaultShape.
     */
    public enum CropShape {
        FREE_FORM, SQUARE, CIRCLE, HEART, STAR
    }
}
