/*
 * Opens the back camera each time the screen resumes, shows it in a CameraPreview and releases it
 * on pause. A scan press asks the camera for a JPEG picture. The callback decodes it, writes it as
 * a PNG named by prefix and timestamp into the scan folder, refreshes the file row and restarts
 * the preview, which stops after a picture. The row is rebuilt from a fresh folder listing, so it
 * only reflects files that were on disk at that moment. The theme preference is applied in
 * onCreate before the layout is inflated.
 */
package com.pribeLia.camfie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Document scanner: each scan saves the camera's picture as a PNG in the scanned documents
 * folder, whose PDF and PNG files are listed in one row below the preview. The QR button opens
 * the QR scanner.
 */
public class DocScannerActivity extends AppCompatActivity {
    /**
     * The card that holds the file list; ScanFileAdapter hides it where PDF thumbnails cannot be
     * drawn.
     */
    public static View fileCard;
    public String appTheme;
    public String filePrefix;
    Camera camera;
    CameraPreview cameraPreview;
    FrameLayout previewContainer;
    RecyclerView fileList;
    File scanFolder;
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera c) {
            // The bytes can be null when no JPEG is delivered, and decodeByteArray returns null
            // for data it cannot decode. Both cases lead to the folder error toast below.
            Bitmap page = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // exists() is checked first, because mkdirs returns false for a folder that is already
            // there.
            if (page == null || !(scanFolder.exists() || scanFolder.mkdirs())) {
                Toast.makeText(getBaseContext(), R.string.folder_error, Toast.LENGTH_LONG).show();
            } else {
                String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
                File scanFile = new File(scanFolder, filePrefix + timeStamp + getString(R.string.png_format));
                try (FileOutputStream out = new FileOutputStream(scanFile)) {
                    // PNG is lossless, so compress ignores the quality of 100.
                    page.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                showFiles();
            }
            // Runs on every path, including the error paths, because taking a picture stops the
            // preview and the screen would otherwise stay frozen on the last frame.
            camera.startPreview();
        }
    };

    /**
     * Must run before setContentView for the theme to apply.
     */
    private void setAllPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        filePrefix = getString(R.string.scan_prefix);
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
     * Lists the folder's PDF and PNG files in one horizontal row.
     */
    private void showFiles() {
        // listFiles returns null when the folder is missing or cannot be read; the check below
        // turns that into an empty array.
        File[] files = scanFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(getString(R.string.pdf_format)) || s.endsWith(getString(R.string.png_format));
            }
        });
        fileList.setAdapter(new ScanFileAdapter(this, fileList, files == null ? new File[0] : files));
        // With one span and horizontal orientation, every file sits in a single row that scrolls
        // sideways.
        fileList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The path resource is joined to the storage root as plain text, so it has to begin with a
        // separator.
        scanFolder = new File(Environment.getExternalStorageDirectory() + getString(R.string.scanned_docs_path));
        setAllPreferences();
        setContentView(R.layout.activity_doc_scanner);
        // The result is ignored; if the folder cannot be made, a later scan shows the folder error
        // instead.
        scanFolder.mkdirs();
        fileCard = findViewById(R.id.fileCard);
        fileList = (RecyclerView) findViewById(R.id.scanList);
        previewContainer = (FrameLayout) findViewById(R.id.scanPreview);
        // Runs only after fileList has been looked up, because showFiles sets its adapter.
        showFiles();
        findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the camera opened in onResume; the callback above restarts the preview when
                // the picture arrives.
                camera.takePicture(null, null, pictureCallback);
            }
        });
        findViewById(R.id.qrButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DocScannerActivity.this, QrActivity.class));
            }
        });
    }

    /**
     * The camera is held only while the screen shows, so the QR scanner can open it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        cameraPreview = new CameraPreview(getBaseContext(), camera);
        // Any preview from an earlier resume is tied to the released camera, so it is removed
        // before the new one is added.
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
    }
}
