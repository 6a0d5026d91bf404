/*
 * Stand-in for Google Play services' image size: a width and a height in pixels, as the camera
 * source stand-in reports its preview size.
 */
package com.google.android.gms.common.images;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
