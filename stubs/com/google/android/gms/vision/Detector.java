/*
 * Stand-in for Google Play services' vision API: a detector finds items in a camera frame and
 * hands them to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    /** Finds the items in one NV21 frame, keyed by their tracking id. */
    public abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        if (this.processor != null) {
            this.processor.release();
        }
        this.processor = processor;
    }

    /** Detects the items of a frame and passes them to the processor. */
    public void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> items = detect(nv21, width, height);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        setProcessor(null);
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
