package com.km.gallerywithstickerlibrary.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the sticker library's sticker picker: shows a few plain sticker images (written to
 * the cache folder on first use), the user ticks some, Done returns their paths in
 * "StickerpathList". Extras "back_button", "done_button", "top_bar" are drawable ids.
 */
public class StickerCategoryActivity extends Activity {

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA};
    private static final int TICKED = 0xFF80CBC4;

    private final ArrayList<String> ticked = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setBackgroundResource(intent.getIntExtra("top_bar", 0));
        Button back = new Button(this);
        back.setText("Back");
        back.setBackgroundResource(intent.getIntExtra("back_button", 0));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button done = new Button(this);
        done.setText("Done");
        done.setBackgroundResource(intent.getIntExtra("done_button", 0));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("StickerpathList", ticked));
                finish();
            }
        });
        topBar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(topBar);

        LinearLayout stickers = new LinearLayout(this);
        for (int i = 0; i < COLORS.length; i++) {
            final String path = writeSticker(i);
            ImageView image = new ImageView(this);
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            image.setPadding(8, 8, 8, 8);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ticked.remove(path)) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        ticked.add(path);
                        v.setBackgroundColor(TICKED);
                    }
                }
            });
            stickers.addView(image, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(stickers);
        setContentView(root);
    }

    /** A filled circle of the i-th colour on a transparent square, written once. */
    private String writeSticker(int i) {
        File file = new File(getCacheDir(), "sticker_" + i + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(COLORS[i]);
            new Canvas(bitmap).drawCircle(60, 60, 56, paint);
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }
}
