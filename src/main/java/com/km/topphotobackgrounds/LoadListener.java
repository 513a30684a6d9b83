package com.km.topphotobackgrounds;

/**
 * Told when a view has its size and can take its bitmaps.
 */
public interface LoadListener {

    void loadBitmaps();
}
