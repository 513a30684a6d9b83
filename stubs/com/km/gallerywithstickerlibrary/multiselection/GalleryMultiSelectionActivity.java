package com.km.gallerywithstickerlibrary.multiselection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;

import java.util.ArrayList;

/**
 * Stand-in for the gallery library's multi-image picker: the single picker's images of the
 * Pictures and DCIM folders, where a tap ticks or unticks one (at most MAX_COUNT); Done returns
 * the ticked paths as "arrayImage", or with fewer than MIN_COUNT ticked shows a toast.
 */
public class GalleryMultiSelectionActivity extends GalleryTabActivity {

    private final ArrayList<String> ticked = new ArrayList<String>();
    private int minCount, maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minCount = getIntent().getIntExtra(GalleryExtras.MIN_COUNT, 1);
        maxCount = getIntent().getIntExtra(GalleryExtras.MAX_COUNT, Integer.MAX_VALUE);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ticked.size() < minCount) {
                    Toast.makeText(GalleryMultiSelectionActivity.this, "Select at least " + minCount, Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("arrayImage", ticked));
                finish();
            }
        });
        // below the title, above the scrolling grid
        ((ViewGroup) grid.getParent().getParent()).addView(done, 1);
    }

    @Override
    protected void addThumb(final String path, Bitmap thumb) {
        super.addThumb(path, thumb);
        grid.getChildAt(grid.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ticked.remove(path)) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                } else if (ticked.size() < maxCount) {
                    ticked.add(path);
                    v.setBackgroundColor(Color.rgb(0, 137, 123));
                }
            }
        });
    }
}
