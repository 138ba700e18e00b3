package com.bronci.jalacam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drabelix.utility.OnlineUdpReciever;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a camera's QR code setup (a device): a {@link StandInCamera}, just powered on and
 * not yet on any network, held before the phone's screen. Its lens sees what the screen shows; it
 * reads the QR code there ({@code <ssid>;#;<key>}), joins that Wi-Fi network when it is in
 * {@link StandInWiFi}'s surroundings and the key opens it, and then announces itself on the home
 * network: one UDP datagram {@code {"uid":<peer id>,"password":<password>}} to the broadcast
 * address (127.0.0.1 in the stand-in Wi-Fi) on the port the phone listens on. A camera that is
 * not online, that sees no QR code or whose key is refused, says nothing.
 */
public class StandInQRCamera {

    /**
     * The camera with that peer id looks at the screen; true when it joined a network and
     * announced itself.
     */
    public static boolean see(String peerId, View screen) throws IOException {
        StandInCamera camera = StandInCamera.find(peerId);
        String code = read(screen);
        int sep = code == null ? -1 : code.indexOf(";#;");
        if (camera == null || !camera.online || sep < 0) {
            return false;
        }
        String ssid = code.substring(0, sep);
        if (!StandInWiFi.opens(ssid, code.substring(sep + 3))) {
            return false;
        }
        StandInSmartEZ.homeSsid.put(camera.peerId, ssid);
        byte[] data = String.format("{\"uid\":\"%s\",\"password\":\"%s\"}", camera.peerId, camera.password)
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // The announcement goes to loopback rather than a network broadcast address, so only
            // listeners on this machine receive it.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), OnlineUdpReciever.ONLINE_PORT));
        }
        return true;
    }

    /** The text of the QR code the screen shows, or null: the picture the lens takes, decoded. */
    private static String read(View screen) {
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
