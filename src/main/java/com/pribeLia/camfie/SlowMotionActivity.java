/*
 * Records video from a camera into a timestamped mp4 file. It then runs ffmpeg on that file to
 * write a copy at one third speed, and deletes the mp4 once the copy exists. onCreate reads
 * preferences, opens the camera, builds the preview, wires touch zoom, camera switch, torch and
 * the record button, and loads the ffmpeg binary. The record button alternates between starting
 * the MediaRecorder with a new file from getOutputMediaFile and stopping it. The stop path hands
 * that file to slowMotion through the shared outputFile field. An interstitial ad is loaded and
 * shown after a successful conversion only while the connected flag is set, which checkConnection
 * and onConnectivityChanged write.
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

public class SlowMotionActivity extends AppCompatActivity implements ConnectivityMonitor.ConnectivityListener{

    CameraPreview cameraPreview;
    /**
     * outputFile is the mp4 of the current or last recording: getOutputMediaFile sets it, and the
     * record button, slowMotion and its success handler all read it.
     */
    File outputFile = null,outputFolder;
    CamcorderProfile camcorderProfile;
    MediaRecorder recorder;
    Camera camera;
    /**
     * Spread in pixels between the first two touch points at the last zoom step, the baseline that
     * handleZoom compares each new spread against.
     */
    float lastFingerSpace;
    FFmpeg ffmpeg;
    ProgressDialog progressDialog;
    /**
     * recording tells the record button whether to start or stop, and flashOn holds the torch
     * state the flash button last set.
     */
    Boolean flashOn = false, recording = false, frontCamera= false, volumeClickEnabled = false ;
    /**
     * Holds 0 or 1: the switch button toggles it, and it picks the camera to open as well as the
     * orientation hint and profile of each recording.
     */
    int cameraId = 0;
    ImageButton startButton;
    FrameLayout previewContainer;
    public String filePrefix,appTheme,timeText;
    TextView counterView;
    int elapsedSeconds = 0;
    public String timeFormat = "%02d:%02d";
    InterstitialAd interstitialAd;
    /**
     * Starts false, so no ad is loaded or shown until checkConnection finds an active connection
     * or onConnectivityChanged reports one.
     */
    Boolean connected = false;
    ImageView flashButton, switchCameraButton;
    // kept across calls so that a running recording timer can be cancelled
    CountDownTimer[] timer = {null};


    /**
     * When there is no active network at all, connected keeps whatever value it already had, which
     * is false unless set earlier.
     */
    private void checkConnection() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.isConnected()) {
                connected = true;
            } else
                connected = false;
        }
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera; any failure is printed
     * and turned into null, which onCreate checks before going on.
     */
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Euclidean distance between pointers 0 and 1, so touches at (0,0) and (30,40) give 50; the
     * caller must make sure two pointers are down, as the touch listener does.
     */
    private float getFingerSpace(MotionEvent event){
        float x = event.getX(0) - event.getX(1);
        float y = event.getY( 0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private File getOutputMediaFile(){

        // mkdirs returns false when the folder already exists, so success is judged by exists()
        // and one more attempt rather than by this first result.
        outputFolder.mkdirs();
        if (!outputFolder.exists()) {
            if (!outputFolder.mkdirs()) {
                Toast.makeText(SlowMotionActivity.this,getString(R.string.folder_error), Toast.LENGTH_LONG).show();
                return null;
            }
        }
        // The name is the video prefix, a timestamp in the resource date format and the mp4
        // suffix; it is stored in outputFile, which the record button passes to the recorder.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format));
        Date date = new Date();
        String timeStamp = dateFormat.format(date);
        outputFile = new File(outputFolder.getPath() + File.separator
                + getString(R.string.video_prefix)+ timeStamp + getString(R.string.mp4_foramat));

        // A failure to create the file is only printed, and the path is returned anyway.
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    private void handleFocus(MotionEvent event, Camera.Parameters params){
        int pointerId = event.getPointerId(0);
        int pointerIndex = event.findPointerIndex(pointerId);
        float x = event.getX( pointerIndex);
        float y = event.getY( pointerIndex);
        List<String> supportedFocusModes = params.getSupportedFocusModes();
    }

    /**
     * Moves zoom by one step per move event in the direction the fingers travel, kept within 0 to
     * maxZoom: at zoom 5 with the spread growing from 200 to 210 px it becomes 6, and an equal
     * spread leaves it at 5.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpace(event);
        if (newDist > lastFingerSpace){ //zoom in
            if (zoom < maxZoom)
                zoom++;
        } else if (newDist < lastFingerSpace){ //zoom out
            if (zoom > 0)
                zoom--;
        }
        // The baseline is updated on every event, so each step compares against the previous move
        // rather than the first touch.
        lastFingerSpace = newDist;
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    private void loadAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Must run before setContentView, because setTheme only affects views inflated after it; a
     * stored theme that matches none of the four names leaves the default theme in place.
     */
    private void setAllPreferences() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        frontCamera = sharedPreferences.getBoolean(getString(R.string.front_cam_key),false);

        volumeClickEnabled = sharedPreferences.getBoolean(getString(R.string.vol_click_key),false);

        filePrefix = sharedPreferences.getString(getString(R.string.file_prefix_key),getString(R.string.slowmotion_prefix));

        appTheme = sharedPreferences.getString(getString(R.string.theme_key),getString(R.string.app_theme));
        if (appTheme.equals((getString(R.string.app_theme))))
            setTheme(R.style.AppTheme);
        else if (appTheme.equals(getString(R.string.app_theme_second)))
            setTheme(R.style.AppThemeSecond);
        else if (appTheme.equals(getString(R.string.app_theme_bw)))
            setTheme(R.style.AppThemeBw);
        else if (appTheme.equals(getString(R.string.app_theme_red)))
            setTheme(R.style.AppThemeRed);

    }

    /**
     * Writes the slowed copy into the same folder with the file prefix (the slow-motion one unless
     * set) and an mkv suffix. Its input is the last file from getOutputMediaFile.
     */
    public void slowMotion() {

        // A new timestamp is taken here rather than reusing the one in the mp4 name, so the two
        // file names are built independently.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format));
        Date date = new Date();
        String timeStamp = dateFormat.format(date);
        File slowMotionOutputFile = new File(outputFolder.getPath() + File.separator
                + filePrefix+timeStamp +getString(R.string.mkv_format));
        try {
            slowMotionOutputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the output file could not be created, no command runs and the recorded mp4 is kept.
        if (slowMotionOutputFile.exists()){
            // -y is needed because createNewFile has already made the output file, and ffmpeg
            // would otherwise stop to ask about overwriting it. setpts=3.0*PTS stretches video
            // timestamps threefold, so a 10 s clip gives 30 s of video. atempo takes no less than
            // 0.5 at a time, so 0.5 and then 2/3 play the audio at a third of its speed to match.
            String[] cmds = {"-y", "-i", outputFile.getAbsolutePath(),
                     "-filter_complex", "[0:v]setpts=3.0*PTS[v];[0:a]atempo=0.5,atempo=0.666667[a]"
                ,"-map", "[v]","-map", "[a]","-b:v", "2097k","-vcodec", "mpeg4", slowMotionOutputFile.getAbsolutePath()};
            try {
                // The handler's callbacks drive the UI: the progress dialog appears on start and
                // is dismissed on either success or failure.
                ffmpeg.execute(cmds, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onProgress(String message) {

                    }

                    @Override
                    public void onFailure(String message) {
                        // On failure the mp4 is not deleted, so the raw recording is still in the
                        // folder.
                        Toast.makeText(getBaseContext(),R.string.fail_slow_mo,Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(String message) {

                        progressDialog.dismiss();
                        // The recorded mp4 is removed only once its slowed copy is made.
                        outputFile.delete();
                        if (connected)
                            showAds();

                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(),R.string.fail_slow_mo,Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An ad is shown only if one has finished loading; the listener set afterwards loads a new one
     * whenever an ad is closed, so the next successful conversion has one ready.
     */
    private void showAds() {
        if (interstitialAd.isLoaded() && connected){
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
     * With true, starts a count of 1800000 ms ticking each second, the same limit as the
     * recorder's maximum duration. Each tick adds one to elapsedSeconds and shows it as minutes
     * and seconds, so 75 ticks read 01:15. With false, it hides the counter and cancels any
     * running timer.
     */
    private void startTimer(Boolean start) {

        if (start){

            elapsedSeconds = 0;
            timer[0] = new CountDownTimer(1800000, 1000) {

                public void onTick(long millisUntilFinished) {
                    elapsedSeconds++;
                    timeText = String.format(timeFormat, elapsedSeconds / 60, elapsedSeconds % 60);
                    counterView.setText(timeText);
                }
                public void onFinish() {
                    counterView.setText(R.string.done);
                }
            };
            timer[0].start();
        }else if (!start){
            counterView.setVisibility(View.INVISIBLE);
            if (timer[0] != null) {
                timer[0].cancel();
                timer[0] = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back to MainActivity explicitly and finishes this screen, which also lets onPause
        // release the recorder and camera.
        startActivity(new Intent(SlowMotionActivity.this,MainActivity.class));
        finish();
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
        connected = isConnected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These defaults are overwritten by setAllPreferences, which falls back to the same
        // resource values when nothing is stored.
        filePrefix = getString(R.string.slowmotion_prefix);
        appTheme = getString(R.string.app_theme);
        // Must be set before any recording, since getOutputMediaFile and slowMotion build their
        // paths from it.
        outputFolder = new File(Environment.getExternalStorageDirectory(),getString(R.string.slow_mo_folder));
        setAllPreferences();
        setContentView(R.layout.activity_gallary);

        ffmpeg = FFmpeg.getInstance(getBaseContext());
        // One MediaRecorder serves every recording; after stop or reset it returns to its initial
        // state, so the record button can configure it again.
        recorder = new MediaRecorder();

        counterView = (TextView)findViewById(R.id.counter);
        previewContainer = (FrameLayout) findViewById(R.id.smPreview);
        startButton = (ImageButton) findViewById(R.id.smStart);
        switchCameraButton = (ImageView) findViewById(R.id.close);
        flashButton = (ImageView) findViewById(R.id.smflash);
        camera = getCameraInstance();
        // Another app may hold the camera; the screen cannot record without it.
        if (camera == null) {
            Toast.makeText(getBaseContext(), R.string.no_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The 720p profile of camera 0; each recording takes that of the camera that records.
        camcorderProfile = CamcorderProfile.get(0,CamcorderProfile.QUALITY_720P);
        cameraPreview = new CameraPreview(getBaseContext(),camera);
        previewContainer.addView(cameraPreview);
        outputFolder.mkdirs();
        progressDialog = new ProgressDialog(SlowMotionActivity.this);
        // Touching outside does not dismiss the dialog, so it stays until ffmpeg reports success
        // or failure.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.create_slowmo));
        progressDialog.setMessage(getString(R.string.slow_mo_msg));

        checkConnection();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        // Ads are initialised and the first one is loaded only if a connection was found at this
        // moment.
        if (connected){
            MobileAds.initialize(this,getString(R.string.app_id));
            loadAds();
        }

        Camera.Parameters params = camera.getParameters();
        // Continuous video focus is used where the camera offers it; otherwise the camera keeps
        // its default focus mode.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);


        // With two fingers down, the second finger's arrival records the baseline spread, and
        // later moves change zoom if the camera supports it, cancelling any autofocus first. A
        // single finger lifting goes to handleFocus. Returning true consumes ACTION_DOWN, so the
        // later move and up events reach this listener.
        previewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Camera.Parameters params = camera.getParameters();
                int action = event.getActionMasked();

                if (event.getPointerCount() > 1){
                    if (action == MotionEvent.ACTION_POINTER_DOWN){
                        lastFingerSpace = getFingerSpace(event);
                    } else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()){
                        camera.cancelAutoFocus();
                        handleZoom(event,params);
                    }
                } else if (action == MotionEvent.ACTION_UP){
                    handleFocus(event,params);
                }
                return true;
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraPreview != null) {
                    camera.stopPreview();
                }
                // Only one client can hold a camera, so the current one is released before the
                // other id is opened, and the preview view is replaced with one bound to the new
                // camera.
                camera.release();

                if (cameraId == 0) {
                    cameraId = 1;
                    StartSmartAnimation.startAnimation(
                            findViewById(R.id.smPreview),
                            AnimationType.FlipInX, 1000, 0, false);
                } else if (cameraId == 1){
                    cameraId = 0;
                    StartSmartAnimation.startAnimation(
                            findViewById(R.id.smPreview),
                            AnimationType.FlipInY, 1000, 0, false);
                }
                camera = Camera.open(cameraId);
                cameraPreview = new CameraPreview(getBaseContext(), camera);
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
                // Each branch reads fresh parameters from the camera, so other settings such as
                // zoom are kept when only the flash mode changes.
                if (!flashOn) {
                    Toast.makeText(getBaseContext(), getString(R.string.flash_on), Toast.LENGTH_LONG).show();
                    Camera.Parameters p = camera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(p);
                    flashOn = true;
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.flash_off), Toast.LENGTH_LONG).show();
                    Camera.Parameters p = camera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(p);
                    flashOn = false;
                }
            }
        });

        try {
            // The ffmpeg binary is loaded here so that slowMotion can execute it later; none of
            // these callbacks act on the outcome.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFailure() {}

                @Override
                public void onSuccess() {}

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording){

                    if (cameraId == 0) {
                        // Tags the file to be rotated 90 degrees on playback for camera 0 and 270
                        // degrees for the other camera.
                        recorder.setOrientationHint(90);
                    }else{
                        recorder.setOrientationHint(270);
                    }

                    // The camera must be unlocked before the recorder can use it, and every path
                    // out of recording locks it again.
                    camera.unlock();
                    recorder.setCamera(camera);
                    // MediaRecorder needs this order: camera and sources, then setProfile for the
                    // format and encoders, then the output file, then prepare and start.
                    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
                    camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
                    recorder.setProfile(camcorderProfile);
                    // The recording stops itself after 1800000 ms, which matches the counter's
                    // limit.
                    recorder.setMaxDuration(1800000);
                    // Without a folder there is no file, and getOutputMediaFile has said so.
                    if (getOutputMediaFile() == null) {
                        recorder.reset();
                        camera.lock();
                        return;
                    }
                    recorder.setOutputFile(outputFile.toString());
                    try {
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

                    counterView.setVisibility(View.VISIBLE);
                    startButton.setImageResource(R.drawable.pause);
                    StartSmartAnimation.startAnimation(
                            findViewById(R.id.smStart),
                            AnimationType.FlipInX, 600, 0, false
                    );
                    recording =true;
                }else if (recording){
                    try {
                        // stop throws when no valid data was captured, for example after a press
                        // released right after starting.
                        recorder.stop();
                    }catch (Exception e){
                        // Nothing valid was recorded: the broken file is deleted and nothing is
                        // slowed.
                        e.printStackTrace();
                        outputFile.delete();
                        Toast.makeText(getBaseContext(), R.string.record_error, Toast.LENGTH_LONG).show();
                    }
                    camera.lock();
                    startTimer(false);
                    startButton.setImageResource(R.drawable.record);
                    StartSmartAnimation.startAnimation(
                            findViewById(R.id.smStart),
                            AnimationType.FlipInX, 600, 0, false
                    );

                    recording = false;
                    // slowMotion runs only while the mp4 still exists, so a recording deleted by a
                    // failed stop is never converted.
                    if (outputFile.exists()) slowMotion();
                }
            }
        });
    }
}
