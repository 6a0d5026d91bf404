/*
 * A single test starts the app the way the launcher would, at 360 x 640 dp with xxhdpi. It
 * resolves the package's launch intent, checks that it targets MainActivity and builds that
 * activity with it. Then it creates the preview surface by hand so the camera starts previewing,
 * and checks a display orientation of 90. Finally it draws the window's decor view into a bitmap
 * of the same size and writes it as a PNG, printing the absolute path.
 */
package com.pribeLia.camfie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and saves a screenshot of its window to
 * target/screenshot.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = TestDevice.class)
public class StartAppTest {
    @Test
    public void launcherStartsTheCameraScreen() throws Exception {
        // No @Before is used, so the shared setup runs here.
        TestDevice.setUp();
        // The launch intent comes from the package manager, so the manifest's launcher entry is
        // what this checks.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The camera's preview shows, upright, once its surface exists.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // The fake holder never creates the surface on its own; without these calls the camera
        // preview would not start.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Reads the activity's private mCamera field through TestDevice.field.
        Camera camera = TestDevice.field(activity, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which follows from the
        // w360dp-h640dp-xxhdpi qualifiers.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and it is made absolute so the printed
        // path can be opened.
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the main screen: " + png);
        // The capture button must be visible on screen after startup.
        assertTrue(activity.findViewById(R.id.button_capture).isShown());
    }
}
