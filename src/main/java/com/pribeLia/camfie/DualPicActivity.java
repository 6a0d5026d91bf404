/*
 * Keeps one camera open at a time: openCamera releases the current camera, opens the requested id
 * and replaces the preview. backPicture carries the state between the two presses. While it is
 * null, the next picture is the back one. While it is set, the next picture is the front one that
 * completes the pair. Each picture callback opens a camera again, and this also restarts the
 * preview. saveDualPicture decodes both pictures, stacks them in a new bitmap and writes that
 * bitmap as a JPEG.
 */
package com.pribeLia.camfie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dual picture: the first press takes a picture with the back camera and turns the preview to
 * the front camera; the second press takes the front picture and saves both, the back one above
 * the front one, as one JPEG. Then it starts over with the back camera.
 */
public class DualPicActivity extends AppCompatActivity {
    public String appTheme;
    public String filePrefix;
    Camera camera;
    CameraPreview cameraPreview;
    FrameLayout previewContainer;
    ImageButton captureButton;
    File outputFolder;
    /**
     * JPEG bytes of the back picture, kept until the front one arrives.
     */
    byte[] backPicture;
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera c) {
            // Null means this is the first picture of a pair.
            if (backPicture == null) {
                backPicture = bytes;
                openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                saveDualPicture(backPicture, bytes);
                // Cleared whether saving worked or not, so the next press always starts a new
                // pair.
                backPicture = null;
                openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        }
    };

    /**
     * Must run before setContentView for the theme to apply.
     */
    private void setAllPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        filePrefix = getString(R.string.dual_prefix);
        appTheme = preferences.getString(getString(R.string.theme_key), getString(R.string.app_theme));
        if (appTheme.equals(getString(R.string.app_theme))) {
            setTheme(R.style.AppTheme);
        } else if (appTheme.equals(getString(R.string.app_theme_second))) {
            setTheme(R.style.AppThemeSecond);
        } else if (appTheme.equals(getString(R.string.app_theme_bw))) {
            setTheme(R.style.AppThemeBw);
        } else if (appTheme.equals(getString(R.string.app_theme_red))) {
            setTheme(R.style.AppThemeRed);
        }
    }

    /**
     * Releases the open camera, opens the one with this id and shows its preview.
     */
    private void openCamera(int cameraId) {
        releaseCamera();
        // The facing constants are passed as camera ids, 0 for back and 1 for front.
        camera = Camera.open(cameraId);
        cameraPreview = new CameraPreview(getBaseContext(), camera);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
    }

    private void releaseCamera() {
        // Does nothing when no camera is open, as on the first openCamera from onCreate.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Draws the first picture above the second and writes them as one JPEG in the dual folder.
     */
    private void saveDualPicture(byte[] top, byte[] bottom) {
        Bitmap topBitmap = BitmapFactory.decodeByteArray(top, 0, top.length);
        Bitmap bottomBitmap = BitmapFactory.decodeByteArray(bottom, 0, bottom.length);
        // If either picture cannot be decoded or the folder cannot be made, nothing is written,
        // and the pair is still dropped by the callback.
        if (topBitmap == null || bottomBitmap == null || !(outputFolder.exists() || outputFolder.mkdirs())) {
            Toast.makeText(this, R.string.folder_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The result is as wide as the wider picture and as tall as both together. For two 40 x 30
        // pictures that is 40 x 60, and the second picture is drawn from y = 30.
        Bitmap dual = Bitmap.createBitmap(Math.max(topBitmap.getWidth(), bottomBitmap.getWidth()),
                topBitmap.getHeight() + bottomBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dual);
        canvas.drawBitmap(topBitmap, 0, 0, null);
        canvas.drawBitmap(bottomBitmap, 0, topBitmap.getHeight(), null);
        // The timestamp pattern comes from a string resource and sits between the prefix and the
        // extension.
        String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
        File dualFile = new File(outputFolder, filePrefix + timeStamp + getString(R.string.jpeg_format));
        try (FileOutputStream out = new FileOutputStream(dualFile)) {
            dual.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The camera is freed before the main screen is started.
        releaseCamera();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Uses the two-argument File constructor, so the folder name needs no leading separator.
        outputFolder = new File(Environment.getExternalStorageDirectory(), getString(R.string.dual_folder));
        setAllPreferences();
        setContentView(R.layout.activity_dual_pic);
        previewContainer = (FrameLayout) findViewById(R.id.dualPreview);
        captureButton = (ImageButton) findViewById(R.id.dualCapture);
        // The back camera is open before any press, so the first press always takes the top
        // picture.
        openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }
}
