package com.norvevia.codec;

/**
 * Values for the nDispType argument of CreateVideoDecode.
 */
public class DisplayType {
    /**
     * RGBA format
     */
    public static final int FMT_RGBA = 0;
    /**
     * YUV420 format
     */
    public static final int FMT_YUV420 = 1;
}
