package com.norvevia.c2c;

import java.io.Serializable;

/**
 * Payload of a C2C command.
 */
public interface C2CCommand extends Serializable {

    /**
     * 1 = string command, 2 = byte array command.
     */
    int getCommandStructure();
}
