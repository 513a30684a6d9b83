package com.km.topphotobackgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Shared test helpers: real images on disk, and waiting for AsyncTasks to hand back. */
public class TestUtil {

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    /** Gives background work a second without the main looper and checks that it changed nothing on screen. */
    public static void assertUnchangedOffMainThread(BooleanSupplier changed) throws InterruptedException {
        Thread.sleep(1000);
        assertFalse(changed.getAsBoolean());
    }

    /** A PNG whose left half is red and right half blue, on a transparent frame of the given width. */
    public static File writePng(File file, int width, int height, int frame) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(frame, frame, width / 2f, height - frame, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2f, frame, width - frame, height - frame, paint);
        return writePng(file, bitmap);
    }

    public static File writePng(File file, Bitmap bitmap) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Lays the window out and checks that the view measures dp x dp. */
    public static void assertSquare(View view, int dp) {
        shadowOf(Looper.getMainLooper()).idle();
        int px = Math.round(dp * view.getResources().getDisplayMetrics().density);
        assertEquals(px + "x" + px, view.getWidth() + "x" + view.getHeight());
    }

    public static boolean isReddish(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60 && Color.alpha(color) > 200;
    }

    public static boolean isBluish(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60 && Color.alpha(color) > 200;
    }
}
