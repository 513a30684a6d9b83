package com.km.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.km.dialog.LoadingDialog;
import com.km.topphotobackgrounds.AppPaths;
import com.km.topphotobackgrounds.R;

/**
 * Mirrors EditCache.bitmap, keeps the result as the current effect bitmap (and in EditCache, so
 * the next flip stacks on it) and shows it in the erase view.
 */
public class FlipTask extends AsyncTask<Void, Void, Bitmap> {

    private final EraseView eraseView;
    private final Direction direction;
    private final LoadingDialog loadingDialog;
    /** The mirror about the photo's centre, for the bitmap and then for the erase strokes. */
    private final Matrix flip = new Matrix();

    public FlipTask(EraseView eraseView, Context context, Direction direction) {
        this.eraseView = eraseView;
        this.direction = direction;
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setMessage(context.getString(R.string.applying_effect));
    }

    @Override
    protected void onPreExecute() {
        loadingDialog.show();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = EditCache.bitmap;
        if (direction == Direction.LEFT) {
            flip.setScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        } else {
            flip.setScale(1, -1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        loadingDialog.dismiss();
        EditCache.bitmap = result;
        AppPaths.effectBitmap = result;
        eraseView.flipStrokes(flip);
        eraseView.setEffectBitmap(result);
    }
}
