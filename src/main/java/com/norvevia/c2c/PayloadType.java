package com.norvevia.c2c;

/**
 * Payload type of a media frame, with the codes of {@link C2CHandle.PayloadType}. JPG and JPEG
 * share code 26, so a lookup by code that keeps the last match gives JPEG.
 */
public enum PayloadType {
    /**
     * UNKNOWN carries -1 rather than a C2CHandle code.
     */
    UNKNOWN(-1),
    G711_U(C2CHandle.PayloadType.G711_U),
    ADPCM(C2CHandle.PayloadType.ADPCM),
    PCM_8K(C2CHandle.PayloadType.PCM_8K),
    PCM_11K(C2CHandle.PayloadType.PCM_11K),
    PCM_16K(C2CHandle.PayloadType.PCM_16K),
    G711_A(C2CHandle.PayloadType.G711_A),
    G711_16(C2CHandle.PayloadType.G711_16),
    ADPCM_11K(C2CHandle.PayloadType.ADPCM_11K),
    ADPCM_16K(C2CHandle.PayloadType.ADPCM_16K),
    G729(C2CHandle.PayloadType.G729),
    H263(C2CHandle.PayloadType.H263),
    H264(C2CHandle.PayloadType.H264),
    MPEG4(C2CHandle.PayloadType.MPEG4),
    JPG(C2CHandle.PayloadType.JPG),
    /**
     * Declared after JPG, so a last-match lookup of code 26 gives JPEG.
     */
    JPEG(C2CHandle.PayloadType.JPEG),
    AAC(C2CHandle.PayloadType.AAC);

    /**
     * Package-visible, so c2c code can read it directly as well as through getCode.
     */
    final int code;

    PayloadType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
