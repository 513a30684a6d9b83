package com.km.topphotobackgrounds.freecollage.model.listeners;

/**
 * The collage view an image lies on; a delete request names it next to the image.
 */
public interface TextureListener {
}
