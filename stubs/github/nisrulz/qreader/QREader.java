/*
 * Stand-in for the QREader library (not served by any registry), built on ZXing core: it shows
 * the camera's preview on the SurfaceView, decodes each preview frame on a background thread and
 * hands the text of every QR code found to the listener there. Starting it twice starts it once;
 * the camera is freed when the surface goes away.
 */
package github.nisrulz.qreader;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QREader {
    public static final int BACK_CAM = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final QRDataListener listener;
    private final int facing;
    private final boolean autofocus;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private SurfaceView surfaceView;
    private Camera camera;
    private boolean surfaceReady;
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            startPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            stop();
        }
    };

    private QREader(Builder builder) {
        listener = builder.listener;
        facing = builder.facing;
        autofocus = builder.autofocus;
        surfaceView = builder.surfaceView;
    }

    /** Opens the camera and decodes its frames; the preview shows once the surface exists. */
    public synchronized void start() {
        if (camera != null) {
            return;
        }
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autofocus && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        final Camera.Size size = parameters.getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera frameCamera) {
                if (data == null) {
                    return;
                }
                decoder.execute(new Runnable() {
                    @Override
                    public void run() {
                        String text = decode(data, size.width, size.height);
                        if (text != null) {
                            listener.onDetected(text);
                        }
                    }
                });
            }
        });
        if (surfaceReady) {
            startPreview();
        }
    }

    /** Shows the preview on this SurfaceView (when its surface exists) and starts reading. */
    public void initAndStart(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceView.getHolder().removeCallback(surfaceCallback);
        surfaceView.getHolder().addCallback(surfaceCallback);
        start();
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private synchronized void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The text of the QR code in an NV21 frame, or null when it holds none. */
    static String decode(byte[] nv21, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    public static class Builder {
        private final SurfaceView surfaceView;
        private final QRDataListener listener;
        private int facing = BACK_CAM;
        private boolean autofocus;

        public Builder(Context context, SurfaceView surfaceView, QRDataListener listener) {
            this.surfaceView = surfaceView;
            this.listener = listener;
        }

        public Builder facing(int facing) {
            this.facing = facing;
            return this;
        }

        /** The preview's size comes from the camera, so the view's size is not needed. */
        public Builder height(int height) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            this.autofocus = autofocus;
            return this;
        }

        public QREader build() {
            return new QREader(this);
        }
    }
}
