package com.bronci.jalacam.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norvevia.codec.DisplayType;
import com.norvevia.codec.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native video decoder library (libmediacodec) behind {@link MediaCodec}, as a
 * Robolectric shadow of its native methods. A video frame is the bytes of a picture (the stand-in
 * cameras send JPEG under payload 35): it is decoded with BitmapFactory into an ARGB_8888 bitmap
 * whose pixels, 4 bytes each, are copied out with copyPixelsToBuffer, the bytes StreamView loads
 * back with copyPixelsFromBuffer (R,G,B,A on a device; B,G,R,A under Robolectric's native
 * graphics, which a frame needs: legacy graphics "decodes" any bytes). They are handed back as the
 * library does, synchronously from inside PushVideoDecodeData, to the private JPushVideo as
 * (channel, rgba, rgba.length, width, height, payload, timestamp, frameRate, frameType, sequence):
 * MediaDecoder and MonitorActivity read nType and nChannel as the width and the height.
 * Audio decoding (AAC) is left out: the cameras send PCM, which does not go through the decoder.
 */
@Implements(value = MediaCodec.class, isInAndroidSdk = false)
public class ShadowMediaCodec {

    @RealObject
    private MediaCodec mRealCodec;

    @Implementation
    protected int Initialize() {
        return 0;
    }

    /** Only RGBA output is made. */
    @Implementation
    protected int CreateVideoDecode(int channel, int payloadType, int dispType) {
        return dispType == DisplayType.FMT_RGBA ? 0 : -1;
    }

    @Implementation
    protected int CloseVideoDecode(int channel) {
        return 0;
    }

    /** Returns 0 once the frame has been decoded and delivered, -1 if it is not a picture. */
    @Implementation
    protected int PushVideoDecodeData(int channel, byte[] video, int length, int payloadType,
            long timestamp, int frameRate, int frameType, int sequence) {
        if (video == null || length <= 0 || length > video.length) {
            return -1;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(video, 0, length);
        if (picture == null) {
            return -1;
        }
        if (picture.getConfig() != Bitmap.Config.ARGB_8888) {
            picture = picture.copy(Bitmap.Config.ARGB_8888, false);
        }
        ByteBuffer rgba = ByteBuffer.allocate(picture.getWidth() * picture.getHeight() * 4);
        picture.copyPixelsToBuffer(rgba);
        byte[] data = rgba.array();
        ReflectionHelpers.callInstanceMethod(mRealCodec, "JPushVideo",
                ClassParameter.from(int.class, channel), ClassParameter.from(byte[].class, data),
                ClassParameter.from(int.class, data.length),
                ClassParameter.from(int.class, picture.getWidth()),
                ClassParameter.from(int.class, picture.getHeight()),
                ClassParameter.from(int.class, payloadType), ClassParameter.from(long.class, timestamp),
                ClassParameter.from(int.class, frameRate), ClassParameter.from(int.class, frameType),
                ClassParameter.from(int.class, sequence));
        return 0;
    }
}
