package com.norvevia.c2c.ardt;

/**
 * IoTCamera Event Listener class
 * Provides an interface for handling ARDTEvent
 */
public class ARDTEventListener {

    /**
     * <b>ARDT event handle interface</b>
     *
     * @param eventType communication event
     */
    protected void ARDTEvent(int eventType, ARDTInfo info) {
        // default empty implement to handle ARDT event.
    }
}
