/*
 * Starts a CameraSource on an inner SurfaceView only once two things hold: a start has been
 * requested and the surface exists. Whichever of the two comes last triggers the real start. A
 * request made before the surface is created waits in startRequested and is carried out from
 * surfaceCreated; a request made afterwards runs at once. When an overlay has been given, each
 * real start passes it the source's preview size and facing, so its graphics can map frame points
 * to view pixels. stop only stops the source, and the stored source and overlay stay for a later
 * start.
 */
package com.pribeLia.camfie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * The stickers screen's preview: a SurfaceView on which a CameraSource is started once the
 * surface exists. Each start hands the overlay the camera's preview size and facing.
 */
public class CameraSurfacePreview extends FrameLayout {
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private CameraOverlay overlay;
    /**
     * Set by start and cleared once the source has really started, so a later surfaceCreated does
     * not start it a second time.
     */
    private boolean startRequested;
    /**
     * False again after surfaceDestroyed, so a start requested then waits for the next
     * surfaceCreated.
     */
    private boolean surfaceAvailable;

    public CameraSurfacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        // A null source clears the stored one and requests nothing, because startIfReady would
        // call start on it.
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    /** Keeps the overlay, so that every later start, through either method, informs it too. */
    public void start(CameraSource cameraSource, CameraOverlay overlay) throws IOException {
        this.overlay = overlay;
        start(cameraSource);
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                // Read after start, once the source has settled on its preview size.
                Size size = cameraSource.getPreviewSize();
                overlay.setCameraInfo(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
            }
            startRequested = false;
        }
    }
}
