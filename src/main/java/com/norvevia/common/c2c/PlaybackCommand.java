/*
 * Sends a playback on/off request over the RTP command path and reports the result to a
 * caller-supplied Handler. getTag and getMessage form the request from the enabled flag.
 * onCommandResult sorts the reply by result code and message text, and onCommandSendFail covers
 * failed sends. Both routes end in onResponseSuccess or onResponseFail, which post a
 * HANDLER_SUCCESS or HANDLER_FAIL message carrying the line ID, the enabled flag and, on failure,
 * the reason.
 */
package com.norvevia.common.c2c;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvevia.common.Peer;

public class PlaybackCommand implements C2CCommander.Command, C2CCommandTask.RtpCommandResponse {
    private static final String TAG = PlaybackCommand.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Message what values, 32769 and 32770 in decimal; the REASON codes below travel in msg.obj as
     * a boxed Integer, not in what.
     */
    public static final int HANDLER_SUCCESS = 0x08001;
    public static final int HANDLER_FAIL = 0x08002;

    public static final int REASON_CMD_TAG_UNRECOGNIZED = -65527;
    public static final int REASON_CMD_TYPE_UNRECOGNIZED = -65526;
    public static final int REASON_CMD_TIMEOUT = -65525;
    public static final int REASON_CM_ERROR = -65524;
    public static final int REASON_REMOTE_REJECT = -65523;

    private int mLineId;
    private boolean mEnabled;
    private Handler mHandler;

    protected void onResponseSuccess(int lineId, boolean enabled) {
        // The Handler is read once; with no Handler set, the result is dropped.
        final Handler handler = mHandler;
        if (null != handler) {
            final Message msg = handler.obtainMessage();
            msg.what = HANDLER_SUCCESS;
            msg.arg1 = lineId;
            // arg2 is 1 when the command asked to enable playback and 0 otherwise; it echoes the
            // request, not the reply.
            msg.arg2 = enabled ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }

    protected void onResponseFail(int lineId, boolean enabled, int reason) {
        final Handler handler = mHandler;
        if (null != handler) {
            final Message msg = handler.obtainMessage();
            msg.what = HANDLER_FAIL;
            msg.arg1 = lineId;
            msg.arg2 = enabled ? 1 : 0;
            msg.obj = reason;
            mHandler.sendMessage(msg);
        }
    }

    public PlaybackCommand() {
        super();
        // No-arg construction leaves the line ID at Integer.MIN_VALUE, enabled false and no
        // Handler, so results are discarded until setHandler is called.
        mLineId = Integer.MIN_VALUE;
    }

    public PlaybackCommand(int lineId, boolean enabled, Handler handler) {
        super();
        mLineId = lineId;
        mEnabled = enabled;
        mHandler = handler;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    @Deprecated
    public final Peer getPeer() {
        // Returns null, so callers must not rely on a Peer for this command type.
        return null;
    }

    @Override
    public final int getLineId() {
        return mLineId;
    }

    public final void setLineId(int lineId) {
        mLineId = lineId;
    }

    @Override
    public final String getTag() {
        return "PLAYBACK";
    }

    @Override
    public final String getMessage() {
        // The request body is "1" to enable playback and "0" to disable it.
        return mEnabled ? "1" : "0";
    }

    public final boolean isEnabled() {
        return mEnabled;
    }

    public final void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public final void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int errorCode) {
        // The send error code is passed on unchanged as the reason in msg.obj.
        onResponseFail(lineId, mEnabled, errorCode);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int errorCode, int resultCode,
                                      String tag, String msg, Bundle bundle) {
        if (DEBUG) {
            Log.d(TAG, "onCommandResult tag = " + tag + ", msg = " + msg);
        }

        if (129 == resultCode) {

            // Either PLAYBACK_ON or PLAYBACK_OFF counts as success and reports the requested flag,
            // not the state named in the reply. The tag fallback applies only when the message
            // matches none of the three texts.
            if ("PLAYBACK_ON".equals(msg)) {
                onResponseSuccess(lineId, mEnabled);
            } else if ("PLAYBACK_OFF".equals(msg)) {
                onResponseSuccess(lineId, mEnabled);
            } else if ("PLAYBACK_REJECT".equals(msg)) {
                onResponseFail(lineId, mEnabled, REASON_REMOTE_REJECT);
            } else if ("PLAYBACK".equals(tag)) {
                onResponseSuccess(lineId, mEnabled);
            } else {
                if (DEBUG) {
                    Log.e(TAG, "receive command result, tag unrecognized (" + tag + ")");
                }

                onResponseFail(lineId, mEnabled, REASON_CMD_TAG_UNRECOGNIZED);
            }
        } else if (130 == resultCode) {

            if (DEBUG) {
                Log.w(TAG, "receive command result, rtp command error");
            }

            // Result codes 130 and 131 map to REASON_CM_ERROR and REASON_CMD_TIMEOUT; any code
            // outside 129 to 131 is reported as an unrecognized type.
            onResponseFail(lineId, mEnabled, REASON_CM_ERROR);
        } else if (131 == resultCode) {

            if (DEBUG) {
                Log.w(TAG, "receive command result, rtp command timeout");
            }

            onResponseFail(lineId, mEnabled, REASON_CMD_TIMEOUT);
        } else {

            if (DEBUG) {
                Log.e(TAG, "receive command result, type unrecognized (" + resultCode + ")");
            }

            onResponseFail(lineId, mEnabled, REASON_CMD_TYPE_UNRECOGNIZED);
        }
    }
}
