package com.km.gallerywithstickerlibrary.gallery;

/**
 * Stand-in for the gallery library's intent keys. Synonyms share one value.
 */
public class GalleryExtras {

    public static final String EXTRA_TITLE = "title";
    public static final String TITLE = EXTRA_TITLE;
    public static final String EXTRA_SINGLE_SELECTION = "single_selection";
    public static final String PICK_SINGLE = EXTRA_SINGLE_SELECTION;
    public static final String EXTRA_MULTIPLE_SELECTION = "multiple_selection";
    public static final String PICK_MULTIPLE = EXTRA_MULTIPLE_SELECTION;
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SHOW_STICKERS = "show_stickers";
    public static final String DONE_BUTTON = "done_button";
    public static final String RETURN_LIST = "return_list";
    public static final String MIN_COUNT = "min_count";
    public static final String MAX_COUNT = "max_count";
}
