/*
 * Wraps a native MP4 demuxer library that is loaded when the class is initialised. Each object
 * fetches a native instance handle while its fields are initialised, before the constructor body
 * runs, and keeps it in a private field that no Java code here reads. The native methods open a
 * file, report track, timescale and buffer information, look up chunk and sample offsets, and read
 * video, audio, parameter-set and chunk data into caller-supplied byte arrays. Several methods
 * take their ids and indices as Integer objects rather than int values.
 */
package com.norvevia.ntilmpeg.mp4.extras;

public class MP4cDemuxer {

    static {
        System.loadLibrary("ntil-android-mp4c-demuxer");
    }

    /**
     * This native call runs as part of every construction, so an exception thrown by it makes new
     * MP4cDemuxer() fail.
     */
    private Object nativeInstance = GetDemuxerInstance();

    public native void CloseDemuxer();

    public native void DemuxerInit();

    public native int GetAudioInfo();

    public native long GetAudioMaxDataLen();

    public native int GetAudioOffsetLen(Integer chunk, Integer select, Integer sample);

    public native byte GetCodecID(String info);

    public native String GetCodecName(byte info);

    public native double GetDemuxMediaVideoBufferInfo();

    public native int GetDemuxOwnIOInfo();

    public native double GetDemuxTableBufferInfo();

    public native byte GetDemuxerIOInfo();

    public native Object GetDemuxerInstance();

    public native long GetMvhdDuration();

    public native long GetMvhdTimescale();

    public native int GetPauOffsetLen(Integer chunk, Integer select, Integer sample);

    public native long GetPauScale();

    public native int GetVideoInfo();

    public native long GetVideoMaxDataLen();

    public native int GetVideoOffsetLen(Integer chunk, Integer select, Integer sample);

    public native byte IsFitAudioTimeDist();

    public native int OpenFile(String name);

    public native int ReadAudioData(Integer iAudio_id, byte bAudio_data[], int AudioDataLen);

    public native long ReadAudioTimeDist(Integer iAudioTimeDist);

    public native byte ReadIsKeyFrame(Integer keyFrame_id);

    public native int ReadPPSData(Integer pps_id, byte bPH_data[], int ph_len);

    public native int ReadPauChunk(Integer chunk_id, Integer sample_id, byte buffer[], int buff_len);

    public native int ReadSPSData(Integer sps_id, byte bSPS_data[], int sps_len);

    public native int ReadVideoData(Integer iNal_id, byte bNalData[], int NalDataLen);

    public native long ReadVideoTimeDist(Integer iVideoTimeDist);

    public native void SetDemuxMediaBuffer();

    public native void SetDemuxOwnIO();

    public native void SetDemuxTableBuffer();
}
