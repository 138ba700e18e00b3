package com.bronci.jalacam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the IP cameras (a device): a small table of cameras that the C2C stand-in
 * ({@link ShadowC2CHandle}) reaches by peer id. Each one draws its own picture, numbered per frame,
 * and sends it as a JPEG in the video stream; it sends 8 kHz PCM audio and keeps the talk-back
 * audio it is sent. It answers the app's commands from its own settings, SD card and firmware.
 */
public class StandInCamera {

    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    public static final int FPS = 15;
    /** PCM samples per audio packet: 20 ms at 8 kHz. */
    public static final int AUDIO_SAMPLES = 160;

    private static List<StandInCamera> sCameras = table();

    public final String peerId;
    public final String account;
    /** Its password; the app may change it (818). */
    public String password;
    public final String name;
    public boolean online;
    private final int mColor;

    /** Talk-back: whether the camera plays what it is sent, and how many bytes it has played. */
    public boolean speakerOn;
    public long talkBackBytes;
    /** The notification type set for this camera (0 Google, 1 C2C), -1 while none is set. */
    public int notifyType = -1;

    /**
     * Settings, in the order of BCAM_SET: PIR sensitivity (0-5), flip (0/1), SD recording (0/1),
     * night vision (0-2), clip length (20-180 s), battery warning (1-99 %), awake time (0 or
     * 30-180 s), battery life (1-100 %), time zone (-14..19), power line (1 50 Hz, 2 60 Hz).
     */
    public final int[] settings = {3, 0, 1, 2, 60, 20, 60, 85, 8, 1};
    private static final int[][] RANGES = {{0, 5}, {0, 1}, {0, 1}, {0, 2}, {20, 180}, {1, 99}, {0, 180}, {1, 100}, {-14, 19}, {1, 2}};
    /** SD card, in KB. */
    public long sdTotal = 8388608;
    public long sdFree = 5242880;
    public String vendor = "Jalacam";
    public String model = "JC-100";
    public String firmware = "1.0.3";
    /** Environment mode: 0 indoor, 1 outdoor. */
    public int environment = 0;
    /** Service-type (capability) word of the 0x101 reply to the 0x100 request. */
    public int serviceType = 0;
    public int wifiResets;
    /** The firmware version the camera has accepted to upgrade to, or null. */
    public String upgradingTo;
    /** The setup account that the app's hotspot setup signs in with, and its password. */
    public String setupAccount = "setupuser";
    public String setupPassword = "YOUR_CAMERA_PASSWORD";
    /** The home Wi-Fi the camera was given (IOCTRL 834), or null. */
    public String wifiSsid;
    public String wifiKey;

    public StandInCamera(String peerId, String account, String password, String name, boolean online, int color) {
        this.peerId = peerId;
        this.account = account;
        this.password = password;
        this.name = name;
        this.online = online;
        mColor = color;
    }

    private static List<StandInCamera> table() {
        List<StandInCamera> cameras = new ArrayList<>();
        cameras.add(new StandInCamera("JC1001ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "12345678", "Front door", true, 0xFF2E7D32));
        cameras.add(new StandInCamera("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "garden22", "Garden", true, 0xFF1565C0));
        cameras.add(new StandInCamera("JC1003ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "12345678", "Garage", false, 0xFF6A1B9A));
        return cameras;
    }

    public static List<StandInCamera> all() {
        return sCameras;
    }

    /** The camera with exactly this peer id, or null. */
    public static StandInCamera find(String peerId) {
        for (StandInCamera camera : sCameras) {
            if (camera.peerId.equals(peerId)) {
                return camera;
            }
        }
        return null;
    }

    static void reset() {
        sCameras = table();
    }

    /**
     * Answers a command from the app (the text after the C2C header): settings, SD card, device
     * info, firmware upgrade, Wi-Fi reset, and the binary IOCTRL requests wrapped as B64MSG. Null for what it does
     * not know.
     */
    public synchronized String answer(String command) {
        if (command.startsWith("B64MSG;")) {
            String text = command.substring(7).replace(";", "").replace('-', '+').replace('_', '/');
            byte[] request = Base64.decode(text, Base64.DEFAULT);
            ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer out = ioctrl(in.getInt(), in);
            return out == null ? null : "B64MSG;" + Base64.encodeToString(out.array(), 0, out.position(), Base64.NO_WRAP);
        }
        int eq = command.indexOf('=');
        if (eq < 0) {
            return null;
        }
        String tag = command.substring(0, eq);
        String[] items = command.substring(eq + 1).split(";");
        String head = tag + "_ACK=" + items[0] + ";" + items[1] + ";";
        if (tag.equals("BCAM_SET")) {
            if (items[2].equals("1")) {
                for (int i = 0; i < settings.length; i++) {
                    int value = Integer.parseInt(items[3 + i]);
                    if (value >= RANGES[i][0] && value <= RANGES[i][1] && (i != 6 || value == 0 || value >= 30)) {
                        settings[i] = value;
                    }
                }
            }
            StringBuilder ack = new StringBuilder(head).append(items[2]).append(';');
            for (int value : settings) {
                ack.append(value).append(';');
            }
            return ack.toString();
        }
        if (tag.equals("SD_CARD")) {
            if (items[2].equals("1")) {
                sdFree = sdTotal;
            }
            return head + items[2] + ";1;1;1;" + sdTotal + ";" + sdFree + ";";
        }
        if (tag.equals("DEV_INFO")) {
            return head + vendor + ";" + model + ";" + firmware + ";2.4.1;1F;2;";
        }
        if (tag.equals("UPGRADE_FW")) { // vendor id; device id; version; URL; vendor; model; MD5; size
            boolean accept = items[5].equals(model) && items[3].startsWith("http://") && !items[2].equals(firmware);
            if (accept) {
                upgradingTo = items[2];
            }
            return head + (accept ? "1;0;300;" : "0;1;0;");
        }
        if (tag.equals("WIFI_RST")) {
            wifiResets++;
            return head;
        }
        return null;
    }

    /** A binary IOCTRL request: its reply type and payload, or null. */
    private ByteBuffer ioctrl(int type, ByteBuffer request) {
        ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        if (type == 0x100) { // sent right after connecting: service type @0
            out.putInt(0x101);
            out.putInt(serviceType);
            return out;
        }
        if (type == 816) { // device info: two 16-byte names, firmware version (its digits) @32, free space @40, SD card @44
            out.putInt(817);
            out.put(Arrays.copyOf(name.getBytes(), 16)).put(Arrays.copyOf(model.getBytes(), 16));
            out.putInt(Integer.parseInt(firmware.replace(".", ""))).putInt(0).putInt((int) (sdFree / 1024)).putInt(1);
            return out;
        }
        if (type == 818) { // set password: old [32] @0, new [32] @32; result @0 (0 done), 4 reserved
            String old = field(request, 32);
            String now = field(request, 32);
            boolean done = old.equals(password) && !now.isEmpty();
            if (done) {
                password = now;
            }
            out.putInt(819);
            out.putInt(done ? 0 : -1).putInt(0);
            return out;
        }
        if (type == 866) { // environment mode of channel @0: channel @0, mode @4, 3 reserved
            out.putInt(867);
            out.putInt(request.getInt()).put((byte) environment).put(new byte[3]);
            return out;
        }
        if (type == 834) { // set Wi-Fi: SSID @0 (32 bytes), key @32 (64); it joins the network when the key opens it
            wifiSsid = field(request, 32);
            wifiKey = field(request, 64);
            boolean joined = StandInWiFi.opens(wifiSsid, wifiKey);
            if (joined) {
                StandInSmartEZ.homeSsid.put(peerId, wifiSsid);
            }
            out.putInt(835);
            out.putInt(joined ? 0 : -1);
            return out;
        }
        return null;
    }

    /** The next NUL-terminated string field of the given size in a request. */
    private static String field(ByteBuffer request, int size) {
        byte[] bytes = new byte[size];
        request.get(bytes);
        int end = 0;
        while (end < size && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end);
    }

    /** Frame number seq of the camera's picture, as a JPEG. */
    public byte[] videoFrame(int seq) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        int x = (seq * 8) % WIDTH;
        canvas.drawRect(x, HEIGHT - 60, x + 60, HEIGHT, paint);
        paint.setTextSize(48);
        canvas.drawText(name, 40, 90, paint);
        paint.setTextSize(32);
        canvas.drawText(peerId, 40, 150, paint);
        canvas.drawText("frame " + seq, 40, 210, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Audio packet seq: a 440 Hz tone, 16-bit little-endian PCM. */
    public byte[] audioFrame(int seq) {
        byte[] pcm = new byte[AUDIO_SAMPLES * 2];
        for (int i = 0; i < AUDIO_SAMPLES; i++) {
            int n = seq * AUDIO_SAMPLES + i;
            short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Plays talk-back audio while the speaker is on. */
    public void play(int size) {
        if (speakerOn) {
            talkBackBytes += size;
        }
    }
}
