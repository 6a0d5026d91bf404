/*
 * Stand-in for Google Play services' camera source: it drives android.hardware.Camera itself.
 * start opens the camera of the chosen facing with its preview on the holder and hands each
 * preview frame to the detector; getPreviewSize is that camera's preview size; takePicture hands the JPEG bytes on; stop and release free the
 * camera.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Detector<?> detector;
    private final int facing;
    private final float requestedFps;
    private final boolean autoFocus;
    private Camera camera;
    private Size previewSize;

    private CameraSource(Detector<?> detector, int facing, float requestedFps, boolean autoFocus) {
        this.detector = detector;
        this.facing = facing;
        this.requestedFps = requestedFps;
        this.autoFocus = autoFocus;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** The preview size of the camera that start opened, or null before that. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Opens the camera of this facing (the first camera if none has it) and starts its preview. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("The camera could not be opened", e);
        }
        Camera.Parameters parameters = camera.getParameters();
        int wanted = (int) (requestedFps * 1000);
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                if (range[0] <= wanted && wanted <= range[1]) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                }
            }
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autoFocus && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // The preview size is whatever the camera reports as its current one, since this stub
        // picks none, while the library's CameraSource chooses a supported size close to the size
        // that was requested.
        final Camera.Size size = parameters.getPreviewSize();
        previewSize = size == null ? null : new Size(size.width, size.height);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                if (data != null && size != null) {
                    // Detection runs right here on the camera's preview callback for every frame,
                    // while the library's CameraSource passes frames to a processing thread of its
                    // own and skips frames while that thread is busy.
                    detector.receiveFrame(data, size.width, size.height);
                }
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /** Takes a picture with the running camera; the JPEG bytes go to the picture callback. */
    public synchronized void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        if (camera == null) {
            return;
        }
        camera.takePicture(shutter == null ? null : new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                shutter.onShutter();
            }
        }, null, jpeg == null ? null : new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                jpeg.onPictureTaken(data);
            }
        });
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private float requestedFps = 30.0f;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.requestedFps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocus = autoFocusEnabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, facing, requestedFps, autoFocus);
        }
    }
}
