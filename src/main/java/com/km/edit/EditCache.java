package com.km.edit;

import android.graphics.Bitmap;

/**
 * The edit screen's last flip output, the starting point for the effect chained after it.
 */
public class EditCache {

    public static Bitmap bitmap;
}
