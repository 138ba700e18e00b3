package com.norvevia.c2c;

import java.io.Serializable;

/**
 * Addressing of a C2C command: which transport carries it.
 */
public interface C2CChannel extends Serializable {

    /**
     * 1 = RTP by line, 2 = protocol by peer id and login, 3 = protocol via an existing line.
     */
    int getChannel();
}
