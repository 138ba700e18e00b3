/*
 * Holds validated audio track settings for MP4 writing. Each setter throws
 * IllegalArgumentException on an out-of-range value before storing it, so values set through
 * setters are always accepted ones. The four-argument constructor runs the codec, rate, size and
 * channel setters in turn; chunk number and sample count stay 0 until they are set. The
 * no-argument constructor skips validation and leaves every field at 0, a value the codec, size
 * and channel setters would reject.
 */
package com.norvevia.ntilmpeg.mp4.extras;

import java.io.Serializable;

public class MP4AudioInfo implements Serializable {
    private static final long serialVersionUID = 2054936522348787699L;

    public static final int CHANNEL_MONO = 1;

    public static final int CHANNEL_STEREO = 2;

    public static final int SAMPLE_SIZE_16_BITS = 2;

    public static final int SAMPLE_SIZE_8_BITS = 1;

    /**
     * These fields are package-private, so code in this package can assign them without going
     * through the validating setters.
     */
    int channelCount;

    int chunkNum;

    int codecId;

    int sampleCount;

    int sampleRate;

    int sampleSize;

    public MP4AudioInfo() {

    }

    public MP4AudioInfo(int codecId, int sampleRate, int sampleSize, int channelCount) {
        setCodecId(codecId);
        setSampleRate(sampleRate);
        setSampleSize(sampleSize);
        setChannelCount(channelCount);
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getChunkNum() {
        return chunkNum;
    }

    public int getCodecId() {
        return codecId;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setChannelCount(int channelCount) {
        // Only 1 and 2 pass, matching CHANNEL_MONO and CHANNEL_STEREO; 0 or 6 throws.
        if ((channelCount != 1) && (channelCount != 2)) {
            throw new IllegalArgumentException("'Channel Count' must be 'CHANNEL_MONO (1)' or 'CHANNEL_STEREO (2)'");
        }
        this.channelCount = channelCount;
    }

    public void setChunkNum(int chunkNum) {
        if (chunkNum < 0) {
            throw new IllegalArgumentException("'Chunk Num' must not be negative");
        }
        this.chunkNum = chunkNum;
    }

    public void setCodecId(int codecId) {
        // Accepts 10 through 14 inclusive, the ACODEC range in MP4Param; for example, 10 passes
        // and 9 or 15 throws.
        if ((codecId > 14) || (codecId < 10)) {
            throw new IllegalArgumentException("'Codec ID' is not accepted : " + codecId);
        }
        this.codecId = codecId;
    }

    public void setSampleCount(int sampleCount) {
        if (sampleCount < 0) {
            throw new IllegalArgumentException("'Sample Count' must not be negative");
        }
        this.sampleCount = sampleCount;
    }

    public void setSampleRate(int sampleRate) {
        // Zero is accepted here; only negative rates throw.
        if (sampleRate < 0) {
            throw new IllegalArgumentException("'Sample Rate' must not be negative");
        }
        this.sampleRate = sampleRate;
    }

    public void setSampleSize(int sampleSize) {
        // The size is counted in bytes per sample: 1 means 8-bit and 2 means 16-bit.
        if ((sampleSize != 1) && (sampleSize != 2)) {
            throw new IllegalArgumentException(
                    "'Sample Size' must be 'SAMPLE_SIZE_8_BITS (1)' or 'SAMPLE_SIZE_16_BITS (2)'");
        }
        this.sampleSize = sampleSize;
    }
}
