package com.bronci.jalacam.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a camera's Smart-EZ setup (a device): while the phone is on the camera's hotspot
 * ({@link StandInWiFi}), it listens on UDP 127.0.0.1:40960. To
 * {@code EZSETUP=<sn>;<ch>;<senderUid>;<peerSsid>;<homeSsid>;<homeKey>;<tz>;} it answers
 * {@code EZSETUP_DONE=<sn>;<ch>;<senderUid>;<peerSsid>;<peerId>;<account>;<password>;} from its
 * table when the home network is one it finds and the key opens it, else
 * {@code EZSETUP_DENY=<sn>;<ch>;<senderUid>;<peerSsid>;}. It answers the first two
 * {@code EZSETUP_DONE_ACK}s with its DONE again and then says nothing: it has left for the home
 * network. A camera that is not online answers nothing.
 */
public class StandInSmartEZ {

    public static final int PORT = 40960;

    /** The home network each camera was set up to join, by peer id. */
    public static final Map<String, String> homeSsid = new ConcurrentHashMap<>();

    private final StandInCamera mCamera;
    private final DatagramSocket mSocket;
    private final Thread mThread;
    private String mDone;
    private int mAcks;

    StandInSmartEZ(StandInCamera camera, String ssid) {
        mCamera = camera;
        try {
            mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        } catch (IOException e) {
            throw new IllegalStateException("port " + PORT + " is taken", e);
        }
        mThread = new Thread(this::listen, "SmartEZ " + ssid);
        mThread.start();
    }

    private void listen() {
        byte[] buffer = new byte[1000];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                String reply = mCamera.online ? answer(new String(packet.getData(), 0, packet.getLength())) : null;
                if (reply != null) {
                    byte[] data = reply.getBytes();
                    mSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return; // closed: the phone has left the hotspot
            }
        }
    }

    private String answer(String command) {
        if (command.startsWith("EZSETUP_DONE_ACK=")) {
            return mDone != null && mAcks++ < 2 ? mDone : null;
        }
        if (!command.startsWith("EZSETUP=")) {
            return null;
        }
        String[] items = command.substring(8).split(";", -1);
        String head = items[0] + ";" + items[1] + ";" + items[2] + ";" + items[3] + ";";
        String home = items[4].replace("%3B", ";");
        if (!StandInWiFi.opens(home, items[5])) {
            return "EZSETUP_DENY=" + head;
        }
        homeSsid.put(mCamera.peerId, home);
        mDone = "EZSETUP_DONE=" + head + mCamera.peerId + ";" + mCamera.account + ";" + mCamera.password + ";";
        return mDone;
    }

    /** Stops listening and frees the port. */
    void stop() {
        mSocket.close();
        try {
            mThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
