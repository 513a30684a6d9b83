package com.km.textartlib;

/**
 * Stand-in for the text art library's extra keys: every key its callers pass.
 */
public class TextArtExtras {

    public static final String IS_PRO = "is_pro";
    public static final String EDIT_MODE = "edit_mode";
    public static final String BACK_BUTTON = "back_button";
    public static final String DONE_BUTTON = "done_button";
    public static final String TAB_SELECTED = "tab_selected";
    public static final String TAB_BACKGROUND = "tab_background";
    public static final String THUMBNAIL = "thumbnail";
    public static final String PROGRESS = "progress";
    public static final String TEXTURE = "texture";
}
