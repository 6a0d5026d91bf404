/*
 * Runs a camera screen that tracks faces with the Play Services face detector and draws the chosen
 * sticker over each tracked face. It saves a photo that combines the mirrored camera frame with
 * the overlay. The sticker picker's scroll-stop listener rebuilds the tracker factory and
 * re-registers it on the shared detector, so the next tracked faces use the new sticker and
 * placement numbers. Photos come from pictureCallback, which writes a PNG, restarts the preview
 * and may show an interstitial ad when the online flag is set. The camera source exists only after
 * camera permission is granted, and the lifecycle methods start, stop and release it.
 */
package com.pribeLia.camfie;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import travel.ithaka.android.horizontalpickerlib.PickerLayoutManager;

public class StickersActivity extends AppCompatActivity implements ConnectivityMonitor.ConnectivityListener {

    /**
     * Request code for the camera permission request; onRequestPermissionsResult handles only
     * results carrying this code and passes any others to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code given to the Play Services error dialog when services are not available.
     */
    private static final int RC_HANDLE_GMS = 9001;
    public RecyclerView rv;
    public StickerAdapter adapter;
    public PickerLayoutManager pickerLayoutManager;
    public String stickerId;
    public String[] stickerNames, stickerAssets;
    /**
     * Latest decoded capture; pictureCallback overwrites it on each photo.
     */
    public Bitmap capturedBitmap;
    /**
     * Folder on external storage for saved photos, set in onCreate; PhotoFile creates it again if
     * it is missing.
     */
    File photoDir;
    public String appTheme;
    public String filePrefix;
    public FaceDetector detector;
    /**
     * Toggled by the flash button; when true, each capture is followed by BlinkFlash.
     */
    public Boolean flashOn = false;
    /**
     * Read from preferences; when true the volume keys take a photo as well.
     */
    public Boolean volClick = false;
    public ImageView flash;
    public ImageView switchCam;
    public GraphicFaceTrackerFactory factory;
    InterstitialAd interstitialAd;
    /**
     * Set by checkConnection at startup and by onConnectivityChanged afterwards; it gates ad
     * loading and showing.
     */
    Boolean online = false;
    /**
     * Stays null until camera permission is granted and createCameraSource runs, and is set back
     * to null if the preview fails to start.
     */
    private CameraSource mCameraSource = null;
    private CameraSurfacePreview mPreview;
    private CameraOverlay cameraOverlay;
    private ImageButton cap;
    /**
     * Runs after takePicture has finished and turns the JPEG bytes into a saved PNG of the photo
     * with the stickers drawn on it.
     */
    CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data) {
            capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The frame is flipped left to right so that it lines up with the overlay before the
            // two are merged.
            Bitmap mirrored = mirrorBitmap(capturedBitmap);
            // Example: a 1280x720 frame on a 1080x1920 overlay is stretched to 1080x1920, and then
            // the overlay is drawn on top of it.
            Bitmap bm = screenShot(cameraOverlay, mirrored);
            File photoFile = PhotoFile();
            // Without a folder there is no file, and PhotoFile has said so.
            if (photoFile != null) try {
                FileOutputStream fos = new FileOutputStream(photoFile);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 has no effect on the saved image.
                bm.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byte[] byteArray = stream.toByteArray();
                fos.write(byteArray);
                fos.close();
            } catch (FileNotFoundException e) {
                // Opening the stream fails when the file cannot be created or written, so the
                // folder message is shown.
                Toast.makeText(getBaseContext(), getString(R.string.folder_error), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // The preview is stopped and started again with the same source so that the live view
            // continues after the capture.
            mPreview.stop();
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Frees the overlay's drawing cache, so the next screenShot builds a new cache from
            // the stickers shown at that moment.
            cameraOverlay.destroyDrawingCache();
            if (online)
                showAds();
        }
    };

    /**
     * Steps through the characters of the flash_str resource, taking 200 ms per character: a '0'
     * turns the torch on and any other character turns it off. It blocks the calling thread for
     * the whole sequence and releases the camera when done.
     */
    private void BlinkFlash() {
        Camera cam = Camera.open();
        String flash = getString(R.string.flash_str);
        for (int i = 0; i < flash.length(); i++) {
            if (flash.charAt(i) == '0') {
                Camera.Parameters p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
            } else {
                Camera.Parameters p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(p);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        cam.release();
    }

    /**
     * Builds a new file in photoDir named prefix + timestamp + PNG suffix, creating the folder
     * first if needed. It returns null only when the folder cannot be made, and shows the folder
     * message in that case. If createNewFile fails, the File object is still returned.
     */
    private File PhotoFile() {
        File photoFile = null;
        // The result of this first attempt is ignored; the exists check below decides whether a
        // second attempt is made.
        photoDir.mkdirs();
        boolean success = true;
        if (!photoDir.exists()) {
            success = photoDir.mkdirs();
        }
        if (success) {
            // The timestamp pattern comes from a string resource, so two photos taken within the
            // same time unit of that pattern get the same name.
            String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
            photoFile = new File(photoDir.getPath() + File.separator
                    + filePrefix + timeStamp + getString(R.string.png_format));
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(this, getString(R.string.folder_error), Toast.LENGTH_LONG).show();
        return photoFile;
    }

    /**
     * Sets online from the active network; when there is no active network the flag keeps its
     * previous value, which is false at startup.
     */
    private void checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            if (cm.getActiveNetworkInfo().isConnected())
                online = true;
            else
                online = false;
        }
    }

    /**
     * Builds the face detector and the camera source and hooks the sticker picker to the detector.
     * pickerLayoutManager must already exist because a listener is registered on it here.
     */
    private void createCameraSource() {
        Context context = getApplicationContext();
        // Classification, landmarks and tracking are all turned on; tracking keeps face ids stable
        // across frames, so the MultiProcessor keeps one tracker per face.
        detector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setTrackingEnabled(true)
                .build();

        // Default sticker at startup; its placement numbers match picker positions 1, 2, 5, 6, 8
        // and 10.
        factory =
                new GraphicFaceTrackerFactory(getString(R.string.banny_mask), 2, 2, 2.5f, 6, true, false, false, false);

        detector.setProcessor(
                new MultiProcessor.Builder<>(factory)
                        .build());
        // Runs each time the picker settles on an item. It restarts the preview, reads the sticker
        // id and position from the item's views, picks placement numbers for that position and
        // installs a new processor on the detector.
        pickerLayoutManager.setOnScrollStopListener(new PickerLayoutManager.onScrollStopListener() {
            @Override
            public void selectedView(View view) {
                mPreview.stop();
                try {
                    mPreview.start(mCameraSource);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Assumes the item layout is a RelativeLayout whose third child holds the sticker
                // id and whose fourth child holds the position as decimal text; parseInt throws on
                // anything else.
                RelativeLayout relativeLayout = (RelativeLayout) view;
                TextView tv = (TextView) relativeLayout.getChildAt(2);
                stickerId = tv.getText().toString();
                TextView tv2 = (TextView) relativeLayout.getChildAt(3);
                int pos = Integer.parseInt(tv2.getText().toString());
                // Arguments are stickerId, x, y, xOffset, yOffset, bothDiv, xMulti, yMulti,
                // bothMulti. Positions with no case keep the previous factory, which is then
                // installed again unchanged.
                switch (pos) {
                    case 0:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 14, 2, 2, true, false, false, false);
                        break;
                    case 1:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 6, true, false, false, false);
                        break;
                    case 2:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 6, true, false, false, false);
                        break;
                    case 3:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 11, 2, 6, true, false, false, false);
                        break;
                    case 4:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 11, 2, 6, true, false, false, false);
                        break;
                    case 5:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 6, true, false, false, false);
                        break;
                    case 6:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 6, true, false, false, false);
                        break;
                    case 7:
                        // This group uses bothMulti instead of bothDiv, with small offsets such as
                        // 0.8 and 0.6 in place of values such as 2.5 and 6.
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 0.8f, 0.6f, false, false, false, true);
                        break;
                    case 8:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 6, true, false, false, false);
                        break;
                    case 9:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 3.5f, 0.7f, 0.7f, false, false, false, true);
                        break;
                    case 10:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 6, true, false, false, false);
                        break;
                    case 11:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 0.5f, 0.5f, false, false, false, true);
                        break;
                    case 12:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 11, 2, 2, true, false, false, false);
                        break;
                    case 13:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2.5f, 12, 1.6f, 2.3f, true, false, false, false);
                        break;
                    case 14:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 2.5f, 4, true, false, false, false);
                        break;
                    case 15:
                        factory = new GraphicFaceTrackerFactory(stickerId, 1.7f, 2, 0.7f, 0.5f, false, false, false, true);
                        break;
                    case 16:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 2, 0.8f, 0.6f, false, false, false, true);
                        break;
                    case 17:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 8, 2, 4, true, false, false, false);
                        break;
                    case 18:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 8, 2, 2, true, false, false, false);
                        break;
                    case 19:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 14, 2, 2, true, false, false, false);
                        break;
                    case 20:
                        factory = new GraphicFaceTrackerFactory(stickerId, 2, 1.5f, 2.5f, 6, true, false, false, false);
                        break;
                    case 21:
                        factory = new GraphicFaceTrackerFactory(stickerId, 3, 18, 1.2f, 2, true, false, false, false);
                        break;
                }
                // Replacing the processor makes new trackers for detected faces come from the new
                // factory.
                detector.setProcessor(
                        new MultiProcessor.Builder<>(factory)
                                .build());
            }
        });
        // Front camera is the starting side; 40 fps is a request, and the camera may deliver a
        // different rate.
        mCameraSource = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(40.0f)
                .setAutoFocusEnabled(true)
                .build();
        // A detector that is not operational yields no faces, so the preview runs without
        // stickers; a toast reports this.
        if (!detector.isOperational()) {
            Toast.makeText(this, R.string.play_service_error, Toast.LENGTH_LONG).show();
        }
    }

    private void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Asks for the camera permission straight away unless Android says a rationale should be
     * shown; in that case a Snackbar stays up until the user taps OK, and the tap makes the
     * request.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }
        final Activity thisActivity = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(cameraOverlay, getString(R.string.cam_permission),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.ok), listener)
                .show();
    }

    /**
     * Loads the volume-key flag, file prefix and theme from default preferences and applies the
     * matching theme style. A stored theme value that matches none of the four styles leaves the
     * current theme in place.
     */
    private void setAllPreferences() {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        volClick = sharedPref.getBoolean(getString(R.string.vol_click_key), false);
        filePrefix = sharedPref.getString(getString(R.string.file_prefix_key),
                getString(R.string.img_prefix));
        appTheme = sharedPref.getString(getString(R.string.theme_key), getString(R.string.app_theme));
        // setTheme must run before setContentView so that the inflated views use the chosen style;
        // onCreate keeps that order.
        if (appTheme.equals(getString(R.string.app_theme)))
            setTheme(R.style.AppTheme);
        else if (appTheme.equals(getString(R.string.app_theme_second)))
            setTheme(R.style.AppThemeSecond);
        else if (appTheme.equals(getString(R.string.app_theme_bw)))
            setTheme(R.style.AppThemeBw);
        else if (appTheme.equals(getString(R.string.app_theme_red)))
            setTheme(R.style.AppThemeRed);
    }

    /**
     * Shows the interstitial only if it has loaded and the device is online. The close listener
     * loads the next ad, so one ad is ready for the following photo.
     */
    private void showAds() {
        if (interstitialAd.isLoaded() && online)
            interstitialAd.show();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
                super.onAdClosed();
            }
        });
    }

    /**
     * Shows the Play Services error dialog when services are unavailable, then tries to start the
     * preview with the overlay if a camera source exists.
     */
    private void startCameraSource() {
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, cameraOverlay);
            } catch (IOException e) {
                // On failure the source is released and set to null, so the capture button and the
                // volume keys do nothing until createCameraSource runs again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the main screen and closes this one, rather than going back through
        // the task stack.
        startActivity(new Intent(StickersActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        online = isConnected;
    }

    /**
     * Sets the window to fullscreen without a title, loads preferences and theme before inflating
     * the layout, prepares ads, the sticker picker and the camera, and wires up the capture,
     * switch and flash buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Defaults used when preferences hold no values; setAllPreferences replaces them.
        filePrefix = getString(R.string.img_prefix);
        appTheme = getString(R.string.app_theme);
        photoDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.camfie_stickers));
        setAllPreferences();
        setContentView(R.layout.activity_stickers);
        checkConnection();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        // The ads SDK is only initialised and loaded when online at startup; showAds checks
        // isLoaded, so no ad is shown if this was skipped.
        if (online) {
            MobileAds.initialize(this, getString(R.string.app_id));
            loadAds();
        }
        stickerNames = getResources().getStringArray(R.array.stickerNames);
        // stickerId resource array is paired with stickerNames by index inside the adapter.
        stickerAssets = getResources().getStringArray(R.array.stickerId);
        mPreview = (CameraSurfacePreview) findViewById(R.id.preview);
        cameraOverlay = (CameraOverlay) findViewById(R.id.faceOverlay);
        cap = (ImageButton) findViewById(R.id.cap);
        rv = (RecyclerView) findViewById(R.id.rv);
        switchCam = (ImageView) findViewById(R.id.switchCam);
        flash = (ImageView) findViewById(R.id.flash);
        photoDir.mkdirs();
        // Horizontal picker whose items fade and shrink away from the center, while the snap
        // helper stops the scroll on one item so that the scroll-stop listener gets a single view.
        pickerLayoutManager = new PickerLayoutManager(this, PickerLayoutManager.HORIZONTAL, false);
        pickerLayoutManager.setChangeAlpha(true);
        pickerLayoutManager.setScaleDownBy(0.59f);
        pickerLayoutManager.setScaleDownDistance(0.4f);
        adapter = new StickerAdapter(this, stickerAssets, stickerNames, rv);
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(rv);
        rv.setLayoutManager(pickerLayoutManager);
        rv.setAdapter(adapter);

        // With permission already granted the camera is built now; otherwise it is built later in
        // onRequestPermissionsResult.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }
        cap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takePicture returns at once and delivers the photo later through
                // pictureCallback, so the flash sequence starts after the capture has been
                // requested. There is no camera source until the camera may be used.
                if (mCameraSource == null) return;
                // Here mCameraSource is not null, so the check above has ensured there is a camera
                // source.
                mCameraSource.takePicture(null, pictureCallback);
                if (flashOn) {
                    BlinkFlash();
                }
            }
        });
        // Builds a new source on the other camera using the same detector, so the current sticker
        // processor is kept; the previous source object is not released here.
        switchCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreview.stop();
                if (mCameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT)
                    mCameraSource = new CameraSource.Builder(StickersActivity.this, detector)
                            .setFacing(CameraSource.CAMERA_FACING_BACK)
                            .setRequestedFps(40.0f)
                            .setAutoFocusEnabled(true)
                            .build();
                else
                    mCameraSource = new CameraSource.Builder(StickersActivity.this, detector)
                            .setFacing(CameraSource.CAMERA_FACING_FRONT)
                            .setRequestedFps(40.0f)
                            .setAutoFocusEnabled(true)
                            .build();
                try {
                    mPreview.start(mCameraSource);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Only toggles the flag and the icon; the flash itself is used by BlinkFlash after a
        // capture.
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flashOn) {
                    flashOn = true;
                    flash.setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
                } else {
                    flashOn = false;
                    flash.setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    /**
     * Volume keys act as a shutter only when the preference is on and the camera exists. The event
     * is still passed to the superclass, so the default volume handling also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volClick && mCameraSource != null) {
                mCameraSource.takePicture(null, pictureCallback);
                if (flashOn) {
                    BlinkFlash();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the preview while the screen is in the background; onResume starts it again through
     * startCameraSource.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was cancelled, so it is handled like a denial: a
        // dialog is shown whose OK button closes the screen.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.cam_permission), Toast.LENGTH_LONG).show();
            createCameraSource();
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error)
                .setMessage(R.string.cam_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    /**
     * Returns a horizontally flipped copy: preScale(-1, 1) mirrors x, and createBitmap applies the
     * matrix to the whole w by h area, keeping the same size.
     */
    public Bitmap mirrorBitmap(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        Bitmap mirroredBitmap = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        Canvas canvas = new Canvas(mirroredBitmap);
        canvas.drawBitmap(source, matrix, null);
        return mirroredBitmap;
    }

    /**
     * Stretches the camera frame to the view's size without filtering, then draws the view's
     * drawing cache over it. Example: a 720x1280 view gives a 720x1280 ARGB_8888 result whatever
     * the size of the frame.
     */
    public Bitmap screenShot(View view, Bitmap camView) {
        Bitmap scaledFrame = Bitmap.createScaledBitmap(camView, view.getWidth(), view.getHeight(), false);
        Bitmap bm = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        view.setDrawingCacheEnabled(true);
        canvas.drawBitmap(scaledFrame, 0, 0, null);
        canvas.drawBitmap(view.getDrawingCache(), 0, 0, null);
        return bm;
    }

    /**
     * Static holder for the float array last produced by a tracker's outputImage; every tracker
     * writes the same slot, so the most recent write wins.
     */
    public static class BondClass {
        static float[] bond;

        public static float[] getBond() {
            return bond;
        }

        public static void setBond(float[] bond) {
            BondClass.bond = bond;
        }
    }


    /**
     * Tracker for one face: it puts the face's sticker graphic on the overlay while the face is
     * seen and removes it when the face is missing or gone.
     */
    public class GraphicFaceTracker extends Tracker<Face> {
        public int count = 0;
        public FaceOverlayGraphics faceOverlayGraphics;
        public float bond[];
        public CameraOverlay mOverlay;
        private Bitmap original;

        /**
         * Leaves mOverlay and faceOverlayGraphics null, so the tracker callbacks need the other
         * constructor.
         */
        public GraphicFaceTracker(Context context) {
        }

        GraphicFaceTracker(CameraOverlay overlay, String stickerId, float _x, float _y, float _xOffset, float _yOffset,
                           Boolean bothDiv, Boolean xMulti, Boolean yMulti, Boolean bothMulti) {
            mOverlay = overlay;
            faceOverlayGraphics = new FaceOverlayGraphics(overlay, StickersActivity.this, stickerId, _x, _y, _xOffset, _yOffset,
                    bothDiv, xMulti, yMulti, bothMulti);
        }

        @Override
        public void onDone() {
            mOverlay.remove(faceOverlayGraphics);
        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(faceOverlayGraphics);
        }

        @Override
        public void onNewItem(int faceId, Face face) {
            faceOverlayGraphics.addFace(faceId, face);
        }

        /**
         * Adds the graphic on every update, which also puts it back after onMissing removed it,
         * then moves it to the face's new position.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            mOverlay.add(faceOverlayGraphics);
            faceOverlayGraphics.updateFace(face);
            // When count is zero, the graphic's output array is stored in BondClass after each
            // update.
            if (count == 0) {
                bond = faceOverlayGraphics.outputImage();
                BondClass.setBond(bond);
            }
        }

    }

    /**
     * Holds one set of sticker id and placement numbers and gives every newly tracked face its own
     * tracker built from them.
     */
    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        public Bitmap original;
        public float _x, _y, _xOffset, _yOffset;
        public Boolean bothDiv, bothMulti, xMulti, yMulti;
        GraphicFaceTracker tracker;
        String stickerId;

        GraphicFaceTrackerFactory(String stickerId, float x, float y, float xOffset, float yOffset,
                                  Boolean bothDiv, Boolean xMulti, Boolean yMulti, Boolean bothMulti) {
            this._x = x;
            this._y = y;
            this._xOffset = xOffset;
            this._yOffset = yOffset;
            this.bothDiv = bothDiv;
            this.bothMulti = bothMulti;
            this.xMulti = xMulti;
            this.yMulti = yMulti;
            this.stickerId = stickerId;
        }

        /**
         * Called by the MultiProcessor for each new face id; tracker keeps only the most recently
         * created one.
         */
        @Override
        public Tracker<Face> create(Face face) {
            tracker = new GraphicFaceTracker(cameraOverlay, stickerId, _x, _y, _xOffset, _yOffset,
                    bothDiv, xMulti, yMulti, bothMulti);
            return tracker;
        }
    }
}
