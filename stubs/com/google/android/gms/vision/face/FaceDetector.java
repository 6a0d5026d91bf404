/*
 * Stand-in for Google Play services' face detector. The face engine is part of Play services,
 * which this build lacks, so the detector is not operational and finds no faces.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class FaceDetector extends Detector<Face> {
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(byte[] nv21, int width, int height) {
        return new SparseArray<>();
    }

    @Override
    public boolean isOperational() {
        return false;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
