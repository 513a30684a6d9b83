/*
 * Maps each pixel's red, green and blue through one of four fixed formulas and copies the alpha
 * byte unchanged. The four public methods differ only in the kind code they pass to filter. filter
 * reads every pixel into one int array, rewrites it in place, and writes the array into a new
 * ARGB_8888 bitmap, leaving the source untouched.
 */
package com.km.edit;

import android.graphics.Bitmap;

/**
 * Colour filters over every pixel. Each returns a new bitmap and keeps the alpha, so erased parts
 * stay transparent.
 */
public class ImageFilters {

    private static final int BLACK_AND_WHITE = 0;
    private static final int SEPIA = 1;
    private static final int OLD_PHOTO = 2;
    private static final int ALTERNATE = 3;

    public static Bitmap blackAndWhite(Bitmap bitmap) {
        return filter(bitmap, BLACK_AND_WHITE);
    }

    public static Bitmap sepia(Bitmap bitmap) {
        return filter(bitmap, SEPIA);
    }

    public static Bitmap oldPhoto(Bitmap bitmap) {
        return filter(bitmap, OLD_PHOTO);
    }

    /** The colour negative. */
    public static Bitmap alternateEffect(Bitmap bitmap) {
        return filter(bitmap, ALTERNATE);
    }

    private static Bitmap filter(Bitmap bitmap, int kind) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            // Weighted brightness: pure red 255 gives 76, pure green 149, pure blue 29.
            int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
            switch (kind) {
            case BLACK_AND_WHITE:
                r = g = b = gray;
                break;
            case SEPIA:
                // Each sepia channel comes from the original r, g and b, so the new red and green
                // are held in locals until blue has been computed from the old values.
                int sr = (int) (0.393 * r + 0.769 * g + 0.189 * b);
                int sg = (int) (0.349 * r + 0.686 * g + 0.168 * b);
                // The weights sum to more than 1, so bright input overflows: white gives 344 for
                // red, and the min clamps it to 255.
                b = Math.min(255, (int) (0.272 * r + 0.534 * g + 0.131 * b));
                r = Math.min(255, sr);
                g = Math.min(255, sg);
                break;
            case OLD_PHOTO:
                // faded: low contrast, yellowed, no deep blacks
                r = 60 + gray * 170 / 255;
                g = 50 + gray * 150 / 255;
                b = 30 + gray * 110 / 255;
                break;
            default:
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
                break;
            }
            // Only the alpha byte of the source survives; each channel above is at most 255, so
            // the shifts never overlap.
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
