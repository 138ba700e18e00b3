/*
 * Asks a peer for its device details and validates the acknowledgement that comes back. getMessage
 * builds the outgoing request from the sequence and channel. The command task then calls
 * onCommandResult or onCommandSendFail, which check the reply in a fixed order and store the
 * parsed fields. Each outcome is posted as one empty message to an internal Handler, whose what is
 * either the line ID or a negative ErrorCode value. The Handler turns that into onCommandSuccess
 * or onCommandFail for subclasses to override, and the rsp getters are meant to be read from the
 * success hook.
 */
package com.norvevia.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.common.Peer;

@Deprecated
public class DeviceInfoCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {
    private static final String TAG = DeviceInfoCommand.class.getSimpleName();

    /**
     * Peer the request targets; its peer ID must equal the sender of any reply, or the reply is
     * rejected.
     */
    private Peer mPeer;
    /**
     * Echoed back as item 1 of the reply and compared as a decimal string, so 7 matches "7" but
     * not "07".
     */
    private int mSequence;
    private int mChannel;

    private CommandHandler mCommandHandler;

    /**
     * Response fields start as empty strings, 0 and -1, so the getters return defined values
     * before any reply. They are written in reply order, so a failure at capability leaves the
     * four strings already replaced.
     */
    private String mRspVendor;
    private String mRspDevModel;
    private String mRspFwVer;
    private String mRspLibntilVer;
    private int mRspCapability;
    private int mRspDevType;

    public DeviceInfoCommand(int sequence, int channel, @NonNull Peer peer) {
        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;

        mRspVendor = "";
        mRspDevModel = "";
        mRspFwVer = "";
        mRspLibntilVer = "";
        mRspCapability = 0;
        mRspDevType = -1;

        // Handler() binds to the Looper of the constructing thread, so the hooks run there
        // whatever thread reports the result; that thread needs a Looper or construction throws.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int errorCode) {
        // The send error is forwarded unchanged as msg.what; handleMessage treats it as a failure
        // only if it is negative.
        mCommandHandler.sendEmptyMessage(errorCode);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int resultCode,
                                      String from, String rawMsg) {
        Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + resultCode + "), " +
                "peerId(" + from + "), msg(" + rawMsg + ")");

        // negative result codes are transport-level failures
        switch (resultCode) {
            // Each listed transport code maps to its ErrorCode constant and ends processing, e.g.
            // -6 becomes -8003; any other code, including zero and positives, falls through to
            // reply validation.
            case -1:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_COMMAND_ERROR);
                return;
            case -2:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_UNAUTHORIZED);
                return;
            case -6:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_FORBIDDEN);
                return;
            case -3:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_REMOTE_BUSY);
                return;
            case -4:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_REMOTE_UNREACHED);
                return;
            case -5:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_REMOTE_NO_RESP);
                return;
            case -7:
                mCommandHandler.sendEmptyMessage(ERROR_C2C_MSG_TOO_LARGE);
                return;
        }

        // The peer check runs before parsing, so a reply from another peer is rejected without its
        // content being inspected.
        String localPeerId = mPeer.getPeerId();
        if (!localPeerId.equals(from)) {
            Log.e(TAG, "result: peerId is not match, send(" + localPeerId + "), recv(" + from + ")");
            mCommandHandler.sendEmptyMessage(ERROR_PEER_ID_NOT_MATCH);
            return;
        }

        SparseArray<String> items = C2CCommander.parseProtocolCommand(rawMsg);

        // Item 0 must be exactly the acknowledgement tag; the comparison is case-sensitive.
        String cmdTag = items.get(0);
        if (cmdTag.equals("DEV_INFO_ACK")) {
        } else {
            Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + rawMsg + ")");
            mCommandHandler.sendEmptyMessage(DEVINFO_CMDACK_UNCOGNIZED);
            return;
        }

        int cmdItemCount = items.size();
        // More than three items are needed, so a reply carrying only tag, sequence and channel (3
        // items) fails here.
        if (cmdItemCount > 3) {
        } else {
            Log.e(TAG, "result: receive command item size is not match. " +
                    "need size(" + 3 + "), msg(" + rawMsg + " [" + cmdItemCount + "])");
            mCommandHandler.sendEmptyMessage(ERROR_ITEM_SIZE_NOT_MATCH);
            return;
        }

        String sequence = items.get(1);
        if (sequence.equals(String.valueOf(mSequence))) {
        } else {
            Log.e(TAG, "result: receive 'sequence' is not match, send(" + mSequence + "), " +
                    "recv(" + sequence + ")");
            mCommandHandler.sendEmptyMessage(ERROR_SEQUENCE_NOT_MATCH);
            return;
        }

        String channel = items.get(2);
        if (channel.equals(String.valueOf(mChannel))) {
        } else {
            Log.e(TAG, "result: receive 'channel' is not match, send(" + mChannel + "), " +
                    "recv(" + channel + ")");
            mCommandHandler.sendEmptyMessage(ERROR_CHANNEL_NOT_MATCH);
            return;
        }

        // Items 3 to 6 are stored as received with no format check: vendor, device model, firmware
        // version and mRspLibntilVer.
        mRspVendor = items.get(3);
        mRspDevModel = items.get(4);
        mRspFwVer = items.get(5);
        mRspLibntilVer = items.get(6);

        try {
            // Capability is parsed as hex: "1f" gives 31 and "ff" gives 255, while a value with a
            // 0x prefix throws and is reported as DEVINFO_CAPABILITY_UNEXPECTED.
            mRspCapability = Integer.parseInt(items.get(7), 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'capability' format fail, not hex numbers (" +
                    items.get(7) + ")");
            mCommandHandler.sendEmptyMessage(DEVINFO_CAPABILITY_UNEXPECTED);
            return;
        }

        try {
            // Device type is also hex; on failure mRspDevType keeps its prior value, -1 if never
            // set.
            mRspDevType = Integer.parseInt(items.get(8), 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'device type' format fail, not hex numbers (" +
                    items.get(8) + ")");
            mCommandHandler.sendEmptyMessage(DEVINFO_DEVTYPE_UNEXPECTED);
            return;
        }

        // The line ID itself signals success, so it must be non-negative; otherwise handleMessage
        // routes it to onCommandFail.
        mCommandHandler.sendEmptyMessage(lineId);
    }

    @Override
    public final int getType() {
        // Type 2 is also returned by SDCardCommand; both receive replies through
        // ProtocolCommandResponse.
        return 2;
    }

    @Override
    public final Peer getPeer() {
        return mPeer;
    }

    @Override
    public final String getMessage() {
        // With sequence 5 and channel 0, the request is "DEV_INFO=5;0;", trailing separator
        // included.
        StringBuilder builder = new StringBuilder();
        builder.append(mSequence)
                .append(';')
                .append(mChannel)
                .append(';');

        return "DEV_INFO="
                + builder.toString();
    }

    @Override
    @Deprecated
    public final int getLineId() {
        // Line ID and tag are not used by this command type; they return the fixed values
        // Integer.MIN_VALUE and an empty string.
        return Integer.MIN_VALUE;
    }

    @Override
    @Deprecated
    public final String getTag() {
        return "";
    }

    public final int getSequence() {
        return mSequence;
    }

    /**
     * The reply checks read the current fields, so changing sequence or channel after sending
     * makes a matching reply fail.
     */
    public final void setSequence(int sequence) {
        mSequence = sequence;
    }

    public final int getChannel() {
        return mChannel;
    }

    public final void setChannel(int channel) {
        mChannel = channel;
    }

    public final String rspGetVendor() {
        return mRspVendor;
    }

    public final String rspGetDeviceModel() {
        return mRspDevModel;
    }

    public final String rspGetFirmwareVersion() {
        return mRspFwVer;
    }

    public final String rspGetLibntilVersion() {
        return mRspLibntilVer;
    }

    public final int rspGetCapability() {
        return mRspCapability;
    }

    public final int rspGetDevType() {
        return mRspDevType;
    }

    /**
     * Empty hooks for subclasses, called on the Handler's thread; success passes the command
     * itself so the rsp getters can be read there.
     */
    protected void onCommandSuccess(DeviceInfoCommand command) {
    }

    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {
        /**
         * Strong reference to the command; queued messages keep it reachable until they are
         * handled.
         */
        private DeviceInfoCommand mContext;

        public CommandHandler(DeviceInfoCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // non-negative values are line IDs (success), negative values are error codes
            if (msg.what >= 0) {
                mContext.onCommandSuccess(mContext);
            } else {
                mContext.onCommandFail(msg.what);
            }
        }
    }
}
