/*
 * Loads a cut photo and its optional overlay into an EraseView and lets the user erase, restore,
 * zoom and apply colour filters or flips; on Done it writes the result to disk and closes.
 * onCreate picks the input files from one of two intent extras and decodes what it can. The
 * activity is the view's LoadListener, so loadBitmaps hands the bitmaps over and decodes any still
 * missing in the background. Effects pass through applyEffect, whose flags decide whether a pick
 * runs at once via applyEffectNow or first re-runs an earlier effect in an EffectTask. All of
 * these share the static AppPaths.sourceBitmap, AppPaths.effectBitmap and EditCache.bitmap. Saving
 * starts two SaveTasks counted on the main thread, and only when both succeed does finishEditing
 * clean up, return the output path and finish.
 */
package com.km.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.manager.AdHelper;
import com.km.ui.EffectMenuBuilder;
import com.km.dialog.LoadingDialog;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.EffectItemListener;
import com.km.topphotobackgrounds.FileUtils;
import com.km.topphotobackgrounds.LoadListener;
import com.km.topphotobackgrounds.R;
import com.km.topphotobackgrounds.utils.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Erases, restores and applies effects to a cut photo
 */
public class EditActivity extends Activity implements OnClickListener, EffectItemListener, LoadListener {

    /**
     * Intent extra keys read by onCreate, public and static so callers can use the same names when
     * building the intent. In the cropped-image flow the value under this key only decides, by
     * being non-null, whether an overlay is loaded; it is also kept as sourceOverlayPath for
     * loadBitmaps to fall back on.
     */
    public static String originalPathExtra = "EXTRA_ORIGINAL_PATH";
    /**
     * Presence of this extra selects the first branch of onCreate, and its file name gives the
     * base name for the cached original and overlay files.
     */
    public static String croppedPathExtra = "EXTRA_CROPPED_IMAGE_PATH";
    /**
     * Destination of the trimmed bitmap in the cropped-image flow; it becomes outputPath and may
     * be absent, leaving outputPath null.
     */
    public static String trimmedPathExtra = "EXTRA_TRIMMED_IMAGE_PATH";

    private EraseView eraseView;
    private ImageButton doneButton;
    /**
     * Read once in onCreate to choose between showing the Done button with the cut message, or
     * hiding it with the paste message.
     */
    private boolean cutMode = true;
    /**
     * Where the trimmed crop is written on Done, and the path handed back as the activity result;
     * onCreate assigns it from a local of the same name at its end.
     */
    protected String outputPath;
    Bitmap originalBitmap;
    SeekBar brushSizeSeekBar;
    /**
     * Number of SaveTasks finished in the current save round; the round ends at 2, and a failed
     * round resets it to 0 so Done can start a new one.
     */
    int savedCount = 0;
    /**
     * ORed in by each SaveTask, so one task's failure is not cleared by the other's success.
     */
    boolean saveFailed;
    /**
     * Layout of the info notification
     */
    private RelativeLayout infoLayout;
    /**
     * Text view which shows the cut or paste message
     */
    private TextView stickerInfoText;
    /**
     * File the full erased bitmap is rewritten to on Done, and that loadBitmaps decodes while
     * originalBitmap is still null; in both input branches of onCreate it is a cache-folder path
     * built from the input's base name.
     */
    private String sourcePath;
    /**
     * Overlay file read by loadBitmaps while overlayBitmap is null; it comes from the intent in
     * the cropped flow and from the cache folder in the edit flow.
     */
    private String sourceOverlayPath;
    private TextView zoomText;
    private TextView effectText;
    private TextView adderText;
    private TextView deleteText;
    /**
     * Set by the first applied effect and not cleared again here; afterwards onEffectSelected
     * skips the confirmation dialog and finishEditing deletes the cached original and overlay
     * files.
     */
    private boolean effectChanged;
    /**
     * One dialog shared by FilterTask, EffectTask and the save flow; onClick swaps its message to
     * the save text before showing it.
     */
    public ProgressDialog progressDialog;

    /**
     * remember current and previous effectId
     */
    private int currentEffectId;
    /**
     * previousEffectId holds the last filter picked (black and white, old photo or sepia) so a
     * following flip can re-run it first, while currentEffectId holds the last flip; both become
     * -1 when the original image is chosen.
     */
    private int previousEffectId;

    /**
     * Cache files for the original and the overlay; finishEditing deletes both only after an
     * effect, and a non-null overlayCachePath makes the first effect ask for confirmation.
     */
    private String originalCachePath;
    private String overlayCachePath;
    /***
     * These are variables which helps postponed effect taking place
     */
    private boolean effectApplied;
    /**
     * effectPending is set by a filter pick and cleared by a flip pick, which then re-runs the
     * pending filter before flipping; effectApplied is set by a flip, after which a filter pick
     * starts from the cached bitmap instead of the source. Choosing the original clears both.
     */
    private boolean effectPending;
    private String trimmedPath;
    /**
     * Decoded from the cache in onCreate or later by loadBitmaps; while it stays null the adder
     * button is hidden.
     */
    Bitmap overlayBitmap;

    /**
     * Crop image in given bitmap
     *
     * @param bitmap whole image area
     * @return cropped part from image
     */
    private static Bitmap cropToContent(Bitmap bitmap) {
        // left and top start past the far edges and right and bottom at 0, so the first
        // non-transparent pixel sets all four bounds. Example: in a 4x3 bitmap whose only content
        // pixel is (1,2), the bounds end as left=right=1 and top=bottom=2, giving a 1x1 crop at
        // (1,2). A pixel counts as content whenever its ARGB int is not 0, and each one is read
        // with getPixel on the calling thread.
        int left = bitmap.getWidth(), right = 0, top = bitmap.getHeight(), bottom = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
        for (int y = 0; y < bitmap.getHeight(); y++)
            if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
                if (top > y) top = y;
                if (bottom < y) bottom = y;
                if (left > x) left = x;
                if (right < x) right = x;
            }
        // With no content, left stays at the width and right at 0, so for a 4-wide bitmap the
        // width is 0-4+1 = -3 and null is returned, which onClick treats as an empty image.
        int croppedWidth = right - left + 1;
        int croppedHeight = bottom - top + 1;
        if (croppedWidth > 0 && croppedHeight > 0) return Bitmap.createBitmap(bitmap, left, top, croppedWidth, croppedHeight);
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_advanced);
        // The activity registers as the view's LoadListener; its loadBitmaps method is what passes
        // the decoded bitmaps to the view.
        eraseView = (EraseView) findViewById(R.id.sticker);
        eraseView.setLoadListener(this);
        doneButton = (ImageButton) findViewById(R.id.imageButtonIcDone);
        brushSizeSeekBar = (SeekBar) findViewById(R.id.seekBarBrushSize);
        infoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
        stickerInfoText = (TextView) findViewById(R.id.textViewActivityStickerInfoSticker);
        deleteText = (TextView) findViewById(R.id.textView_delete);
        adderText = (TextView) findViewById(R.id.textView_adder);
        zoomText = (TextView) findViewById(R.id.textView_zoom);
        effectText = (TextView) findViewById(R.id.textView_effect);
        sizeIcon = (ImageView) findViewById(R.id.imageView_size);
        redoIcon = (ImageView) findViewById(R.id.imageView_redo);
        undoIcon = (ImageView) findViewById(R.id.imageView_undo);
        toolsLayout = (LinearLayout) findViewById(R.id.linearLayout_tools);
        // Chooses the Done button's visibility and the hint text from cutMode.
        if (cutMode) {
            doneButton.setVisibility(View.VISIBLE);
            stickerInfoText.setText(getString(R.string.label_screen_2_cut_message));
        } else {
            stickerInfoText.setText(getString(R.string.label_screen_1_paste_message));
            doneButton.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        String outputPath = null;
        // Cropped-image flow: the original and overlay are read from cache files named after the
        // cropped file, not from the cropped file itself.
        if (intent != null && (intent.getStringExtra(croppedPathExtra) != null)) {

            String pathToSave = AppPaths.cacheFolder + File.separatorChar;
            String croppedPath = intent.getStringExtra(croppedPathExtra);
            sourceOverlayPath = intent.getStringExtra(originalPathExtra);
            trimmedPath = intent.getStringExtra(trimmedPathExtra);
            if (croppedPath != null) {

                String originalFilename = new File(croppedPath).getName();
                // Base name is the text before the last dot with AppPaths.croppedSuffix removed,
                // so a file named base + croppedSuffix + ".png" yields base. The name must contain
                // a dot, since lastIndexOf returns -1 otherwise and substring(0, -1) throws.
                originalFilename = originalFilename.substring(0, originalFilename.lastIndexOf(".")).replace(AppPaths.croppedSuffix, "");
                originalCachePath = pathToSave + originalFilename + AppPaths.originalSuffix + ".png";
                sourcePath = originalCachePath;
                // Null if the cache file can't be decoded; loadBitmaps then retries from
                // sourcePath in the background and closes the activity if that also fails.
                originalBitmap = decodeBitmap(originalCachePath);

                // The overlay is loaded only when originalPathExtra was supplied; without it the
                // adder button is hidden.
                if (sourceOverlayPath != null) {
                    overlayCachePath = pathToSave + originalFilename + AppPaths.overlaySuffix + ".png";
                    overlayBitmap = decodeBitmap(overlayCachePath);
                } else {
                    adderText.setVisibility(View.GONE);
                }
            } else {
                adderText.setVisibility(View.GONE);
            }
            // The trimmed result is saved to this path
            outputPath = trimmedPath;
        }

        // Otherwise edit the image given by its path
        else if (intent != null && (intent.getStringExtra("editimagepath") != null)) {

            // Edit flow: the given image plus cache files built from its base name in the same way
            // as the branch above.
            String pathToSave = AppPaths.cacheFolder + File.separatorChar;
            String originalPath = intent.getStringExtra("editimagepath");
            if (originalPath != null) {

                String originalFilename = new File(originalPath).getName();
                originalFilename = originalFilename.substring(0, originalFilename.lastIndexOf(".")).replace(AppPaths.croppedSuffix, "");

                sourcePath = pathToSave + originalFilename + AppPaths.originalSuffix + ".png";
                sourceOverlayPath = pathToSave + originalFilename + AppPaths.overlaySuffix + ".png";
                // Original and overlay come from the cache only when both cache files exist.
                // Otherwise the given image itself is decoded and no overlay is shown, while
                // sourcePath still names the cache file, so Done writes the full bitmap there.
                if (new File(sourcePath).exists() && new File(sourceOverlayPath).exists()) {
                    originalBitmap = decodeBitmap(sourcePath);
                    overlayBitmap = decodeBitmap(sourceOverlayPath);
                    if (overlayBitmap != null) {
                        adderText.setVisibility(View.VISIBLE);
                    } else {
                        adderText.setVisibility(View.GONE);
                    }

                    // REdefine overlay and original path
                    overlayCachePath = sourceOverlayPath;
                    originalCachePath = sourcePath;

                } else {
                    originalBitmap = decodeBitmap(originalPath);
                    adderText.setVisibility(View.GONE);
                }
            }
            // The trimmed crop is written back over the image that was passed in.
            outputPath = originalPath;
        } else {
            // With neither extra present, finish() does not return early, so the rest of onCreate
            // still runs with no bitmaps and null paths.
            Toast.makeText(this, R.string.no_cut_photo_to_edit, Toast.LENGTH_LONG).show();
            finish();
        }

        // Set brush size seekbar to a proper value
        brushSizeSeekBar.setProgress(50);
        // Progress was set to 50 just above, before this listener is attached, so that starting
        // value never reaches eraseView through onProgressChanged; 100 is also the default
        // maximum.
        brushSizeSeekBar.setMax(100);
        brushSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brush sizes below 6 are raised to 5: progress 3 gives 5, while 40 gives 40.
                if (progress < 6) {
                    eraseView.setBrushSize(5);
                } else {
                    eraseView.setBrushSize(progress);
                }
            }
        });

        // The local outputPath shadowed the field in the branches above and is copied into it
        // here.
        this.outputPath = outputPath;
        if (AdHelper.isAdReady(getApplication())) {
            AdHelper.showAd();
        }

        // Created once and reused by the effect tasks; it is not cancelable, so the user waits for
        // each task to end.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.applying_effect));
        // Init texture layout
        EffectMenuBuilder.build(this, (LinearLayout) findViewById(R.id.textureLayout), this, AppPaths.effectIcons, getResources().getStringArray(
                R.array.effect_name));

        // Set background color
        if (ThemeUtils.getBackgroundColor(getApplicationContext()) == 0) {
            // A stored colour of 0 selects the transparent background drawable; any other value is
            // used as the window colour.
            getWindow().getDecorView().setBackgroundResource(R.drawable.bg_transparent);
        } else {
            getWindow().getDecorView().setBackgroundColor(ThemeUtils.getBackgroundColor(getApplicationContext()));
        }
    }

    /**
     * Any existing file is deleted before writing. Returns false when the file can't be opened or
     * the bitmap can't be compressed into it.
     */
    private boolean saveBitmap(Bitmap bitmap, String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        Uri fileUri = Uri.fromFile(f);
        if (fileUri == null) {
            return false;
        }

        FileOutputStream out = null;
        try {
            // Opening the stream creates or truncates the file, and compress returns false if
            // encoding fails; PNG is lossless, so the quality value 100 has no effect.
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including the returns inside the try.
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * On API 11 and later, plain execute() queues tasks on one serial executor, so the thread-pool
     * executor lets the two saves run at the same time; earlier versions fall back to execute().
     */
    private void executeSaveTask(SaveTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

   @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonIcDone:
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.save_process));
                progressDialog.show();
                // getErasedBitmap gives the full-size result; cropToContent then scans it pixel by
                // pixel on the main thread while the dialog shows.
                Bitmap originalBitmap = eraseView.getErasedBitmap();
                Bitmap croppedBitmap = cropToContent(originalBitmap);
               
                if (croppedBitmap != null) {

                    // The full erased bitmap goes to sourcePath and the trimmed crop to
                    // outputPath.
                    SaveTask originalTask = new SaveTask(originalBitmap,sourcePath);
                    SaveTask trimmedTask = new SaveTask(croppedBitmap,outputPath);
                    
                    // Both tasks bump savedCount on completion, and finishEditing runs only after
                    // the second one finishes, in either order, and both saved.
                    executeSaveTask(originalTask);
                    executeSaveTask(trimmedTask);
                } else {
                    // When every pixel was erased nothing is saved; the dialog closes and the user
                    // stays on the screen.
                    progressDialog.dismiss();
                    Toast.makeText(this, R.string.empty_image_cant_saved, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.imageButtonActivityStickerCloseNotification:
                // Hides the cut or paste hint banner.
                infoLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The view is released first, then originalBitmap is recycled and cleared, with a
        // garbage-collection hint.
        eraseView.release();
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * Runs a colour filter on AppPaths.effectBitmap off the main thread, replaces that static
     * field with the filtered bitmap, and shows it in eraseView.
     */
    class FilterTask extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            int effectId = params[0];
            // An id of 0 yields null, so onPostExecute only closes the dialog.
            if (effectId == 0) {
                return null;
            }

            // With no effect bitmap, nothing is filtered and null is returned, leaving the view
            // unchanged.
            if (AppPaths.effectBitmap != null) {

                switch (effectId) {
                case R.drawable.effect_blackandwhite_normal:
                    try {
                        // Filtering reads the current effect bitmap, which is why applyEffect
                        // points AppPaths.effectBitmap at the source first when it wants a fresh
                        // start; an OutOfMemoryError returns null and leaves the field as it was.
                        AppPaths.effectBitmap = ImageFilters.blackAndWhite(AppPaths.effectBitmap);

                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                case R.drawable.effect_oldphoto_normal:
                    try {
                        AppPaths.effectBitmap = ImageFilters.oldPhoto(AppPaths.effectBitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                case R.drawable.effect_sepia_normal:
                    try {
                        AppPaths.effectBitmap = ImageFilters.sepia(AppPaths.effectBitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                case 4:
                    try {
                        AppPaths.effectBitmap = ImageFilters.alternateEffect(AppPaths.effectBitmap);

                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                case 5:
                    try {
                        AppPaths.effectBitmap = ImageFilters.sepia(AppPaths.effectBitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                default:
                    break;
                }
            }
            // Ids without a case return the effect bitmap unfiltered.
            return AppPaths.effectBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A null result means nothing changed; otherwise the static field, which holds the
            // same bitmap as the result, is shown.
            if (resultBitmap != null) {
                eraseView.setEffectBitmap(AppPaths.effectBitmap);
            }
        }
    }

    @Override
    public void onEffectSelected(final int effectId) {
        // When an overlay cache exists, the first effect goes through a confirmation, since
        // confirming resets the view's edits. Once effectChanged is set, or when there is no
        // overlay cache, effects apply directly.
        if (effectChanged || overlayCachePath == null) {
            applyEffect(effectId);
        } else {
            showEffectConfirm(effectId);
        }
    }

    /**
     * Decides from effectApplied and effectPending whether a pick runs at once or after re-running
     * an earlier effect, then updates those flags. Example: sepia from a fresh state runs on the
     * source and leaves sepia pending. A horizontal flip next re-runs sepia in an EffectTask,
     * flips that output and marks an effect applied. Old photo after that starts from the cached
     * bitmap. Two filters in a row from a fresh state both start from the source, so the second
     * replaces the first.
     */
    private void applyEffect(int effectId) {

        effectChanged = true;
        // The effect menu closes and the adder button is hidden on every pick, including picks
        // that end in the unavailable toast.
        findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);
        adderText.setVisibility(View.GONE);
        int currentTargetId;
        switch (effectId) {

        // Black and white effect
        case R.drawable.effect_blackandwhite_normal:
            // After a flip, an EffectTask takes EditCache.bitmap (or the source) as the base and
            // then runs this filter on it; otherwise the filter starts from the source directly.
            if (effectApplied) {
                applyEffectAsync(currentEffectId, effectId);
            } else {
                AppPaths.effectBitmap = AppPaths.sourceBitmap;
                applyEffectNow(effectId);
            }
            // Recorded below as previousEffectId and marked pending, so a later flip re-runs it
            // first.
            currentTargetId = effectId;
            break;
        // flip horizontal
        case R.drawable.effect_fliphorizontal_normal:
            // A filter picked since the last flip or reset is re-run first, and the flip is
            // applied to its output.
            if (effectPending) {
                applyEffectAsync(previousEffectId, effectId);
                effectPending = false;
                effectApplied = true;
                currentEffectId = effectId;
            } else {
                // After an earlier flip with no filter pending, the EffectTask uses
                // EditCache.bitmap if it is still usable, overriding the source assigned here, and
                // then flips again.
                if (effectApplied) {
                    AppPaths.effectBitmap = AppPaths.sourceBitmap;
                    applyEffectAsync(effectId, effectId);
                    effectPending = false;
                    effectApplied = true;
                    currentEffectId = effectId;
                } else {
                    // No effect applied yet, so the source is flipped directly.
                    AppPaths.effectBitmap = AppPaths.sourceBitmap;
                    applyEffectNow(effectId);
                    effectPending = false;
                    effectApplied = true;
                    currentEffectId = effectId;
                }
            }
            // Flips return here, so they never set effectPending or previousEffectId.
            return;
        // flip vertical
        case R.drawable.effect_flipvertical_normal:
            // Same handling as the horizontal flip, with the vertical direction.
            if (effectPending) {
                applyEffectAsync(previousEffectId, effectId);
                effectPending = false;
                effectApplied = true;
                currentEffectId = effectId;
            } else {
                if (effectApplied) {
                    AppPaths.effectBitmap = AppPaths.sourceBitmap;
                    applyEffectAsync(effectId, effectId);
                    effectPending = false;
                    effectApplied = true;
                    currentEffectId = effectId;
                } else {
                    AppPaths.effectBitmap = AppPaths.sourceBitmap;
                    applyEffectNow(effectId);
                    effectPending = false;
                    effectApplied = true;
                    currentEffectId = effectId;
                }
            }
            return;
        // old photo
        case R.drawable.effect_oldphoto_normal:
            if (effectApplied) {
                applyEffectAsync(currentEffectId, effectId);
            } else {
                AppPaths.effectBitmap = AppPaths.sourceBitmap;
                applyEffectNow(effectId);
            }
            currentTargetId = effectId;
            break;
        case R.drawable.effect_orignal_normal:
            // Back to the source image: strokes are unflipped, every effect flag and id returns to
            // its starting value, and the cached bitmap is dropped, so the next pick starts from
            // the source.
            if (AppPaths.sourceBitmap != null) {
                eraseView.unflipStrokes();
                eraseView.setEffectBitmap(AppPaths.sourceBitmap);
            }
            effectApplied = false;
            effectPending = false;
            previousEffectId = -1;
            currentEffectId = -1;
            EditCache.bitmap = null;
            return;
            // sepia
        case R.drawable.effect_sepia_normal:
            if (effectApplied) {
                applyEffectAsync(currentEffectId, effectId);
            } else {
                AppPaths.effectBitmap = AppPaths.sourceBitmap;
                applyEffectNow(effectId);
            }
            currentTargetId = effectId;
            break;
        default:
            // Any other id shows a toast and leaves the flags untouched.
            Toast.makeText(getBaseContext(), R.string.effect_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only by the three filter cases; the flip and original cases return earlier.
        effectPending = true;
        previousEffectId = currentTargetId;
    }

    /**
     * Starts the effect immediately on the current effect bitmap, with filters going through
     * FilterTask and flips through FlipTask.
     */
    private void applyEffectNow(int effectId) {
        switch (effectId) {
        // Black and white effect
        case R.drawable.effect_blackandwhite_normal:
            new FilterTask().execute(R.drawable.effect_blackandwhite_normal);
            break;
        // flip horizontal
        case R.drawable.effect_fliphorizontal_normal:
            // Flips use the effect bitmap if it exists and is not recycled, else the source, and
            // store it in EditCache.bitmap before FlipTask runs with the view, this activity and a
            // Direction.
            if (AppPaths.effectBitmap != null && !AppPaths.effectBitmap.isRecycled()) {
                EditCache.bitmap = AppPaths.effectBitmap;
                new FlipTask(eraseView, this, Direction.LEFT).execute();
            } else {
                EditCache.bitmap = AppPaths.sourceBitmap;
                new FlipTask(eraseView, this, Direction.LEFT).execute();
            }
            break;
        // flip vertical
        case R.drawable.effect_flipvertical_normal:
            if (AppPaths.effectBitmap != null && !AppPaths.effectBitmap.isRecycled()) {
                EditCache.bitmap = AppPaths.effectBitmap;
                new FlipTask(eraseView, this, Direction.TOP).execute();
            } else {
                EditCache.bitmap = AppPaths.sourceBitmap;
                new FlipTask(eraseView, this, Direction.TOP).execute();
            }
            break;
        // old photo
        case R.drawable.effect_oldphoto_normal:
            new FilterTask().execute(R.drawable.effect_oldphoto_normal);
            break;
        case R.drawable.effect_orignal_normal:
            // Only swaps the displayed bitmap; resetting the flags is done in applyEffect.
            if (AppPaths.sourceBitmap != null) {
                eraseView.setEffectBitmap(AppPaths.sourceBitmap);
            }
            break;
        // sepia
        case R.drawable.effect_sepia_normal:
            new FilterTask().execute(R.drawable.effect_sepia_normal);
            break;
        default:
            Toast.makeText(getBaseContext(), getString(R.string.effect_not_available), Toast.LENGTH_SHORT).show();
            break;
        }

    }

    /**
     * Builds an OK/Cancel dialog from layout_dialog; the button listeners close over effectId and
     * the dialog, which is already showing when they are attached.
     */
    private void showEffectConfirm(final int effectId) {
        Builder alertDialog = new AlertDialog.Builder(this);

        final View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog, null, false);

        alertDialog.setView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.textView1);
        messageTextView.setText(R.string.effect_alert_for_adder);
        Button yesButton = (Button) dialogView.findViewById(R.id.buttonDialogYes);
        Button noButton = (Button) dialogView.findViewById(R.id.buttonDialogNo);
        yesButton.setText(R.string.ok);
        noButton.setText(R.string.cancel);

        final Dialog dialog = alertDialog.create();
        dialog.show();

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Re init state of app before apply new
                // effect
                eraseView.reset();
                eraseView.setOriginalBmp(null);
                // applyEffect sets effectChanged, so later picks skip this dialog.
                applyEffect(effectId);
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Each of the four mode handlers follows one pattern. It sets the effect menu and tool row
     * visibility, gives its own button the selected drawable and the other three the normal one,
     * then sets the view's effect, zoom and adder flags so that at most one is on. Here the effect
     * menu shows and only effect mode is on.
     */
    public void onEffectClicked(View v) {
        findViewById(R.id.textureMenuLayout).setVisibility(View.VISIBLE);
        toolsLayout.setVisibility(View.INVISIBLE);
        Drawable btnAdderNormal = getResources().getDrawable(R.drawable.btn_adder_normal);
        adderText.setCompoundDrawablesWithIntrinsicBounds(null, btnAdderNormal, null, null);
        Drawable btnEraseNormal = getResources().getDrawable(R.drawable.btn_erase_normal);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null, btnEraseNormal, null, null);
        Drawable btnZoomNormal = getResources().getDrawable(R.drawable.btn_zoom_normal);
        zoomText.setCompoundDrawablesWithIntrinsicBounds(null, btnZoomNormal, null, null);
        Drawable btnEffectsSelected = getResources().getDrawable(R.drawable.btn_effects_selected);
        effectText.setCompoundDrawablesWithIntrinsicBounds(null, btnEffectsSelected, null, null);

        // set effect mode = true
        eraseView.setEffectMode(true);
        // zoom mode = false
        eraseView.setZoom(false);
        eraseView.setAdderMode(false);
    }

    /**
     * Zoom mode: the menu and tool row are hidden, and only zoom is on.
     */
    public void onZoomClick(View v) {
        findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);
        toolsLayout.setVisibility(View.INVISIBLE);
        Drawable btnAdderNormal = getResources().getDrawable(R.drawable.btn_adder_normal);
        adderText.setCompoundDrawablesWithIntrinsicBounds(null, btnAdderNormal, null, null);
        Drawable btnEraseNormal = getResources().getDrawable(R.drawable.btn_erase_normal);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null, btnEraseNormal, null, null);
        Drawable btnZoomSelected = getResources().getDrawable(R.drawable.btn_zoom_selected);
        zoomText.setCompoundDrawablesWithIntrinsicBounds(null, btnZoomSelected, null, null);
        Drawable btnEffectsNormal = getResources().getDrawable(R.drawable.btn_effects_normal);
        effectText.setCompoundDrawablesWithIntrinsicBounds(null, btnEffectsNormal, null, null);
        // zoom mode = true
        eraseView.setZoom(true);

        eraseView.setEffectMode(false);
        eraseView.setAdderMode(false);
    }

    /**
     * Adder mode: the tool row shows, and only adder mode is on.
     */
    public void onAdderClick(View v) {
        findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);
        toolsLayout.setVisibility(View.VISIBLE);
        Drawable btnAdderSelected = getResources().getDrawable(R.drawable.btn_adder_selected);
        adderText.setCompoundDrawablesWithIntrinsicBounds(null, btnAdderSelected, null, null);
        Drawable btnEraseNormal = getResources().getDrawable(R.drawable.btn_erase_normal);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null, btnEraseNormal, null, null);
        Drawable btnZoomNormal = getResources().getDrawable(R.drawable.btn_zoom_normal);
        zoomText.setCompoundDrawablesWithIntrinsicBounds(null, btnZoomNormal, null, null);
        Drawable btnEffectsNormal = getResources().getDrawable(R.drawable.btn_effects_normal);
        effectText.setCompoundDrawablesWithIntrinsicBounds(null, btnEffectsNormal, null, null);
        // zoom mode = false
        eraseView.setZoom(false);
        // set effect mode = false
        eraseView.setEffectMode(false);
        eraseView.setAdderMode(true);
    }

    /**
     * Erase mode: the tool row shows, and all three view modes are off.
     */
    public void onDeleteClick(View v) {
        findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);
        toolsLayout.setVisibility(View.VISIBLE);
        Drawable btnAdderNormal = getResources().getDrawable(R.drawable.btn_adder_normal);
        adderText.setCompoundDrawablesWithIntrinsicBounds(null, btnAdderNormal, null, null);
        Drawable btnEraseSelected = getResources().getDrawable(R.drawable.btn_erase_selected);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null, btnEraseSelected, null, null);
        Drawable btnZoomNormal = getResources().getDrawable(R.drawable.btn_zoom_normal);
        zoomText.setCompoundDrawablesWithIntrinsicBounds(null, btnZoomNormal, null, null);
        Drawable btnEffectsNormal = getResources().getDrawable(R.drawable.btn_effects_normal);
        effectText.setCompoundDrawablesWithIntrinsicBounds(null, btnEffectsNormal, null, null);
        // zoom mode = false
        eraseView.setZoom(false);
        // set effect mode = false
        eraseView.setEffectMode(false);
        eraseView.setAdderMode(false);
    }

    /**
     * In the undo, redo and size handlers, the pressed button gets its normal drawable and the
     * other two the selected one; undo and redo also hide the brush seekbar and turn zoom off
     * before acting on the view.
     */
    public void onUndoClick(View v) {
        redoIcon.setImageResource(R.drawable.btn_redo_selected);
        undoIcon.setImageResource(R.drawable.btn_undo_normal);
        sizeIcon.setImageResource(R.drawable.btn_brushsize_selected);
        brushSizeSeekBar.setVisibility(View.INVISIBLE);
        eraseView.setZoom(false);
        eraseView.undo();
    }

    public void onRedoClick(View v) {
        redoIcon.setImageResource(R.drawable.btn_redo_normal);
        undoIcon.setImageResource(R.drawable.btn_undo_selected);
        sizeIcon.setImageResource(R.drawable.btn_brushsize_selected);
        brushSizeSeekBar.setVisibility(View.INVISIBLE);
        eraseView.setZoom(false);
        eraseView.redo();
    }

    public void onSizeClick(View v) {
        redoIcon.setImageResource(R.drawable.btn_redo_selected);
        undoIcon.setImageResource(R.drawable.btn_undo_selected);
        sizeIcon.setImageResource(R.drawable.btn_brushsize_normal);
        // Only this handler shows the brush size seekbar.
        brushSizeSeekBar.setVisibility(View.VISIBLE);
        eraseView.setZoom(false);
    }

    @Override
	public void onBackPressed() {
        // An ad is shown if one is ready, before the default back handling closes the activity.
        if (AdHelper.isAdReady(getApplication())) {
            AdHelper.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Re-runs effectId from a cached base and, when done, hands nextEffectId to applyEffectNow, so
     * the two effects apply in order. The base is EditCache.bitmap when set (for black and white
     * and the flips, also not recycled), otherwise AppPaths.sourceBitmap.
     */
    class EffectTask extends AsyncTask<Integer, Integer, Bitmap> {
        int effectId;
        int nextEffectId;

        public EffectTask(int effectId, int nextEffectId) {
            this.effectId = effectId;
            this.nextEffectId = nextEffectId;

        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            // With no source bitmap nothing is recomputed, and the current effect bitmap is
            // returned.
            if (AppPaths.sourceBitmap != null) {

                switch (effectId) {

                // Apply black and white effect
                case R.drawable.effect_blackandwhite_normal:
                    try {
                        AppPaths.effectBitmap = (EditCache.bitmap != null && !EditCache.bitmap.isRecycled()) ? ImageFilters.blackAndWhite(EditCache.bitmap) : ImageFilters
                                .blackAndWhite(AppPaths.sourceBitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                // old photo
                case R.drawable.effect_oldphoto_normal:
                    try {
                        AppPaths.effectBitmap = (EditCache.bitmap != null) ? ImageFilters.oldPhoto(EditCache.bitmap) : ImageFilters.oldPhoto(AppPaths.sourceBitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                // sepia photo
                case R.drawable.effect_sepia_normal:
                    try {
                        AppPaths.effectBitmap = (EditCache.bitmap != null) ? ImageFilters.sepia(EditCache.bitmap) : ImageFilters.sepia(AppPaths.sourceBitmap);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        return null;
                    }
                    break;
                // flip left
                case R.drawable.effect_fliphorizontal_normal:
                    // Flip ids only choose the base bitmap here; the flip itself is done by
                    // applyEffectNow's FlipTask when a flip is the next effect.
                    AppPaths.effectBitmap = (EditCache.bitmap != null && !EditCache.bitmap.isRecycled()) ? EditCache.bitmap : AppPaths.sourceBitmap;
                    break;
                // flip vertical
                case R.drawable.effect_flipvertical_normal:
                    AppPaths.effectBitmap = (EditCache.bitmap != null && !EditCache.bitmap.isRecycled()) ? EditCache.bitmap : AppPaths.sourceBitmap;
                    break;
                default:
                    break;
                }
            }
            return AppPaths.effectBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // EditCache.bitmap is pointed at this output, or at the source, so later EffectTasks
            // start from it, while the next effect reads AppPaths.effectBitmap. The result is not
            // read, so a null from an OutOfMemoryError still moves on to the next effect.
            EditCache.bitmap = (AppPaths.effectBitmap != null && !AppPaths.effectBitmap.isRecycled()) ? AppPaths.effectBitmap : AppPaths.sourceBitmap;
            if (progressDialog != null) {
                progressDialog.dismiss();
                applyEffectNow(nextEffectId);
            }
        }
    }

    /**
     * Only the five known effect ids start an EffectTask; for any other currentId, neither the
     * re-run nor nextId runs.
     */
    private void applyEffectAsync(int currentId, int nextId) {
        switch (currentId) {
        // Apply black and white effect
        case R.drawable.effect_blackandwhite_normal:
            new EffectTask(currentId, nextId).execute();
            break;
        // old photo
        case R.drawable.effect_oldphoto_normal:
            new EffectTask(currentId, nextId).execute();
            break;
        // sepia photo
        case R.drawable.effect_sepia_normal:
            new EffectTask(currentId, nextId).execute();
            break;
        // flip left
        case R.drawable.effect_fliphorizontal_normal:
            new EffectTask(currentId, nextId).execute();
            break;
        // flip vertical
        case R.drawable.effect_flipvertical_normal:
            new EffectTask(currentId, nextId).execute();
            break;

        default:
            break;
        }
    }

    /**
     * Undo, redo and brush-size icons and the tool row, restyled by the click handlers.
     */
    ImageView sizeIcon;
    ImageView redoIcon;
    ImageView undoIcon;
    LinearLayout toolsLayout;

    /**
     * Decodes at full size; BitmapFactory returns null when the file is missing or can't be
     * decoded.
     */
    public Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * LoadListener callback. It passes both bitmaps to the view at once when onCreate decoded
     * them, otherwise it decodes the missing ones on a background thread behind a loading dialog.
     */
    @Override
    public void loadBitmaps() {
        try {
            if (originalBitmap != null && overlayBitmap != null) {
                eraseView.setBitmaps(originalBitmap, overlayBitmap);
            } else {
                new AsyncTask<Void, Void, Void>() {
                    LoadingDialog loadingDialog;

                    @Override
                    protected void onPreExecute() {
                        loadingDialog = new LoadingDialog(EditActivity.this);
                        loadingDialog.show(getString(R.string.preparing));
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Only missing bitmaps are decoded, so any that onCreate loaded are
                        // reused.
                        if (originalBitmap == null) {
                            originalBitmap = decodeBitmap(sourcePath);
                        }

                        if (overlayBitmap == null) {
                            overlayBitmap = decodeBitmap(sourceOverlayPath);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        loadingDialog.dismiss();
                        // The original is required, and without it the activity closes with a
                        // toast; a null overlay is allowed and hides the adder button.
                        if (originalBitmap != null) {
                            eraseView.setBitmaps(originalBitmap, overlayBitmap);
                            // Show adder if overlay bitmap exist
                            adderText.setVisibility((overlayBitmap != null) ? View.VISIBLE : View.GONE);

                        } else {
                            finish();
                            Toast.makeText(EditActivity.this, R.string.failed_to_load, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        } catch (OutOfMemoryError e) {
            // Only an OutOfMemoryError thrown on this thread, such as from setBitmaps, lands here;
            // the background decode runs outside this try.
            if (originalBitmap != null) {
                originalBitmap.recycle();
                originalBitmap = null;
                System.gc();
            }
            Toast.makeText(this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one bitmap to one path in the background and records whether it worked. onPostExecute
     * runs on the main thread, so savedCount and saveFailed are only changed there.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        String path;
        boolean saved;

        public SaveTask(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }
        @Override
        protected Void doInBackground(Void... params) {
            saved = saveBitmap(bitmap, path);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Example: the first task to finish fails (count 1, failed true) and the second
            // succeeds (count 2, failed stays true), so the toast shows and both fields reset; two
            // successes reach finishEditing.
            savedCount += 1;
            saveFailed |= !saved;
            if (savedCount == 2) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A failed save keeps the screen open with the edits, so Done can be tried again.
                if (saveFailed) {
                    Toast.makeText(EditActivity.this, R.string.unable_to_save, Toast.LENGTH_SHORT).show();
                    savedCount = 0;
                    saveFailed = false;
                } else {
                    finishEditing();
                }
            }
        }

    }
    /**
     * Ends drawing in the view, drops its drawing cache, shows an ad if one is ready, removes the
     * cache files after an effect, sets the result path if the caller asked for it, and finishes.
     */
    public void finishEditing() {
        eraseView.finishDrawing();
        /**
         * Release draw cache
         */
        eraseView.destroyDrawingCache();
        if (AdHelper.isAdReady(getApplication())) {
            AdHelper.showAd();
        }

        // remove overlay cached file
        if (effectChanged && overlayCachePath != null && originalCachePath != null) {
            // Without an applied effect, the cached original and overlay stay on disk, where the
            // edit-image branch of onCreate looks for them.
            File file = new File(overlayCachePath);
            if (file.exists()) {
                file.delete();
            }

            file = new File(originalCachePath);
            if (file.exists()) {
                file.delete();
            }

        }

        // Return the stored bitmap path
        if ((outputPath != null) && !outputPath.isEmpty())
            if (getIntent().getBooleanExtra("result return", false)) {
                // A result is set only when outputPath is non-empty and the intent's boolean extra
                // "result return" is true; finish runs in every case.
                Intent i = new Intent();
                i.putExtra("path", outputPath);
                setResult(Activity.RESULT_OK, i);
            }
        finish();
    }
}
