/*
 * Stand-in for Google Play services' vision API: one detected face, its top-left corner and size
 * in the frame's pixels.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final int id;
    private final PointF position;
    private final float width;
    private final float height;

    public Face(int id, PointF position, float width, float height) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
