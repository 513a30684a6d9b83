package com.km.topphotobackgrounds.freecollage.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * A sticker, cut photo or text art picture on the collage.
 */
public class ResourceSticker extends PhotoSticker {

    public ResourceSticker(Bitmap bitmap, Resources resources) {
        super(bitmap, resources);
    }
}
