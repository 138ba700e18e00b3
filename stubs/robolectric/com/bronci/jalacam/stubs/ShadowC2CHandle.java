package com.bronci.jalacam.stubs;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CInitInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native C2C network library (libntil-android-c2c) behind {@link C2CHandle}, as a
 * Robolectric shadow of its native methods. It plays the registration server too: accounts are
 * issued by {@code _getRegistrationUID}/{@code _getRegistrationPassword}, and a register request
 * succeeds only on a loopback server with the password issued for that account. Connections,
 * commands and notification requests go to the {@link StandInCamera}s; each gets a line id of its
 * own. A connected camera streams its video and audio on the line until it is terminated.
 * Events reach the app as the library sends them: on a thread of their own, after the call that
 * caused them has returned.
 */
@Implements(value = C2CHandle.class, isInAndroidSdk = false)
public class ShadowC2CHandle {

    public static final String VERSION = "stand-in 1.0";

    private static ScheduledExecutorService sNative;
    private static ShadowC2CHandle sLibrary;
    private static boolean sInitialized;
    private static boolean sRegistered;
    private static String sPeerId;
    private static int sNextLine;
    private static final Map<Integer, Line> sLines = new HashMap<>();

    /** A media line to a camera, streaming while it is alive. */
    private static class Line {
        final StandInCamera camera;
        ScheduledFuture<?> stream;

        Line(StandInCamera camera) {
            this.camera = camera;
        }
    }

    @RealObject
    private C2CHandle mRealHandle;

    /** The library as first loaded (after each test, through {@link StandIns}). */
    public static void reset() {
        if (sNative != null) {
            sNative.shutdownNow();
        }
        sNative = null;
        sLibrary = null;
        sInitialized = false;
        sRegistered = false;
        sPeerId = null;
        sNextLine = 0;
        sLines.clear();
    }

    /** The peer id the phone registered under, or null while it is not registered. */
    public static String getRegisteredPeerId() {
        return sPeerId;
    }

    @Implementation
    protected String getVersionString() {
        return VERSION;
    }

    @Implementation
    protected int _initialize2(C2CInitInfo initInfo) {
        if (sInitialized) {
            return -1;
        }
        sInitialized = true;
        sNative = Executors.newSingleThreadScheduledExecutor();
        sLibrary = this;
        return 0;
    }

    @Implementation
    protected int _deInitialize() {
        sInitialized = false;
        sRegistered = false;
        sPeerId = null;
        return 0;
    }

    @Implementation
    protected String _getRegistrationUID(String suffix, String domain) {
        return suffix + (100000 + new Random().nextInt(900000)) + "@" + domain;
    }

    @Implementation
    protected String _getRegistrationPassword(String uid) {
        return passwordOf(uid);
    }

    @Implementation
    protected int _startRegisterProcess(String server, String uid, String password) {
        if (!sInitialized) {
            return -1;
        }
        final String user = uid.split("@")[0];
        int reason = 0;
        if (!isLoopback(server)) {
            reason = 5; // server no response
        }
        else if (!passwordOf(user).equals(password)) {
            reason = 2; // unauthorized
        }
        final int fail = reason;
        sRegistered = false;
        callback(-1, 1, 0);
        sNative.schedule(new Runnable() {
            @Override
            public void run() {
                if (fail != 0) {
                    callback(-1, 4, fail);
                    return;
                }
                sRegistered = true;
                sPeerId = uid;
                callback(-1, 3, 0, uid, passwordOf(uid + "#token"));
            }
        }, 50, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Implementation
    public boolean isRegistrationDone() {
        return sRegistered;
    }

    @Implementation
    protected int _startConnection(String peerId, String account, String password, String message) {
        final int line = sNextLine++;
        final StandInCamera camera = StandInCamera.find(peerId);
        if (camera == null || !camera.online) {
            callback(line, 12, 0); // 404: not reachable
        }
        else if (!camera.account.equals(account) || !camera.password.equals(password)) {
            callback(line, 6, 2); // outgoing error: unauthorized
        }
        else {
            final Line connected = new Line(camera);
            synchronized (sLines) {
                sLines.put(line, connected);
            }
            callback(line, 10, 0); // P2P mode: connected
            final C2CHandle handle = mRealHandle;
            connected.stream = sNative.scheduleAtFixedRate(new Runnable() {
                int tick;

                @Override
                public void run() {
                    int ms = tick * 20;
                    ReflectionHelpers.callInstanceMethod(handle, "AudioStreamCallback",
                            ClassParameter.from(int.class, line), ClassParameter.from(byte[].class, camera.audioFrame(tick)),
                            ClassParameter.from(int.class, StandInCamera.AUDIO_SAMPLES * 2), ClassParameter.from(int.class, 4),
                            ClassParameter.from(int.class, tick * StandInCamera.AUDIO_SAMPLES), ClassParameter.from(int.class, tick));
                    if (ms % (1000 / StandInCamera.FPS) < 20) {
                        int seq = ms * StandInCamera.FPS / 1000;
                        byte[] frame = camera.videoFrame(seq);
                        // (line, frame, length, payload H264, timestamp, frame rate, frame type I, sequence)
                        ReflectionHelpers.callInstanceMethod(handle, "VideoStreamCallback",
                                ClassParameter.from(int.class, line), ClassParameter.from(byte[].class, frame),
                                ClassParameter.from(int.class, frame.length), ClassParameter.from(int.class, 35),
                                ClassParameter.from(int.class, ms), ClassParameter.from(int.class, StandInCamera.FPS),
                                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, seq));
                    }
                    tick++;
                }
            }, 100, 20, TimeUnit.MILLISECONDS);
        }
        return line;
    }

    @Implementation
    protected int _terminateConnection(int line) {
        Line closed;
        synchronized (sLines) {
            closed = sLines.remove(line);
        }
        if (closed == null) {
            return -1;
        }
        closed.stream.cancel(false);
        closed.camera.speakerOn = false;
        return 0;
    }

    @Implementation
    public int queryTransmissionMode(int line) {
        return isMediaSessionAlive(line) ? C2CHandle.TRANS_MODE_P2P : C2CHandle.TRANS_MODE_NONE;
    }

    @Implementation
    public boolean isMediaSessionAlive(int line) {
        synchronized (sLines) {
            return sLines.containsKey(line);
        }
    }

    /** The camera on a live line, or null. */
    private static StandInCamera cameraOf(int line) {
        synchronized (sLines) {
            Line alive = sLines.get(line);
            return alive == null ? null : alive.camera;
        }
    }

    /** A command to a camera by its peer id: a line of its own, the answer on it (event 22). */
    @Implementation
    protected int _sendCommandByProtocol(String peerId, String account, String password, String message) {
        int line = sNextLine++;
        StandInCamera camera = StandInCamera.find(peerId);
        if (camera == null || !camera.online) {
            callback(line, 21, 9, peerId); // remote unreached
        }
        else if ((!camera.account.equals(account) || !camera.password.equals(password))
                && (!camera.setupAccount.equals(account) || !camera.setupPassword.equals(password))) {
            callback(line, 21, 2, peerId); // unauthorized
        }
        else {
            answer(line, camera, message);
        }
        return line;
    }

    /** A command on a live line: the answer comes on that line. */
    @Implementation
    protected int _sendCommandByProtocolViaConnection(int line, String message) {
        StandInCamera camera = cameraOf(line);
        if (camera == null) {
            return -1;
        }
        answer(line, camera, message);
        return 0;
    }

    private void answer(int line, StandInCamera camera, String message) {
        String reply = camera.answer(message);
        if (reply == null) {
            callback(line, 21, 1, camera.peerId); // command error
        }
        else {
            callback(line, 22, 0, camera.peerId, reply);
        }
    }

    /** Talk-back on and off: the camera answers the PLAYBACK command on the line. */
    @Implementation
    protected int _sendCommandByRtp(final int line, final String tag, String message, boolean status) {
        final StandInCamera camera = cameraOf(line);
        if (camera == null || !"PLAYBACK".equals(tag)) {
            return -1;
        }
        camera.speakerOn = "1".equals(message);
        final byte[] answer = (camera.speakerOn ? "PLAYBACK_ON" : "PLAYBACK_OFF").getBytes();
        final C2CHandle handle = mRealHandle;
        sNative.schedule(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(handle, "StreamCommandCallback",
                        ClassParameter.from(int.class, line), ClassParameter.from(int.class, C2CHandle.RTP_COMMAND_ACK),
                        ClassParameter.from(String.class, tag), ClassParameter.from(byte[].class, answer));
            }
        }, 100, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Implementation
    public int audioPutInData(int line, byte[] buffer, int size, int timestamp, int seq, int flag, int payload) {
        StandInCamera camera = cameraOf(line);
        if (camera == null) {
            return -1;
        }
        camera.play(size);
        return size;
    }

    /** Notifications: a camera that the server knows takes the request of a registered phone. */
    @Implementation
    protected int _setNotification2(String token, String peerId, int status, String packageName) {
        return notification(peerId, status, 0);
    }

    @Implementation
    protected int _setC2CNotification2(String uid, String peerId, int status, String packageName) {
        return notification(peerId, status, 1);
    }

    @Implementation
    protected int _resetAllNotification() {
        for (StandInCamera camera : StandInCamera.all()) {
            camera.notifyType = -1;
        }
        return 0;
    }

    private int notification(String peerId, int status, int type) {
        int line = sNextLine++;
        StandInCamera camera = StandInCamera.find(peerId);
        if (!sRegistered) {
            callback(line, 30, 5, peerId, 0); // server no response
        }
        else if (camera == null) {
            callback(line, 30, 9, peerId, 0); // remote unreached
        }
        else {
            camera.notifyType = status == 0 ? -1 : type;
            callback(line, 29, 0, peerId, type);
        }
        return line;
    }

    /**
     * A camera raises an alert: it reaches the phone when the phone is registered and has set the
     * camera's notifications through the C2C service.
     */
    public static boolean alert(String peerId, String message) {
        StandInCamera camera = StandInCamera.find(peerId);
        if (sLibrary == null || !sRegistered || camera == null || camera.notifyType != 1) {
            return false;
        }
        sLibrary.callback(-1, 28, 0, peerId, message, "");
        return true;
    }

    /**
     * Raises a protocol event, as the library does, after the current call has returned and the
     * network's time has passed.
     */
    void callback(final int lineId, final int event, final int sub, final Object... data) {
        final C2CHandle handle = mRealHandle;
        sNative.schedule(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(handle, "ProtocolMessageCallback",
                        ClassParameter.from(int.class, lineId), ClassParameter.from(int.class, event),
                        ClassParameter.from(int.class, sub),
                        ClassParameter.from(Object[].class, data.length == 0 ? null : data));
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    private static boolean isLoopback(String server) {
        try {
            return InetAddress.getByName(server).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** The registration server's password for an account: a digest of it. */
    private static String passwordOf(String uid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uid.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
