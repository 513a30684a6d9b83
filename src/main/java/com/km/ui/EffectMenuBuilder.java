package com.km.ui;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.km.topphotobackgrounds.EffectItemListener;

/**
 * Fills a menu strip with one item per icon; tapping an item reports its icon id.
 */
public class EffectMenuBuilder {

    /** names may be null for a strip of icons only. */
    public static void build(Activity activity, LinearLayout layout, final EffectItemListener listener, int[] iconIds, String[] names) {
        for (int i = 0; i < iconIds.length; i++) {
            final int iconId = iconIds[i];
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(8, 8, 8, 8);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconId);
            item.addView(icon);
            if (names != null) {
                TextView name = new TextView(activity);
                name.setText(names[i]);
                item.addView(name);
            }
            item.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onEffectSelected(iconId);
                }
            });
            layout.addView(item);
        }
    }
}
