/*
 * Runs DualPicActivity on Robolectric with the TestDevice camera shadow and native graphics, so
 * real JPEGs can be decoded. Two 40 x 30 pictures, red then blue, are queued before the activity
 * starts. The test checks which camera is open after each press and that nothing is saved after
 * the first press. It also checks that the single file saved after the second press is 40 x 60,
 * with red above blue.
 */
package com.pribeLia.camfie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestDevice.class)
public class DualPicActivityTest {
    @Test
    public void twoPressesSaveTheBackPictureAboveTheFrontOne() {
        TestDevice.setUp();
        TestDevice.pictures.add(TestDevice.jpeg(Color.RED, 40, 30));
        TestDevice.pictures.add(TestDevice.jpeg(Color.BLUE, 40, 30));
        DualPicActivity activity = Robolectric.buildActivity(DualPicActivity.class).setup().get();
        // Id 0 is the back camera opened in onCreate.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.dualCapture).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        File folder = new File(Environment.getExternalStorageDirectory(), "Camfie Dual");
        // The folder may not exist yet; if it does, it must still be empty after one press.
        assertTrue(!folder.exists() || folder.list().length == 0);

        activity.findViewById(R.id.dualCapture).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("DUAL_\\d{8}_\\d{6}\\.jpg"));
        Bitmap dual = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(40, dual.getWidth());
        assertEquals(60, dual.getHeight());
        // Point (20, 10) lies in the top 30 rows and (20, 50) in the bottom 30. JPEG compression
        // alters colours, so the test does not ask for an exact match.
        assertTrue(TestDevice.near(Color.RED, dual.getPixel(20, 10)));
        assertTrue(TestDevice.near(Color.BLUE, dual.getPixel(20, 50)));

        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
