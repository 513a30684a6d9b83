package com.km.gallerywithstickerlibrary.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gallery library's single-image picker: shows the images in the Pictures and
 * DCIM folders under the title extra and returns the tapped one as "path". Back cancels.
 */
public class GalleryTabActivity extends Activity {

    private static final int THUMB_SIZE = 150;

    protected GridLayout grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(GalleryExtras.EXTRA_TITLE));
        title.setTextSize(20);
        title.setPadding(16, 16, 16, 16);
        root.addView(title);
        ScrollView scroll = new ScrollView(this);
        grid = new GridLayout(this);
        grid.setColumnCount(3);
        scroll.addView(grid);
        root.addView(scroll);
        setContentView(root);

        new AsyncTask<Void, Void, Map<String, Bitmap>>() {
            @Override
            protected Map<String, Bitmap> doInBackground(Void... params) {
                List<File> files = new ArrayList<File>();
                listImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
                listImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
                Map<String, Bitmap> thumbs = new LinkedHashMap<String, Bitmap>();
                for (File file : files) {
                    Bitmap thumb = decodeThumb(file.getPath());
                    if (thumb != null) thumbs.put(file.getPath(), thumb);
                }
                return thumbs;
            }

            @Override
            protected void onPostExecute(Map<String, Bitmap> thumbs) {
                for (Map.Entry<String, Bitmap> thumb : thumbs.entrySet()) addThumb(thumb.getKey(), thumb.getValue());
            }
        }.execute();
    }

    private static void listImages(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) listImages(file, out);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) out.add(file);
        }
    }

    private static Bitmap decodeThumb(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    protected void addThumb(final String path, Bitmap thumb) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(thumb);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setPadding(4, 4, 4, 4);
        image.setTag(path);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("path", path));
                finish();
            }
        });
        grid.addView(image, THUMB_SIZE, THUMB_SIZE);
    }
}
