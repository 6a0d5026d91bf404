/*
 * Robolectric tests drive the reverse-video, slow-motion and GIF screens end to end, with
 * TestDevice shadowing the camera and recorder and the machine's ffmpeg and ffprobe building and
 * measuring media. makeClip builds the source clips once per class, and setUp resets the device
 * before each test. Each processing test presses record through record(), copies a clip into the
 * recorder's output file, then waits with idleUntil until the app deletes the recording or its
 * temp file, which marks the end of the job. Other tests trip the device's flags to check the
 * error toasts and that the camera is locked again or released.
 */
package com.pribeLia.camfie;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reverse video, slow motion and the two GIF makers, with this machine's ffmpeg. The camera's
 * recording is a one-second clip (half red, half blue, with a tone) that the test writes into
 * the recorder's file, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestDevice.class, TestDevice.Recorder.class})
public class VideoJobsTest {
    // Both clips are built once in makeClip and shared by every test; silentClip is the same video
    // with no sound.
    private static File clip, silentClip;

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = File.createTempFile("clip", ".mp4");
        // The two 0.5 s colour inputs at 10 fps are joined into a one-second video that is red and
        // then blue, with a one-second 440 Hz tone as sound, so a reversed copy must start blue.
        ffmpeg("-y", "-f", "lavfi", "-i", "color=c=red:s=64x48:r=10:d=0.5", "-f", "lavfi",
                "-i", "color=c=blue:s=64x48:r=10:d=0.5", "-f", "lavfi", "-i", "sine=f=440:d=1",
                "-filter_complex", "[0:v][1:v]concat=n=2:v=1:a=0[v]", "-map", "[v]", "-map", "2:a",
                "-c:v", "mpeg4", "-c:a", "aac", clip.getPath());
        silentClip = File.createTempFile("silent", ".mp4");
        // The video stream is copied and the sound dropped; slowMotionLeavesAnMkvThreeTimesTheClip
        // expects the app to report fail_slow_mo for this clip.
        ffmpeg("-y", "-i", clip.getPath(), "-an", "-c:v", "copy", silentClip.getPath());
    }

    private static String ffmpeg(String... args) throws Exception {
        // -nostdin is put right after the program name so ffmpeg never waits on the keyboard;
        // stderr is merged and read to the end before waitFor, so the process cannot stall on a
        // full pipe.
        String[] command = new String[args.length + 2];
        command[0] = "ffmpeg";
        command[1] = "-nostdin";
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test, with everything ffmpeg printed as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** The length of a media file in seconds. */
    private static double duration(File media) throws Exception {
        // csv=p=0 makes ffprobe print the bare number of seconds; if it prints nothing,
        // parseDouble throws.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", media.getPath()).start();
        return Double.parseDouble(new String(process.getInputStream().readAllBytes()).trim());
    }

    /** The length of a media file's sound in seconds. */
    private static double soundDuration(File media) throws Exception {
        File sound = File.createTempFile("sound", ".wav");
        // -vn extracts only the sound into a WAV file, whose length ffprobe then reads.
        ffmpeg("-y", "-i", media.getPath(), "-vn", sound.getPath());
        return duration(sound);
    }

    /** The colour of a video's first frame, as one RGB pixel. */
    private static byte[] firstColour(File video) throws Exception {
        File pixel = File.createTempFile("pixel", ".rgb");
        // scale=1:1 shrinks the first frame to one pixel and rgb24 writes it as three bytes, red,
        // green and blue, so index 0 is red and index 2 is blue.
        ffmpeg("-y", "-i", video.getPath(), "-vframes", "1", "-vf", "scale=1:1", "-f", "rawvideo",
                "-pix_fmt", "rgb24", pixel.getPath());
        return Files.readAllBytes(pixel.toPath());
    }

    private static File[] files(String folder, FilenameFilter filter) {
        // listFiles gives null when the folder does not exist, which becomes an empty array so the
        // count assertions fail with a clear number.
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles(filter);
        return files == null ? new File[0] : files;
    }

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    /** Presses record, lets the "camera" write the clip (or nothing), waits a second and presses stop. */
    private static File record(Activity activity, File written) throws Exception {
        View record = activity.findViewById(R.id.smStart);
        record.performClick();
        // The recorder is read only after the first click because that click sets the field; its
        // output path is where the copied clip must go.
        MediaRecorder recorder = TestDevice.field(activity, "recorder");
        File recording = new File(shadowOf(recorder).getOutputPath());
        if (written != null) {
            Files.copy(written.toPath(), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // More than a second of wall-clock time passes between the two clicks.
        Thread.sleep(1100);
        record.performClick();
        return recording;
    }

    @Test
    public void reverseVideoLeavesTheReversedClipAndDeletesTheRecording() throws Exception {
        Activity activity = Robolectric.buildActivity(ReverseVideoActivity.class).setup().get();
        File recording = record(activity, clip);
        // The app deleting its recording is taken as the end of the job.
        TestDevice.idleUntil(() -> !recording.exists());
        File[] reversed = files("Camfie Reverse", (dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, reversed.length);
        assertEquals(1.0, duration(reversed[0]), 0.15);
        byte[] colour = firstColour(reversed[0]);
        // The reversed clip must open on the blue half: blue above 200 and red below 60.
        assertTrue("starts blue", (colour[2] & 0xff) > 200 && (colour[0] & 0xff) < 60);
    }

    @Test
    public void slowMotionLeavesAnMkvThreeTimesTheClip() throws Exception {
        Activity activity = Robolectric.buildActivity(SlowMotionActivity.class).setup().get();
        File recording = record(activity, clip);
        TestDevice.idleUntil(() -> !recording.exists());
        File[] slowed = files("Camfie Slow Motion", (dir, name) -> name.startsWith("SLOW_") && name.endsWith(".mkv"));
        assertEquals(1, slowed.length);
        // Video and sound must both be about three times the one-second clip, within 0.2 s.
        assertEquals(3.0, duration(slowed[0]), 0.2);
        assertEquals(3.0, soundDuration(slowed[0]), 0.2);

        // A recording that cannot be slowed is kept.
        File silent = record(activity, silentClip);
        TestDevice.idleUntil(() -> activity.getString(R.string.fail_slow_mo).equals(ShadowToast.getTextOfLatestToast()));
        // The failed recording must still hold its data.
        assertTrue(silent.length() > 0);
    }

    @Test
    public void reverseStopsItselfAtTwentySecondsAndCountsFromTwentyEachTime() throws Exception {
        Activity activity = Robolectric.buildActivity(ReverseVideoActivity.class).setup().get();
        TextView counter = activity.findViewById(R.id.counter);
        for (int take = 0; take < 2; take++) {
            activity.findViewById(R.id.smStart).performClick();
            MediaRecorder recorder = TestDevice.field(activity, "recorder");
            File recording = new File(shadowOf(recorder).getOutputPath());
            Files.copy(clip.toPath(), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // One second of looper time runs, and the counter must read 00:20 on both takes, so a
            // new take starts from the same value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("00:20", counter.getText().toString());
            Thread.sleep(1100);
            // The recorder's info listener is called directly with MAX_DURATION_REACHED, which the
            // test expects to stop the take and hide the counter at once.
            shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            assertEquals(View.INVISIBLE, counter.getVisibility());
            TestDevice.idleUntil(() -> !recording.exists());
        }
    }

    /** Each recording screen, when the recorder will not start, when nothing was recorded, and when it is left. */
    @Test
    public void recordingFaultsAreReportedAndTheCameraIsGivenBack() throws Exception {
        // Action 1 opens the GIF screen in its camera-recording mode, as
        // gifFromTheCameraConvertsTheRecording shows.
        Intent gif = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 1);
        ActivityController<?>[] screens = {Robolectric.buildActivity(GifMakerActivity.class, gif).setup(),
                Robolectric.buildActivity(ReverseVideoActivity.class).setup(),
                Robolectric.buildActivity(SlowMotionActivity.class).setup()};
        // These buttons pair by index with the screens and switch each screen to the front camera,
        // as the comment below relies on.
        int[] switches = {R.id.swtich_cam_gif, R.id.close, R.id.close};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = (Activity) screens[i].get();
            TextView counter = activity.findViewById(R.id.counter);
            // With recorderFails set, prepare throws an IOException, and the screen must toast
            // record_error, lock the camera again and keep the counter hidden.
            TestDevice.recorderFails = true;
            activity.findViewById(R.id.smStart).performClick();
            assertEquals(activity.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
            Camera camera = TestDevice.field(activity, "camera");
            assertTrue(shadowOf(camera).isLocked());
            assertEquals(View.INVISIBLE, counter.getVisibility());

            // The front camera has no torch and records with its own profile; a recording with
            // no data is dropped.
            TestDevice.recorderFails = false;
            activity.findViewById(switches[i]).performClick();
            // The front camera got no flash modes in TestDevice.open, so the torch button must
            // toast no_flash.
            activity.findViewById(R.id.smflash).performClick();
            assertEquals(activity.getString(R.string.no_flash), ShadowToast.getTextOfLatestToast());
            File recording = record(activity, null);
            ShadowMediaRecorder recorder = shadowOf((MediaRecorder) TestDevice.field(activity, "recorder"));
            // Camera 1 registered only 720-line profiles, QUALITY_HIGH included, so any profile
            // the app picks there records at 720.
            assertEquals(720, recorder.getVideoHeight());
            // The camera is read again because switching opened a new one.
            camera = TestDevice.field(activity, "camera");
            assertTrue(shadowOf(camera).isLocked());
            assertEquals(View.INVISIBLE, counter.getVisibility());
            // With no data written, the recorder's stop throws, and the empty recording must be
            // gone.
            assertFalse(recording.exists());
            // Five seconds of looper time run delayed posts from this screen before it is left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            activity.onBackPressed();
            // Leaving the screen must release both the camera and the recorder.
            screens[i].pause();
            assertTrue(shadowOf(camera).isReleased());
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        }
    }

    @Test
    public void recordingWithoutAFolderIsReportedAndLeavesTheCameraLocked() throws Exception {
        // createTempFile makes a plain file, so a storage folder under it cannot be created and
        // every screen must report folder_error.
        ShadowEnvironment.setExternalStorageDirectory(new File(File.createTempFile("storage", ""), "sdcard").toPath());
        Intent gif = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 1);
        Activity[] screens = {Robolectric.buildActivity(GifMakerActivity.class, gif).setup().get(),
                Robolectric.buildActivity(ReverseVideoActivity.class).setup().get(),
                Robolectric.buildActivity(SlowMotionActivity.class).setup().get()};
        for (Activity activity : screens) {
            activity.findViewById(R.id.smStart).performClick();
            assertEquals(activity.getString(R.string.folder_error), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf((Camera) TestDevice.field(activity, "camera")).isLocked());
        }
    }

    @Test
    public void screensWithoutACameraSayItAndClose() {
        // Every open now throws, so each screen must toast and finish in its setup.
        TestDevice.cameraBusy = true;
        Intent gif = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 1);
        Activity[] screens = {Robolectric.buildActivity(GifMakerActivity.class, gif).setup().get(),
                Robolectric.buildActivity(ReverseVideoActivity.class).setup().get(),
                Robolectric.buildActivity(SlowMotionActivity.class).setup().get()};
        for (Activity activity : screens) {
            assertTrue(activity.isFinishing());
        }
        // The check needs the no_camera text only, and a string resource reads the same from any
        // of the three screens.
        assertEquals(screens[0].getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifFromTheCameraConvertsTheRecording() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 1);
        Activity activity = Robolectric.buildActivity(GifMakerActivity.class, intent).setup().get();
        File recording = record(activity, clip);
        TestDevice.idleUntil(() -> !recording.exists());
        File[] gifs = files("Camfie GIF", (dir, name) -> name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        byte[] header = new byte[4];
        new FileInputStream(gifs[0]).read(header);
        // Every GIF starts with the bytes GIF8, from GIF87a or GIF89a.
        assertArrayEquals("GIF8".getBytes(), header);
        assertEquals(activity.getString(R.string.success_gif), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifFromAPickedVideoIsShownSharedAndCancelled() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 2);
        GifMakerActivity activity = Robolectric.buildActivity(GifMakerActivity.class, intent).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // The queue of started activities is drained here so the null check after the share click
        // is about that click alone.
        shadowOf(activity).getNextStartedActivity();
        // With no video picked there is nothing to share.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.gifShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The provider hands the video over in two pieces.
        byte[] video = Files.readAllBytes(clip.toPath());
        Uri picked = Uri.parse("content://media/external/video/media/7");
        // The stream serves 4096 bytes and then the rest, so a copy that expects the whole video
        // from one read would lose data; this needs the clip to be longer than 4096 bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new java.io.ByteArrayInputStream(video, 0, 4096), new java.io.ByteArrayInputStream(video, 4096, video.length - 4096)));
        // The pick is started again with request code 1 so receiveResult below has a pending
        // request to answer.
        activity.startActivityForResult(pick, 1);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        File temp = new File(Environment.getExternalStorageDirectory(), "camfie_temp.mp4");
        // The app's temporary copy of the picked video being deleted is taken as the end of the
        // conversion.
        TestDevice.idleUntil(() -> !temp.exists());
        // Only non-empty GIFs are counted.
        File[] gifs = files("Camfie GIF", (dir, name) -> name.endsWith(".gif") && new File(dir, name).length() > 0);
        assertEquals(1, gifs.length);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.gifImg)).getDrawable());

        activity.findViewById(R.id.gifShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent, whose stream must be the file Uri of the GIF
        // just made.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(gifs[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Cancel must delete the GIF and go back to MainActivity.
        activity.findViewById(R.id.gifCancel).performClick();
        assertFalse(gifs[0].exists());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Posts left by the cancel run before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
