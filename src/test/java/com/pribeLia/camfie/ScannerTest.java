/*
 * Robolectric tests that run the document scanner screen and the QR reader screen from start to
 * finish. The first test puts one PNG in the "Camfie Scanner" folder and presses scan. It then
 * uses each row's menu dialog to view, share and delete files, checking the chooser intents and
 * the adapter count after each step. The second test starts QrActivity, creates its surface by
 * hand and feeds the reader's camera NV21 preview frames that carry ZXing-encoded QR codes. It
 * checks what the result dialog shows and what its copy and cancel buttons do. TestDevice.setUp
 * runs before each test.
 */
package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes the Bitmap compress and draw calls work on real pixels, and
 * TestDevice is registered as a shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestDevice.class)
public class ScannerTest {
    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    /**
     * Runs pending main-looper work so adapter changes take effect, then measures and lays out the
     * list again, so findViewHolderForAdapterPosition can return holders for the current rows.
     */
    private static RecyclerView laidOut(DocScannerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.scanList);
        // The values from the last pass are fed back in, so the list keeps its size and only its
        // children are rebuilt.
        list.measure(list.getMeasuredWidthAndState(), list.getMeasuredHeightAndState());
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    /**
     * The activity starts a chooser, and the real intent is wrapped in its EXTRA_INTENT.
     * getNextStartedActivity also removes that start from Robolectric's queue, so the next call
     * sees the next start.
     */
    private static Intent chosen(DocScannerActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void scanAddsAPngThatCanBeViewedSharedAndDeleted() throws Exception {
        // This is the folder the scanner lists. mkdirs is needed because the test's external
        // storage starts without it.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Camfie Scanner");
        folder.mkdirs();
        // The fixed timestamp name keeps this file apart from the one the scan creates, and it
        // makes the list start with exactly one row.
        File earlier = new File(folder, "SCAN_20260101_120000.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(earlier)) {
            // This writes a real, decodable 6 x 8 PNG instead of an empty file.
            android.graphics.Bitmap.createBitmap(6, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 60 x 80 white JPEG is put in TestDevice.pictures before the scan button is pressed.
        TestDevice.pictures.add(TestDevice.jpeg(Color.WHITE, 60, 80));
        DocScannerActivity activity = Robolectric.buildActivity(DocScannerActivity.class).setup().get();
        // Before the scan, only the earlier file is listed.
        assertEquals(1, laidOut(activity).getAdapter().getItemCount());

        activity.findViewById(R.id.scanButton).performClick();
        RecyclerView list = laidOut(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        // Once the earlier file is excluded, the only file left is the one the scan just wrote.
        File scan = folder.listFiles((dir, name) -> !name.equals(earlier.getName()))[0];
        // The name must look like the earlier file's: eight digits, an underscore, six digits,
        // then .png.
        assertTrue(scan.getName().matches("SCAN_\\d{8}_\\d{6}\\.png"));

        // The test does not assume a row order, so it finds the scan's row through the adapter's
        // own files array.
        int row = Arrays.asList(((ScanFileAdapter) list.getAdapter()).files).indexOf(scan);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        assertEquals(scan.getName(), ((TextView) holder.itemView.findViewById(R.id.file_name)).getText().toString());
        holder.itemView.findViewById(R.id.fileMenu).performClick();
        // The dialog searched is always the newest one, which is the menu just opened by the row's
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.viewEdit).performClick();
        Intent view = chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent must point at the scan file itself, as a file Uri.
        assertEquals(Uri.fromFile(scan), view.getData());

        // The menu is opened again before each action, and each action reads the newest dialog.
        holder.itemView.findViewById(R.id.fileMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries the file in EXTRA_STREAM, not in its data.
        assertEquals(Uri.fromFile(scan), share.getParcelableExtra(Intent.EXTRA_STREAM));

        holder.itemView.findViewById(R.id.fileMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteFile).performClick();
        // Deleting must remove the file from disk as well as its row.
        assertFalse(scan.exists());
        list = laidOut(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting the last scan empties the list too.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fileMenu).performClick();
        // With one file left, row 0 is the earlier file, so this delete leaves the folder with no
        // PNG.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteFile).performClick();
        assertEquals(0, laidOut(activity).getAdapter().getItemCount());

        activity.findViewById(R.id.qrButton).performClick();
        // The QR button starts QrActivity, which getNextStartedActivity reports by its class name.
        assertEquals(QrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A 640 x 480 NV21 preview frame that shows this text as a QR code, or nothing. */
    private static byte[] frame(String text) throws Exception {
        // An NV21 frame holds a 640 x 480 luma plane of 307200 bytes followed by 153600 bytes of
        // interleaved chroma, 460800 bytes in all. Every byte starts as 0xF0, so the luma is a
        // light, even background.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xF0);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Only the luma plane is written. The 300 x 300 code is centred: x runs from
                    // 170, which is (640 - 300) / 2, and y from 90, which is (480 - 300) / 2. Dark
                    // modules become 0 and light ones 0xF0.
                    frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 0xF0;
                }
            }
        }
        return frame;
    }

    /** Starts the QR screen, makes its surface and shows the reader's camera these frames. */
    private static ActivityController<QrActivity> scan(String... texts) throws Exception {
        ActivityController<QrActivity> controller = Robolectric.buildActivity(QrActivity.class).setup();
        QrActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.qrSurface);
        // Robolectric's fake holder does not call surfaceCreated on its own, so each registered
        // callback is called by hand; this is what lets the camera preview start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Reads the reader's private camera field through TestDevice.field, so frames can be
        // pushed into its preview callback.
        android.hardware.Camera camera = TestDevice.field(activity.qrReader, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        for (String text : texts) {
            // Frames are delivered in the given order, and a null text gives a frame with no code
            // in it.
            shadowOf(camera).invokePreviewCallback(frame(text));
        }
        // Waits until a result dialog is showing, so a result that arrives only after more looper
        // work is still seen before returning.
        TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    @Test
    public void qrCodeOpensTheResultWhichCopyPutsOnTheClipboard() throws Exception {
        // The frame without a code opens nothing; the dialog shows the code's text.
        QrActivity activity = scan(null, "camfie: a code of our own").get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("camfie: a code of our own", ((TextView) dialog.findViewById(R.id.qrResult)).getText().toString());
        // Copy must put the decoded text on the clipboard and also finish the activity.
        dialog.findViewById(R.id.qrCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("camfie: a code of our own", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(activity.isFinishing());

        // Back closes a result, and the next code shows its own.
        ShadowDialog.reset();
        // ShadowDialog.reset clears the first activity's dialog, so this scan waits for the new
        // activity's own dialog.
        ActivityController<QrActivity> controller = scan("second code");
        QrActivity again = controller.get();
        Dialog second = ShadowDialog.getLatestDialog();
        // Cancelling the dialog stands in for the back key.
        second.cancel();
        android.hardware.Camera camera = TestDevice.field(again.qrReader, "camera");
        shadowOf(camera).invokePreviewCallback(frame("third code"));
        // The wait must skip the cancelled dialog and stop at a newer one that is showing.
        TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != second && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("third code", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qrResult)).getText().toString());
        // Cancel hides the dialog, starts a fresh QrActivity and finishes this one.
        ShadowDialog.getLatestDialog().findViewById(R.id.qrCancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(QrActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        // Pausing the activity must release the reader's camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
