package com.bronci.jalacam.stubs;

import com.norvevia.ntilmpeg.mp4.extras.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.extras.MP4Context;
import com.norvevia.ntilmpeg.mp4.extras.MP4ErrorCode;
import com.norvevia.ntilmpeg.mp4.extras.MP4VideoInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native MP4 writer (libntil-android-mp4c-extras) behind {@link MP4Context}, as a
 * Robolectric shadow of its native methods. It writes a plain container of its own, in big-endian
 * order (DataOutputStream): the magic "JMP4", the video track (codecId, width, height, fps) and the
 * audio track (codecId, sampleRate, sampleSize, channelCount) as ints, then for each sample a type
 * byte ('I' video key frame, 'P' other video frame, 'V' MPEG-4 VOL header, 'A' raw audio,
 * 'C' ADTS AAC), its length and timestamp as ints (0 for the VOL header), and its bytes.
 * Errors are MP4ErrorCode values. encoderInit, encoderRelease: nothing to do (left unshadowed).
 */
@Implements(value = MP4Context.class, isInAndroidSdk = false)
public class ShadowMP4Context {

    private DataOutputStream mOut;

    @Implementation
    protected synchronized int createFile(String filePath, MP4VideoInfo videoInfo,
            MP4AudioInfo audioInfo) {
        if (filePath == null) {
            return MP4ErrorCode.PARSE_JSTRING_FAIL;
        }
        if (videoInfo == null) {
            return MP4ErrorCode.PARSE_VIDEO_INFO_FAIL;
        }
        if (audioInfo == null) {
            return MP4ErrorCode.PARSE_AUDIO_INFO_FAIL;
        }
        writeDone();
        try {
            mOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
            mOut.writeBytes("JMP4");
            mOut.writeInt(videoInfo.getCodecId());
            mOut.writeInt(videoInfo.getWidth());
            mOut.writeInt(videoInfo.getHeight());
            mOut.writeInt(videoInfo.getFps());
            mOut.writeInt(audioInfo.getCodecId());
            mOut.writeInt(audioInfo.getSampleRate());
            mOut.writeInt(audioInfo.getSampleSize());
            mOut.writeInt(audioInfo.getChannelCount());
            return MP4ErrorCode.NO_ERROR;
        } catch (IOException e) {
            writeDone();
            return MP4ErrorCode.FOPEN_ERR;
        }
    }

    @Implementation
    protected int writeH264(byte[] buffer, int bufferLength, int sampleCount, boolean isKeyFrame) {
        return write(isKeyFrame ? 'I' : 'P', buffer, bufferLength, sampleCount);
    }

    @Implementation
    protected int writeVOL(byte[] buffer, int length) {
        return write('V', buffer, length, 0);
    }

    @Implementation
    protected int writeAudio(byte[] buffer, int length, int sampleCount) {
        return write('A', buffer, length, sampleCount);
    }

    @Implementation
    protected int writeAdtsAAC(byte[] buffer, int length, int timestamp) {
        return write('C', buffer, length, timestamp);
    }

    @Implementation
    protected synchronized int writeDone() {
        if (mOut == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        try {
            mOut.close();
            return MP4ErrorCode.NO_ERROR;
        } catch (IOException e) {
            return MP4ErrorCode.FOPEN_ERR;
        } finally {
            mOut = null;
        }
    }

    private synchronized int write(char type, byte[] buffer, int length, int timestamp) {
        if (mOut == null || buffer == null) {
            return MP4ErrorCode.NULL_OBJECT;
        }
        if (length < 0 || length > buffer.length) {
            return MP4ErrorCode.INDEX_OUT_OF_BOUNDS;
        }
        try {
            mOut.writeByte(type);
            mOut.writeInt(length);
            mOut.writeInt(timestamp);
            mOut.write(buffer, 0, length);
            return MP4ErrorCode.NO_ERROR;
        } catch (IOException e) {
            return MP4ErrorCode.FOPEN_ERR;
        }
    }
}
