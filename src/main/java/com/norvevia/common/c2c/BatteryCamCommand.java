/*
 * Builds a battery-camera settings command for one peer, sends it as a semicolon-separated text
 * line and turns the device's reply into a fresh BatteryCamParam. The command task calls
 * getMessage to get the outgoing text, then calls onCommandResult or onCommandSendFail. Both paths
 * only post a message to an internal Handler, which calls onCommandSuccess or onCommandFail on the
 * thread that built the command. The reply must echo the sequence, channel and purpose that were
 * sent, so those fields link the outgoing and incoming halves.
 */
package com.norvevia.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.common.Peer;

/**
 * General purpose device setting command. Works for battery camera.
 * 
 * @see #BatteryCamCommand(int, int, Peer, BatteryCamParam, int)
 */
public class BatteryCamCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {
    private static final String TAG = BatteryCamCommand.class.getSimpleName();
    /** Does not send any parameter to device , just get device setting */
    public static final int PURPOSE_QUERY = 0;
    /** When send command to device, it is going set device setting. */
    public static final int PURPOSE_SETTING = 1;
    /** Value used when a parameter is not set or not valid. */
    public static final int DEFAULT_NOT_SETTING = -99;

    /**
     * These three values are written into the request and later compared with the reply as decimal
     * strings, so they must not change between sending and receiving.
     */
    private int mSequence, mChannel, mPurpose;
    private Peer mPeer;
    /**
     * Only read when building the request; parsed reply values go into a new BatteryCamParam,
     * never back into this object.
     */
    private BatteryCamParam mParam;

    private CommandHandler mCommandHandler;

    /**
     * Used to set battery camera specification setting.
     * @param sequence - camera sequence number.
     * @param channel - IP node number.
     * @param peer - IP node peer info.
     * @param newParam - battery camera parameter. {@link BatteryCamParam}
     * @param purpose - command mode, please see follow. That there were {@link #PURPOSE_QUERY}, {@link #PURPOSE_SETTING}
     * @see BatteryCamParam
     */
    public BatteryCamCommand(int sequence, int channel, @NonNull Peer peer, @NonNull BatteryCamParam newParam, int purpose) {
        if (peer == null)
            throw new NullPointerException("peer is null");
        if (newParam == null)
            throw new NullPointerException("param is null");
        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        mParam = newParam;
        mPurpose = purpose;

        // A Handler built without a Looper binds to the constructing thread's Looper, so
        // construction needs a thread that has one, and both callbacks run on that thread.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    @Deprecated
    public final int getLineId() {
        // Fixed placeholder; the real line ID arrives through onCommandResult and
        // onCommandSendFail.
        return Integer.MIN_VALUE;
    }

    @Override
    @Deprecated
    public final String getTag() {
        return "";
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int errorCode, String peerId, String message) {
        Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + errorCode + "), peerId(" + peerId + "), msg(" + message + ")");
        // The task's codes -1 to -8 are mapped to this class's negative codes and reported as
        // failures before the peer or message are looked at; note -3 and -6 map to -8004 and
        // -8003, not in order.
        switch (errorCode) {
        case -1:
            mCommandHandler.sendEmptyMessage(-8001);
            return;
        case -2:
            mCommandHandler.sendEmptyMessage(-8002);
            return;
        case -3:
            mCommandHandler.sendEmptyMessage(-8004);
            return;
        case -4:
            mCommandHandler.sendEmptyMessage(-8005);
            return;
        case -5:
            mCommandHandler.sendEmptyMessage(-8006);
            return;
        case -6:
            mCommandHandler.sendEmptyMessage(-8003);
            return;
        case -7:
            mCommandHandler.sendEmptyMessage(-8007);
            return;
        case -8:
            mCommandHandler.sendEmptyMessage(-8008);
            return;
        }

        // A reply from a different peer is only logged and dropped, so neither callback fires for
        // it.
        final String target = mPeer.getPeerId();
        if (!target.equals(peerId)) {
            Log.e(TAG, "peerId is not match, send(" + mPeer.getPeerId() + "), recv(" + peerId + ")");
            return;
        }

        // Index 0 holds the reply tag, 1 to 3 the echoed sequence, channel and purpose, and 4 to
        // 13 the ten settings in the same order getMessage writes them.
        SparseArray<String> msgItems = C2CCommander.parseProtocolCommand(message);
        BatteryCamParam resultParam = new BatteryCamParam();
        if (!msgItems.get(0).equals("BCAM_SET_ACK")) {
            Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + message + ")");
            mCommandHandler.sendEmptyMessage(-8111);
            return;
        }
        int length = msgItems.size();
        // The sequence, channel and purpose checks run in that order, and the first mismatch ends
        // the call with its own failure code.
        if (length > 3) {
            String val;
            val = msgItems.get(1);
            if (!val.equals(String.valueOf(mSequence))) {
                Log.e(TAG, "result: receive 'sequence' is not match, send(" + mSequence + "), recv(" + val + ")");
                mCommandHandler.sendEmptyMessage(-8013);
                return;
            }

            val = msgItems.get(2);
            if (!val.equals(String.valueOf(mChannel))) {
                Log.e(TAG, "result: receive 'channel' is not match, send(" + mChannel + "), recv(" + val + ")");
                mCommandHandler.sendEmptyMessage(-8014);
                return;
            }

            val = msgItems.get(3);
            if (!val.equals(String.valueOf(mPurpose))) {
                Log.e(TAG, "result: receive 'purpose' is not match, send(" + mPurpose + "), recv(" + val + ")");
                mCommandHandler.sendEmptyMessage(-8112);
                return;
            }
        } else {
            Log.e(TAG, "result: receive command item size is not match. need size(3), msg(" + message + " [" + length + "])");
            mCommandHandler.sendEmptyMessage(-8015);
            return;
        }
        int var;
        // Each setting is parsed on its own: a number outside its allowed range or a non-numeric
        // item becomes DEFAULT_NOT_SETTING, and the next field is still parsed. For example, "3"
        // gives PIR sensitivity 3, "9" gives -99, and "x" also gives -99. The BatteryCamParam
        // setters keep -99 unchanged.
        try {
            var = Integer.valueOf(msgItems.get(4));
            if (var > 5 || var < 0) {
                Log.e(TAG, "result: 'PIR sensitivity' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setPirSensitivity(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'PIR sensitivity' format fail, not numbers (" + msgItems.get(4) + ")");
            resultParam.setPirSensitivity(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(5));
            if (var != 0 && var != 1) {
                Log.e(TAG, "result: 'flip mode' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setFlipMirrorEnabled(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'flip mode' format fail, not numbers (" + msgItems.get(5) + ")");
            resultParam.setFlipMirrorEnabled(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(6));
            if (var != 0 && var != 1) {
                Log.e(TAG, "result: 'recording mode' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setSDRecordEnabled(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'recording mode' format fail, not numbers (" + msgItems.get(6) + ")");
            resultParam.setSDRecordEnabled(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(7));
            if (var != 0 && var != 1 && var != 2) {
                Log.e(TAG, "result: 'night vision mode' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setNightVision(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'night vision mode' format fail, not numbers (" + msgItems.get(7) + ")");
            resultParam.setNightVision(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(8));
            // Accepts 20 through 180 inclusive; for example 15 or 200 becomes DEFAULT_NOT_SETTING.
            if (var > 180 || var < 20) {
                Log.e(TAG, "result: 'recording duration' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setSDRecordDuration(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'recording duration' format fail, not numbers (" + msgItems.get(8) + ")");
            resultParam.setSDRecordDuration(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(9));
            if (var > 99 || var < 1) {
                Log.e(TAG, "result: 'recording duration' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setBatteryWarmLevel(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'recording duration' format fail, not numbers (" + msgItems.get(9) + ")");
            resultParam.setBatteryWarmLevel(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(10));
            // Zero is accepted on its own; otherwise only 30 through 180 pass. For example 10
            // becomes DEFAULT_NOT_SETTING.
            if (var != 0 &&
                (var > 180 || var < 30)) {
                Log.e(TAG, "result: 'awake duration' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setAwakeDuration(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'awake duration' format fail, not numbers (" + msgItems.get(10) + ")");
            resultParam.setAwakeDuration(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(11));
            if (var > 100 || var < 1) {
                Log.e(TAG, "result: 'battery life' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setBatteryLife(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'battery life' format fail, not numbers (" + msgItems.get(11) + ")");
            resultParam.setBatteryLife(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(12));
            // The accepted range is -14 through 19, so 20 and -15 both become DEFAULT_NOT_SETTING.
            // This is narrower than the setter's own -20 to 20 range, so the setter never changes
            // a value that passes here.
            if (var >= 20 || var <= -15) {
                Log.e(TAG, "result: 'time zone' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setTimeZone(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'time zone' format fail, not numbers (" + msgItems.get(12) + ")");
            resultParam.setTimeZone(DEFAULT_NOT_SETTING);
        }

        try {
            var = Integer.valueOf(msgItems.get(13));
            if (var != 1 && var != 2) {
                Log.e(TAG, "result: 'power line' is not match specification (" + var + ")");
                var = DEFAULT_NOT_SETTING;
            }
            resultParam.setPowerLine(var);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'power line' format fail, not numbers (" + msgItems.get(13) + ")");
            resultParam.setPowerLine(DEFAULT_NOT_SETTING);
        }

        // A successful parse is posted with the reply's lineId as what, and the handler treats
        // non-negative values as success.
        Message msg = mCommandHandler.obtainMessage();
        msg.what = lineId;
        msg.obj = resultParam;
        mCommandHandler.sendMessage(msg);
    }

    /**
     * Override to react to failure. The default does nothing. lineId is one of the negative codes
     * sent above, or the send failure code.
     */
    protected void onCommandFail(int lineId) {}

    /**
     * Called on the Handler's thread with this command and the parameters parsed from the reply;
     * override it to use the result.
     */
    protected void onCommandSuccess(BatteryCamCommand cmd, BatteryCamParam param) {}

    @Override
    public final Peer getPeer() {
        return mPeer;
    }

    /**
     * Send failures are reported through onCommandFail with the send's negative errorCode.
     */
    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int errorCode) {
        // The send error code is posted unchanged as the message code, so the Handler routes it by
        // its sign like any other code.
        mCommandHandler.sendEmptyMessage(errorCode);
    }

    @Override
    public final String getMessage() {
        // For example, sequence 3, channel 1 and PURPOSE_SETTING start the text as
        // "BCAM_SET=3;1;1;", and each of the ten settings follows with a trailing ';'. Flip/mirror
        // and SD recording are written as 1 only when exactly 1, otherwise as 0. Every other unset
        // field is written as -99, whatever the purpose is.
        return new StringBuilder().append("BCAM_SET=").append(mSequence + ";" + mChannel + ";")
            .append(mPurpose + ";")
            .append(mParam.getPirSensitivity() + ";")
            .append((mParam.isFlipMirrorEnabled() == 1) ? "1;" : "0;")
            .append((mParam.isSDRecordEnabled() == 1) ? "1;" : "0;")
            .append(mParam.getNightVision() + ";")
            .append(mParam.getSDRecordDuration() + ";")
            .append(mParam.getBatteryWarmLevel() + ";")
            .append(mParam.getAwakeDuration() + ";")
            .append(mParam.getBatteryLife() + ";")
            .append(mParam.getTimeZone() + ";")
            .append(mParam.getPowerLine() + ";").toString();
    }

    /**
     * @return The sequence number of the specified camera when invoke {@link #BatteryCamCommand(int, int, Peer, BatteryCamParam, int)}
     */
    public final int getSequecne() {
        return mSequence;
    }

    /**
     * Modify the sequence number, it will invoked before the {@link #BatteryCamCommand(int, int, Peer, BatteryCamParam, int)} was sent.
     * @param sequence
     */
    public final void setSequecne(int sequence) {
        // Must be called before sending, because the reply is checked against the value held when
        // it arrives; a later change makes a matching reply fail with -8013.
        this.mSequence = sequence;
    }

    /**
     * @return The channel number of specified battery camera when invoke {@link #BatteryCamCommand(int, int, Peer, BatteryCamParam, int)}
     */
    public final int getChannel() {
        return mChannel;
    }

    /**
     * Reassign the channel number, it will invoked before the {@link #BatteryCamCommand(int, int, Peer, BatteryCamParam, int)} was sent.
     * @param channel
     */
    public final void setChannel(int channel) {
        // The same timing rule applies as for the sequence; a changed channel makes the reply fail
        // with -8014.
        this.mChannel = channel;
    }

    /**
     * Static nested class, holding the command through an explicit field; it keeps that command
     * reachable while messages are queued.
     */
    private static class CommandHandler extends Handler {
        private BatteryCamCommand mContext;

        public CommandHandler(BatteryCamCommand context) {
            this.mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int lineId = msg.what;
            // Success messages carry the lineId (zero or more) and a BatteryCamParam in obj; every
            // negative code carries no object and goes to onCommandFail.
            if (lineId >= 0) {
                mContext.onCommandSuccess(mContext, (BatteryCamParam) msg.obj);
            } else {
                mContext.onCommandFail(lineId);
            }
        }
    }
}
