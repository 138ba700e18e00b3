/*
 * Carries a numeric reason code from a failed audio stream operation; the no-argument constructor
 * leaves the code at -1 because no reason was supplied.
 */
package com.norvevia.media;

public class AudioStreamException extends Exception {

    private static final long serialVersionUID = -2946112034432148438L;

    public int mReason = -1;

    public AudioStreamException() {
        super();
    }

    public AudioStreamException(int reason) {
        super("reasonCode=" + reason);
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
