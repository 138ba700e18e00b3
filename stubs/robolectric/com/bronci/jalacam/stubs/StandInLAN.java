package com.bronci.jalacam.stubs;

import com.drabelix.wrapper.AVAPIsWrapper;

import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Stand-in for the cameras' side of the LAN search (a device service). The app sends its query
 * from its own UDP port 10000 to port 10000 of the search address (-Dlan.search.address, this
 * machine) and reads the answers on port 9999. On one machine that query lands on the app's own
 * port 10000, so the cameras read it there, from the app's sending socket, as they would on
 * theirs. Each online camera on the phone's network answers: on a camera's hotspot that camera
 * alone, else all. The first camera answers in plain text, the others encrypted (AES-ECB with the
 * key that the app decrypts with).
 */
public class StandInLAN {

    public static final int PORT = 32100;
    private static final String KEY = "AES_KEY_PLACEHOLDER";
    private static Thread sThread;

    /** Starts answering searches, once for the process. */
    public static synchronized void start() {
        if (sThread == null) {
            sThread = new Thread(StandInLAN::listen, "LAN search");
            sThread.setDaemon(true);
            sThread.start();
        }
    }

    private static void listen() {
        byte[] buf = new byte[1024];
        while (true) {
            DatagramSocket socket = ReflectionHelpers.getStaticField(AVAPIsWrapper.class, "sendsock");
            try {
                if (socket == null || socket.isClosed()) {
                    Thread.sleep(50);
                    continue;
                }
                socket.setSoTimeout(200);
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                socket.receive(query);
                for (StandInCamera camera : StandInCamera.all()) {
                    String joined = StandInWiFi.joined();
                    boolean onHotspot = joined != null && joined.startsWith("JalaCam-");
                    if (camera.online && (!onHotspot || joined.equals(StandInWiFi.hotspot(camera)))) {
                        byte[] reply = reply(camera).getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, query.getAddress(), 9999));
                    }
                }
            } catch (Exception e) {
                // the app closed its socket, or no query came: look again
            }
        }
    }

    /**
     * The answer: model, channels, then device id, address, five empty fields, IMEI, MAC, encrypted
     * UID, firmware, UID (with its server) and password; encrypted, the part from the device id on
     * is the third field.
     */
    static String reply(StandInCamera camera) throws Exception {
        String id = camera.peerId.substring(0, 6);
        String fields = id + ",127.0.0.1:" + PORT + ",,,,,," + "35000000" + id.substring(2) + ",02:00:00:00:"
                + id.substring(2, 4) + ":" + id.substring(4) + ",," + camera.firmware + "," + camera.peerId + "," + camera.password;
        if (camera == StandInCamera.all().get(0)) {
            return camera.model + ",1," + fields;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8)), "AES"));
        return camera.model + ",1," + Base64.encodeToString(cipher.doFinal(fields.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
