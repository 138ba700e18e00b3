/*
 * Read-side contract for a media frame, giving the payload type both as a value and as a raw code,
 * plus the bytes and their length.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public interface MediaFrame extends Serializable {
    interface PayloadTypeCode extends C2CHandle.PayloadType {
    }

    PayloadType getPayloadType();

    int getPayloadTypeCode();

    byte[] getData();

    int getLength();
}
