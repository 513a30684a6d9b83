package com.km.topphotobackgrounds.freecollage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.km.drawonphotolib.drawing.DrawingObject;
import com.km.topphotobackgrounds.freecollage.model.PhotoSticker;
import com.km.topphotobackgrounds.freecollage.model.listeners.TextureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The free collage: a texture, the pictures on it (a finger drags one, two fingers scale it, a
 * long press asks to delete it) and, in freehand mode, strokes drawn over them with undo and redo.
 */
public class StickerViewFreeCollage extends View implements TextureListener {

    public interface OnTapListener {
        void onDeleteRequest(Object image, TextureListener listener);
    }

    /** Set while the collage is drawn for saving: no selection frame then. */
    public boolean isSaving;
    // pictures are added from a background task while the view draws them
    private final List<PhotoSticker> images = new CopyOnWriteArrayList<PhotoSticker>();
    private final ArrayList<Path> strokes = new ArrayList<Path>(), undone = new ArrayList<Path>();
    private final ArrayList<Paint> strokePaints = new ArrayList<Paint>(), undonePaints = new ArrayList<Paint>();
    private final GestureDetector gestureDetector;
    private Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap texture;
    private OnTapListener onTapListener;
    private boolean freeHandDrawMode;
    private PhotoSticker touched;
    private float lastX, lastY, startDistance, startScale;

    public StickerViewFreeCollage(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(10);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                PhotoSticker image = imageAt(e.getX(), e.getY());
                if (onTapListener != null && image != null && image.isEditable()) {
                    onTapListener.onDeleteRequest(image, StickerViewFreeCollage.this);
                }
            }
        });
    }

    public void setOnTapListener(OnTapListener listener) {
        onTapListener = listener;
    }

    public void setTexture(Bitmap bitmap) {
        texture = bitmap;
    }

    public void setDrawColor(int color) {
        drawPaint.setColor(color);
    }

    /** The brush (a DrawingObject) the next strokes are drawn with. */
    public void setDrawingObject(Object drawingObject) {
        drawPaint = ((DrawingObject) drawingObject).getPaint();
    }

    public void setFreHandDrawMode(boolean freeHandDrawMode) {
        this.freeHandDrawMode = freeHandDrawMode;
    }

    public void addImage(PhotoSticker image) {
        images.add(image);
    }

    public List<PhotoSticker> getImages() {
        return images;
    }

    public void removeImage(Object image) {
        images.remove(image);
        invalidate();
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    /**
     * Puts the last added picture with its top-left corner at the point; with fit it is then
     * scaled about its centre to no more than half the view's width and height.
     */
    public void positionImage(Context context, boolean fit, int[] point) {
        PhotoSticker image = images.get(images.size() - 1);
        image.setState(new PhotoSticker.State(point[0] + image.getWidth() / 2f, point[1] + image.getHeight() / 2f,
                fit ? fitScale(image) : 1f));
    }

    /**
     * Fits the last added picture into the rect, centred; with no rect, into the free spot: of the
     * nine spots of the fitted size at the view's corners, edge middles and centre, the first (row
     * by row) that overlaps the other pictures least.
     */
    public void placeImage(Context context, RectF rect) {
        PhotoSticker image = images.get(images.size() - 1);
        if (rect == null) {
            float width = image.getWidth() * fitScale(image), height = image.getHeight() * fitScale(image);
            float leastOverlap = Float.MAX_VALUE;
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    float left = column * (getWidth() - width) / 2, top = row * (getHeight() - height) / 2;
                    RectF spot = new RectF(left, top, left + width, top + height);
                    float overlap = 0;
                    for (PhotoSticker other : images) {
                        RectF common = new RectF();
                        if (other != image && common.setIntersect(spot, other.getRect())) {
                            overlap += common.width() * common.height();
                        }
                    }
                    if (overlap < leastOverlap) {
                        leastOverlap = overlap;
                        rect = spot;
                    }
                }
            }
        }
        image.setState(new PhotoSticker.State(rect.centerX(), rect.centerY(),
                Math.min(rect.width() / image.getWidth(), rect.height() / image.getHeight())));
    }

    private float fitScale(PhotoSticker image) {
        return Math.min(1f, Math.min(getWidth() / 2f / image.getWidth(), getHeight() / 2f / image.getHeight()));
    }

    /** The topmost picture under the point, or null. */
    private PhotoSticker imageAt(float x, float y) {
        for (int i = images.size() - 1; i >= 0; i--) {
            if (images.get(i).getRect().contains(x, y)) {
                return images.get(i);
            }
        }
        return null;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            undonePaints.add(strokePaints.remove(strokePaints.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            strokePaints.add(undonePaints.remove(undonePaints.size() - 1));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (texture != null) {
            canvas.drawBitmap(texture, 0, 0, null);
        }
        for (PhotoSticker image : images) {
            image.draw(canvas, !isSaving);
        }
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i), strokePaints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (freeHandDrawMode) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Path path = new Path();
                path.moveTo(x, y);
                strokes.add(path);
                strokePaints.add(new Paint(drawPaint));
                undone.clear();
                undonePaints.clear();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                strokes.get(strokes.size() - 1).lineTo(x, y);
            }
            invalidate();
            return true;
        }
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = imageAt(x, y);
                for (PhotoSticker image : images) {
                    image.setSelected(image == touched);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touched != null) {
                    startDistance = distance(event);
                    startScale = touched.getState().scale;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays drags on from where it is
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(stays);
                y = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touched != null && touched.isMovable()) {
                    PhotoSticker.State state = touched.getState();
                    if (event.getPointerCount() > 1) {
                        state.scale = startScale * distance(event) / startDistance;
                    } else {
                        state.centerX += x - lastX;
                        state.centerY += y - lastY;
                    }
                }
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
