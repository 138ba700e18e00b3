package com.norvevia.codec;

/**
 * MediaType class
 * audio types based on the device and product
 * Implemented used audio type
 */
public class MediaType {
    /**
     * G.711 u-law
     */
    public static final int G711U = 0;

    /**
     * G.711 a-Law
     */
    public static final int G711A = 8;

    /**
     * PCM 8K
     */
    public static final int PCM8K = 4;

    /**
     * PCM 16K
     */
    public static final int PCM16K = 7;

    /**
     * ADPCM
     */
    public static final int ADPCM = 5;

    /**
     * PCM 11K
     */
    public static final int PCM11k = 6;

    /**
     * H.264
     */
    public static final int H264 = 35;

    /**
     * AAC
     */
    public static final int AAC = 0x60;
}
