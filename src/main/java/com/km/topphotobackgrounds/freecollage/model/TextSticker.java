package com.km.topphotobackgrounds.freecollage.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text on the collage, drawn in the font the name gives (a platform font family) and its colour.
 */
public class TextSticker extends PhotoSticker {

    private final String text, fontName;
    private final int textSize, color;

    /** textSize is in sp; hexColor ("#AARRGGBB") is the colour the text is drawn in, color the same as an int. */
    public TextSticker(String text, String fontName, int textSize, int color, String hexColor, Resources resources, Context context) {
        super(render(text, fontName, textSize * context.getResources().getDisplayMetrics().scaledDensity, Color.parseColor(hexColor)), resources);
        this.text = text;
        this.fontName = fontName;
        this.textSize = textSize;
        this.color = color;
    }

    private static Bitmap render(String text, String fontName, float textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)),
                (int) Math.ceil(metrics.descent - metrics.ascent), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    public String getText() {
        return text;
    }

    public String getFontName() {
        return fontName;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getColor() {
        return color;
    }
}
