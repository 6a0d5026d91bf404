package com.pribeLia.camfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.vision.face.Face;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a sticker from the assets over one tracked face. With the face centre (cx, cy) and size
 * (w, h), mapped from the preview frame into the overlay's pixels, the sticker's box is
 * left = cx - w / x and top = cy - h / y; right is cx + w / xOffset and bottom cy + h / yOffset,
 * except that bothMulti multiplies both, and xMulti or yMulti that axis alone, by the offset.
 * bothDiv keeps both divisions.
 */
public class FaceOverlayGraphics extends CameraOverlay.Graphic {
    private final Bitmap sticker;
    private final float x, y, xOffset, yOffset;
    private final boolean multiplyX, multiplyY;
    private volatile Face face;

    public FaceOverlayGraphics(CameraOverlay overlay, Context context, String stickerId, float x, float y,
                               float xOffset, float yOffset, Boolean bothDiv, Boolean xMulti, Boolean yMulti,
                               Boolean bothMulti) {
        super(overlay);
        this.x = x;
        this.y = y;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        multiplyX = !bothDiv && (bothMulti || xMulti);
        multiplyY = !bothDiv && (bothMulti || yMulti);
        Bitmap bitmap = null;
        try (InputStream in = context.getAssets().open(stickerId)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sticker = bitmap;
    }

    public void addFace(int faceId, Face face) {
        this.face = face;
    }

    public void updateFace(Face face) {
        this.face = face;
        postInvalidate();
    }

    /**
     * The sticker's box for the current face as {left, top, right, bottom} in overlay pixels, or
     * null before a face is known.
     */
    public float[] outputImage() {
        Face current = face;
        if (current == null) {
            return null;
        }
        PointF position = current.getPosition();
        float cx = translateX(position.x + current.getWidth() / 2);
        float cy = translateY(position.y + current.getHeight() / 2);
        float w = scaleX(current.getWidth());
        float h = scaleY(current.getHeight());
        return new float[]{
                cx - w / x,
                cy - h / y,
                multiplyX ? cx + w * xOffset : cx + w / xOffset,
                multiplyY ? cy + h * yOffset : cy + h / yOffset};
    }

    @Override
    public void draw(Canvas canvas) {
        float[] box = outputImage();
        if (box != null && sticker != null) {
            canvas.drawBitmap(sticker, null, new RectF(box[0], box[1], box[2], box[3]), null);
        }
    }
}
