package com.pribeLia.camfie;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reverse video, slow motion and the two GIF makers, with this machine's ffmpeg. The camera's
 * recording is a one-second clip (half red, half blue, with a tone) that the test writes into
 * the recorder's file, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestDevice.class)
public class VideoJobsTest {
    private static File clip;

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = File.createTempFile("clip", ".mp4");
        ffmpeg("-y", "-f", "lavfi", "-i", "color=c=red:s=64x48:r=10:d=0.5", "-f", "lavfi",
                "-i", "color=c=blue:s=64x48:r=10:d=0.5", "-f", "lavfi", "-i", "sine=f=440:d=1",
                "-filter_complex", "[0:v][1:v]concat=n=2:v=1:a=0[v]", "-map", "[v]", "-map", "2:a",
                "-c:v", "mpeg4", "-c:a", "aac", clip.getPath());
    }

    private static String ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "ffmpeg";
        command[1] = "-nostdin";
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** The length of a media file in seconds. */
    private static double duration(File media) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", media.getPath()).start();
        return Double.parseDouble(new String(process.getInputStream().readAllBytes()).trim());
    }

    /** The colour of a video's first frame, as one RGB pixel. */
    private static byte[] firstColour(File video) throws Exception {
        File pixel = File.createTempFile("pixel", ".rgb");
        ffmpeg("-y", "-i", video.getPath(), "-vframes", "1", "-vf", "scale=1:1", "-f", "rawvideo",
                "-pix_fmt", "rgb24", pixel.getPath());
        return Files.readAllBytes(pixel.toPath());
    }

    private static File[] files(String folder, FilenameFilter filter) {
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles(filter);
        return files == null ? new File[0] : files;
    }

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    /** Presses record, lets the "camera" write the clip (or nothing), waits a second and presses stop. */
    private static File record(Activity activity, boolean writeClip) throws Exception {
        View record = activity.findViewById(R.id.smStart);
        record.performClick();
        MediaRecorder recorder = TestDevice.field(shadowOf(record).getOnClickListener(), "val$recorder");
        File recording = new File(shadowOf(recorder).getOutputPath());
        if (writeClip) {
            Files.copy(clip.toPath(), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Thread.sleep(1100);
        record.performClick();
        return recording;
    }

    @Test
    public void reverseVideoLeavesTheReversedClipAndDeletesTheRecording() throws Exception {
        Activity activity = Robolectric.buildActivity(ReverseVideoActivity.class).setup().get();
        File recording = record(activity, true);
        TestDevice.idleUntil(() -> !recording.exists());
        File[] reversed = files("Camfie Reverse", (dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, reversed.length);
        assertEquals(1.0, duration(reversed[0]), 0.15);
        byte[] colour = firstColour(reversed[0]);
        assertTrue("starts blue", (colour[2] & 0xff) > 200 && (colour[0] & 0xff) < 60);
    }

    @Test
    public void slowMotionLeavesAnMkvThreeTimesTheClip() throws Exception {
        Activity activity = Robolectric.buildActivity(SlowMotionActivity.class).setup().get();
        File recording = record(activity, true);
        TestDevice.idleUntil(() -> !recording.exists());
        File[] slowed = files("Camfie Slow Motion", (dir, name) -> name.startsWith("SLOW_") && name.endsWith(".mkv"));
        assertEquals(1, slowed.length);
        assertEquals(3.0, duration(slowed[0]), 0.2);
    }

    @Test
    public void gifFromTheCameraConvertsTheRecording() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 1);
        Activity activity = Robolectric.buildActivity(GifMakerActivity.class, intent).setup().get();
        File recording = record(activity, true);
        TestDevice.idleUntil(() -> !recording.exists());
        File[] gifs = files("Camfie GIF", (dir, name) -> name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        byte[] header = new byte[4];
        new FileInputStream(gifs[0]).read(header);
        assertArrayEquals("GIF8".getBytes(), header);
        assertEquals(activity.getString(R.string.success_gif), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifFromAnEmptyRecordingReportsTheFailure() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 1);
        Activity activity = Robolectric.buildActivity(GifMakerActivity.class, intent).setup().get();
        File recording = record(activity, false);
        TestDevice.idleUntil(() -> !recording.exists());
        assertEquals(activity.getString(R.string.fail_gif), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifFromAPickedVideoIsShownSharedAndCancelled() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class).putExtra("action", 2);
        GifMakerActivity activity = Robolectric.buildActivity(GifMakerActivity.class, intent).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(clip));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        File temp = new File(Environment.getExternalStorageDirectory(), "camfie_temp.mp4");
        TestDevice.idleUntil(() -> !temp.exists());
        File[] gifs = files("Camfie GIF", (dir, name) -> name.endsWith(".gif") && new File(dir, name).length() > 0);
        assertEquals(1, gifs.length);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.gifImg)).getDrawable());

        activity.findViewById(R.id.gifShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(gifs[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.gifCancel).performClick();
        assertFalse(gifs[0].exists());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
