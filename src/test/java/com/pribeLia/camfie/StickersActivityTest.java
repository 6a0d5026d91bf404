/*
 * Robolectric tests for the sticker camera screen. Each test grants the camera permission and
 * starts StickersActivity, then creates its preview surface by hand. Faces are fed to the trackers
 * made by activity.factory, and the tests read the sticker box from
 * StickersActivity.BondClass.getBond() or draw the CameraOverlay. The sticker list is driven by
 * drags, taps and smooth scrolls, with pickedAfter waiting until the pick has settled. Captures
 * use JPEGs put in TestDevice.pictures, and the tests check the saved PNG's pixels, toasts and
 * camera release.
 */
package com.pribeLia.camfie;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * At 320 x 480 dp and mdpi, one dp is one pixel, which gives the 320 x 480 overlay that the face
 * and box numbers below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = TestDevice.class)
public class StickersActivityTest {
    private StickersActivity activity;

    @Before
    public void setUp() {
        TestDevice.setUp();
        // The permission is granted before start, because StickersActivity reads it when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = start();
    }

    private static StickersActivity start() {
        StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
        // The device makes the preview's surface.
        CameraSurfacePreview preview = activity.findViewById(R.id.preview);
        // The preview's first child is the SurfaceView whose callbacks start the camera.
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return activity;
    }

    /**
     * A face at (40, 80), 200 wide and 300 high, in the front camera's 640 x 480 preview frame. On
     * the 320 x 480 overlay the frame is halved across and mirrored: the face's centre is
     * (250, 230) and its size 100 x 300.
     */
    private Tracker<Face> trackFace() {
        Face face = new Face(1, new PointF(40, 80), 200, 300);
        // The tracker comes from the activity's own factory, so its updates move the activity's
        // sticker box. onNewItem is called before onUpdate, the order a detector uses.
        Tracker<Face> tracker = activity.factory.create(face);
        tracker.onNewItem(1, face);
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(1, face);
        tracker.onUpdate(new Detector.Detections<>(faces), face);
        return tracker;
    }

    private RecyclerView stickers() {
        return activity.findViewById(R.id.rv);
    }

    private void pickedAfter(String asset) throws InterruptedException {
        // Both conditions are needed: the sticker may be picked before the list stops scrolling,
        // and the next step must start with the list idle.
        TestDevice.idleUntil(() -> asset.equals(activity.stickerId)
                && stickers().getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    /** A finger drags the sticker list by dx and holds still before it lets go. */
    private void drag(float dx) {
        RecyclerView rv = stickers();
        long time = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves, 10 ms apart, each add a twentieth of dx.
            rv.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 20, 50, 0));
        }
        // One last move at the same spot, a second later, makes the finger hold still, so the
        // release carries little or no fling velocity.
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_MOVE, x + dx, 50, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x + dx, 50, 0));
    }

    @Test
    public void stickerFollowsTheFaceAndTheCaptureSavesItOverThePicture() throws Exception {
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The sticker list has 22 entries.
        assertEquals(22, stickers().getAdapter().getItemCount());

        // The default sticker: left = cx - w / 2, top = cy - h / 2, right = cx + w / 2.5, bottom = cy + h / 6.
        trackFace();
        // With cx 250, cy 230, w 100 and h 300: the left edge is 250 - 50 = 200, the top is 230 -
        // 150 = 80, the right edge is 250 + 40 = 290 and the bottom is 230 + 50 = 280.
        assertArrayEquals(new float[]{200, 80, 290, 280}, StickersActivity.BondClass.getBond(), 0.01f);

        // The picture shows the face in green on blue, where the preview frame has it.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // The green rectangle covers the face exactly where it sits in the 640 x 480 frame: 40 +
        // 200 across and 80 + 300 down.
        canvas.drawRect(40, 80, 240, 380, green);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy, so the pixel checks below use TestDevice.near instead of exact equality.
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        TestDevice.pictures.add(jpeg.toByteArray());
        activity.findViewById(R.id.flash).performClick();
        activity.findViewById(R.id.cap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera that blinked the flash is given back.
        assertTrue(shadowOf(TestDevice.lastOpened).isReleased());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Camfie Stickers").listFiles(
                (dir, name) -> name.endsWith(".png") && new File(dir, name).length() > 0);
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved photo is as wide as the 320-pixel overlay.
        assertEquals(320, photo.getWidth());
        // The point (245, 180) lies inside the sticker box, which spans 200 to 290 across and 80
        // to 280 down.
        assertTrue(TestDevice.near(0xFFF06292, photo.getPixel(245, 180)));
        // The point (245, 340) is below the sticker box but still inside the face, which spans 80
        // to 380 down on the overlay, so the green picture shows there.
        assertTrue(TestDevice.near(Color.GREEN, photo.getPixel(245, 340)));
        // The point (100, 200) is outside the face, so the blue background shows there.
        assertTrue(TestDevice.near(Color.BLUE, photo.getPixel(100, 200)));

        activity.findViewById(R.id.switchCam).performClick();
        // Switching from the front camera opens camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void captureWithoutACameraOrAFolderIsSkippedOrReported() throws Exception {
        // With vol_click on, the volume-down key below also asks for a capture.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("vol_click", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Without the camera permission, neither the capture button nor the volume key may throw.
        StickersActivity waiting = Robolectric.buildActivity(StickersActivity.class).setup().get();
        waiting.findViewById(R.id.cap).performClick();
        waiting.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));

        // The storage is a file, so no folder can be made in it.
        File notAFolder = File.createTempFile("storage", "");
        // The new storage path sits under a regular file, so no folder can be created there.
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StickersActivity noFolder = start();
        TestDevice.pictures.add(TestDevice.jpeg(Color.BLUE, 64, 48));
        noFolder.findViewById(R.id.cap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty list shows that the capture took the queued picture, so the failure happens
        // when saving it.
        assertTrue(TestDevice.pictures.isEmpty());
        // A failed folder leads to the folder_error toast.
        assertEquals(noFolder.getString(R.string.folder_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyStickerCanBePickedByDragOrTap() throws Exception {
        // A long drag in each direction carries the list to one end, and the held finger lets it
        // settle without a fling.
        drag(3000);
        pickedAfter("stickers/bunny.png");
        drag(-3000);
        pickedAfter("stickers/beard.png");
        // A tap on the visible neighbour brings it to the centre and picks it.
        stickers().findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.circleSticker).performClick();
        pickedAfter("stickers/mouse.png");
    }

    @Test
    public void pickedStickerChangesTheBoxRule() throws Exception {
        // Position 7 multiplies both offsets: right = cx + w * 0.8, bottom = cy + h * 0.6.
        stickers().smoothScrollToPosition(7);
        pickedAfter("stickers/mask.png");
        Tracker<Face> first = trackFace();
        // Position 7 gives a right edge of 250 + 80 = 330 and a bottom of 230 + 180 = 410; the
        // left and top edges stay at 200 and 80.
        assertArrayEquals(new float[]{200, 80, 330, 410}, StickersActivity.BondClass.getBond(), 0.01f);
        // Position 12 divides both: top = cy - h / 11, right = cx + w / 2, bottom = cy + h / 2.
        stickers().smoothScrollToPosition(12);
        pickedAfter("stickers/moustache.png");
        Tracker<Face> tracker = trackFace();
        // Position 12 gives a top of 230 - 300 / 11, which is about 202.7, a right edge of 250 +
        // 50 = 300 and a bottom of 230 + 150 = 380.
        assertArrayEquals(new float[]{200, 230 - 300 / 11f, 300, 380}, StickersActivity.BondClass.getBond(), 0.01f);
        CameraOverlay overlay = activity.findViewById(R.id.faceOverlay);
        // The point (250, 300) lies inside that box, so the overlay paints it with the sticker's
        // colour.
        assertTrue(TestDevice.near(0xFFFFD54F, drawn(overlay).getPixel(250, 300)));
        // A face that goes missing takes its sticker away.
        first.onMissing(new Detector.Detections<>(new SparseArray<Face>()));
        // Both trackers made in this test report missing before the pixel is read again.
        tracker.onMissing(new Detector.Detections<>(new SparseArray<Face>()));
        // A value of 0 is fully transparent, meaning nothing is drawn at that point.
        assertEquals(0, drawn(overlay).getPixel(250, 300));
    }

    /**
     * Draws the overlay into a fresh ARGB bitmap of its own size, so any pixel it leaves unpainted
     * stays 0.
     */
    private static Bitmap drawn(CameraOverlay overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }
}
