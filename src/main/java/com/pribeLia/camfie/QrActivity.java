/*
 * Opens the back camera full screen and scans QR codes with QREader, showing the decoded text in a
 * dialog with copy and cancel buttons. Each detection reaches the QRDataListener, is posted to the
 * UI thread, and is gated by resultShown so that one dialog is open at a time. Copy puts the text
 * on the clipboard, and both buttons then hand over to a fresh QrActivity. The reader is stopped
 * in onPause and started again in onResume, while the close button only finishes the screen.
 */
package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import github.nisrulz.qreader.QRDataListener;
import github.nisrulz.qreader.QREader;

/**
 * Full-screen QR scanner. It shows one result dialog at a time and, once the user acts on it,
 * restarts itself to scan again.
 */
public class QrActivity extends AppCompatActivity {
    /**
     * Theme name read from preferences; onCreate seeds it with the default name before reading.
     */
    public String appTheme;
    /**
     * Set by the first detection and read and cleared only on the UI thread.
     */
    Boolean resultShown = false;
    ClipboardManager clipboardManager;
    ClipData clipData;
    SurfaceView surfaceView;
    QREader qrReader;
    /**
     * Must run before setContentView, because a theme set afterwards does not reach views that are
     * already inflated. A stored value that matches none of the three names leaves the activity's
     * theme untouched.
     */
    private void setAllPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        appTheme = preferences.getString(getString(R.string.theme_key), getString(R.string.app_theme));
        if (appTheme.equals(getString(R.string.app_theme))) {
            setTheme(R.style.AppTheme);
        } else if (appTheme.equals(getString(R.string.app_theme_second))) {
            setTheme(R.style.AppThemeSecond);
        } else if (appTheme.equals(getString(R.string.app_theme_bw))) {
            setTheme(R.style.AppThemeBw);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and fullscreen flags are set before setContentView, because requesting a
        // window feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        appTheme = getString(R.string.app_theme);
        setAllPreferences();
        setContentView(R.layout.activity_qr);
        surfaceView = (SurfaceView)findViewById(R.id.qrSurface);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The listener may fire many times for the same code while it stays in front of the
        // camera, which the resultShown check below absorbs.
        qrReader = new QREader.Builder(this, surfaceView, new QRDataListener() {
            @Override
            public void onDetected(final String result) {
                // The dialog and its views may only be touched on the UI thread, so the detection
                // is posted there.
                QrActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reader keeps reporting while the code stays in view. This flag lets
                        // only the first detection open a dialog; only backing out of the dialog
                        // clears it in this instance.
                        if (!resultShown) {
                            resultShown = true;
                            final Dialog dialog = new Dialog(QrActivity.this);
                            dialog.setContentView(R.layout.qr_dialog);
                            // Touches outside cannot close it, so only the two buttons or the back
                            // key end the dialog.
                            dialog.setCanceledOnTouchOutside(false);
                            // Back cancels the dialog, and the next code read shows again.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    resultShown = false;
                                }
                            });
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            TextView qrResultText = (TextView) dialog.findViewById(R.id.qrResult);
                            qrResultText.setText(result);
                            View cancel = dialog.findViewById(R.id.qrCancel);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Scanning resumes through a new instance, which starts with
                                    // resultShown false and its own reader, while this one
                                    // finishes.
                                    startActivity(new Intent(QrActivity.this, QrActivity.class));
                                    QrActivity.this.finish();
                                }
                            });
                            View copy = dialog.findViewById(R.id.qrCopy);
                            copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The clip is labelled with the qr_result string, and the
                                    // toast shows the scanned text followed by clip_msg.
                                    clipData = ClipData.newPlainText(getString(R.string.qr_result), result);
                                    clipboardManager.setPrimaryClip(clipData);
                                    Toast.makeText(getApplicationContext(), result + getString(R.string.clip_msg), Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                    startActivity(new Intent(QrActivity.this, QrActivity.class));
                                    QrActivity.this.finish();
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }
        }).facing(QREader.BACK_CAM)
                .height(surfaceView.getHeight())
                .width(surfaceView.getWidth())
                .enableAutofocus(true)
                .build();
        qrReader.start();
        View close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends scanning without starting a new instance; onPause then stops the reader.
                QrActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // The camera is handed back while the screen is away; onResume starts the reader again.
        qrReader.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The surface is passed again so the reader can bind the camera after onPause stopped it.
        qrReader.initAndStart(surfaceView);
        super.onResume();
    }
}
