package com.km.common;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The last colour chosen for freehand drawing; the picker opens with it.
 */
public class ColorPreference {

    private static final String KEY = "color_1";

    public static int getColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, Color.WHITE);
    }

    public static void setColor(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, color).apply();
    }
}
