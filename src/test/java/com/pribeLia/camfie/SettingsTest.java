/*
 * Robolectric tests for the Settings screen and its PrefFragment. Before each test the Settings
 * activity is started, the main looper is idled and the fragment is found at android.R.id.content.
 * Changes made in the fragment are written to the default SharedPreferences, and MainActivity
 * instances built afterwards must pick them up: the front camera, volume-key capture and theme.
 * The share, policy and back actions are checked through the intents the activity starts.
 */
package com.pribeLia.camfie;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TestDevice is registered as a shadow, so cameras and captures in these tests go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class SettingsTest {
    private Settings settings;
    private Settings.PrefFragment fragment;

    @Before
    public void setUp() {
        TestDevice.setUp();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The idle lets the fragment transaction run, so the lookup below finds the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (Settings.PrefFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private android.content.SharedPreferences prefs() {
        // These are the same default preferences that Settings and later activities read.
        return PreferenceManager.getDefaultSharedPreferences(settings);
    }

    /** Taps a preference's row in the settings list, as a finger does. */
    private void tap(android.preference.Preference preference) {
        // Rows are matched by identity, and the click goes through the ListView's item click path,
        // not through setChecked.
        android.widget.ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // Work queued by the click runs before the caller reads the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void switchesReachTheCameraScreen() {
        fragment.frontCam.setChecked(true);
        fragment.volumeClick.setChecked(true);
        // The switch must still be enabled after being turned on.
        assertTrue(fragment.frontCam.isEnabled());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With front_cam on, MainActivity opens camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        TestDevice.pictures.add(TestDevice.jpeg(Color.GRAY, 8, 8));
        // With volume click on, a volume-down press takes a picture, using the JPEG added to
        // TestDevice.pictures just before.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Exactly one file must end up in the "Camfie" folder.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Camfie").list().length);

        // A switch turned off stays usable: turned on again, the front camera is back.
        tap(fragment.frontCam);
        // The default passed here is true, so reading false proves that false was stored.
        assertFalse(prefs().getBoolean(settings.getString(R.string.front_cam_key), true));
        tap(fragment.frontCam);
        // The default passed here is false, so reading true proves that true was stored.
        assertTrue(prefs().getBoolean(settings.getString(R.string.front_cam_key), false));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new MainActivity opens camera 1 again after the switch was tapped back on.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Back on the back camera, the switch button turns to the front one.
        fragment.frontCam.setChecked(false);
        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the switch off, MainActivity opens camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The switch button moves from camera 0 to camera 1.
        back.findViewById(R.id.switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void themeChooserStoresEachThemeForTheNextScreen() {
        // The three arrays run in parallel: for index i, button i must store name i, and the next
        // MainActivity must resolve colorPrimary to primary color i.
        int[] buttons = {R.id.appTheme, R.id.appThemeSecond, R.id.appThemebw, R.id.appThemeRed};
        int[] names = {R.string.app_theme, R.string.app_theme_second, R.string.app_theme_bw, R.string.app_theme_red};
        int[] primaries = {R.color.colorPrimary, R.color.orange, R.color.black, R.color.red};
        for (int i = 0; i < buttons.length; i++) {
            // The preference's click listener is called directly, and it opens the theme dialog
            // that the newest-dialog lookup reads.
            fragment.themeSelector.getOnPreferenceClickListener().onPreferenceClick(fragment.themeSelector);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(buttons[i]).performClick();
            assertEquals(settings.getString(names[i]), PreferenceManager.getDefaultSharedPreferences(settings)
                    .getString(settings.getString(R.string.theme_key), null));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TypedValue primary = new TypedValue();
            // resolveRefs is true, so primary.data holds the final colour int and can be compared
            // with the resource colour.
            main.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
            assertEquals(settings.getResources().getColor(primaries[i]), primary.data);
        }
    }

    @Test
    public void shareSendsTheDownloadTextAndPolicyShowsThePage() {
        fragment.shareApp.getOnPreferenceClickListener().onPreferenceClick(fragment.shareApp);
        // The share intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.download_msg) + settings.getString(R.string.store_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(": https://"));

        fragment.policy.getOnPreferenceClickListener().onPreferenceClick(fragment.policy);
        Intent policyIntent = next();
        assertEquals(Policy.class.getName(), policyIntent.getComponent().getClassName());
        // The policy screen is built from the intent that was actually started.
        Policy policy = Robolectric.buildActivity(Policy.class, policyIntent).setup().get();
        WebView page = policy.findViewById(R.id.webView);
        // The policy page reaches the WebView through loadDataWithBaseURL, and its data must
        // contain the page title text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Camfie privacy policy"));

        settings.onBackPressed();
        // Back from Settings starts MainActivity.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }
}
