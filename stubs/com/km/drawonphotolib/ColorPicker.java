package com.km.drawonphotolib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.km.drawonphotolib.brushstyles.ChangeBrushStyleListener;
import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.drawonphotolib.settings.BrushSettings;

/**
 * Stand-in for the drawing library's colour and brush picker: a panel (added by the caller) with
 * colour swatches, brush sizes, OK and Cancel. OK hands back the colour and a DrawingObject built
 * from the choice and the settings it was opened with; both buttons close the panel.
 */
public class ColorPicker {

    public interface OnColorPickerListener {
        void onCancel(ColorPicker picker);

        void onColorSelected(ColorPicker picker, int color);
    }

    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private static final int[] SIZES = {5, 10, 20, 40};

    private final LinearLayout view;
    private int color;
    private int size;
    private boolean showing;

    public ColorPicker(Context context, int initialColor, boolean showSizes, final OnColorPickerListener listener,
            final ChangeBrushStyleListener brushListener, BrushSettings brushSettings) {
        color = initialColor;
        final BrushSettings settings = brushSettings != null ? brushSettings : new BrushSettings();
        size = settings.getBrushSize();
        int unit = (int) (48 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xEE263238);
        view.setClickable(true);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setVisibility(View.GONE);

        final LinearLayout colors = new LinearLayout(context);
        View chosen = null;
        for (final int c : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(c);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = c;
                    mark(colors, v);
                }
            });
            colors.addView(swatch, new LinearLayout.LayoutParams(0, unit, 1));
            if (c == color) {
                chosen = swatch;
            }
        }
        mark(colors, chosen);
        view.addView(colors);

        final LinearLayout sizes = new LinearLayout(context);
        chosen = null;
        for (final int s : SIZES) {
            Button sizeButton = new Button(context);
            sizeButton.setText(String.valueOf(s));
            sizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    size = s;
                    mark(sizes, v);
                }
            });
            sizes.addView(sizeButton, new LinearLayout.LayoutParams(0, unit, 1));
            if (s == size) {
                chosen = sizeButton;
            }
        }
        mark(sizes, chosen);
        if (showSizes) {
            view.addView(sizes);
        }

        LinearLayout buttons = new LinearLayout(context);
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(ColorPicker.this, color);
                brushListener.onBrushStyleChanged(new DrawingObject(color, size, settings));
                hide();
            }
        });
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(ColorPicker.this);
                hide();
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, unit, 1));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, unit, 1));
        view.addView(buttons);
    }

    /** The chosen one of a row shows at full strength, the others faded. */
    private static void mark(LinearLayout row, View chosen) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setAlpha(row.getChildAt(i) == chosen ? 1f : 0.35f);
        }
    }

    public View getView() {
        return view;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        view.setVisibility(View.VISIBLE);
    }

    /** Hides the panel and takes it out of the layout it was added to. */
    public void hide() {
        showing = false;
        view.setVisibility(View.GONE);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
