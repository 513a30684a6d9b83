/*
 * Decodes image files into thumbnails on one background thread and hands each bitmap to the main
 * thread, which sets it on its ImageView. Each loadThumbnail call queues one decode, and queued
 * decodes run one at a time in call order. release stops the thread and drops results not yet
 * shown. After release, the shut-down executor rejects further loadThumbnail calls.
 */
package com.km.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes small thumbnails on a background thread and shows them in their ImageViews.
 */
public class ThumbnailLoader {

    private final int width;
    private final int height;
    private final Handler mainHandler;
    /**
     * A single thread, so decodes never run in parallel and finish in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ThumbnailLoader(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        // Bound to the main looper, because an ImageView may only be changed on that thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    public void loadThumbnail(final String path, final ImageView imageView) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight; no pixels are allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = 1;
                // Doubles the sample size while one more halving would still leave both sides at
                // least the target. Example: a 1600x1200 file with a 200x200 target stops at 4
                // (400x300), since 8 would give a height of 150.
                while (options.outWidth / (options.inSampleSize * 2) >= width
                        && options.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                final Bitmap thumb = BitmapFactory.decodeFile(path, options);
                // An unreadable file yields null, and the view is left as it was.
                if (thumb == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(thumb);
                    }
                });
            }
        });
    }

    /** Stops decoding; thumbnails not yet shown are dropped. */
    public void release() {
        // Interrupts the decode that is running and discards the queued ones, then removes
        // main-thread posts that have not run yet.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
