package com.bronci.jalacam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IP cameras (a device): a small table of cameras that the C2C stand-in
 * ({@link ShadowC2CHandle}) reaches by peer id. Each one draws its own picture, numbered per frame,
 * and sends it as a JPEG in the video stream; it sends 8 kHz PCM audio and keeps the talk-back
 * audio it is sent.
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
    public final String password;
    public final String name;
    public boolean online;
    private final int mColor;

    /** Talk-back: whether the camera plays what it is sent, and how many bytes it has played. */
    public boolean speakerOn;
    public long talkBackBytes;
    /** The notification type set for this camera (0 Google, 1 C2C), -1 while none is set. */
    public int notifyType = -1;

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
        cameras.add(new StandInCamera("JC1001@127.0.0.1", "admin", "12345678", "Front door", true, 0xFF2E7D32));
        cameras.add(new StandInCamera("JC1002@127.0.0.1", "admin", "garden22", "Garden", true, 0xFF1565C0));
        cameras.add(new StandInCamera("JC1003@127.0.0.1", "admin", "12345678", "Garage", false, 0xFF6A1B9A));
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
