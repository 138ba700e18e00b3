/*
 * Read-only receiver and transmit counts. Nothing in the class assigns them, so both read 0 by
 * default.
 */
package com.norvevia.c2c;

public class RTPBufferInfo {
    private int receiverNum;
    private int transmitNum;

    public int getReceiverNum() {
        return this.receiverNum;
    }

    public int getTransmitNum() {
        return this.transmitNum;
    }
}
