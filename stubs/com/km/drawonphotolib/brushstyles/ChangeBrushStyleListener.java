package com.km.drawonphotolib.brushstyles;

/**
 * Stand-in for the drawing library's brush callback: receives the DrawingObject the picker built.
 */
public interface ChangeBrushStyleListener {

    void onBrushStyleChanged(Object drawingObject);
}
