/*
 * Runs the main camera screen: it opens a camera, shows it in a preview view, and turns touches
 * and button presses into photos, video recordings, zoom, focus, color effects and exposure
 * changes. onCreate reads the stored preferences, opens the camera (or shows a dialog whose button
 * ends the process when none opens), then attaches a listener to every control. Those listeners
 * share mutable flags such as photoMode, videoMode, captureInProgress and isRecording, which
 * decide what the capture button does. Photos go through pictureCallback into a timestamped file
 * under mediaStorageDir, and videos go through mediaRecorder into a file from getOutputMediaFile.
 * onPause hands the camera back and onResume reopens it; interstitial ads are initialised and
 * loaded only when a network was found at creation.
 */
package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.podcopic.animationlib.library.AnimationType;
import com.podcopic.animationlib.library.StartSmartAnimation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The connectivity callback only overwrites online; checkConnection sets the first value once
 * during onCreate.
 */
public class MainActivity extends AppCompatActivity implements ConnectivityMonitor.ConnectivityListener {
	/**
	 * Static, so it is shared by every instance and survives the activity being recreated; 0 is
	 * the back camera and 1 the front. It is written by getCameraInstance and the switch button,
	 * and read by recording, the recorder's orientation hint and onResume.
	 */
	public static int cameraId = 0;
	/**
	 * Static count of closed interstitials; after the third close the listener sets it to 10, so
	 * no later close triggers another load.
	 */
	static int adClosedCount = 0;
	public String fileName;
	/**
	 * A third of the display width in pixels, so the grid overlay uses three times this value as
	 * its width.
	 */
	int screenThirdWidth;
	int screenHeight;
	public String appTheme;
	public String filePrefix;
	public File mediaStorageDir;
	/**
	 * Milliseconds to wait before a photo: 0, 5000 or 10000, chosen from timerMode on each press.
	 */
	long captureDelay;
	/**
	 * The order must match menuTitles and the case numbers in menuAction, because a grid position
	 * is passed straight to menuAction: index 0 opens filters and index 8 opens settings.
	 */
	int[] menuIcons = new int[]{
			R.drawable.filter,
			R.drawable.brightness,
			R.drawable.stickers,
			R.drawable.reverse_vid,
			R.drawable.dual_pic,
			R.drawable.slow_mo,
			R.drawable.scanner,
			R.drawable.gif_maker,
			R.drawable.gears
	};
	Boolean hasFlash;
	/**
	 * Not the hardware state: it only says whether BlinkFlash flashes the torch before a photo,
	 * and the flash button toggles it.
	 */
	Boolean flashOn = true;
	Boolean gridOn = false;
	Boolean frontCamera = false;
	Boolean volumeKeyCapture = false;
	Boolean videoMode = false;
	Boolean photoMode = true;
	/**
	 * In photo mode this blocks a new photo until postCaptureTimer finishes; in video mode it is
	 * true while a recording is running.
	 */
	Boolean captureInProgress = false;
	Boolean isRecording = false;
	CountDownTimer postCaptureTimer;
	/**
	 * Counts capture presses in either mode; at 3 an ad is offered and the count starts over.
	 */
	int captureClickCount = 0;
	TextView counterText;
	CountDownTimer recordTimer;
	/**
	 * 0 is off, 1 is a five-second delay and 2 a ten-second delay; the timer button cycles 0, 1,
	 * 2, 0.
	 */
	int timerMode = 0;
	int elapsedSeconds = 0;
	/**
	 * Minutes and seconds with two digits each, so 75 elapsed seconds shows as 01:15.
	 */
	public String timeFormat = "%02d:%02d";
	public String timeText;
	Boolean menuOpen = false;
	Dialog filterDialog;
	/**
	 * Set in onStop; onResume uses it to restart the preview of a camera that was kept through a
	 * stop.
	 */
	Boolean wasStopped = false;
	AdRequest adRequest;
	Handler handler;
	Boolean online = false;
	/**
	 * Distance in pixels between the first two pointers at the last pinch event; handleZoom
	 * compares each new distance against it.
	 */
	float lastFingerSpace;
	Camera.Parameters cameraParameters;
	ImageButton captureButton;
	TextView captureLabel;
	ImageView flashButton;
	InterstitialAd interstitialAd;
	LinearLayout tabLayout;
	GridView menuGrid;
	FrameLayout countLayout;
	ImageView gridButton;
	MenuAdapter menuAdapter;
	ImageView timerButton;
	ImageView videoButton;
	FrameLayout cameraPreviewLayout;
	CoordinatorLayout trayLayout;
	ImageView switchCameraButton;
	String[] menuTitles;
	/**
	 * Takes the JPEG bytes passed as the third callback of takePicture. It writes them to the path
	 * from PhotoFile; when that path is null, only a toast is shown, and when the bytes are null,
	 * no file is created, because PhotoFile builds only the path.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] bytes, Camera camera) {
			File capturedPhoto = PhotoFile();
			if (capturedPhoto == null) {
				Toast.makeText(getBaseContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
			} else if (bytes != null) {
				try {
					// Creates the file, or truncates a file of the same name, before the bytes are
					// written.
					FileOutputStream fileOutputStream = new FileOutputStream(capturedPhoto);
					fileOutputStream.write(bytes);
					fileOutputStream.close();
				} catch (FileNotFoundException e) {
					Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					// A photo that could not be written whole is not kept.
					capturedPhoto.delete();
					Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	/**
	 * Null between onPause and onResume; every listener that uses it assumes the activity is in
	 * front.
	 */
	private Camera mCamera;
	private CameraPreview mCameraPreview;
	/**
	 * Created once in onCreate and reused for each recording; after a failed start it is reset so
	 * that it can be configured again.
	 */
	MediaRecorder mediaRecorder;

	/**
	 * Flashes the torch before a photo by walking the characters of a string resource: each '0'
	 * turns the torch on and any other character turns it off. Each step waits 50 ms, so the
	 * string's length and pattern set the flash, and the torch ends in the state of the last
	 * character. It runs only when flashOn is set and the open camera lists the torch mode.
	 */
	private void BlinkFlash() {
		String buttonStr = getString(R.string.flash_str);
		// A camera without a torch, as most front cameras, refuses the mode.
		List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
		if (flashOn && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			for (int i = 0; i < buttonStr.length(); i++) {
				if (buttonStr.charAt(i) == '0') {
					// Fresh parameters are read for each step so that other settings already on
					// the camera are kept.
					Camera.Parameters params = mCamera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(params);
				} else {
					Camera.Parameters params = mCamera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(params);
				}
				try {
					// The wait runs on the calling thread, so every character adds 50 ms before
					// the picture is taken.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds only the path, mediaStorageDir/prefix + timestamp + JPEG extension, without creating
	 * the file, and records its name in fileName. It returns null when the folder neither exists
	 * nor can be made.
	 */
	private File PhotoFile() {
		File outputFile = null;
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
			String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
			outputFile = new File(mediaStorageDir.getPath() + File.separator + filePrefix + timeStamp + getString(R.string.jpeg_format));
			fileName = outputFile.getName();
		} else {
			Toast.makeText(this, R.string.folder_error, Toast.LENGTH_LONG).show();
		}
		return outputFile;
	}

	/**
	 * Sets online true only when an active network exists and is connected. With no active
	 * network, online is left as it was, which is false at creation.
	 */
	private void checkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			if (connectivityManager.getActiveNetworkInfo().isConnected())
				online = true;
			else
				online = false;
		}
	}

	/**
	 * Returns null when the camera cannot be opened; onCreate checks for that. Each path records
	 * its camera id (1 front, 0 back) in cameraId for switching and recording.
	 */
	private Camera getCameraInstance() {
		Camera c = null;
		try {
			if (frontCamera) {
				c = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
				cameraId = 1;
			} else {
				// With no argument, Camera.open opens the first back-facing camera.
				c = Camera.open(); // attempt to get a Camera instance
				cameraId = 0;
			}
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			e.printStackTrace();
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Stores display metrics in pixels: for a display 1080 wide and 1920 high, screenThirdWidth
	 * becomes 360 and screenHeight 1920.
	 */
	private void getDisplaySize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenThirdWidth = metrics.widthPixels / 3;
		screenHeight = metrics.heightPixels;
	}

	/**
	 * Straight-line distance between pointers 0 and 1, so the event must carry at least two
	 * pointers: a dx of 30 and a dy of 40 give 50.
	 */
	private float getFingerSpace(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Creates an empty video file named video prefix + timestamp + MP4 extension. It returns null
	 * only when the folder cannot be made; if createNewFile fails, the trace is printed and the
	 * File is still returned.
	 */
	private File getOutputMediaFile() {
		// Makes the folder up front, so the check below fails only when it is still missing after
		// a second attempt.
		mediaStorageDir.mkdirs();
		File mediaFile = null;

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Toast.makeText(this, getString(R.string.folder_error), Toast.LENGTH_LONG).show();
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat(getString(R.string.date_format)).format(new Date());
		mediaFile = new File(mediaStorageDir.getPath() + File.separator + getString(R.string.video_prefix) + timeStamp + getString(R.string.mp4_foramat));

		try {
			// The boolean result is not checked, so an existing file of the same name is left as
			// it is and its File is returned.
			mediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mediaFile;
	}

	/**
	 * Moves the zoom one step per move event: up when the fingers spread and down when they close,
	 * clamped to 0..maxZoom. For example, zoom 5 with maxZoom 5 stays 5 while spreading. Equal
	 * distances leave the zoom as it is, but the parameters are still written back.
	 */
	private void handleZoom(MotionEvent event, Camera.Parameters params) {
		int maxZoom = params.getMaxZoom();
		int zoom = params.getZoom();
		float newDist = getFingerSpace(event);
		if (newDist > lastFingerSpace) {
			//zoom in
			if (zoom < maxZoom)
				zoom++;
		} else if (newDist < lastFingerSpace) {
			//zoom out
			if (zoom > 0)
				zoom--;
		}
		lastFingerSpace = newDist;

		params.setZoom(zoom);
		mCamera.setParameters(params);
	}

	/**
	 * Reads the default shared preferences for camera facing, volume-key capture, file prefix and
	 * theme. The theme is chosen by comparing the stored name with four resource names; an unknown
	 * name keeps the current theme. This must run before setContentView so the theme applies to
	 * the inflated layout.
	 */
	private void setAllPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		frontCamera = prefs.getBoolean(getString(R.string.front_cam_key), false);
		volumeKeyCapture = prefs.getBoolean(getString(R.string.vol_click_key), false);
		filePrefix = prefs.getString(getString(R.string.file_prefix_key), getString(R.string.img_prefix));
		appTheme = prefs.getString(getString(R.string.theme_key), getString(R.string.app_name));
		if (appTheme.equals(getString(R.string.app_name))) {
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
	 * Shows a one-time tap-target guide over the menu button. The first-run flag lives in its own
	 * preferences file and is written false as soon as the guide is shown, not when it is tapped.
	 * Tapping the target toggles the menu the same way the menu button's listener does.
	 */
	private void setGuide() {
		SharedPreferences preferences;
		preferences = getBaseContext().getSharedPreferences(getString(R.string.first_run), MODE_PRIVATE);
		Boolean isFirstRun = preferences.getBoolean(getString(R.string.first_run_key), true);
		if (isFirstRun) {
			TapTargetView.showFor(this,
					TapTarget.forView(findViewById(R.id.down), getString(R.string.camfie_menu), getString(R.string.menu_msg))
							.outerCircleColor(R.color.blue)
							.outerCircleAlpha(0.96f)
							.targetCircleColor(R.color.colorPrimaryDark)
							.titleTextSize(40)
							.titleTextColor(R.color.colorWhite)
							.descriptionTextSize(30)
							.descriptionTextColor(R.color.colorWhite)
							.textColor(R.color.colorWhite)
							.textTypeface(Typeface.SANS_SERIF)
							.dimColor(R.color.colorAccent)
							.drawShadow(true)
							.cancelable(false)
							.tintTarget(true)
							.transparentTarget(false)
							.icon(getResources().getDrawable(R.drawable.down))
							.targetRadius(30),
					new TapTargetView.Listener() {
						@Override
						public void onTargetClick(TapTargetView view) {
							if (!menuOpen) {
								menuOpen = true;
								menuGrid.setVisibility(View.VISIBLE);
								CardView cardView = (CardView) findViewById(R.id.camCard);
								cardView.setRadius(45.0f);
								// applyTransformation ignores interpolatedTime, so every frame of
								// the one-second animation applies the same final layout.
								Animation animation = new Animation() {
									@Override
									protected void applyTransformation(float interpolatedTime, Transformation t) {
										// The top padding pushes the camera card to half the
										// screen height plus 30: with screenHeight 1920, 1920 / 6
										// = 320, times 3 = 960, plus 30 = 990. The integer
										// division comes first.
										findViewById(R.id.camContainer).setPadding(34, ((screenHeight / 6) * 3) + 30, 34, 0);
										findViewById(R.id.tray).setVisibility(View.INVISIBLE);
										captureButton.setVisibility(View.INVISIBLE);
										ImageView imageView = (ImageView) findViewById(R.id.down);
										imageView.setImageDrawable(getResources().getDrawable(R.drawable.close));
									}
								};
								animation.setDuration(1000);
								findViewById(R.id.camContainer).startAnimation(animation);
								StartSmartAnimation.startAnimation(findViewById(R.id.menu_layout), AnimationType.SlideInDown, 1000, 0, true);
							} else {
								//hide
								menuOpen = false;
								Animation animation = new Animation() {
									@Override
									protected void applyTransformation(float interpolatedTime, Transformation t) {
										findViewById(R.id.camContainer).setPadding(0, 0, 0, 0);
										findViewById(R.id.tray).setVisibility(View.VISIBLE);
										captureButton.setVisibility(View.VISIBLE);
										ImageView imageView = (ImageView) findViewById(R.id.down);
										imageView.setImageDrawable(getResources().getDrawable(R.drawable.down));
										menuGrid.setVisibility(View.INVISIBLE);
									}
								};
								animation.setDuration(1000);
								findViewById(R.id.camContainer).startAnimation(animation);

							}
							super.onTargetClick(view);
						}
					}
			);
			// apply writes the flag in the background; the in-memory value changes at once.
			preferences.edit().putBoolean(getString(R.string.first_run_key), false).apply();
		}
	}

	/**
	 * true starts a 30-minute countdown whose one-second ticks count elapsedSeconds up and show it
	 * as mm:ss. This matches the recorder's 1800000 ms maximum duration. false hides the counter
	 * and cancels the timer, so it must follow a true call that created recordTimer.
	 */
	private void startTimer(Boolean run) {
		if (run) {
			elapsedSeconds = 0;
			recordTimer = new CountDownTimer(1800000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					elapsedSeconds++;
					// For example, 125 elapsed seconds give 2 and 5, shown as 02:05.
					timeText = String.format(timeFormat,
							elapsedSeconds / 60, elapsedSeconds % 60);
					counterText.setText(timeText);
				}

				@Override
				public void onFinish() {
					counterText.setText(R.string.done);
				}
			}.start();
		} else if (!run) {
			counterText.setVisibility(View.INVISIBLE);
			recordTimer.cancel();
		}
	}

	/**
	 * Starts an autofocus with the camera's current focus settings, but only when the camera lists
	 * the auto focus mode; the callback ignores the result.
	 */
	public void handleFocus(MotionEvent event, Camera.Parameters params) {
		int pointerId = event.getPointerId(0);
		int pointerIndex = event.findPointerIndex(pointerId);

		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);

		List<String> supportedFocusModes = params.getSupportedFocusModes();
		if (supportedFocusModes != null &&
				supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {

				}
			});
		}
	}

	/**
	 * Builds a request that marks the device named in a resource as a test device, then loads it
	 * into interstitialAd. It runs at creation when online and after each of the first two ad
	 * closes.
	 */
	public void loadAds() {
		adRequest = new AdRequest.Builder()
				.addTestDevice(getString(R.string.test_device_id))
				.build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * i is the tapped grid position, so the cases follow the order of menuIcons. Cases 2 to 4
	 * release the camera here before starting another activity and finishing. Cases 5, 6 and 8
	 * finish without releasing it and leave that to onPause.
	 */
	public void menuAction(int i) {
		switch (i) {
			case 0:
				filterDialog = new Dialog(this);
				filterDialog.setContentView(R.layout.filter_layout);
				filterDialog.setTitle(R.string.filters);
				filterDialog.show();
				filterDialog.setCanceledOnTouchOutside(false);
				// Each effect button passes a color effect name to setFilter, which also closes
				// the dialog.
				Button filterDismiss = (Button) filterDialog.findViewById(R.id.dismiss);
				filterDialog.findViewById(R.id.none).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("none");
					}
				});
				filterDialog.findViewById(R.id.mono).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("mono");
					}
				});
				filterDialog.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("negative");
					}
				});
				filterDialog.findViewById(R.id.solorize).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("solarize");
					}
				});
				filterDialog.findViewById(R.id.whitebord).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("whiteboard");
					}
				});
				filterDialog.findViewById(R.id.aqua).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("aqua");
					}
				});
				filterDialog.findViewById(R.id.sepia).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("sepia");
					}
				});
				filterDialog.findViewById(R.id.blackBord).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("blackboard");
					}
				});
				filterDialog.findViewById(R.id.posterize).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilter("posterize");
					}
				});
				filterDismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						filterDialog.dismiss();
					}
				});
				break;
			case 1:
				//exposure
				final SeekBar seekBar = (SeekBar) findViewById(R.id.seek);
				seekBar.setVisibility(View.VISIBLE);
				cameraParameters = mCamera.getParameters();
				// The slider runs from 0 to the camera's maximum compensation, so only zero and
				// positive values can be chosen: with a maximum of 12, the slider covers 0 to 12.
				final int max = cameraParameters.getMaxExposureCompensation();
				seekBar.setMax(max);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						setExposureCompensation(progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Each release posts a separate hide ten seconds later; earlier posts
						// still fire, so the slider can disappear sooner after repeated drags.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								seekBar.setVisibility(View.GONE);
							}
						}, 10000);
					}
				});
				break;
			case 2:
				//stickers
				mCamera.stopPreview();
				mCamera.release();
				startActivity(new Intent(MainActivity.this, StickersActivity.class));
				finish();
				break;
			case 3:
				//reverse video
				mCamera.release();
				startActivity(new Intent(MainActivity.this, ReverseVideoActivity.class));
				finish();
				break;
			case 4:
				//dual picture
				mCamera.release();
				startActivity(new Intent(MainActivity.this, DualPicActivity.class));
				finish();
				break;
			case 5:
				//slow motion
				startActivity(new Intent(MainActivity.this, SlowMotionActivity.class));
				finish();
				break;
			case 6:
				//scanner
				startActivity(new Intent(MainActivity.this, DocScannerActivity.class));
				finish();
				break;
			case 7:
				//Gif Maker
				final Dialog gifDialog = new Dialog(MainActivity.this);
				gifDialog.setContentView(R.layout.gif_dialog);
				gifDialog.setCanceledOnTouchOutside(false);
				gifDialog.findViewById(R.id.gifCamera).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent gifCameraIntent = new Intent(MainActivity.this, GifMakerActivity.class);
						gifCameraIntent.putExtra(getString(R.string.action), 1);
						startActivity(gifCameraIntent);
						gifDialog.dismiss();
					}
				});
				gifDialog.findViewById(R.id.giffiles).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent gIntent = new Intent(MainActivity.this, GifMakerActivity.class);
						gIntent.putExtra(getString(R.string.action), 2);
						startActivity(gIntent);
						gifDialog.dismiss();
					}
				});
				gifDialog.findViewById(R.id.gifdismiss).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gifDialog.dismiss();
					}
				});
				gifDialog.show();
				break;
			case 8:
				//settings
				startActivity(new Intent(MainActivity.this, Settings.class));
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Ends the whole process, not just the activity, so static fields such as cameraId and
		// adClosedCount start over on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//landscape config change
			cameraParameters = mCamera.getParameters();
			mCamera.setParameters(cameraParameters);
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			//portrait config change
			cameraParameters = mCamera.getParameters();
			mCamera.setParameters(cameraParameters);
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		online = isConnected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Defaults that setAllPreferences overwrites from stored values.
		filePrefix = getString(R.string.img_prefix);
		appTheme = getString(R.string.app_theme);
		setAllPreferences();
		// Photos and videos go to a folder named after the app at the root of external storage.
		mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
		mCamera = getCameraInstance();
		if (mCamera == null) {
			final Dialog noCameraDialog = new Dialog(this);
			noCameraDialog.setContentView(R.layout.no_camera);
			noCameraDialog.setCanceledOnTouchOutside(false);
			noCameraDialog.show();
			noCameraDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					noCameraDialog.dismiss();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		} else {
			setContentView(R.layout.activity_main);
			menuTitles = getBaseContext().getResources().getStringArray(R.array.menuTitles);
			mCameraPreview = new CameraPreview(this, mCamera);
			// Stored here, but BlinkFlash decides from the camera's supported flash modes instead.
			hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
			gridButton = (ImageView) findViewById(R.id.hdr);
			tabLayout = (LinearLayout) findViewById(R.id.tablayout);
			countLayout = (FrameLayout) findViewById(R.id.countlayout);
			cameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
			cameraPreviewLayout.invalidate();
			trayLayout = (CoordinatorLayout) findViewById(R.id.tray);
			switchCameraButton = (ImageView) findViewById(R.id.switch_camera);
			flashButton = (ImageView) findViewById(R.id.flash);
			counterText = (TextView) findViewById(R.id.counter);
			videoButton = (ImageView) findViewById(R.id.video);
			timerButton = (ImageView) findViewById(R.id.timer);
			captureButton = (ImageButton) findViewById(R.id.button_capture);
			captureLabel = (TextView) findViewById(R.id.text_dis);
			mediaRecorder = new MediaRecorder();
			menuGrid = (GridView) findViewById(R.id.menu);
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
			// Runs before the ad setup, because ads are initialised and loaded only when online is
			// already true.
			checkConnection();
			setGuide();
			if (online) {
				MobileAds.initialize(this, getString(R.string.app_id));
				loadAds();
			}
			menuGrid.setVisibility(View.INVISIBLE);
			handler = new Handler();
			menuAdapter = new MenuAdapter(getBaseContext(), menuTitles, menuIcons);
			menuGrid.setAdapter(menuAdapter);
			cameraPreviewLayout.addView(mCameraPreview);
			mediaStorageDir.mkdirs();
			getDisplaySize(this);
			// Columns are a third of the screen wide plus 30 pixels.
			menuGrid.setColumnWidth(screenThirdWidth + 30);
			findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!menuOpen) {
						menuOpen = true;
						menuGrid.setVisibility(View.VISIBLE);
						CardView cardView = (CardView) findViewById(R.id.camCard);
						cardView.setRadius(45.0f);
						Animation animation = new Animation() {
							@Override
							protected void applyTransformation(float interTime, Transformation t) {
								findViewById(R.id.camContainer).setPadding(34, ((screenHeight / 6) * 3) + 30, 34, 0);
								findViewById(R.id.tray).setVisibility(View.INVISIBLE);
								captureButton.setVisibility(View.INVISIBLE);
								ImageView imageView = (ImageView) findViewById(R.id.down);
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.close));
							}
						};
						animation.setDuration(1000);
						findViewById(R.id.camContainer).startAnimation(animation);
						StartSmartAnimation.startAnimation(findViewById(R.id.menu_layout), AnimationType.SlideInDown, 1000, 0, true);
					} else {
						menuOpen = false;
						Animation animation = new Animation() {
							@Override
							protected void applyTransformation(float interTime, Transformation t) {
								findViewById(R.id.camContainer).setPadding(0, 0, 0, 0);
								findViewById(R.id.tray).setVisibility(View.VISIBLE);
								captureButton.setVisibility(View.VISIBLE);
								ImageView imageView = (ImageView) findViewById(R.id.down);
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.down));
								menuGrid.setVisibility(View.INVISIBLE);
							}
						};
						animation.setDuration(1000);
						findViewById(R.id.camContainer).startAnimation(animation);

					}
				}
			});
			captureButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returns false so that the click listener still receives the press.
					captureButton.setBackgroundResource(R.color.colorTrans);
					captureButton.setPadding(14, 14, 14, 14);
					return false;
				}
			});
			gridButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCamera.getParameters();
					if (!gridOn) {
						gridButton.setImageDrawable(getResources().getDrawable(R.drawable.grid_on));
						findViewById(R.id.gridline).setVisibility(View.VISIBLE);
						ImageView imageView = (ImageView) findViewById(R.id.gridline);
						// The overlay covers the screen: with a width of 1081, screenThirdWidth is
						// 360, so the overlay is 1080 wide.
						imageView.setLayoutParams(new FrameLayout.LayoutParams(screenThirdWidth * 3, screenHeight));
						gridOn = true;
					} else {
						findViewById(R.id.gridline).setVisibility(View.INVISIBLE);
						gridButton.setImageDrawable(getResources().getDrawable(R.drawable.grid_off));
						gridOn = false;
					}
				}
			});
			menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The action runs first, then the menu closes at once without the closing
					// animation.
					menuAction(i);
					//hide
					menuOpen = false;
					menuGrid.setVisibility(View.INVISIBLE);
					findViewById(R.id.camContainer).setPadding(0, 0, 0, 0);
					findViewById(R.id.tray).setVisibility(View.VISIBLE);
					captureButton.setVisibility(View.VISIBLE);
					ImageView imageView = (ImageView) findViewById(R.id.down);
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.down));
				}
			});
			captureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					captureClickCount++;
					// A photo is taken only once the last one is done.
					if (photoMode && !captureInProgress) {
						// Each press reads timerMode afresh, so a change of delay applies to the
						// next photo.
						if (timerMode == 1) {
							captureDelay = 5000;
						} else if (timerMode == 2) {
							captureDelay = 10000;
						} else {
							captureDelay = 0;
						}
						// takePicture runs after the delay through the main-thread handler;
						// onPause removes pending runs.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								BlinkFlash();
								mCamera.takePicture(null, null, pictureCallback);
							}
						}, captureDelay);
						captureButton.setBackgroundResource(R.drawable.round_bg);
						captureInProgress = true;
						// Lasts the delay plus 2000 ms: with timerMode 1 it ends after 7000 ms.
						// takePicture stops the preview, so onFinish restarts it and frees the
						// button for the next photo only if the screen is still in photo mode.
						postCaptureTimer = new CountDownTimer(captureDelay + 2000, 1000) {
							@Override
							public void onTick(long l) {

							}

							@Override
							public void onFinish() {
								mCamera.stopPreview();
								mCamera.startPreview();
								if (photoMode) captureInProgress = false;
							}
						}.start();
					}
					// Photo mode keeps captureInProgress set until the preview restarts, so this
					// block only runs in video mode; entering video mode clears the flag, so the
					// first press records and the next press stops.
					if (!captureInProgress) {
						captureInProgress = true;
						if (cameraId == 0) {
							// Degrees of rotation written into the file: 90 for the back camera
							// and 270 for the front one.
							mediaRecorder.setOrientationHint(90);
						} else {
							mediaRecorder.setOrientationHint(270);
						}
						// The profile is the recording camera's; both cameras must offer a 720p
						// profile.
						CamcorderProfile cameraProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
						// The camera must be unlocked before MediaRecorder can use it. The sources
						// must be set before setProfile, and the output file before prepare;
						// reordering these calls makes the recorder throw.
						mCamera.unlock();
						mediaRecorder.setCamera(mCamera);
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
						mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
						mediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());
						mediaRecorder.setProfile(cameraProfile);
						// Thirty minutes, the same length as the on-screen countdown.
						mediaRecorder.setMaxDuration(1800000);
						File videoFile = getOutputMediaFile();
						// Nothing records without a file, or when the recorder cannot start: the
						// recorder is cleared and the camera taken back.
						if (videoFile == null) {
							mediaRecorder.reset();
							mCamera.lock();
							captureInProgress = false;
							return;
						}
						mediaRecorder.setOutputFile(videoFile.toString());
						try {
							mediaRecorder.prepare();
							mediaRecorder.start();
						} catch (IOException e) {
							e.printStackTrace();
							mediaRecorder.reset();
							mCamera.lock();
							captureInProgress = false;
							Toast.makeText(getBaseContext(), R.string.record_error, Toast.LENGTH_LONG).show();
							return;
						}
						captureButton.setImageResource(R.drawable.pause);
						counterText.setVisibility(View.VISIBLE);
						counterText.setText(R.string.zero_zero);
						startTimer(true);
						isRecording = true;
					} else if (isRecording) {
						// stop() throws when nothing valid was recorded; the camera and timer are
						// still taken back.
						try {
							mediaRecorder.stop();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getBaseContext(), R.string.record_error, Toast.LENGTH_LONG).show();
						}
						// lock takes the camera back from the recorder so that the app can use it
						// for photos again.
						mCamera.lock();
						startTimer(false);
						captureButton.setImageResource(R.drawable.record);
						StartSmartAnimation.startAnimation(findViewById(R.id.button_capture), AnimationType.FlipInX, 600, 0, false);
						isRecording = false;
						captureInProgress = false;
					}
					// An ad is offered on every third press.
					if (captureClickCount >= 3) {
						showAds();
						captureClickCount = 0;
					}
				}
			});
			switchCameraButton.setOnClickListener(new View.OnClickListener() {
				// Releases the current camera, toggles cameraId between 0 and 1, opens the other
				// camera and replaces the preview view with a new one bound to it. The new preview
				// is built with the base context rather than the activity.
				@Override
				public void onClick(View view) {
					if (mCameraPreview != null)
						mCamera.stopPreview();
					mCamera.release();
					// cameraId toggles between ids 0 and 1; the new camera gets a fresh preview
					// view that replaces the old one.
					if (cameraId == 0) {
						cameraId = 1;
						StartSmartAnimation.startAnimation(findViewById(R.id.camera_preview), AnimationType.FlipInX, 1000, 0, false);
					} else if (cameraId == 1) {
						cameraId = 0;
						StartSmartAnimation.startAnimation(findViewById(R.id.camera_preview), AnimationType.FlipInY, 1000, 0, false);
					}
					mCamera = Camera.open(cameraId);
					mCameraPreview = new CameraPreview(getBaseContext(), mCamera);
					cameraPreviewLayout.removeAllViews();
					cameraPreviewLayout.addView(mCameraPreview);
				}
			});
			flashButton.setOnClickListener(new View.OnClickListener() {
				// Only the flag and icon change; the torch is used only by BlinkFlash at capture
				// time.
				@Override
				public void onClick(View v) {
					if (flashOn) {
						flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
						StartSmartAnimation.startAnimation(findViewById(R.id.flash), AnimationType.FlipInY, 600, 0, false);
						flashOn = false;
					} else {
						flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
						StartSmartAnimation.startAnimation(findViewById(R.id.flash), AnimationType.FlipInY, 600, 0, false);
						flashOn = true;
					}
				}
			});
			videoButton.setOnClickListener(new View.OnClickListener() {
				// Entering video mode clears captureInProgress, so a photo still counting down
				// does not block the first recording press. Leaving it restores the photo icon and
				// label.
				@Override
				public void onClick(View v) {
					if (!videoMode) {
						captureButton.setImageResource(R.drawable.record);
						StartSmartAnimation.startAnimation(findViewById(R.id.button_capture), AnimationType.FlipInY, 600, 0, false);
						captureLabel.setText(R.string.record);
						videoButton.setBackgroundResource(R.drawable.change_camera);
						StartSmartAnimation.startAnimation(findViewById(R.id.video), AnimationType.FlipInY, 600, 0, false);
						videoMode = true;
						photoMode = false;
						captureInProgress = false;
					} else {
						captureButton.setBackgroundResource(R.drawable.round_bg);
						captureButton.setImageResource(R.drawable.round);
						StartSmartAnimation.startAnimation(findViewById(R.id.button_capture), AnimationType.FlipInY, 600, 0, false);
						videoButton.setBackgroundResource(R.drawable.video);
						StartSmartAnimation.startAnimation(findViewById(R.id.video), AnimationType.FlipInY, 600, 0, false);
						captureLabel.setText(R.string.capture);
						videoMode = false;
						photoMode = true;
					}
				}
			});
			timerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					timerMode++;
					if (timerMode == 1) {
						Toast.makeText(getBaseContext(), R.string.counter_five, Toast.LENGTH_LONG).show();
					} else if (timerMode == 2) {
						Toast.makeText(getBaseContext(), R.string.counter_ten, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getBaseContext(), R.string.counter_off, Toast.LENGTH_LONG).show();
						timerMode = 0;
					}
				}
			});
			cameraPreviewLayout.setOnTouchListener(new View.OnTouchListener() {
				// Two or more pointers pinch-zoom: the pointer-down event records the starting
				// distance, and each move cancels any autofocus before zooming. A single pointer
				// lifting starts a focus. Returning true consumes every event, so the move and up
				// events of the gesture keep arriving.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Camera.Parameters params = mCamera.getParameters();
					int action = event.getActionMasked();
					if (event.getPointerCount() > 1) {
						if (action == MotionEvent.ACTION_POINTER_DOWN) {
							lastFingerSpace = getFingerSpace(event);
						} else if (action == MotionEvent.ACTION_MOVE
								&& params.isZoomSupported()) {
							mCamera.cancelAutoFocus();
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
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (volumeKeyCapture) {
				BlinkFlash();
				mCamera.takePicture(null, null, pictureCallback);
				// The preview restarts once the picture is taken, 2 s on as after the button.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCamera.stopPreview();
						mCamera.startPreview();
					}
				}, 2000);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The camera is handed back while the screen is away, so other screens and apps can open
		// it; onResume opens it again. A recording in progress keeps it.
		if (mCamera != null && !isRecording) {
			// Removes every pending handler post, including delayed photos and slider hides.
			// Because the timer that would clear captureInProgress is cancelled, the flag is
			// cleared here.
			handler.removeCallbacksAndMessages(null);
			if (postCaptureTimer != null) postCaptureTimer.cancel();
			captureInProgress = false;
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mediaRecorder != null) mediaRecorder.release();
		if (mCamera != null) mCamera.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The camera handed back in onPause is opened again, with a new preview that starts it.
		if (mCamera == null && cameraPreviewLayout != null) {
			// Reopens the camera last used, by its stored cameraId.
			mCamera = Camera.open(cameraId);
			mCameraPreview = new CameraPreview(this, mCamera);
			cameraPreviewLayout.removeAllViews();
			cameraPreviewLayout.addView(mCameraPreview);
		} else if (wasStopped && mCamera != null) {
			// A camera kept through a stop (while recording) has its preview restarted.
			mCamera.stopPreview();
			mCamera.startPreview();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		wasStopped = true;
		super.onStop();
	}

	/**
	 * Applies the value only when the camera supports compensation (max above 0) and the value
	 * lies within min..max. For example, with -12..12 a value of 5 is applied, while 13 is
	 * ignored.
	 */
	public void setExposureCompensation(int compensation) {
		Camera.Parameters params = mCamera.getParameters();
		int min = params.getMinExposureCompensation();
		int max = params.getMaxExposureCompensation();
		if (max > 0 && (compensation <= max) && compensation >= min) {
			params.setExposureCompensation(compensation);
			mCamera.setParameters(params);
		}
	}

	/**
	 * Passes the effect name to the camera as it is, then closes the filter dialog, so it must be
	 * called while filterDialog exists.
	 */
	public void setFilter(String filter) {
		cameraParameters = mCamera.getParameters();
		cameraParameters.setColorEffect(filter);
		mCamera.setParameters(cameraParameters);
		filterDialog.dismiss();
	}

	/**
	 * Shows the ad only when it has loaded and the device was online. A new listener is attached
	 * on every call, after the show. The first and second closes each load a new ad; the third
	 * sets adClosedCount to 10, so later closes never load again.
	 */
	public void showAds() {
		if (interstitialAd.isLoaded() && online)
			interstitialAd.show();
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClicked() {
				super.onAdClicked();
			}

			@Override
			public void onAdClosed() {
				adClosedCount++;
				if (adClosedCount < 3)
					loadAds();
				else
					adClosedCount = 10;
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		});
	}
}
