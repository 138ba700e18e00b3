package com.norvevia.c2c;

import java.io.Serializable;

/**
 * Who raised an alert: the line it came on and the peer's uid and password, as the native
 * notification callback passes them.
 */
public class NotificationPacket implements Serializable {
    /**
     * Fixed, so serialized packets still read after compatible edits to this class.
     */
    private static final long serialVersionUID = 4718052923646419350L;

    private int line;
    private String uid;
    private String password;

    public NotificationPacket(int line, String uid, String password) {
        this.line = line;
        this.uid = uid;
        this.password = password;
    }
}
