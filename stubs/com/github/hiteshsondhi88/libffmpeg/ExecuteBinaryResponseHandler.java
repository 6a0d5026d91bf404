/*
 * Stand-in for FFmpegAndroid: hears one ffmpeg command, on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line that ffmpeg printed. */
    public void onProgress(String message) {
    }

    /** ffmpeg failed; message is all that it printed. */
    public void onFailure(String message) {
    }

    /** ffmpeg succeeded; message is all that it printed. */
    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
