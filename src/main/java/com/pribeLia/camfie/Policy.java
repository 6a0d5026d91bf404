/*
 * Shows a bundled HTML asset in a full-screen WebView. onCreate takes the asset name from a string
 * resource, reads the whole asset as UTF-8 text through StreamToString, and hands that text to the
 * WebView with no base URL.
 */
package com.pribeLia.camfie;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class Policy extends AppCompatActivity {
    /**
     * Copies the stream into a string 1024 chars at a time until read returns -1, and a null
     * stream yields an empty string. The stream is not closed here, so onCreate closes it after
     * the call.
     */
    public static String StreamToString(InputStream in) throws IOException {
        if(in == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        WebView webview = (WebView)findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        String file = getString(R.string.policy_file);
        AssetManager assets = getBaseContext().getAssets();
        InputStream in = null;
        try {
            in = assets.open(file, AssetManager.ACCESS_BUFFER);
            String data = StreamToString(in);
            in.close();
            webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
