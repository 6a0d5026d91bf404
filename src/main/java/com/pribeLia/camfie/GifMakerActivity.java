/*
 * Records camera video or takes a picked video and turns it into a GIF with the FFmpeg library,
 * choosing the mode from the intent's action extra in onCreate. In record mode the preview, pinch
 * zoom, camera switch and torch all work on one shared Camera. The record button moves that camera
 * between the preview and a MediaRecorder: the first press unlocks it and starts writing an MP4
 * into the output folder, and the second press stops, locks it back and passes the file to
 * GifMaker. In pick mode a content picker returns a video, which is copied to a temporary file and
 * handed to GifMakerFromFile; the resulting GIF is shown for sharing, keeping or deleting. Both
 * converters scale to 300 pixels wide, show a progress dialog while FFmpeg runs and, on success,
 * may show an interstitial ad when online.
 */
package com.pribeLia.camfie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.podcopic.animationlib.library.AnimationType;
import com.podcopic.animationlib.library.StartSmartAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GifMakerActivity extends AppCompatActivity implements ConnectivityMonitor.ConnectivityListener {
    /**
     * The one open camera, used by preview, zoom, torch and recorder; the activity holds its lock
     * except while recording, when the recorder owns it.
     */
    Camera camera;
    CameraPreview cameraPreview;
    ImageView switchCamButton, flashButton;
    ImageButton recordButton;
    FrameLayout previewContainer;
    GifImageView gifImageView;
    TextView counterText;
    /**
     * videoFile is the current recording, tempVideoFile the copy of a picked video and gifFile the
     * last GIF started; recordings and GIFs are written into outputFolder.
     */
    File videoFile = null, tempVideoFile, gifFile, outputFolder;
    String tempVideoPath;
    InterstitialAd interstitialAd;
    /**
     * connected gates ad setup and display; recording decides whether the record button starts or
     * stops.
     */
    Boolean flashOn = false, recording = false, connected = false, frontCamera = false;
    public String appTheme, filePrefix;
    /**
     * cameraId toggles between 0 and 1 on the switch button and picks both the orientation hint
     * and the recording profile; elapsedSeconds counts timer ticks.
     */
    int cameraId = 0, elapsedSeconds = 0, screenWidth, halfScreenHeight;
    /**
     * Built when the field is initialised, for camera id 0 at 1080p. Each recording takes the
     * profile of the camera that records, at 1080p where it has it.
     */
    CamcorderProfile camcorderProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_1080P);
    MediaRecorder recorder;
    /**
     * Spread in pixels between two fingers at the last pinch event; handleZoom compares each new
     * spread with it.
     */
    float lastFingerSpace;
    FFmpeg ffmpeg;
    CountDownTimer timer;
    /**
     * Minutes and seconds, each zero-padded to two digits, so 75 seconds shows as 01:15.
     */
    String timeFormat = "%02d:%02d", timerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        outputFolder = new File(Environment.getExternalStorageDirectory(), getString(R.string.gif_folder));
        filePrefix = getString(R.string.video_prefix);
        appTheme = getString(R.string.app_theme);
        // Must run before setContentView, because setTheme only affects views inflated afterwards;
        // the preferences also replace the prefix and theme just read from resources.
        setAllPreferences();
        setContentView(R.layout.activity_gif_maker);
        outputFolder.mkdirs();
        // Leaves connected false when there is no active network, so no ads are set up below.
        checkConnection();
        // The ad unit id is set even when offline, so showAds can still ask isLoaded on the same
        // object.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        if (connected) {
            MobileAds.initialize(this, getString(R.string.app_id));
            loadAds();
        }

        ffmpeg = FFmpeg.getInstance(getBaseContext());
        getDisplaySize(this);

        // A missing action extra counts as 1, so the recording screen is the default. Any other
        // value reaches the picker branch only when it is 2; for example, 3 sets up neither
        // screen.
        if (getIntent().getIntExtra(getString(R.string.action), 1) == 1) {

            recorder = new MediaRecorder();
            counterText = (TextView) findViewById(R.id.counter);
            previewContainer = (FrameLayout) findViewById(R.id.smPreview);
            recordButton = (ImageButton) findViewById(R.id.smStart);
            switchCamButton = (ImageView) findViewById(R.id.swtich_cam_gif);
            flashButton = (ImageView) findViewById(R.id.smflash);

            // Camera.open() without an id opens the first back-facing camera, which matches the
            // starting cameraId of 0.
            camera = getCameraInstance();
            // Another app may hold the camera; the screen cannot record without it.
            if (camera == null) {
                Toast.makeText(getBaseContext(), R.string.no_camera, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            cameraPreview = new CameraPreview(getBaseContext(), camera);
            previewContainer.addView(cameraPreview);

            Camera.Parameters parameters = camera.getParameters();
            // Continuous video focus keeps adjusting while recording; it is applied only when the
            // camera lists it.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(parameters);

            previewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Camera.Parameters params = camera.getParameters();
                    int action = event.getActionMasked();
                    // With two or more fingers down, the extra finger touching down sets the
                    // starting spread, and each move then steps the zoom. Zoom is skipped when the
                    // camera reports none. A single finger lifting goes to handleFocus.
                    if (event.getPointerCount() > 1) {
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            lastFingerSpace = getFingerSpace(event);
                        } else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
                            // Any focus run in progress is stopped before the zoom changes.
                            camera.cancelAutoFocus();
                            handleZoom(event, params);
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        handleFocus(event, params);
                    }
                    // Returning true consumes every event, so the later move and up events of the
                    // gesture keep arriving.
                    return true;
                }
            });

            switchCamButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (cameraPreview != null) {
                        camera.stopPreview();
                    }

                    // The old camera is released before the other one is opened by id, since a
                    // camera can be held by only one client at a time.
                    camera.release();

                    // For example, id 0 becomes 1 with a flip on X, and id 1 becomes 0 with a flip
                    // on Y.
                    if (cameraId == 0) {
                        cameraId = 1;
                        StartSmartAnimation.startAnimation(findViewById(R.id.smPreview), AnimationType.FlipInX, 1000, 0, false);
                    } else if (cameraId == 1) {
                        cameraId = 0;
                        StartSmartAnimation.startAnimation(findViewById(R.id.smPreview), AnimationType.FlipInY, 1000, 0, false);
                    }

                    camera = Camera.open(cameraId);
                    // The preview surface is bound to one camera, so a new one is built and
                    // replaces the old view.
                    cameraPreview = new CameraPreview(getBaseContext(), camera);
                    previewContainer.removeAllViews();
                    previewContainer.addView(cameraPreview);

                }
            });

            flashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Torch mode keeps the light on continuously, which video needs; a one-shot
                    // flash would not help here.
                    // A camera without a torch, as most front cameras, refuses the mode.
                    List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                    if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        Toast.makeText(getBaseContext(), R.string.no_flash, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // flashOn mirrors the torch state, so each press toggles between torch and
                    // off.
                    if (flashOn == false) {
                        Toast.makeText(getBaseContext(), R.string.flash_on, Toast.LENGTH_LONG).show();
                        Camera.Parameters param = camera.getParameters();
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(param);
                        flashOn = true;
                    } else {
                        Toast.makeText(getBaseContext(), R.string.flash_off, Toast.LENGTH_LONG).show();
                        Camera.Parameters param = camera.getParameters();
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(param);
                        flashOn = false;
                    }
                }
            });

            try {
                // The FFmpeg binary has to be loaded before GifMaker calls execute; the four
                // callbacks take no action, and an unsupported device is only logged.
                ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                e.printStackTrace();
            }

            recordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (recording == false) {
                        // The hint is stored in the file for playback rotation: 90 degrees for
                        // camera 0 and 270 for any other id.
                        if (cameraId == 0) recorder.setOrientationHint(90);
                        else recorder.setOrientationHint(270);
                        // MediaRecorder can use the camera only after this activity unlocks it; it
                        // is locked again on each failure path and after stopping.
                        camera.unlock();
                        recorder.setCamera(camera);
                        // The sources are set before setProfile, because the profile sets the
                        // output format, codecs, size and bit rates, and MediaRecorder accepts
                        // those only after the sources.
                        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                        recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
                        // For example, a camera id with a 1080p profile records at 1080p;
                        // otherwise it falls back to its highest-quality profile.
                        camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.hasProfile(cameraId,
                                CamcorderProfile.QUALITY_1080P) ? CamcorderProfile.QUALITY_1080P : CamcorderProfile.QUALITY_HIGH);
                        recorder.setProfile(camcorderProfile);
                        // 1800000 ms is 30 minutes, the same span as the on-screen timer.
                        recorder.setMaxDuration(1800000);
                        // This also stores the file in videoFile, which GifMaker converts and then
                        // deletes. Without a folder there is no file, and getOutputMediaFile has
                        // said so.
                        if (getOutputMediaFile() == null) {
                            recorder.reset();
                            camera.lock();
                            return;
                        }
                        // The path is the one that getOutputMediaFile has just stored in
                        // videoFile.
                        recorder.setOutputFile(videoFile.toString());


                        try {
                            // prepare must come before start, and the timer begins only once
                            // recording has actually started.
                            recorder.prepare();
                            recorder.start();
                            startTimer(true);
                        } catch (IOException e) {
                            // Nothing records: the recorder is cleared, the camera taken back and
                            // the user told.
                            e.printStackTrace();
                            recorder.reset();
                            camera.lock();
                            Toast.makeText(getBaseContext(), R.string.record_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The counter, pause image and recording flag change only after a
                        // successful start, so a failed start leaves the button in record mode.
                        counterText.setVisibility(View.VISIBLE);
                        recordButton.setImageResource(R.drawable.pause);
                        StartSmartAnimation.startAnimation(findViewById(R.id.smStart), AnimationType.FlipInX, 600, 0, false);
                        recording = true;

                    } else if (recording == true) {
                        try {
                            // stop() throws a RuntimeException when no valid data was recorded.
                            // The broken file is then deleted and nothing is converted.
                            recorder.stop();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            videoFile.delete();
                            Toast.makeText(getBaseContext(), R.string.fail_gif, Toast.LENGTH_LONG).show();
                        }
                        // Locking the camera back gives the activity the camera again for preview,
                        // torch and zoom; startTimer(false) hides the counter and cancels the
                        // timer.
                        camera.lock();
                        startTimer(false);

                        recordButton.setImageResource(R.drawable.record);
                        StartSmartAnimation.startAnimation(findViewById(R.id.smStart), AnimationType.FlipInX, 600, 0, false);
                        recording = false;
                        // Only a file that survived stop() is converted; after a failed stop it
                        // was deleted, so nothing runs.
                        if (videoFile.exists()) GifMaker();
                    }
                }
            });
        } else if (getIntent().getIntExtra(getString(R.string.action), 2) == 2) {
            // Replaces the recording layout with the result screen; no camera or recorder is
            // opened in this mode.
            setContentView(R.layout.gif_file_select_layout);
            Button gifDoneButton = (Button) findViewById(R.id.gifDone);
            Button gifCancelButton = (Button) findViewById(R.id.gifCancel);
            ImageView gifShareButton = (ImageView) findViewById(R.id.gifShare);
            gifImageView = (GifImageView) findViewById(R.id.gifImg);

            try {
                // Loaded here as well, because this branch converts through GifMakerFromFile.
                ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                e.printStackTrace();
            }

            // The picker opens at once, filtered by the video type resource, and its result comes
            // back through onActivityResult.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(getString(R.string.video_type));
            startActivityForResult(intent, 1);


            // Done keeps the GIF in the output folder and returns to the main screen.
            gifDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GifMakerActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            });

            gifCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // gifFile is still null when no conversion has started, and then cancel
                    // deletes nothing.
                    if (gifFile != null) gifFile.delete();
                    Intent intent = new Intent(GifMakerActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            });

            gifShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before a video is picked there is no GIF to share.
                    if (gifFile == null) return;
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType(getString(R.string.image_type));
                    // A file Uri to the GIF in outputFolder, sent with a read grant to the app the
                    // user chooses.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, getString(R.string.share) + gifFile.getName()));
                }

            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed pick is handled; a cancelled picker leaves the screen empty. The
        // content Uri is copied to a real file because the FFmpeg command takes a filesystem path.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();

            // The copy always goes to the same name at the storage root, so each new pick
            // overwrites the previous copy.
            tempVideoFile = new File(Environment.getExternalStorageDirectory() +
                    File.separator + getString(R.string.temp_video));
            copyFile(uri, tempVideoFile);
            tempVideoPath = tempVideoFile.getAbsolutePath();
            GifMakerFromFile(tempVideoPath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the whole stream into memory, then writes it out in one call. If the Uri cannot be
     * opened, nothing is written. If reading fails partway, bytes is still empty and an empty file
     * is written.
     */
    private void copyFile(Uri uri, File newFile) {
        InputStream input = null;
        byte[] bytes = new byte[0];

        try {
            input = getApplicationContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {

            // available() may give only what is ready now, so the stream is read to its end.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // For example, a 20000-byte video is read as 8192, 8192 and 3616 bytes, and then -1
            // ends the loop.
            for (int count; (count = input.read(chunk)) != -1; ) buffer.write(chunk, 0, count);
            bytes = buffer.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream fos = null;

        try {

            // FileOutputStream creates the file, or truncates one that already exists.
            fos = new FileOutputStream(newFile);

            fos.write(bytes);

            newFile.createNewFile();
            fos.close();

            input.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leads to a new main screen, and this one finishes instead of returning to
        // whatever lies below it.
        Intent intent = new Intent(GifMakerActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        // A screen that is leaving hands the recorder and camera back before the next one opens.
        if (isFinishing()) {
            // A pause that does not finish keeps both held. In pick mode both fields are null,
            // which is why each is checked.
            if (recorder != null) recorder.release();
            if (camera != null) camera.release();
        }
        super.onPause();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Keeps connected current for showAds and the converters' success callbacks.
        connected = isConnected;
    }

    //Get camera object
    private Camera getCameraInstance() {
        // Returns null instead of throwing when the camera is in use or absent; onCreate then
        // closes the screen.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c;
    }

    //get all preferences
    private void setAllPreferences() {
        // The theme value picks one of four styles; a value that matches none applies no setTheme,
        // so the activity keeps its own theme.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        frontCamera = myPrefs.getBoolean(getString(R.string.front_cam_key), false);
        filePrefix = myPrefs.getString(getString(R.string.file_prefix_key), getString(R.string.img_prefix));
        appTheme = myPrefs.getString(getString(R.string.theme_key), getString(R.string.app_theme));

        if (appTheme.equals(getString(R.string.app_theme)))
            setTheme(R.style.AppTheme);

        else if (appTheme.equals(getString(R.string.app_theme_second)))
            setTheme(R.style.AppThemeSecond);

        else if (appTheme.equals(getString(R.string.app_theme_bw)))
            setTheme(R.style.AppThemeBw);

        else if (appTheme.equals(getString(R.string.app_theme_red)))
            setTheme(R.style.AppThemeRed);
    }

    //get screen size in pixels
    private void getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        // For example, a 1080x1920 screen gives screenWidth 1080 and halfScreenHeight 960.
        screenWidth = displayMetrics.widthPixels;
        halfScreenHeight = displayMetrics.heightPixels / 2;
    }

    //Create a File for saving video
    private File getOutputMediaFile() {

        // The first mkdirs covers the usual case; if the folder still does not exist, it is tried
        // once more before giving up with a toast and null.
        outputFolder.mkdirs();

        if (!outputFolder.exists()) {
            // Create the outputFolder directory if it doesn't exist
            if (!outputFolder.mkdirs()) {
                Toast.makeText(this, getString(R.string.folder_error), Toast.LENGTH_LONG).show();
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
        // The name joins filePrefix, a timestamp in the date_format resource pattern and the mp4
        // extension resource.
        videoFile = new File(outputFolder.getPath() + File.separator + filePrefix + timeStamp + getString(R.string.mp4_foramat));

        try {
            // The file is created empty; a create failure is only logged, and the File is still
            // returned for the recorder.
            videoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoFile;
    }

    private void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; showAds later checks isLoaded rather than waiting for it.
        interstitialAd.loadAd(adRequest);
    }

    private void showAds() {
        // Shows only an ad that has already loaded, and only when online; the listener loads the
        // next ad once this one is closed, so a later GIF can show one.
        if (interstitialAd.isLoaded() && connected == true) interstitialAd.show();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
                super.onAdClosed();
            }
        });
    }

    //checkConnectivity
    private void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, connected keeps its previous value, which is false before any
        // change.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            if (connectivityManager.getActiveNetworkInfo().isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
        }
    }

    //Calculate two fingers distance on screen
    private float getFingerSpace(MotionEvent motionEvent) {
        // Straight-line distance between the first two pointers; for example, dx 30 and dy 40 give
        // 50.
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    //Zoom on a pinch gesture
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        // Each move event changes the zoom by one step toward the change in spread, kept within 0
        // to maxZoom. For example, a spread going from 200 to 230 with zoom 5 of 10 gives 6; an
        // equal spread keeps it.
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpace(event);
        if (newDist > lastFingerSpace) {
            if (zoom < maxZoom)
                zoom++;
        } else if (newDist < lastFingerSpace) {
            if (zoom > 0)
                zoom--;
        }
        // The stored spread follows each event, so the next step compares against this event
        // rather than the first touch.
        lastFingerSpace = newDist;
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    //Single tap on the preview; reads the touch position but applies no focus
    private void handleFocus(MotionEvent event, Camera.Parameters params) {
        int pointerId = event.getPointerId(0);
        int pointerIndex = event.findPointerIndex(pointerId);
        event.getX(pointerIndex);
        event.getY(pointerIndex);

        params.getSupportedFocusModes();
    }

    //Timer functionality for video recording
    private void startTimer(Boolean start) {
        if (start == true) {
            // Each start counts from zero; every onTick adds one to elapsedSeconds and redraws the
            // counter.
            elapsedSeconds = 0;
            // 1800000 ms with a tick every 1000 ms matches the recorder's 30-minute cap; onFinish
            // replaces the count with the done text.
            timer = new CountDownTimer(1800000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    elapsedSeconds++;
                    timerText = String.format(timeFormat, elapsedSeconds / 60, elapsedSeconds % 60);
                    counterText.setText(timerText);

                }

                @Override
                public void onFinish() {
                    counterText.setText(R.string.done);
                }

            };
            timer.start();
        } else if (start == false) {
            counterText.setVisibility(View.INVISIBLE);
            timer.cancel();
        }
    }

    public void GifMaker() {

        String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
        // The GIF name is built like the video's, but with the gif extension; it is created empty,
        // and the conversion runs only if the file then exists.
        gifFile = new File(outputFolder.getPath() + File.separator + filePrefix + timeStamp + getString(R.string.gif_format));

        try {
            gifFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (gifFile.exists()) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(getString(R.string.create_gif));
            // -y lets FFmpeg overwrite the empty file just created, and scale=300:-1 makes the GIF
            // 300 pixels wide with the height kept in proportion; for example, 600x400 becomes
            // 300x200.
            String[] command = {"-y", "-i", videoFile.getAbsolutePath(), "-vf", "scale=300:-1", "-gifflags", "+transdiff", gifFile.getAbsolutePath()};

            try {
                // execute runs in the background, and the callbacks come later; a call made while
                // another command is running throws, and that is only logged.
                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        progressDialog.setMessage(getString(R.string.wait));
                        progressDialog.show();
                        Toast.makeText(getBaseContext(), R.string.start_gif, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onProgress(String message) {

                    }

                    @Override
                    public void onFailure(String message) {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.fail_gif, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String message) {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.success_gif, Toast.LENGTH_LONG).show();
                        if (connected) showAds();
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs after either success or failure, so the recorded video is
                        // always deleted and only the GIF remains.
                        videoFile.delete();
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }
        }
    }

    private void GifMakerFromFile(String videoFilePath) {

        String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
        // Named and created in the same way as in GifMaker; the difference is in the callbacks
        // below.
        gifFile = new File(outputFolder.getPath() + File.separator + filePrefix + timeStamp + getString(R.string.gif_format));

        try {
            gifFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (gifFile.exists()) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(getString(R.string.create_gif));
            String[] command = {"-y", "-i", videoFilePath, "-vf", "scale=300:-1", "-gifflags", "+transdiff", gifFile.getAbsolutePath()};

            try {
                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        progressDialog.setMessage(getString(R.string.wait));
                        progressDialog.show();
                        Toast.makeText(getBaseContext(), R.string.start_gif, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onProgress(String message) {

                    }

                    @Override
                    public void onFailure(String message) {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.fail_gif, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String message) {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.success_gif, Toast.LENGTH_LONG).show();
                        // The temporary copy is deleted only on success; after a failure it stays
                        // at its fixed path until the next pick overwrites it.
                        tempVideoFile.delete();
                        if (connected) showAds();
                    }

                    @Override
                    public void onFinish() {
                        // The GIF is shown after either outcome, so the view displays whatever the
                        // file holds.
                        gifImageView.setImageURI(Uri.fromFile(gifFile));
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }
        }
    }
}
