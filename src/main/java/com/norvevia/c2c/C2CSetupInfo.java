/*
 * Pairs a maximum line count with a C2CAVBufferSetup object, and both are plain mutable fields.
 */
package com.norvevia.c2c;

public class C2CSetupInfo {
    private int maxLine;
    private C2CAVBufferSetup avBufferSetup;

    /**
     * Private, so code outside the class must build instances through the public constructor and
     * supply both values.
     */
    private C2CSetupInfo() {
    }

    public C2CSetupInfo(int maxLine, C2CAVBufferSetup avBufferSetup) {
        this.maxLine = maxLine;
        this.avBufferSetup = avBufferSetup;
    }

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }

    public void setAvBufferSetup(C2CAVBufferSetup avBufferSetup) {
        this.avBufferSetup = avBufferSetup;
    }

    public int getMaxLine() {
        return maxLine;
    }

    public C2CAVBufferSetup getAvBufferSetup() {
        return avBufferSetup;
    }
}
