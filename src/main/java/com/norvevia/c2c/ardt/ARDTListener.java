package com.norvevia.c2c.ardt;

/**
 * IoTCamera Listener class
 * Provides an interface for socket events
 */
public interface ARDTListener {
    /**
     * <b>ARDT socket event handle interface</b>
     *
     * @param eventType communication event
     * @param id        index of ARDT manager.
     */
    void SocketEvent(int eventType, int id);
}
