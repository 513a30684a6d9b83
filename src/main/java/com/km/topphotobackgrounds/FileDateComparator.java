/*
 * Sorts ImageFileInfo entries so the most recently modified comes first.
 */
package com.km.topphotobackgrounds;

import java.util.Comparator;

/**
 * Orders image files newest first.
 */
public class FileDateComparator implements Comparator<ImageFileInfo> {

    @Override
    public int compare(ImageFileInfo a, ImageFileInfo b) {
        // b is compared before a, so the order is descending: 2000 sorts before 1000.
        return Long.compare(b.getLastModified(), a.getLastModified());
    }
}
