package com.pribeLia.camfie;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A transparent view over the camera preview that draws the graphics added to it. Trackers add
 * and remove them off the UI thread, so the set is guarded.
 */
public class CameraOverlay extends View {
    private final Set<Graphic> graphics = new LinkedHashSet<>();

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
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

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}
