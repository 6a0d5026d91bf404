/*
 * Stand-in for FFmpegAndroid, whose package holds only Android builds of ffmpeg: it runs this
 * machine's ffmpeg program with the same arguments in a background process and reports to the
 * handler on the main thread: onStart, onProgress for each line printed, onSuccess or onFailure
 * by the exit status, then onFinish. One command runs at a time.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String PROGRAM = "ffmpeg";
    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Reports onSuccess when the ffmpeg program answers, onFailure when it does not. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        boolean answers;
        try {
            Process process = new ProcessBuilder(PROGRAM, "-version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            answers = process.waitFor() == 0;
        } catch (IOException e) {
            answers = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            answers = false;
        }
        if (answers) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * The command runs the ffmpeg program found on this machine's path; the flag that blocks a
     * second command is cleared only on the main looper, so a test must idle the looper before the
     * next execute.
     */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("An FFmpeg command is already running");
        }
        running = true;
        final List<String> command = new ArrayList<>();
        command.add(PROGRAM);
        command.addAll(Arrays.asList(cmd));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    // No one answers ffmpeg's questions (such as whether to overwrite a file).
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    output.append(e.getMessage());
                    success = false;
                } catch (InterruptedException e) {
                    success = false;
                }
                final String message = output.toString();
                final boolean succeeded = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        if (succeeded) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
