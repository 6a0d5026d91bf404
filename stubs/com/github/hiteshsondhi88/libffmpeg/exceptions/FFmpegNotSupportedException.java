/*
 * Stand-in for FFmpegAndroid: thrown when the ffmpeg program cannot run on this machine.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
