/*
 * Holds validated video track settings for MP4 writing, with setters that throw
 * IllegalArgumentException on out-of-range values before storing. The four-argument constructor
 * validates codec, width, height and frame rate, while bit rate and frame count stay 0 until set.
 * The no-argument constructor leaves every field at 0 without validation, and a width or height of
 * 0 is a value the setters would reject.
 */
package com.norvevia.ntilmpeg.mp4.extras;

import java.io.Serializable;

public class MP4VideoInfo implements Serializable {
    private static final long serialVersionUID = 6151399903264106091L;

    public static final int MAX_WIDTH_SIZE = 7680;

    public static final int MAX_HEIGHT_SIZE = 4320;

    public static final int MAX_FPS = 32767;

    int bitRate;

    int codecId;

    int fps;

    int frames;

    int height;

    int width;

    public MP4VideoInfo() {

    }

    public MP4VideoInfo(int codecId, int width, int height, int fps) {
        setCodecId(codecId);
        setWidth(width);
        setHeight(height);
        setFps(fps);
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getCodecId() {
        return codecId;
    }

    public int getFps() {
        return fps;
    }

    public int getFrames() {
        return frames;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setBitRate(int bitRate) throws IllegalArgumentException {
        if (bitRate < 0) {
            throw new IllegalArgumentException("'BitRate' must not be negative");
        }
        this.bitRate = bitRate;
    }

    public void setCodecId(int codecId) throws IllegalArgumentException {
        // Accepts 0 through 7, the VCODEC range in MP4Param; for example, 1 passes, while 8 or 255
        // throws.
        if ((codecId > 7) || (codecId < 0)) {
            throw new IllegalArgumentException("'Codec ID' is not accepted : " + codecId);
        }
        this.codecId = codecId;
    }

    public void setFps(int fps) throws IllegalArgumentException {
        if (fps < 0) {
            throw new IllegalArgumentException("'FPS' must not be negative");
        }
        // MAX_FPS is 32767, the largest short value.
        if (fps > MAX_FPS) {
            throw new IllegalArgumentException("'FPS' must be less than 32767");
        }
        // After the range checks fps lies in 0..32767, so the short cast leaves it unchanged.
        this.fps = (short) fps;
    }

    public void setFrames(int frames) throws IllegalArgumentException {
        if (frames < 0) {
            throw new IllegalArgumentException("'Frames' must not be negative");
        }
        this.frames = frames;
    }

    public void setHeight(int height) throws IllegalArgumentException {
        // Zero is rejected for height and width, unlike fps, frames and bit rate, which allow
        // zero.
        if (height <= 0) {
            throw new IllegalArgumentException("'Height' must be greater than zero");
        }
        if (height > MAX_HEIGHT_SIZE) {
            throw new IllegalArgumentException("'Height' must be less than 4320");
        }
        // Height lies in 1..4320 here, so the short cast leaves it unchanged.
        this.height = (short) height;
    }

    public void setWidth(int width) throws IllegalArgumentException {
        if (width <= 0) {
            throw new IllegalArgumentException("'Width' must be greater than zero");
        }
        // With a 7680 by 4320 limit, for example, 3840 by 2160 passes both checks, while a width
        // of 7681 throws.
        if (width > MAX_WIDTH_SIZE) {
            throw new IllegalArgumentException("'Width' must be less than 7680");
        }
        this.width = (short) width;
    }
}
