package com.norvevia.c2c.ardt;

import java.io.Serializable;

/**
 * Information of an ARDT/AFTP event, built by the native layer and handed to
 * {@link ARDTHandle#AFTPEvent(int, ARDTInfo)}.
 */
public class ARDTInfo implements Serializable {
    /**
     * Changing this value makes instances serialized under it unreadable.
     */
    private static final long serialVersionUID = -2094563214780321875L;
}
