/*
 * Channel that carries a line number, a peer id and optional login credentials. The constructor
 * used fixes the channel code: 3 for a line alone, and 2 whenever a peer id is given.
 */
package com.norvevia.c2c;

public class ProtocolChannel implements C2CChannel {
    private static final long serialVersionUID = -3867375236156742477L;

    /**
     * Starts at -1, so the credential constructor, which takes no line, leaves it at -1.
     */
    private int line = -1;
    private int channel;
    private String peerId;
    private String loginAccount;
    private String loginPassword;

    public ProtocolChannel(int line) {
        this.line = line;
        channel = 3;
    }

    public ProtocolChannel(int line, String peerId) {
        this.line = line;
        this.peerId = peerId;
        channel = 2;
    }

    public ProtocolChannel(String peerId, String loginAccount, String loginPassword) {
        this.peerId = peerId;
        this.loginAccount = loginAccount;
        this.loginPassword = loginPassword;
        channel = 2;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    public int getLine() {
        return line;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public String getLoginPassword() {
        return loginPassword;
    }
}
