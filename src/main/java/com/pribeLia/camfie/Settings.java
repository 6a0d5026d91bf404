/*
 * Builds the settings screen. The activity stores itself in a static context and adds a preference
 * fragment that loads its options from an XML resource. The fragment wires click listeners for the
 * policy, share-app and theme entries, and listens to the shared preference store for changes to
 * the front-camera and volume-shutter switches. The theme dialog shows four preview images decoded
 * from assets and writes the chosen value under the theme key, which the scan list adapter reads
 * on each bind to pick a row colour. Back always returns to a fresh main screen.
 */
package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * this file handles the Settings screen and has these setting options
 * 1. Front Camera on/off
 * 2. Volume Shutter Toggle on/off
 * 3. Share button - sharing the app's download link
 * 4. App Theme button - changing app theme (this option has four themes)
 * 5. Policy button - Going to the Policy screen */

public class Settings extends PreferenceActivity {


    /**
     * Set in onCreate before the fragment is added. The asset loader and the fragment's dialogs
     * and intents all use it, so they need onCreate to have run first.
     */
    public static Context context;

    /**
     * this function is to get bitmap from asset
     *
     * @param strName asset file name
     * @return decoded bitmap, or null if the asset can't be opened
     */
    private static Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream assetStream = null;
        try {
            // Opens the named file under the app's assets. On failure the error is printed and the
            // stream stays null.
            assetStream = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a failed open assetStream is still null, and decodeStream then returns null
        // instead of throwing.
        Bitmap bitmap = BitmapFactory.decodeStream(assetStream);
        try {
            // The guard is needed because a failed open leaves the stream null. A failure to close
            // is only printed, and the decoded bitmap is still returned.
            if (assetStream != null) assetStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * this function is to go back to the main screen when the user
     * press back button
     *
     **/
    @Override
    public void onBackPressed() {

        // Starts the main screen as a new activity and then finishes this one, so Settings is not
        // left on the stack behind it. The default back behaviour is never called.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Puts the preference fragment in the activity's root content view, and that fragment
        // builds and manages the whole option list.
        getFragmentManager().beginTransaction().add(android.R.id.content, new PrefFragment()).commit();

    }

    /**
     * this class is created to show the setting option and  to save the changes
     */
    public static class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        //Setting Options
        public static SwitchPreference frontCam;
        public static SwitchPreference volumeClick;
        public Preference shareApp;
        public Preference policy;
        public Preference themeSelector;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys looked up below must exist in this XML. findPreference returns null for a
            // missing key, and the listener setup that follows would then throw.
            addPreferencesFromResource(R.xml.settings_pref);

            //set the variable with value
            shareApp = findPreference(getString(R.string.share_app_key));
            policy = findPreference(getString(R.string.policy_key));
            themeSelector = findPreference(getString(R.string.theme_key));
            frontCam = (SwitchPreference) findPreference(getString(R.string.front_cam_key));
            volumeClick = (SwitchPreference) findPreference(getString(R.string.vol_click_key));
            // From here on, every change to this store reaches onSharedPreferenceChanged. That
            // includes the theme writes made by the dialog below, which that method ignores.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The local intent shadows the policy field and opens the Policy screen
                    // through the static context.
                    Intent policy = new Intent(context, Policy.class);
                    startActivity(policy);
                    return true;
                }
            });
            shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Any exception from building or launching the chooser is swallowed. True is
                    // returned either way, marking the click as handled.
                    try {
                        Intent sharing = new Intent(Intent.ACTION_SEND);
                        sharing.setType(getString(R.string.text_type));
                        sharing.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        // The message is the download text followed directly by the store link,
                        // with no separator added here.
                        String textMsg = getString(R.string.download_msg) + getString(R.string.store_url);
                        sharing.putExtra(Intent.EXTRA_TEXT, textMsg);
                        startActivity(Intent.createChooser(sharing, getString(R.string.share_msg)));


                    } catch (Exception e) {

                    }
                    return true;
                }
            });
            themeSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Dialog dialog = new Dialog(context);
                    // Touching outside does not close the dialog, so it is normally closed by
                    // picking one of the four themes.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.theme_selector);
                    ImageView appThemeImage=(ImageView)dialog.findViewById(R.id.appThemeImg);
                    // Each preview is decoded from assets every time the dialog opens. A missing
                    // asset gives a null bitmap and leaves the image view empty.
                    appThemeImage.setImageBitmap(getBitmapFromAsset(getString(R.string.app_theme_pic)));
                    ImageView redImage=(ImageView)dialog.findViewById(R.id.redImg);
                    redImage.setImageBitmap(getBitmapFromAsset(getString(R.string.theme_red_pic)));
                    ImageView lightImage=(ImageView)dialog.findViewById(R.id.lightImg);
                    lightImage.setImageBitmap(getBitmapFromAsset(getString(R.string.theme_light_pic)));
                    ImageView bwImage=(ImageView)dialog.findViewById(R.id.bwImg);
                    bwImage.setImageBitmap(getBitmapFromAsset(getString(R.string.theme_bw_pic)));
                    dialog.findViewById(R.id.appTheme).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // apply writes to disk asynchronously, but the new value is in memory
                            // at once, so the scan list picks it up on its next bind.
                            themeSelector.getSharedPreferences().edit().putString(getString(R.string.theme_key), getString(R.string.app_theme)).apply();


                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.appThemeSecond).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            themeSelector.getSharedPreferences().edit().putString(getString(R.string.theme_key), getString(R.string.app_theme_second)).apply();


                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.appThemebw).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            themeSelector.getSharedPreferences().edit().putString(getString(R.string.theme_key), getString(R.string.app_theme_bw)).apply();


                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.appThemeRed).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The red value is stored like the others. The scan list adapter
                            // compares only against app_theme, app_theme_second and app_theme_bw,
                            // so it sets no row colour for this value.
                            themeSelector.getSharedPreferences().edit().putString(getString(R.string.theme_key), getString(R.string.app_theme_red)).apply();


                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    return true;
                }
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the two switch keys are handled. Any other key, such as the theme key, falls
            // through with no action.
            if (key.equals(getString(R.string.front_cam_key))) {
                //set the default value
                if (sharedPreferences.getBoolean(getString(R.string.front_cam_key),false)) {
                    // setDefaultValue changes only the default used when no value is stored. While
                    // a stored value exists, the switch shows the stored value.
                    frontCam.setDefaultValue(true);
                    frontCam.setEnabled(true);
                    // Writes back the value just read, so the stored value does not change. The
                    // switch stays enabled either way, so it can be turned back on.
                    sharedPreferences.edit().putBoolean(getString(R.string.front_cam_key),true).apply();

                } else {
                    // Unlike the true branch, this branch does not call setEnabled, so the switch
                    // keeps whatever enabled state it had.
                    frontCam.setDefaultValue(false);
                    sharedPreferences.edit().putBoolean(getString(R.string.front_cam_key),false).apply();
                }

            } else if (key.equals(getString(R.string.vol_click_key))) {
                // Handles the volume-shutter key the same way as the front-camera switch above.
                if (sharedPreferences.getBoolean(getString(R.string.vol_click_key),false)) {
                    volumeClick.setDefaultValue(true);
                    volumeClick.setEnabled(true);
                    sharedPreferences.edit().putBoolean(getString(R.string.vol_click_key),true).apply();

                } else {
                    volumeClick.setDefaultValue(false);
                    sharedPreferences.edit().putBoolean(getString(R.string.vol_click_key),false).apply();
                }
            }
        }
    }
}
