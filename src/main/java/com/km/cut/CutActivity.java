/*
 * Loads the photo named in the intent, lets CutView record an outline in the photo's own pixels,
 * and on done or edit turns that outline into a mask over the photo. saveCut clips the outline's
 * bounds to the photo, fills the outline as an opaque mask, draws the photo through it, and crops
 * the result to the rounded bounds. It writes three PNGs under one shared name, then returns the
 * cut file's path to the caller. cutView and photo are set in onCreate, and saveCut relies on
 * both.
 */
package com.km.cut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.FileUtils;
import com.km.topphotobackgrounds.PasteLoader;
import com.km.topphotobackgrounds.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cuts a part out of the photo in "url": the user draws round it, and done keeps the inside of the
 * drawing. The cut, trimmed to the drawing, goes to the cut folder and comes back as "path"; the
 * untrimmed cut and the photo go to the cache folder for the edit screen's adder.
 */
public class CutActivity extends Activity {

    private CutView cutView;
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        cutView = (CutView) findViewById(R.id.cutView);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The display size goes to the loader, so the photo, the outline and all three saved
        // images share the loaded bitmap's pixels, not the file's.
        photo = new PasteLoader(this, size.x, size.y).loadBitmap(getIntent().getStringExtra("url"), true);
        if (photo == null) {
            Toast.makeText(this, R.string.unable_to_load_photo, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        cutView.setBitmap(photo);
    }

    public void onDoneClick(View v) {
        saveCut(false);
    }

    /** As done, and asks the caller to open the edit screen on the cut. */
    public void onEditClick(View v) {
        saveCut(true);
    }

    private void saveCut(boolean advanceEdit) {
        Path path = cutView.getPath();
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // intersect both clips bounds to the photo and returns false when there is no overlap; an
        // untouched path or a straight stroke gives bounds with no area, so the screen stays open
        // and asks for an outline.
        if (!bounds.intersect(0, 0, photo.getWidth(), photo.getHeight()) || bounds.isEmpty()) {
            Toast.makeText(this, R.string.msg_draw_round_part, Toast.LENGTH_SHORT).show();
            return;
        }
        Rect area = new Rect();
        // Rounding outward keeps whole pixels inside the photo: bounds 10.2 to 20.7 become 10 to
        // 21, and since bounds were clipped to 0..width first, the crop below cannot run past the
        // bitmap.
        bounds.roundOut(area);

        Bitmap cut = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cut);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The default fill style fills the outline even where the finger never closed it, leaving
        // opaque pixels only inside; anti-aliasing softens the edge.
        canvas.drawPath(path, paint);
        // SRC_IN draws the photo only where the mask has alpha, so everything outside the outline
        // stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(photo, 0, 0, paint);
        Bitmap trimmed = Bitmap.createBitmap(cut, area.left, area.top, area.width(), area.height());

        // The three files share this timestamp name and differ only by suffix, which pairs the
        // trimmed cut with its full-size cut and photo.
        String name = "cut_" + System.currentTimeMillis();
        File cutFile = new File(AppPaths.CUT_IMAGES_PATH, name + AppPaths.croppedSuffix + ".png");
        try {
            writePng(trimmed, cutFile);
            writePng(cut, new File(AppPaths.cacheFolder, name + AppPaths.originalSuffix + ".png"));
            writePng(photo, new File(AppPaths.cacheFolder, name + AppPaths.overlaySuffix + ".png"));
        } catch (IOException e) {
            Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_LONG).show();
            return;
        }

        Intent result = new Intent().putExtra("path", cutFile.getPath());
        if (advanceEdit) result.putExtra("open advance edit", true);
        setResult(RESULT_OK, result);
        finish();
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        // Creates the folders on first use.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            FileUtils.closeQuietly(out);
        }
    }
}
