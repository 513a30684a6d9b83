package com.km.crazymirror;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the background and, inside the spec's mirror area, the photo fitted to it and flipped
 * left to right, as a mirror shows it.
 */
public class MirrorRenderer
{

	public static Bitmap render(MirrorSpec spec, Bitmap background, Bitmap photo)
	{
		Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
		if (photo == null)
			return result;
		Canvas canvas = new Canvas(result);
		Rect area = spec.area;
		canvas.save();
		canvas.clipRect(area);
		float scale = Math.min((float) area.width() / photo.getWidth(), (float) area.height() / photo.getHeight());
		float width = photo.getWidth() * scale;
		float height = photo.getHeight() * scale;
		Matrix matrix = new Matrix();
		matrix.postScale(-scale, scale);
		matrix.postTranslate(area.left + (area.width() + width) / 2f, area.top + (area.height() - height) / 2f);
		canvas.drawBitmap(photo, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		canvas.restore();
		return result;
	}
}
