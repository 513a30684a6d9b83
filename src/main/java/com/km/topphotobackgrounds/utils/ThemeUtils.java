package com.km.topphotobackgrounds.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The screens' background colour setting.
 */
public class ThemeUtils {

    /** 0 when no colour is set: the screen then shows its transparent-pattern background. */
    public static int getBackgroundColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("background_color", 0);
    }
}
