/*
 * Lists status codes as int constants. Zero means no error. Values from -1 to -28 name failures in
 * MP4 parsing and writing, and a separate block from -101 to -105 names failures when converting
 * Java arguments such as null objects, strings and the video or audio info objects.
 */
package com.norvevia.ntilmpeg.mp4.extras;

public interface MP4ErrorCode {
    public final static int NO_ERROR = 0;

    public final static int INVALID_INPUT_PRAM = -1;

    public final static int INVALID_TOTAL_TIME = -2;

    public final static int H264_NO_START_CODE = -3;

    public final static int H264_WRONG_CODEC = -4;

    public final static int PAU_WRONG_CODEC = -5;

    public final static int PAU_WRONG_NOSIZE = -6;

    public final static int JPEG_WRONG_CODEC = -7;

    public final static int MPEG4_WRONG_CODEC = -8;

    public final static int MPEG4_VOL_TOO_LARGE = -9;

    public final static int AAC_WRONG_CODEC = -10;

    public final static int AAC_WRONG_ADTS = -11;

    public final static int AVCC_ALREADY_WRITE = -12;

    public final static int AVCC_NOT_WRITE_YET = -13;

    public final static int NOT_SPS_TYPE_NALU = -14;

    public final static int NOT_PPS_TYPE_NALU = -15;

    public final static int WRONG_SPS_INDEX = -16;

    public final static int WRONG_PPS_INDEX = -17;

    public final static int NO_VIDEO_TRACK = -18;

    public final static int NO_AUDIO_TRACK = -19;

    public final static int MVHD_NOT_FOUND = -20;

    public final static int TRAK_NOT_FOUND = -21;

    public final static int INFO_NOT_FOUND = -22;

    public final static int DYNAMIC_FAIL = -23;

    public final static int CHUNK_INDEX_ERR = -24;

    public final static int SAMPLE_INDEX_ERR = -25;

    public final static int FOPEN_ERR = -26;

    public final static int H264_SLICES_TOO_MANY = -27;

    public final static int NOMEM = -28;

    /**
     * Numbering jumps from -28 to -101, so a check such as code <= -101 separates
     * argument-conversion failures from MP4 failures.
     */
    public final static int NULL_OBJECT = -101;

    public final static int INDEX_OUT_OF_BOUNDS = -102;

    public final static int PARSE_JSTRING_FAIL = -103;

    public final static int PARSE_VIDEO_INFO_FAIL = -104;

    public final static int PARSE_AUDIO_INFO_FAIL = -105;
}
