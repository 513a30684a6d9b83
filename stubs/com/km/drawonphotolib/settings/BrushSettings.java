package com.km.drawonphotolib.settings;

/**
 * Stand-in for the drawing library's brush settings: the brush a picker opens with.
 */
public class BrushSettings {

    private int brushSize = 10;
    private int opacity = 255;
    private float hardness = 100;
    private int flow = 100;
    private int spread = 0;

    public int getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public float getHardness() {
        return hardness;
    }

    public void setHardness(float hardness) {
        this.hardness = hardness;
    }

    public int getFlow() {
        return flow;
    }

    public void setFlow(int flow) {
        this.flow = flow;
    }

    public int getSpread() {
        return spread;
    }

    public void setSpread(int spread) {
        this.spread = spread;
    }
}
