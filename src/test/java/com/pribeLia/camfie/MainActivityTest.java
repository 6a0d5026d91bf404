/*
 * Exercises MainActivity on Robolectric with the TestDevice shadows for the camera and the
 * recorder. Each test resets TestDevice, queues JPEG bytes that the camera hands back as pictures,
 * and reads private fields such as mCamera by reflection. The main looper is advanced by hand, so
 * the delays behind the photo timer, the gap between presses, the recording counter and the menu
 * animation are stepped through in exact milliseconds. Saved photos are read back from the Camfie
 * folder under external storage.
 */
package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.class, TestDevice.Recorder.class})
public class MainActivityTest {
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Cleared after setup, so that only flash changes caused by the test's own actions are
        // compared.
        TestDevice.flashModes.clear();
        return activity;
    }

    private Camera camera() throws ReflectiveOperationException {
        // Read again on each call, because resuming and switching cameras replace the field.
        return TestDevice.field(activity, "mCamera");
    }

    private File[] photos() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Camfie").listFiles(
                (dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs tasks that are already due without moving the clock, so timed work stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void photoWaitsForTheTimerBlinksTheTorchAndSavesTheJpeg() throws Exception {
        byte[] picture = TestDevice.jpeg(Color.RED, 40, 30);
        TestDevice.pictures.add(picture);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("file_prefix", "TRIP_").commit();
        start();
        click(R.id.timer);
        click(R.id.button_capture);
        // One timer press delays the shot: there is no file at 4900 ms and one at 5100 ms.
        idleFor(4900);
        assertEquals(0, photos().length);
        idleFor(200);
        File[] photos = photos();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().startsWith("TRIP_"));
        // The file holds exactly the bytes the camera returned, so the photo is written without
        // re-encoding.
        assertArrayEquals(picture, Files.readAllBytes(photos[0].toPath()));
        // flashModes was cleared after start, so this sequence comes only from the timed capture.
        assertEquals(Arrays.asList("torch", "off", "torch", "off"), TestDevice.flashModes);
    }

    @Test
    public void photosAreTakenOneAtATimeAdsComeEveryThirdPressAndThePausedScreenFreesTheCamera() throws Exception {
        for (int i = 0; i < 4; i++) {
            TestDevice.pictures.add(TestDevice.jpeg(Color.RED, 8, 8));
        }
        start();
        Object ad = TestDevice.field(activity, "interstitialAd");
        click(R.id.button_capture);
        click(R.id.button_capture);
        // Four pictures were queued and one was used, so the second press, made at once, took no
        // picture.
        assertEquals(3, TestDevice.pictures.size());
        assertNull(TestDevice.field(ad, "adListener"));
        // After 2100 ms a further press is accepted again, and this third press is the one
        // expected to set an ad listener.
        idleFor(2100);
        click(R.id.button_capture);
        assertEquals(2, TestDevice.pictures.size());
        assertTrue(TestDevice.field(ad, "adListener") != null);

        Camera before = camera();
        controller.pause();
        // Pausing must release the camera, and resuming must open a new one that is not released.
        assertTrue(shadowOf(before).isReleased());
        controller.resume();
        assertFalse(shadowOf(camera()).isReleased());
        idleFor(2100);
        // After another wait, the resumed screen takes pictures with its new camera.
        click(R.id.button_capture);
        assertEquals(1, TestDevice.pictures.size());
    }

    @Test
    public void theBlackAndWhiteThemeGivesWhiteMenuCards() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("theme", "Camfie Black and White").commit();
        start();
        GridView menu = activity.findViewById(R.id.menu);
        android.support.v7.widget.CardView card = menu.getAdapter().getView(0, null, menu).findViewById(R.id.menuCard);
        assertEquals(activity.getResources().getColor(R.color.colorWhite), card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void videoRecordsWithThe720pProfileAndStopsOnTheSecondPress() throws Exception {
        start();
        click(R.id.video);
        assertEquals(activity.getString(R.string.record),
                ((TextView) activity.findViewById(R.id.text_dis)).getText().toString());
        ImageButton capture = activity.findViewById(R.id.button_capture);
        // With recorderFails set, the press must show the record error, leave the camera locked
        // and keep the counter hidden.
        TestDevice.recorderFails = true;
        capture.performClick();
        assertEquals(activity.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
        // A locked camera means it was taken back from the recorder after the failure.
        assertTrue(shadowOf(camera()).isLocked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.counter).getVisibility());
        TestDevice.recorderFails = false;
        capture.performClick();
        MediaRecorder recorder = TestDevice.field(activity, "mediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(camera(), shadowRecorder.getCamera());
        // A width of 1280 is what the 720p profile gives.
        assertEquals(1280, shadowRecorder.getVideoWidth());
        File video = new File(shadowRecorder.getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Camfie"), video.getParentFile());
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4") && video.exists());
        TextView counter = activity.findViewById(R.id.counter);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // Runs the first counter update before its text is read.
        idleFor(0);
        String before = counter.getText().toString();
        idleFor(2000);
        // The first three characters are skipped before parsing. Two seconds later the number is
        // two higher, so the counter counts seconds.
        assertEquals(Integer.parseInt(before.substring(3)) + 2, Integer.parseInt(counter.getText().toString().substring(3)));

        // Nothing was written, so stop fails; the camera and timer are still taken back.
        capture.performClick();
        assertTrue(shadowOf(camera()).isLocked());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowRecorder.getState());
        assertEquals(R.drawable.record, shadowOf(capture.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, counter.getVisibility());

        // Without a folder nothing records.
        ShadowEnvironment.setExternalStorageDirectory(new File(File.createTempFile("storage", ""), "sdcard").toPath());
        // A fresh activity is built so that it reads the new storage directory.
        start();
        click(R.id.video);
        click(R.id.button_capture);
        assertEquals(activity.getString(R.string.folder_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera()).isLocked());
    }

    @Test
    public void cameraControlsChangeTheCameraAndTheScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("vol_click", true).commit();
        start();
        Camera.Parameters parameters = camera().getParameters();
        // These shadow parameters claim zoom support with a maximum of 2, so zoom ranges from 0 to
        // 2.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        camera().setParameters(parameters);

        // Pinch out: zoom steps to 2 and stays there. A new pinch that lands wider than the last
        // one ended is measured from where it lands: closing it steps back to 1, then 0.
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        // Pointer index 1 is shifted into the index bits of ACTION_POINTER_DOWN, which marks the
        // second finger touching down.
        int secondFingerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        preview.dispatchTouchEvent(pinch(secondFingerDown, 200));
        // Three widenings of 100 pixels each from the 200 start; the last one would pass the
        // maximum of 2.
        for (int spread = 300; spread <= 500; spread += 100) {
            preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, spread));
        }
        assertEquals(2, camera().getParameters().getZoom());
        // The second finger lands at a spread of 800, wider than the 500 where the last pinch
        // ended.
        preview.dispatchTouchEvent(pinch(secondFingerDown, 800));
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 700));
        assertEquals(1, camera().getParameters().getZoom());
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 600));
        assertEquals(0, camera().getParameters().getZoom());
        // A one-finger release at (50, 50) is expected to ask the camera for autofocus.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // The grid lines show and hide.
        click(R.id.hdr);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridline).getVisibility());
        click(R.id.hdr);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gridline).getVisibility());

        // With the flash off a volume key takes the picture without blinking the torch.
        click(R.id.flash);
        byte[] blue = TestDevice.jpeg(Color.BLUE, 8, 8);
        TestDevice.pictures.add(blue);
        // vol_click was set to true in preferences above; the key is handed straight to onKeyDown.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // This is the only photo in the folder so far, so it sits at index 0.
        assertArrayEquals(blue, Files.readAllBytes(photos()[0].toPath()));
        assertFalse(TestDevice.flashModes.contains("torch"));

        // Three timer presses come back to no delay.
        for (int i = 0; i < 3; i++) {
            // The capture below is then expected to save at once, with no timer to wait through.
            click(R.id.timer);
        }
        byte[] green = TestDevice.jpeg(Color.GREEN, 8, 8);
        TestDevice.pictures.add(green);
        click(R.id.button_capture);
        File[] photos = photos();
        // Sorted by name, the file with the latest timestamp comes last.
        Arrays.sort(photos);
        assertArrayEquals(green, Files.readAllBytes(photos[photos.length - 1].toPath()));

        // Switching opens the front camera in a new preview.
        View oldPreview = preview.getChildAt(0);
        click(R.id.switch_camera);
        // Id 1 is the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, preview.getChildCount());
        assertNotSame(oldPreview, preview.getChildAt(0));
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);

        // The front camera has no torch, so the flash is not blinked on it.
        click(R.id.flash);
        TestDevice.pictures.add(blue);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The queued picture was used, so a photo was taken even though the torch was never
        // switched on.
        assertTrue(TestDevice.pictures.isEmpty());
        assertFalse(TestDevice.flashModes.contains("torch"));
    }

    // Builds a two-finger event at y = 100, with the fingers at x = 100 and x = 100 + spread, so
    // spread is the distance between them.
    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * spread;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void menuOpensAndClosesAndTheGuideShowsOnce() {
        // 360 dp at xxhdpi, three pixels per dp, gives a window 1080 pixels wide, the bound used
        // for the cards below.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        start();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // On the first start the guide view is the last child added to the decor.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
        GridView menu = activity.findViewById(R.id.menu);
        assertEquals(9, menu.getAdapter().getCount());

        click(R.id.down);
        // 1100 ms lets the menu animation finish before visibility is checked.
        idleFor(1100);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tray).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_capture).getVisibility());
        click(R.id.down);
        idleFor(1100);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tray).getVisibility());

        // The GIF item asks for the source: 1 the camera, 2 a video.
        menu.performItemClick(null, 7, 7);
        ShadowDialog.getLatestDialog().findViewById(R.id.gifCamera).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("action", 0));
        menu.performItemClick(null, 7, 7);
        ShadowDialog.getLatestDialog().findViewById(R.id.giffiles).performClick();
        Intent gif = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifMakerActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals(2, gif.getIntExtra("action", 0));

        // The other items open their screens; the guide does not show again.
        Class<?>[] screens = {StickersActivity.class, ReverseVideoActivity.class, DualPicActivity.class,
                SlowMotionActivity.class, DocScannerActivity.class, null, Settings.class};
        for (int i = 2; i <= 8; i++) {
            if (screens[i - 2] == null) {
                continue;
            }
            // A fresh activity is needed each time, because a menu item finishes the one it was
            // clicked in.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup againDecor = (ViewGroup) again.getWindow().getDecorView();
            assertFalse(againDecor.getChildAt(againDecor.getChildCount() - 1) instanceof TapTargetView);
            ((GridView) again.findViewById(R.id.menu)).performItemClick(null, i, i);
            assertEquals(screens[i - 2].getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
            assertTrue(again.isFinishing());
        }

        // Open, every card lies on the screen, and a tap on the Exposure card shows its bar.
        start();
        click(R.id.down);
        idleFor(1100);
        menu = activity.findViewById(R.id.menu);
        int[] place = new int[2];
        int[] exposure = null;
        for (int i = 0; i < 9; i++) {
            View card = menu.getChildAt(i).findViewById(R.id.menuCard);
            card.getLocationInWindow(place);
            // Each card must lie within the 1080-pixel width and must not start above the window's
            // top.
            assertTrue(place[0] >= 0 && place[0] + card.getWidth() <= 1080 && place[1] >= 0);
            if (i == 1) {
                // The centre of card 1 is kept so it can be tapped below.
                exposure = new int[]{place[0] + card.getWidth() / 2, place[1] + card.getHeight() / 2};
            }
        }
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // The tap is sent as raw down and up events through the decor, so it reaches whatever view
        // lies at that point.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, exposure[0], exposure[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, exposure[0], exposure[1], 0));
        idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek).getVisibility());
    }

    @Test
    public void filtersSetTheColourEffectAndExposureStaysInRange() throws Exception {
        start();
        GridView menu = activity.findViewById(R.id.menu);
        int[] buttons = {R.id.none, R.id.mono, R.id.negative, R.id.solorize, R.id.whitebord, R.id.aqua,
                R.id.sepia, R.id.blackBord, R.id.posterize};
        String[] effects = {"none", "mono", "negative", "solarize", "whiteboard", "aqua", "sepia",
                "blackboard", "posterize"};
        // buttons and effects are paired by index; each button must set its effect and close the
        // dialog.
        for (int i = 0; i < buttons.length; i++) {
            menu.performItemClick(null, 0, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(buttons[i]).performClick();
            assertEquals(effects[i], camera().getParameters().getColorEffect());
            assertFalse(dialog.isShowing());
        }
        menu.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        menu.performItemClick(null, 1, 1);
        SeekBar seek = activity.findViewById(R.id.seek);
        assertEquals(View.VISIBLE, seek.getVisibility());
        // The test expects a bar of 0 to 6, where progress 4 gives a compensation of 4.
        assertEquals(6, seek.getMax());
        seek.setProgress(4);
        assertEquals(4, camera().getParameters().getExposureCompensation());
        activity.setExposureCompensation(7);
        activity.setExposureCompensation(-7);
        // Both 7 and -7 are out of range and must leave the value at 4, not clamp it.
        assertEquals(4, camera().getParameters().getExposureCompensation());
    }
}
