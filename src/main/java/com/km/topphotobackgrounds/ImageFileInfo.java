package com.km.topphotobackgrounds;

/**
 * An image file in a paste strip: its path and when it was last changed.
 */
public class ImageFileInfo {

    private String path;
    private long lastModified;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
