package com.pribeLia.camfie;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A transparent view over the camera preview that draws the graphics added to it. Trackers add
 * and remove them off the UI thread, so the set is guarded. Graphics map preview-frame points
 * into its pixels: the frame is stretched to the view, and mirrored for the front camera.
 */
public class CameraOverlay extends View {
    private final Set<Graphic> graphics = new LinkedHashSet<>();
    private int previewWidth, previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.facing = facing;
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (graphics) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /** Something drawn on the overlay. */
    public abstract static class Graphic {
        private final CameraOverlay overlay;

        public Graphic(CameraOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A horizontal length in the preview frame, in overlay pixels. */
        public float scaleX(float horizontal) {
            return horizontal * overlay.getWidth() / overlay.previewWidth;
        }

        /** A vertical length in the preview frame, in overlay pixels. */
        public float scaleY(float vertical) {
            return vertical * overlay.getHeight() / overlay.previewHeight;
        }

        /** A frame x in overlay pixels, mirrored for the front camera as its preview shows. */
        public float translateX(float x) {
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT
                    ? overlay.getWidth() - scaleX(x) : scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}
