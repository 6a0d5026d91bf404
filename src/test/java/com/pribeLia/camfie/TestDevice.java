/*
 * Robolectric shadows stand in for the camera and the media recorder so the app's recording
 * screens can run on the JVM, with static fields as the device state that tests set and read.
 * setUp registers the two cameras and their camcorder profiles and resets the queues and flags; it
 * has to run before each test because static fields outlive a test. open(int) checks cameraBusy,
 * gives the back camera its flash modes and remembers the camera. The Recorder shadow turns
 * recorderFails and an empty output file into exceptions from prepare and stop. The other static
 * helpers build JPEGs, compare colours, drive the main looper and read the app's private fields.
 */
package com.pribeLia.camfie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device that the tests stand in for: a back camera (id 0) with a torch and 720p and 1080p
 * camcorder profiles, and a front camera (id 1) with 720p only; its pictures are the JPEGs queued
 * in {@link #pictures}.
 */
@Implements(Camera.class)
public class TestDevice extends ShadowCamera {
    /**
     * takePicture polls one entry per shot, so a test queues one JPEG per expected picture; with
     * the queue empty, poll gives null and the JPEG callback receives null.
     */
    static final Queue<byte[]> pictures = new ArrayDeque<>();
    /**
     * Each setParameters call appends the flash mode it carries, in call order, so the list also
     * holds the entry written by open(0) when it sets up the torch.
     */
    static final List<String> flashModes = new ArrayList<>();
    /** While set, the recorder cannot prepare, as when its output cannot be opened. */
    static boolean recorderFails;
    /** While set, another app holds every camera. */
    static boolean cameraBusy;
    /** The camera that was opened last. */
    static Camera lastOpened;
    /**
     * Robolectric injects the Camera that this shadow belongs to; takePicture hands it to the JPEG
     * callback as the camera argument.
     */
    @RealObject
    private Camera realCamera;

    static void setUp() {
        ShadowCamera.clearCameraInfo();
        // Camera ids 0 and 1 double as the facing values, because the platform's
        // CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            for (int quality : id == 0 ? new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P,
                    CamcorderProfile.QUALITY_HIGH} : new int[]{CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_HIGH}) {
                // && binds tighter than ||, so the height is 1080 for QUALITY_1080P or for
                // QUALITY_HIGH on camera 0, and 720 otherwise; the width follows as height * 16 /
                // 9, for example 1080 * 16 / 9 = 1920 and 720 * 16 / 9 = 1280.
                int height = quality == CamcorderProfile.QUALITY_1080P || id == 0 && quality == CamcorderProfile.QUALITY_HIGH ? 1080 : 720;
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        0, quality, 2, 2, 8000000, 30, height * 16 / 9, height, 3, 128000, 44100, 2));
            }
        }
        // lastOpened is not reset here; it is only overwritten by the next open.
        pictures.clear();
        flashModes.clear();
        recorderFails = false;
        cameraBusy = false;
    }

    @Implementation
    protected static Camera open() {
        // Going through open(int) keeps the busy check and the torch setup for the no-argument
        // call too.
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraBusy) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        // Only the back camera gets flash modes, so the front camera's parameters list none and
        // the app's torch check fails there (the GIF, reverse and slow-motion tests expect the
        // no_flash toast after switching).
        if (cameraId == 0) {
            Camera.Parameters parameters = camera.getParameters();
            ((ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes("off", "torch");
            // This call passes through the setParameters override below, so it adds an entry to
            // flashModes.
            camera.setParameters(parameters);
        }
        lastOpened = camera;
        return camera;
    }

    /** A JPEG of one colour. */
    static byte[] jpeg(int color, int width, int height) {
        // Quality 100 keeps JPEG loss small, so a decoded pixel stays within the tolerance of
        // near().
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Each of red, green and blue must differ by at most 11 and alpha is ignored; for example
     * 0xFF0000 against 0xF50A05 differs by 10, 10 and 5 and matches.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    /** Runs the main looper until the condition holds, for at most two minutes. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop sleeps 50 ms in real time between idles so background threads, such as the
        // ffmpeg process stub, can post their results; the final idle runs callbacks posted after
        // the last check before the condition is asserted.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A field of the app's own, read as the program holds it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // The class chain is walked from the runtime class upward, so a field declared in a
        // superclass is found and a subclass field of the same name wins; past Object the loop
        // ends in NoSuchFieldException.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Implementation
    protected void setParameters(Camera.Parameters params) {
        // The flash mode is recorded before the shadow applies the parameters, and it may be null
        // when none was set.
        flashModes.add(params.getFlashMode());
        super.setParameters(params);
    }

    @Implementation
    protected void lock() {
        reconnect();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        // The raw callback is ignored; the JPEG callback runs synchronously before takePicture
        // returns.
        if (shutter != null) {
            shutter.onShutter();
        }
        jpeg.onPictureTaken(pictures.poll(), realCamera);
    }

    /** The device's recorder: prepare fails while {@link #recorderFails} is set, and stop throws when nothing was written. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            if (recorderFails) {
                // The type argument makes the compiler treat the throw as unchecked, so the
                // IOException leaves prepare() although this override declares no checked
                // exception, and the app's IOException handlers run.
                Recorder.<RuntimeException>sneakyThrow(new IOException("the output cannot be opened"));
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
            throw (E) e;
        }

        @Implementation
        protected void stop() {
            // super.stop() runs first so the recorder's state moves on; a missing output file also
            // has length 0 and throws, which is how record(activity, null) produces an empty
            // recording.
            super.stop();
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed: no valid data");
            }
        }
    }
}
