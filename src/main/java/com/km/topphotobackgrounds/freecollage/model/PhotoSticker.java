package com.km.topphotobackgrounds.freecollage.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.km.topphotobackgrounds.BlendSticker;

/**
 * A picture on the free collage, and the file it came from. Only a movable picture follows the
 * fingers; only an editable one may be deleted with a long press.
 */
public class PhotoSticker extends BlendSticker {

    /** Where a picture lies: its centre and its scale. */
    public static class State {
        private final float centerX, centerY, scale;

        State(float centerX, float centerY, float scale) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
        }
    }

    private String path;
    private boolean selected;
    private boolean editable = true, movable = true;

    public PhotoSticker(Bitmap bitmap, Resources resources) {
        super(bitmap, resources);
    }

    public State getState() {
        return new State(getCenterX(), getCenterY(), getScale());
    }

    public void setState(State state) {
        setCenter(state.centerX, state.centerY);
        setScale(state.scale);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }
}
