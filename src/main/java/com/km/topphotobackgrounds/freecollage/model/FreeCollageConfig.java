package com.km.topphotobackgrounds.freecollage.model;

import android.os.Environment;

import com.km.topphotobackgrounds.R;

import java.io.File;

/**
 * The background textures of the collage screens, and the free collage's folders.
 */
public class FreeCollageConfig {

    public static final int[] TEXTURES = {R.drawable.texture_1, R.drawable.texture_2, R.drawable.texture_3};

    public static final String COLLAGE_DIR = Environment.getExternalStorageDirectory() + File.separator
            + "PhotoEditor" + File.separator + "Collage";
    public static final String TEMP_DIR = COLLAGE_DIR + File.separator + "temp";
}
