/*
 * Runs two-way call audio over an IAudioStream. Captured frames from the stream go to
 * Callbacks.onAudioRecorded, and PCM handed to playbackEnqueue is cut into fixed-size frames,
 * queued in a RingBuffer and fed to the stream one frame at a time. initial must come first: it
 * saves the AudioManager settings, switches to communication mode, builds the buffer and hooks up
 * the stream callback, and startSession and stopSession then bracket streaming under
 * mAudioStreamLock. Playback clocks itself, as enqueue starts the first frame and each
 * onPlaybackFinished from the stream sends the next until the buffer empties. Separate AudioTrack
 * paths play ring-back and status tones as 8000 Hz 16-bit mono, and a broadcast receiver re-routes
 * the speaker and Bluetooth SCO when headsets come and go.
 */
package com.norvevia.app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

public class PhoneAudio {
    public String VERSION = "1.0.4.8";
    public String COMPILE_DATE = "2019/01/18 14:13";

    private static final String TAG = "PhoneAudio";
    private static final boolean DEBUG = false;
    /**
     * Playback buffer capacity in frames; with the default 20 ms frames, 30 frames hold 600 ms of
     * audio.
     */
    public static final int DEFAULT_BUFFER_SIZE_FRAMES = 30;
    /**
     * 320 bytes of 16-bit mono PCM is 160 samples, which at the default 8000 Hz rate is 20 ms per
     * frame.
     */
    public static final int DEFAULT_FRAME_SIZE_IN_BYTES = 320;
    public static final int DEFAULT_JITTER_SIZE_IN_FRAMES = 5;
    public static final int DEFAULT_SAMPLE_RATE = 8000;
    private static final boolean HANDLE_BLUETOOTH = false;
    private static final int FILTER_SIZE_IN_SAMPLES_FOR_8000_HZ = 2048;
    /**
     * Passed as the last argument of configureEchoCancellation in initial.
     */
    private static final int ECHO_BUFFER_NUMBER = 500;
    /**
     * Build.MODEL values matched exactly by mode(); those devices start sessions in MODE_IN_CALL
     * instead of MODE_IN_COMMUNICATION.
     */
    private static final String[] MODE_IN_CALL_MODELS = {"D6503"};

    private Context mContext;
    private AudioManager mAudioManager;

    /**
     * Holds whole frames waiting to be written to the stream; filled by playbackEnqueue and
     * drained one frame per playbackNextFrame call.
     */
    private RingBuffer mPlayerBuffer;
    private short[] mRemainingPlaybackData;    // 上次處理有 audio data，但因為未達一個 frame，所以暫存在這邊. 等下次處理
    private int mRemainingPlaybackDataLength;  // 長度
    /**
     * True when no frame is being fed to the stream, so the next enqueue must start playback
     * itself; set by startSession and by onPlaybackFinished on an empty buffer, cleared when
     * playbackEnqueue starts a frame.
     */
    private boolean mIsWaitingForPlayback;
    private OnPlaybackListener mOnPlaybackListener;
    private IAudioStream mAudioStream;
    /**
     * Speaker choice made through setSpeakerphoneOn, reapplied by openVoIPAudioSettings and on
     * Bluetooth disconnect.
     */
    private boolean currentSpeakerphoneOn;
    /**
     * Mode given to startSession; the headset receiver reuses it when a wired headset is plugged
     * or unplugged.
     */
    private int currentMode;
    /**
     * Mute choice from setMicrophoneMute; reapplied by openVoIPAudioSettings and read by the
     * capture callback to swap in substitute frames.
     */
    private boolean currentMicrophoneMute;
    private int SampleRate = DEFAULT_SAMPLE_RATE;
    private int mFrameSizeInBytes = DEFAULT_FRAME_SIZE_IN_BYTES;
    private int mPlaybackBufferFrames = DEFAULT_BUFFER_SIZE_FRAMES;
    private int mJitterSizeInSamples = DEFAULT_JITTER_SIZE_IN_FRAMES;
    private Callbacks mCallback;
    /**
     * Read once without the lock as a fast exit and again inside mAudioStreamLock, so start, stop
     * and enqueue act on the value seen under the lock.
     */
    private boolean mIsAudioStreaming;
    private final Object mAudioStreamLock;
    /**
     * Settings captured by initial before it changes the mode, put back by recoverAudioSettings.
     */
    private int oldMode;
    private boolean oldSpeakerphoneOn;
    private boolean oldMicrophoneMute;
    private boolean oldBluetoothScoOn;
    private static boolean m_calledLooperAlready;

    /**
     * Optional raw PCM dump targets; null means nothing is captured.
     */
    private OutputStream outRecordedSamples = null;
    private OutputStream outPlaybackSamples = null;

    static {
        m_calledLooperAlready = false;
    }

    /**
     * Only stores the stream and callbacks; the stream callback and audio settings are not touched
     * until initial runs.
     */
    public PhoneAudio(IAudioStream audioStream, Callbacks callback) {
        this.mIsAudioStreaming = false;
        this.mAudioStreamLock = new Object();
        Log.i(TAG, "PhoneAudio <init> : Version:" + VERSION + " Compile Date: " + COMPILE_DATE);
        this.mCallback = callback;
        this.mAudioStream = audioStream;
    }

    /**
     * Prefixes each message with the calling thread's id.
     */
    private static void logInfo(final String message) {
        Log.i(TAG, "(" + Thread.currentThread().getId() + ") " + message);
    }

    /**
     * Must run before any session or tone method, since they use the context, AudioManager and
     * buffer set here. The current mode, speaker, mute and SCO state are saved before the mode
     * switch, so a second call would save communication mode as the state to restore.
     */
    public void initial(Context context, int nSampleRate, int iFrameSizeBytes, int nPlaybackBufferFrames) {
        Log.i("Yeh", "getFilterSizeInSamples() = " + getFilterSizeInSamples());

        this.mContext = context;
        this.mAudioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
        this.oldMode = this.mAudioManager.getMode();
        this.oldSpeakerphoneOn = this.mAudioManager.isSpeakerphoneOn();
        this.oldMicrophoneMute = this.mAudioManager.isMicrophoneMute();
        this.oldBluetoothScoOn = this.mAudioManager.isBluetoothScoOn();
        this.mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        this.SampleRate = nSampleRate;
        this.mFrameSizeInBytes = iFrameSizeBytes;
        this.mPlaybackBufferFrames = nPlaybackBufferFrames;
        // The buffer is sized in samples per frame (16-bit PCM, so bytes / 2) and frame count; 320
        // bytes and 30 frames give 30 frames of 160 samples.
        this.mPlayerBuffer = new RingBuffer(iFrameSizeBytes / 2, this.mPlaybackBufferFrames);
        this.mAudioStream.setCallback(this.mOnAudioStreamCallbackForRecordAndPlayback);

        // The echo canceller gets the frame size in samples, a filter length scaled with the rate
        // and ECHO_BUFFER_NUMBER; the rate is passed multiplied by 1000, as startSession also
        // does.
        this.mAudioStream.configureEchoCancellation(nSampleRate * 1000, iFrameSizeBytes / 2, this.getFilterSizeInSamples(), ECHO_BUFFER_NUMBER);
    }

    private int getFilterSizeInSamples() {
        // Integer division scales by whole multiples of 8000 Hz: 8000 gives 2048, 16000 gives
        // 4096, and 11025 also gives 2048 because 11025 / 8000 is 1.
        return 2048 * (this.SampleRate / 8000);
    }

    public void initial(Context context) {
        // Uses 8000 Hz with 320-byte frames and a 30-frame buffer.
        initial(context, 8000, DEFAULT_FRAME_SIZE_IN_BYTES, DEFAULT_BUFFER_SIZE_FRAMES);
    }

    public AudioManager getAudioManager() {
        return this.mAudioManager;
    }

    /**
     * Set while a tips thread runs and cleared by that thread when it ends; stopRingBackTone does
     * not touch it.
     */
    private Thread RingBackToneThread = null;
    /**
     * Set by every start method; stopRingBackTone clears it, which ends the looping busy and
     * offline threads.
     */
    private boolean RingBackTonePlaying = false;
    /**
     * Most recently created tone track; stopRingBackTone releases this one.
     */
    private AudioTrack AudioTrackTone;

    /**
     * Plays the asset once on a new thread. The tips methods share RingBackToneThread, which is
     * cleared when its thread ends, so tips calls return immediately while one is still playing.
     */
    public void startDialWaitingTips(int mode) {
        if (this.RingBackToneThread != null) {
            return;
        }
        byte[] ringbacktoneBytes = null;
        // The flag is raised before the asset loads, so stopRingBackTone treats this tone as
        // playing from here on.
        this.RingBackTonePlaying = true;
        try {
            InputStream inputStream = this.mContext.getAssets().open("dial_waiting_8000Hz.pcm");
            // The array is sized from available() and filled by a single read; an IOException is
            // swallowed, and only a failure to open leaves the array null for the check below.
            ringbacktoneBytes = new byte[inputStream.available()];
            inputStream.read(ringbacktoneBytes);
            inputStream.close();
        } catch (IOException ex) {
        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }

        // A streaming track needs only the minimum buffer, because the blocking write below feeds
        // the whole asset through it.
        int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        // Copied into finals so the thread keeps using this track even if AudioTrackTone is later
        // replaced.
        final byte[] toneBytes = ringbacktoneBytes;
        final AudioTrack track = this.AudioTrackTone;
        this.RingBackToneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                track.play();
                // One pass through the asset, then the track is released; this tone does not loop.
                track.write(toneBytes, 0, toneBytes.length);
                track.release();
                // The flag is cleared only if the field still holds this track, so a stop followed
                // by a new tone while this thread finishes does not clear the new tone's flag.
                if (PhoneAudio.this.AudioTrackTone == track) {
                    PhoneAudio.this.RingBackTonePlaying = false;
                }
                // Clearing the thread field lets the next tips call start.
                PhoneAudio.this.RingBackToneThread = null;
            }
        });
        this.RingBackToneThread.start();
    }

    /**
     * Reads a whole asset into memory, sized from available() with one read; unlike the tips
     * methods it turns an IOException into a RuntimeException, so callers never get null.
     */
    private byte[] loadAssetsFile(String filename) {
        byte[] bytes = null;
        InputStream inputStream = null;
        try {
            inputStream = this.mContext.getAssets().open(filename);
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
        } catch (IOException ex) {
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", ex);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Returns at once while any tone is flagged as playing, including the tips tones.
     */
    public void startRingBackTone(int mode) {
        if (this.RingBackTonePlaying) {
            return;
        }
        final byte[] ringbacktoneBytes = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");
        this.RingBackTonePlaying = true;
        // Switches to call routing before the track starts; stopRingBackTone restores the saved
        // settings.
        openVoIPAudioSettings(mode);
        int buffSize = ringbacktoneBytes.length;
        // A static track sized to exactly the asset holds the whole tone, so it can loop without
        // further writes.
        this.AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STATIC);
        this.AudioTrackTone.reloadStaticData();
        this.AudioTrackTone.write(ringbacktoneBytes, 0, ringbacktoneBytes.length);
        final int loopStart = 0;
        // Loop points count frames, and a 16-bit mono frame is 2 bytes: a 16000-byte asset gives
        // loopEnd 8000, one second at 8000 Hz. A loop count of -1 repeats until the track is
        // released.
        final int loopEnd = ringbacktoneBytes.length / 2;
        final int loopCount = -1;
        AudioTrackTone.setLoopPoints(loopStart, loopEnd, loopCount);
        this.AudioTrackTone.play();
    }

    /**
     * Releases the current tone track and restores the settings saved by initial; nothing happens
     * when no tone is flagged.
     */
    private void stopRingBackTone(boolean reset) {
        if (!this.RingBackTonePlaying) {
            return;
        }
        this.RingBackTonePlaying = false;
        // Clearing the field also makes a finishing dial-waiting thread see that its track is no
        // longer current.
        this.AudioTrackTone.release();
        this.AudioTrackTone = null;
        recoverAudioSettings();
    }

    /**
     * Loops the asset on a new thread until stopRingBackTone clears RingBackTonePlaying; the flag
     * is checked only between whole passes.
     */
    public void startRemoteBusyTips(final int mode) {
        if (this.RingBackToneThread != null) {
            return;
        }
        byte[] ringbacktoneBytes = null;
        this.RingBackTonePlaying = true;
        try {
            InputStream inputStream = this.mContext.getAssets().open("remote_busy_8000Hz.pcm");
            ringbacktoneBytes = new byte[inputStream.available()];
            inputStream.read(ringbacktoneBytes);
            inputStream.close();
        } catch (IOException ex) {
        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }

        int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        final byte[] toneBytes = ringbacktoneBytes;
        final AudioTrack track = this.AudioTrackTone;
        this.RingBackToneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                track.play();
                while (PhoneAudio.this.RingBackTonePlaying) {
                    track.write(toneBytes, 0, toneBytes.length);
                }
                track.release();
                // Lets another tips method start once this loop has exited.
                PhoneAudio.this.RingBackToneThread = null;
            }
        });
        this.RingBackToneThread.start();
    }

    /**
     * Same looping playback as startRemoteBusyTips, using the remote-offline asset; returns
     * immediately while any tips thread is still running.
     */
    public void startRemoteOfflineTips(final int mode) {
        if (this.RingBackToneThread != null) {
            return;
        }
        byte[] ringbacktoneBytes = null;
        this.RingBackTonePlaying = true;
        try {
            InputStream inputStream = this.mContext.getAssets().open("remote_offline_8000Hz.pcm");
            ringbacktoneBytes = new byte[inputStream.available()];
            inputStream.read(ringbacktoneBytes);
            inputStream.close();
        } catch (IOException ex) {
        }
        if (ringbacktoneBytes == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        final int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        final byte[] toneBytes = ringbacktoneBytes;
        final AudioTrack track = this.AudioTrackTone;
        this.RingBackToneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                track.play();
                while (PhoneAudio.this.RingBackTonePlaying) {
                    track.write(toneBytes, 0, toneBytes.length);
                }
                track.release();
                PhoneAudio.this.RingBackToneThread = null;
            }
        });
        this.RingBackToneThread.start();
    }

    public void startDialWaitingTips() {
        startDialWaitingTips(2);
    }

    /**
     * Mode 0 is AudioManager.MODE_NORMAL, which openVoIPAudioSettings applies before the tone
     * starts.
     */
    public void startRingBackTone() {
        startRingBackTone(0);
    }

    public void startRemoteBusyTips() {
        startRemoteBusyTips(2);
    }

    public void startRemoteOfflineTips() {
        startRemoteOfflineTips(2);
    }

    /**
     * Public stop for every tone; the looping tips threads exit after their current pass.
     */
    public void stopRingBackTone() {
        stopRingBackTone(true);
    }

    /**
     * Starts streaming once, and a second call while streaming is ignored. Inside the lock,
     * routing is set for a connected headset and the headset receiver is registered. Playback
     * state is then reset before the stream starts, so its first callbacks see an empty buffer and
     * the waiting flag.
     */
    public void startSession(int mode, int skipMipsFlag) {
        logInfo("startSession");
        if (this.mIsAudioStreaming) {
            logInfo("startSession >> already start. ignore this call");
            return;
        }
        synchronized (this.mAudioStreamLock) {
            if (this.mIsAudioStreaming) {
                logInfo("startSession >> already start. ignore this call 2");
                return;
            }
            this.currentMode = mode;
            this.setConfigIfHeadsetIsConnected(mode);
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.HEADSET_PLUG");
            intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            this.mContext.registerReceiver(this.headsetReceiver, intentFilter);
            try {
                this.mPlayerBuffer.reset();
                this.mIsWaitingForPlayback = true;
                // Carry-over array sized to one frame, holding samples short of a frame between
                // enqueue calls.
                this.mRemainingPlaybackData = new short[this.frameSizeInSamples()];
                this.mRemainingPlaybackDataLength = 0;  // 長度
                this.mAudioStream.setEchoCancellationOn(true);
                // skipMipsFlag is forwarded unchanged; the rate is passed multiplied by 1000 as in
                // initial.
                this.mAudioStream.startStreaming(this.SampleRate * 1000, this.frameSizeInSamples(), skipMipsFlag);
                // Set only after startStreaming succeeds; a stream failure surfaces as an
                // unchecked RuntimeException.
                this.mIsAudioStreaming = true;
            } catch (AudioStreamException ex) {
                throw new RuntimeException("unhandled exception", ex);
            }
        }
        logInfo("startSession >> success");
    }

    /**
     * A plugged wired headset turns the speakerphone off, and unplugging turns it on. Each call
     * also applies the call settings through openVoIPAudioSettings.
     */
    private void setConfigWhenWiredHeadsetIsConnected(int mode, boolean pluggedState) {
        if (this.mAudioManager == null) {
            return;
        }
        openVoIPAudioSettings(mode);
        this.mAudioManager.setSpeakerphoneOn(!pluggedState);
        Log.i(TAG, "setConfigWhenWiredHeadsetIsConnected >> wire headset pluggedState=" + pluggedState);
    }

    /**
     * On connect the speaker is turned off and SCO started so call audio goes to the headset; on
     * disconnect SCO stops and the speaker choice from setSpeakerphoneOn is restored.
     */
    private void setConfigWhenBluetoothHeadsetIsConnected(boolean pluggedState) {
        if (this.mAudioManager == null) {
            return;
        }
        if (pluggedState) {
            this.mAudioManager.setSpeakerphoneOn(false);
            this.mAudioManager.startBluetoothSco();
        } else {
            this.mAudioManager.setSpeakerphoneOn(this.currentSpeakerphoneOn);
            this.mAudioManager.stopBluetoothSco();
        }
        Log.i(TAG, "setConfigWhenBluetoothHeadsetIsConnected >> bluetooth A2dp state=" + pluggedState);
    }

    /**
     * On API 23 and later, output devices are scanned in the order returned and the first wired or
     * Bluetooth A2DP/SCO one decides; other device types are skipped, and with none the routing is
     * left as is. Older versions check wired first, then A2DP.
     */
    private void setConfigIfHeadsetIsConnected(final int mode) {
        if (this.mAudioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceInfo[] deviceInfoList = this.mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (final AudioDeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo.getType() != AudioDeviceInfo.TYPE_WIRED_HEADSET && deviceInfo.getType() != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    if (deviceInfo.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && deviceInfo.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        continue;
                    }
                    this.setConfigWhenBluetoothHeadsetIsConnected(true);
                    break;
                } else {
                    // Only the wired path reapplies openVoIPAudioSettings with the session mode.
                    this.setConfigWhenWiredHeadsetIsConnected(mode, true);
                    break;
                }
            }
        } else if (this.mAudioManager.isWiredHeadsetOn()) {
            Log.i(TAG, "setConfigIfHeadsetIsConnected >> isWiredHeadsetOn = true");
            this.setConfigWhenWiredHeadsetIsConnected(mode, true);
        } else if (this.mAudioManager.isBluetoothA2dpOn()) {
            Log.i(TAG, "setConfigIfHeadsetIsConnected >> isBluetoothA2dpOn = true");
            this.setConfigWhenBluetoothHeadsetIsConnected(true);
        }
    }

    /**
     * Applies the call settings. The settings that recoverAudioSettings restores were saved by
     * initial.
     */
    private void openVoIPAudioSettings(final int mode) {
        this.mAudioManager.setMode(mode);
        this.mAudioManager.setMicrophoneMute(this.currentMicrophoneMute);
        // With A2DP active, call audio is moved to SCO with the speaker off; otherwise the stored
        // speaker choice is reapplied.
        if (this.mAudioManager.isBluetoothA2dpOn()) {
            this.mAudioManager.startBluetoothSco();
            this.mAudioManager.setSpeakerphoneOn(false);
        } else {
            this.mAudioManager.setSpeakerphoneOn(this.currentSpeakerphoneOn);
        }
    }

    /**
     * Restores mode, mute, speaker and SCO in that order, then stops SCO if A2DP is active,
     * matching the startBluetoothSco in openVoIPAudioSettings.
     */
    private void recoverAudioSettings() {
        this.mAudioManager.setMode(this.oldMode);
        this.mAudioManager.setMicrophoneMute(this.oldMicrophoneMute);
        this.mAudioManager.setSpeakerphoneOn(this.oldSpeakerphoneOn);
        this.mAudioManager.setBluetoothScoOn(this.oldBluetoothScoOn);
        if (this.mAudioManager.isBluetoothA2dpOn()) {
            this.mAudioManager.stopBluetoothSco();
        }
    }

    public void startSession() {
        // Uses the model-specific mode and passes 0 as skipMipsFlag.
        startSession(this.mode(), 0);
    }

    /**
     * Falls back to MODE_IN_COMMUNICATION for every model not listed.
     */
    private int mode() {
        for (String m : MODE_IN_CALL_MODELS) {
            if (Build.MODEL.equals(m)) {
                return AudioManager.MODE_IN_CALL;
            }
        }

        return AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Reverses startSession. The receiver is unregistered and the flag cleared before the stream
     * stops, so playbackEnqueue calls arriving now return early, and the saved settings are
     * restored last.
     */
    public void stopSession() {
        logInfo("stopSession start");
        if (!this.mIsAudioStreaming) {
            logInfo("stopSession >> is already stopped. ignore this call");
            return;
        }
        synchronized (this.mAudioStreamLock) {
            if (!this.mIsAudioStreaming) {
                logInfo("stopSession >> is already stopped. ignore this call 2.");
                return;
            }
            this.mContext.unregisterReceiver(this.headsetReceiver);
            this.mIsAudioStreaming = false;
            try {
                this.mAudioStream.stopStreaming();
            } catch (AudioStreamException ex) {
                throw new RuntimeException("unhandled exception.", ex);
            }
            trace("stop >> recover the audio settings.");
            // This restores the values saved by initial.
            recoverAudioSettings();
            trace("stop >> end");
        }
        logInfo("stopSession >> success.");
    }

    /**
     * Drops the payload when not streaming, and the lock orders it against start and stop. When
     * playback is idle, the first complete frame starts it here; later frames are pulled by
     * onPlaybackFinished.
     */
    public void playbackEnqueue(final short[] payload, final int offset, final int length) {
        if (!this.mIsAudioStreaming) {
            return;
        }
        synchronized (this.mAudioStreamLock) {
            trace("playbackEnqueue start");
            if (!this.mIsAudioStreaming) {
                return;
            }
            this.writePlayerRingBuffer(payload, offset, length);
            if (this.mIsWaitingForPlayback && this.mPlayerBuffer.getFrameCount() > 0) {
                trace("start playback audio ");
                this.mIsWaitingForPlayback = false;
                this.playbackNextFrame();
            }
            trace("playbackEnqueue end");
        }
    }

    /**
     * Byte variant; the streaming check happens in the short[] overload it ends in.
     */
    public void playbackEnqueue(final byte[] pcmBytes, final int offset, final int length) {
        final short[] pcm16 = toShortArray(pcmBytes, offset, length);
        this.playbackEnqueue(pcm16);
    }

    /**
     * Copies the range first, then reads it as little-endian 16-bit samples; an odd trailing byte
     * is dropped, so 321 bytes give 160 samples.
     */
    private short[] toShortArray(final byte[] pcmBytes, final int offset, final int length) {
        final byte[] copy = new byte[length];
        System.arraycopy(pcmBytes, offset, copy, 0, length);
        final ByteBuffer bb = ByteBuffer.wrap(copy);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        final short[] pcm16 = new short[copy.length / 2];
        bb.asShortBuffer().get(pcm16);
        return pcm16;
    }

    /**
     * Keeps only whole frames in the ring buffer: input is joined to any carry-over and split into
     * frame-sized writes, and the tail under one frame is kept for the next call. Example with
     * 160-sample frames and no carry-over: 400 samples write two frames and keep 80, then a
     * following 100 samples become 180, write one frame and keep 20.
     */
    private void writePlayerRingBuffer(final short[] payload, final int offset, final int length) {
        // A full buffer drops the whole payload and leaves any earlier carry-over in place.
        if (this.mPlayerBuffer.isFull()) {
            return;
        }
        // An exact frame with no carry-over goes straight in without copying.
        if (this.mRemainingPlaybackDataLength == 0 && length == this.frameSizeInSamples()) {
            this.mPlayerBuffer.write(payload, offset, length);
            return;
        }
        short[] adjustedData;
        if (this.mRemainingPlaybackDataLength > 0) {
            adjustedData = new short[this.mRemainingPlaybackDataLength + length];
            System.arraycopy(this.mRemainingPlaybackData, 0, adjustedData, 0, this.mRemainingPlaybackDataLength);
            System.arraycopy(payload, offset, adjustedData, this.mRemainingPlaybackDataLength, length);
            // Carry-over is consumed here, so if the buffer fills in the loop below, the remainder
            // is not saved either.
            this.mRemainingPlaybackDataLength = 0;
        } else {
            adjustedData = new short[length];
            System.arraycopy(payload, offset, adjustedData, 0, length);
        }
        final int frames = adjustedData.length / this.frameSizeInSamples();
        final int remainder = adjustedData.length % this.frameSizeInSamples();
        for (int i = 0; i < frames; ++i) {
            this.mPlayerBuffer.write(adjustedData, this.frameSizeInSamples() * i, this.frameSizeInSamples());
            // Stops as soon as the buffer is full; frames not yet written and the tail are
            // dropped.
            if (this.mPlayerBuffer.isFull()) {
                return;
            }
        }
        if (remainder > 0) {
            // remainder is the modulo of the frame size, so it is always less than one frame and
            // fits the carry array.
            System.arraycopy(adjustedData, frames * this.frameSizeInSamples(), this.mRemainingPlaybackData, 0, remainder);
            this.mRemainingPlaybackDataLength = remainder;
        }
    }

    /**
     * Sends exactly one frame to the stream and records it for the playback listener. It is called
     * by playbackEnqueue when playback is idle and by onPlaybackFinished otherwise, so the stream
     * gets one new frame per finished frame.
     */
    private void playbackNextFrame() {
        trace("playbackNextFrame start");
        final short[] audioData = this.mPlayerBuffer.read();
        this.mPlayedAudioFrame = audioData;
        // The buffer is fed only whole frames, so any other length is treated as a fatal error.
        if (audioData.length != this.frameSizeInSamples()) {
            throw new RuntimeException("wrong frame size. frameSamples=" + frameSizeInSamples() + " but audioData.length=" + audioData.length);
        }
        try {
            trace("playbackNextFrame 2");
            // The playback captor records each frame as it is sent, before the stream plays it.
            writeAudio(this.outPlaybackSamples, audioData);
            trace("playbackNextFrame 3");
            this.mAudioStream.write(audioData, 0, audioData.length);
            trace("playbackNextFrame 4");
        } catch (AudioStreamException ex) {
            throw new RuntimeException("unhandled exception.", ex);
        }
        trace("playbackNextFrame start end");
    }

    /**
     * 16-bit samples, so 320 bytes give 160.
     */
    private int frameSizeInSamples() {
        return this.mFrameSizeInBytes / 2;
    }

    private void volumeRaise() {
        throw new RuntimeException("unimplemented");
    }

    private void volumeLower() {
        throw new RuntimeException("unimplemented");
    }

    public void playbackEnqueue(final short[] payload) {
        this.playbackEnqueue(payload, 0, payload.length);
    }

    /**
     * The choice is stored so openVoIPAudioSettings and Bluetooth disconnect can reapply it.
     */
    public void setSpeakerphoneOn(final boolean newState) {
        this.currentSpeakerphoneOn = newState;
        this.mAudioManager.setSpeakerphoneOn(newState);
    }

    /**
     * Reports the system's current state, which headset routing may have changed, rather than the
     * stored choice.
     */
    public boolean isSpeakerphoneOn() {
        trace("isSpeakerphoneOn currentSpeakerphoneOn = " + this.currentSpeakerphoneOn);
        trace("isSpeakerphoneOn mAudioManager.isSpeakerphoneOn() = " + this.mAudioManager.isSpeakerphoneOn());
        return this.mAudioManager.isSpeakerphoneOn();
    }

    /**
     * The stored value also makes the capture callback send whiteNoise frames instead of
     * microphone data.
     */
    public void setMicrophoneMute(final boolean on) {
        trace("setMicrophoneMute = " + on);
        this.currentMicrophoneMute = on;
        this.mAudioManager.setMicrophoneMute(on);
    }

    /**
     * Returns the system state rather than the stored flag.
     */
    public boolean isMicrophoneMute() {
        trace("isMicrophoneMute = " + this.currentMicrophoneMute);
        trace("isMicrophoneMute = " + this.mAudioManager.isMicrophoneMute());
        return this.mAudioManager.isMicrophoneMute();
    }

    private void enableBluetooth(final boolean state) {
        if (!this.checkBluetooth()) {
            return;
        }
        try {
            if (state) {
                this.mAudioManager.setBluetoothScoOn(true);
                this.mAudioManager.startBluetoothSco();
            } else {
                this.mAudioManager.setBluetoothScoOn(false);
                this.mAudioManager.stopBluetoothSco();
            }
        } catch (Exception ex) {
        }
    }

    private boolean checkBluetooth() {
        final BluetoothAdapter adapter = this.getDefaultBluetoothAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            return false;
        }
        return true;
    }

    private BluetoothAdapter getDefaultBluetoothAdapter() {
        if (!PhoneAudio.m_calledLooperAlready) {
            try {
                Looper.prepare();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            PhoneAudio.m_calledLooperAlready = true;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Stream callback installed by initial; carries captured frames out and drives the playback
     * chain.
     */
    private final IAudioStream.AudioStreamCallback mOnAudioStreamCallbackForRecordAndPlayback = new IAudioStream.AudioStreamCallback() {
        @Override
        public void onCapureFrame(short[] recordedData) {
            // The recorded captor gets the real microphone data even while muted, because it is
            // written before the mute substitution.
            writeAudio(PhoneAudio.this.outRecordedSamples, recordedData);
            short[] data;
            if (PhoneAudio.this.currentMicrophoneMute) {
                data = PhoneAudio.this.whiteNoise();
            } else {
                data = recordedData;
            }
            PhoneAudio.this.mCallback.onAudioRecorded(data);
        }

        @Override
        public void onPlaybackFinished() {
            trace("onPlaybackFinished start");
            // The listener receives mPlayedAudioFrame, the frame most recently sent by
            // playbackNextFrame.
            if (PhoneAudio.this.mOnPlaybackListener != null) {
                PhoneAudio.this.mOnPlaybackListener.onPlaybackFrame(PhoneAudio.this.mPlayedAudioFrame);
            }
            // An empty buffer ends the chain, and the waiting flag tells the next enqueue to
            // restart it; otherwise the next frame is sent at once.
            if (PhoneAudio.this.mPlayerBuffer.isEmpty()) {
                trace("onPlaybackFinished >> buffer is empty.");
                PhoneAudio.this.mIsWaitingForPlayback = true;
            } else {
                trace("onPlaybackFinished >> playbackNextFrame");
                PhoneAudio.this.playbackNextFrame();
            }
            trace("onPlaybackFinished end");
        }
    };

    /**
     * Registered by startSession and unregistered by stopSession, so headset changes re-route only
     * during a session.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.i("PhoneAudio", "headsetReceiver >> action=" + action);
            switch (action) {
                case "android.intent.action.HEADSET_PLUG": {
                    // A nonzero state extra means plugged; a missing extra defaults to 0 and
                    // counts as unplugged.
                    final int pluggedState = intent.getIntExtra("state", 0);
                    final String name = intent.getStringExtra("name");
                    final int hasMic = intent.getIntExtra("microphone", 0);
                    PhoneAudio.this.setConfigWhenWiredHeadsetIsConnected(PhoneAudio.this.currentMode, pluggedState != 0);
                    Log.i("PhoneAudio", "headsetReceiver >> wire headset pluggedState=" + pluggedState + " name=" + name + " hasMic=" + hasMic);
                    break;
                }
                case "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED": {
                    Log.i("PhoneAudio", "headsetReceiver >> bluetooth headset's state changed. plugged=" + PhoneAudio.this.mAudioManager.isBluetoothA2dpOn());
                    final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -100);
                    Log.i("PhoneAudio", "headsetReceiver >> bluetooth A2dp state=" + state);
                    // Only STATE_CONNECTED counts as connected. Every other value, including the -100
                    // default when the extra is missing, is treated as disconnected.
                    PhoneAudio.this.setConfigWhenBluetoothHeadsetIsConnected(state == BluetoothProfile.STATE_CONNECTED);
                    break;
                }
            }
        }
    };

    /**
     * Most recent frame written to the stream; null until the first frame is sent.
     */
    private short[] mPlayedAudioFrame = null;

    /**
     * Builds one frame of samples, the same length as a captured frame, to send in place of
     * microphone data while muted.
     */
    private short[] whiteNoise() {
        final short[] data = new short[this.mFrameSizeInBytes / 2];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (short) (new SecureRandom().nextInt(1) % 10 - 5);
        }
        return data;
    }

    /**
     * Each captured frame is appended as raw little-endian 16-bit PCM until closeCaptor.
     */
    public void openRecordedSamplesCaptor(final File f) {
        this.outRecordedSamples = this.createOutputStream(f);
    }

    /**
     * Same format, for every frame sent to the stream.
     */
    public void openPlaybackSamplesCaptor(final File f) {
        this.outPlaybackSamples = this.createOutputStream(f);
    }

    /**
     * The null fields afterwards make writeAudio skip, so capture stops without further checks.
     */
    public void closeCaptor() {
        this.closeIO(this.outRecordedSamples);
        this.closeIO(this.outPlaybackSamples);
        this.outRecordedSamples = null;
        this.outPlaybackSamples = null;
    }

    /**
     * Serializes samples little-endian and flushes after every frame; an IOException is rethrown
     * unchecked on the calling thread.
     */
    private void writeAudio(final OutputStream out, final short[] audioData) {
        if (out == null) {
            return;
        }
        final ByteBuffer bb = ByteBuffer.allocate(audioData.length * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (final short data : audioData) {
            bb.putShort(data);
        }
        try {
            out.write(bb.array());
            out.flush();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NonNull
    private OutputStream createOutputStream(final File f) {
        try {
            return new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Close errors are printed and not rethrown, so closeCaptor goes on to the second stream.
     */
    private void closeIO(final OutputStream io) {
        if (io == null) {
            return;
        }
        try {
            io.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty body, so trace calls produce no output; logInfo and Log do the logging.
     */
    private static void trace(final String message) {
    }

    public int getJitterSize() {
        return this.mJitterSizeInSamples;
    }

    public void setJitterSize(final int jitterSizeInSamples) {
        this.mJitterSizeInSamples = jitterSizeInSamples;
    }

    public int getFrameSizeInBytes() {
        return this.mFrameSizeInBytes;
    }

    /**
     * Public view of the frame size in 16-bit samples.
     */
    public int getFrameSizeInSamples() {
        return this.frameSizeInSamples();
    }

    /**
     * Package-private; the listener is called from onPlaybackFinished for each finished frame.
     */
    void setOnPlaybackListener(final OnPlaybackListener l) {
        this.mOnPlaybackListener = l;
    }

    interface OnPlaybackListener {
        void onPlaybackFrame(final short[] samples);
    }

    /**
     * onAudioRecorded receives every captured frame, or a substitute frame while muted.
     */
    public interface Callbacks {
        void onAudioRecorded(final short[] samples);

        void onAudioPlayed(final short[] samples);
    }
}
