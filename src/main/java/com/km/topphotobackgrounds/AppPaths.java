package com.km.topphotobackgrounds;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

/**
 * Folders and file names the screens share, and the bitmaps the edit screen hands between its
 * effect steps.
 */
public class AppPaths {

    private static final String APP_FOLDER = Environment.getExternalStorageDirectory() + File.separator + "PhotoEditor";

    /** The folder CutActivity saves cut photos to; the paste strips list it. */
    public static String CUT_IMAGES_PATH = APP_FOLDER + File.separator + "CutPhotos";
    /** Untrimmed cuts and the photos they came from, for the edit screen's adder. */
    public static String cacheFolder = APP_FOLDER + File.separator + ".cache";

    public static final String croppedSuffix = "_cropped";
    public static final String originalSuffix = "_original";
    public static final String overlaySuffix = "_overlay";

    /** The edit screen's effect menu, in the order of the effect_name array. */
    public static int[] effectIcons = { R.drawable.effect_orignal_normal, R.drawable.effect_blackandwhite_normal,
            R.drawable.effect_sepia_normal, R.drawable.effect_oldphoto_normal, R.drawable.effect_fliphorizontal_normal,
            R.drawable.effect_flipvertical_normal };

    /** The photo being edited, as first shown. */
    public static Bitmap sourceBitmap;
    /** The photo being edited with the current effects. */
    public static Bitmap effectBitmap;
}
