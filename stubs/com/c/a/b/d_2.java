package com.c.a.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the sticker library's image loader (its name kept as the callers write it):
 * decodes the image a sticker path names.
 */
public class d_2 {

    private static d_2 instance;

    public static synchronized d_2 a() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public Bitmap a(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
