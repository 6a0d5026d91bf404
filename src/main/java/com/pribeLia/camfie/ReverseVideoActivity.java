/*
 * Records a clip of up to 20 seconds with the legacy Camera and MediaRecorder, then has FFmpeg
 * write a time-reversed copy into a folder on external storage. onCreate opens the camera,
 * attaches a CameraPreview, and reads preferences. It also loads the FFmpeg binary and, when
 * online, an interstitial ad, and wires touch zoom, camera switching, the torch and the record
 * button. The record button alternates: one press unlocks the camera to the recorder and starts a
 * countdown, and the next press or the 20-second limit stops it, locks the camera and calls
 * reverseVideo. recordedFile is shared by getOutputMediaFile, the record button and reverseVideo,
 * while connected is shared by checkConnection, onConnectivityChanged and the ad code.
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
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReverseVideoActivity extends AppCompatActivity implements ConnectivityMonitor.ConnectivityListener {
    public String appTheme;
    public String timeText;
    public String filePrefix;
    /**
     * Minutes and seconds, each padded to two digits, so 20 seconds left prints as 00:20.
     */
    public String timeFormat = "%02d:%02d";
    public String fileName;
    Camera camera;
    ImageButton recordButton;
    TextView counterText;
    CameraPreview cameraPreview;
    CamcorderProfile camcorderProfile;
    MediaRecorder recorder;
    File recordedFile = null;
    File outputFolder;
    FrameLayout previewContainer;
    ImageView switchCameraButton;
    ImageView flashButton;
    /**
     * Starting count for the display; startTimer resets it to 21 each time a recording starts.
     */
    int secondsLeft = 21;
    Boolean flashOn = false;
    CountDownTimer countDownTimer;
    Boolean recording = false;
    ProgressDialog progressDialog;
    FFmpeg ffmpeg;
    Boolean frontCamera = false;
    Boolean volumeClickEnabled = false;
    /**
     * Which camera is open; the switch button toggles it, and the record button picks the
     * orientation hint and profile from it.
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    InterstitialAd interstitialAd;
    Boolean connected = false;
    /**
     * Distance between the first two fingers at the last zoom step, which is the baseline for the
     * next move.
     */
    float lastFingerSpace;

    /**
     * Reads the active network once. With no active network the field keeps its earlier value,
     * which is false unless it was set since.
     */
    private void checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
        }
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera. A failure, such as the
     * camera being held elsewhere, is caught, so the caller sees null.
     */
    private Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Straight-line distance between pointers 0 and 1, so points (0,0) and (30,40) give
     * sqrt(900+1600) = 50. The event must carry at least two pointers.
     */
    private float getFingerSpace(MotionEvent event) {
        float spaceX = event.getX(0) - event.getX(1);
        float spaceY = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(spaceX * spaceX + spaceY * spaceY);
    }

    /**
     * Builds a timestamped path and creates the empty file, storing it in recordedFile as well as
     * returning it. If the folder still does not exist after the first mkdirs, one more attempt is
     * made before giving up with null. A failure in createNewFile is only logged, and the file is
     * returned anyway.
     */
    private File getOutputMediaFile() {
        outputFolder.mkdirs();
        if (!outputFolder.exists()) {
            if (!outputFolder.mkdirs()) {
                Toast.makeText(this, getString(R.string.folder_error), Toast.LENGTH_LONG).show();
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat(getString(R.string.date_format))
                .format(new Date());
        recordedFile = new File(outputFolder.getPath()
                + File.separator + filePrefix
                + timeStamp + getString(R.string.mp4_foramat));
        try {
            recordedFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recordedFile;
    }

    private void handleFocus(MotionEvent event, Camera.Parameters param) {
        int pointerId = event.getPointerId(0);
        int pointerIndex = event.findPointerIndex(pointerId);
        event.getX(pointerIndex);
        event.getY(pointerIndex);
        param.getSupportedFocusModes();
    }

    /**
     * Moves the zoom by one step per move event, following the fingers. For example, with zoom 5
     * of max 10, fingers spreading from 200 to 210 px give 6 and closing gives 4. The bounds 0 and
     * maxZoom hold, and an equal distance leaves the zoom unchanged. The parameters are written to
     * the camera at once.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters param) {
        int maxZoom = param.getMaxZoom();
        int zoom = param.getZoom();
        float newFingerSpace = getFingerSpace(event);
        if (newFingerSpace > lastFingerSpace) {
            if (zoom < maxZoom) {
                zoom++;
            }
        } else if (newFingerSpace < lastFingerSpace) {
            if (zoom > 0) {
                zoom--;
            }
        }
        // The new distance becomes the baseline, so each move is compared only with the previous
        // one.
        lastFingerSpace = newFingerSpace;
        param.setZoom(zoom);
        camera.setParameters(param);
    }

    /**
     * Each request fetches one interstitial; the close listener in showAds requests the next.
     */
    private void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Reads the file prefix, the camera and volume flags, and the theme, and must run before
     * setContentView for the theme to apply. Any theme name other than the four known here keeps
     * the activity's default theme.
     */
    private void setAllPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        frontCamera = preferences.getBoolean(getString(R.string.front_cam_key), false);
        volumeClickEnabled = preferences.getBoolean(getString(R.string.vol_click_key), false);
        filePrefix = preferences.getString(getString(R.string.file_prefix_key),
                getString(R.string.rev_prefix));

        appTheme = preferences.getString(getString(R.string.theme_key), getString(R.string.app_theme));
        if (appTheme.equals(getString(R.string.app_theme))) {
            setTheme(R.style.AppTheme);
        } else if (appTheme.equals(getString(R.string.app_theme_second))) {
            setTheme(R.style.AppThemeSecond);
        } else if (appTheme.equals(getString(R.string.app_theme_bw))) {
            setTheme(R.style.AppThemeBw);
        } else if (appTheme.equals(getString(R.string.app_theme_red))){
            setTheme(R.style.AppThemeRed);
        }
    }

    /**
     * Shows the ad only if one has finished loading and the device is online. The listener set
     * here loads the next ad once a shown ad is closed.
     */
    private void showAds() {
        if (interstitialAd.isLoaded() && connected) {
            interstitialAd.show();
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
                super.onAdClosed();
            }
        });
    }

    /**
     * Passing true starts a 30-minute timer that ticks each second and counts secondsLeft down on
     * screen. Passing false hides the counter and cancels the timer, so it must follow a true
     * call, which is what creates countDownTimer.
     */
    private void startTimer(Boolean start) {
        if (start) {
            secondsLeft = 21;
            countDownTimer = new CountDownTimer(30 * 60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick lowers the count before printing, so starting from 21 the display
                    // opens at 00:20.
                    secondsLeft--;
                    timeText = String.format(timeFormat, secondsLeft / 60, secondsLeft % 60);
                    counterText.setText(timeText);
                }

                @Override
                public void onFinish() {
                    counterText.setText(R.string.done);
                }
            };
            countDownTimer.start();
        } else if (!start) {
            counterText.setVisibility(View.INVISIBLE);
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always starts MainActivity and finishes this screen, so onPause sees isFinishing
        // and releases the recorder and camera.
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected void onPause() {
        // A screen that is leaving hands the recorder and camera back before the next one opens.
        if (isFinishing()) {
            if (recorder != null) recorder.release();
            if (camera != null) camera.release();
        }
        super.onPause();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Kept current by the connectivity callback; ads are loaded or shown only while this is
        // true.
        connected = isConnected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Recordings and their reversed copies both go in this folder under the external storage
        // root.
        outputFolder = new File(Environment.getExternalStorageDirectory(), getString(R.string.rev_folder));
        filePrefix = getString(R.string.rev_prefix);
        appTheme = getString(R.string.app_theme);
        setAllPreferences();
        setContentView(R.layout.activity_reverse_video);
        // One FFmpeg instance serves every reversal; its binary is loaded further down in this
        // method.
        ffmpeg = FFmpeg.getInstance(getBaseContext());
        outputFolder.mkdirs();
        // One recorder serves every press: stop and reset return it to its initial state, so it is
        // configured again each time.
        recorder = new MediaRecorder();
        counterText = (TextView)findViewById(R.id.counter);
        previewContainer = (FrameLayout)findViewById(R.id.smPreview);
        recordButton = (ImageButton)findViewById(R.id.smStart);
        // The view with id close acts as the camera switch on this screen.
        switchCameraButton = (ImageView)findViewById(R.id.close);
        flashButton = (ImageView)findViewById(R.id.smflash);
        camera = getCameraInstance();
        // Another app may hold the camera; the screen cannot record without it.
        if (camera == null) {
            Toast.makeText(getBaseContext(), R.string.no_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The 720p profile of camera 0; each recording takes that of the camera that records.
        camcorderProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_720P);
        // The preview is bound to the open camera and is rebuilt whenever the camera is switched.
        cameraPreview = new CameraPreview(getBaseContext(), camera);
        previewContainer.addView(cameraPreview);
        // Ads are initialized and loaded only if the device is online at start, but the ad object
        // is always created, so later calls on it have an object to work on.
        checkConnection();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        if (connected)
        {
            MobileAds.initialize(this, getString(R.string.app_id));
            loadAds();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.create_rev));
        outputFolder.mkdirs();
        // Continuous video focus is chosen only when the camera lists it.
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        // Two or more fingers drive zoom: a finger going down records the starting distance, and
        // each move steps the zoom when the camera supports it. A single finger lifting goes to
        // handleFocus. Returning true keeps the rest of the gesture's events coming to this
        // listener.
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Camera.Parameters params = camera.getParameters();
                int action = event.getActionMasked();
                if (event.getPointerCount() > 1) {
                    if (action == MotionEvent.ACTION_POINTER_DOWN) {
                        lastFingerSpace = getFingerSpace(event);
                    } else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()){
                        camera.cancelAutoFocus();
                        handleZoom(event, params);
                    }
                } else {
                    if (action == MotionEvent.ACTION_UP) {
                        handleFocus(event, params);
                    }
                }
                return true;
            }
        });
        // This button switches between front and back cameras. The open camera is released before
        // the other is opened, because a Camera object holds the device until release.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPreview != null) {
                    camera.stopPreview();
                }
                camera.release();
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    StartSmartAnimation.startAnimation(findViewById(R.id.smPreview), AnimationType.FlipInX,
                            1000, 0, false);
                } else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    StartSmartAnimation.startAnimation(findViewById(R.id.smPreview), AnimationType.FlipInY,
                            1000, 0, false);
                }
                camera = Camera.open(cameraFacing);
                cameraPreview = new CameraPreview(getBaseContext(), camera);
                // The old preview, tied to the released camera, is removed before the new one is
                // added.
                previewContainer.removeAllViews();
                previewContainer.addView(cameraPreview);
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A camera without a torch, as most front cameras, refuses the mode.
                List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    Toast.makeText(getBaseContext(), R.string.no_flash, Toast.LENGTH_LONG).show();
                    return;
                }
                Camera.Parameters parameters;
                // flashOn follows only what this button last set.
                if (!flashOn) {
                    Toast.makeText(getBaseContext(), getString(R.string.flash_on), Toast.LENGTH_LONG).show();
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    flashOn = true;
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.flash_off), Toast.LENGTH_LONG).show();
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    flashOn = false;

                }
            }
        });
        try {
            // The binary must be loaded before execute can run a command. These callbacks do
            // nothing, and an unsupported device is only logged.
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
            e.printStackTrace();
        }
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first press configures and starts recording. MediaRecorder needs this order:
                // camera, then sources, profile and output file, then prepare and start.
                if (!recording) {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        // The hint only marks the file for rotation on playback: 90 degrees for
                        // the back camera and 270 for the front.
                        recorder.setOrientationHint(90);
                    } else {
                        recorder.setOrientationHint(270);
                    }
                    // The camera is unlocked so MediaRecorder can drive it, and every path below
                    // that ends or aborts a recording locks it again.
                    camera.unlock();
                    recorder.setCamera(camera);
                    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
                    camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_720P);
                    recorder.setProfile(camcorderProfile);
                    // Recording stops on its own after 20 × 1000 = 20000 ms, and the listener
                    // then stops it here as the button would.
                    recorder.setMaxDuration(20 * 1000);
                    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) {
                                recordButton.performClick();
                            }
                        }
                    });
                    // Without a folder there is no file, and getOutputMediaFile has said so.
                    if (getOutputMediaFile() == null) {
                        recorder.reset();
                        camera.lock();
                        return;
                    }
                    // recordedFile was just set by getOutputMediaFile.
                    recorder.setOutputFile(recordedFile.toString());
                    try {
                        recorder.prepare();
                        recorder.start();
                    } catch (IOException e) {
                        // Nothing records: the recorder is cleared, the camera taken back and
                        // the user told.
                        e.printStackTrace();
                        recorder.reset();
                        camera.lock();
                        Toast.makeText(getBaseContext(), R.string.record_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The counter and button change only once start has succeeded.
                    counterText.setVisibility(View.VISIBLE);
                    startTimer(true);
                    recordButton.setImageResource(R.drawable.pause);
                    StartSmartAnimation.startAnimation(findViewById(R.id.smStart), AnimationType.FlipInX,
                            600, 0, false);
                    recording = true;
                } else if (recording) {
                    try {
                        // stop() throws if nothing valid was recorded, for example after a very
                        // short press. The exception is caught so the UI still resets; the broken
                        // file is deleted and nothing is reversed.
                        recorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        recordedFile.delete();
                        Toast.makeText(getBaseContext(), R.string.record_error, Toast.LENGTH_LONG).show();
                    }
                    camera.lock();
                    recordButton.setImageResource(R.drawable.record);
                    StartSmartAnimation.startAnimation(findViewById(R.id.smStart), AnimationType.FlipInX,
                            600, 0, false);
                    recording = false;
                    startTimer(false);
                    // A failed stop has deleted the file, so only a finished clip is reversed.
                    if (recordedFile.exists()) reverseVideo();
                }
            }
        });
    }

    /**
     * Writes a reversed copy of recordedFile under a new timestamped name in the same folder. The
     * command applies FFmpeg's reverse video filter and gives no audio filter. The run is
     * asynchronous: the handler shows progress, dismisses the dialog on success or failure, and
     * deletes the source clip when it finishes.
     */
    public void reverseVideo() {
        String timeStamp = new SimpleDateFormat(getString(R.string.date_format))
                .format(new Date());
        fileName = outputFolder.getPath() + File.separator
                + filePrefix + timeStamp + getString(R.string.mp4_foramat);
        String[] command = new String[]{"-i", recordedFile.getAbsolutePath(),
                "-vf", "reverse", fileName};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Toast.makeText(ReverseVideoActivity.this, s, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }

                @Override
                public void onProgress(String s) {
                    // Each output line from FFmpeg replaces the dialog message. show is called
                    // again each time, and an ad is offered while online.
                    progressDialog.setMessage(s);
                    progressDialog.show();
                    if (connected) {
                        showAds();
                    }
                }

                @Override
                public void onSuccess(String s) {
                    progressDialog.dismiss();
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // The source clip is deleted after either outcome. File.delete removes a
                    // folder only if it is empty, so the folder stays while the reversed file is
                    // in it.
                    recordedFile.delete();
                    outputFolder.delete();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }
}
