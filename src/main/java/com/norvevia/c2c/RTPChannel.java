/*
 * Channel tied to one line number, whose channel code is always 1, unlike ProtocolChannel's 2 or
 * 3.
 */
package com.norvevia.c2c;

public class RTPChannel implements C2CChannel {
    private static final long serialVersionUID = -6539842145925766945L;
    private int line;

    public RTPChannel(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    @Override
    public int getChannel() {
        return 1;
    }
}
