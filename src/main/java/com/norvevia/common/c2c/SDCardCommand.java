/*
 * Queries or formats the SD card of a peer and validates the acknowledgement. getMessage encodes
 * sequence, channel and purpose. The command task then calls onCommandResult or onCommandSendFail,
 * which run the reply through transport, peer, tag, size, sequence, channel and purpose checks
 * before parsing the card status. Every outcome is posted as one empty message to an internal
 * Handler: a non-negative what (the line ID) becomes onCommandSuccess and a negative ErrorCode
 * becomes onCommandFail, both empty hooks for subclasses. Response fields are written as they
 * parse, so after a failure some may already hold new values.
 */
package com.norvevia.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.common.Peer;

public class SDCardCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {
    private static final String TAG = SDCardCommand.class.getSimpleName();

    /**
     * Purpose values sent in the request and expected back as item 3 of the reply. setPurpose
     * accepts any int, and the reply check only compares decimal strings.
     */
    public static final int PURPOSE_QUERY = 0;
    public static final int PURPOSE_FORMAT = 1;

    private Peer mPeer;
    private int mSequence;
    private int mChannel;
    private int mPurpose;

    private CommandHandler mCommandHandler;

    private int mRspResult;
    private boolean mRspMounted;
    private boolean mRspWritable;
    private long mRspTotalSpace;
    private long mRspFreeSpace;

    public SDCardCommand(int sequence, int channel, @NonNull Peer peer, int purpose) {
        // Until a reply parses, the result reads Integer.MIN_VALUE and both space fields read
        // Long.MIN_VALUE, while the two booleans stay false, the same as a reported 0.
        mRspResult = Integer.MIN_VALUE;
        mRspTotalSpace = Long.MIN_VALUE;
        mRspFreeSpace = Long.MIN_VALUE;

        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        mPurpose = purpose;

        // Handler() binds to the constructing thread's Looper, so both hooks run on that thread.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int errorCode) {
        // Forwarded unchanged as msg.what; only a negative code reaches onCommandFail.
        mCommandHandler.sendEmptyMessage(errorCode);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int resultCode,
                                      String from, String rawMsg) {
        Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + resultCode + "), " +
                "peerId(" + from + "), msg(" + rawMsg + ")");

        // negative result codes are transport-level failures
        switch (resultCode) {
            // Transport codes -1 to -7 each map to one ERROR_C2C constant and stop processing,
            // e.g. -6 yields -8003; other values go on to reply validation.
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

        // The reply must come from the same peer ID; this is checked before the message is parsed.
        String localPeerId = mPeer.getPeerId();
        if (!localPeerId.equals(from)) {
            Log.e(TAG, "result: peerId is not match, send(" + localPeerId + "), recv(" + from + ")");
            mCommandHandler.sendEmptyMessage(ERROR_PEER_ID_NOT_MATCH);
            return;
        }

        SparseArray<String> items = C2CCommander.parseProtocolCommand(rawMsg);

        String cmdTag = items.get(0);
        // Item 0 must match the acknowledgement tag exactly, case-sensitive.
        if (cmdTag.equals("SD_CARD_ACK")) {
        } else {
            Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + rawMsg + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_CMDACK_UNCOGNIZED);
            return;
        }

        int cmdItemCount = items.size();
        // More than three items are needed, so a reply carrying only tag, sequence and channel is
        // rejected here.
        if (cmdItemCount > 3) {
        } else {
            Log.e(TAG, "result: receive command item size is not match. " +
                    "need size(" + 3 + "), msg(" + rawMsg + " [" + cmdItemCount + "])");
            mCommandHandler.sendEmptyMessage(ERROR_ITEM_SIZE_NOT_MATCH);
            return;
        }

        String sequence = items.get(1);
        // Compared as decimal strings: sequence 12 matches "12" but not "012".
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

        String purpose = items.get(3);
        // Item 3 must echo the purpose sent, e.g. "1" for a format request.
        if (purpose.equals(String.valueOf(mPurpose))) {
        } else {
            Log.e(TAG, "result: receive 'purpose' is not match, send(" + mPurpose + "), " +
                    "recv(" + purpose + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_PURPOSE_NOT_MATCH);
            return;
        }

        try {
            // Integer.valueOf parses decimal. "1" is accepted, "2" is rejected by the switch, and
            // "x" throws NumberFormatException and takes the catch branch; either way the error is
            // SDCARD_RESULT_UNEXPECTED.
            int result = Integer.valueOf(items.get(4));

            switch (result) {
                case 0:
                case 1:
                    break;
                default:
                    Log.e(TAG, "result: 'result' is not match specification " +
                            "(" + result + ")");
                    mCommandHandler.sendEmptyMessage(SDCARD_RESULT_UNEXPECTED);
                    return;
            }

            // Stored only after the range check, so mRspResult holds 0, 1 or its initial value.
            mRspResult = result;
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'result' format fail, not numbers " +
                    "(" + items.get(4) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_RESULT_UNEXPECTED);
            return;
        }

        try {
            int mounted = Integer.valueOf(items.get(5));

            switch (mounted) {
                case 0:
                case 1:
                    break;
                default:
                    Log.e(TAG, "result: 'mounted' is not match specification " +
                            "(" + mounted + ")");
                    mCommandHandler.sendEmptyMessage(SDCARD_MOUNTED_UNEXPECTED);
                    return;
            }

            // The mounted and writable items accept exactly 0 or 1, which become false or true.
            mRspMounted = (mounted == 0) ? false : true;
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'mounted' format fail, not numbers " +
                    "(" + items.get(5) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_MOUNTED_UNEXPECTED);
            return;
        }

        try {
            int writable = Integer.valueOf(items.get(6));

            switch (writable) {
                case 0:
                case 1:
                    break;
                default:
                    Log.e(TAG, "result: 'writable' is not match specification " +
                            "(" + writable + ")");
                    mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
                    return;
            }

            mRspWritable = (writable == 0) ? false : true;
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'writable' format fail, not numbers " +
                    "(" + items.get(6) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
            return;
        }

        try {
            // Space values are decimal longs. A negative value or a non-number is rejected while 0
            // is allowed, and both space checks report SDCARD_WRITABLE_UNEXPECTED.
            long totalSpace = Long.valueOf(items.get(7));

            if (totalSpace < 0) {
                Log.e(TAG, "result: 'total space' is negative " +
                        "(" + totalSpace + ")");

                mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
                return;
            }

            mRspTotalSpace = totalSpace;
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'total space' format fail, not numbers " +
                    "(" + items.get(7) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
            return;
        }

        try {
            // Free space is not compared with total space, so a free value above the total is
            // stored as sent.
            long freeSpace = Long.valueOf(items.get(8));

            if (freeSpace < 0) {
                Log.e(TAG, "result: 'free space' is negative " +
                        "(" + freeSpace + ")");

                mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
                return;
            }

            mRspFreeSpace = freeSpace;
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'free space' format fail, not numbers " +
                    "(" + items.get(8) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
            return;
        }

        // The line ID signals success; a negative line ID would land in onCommandFail instead.
        mCommandHandler.sendEmptyMessage(lineId);
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final Peer getPeer() {
        return mPeer;
    }

    @Override
    public final String getMessage() {
        StringBuilder builder = new StringBuilder();
        // Sequence 3, channel 0 and PURPOSE_FORMAT give "SD_CARD=3;0;1;".
        builder.append(mSequence)
                .append(';')
                .append(mChannel)
                .append(';')
                .append(mPurpose)
                .append(';');

        return "SD_CARD="
                + builder.toString();
    }

    @Override
    @Deprecated
    public final int getLineId() {
        // Line ID and tag are unused by this command type and return Integer.MIN_VALUE and an
        // empty string.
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
     * These setters change what the reply is checked against, so changing sequence, channel or
     * purpose after sending makes a matching reply fail.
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

    public final int getPurpose() {
        return mPurpose;
    }

    public final void setPurpose(int purpose) {
        mPurpose = purpose;
    }

    public final int rspGetResult() {
        return mRspResult;
    }

    public final boolean rspIsMounted() {
        return mRspMounted;
    }

    public final boolean rspIsWritable() {
        return mRspWritable;
    }

    public final long rspGetTotalSpace() {
        return mRspTotalSpace;
    }

    public final long rspGetFreeSpace() {
        return mRspFreeSpace;
    }

    /**
     * Hooks run on the Handler's thread; success passes this command so the rsp getters can be
     * read there.
     */
    protected void onCommandSuccess(SDCardCommand command) {
    }

    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {
        /**
         * Strong reference to the command, kept reachable while its messages are queued.
         */
        private SDCardCommand mContext;

        public CommandHandler(SDCardCommand context) {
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
