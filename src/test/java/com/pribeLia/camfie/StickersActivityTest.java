package com.pribeLia.camfie;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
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

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestDevice.class)
public class StickersActivityTest {
    private StickersActivity activity;

    @Before
    public void setUp() {
        TestDevice.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
        // The device makes the preview's surface.
        CameraSurfacePreview preview = activity.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** A face at (60, 100), 100 wide and 150 high: its centre is (110, 175). */
    private Tracker<Face> trackFace() {
        Face face = new Face(1, new PointF(60, 100), 100, 150);
        Tracker<Face> tracker = activity.factory.create(face);
        tracker.onNewItem(1, face);
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(1, face);
        tracker.onUpdate(new Detector.Detections<>(faces), face);
        return tracker;
    }

    private void selectSticker(int position) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        int itemWidth = rv.getChildAt(0).getWidth();
        activity.pickerLayoutManager.scrollToPositionWithOffset(position, (rv.getWidth() - itemWidth) / 2);
        rv.measure(rv.getMeasuredWidthAndState(), rv.getMeasuredHeightAndState());
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        activity.pickerLayoutManager.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void stickerFollowsTheFaceAndTheCaptureSavesItOverThePicture() throws Exception {
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(22, ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter().getItemCount());

        // The default sticker: left = cx - w / 2, top = cy - h / 2, right = cx + w / 2.5, bottom = cy + h / 6.
        trackFace();
        assertArrayEquals(new float[]{60, 100, 150, 200}, StickersActivity.BondClass.getBond(), 0.01f);

        TestDevice.pictures.add(TestDevice.jpeg(Color.BLUE, 64, 48));
        activity.findViewById(R.id.cap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Camfie Stickers").listFiles(
                (dir, name) -> name.endsWith(".png") && new File(dir, name).length() > 0);
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        CameraOverlay overlay = activity.findViewById(R.id.faceOverlay);
        assertEquals(overlay.getWidth(), photo.getWidth());
        assertTrue(TestDevice.near(Color.BLUE, photo.getPixel(10, 10)));
        assertTrue(TestDevice.near(0xFFF06292, photo.getPixel(105, 150)));

        activity.findViewById(R.id.switchCam).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void pickedStickerChangesTheBoxRule() {
        // Position 7 multiplies both offsets: right = cx + w * 0.8, bottom = cy + h * 0.6.
        selectSticker(7);
        Tracker<Face> first = trackFace();
        assertArrayEquals(new float[]{60, 100, 190, 265}, StickersActivity.BondClass.getBond(), 0.01f);
        // Position 12 divides both: top = cy - h / 11, right = cx + w / 2, bottom = cy + h / 2.
        selectSticker(12);
        Tracker<Face> tracker = trackFace();
        assertArrayEquals(new float[]{60, 175 - 150 / 11f, 160, 250}, StickersActivity.BondClass.getBond(), 0.01f);
        CameraOverlay overlay = activity.findViewById(R.id.faceOverlay);
        assertTrue(TestDevice.near(0xFFFFD54F, drawn(overlay).getPixel(110, 200)));
        // A face that goes missing takes its sticker away.
        first.onMissing(new Detector.Detections<>(new SparseArray<Face>()));
        tracker.onMissing(new Detector.Detections<>(new SparseArray<Face>()));
        assertEquals(0, drawn(overlay).getPixel(110, 200));
    }

    private static Bitmap drawn(CameraOverlay overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }
}
