/*
 * Flattens a picture onto white and writes it as a JPEG into the shared Pictures folder. After
 * each write, it asks the media scanner to index the new file.
 */
package com.km.topphotobackgrounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes finished pictures to the public Pictures folder.
 */
public class BitmapSaver {

    /** A JPEG has no alpha: transparent parts are laid on white. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // A new ARGB bitmap of the same size, so the input bitmap is not drawn on.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /** Returns true only when the JPEG was written. */
    public static boolean saveToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) return false;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        // The file name comes from the current time in milliseconds.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality is 95; a false return from compress counts as a failed save.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on every path, including the early returns inside the try, so the stream is
            // closed before the scan.
            FileUtils.closeQuietly(out);
        }
        // Reached only after a successful write, so only written files are scanned.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
        return true;
    }
}
