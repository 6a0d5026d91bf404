/*
 * Stand-in for FFmpegAndroid: hears whether the ffmpeg program can run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
