/*
 * Deprecated value holder for one connection's resources: a socket number, a network mode, caller
 * and callee relay ports, and the peer's address and port. Public getters expose every field,
 * while construction and every setter stay inside the package. toString renders all six fields on
 * separate lines.
 */
package com.norvevia.c2c;

import java.io.Serializable;

/**
 * C2C resource information.
 */
@Deprecated
public class C2CResourceInfo implements Serializable {
    private static final long serialVersionUID = 3469641301689405927L;
    /**
     * Intended values for mode, but neither the constructor nor setMode checks mode against them,
     * so any int is stored.
     */
    public static final int NETWORK_MODE_UDP = 0;
    public static final int NETWORK_MODE_TCP = 1;

    private int socket;
    private int mode;
    private int relayCalleePort;
    private int relayCallerPort;
    private String peerIPAddr;
    private int peerPort;

    /**
     * Constructors and setters are package-private, so code outside com.norvevia.c2c can read an
     * instance but never build or change one.
     */
    C2CResourceInfo() {
    }

    /**
     * Stores each argument as given, with no range or null check, so peerIPAddr can be null.
     */
    C2CResourceInfo(int socket, int mode, int relayCalleePort, int relayCallerPort, String peerIPAddr, int peerPort) {
        this.socket = socket;
        this.mode = mode;
        this.relayCalleePort = relayCalleePort;
        this.relayCallerPort = relayCallerPort;
        this.peerIPAddr = peerIPAddr;
        this.peerPort = peerPort;
    }

    public int getSocket() {
        return socket;
    }

    void setSocket(int socket) {
        this.socket = socket;
    }

    public int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    public int getRelayCalleePort() {
        return relayCalleePort;
    }

    void setRelayCalleePort(int relayCalleePort) {
        this.relayCalleePort = relayCalleePort;
    }

    public int getRelayCallerPort() {
        return relayCallerPort;
    }

    void setRelayCallerPort(int relayCallerPort) {
        this.relayCallerPort = relayCallerPort;
    }

    public String getPeerIPAddr() {
        return peerIPAddr;
    }

    void setPeerIPAddr(String peerIPAddr) {
        this.peerIPAddr = peerIPAddr;
    }

    public int getPeerPort() {
        return peerPort;
    }

    void setPeerPort(int peerPort) {
        this.peerPort = peerPort;
    }

    /**
     * Prints mode as its number rather than a name: for example, mode 1 gives "Network Mode : 1".
     * An unset peerIPAddr appears as "null", and the last line has no trailing newline.
     */
    public String toString() {
        String socket = "Socket : " + this.socket + "\n";
        String mode = "Network Mode : " + this.mode + "\n";
        String relayCalleePort = "Relay Callee Port : " + this.relayCalleePort + "\n";
        String relayCallerPort = "Relay Caller Port : " + this.relayCallerPort + "\n";
        String peerAddress = "Peer IP Address : " + this.peerIPAddr + "\n";
        String addressPort = "Peer Port : " + this.peerPort;
        return socket + mode + relayCalleePort + relayCallerPort + peerAddress + addressPort;
    }
}
