/*
 * Runs one C2C command on an executor thread and reports its outcome through a response interface.
 * call() registers this task as a callback with C2CProcess, sends the command, and then blocks in
 * waitResponse for up to 15000 ms. It wakes early when receiveProtocolMessage or
 * receiveCommandStream sees a message on the same line id; that callback reports the result and
 * calls notify on the same monitor. If no matching message arrives, call() reports
 * TYPE_C2C_TIMEOUT itself and then unregisters the callback. The constructor chosen fixes which of
 * the three command kinds the task sends and which callback can complete it.
 */
package com.norvevia.common.c2c;

import android.os.Bundle;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;

import java.util.concurrent.Callable;

public class C2CCommandTask implements Callable<Integer>, C2CHandle.ProtocolMessageCallback,
        C2CHandle.StreamCommandCallback {

    private static final String TAG = C2CCommandTask.class.getSimpleName();

    private static final int TYPE_PROTOCOL = 1;
    private static final int TYPE_PROTOCOL_VIA_CONNECTION = 2;
    private static final int TYPE_RTP = 3;

    private int mLineId;
    private String mTag;
    private String mMessage;
    private String mPeerId;
    private String mPeerAcc;
    private String mPeerPwd;

    /**
     * One of TYPE_PROTOCOL, TYPE_PROTOCOL_VIA_CONNECTION or TYPE_RTP, fixed by the constructor
     * used. call() and both callbacks branch on it, so a callback for the other kind of command is
     * ignored.
     */
    private int mCommandType;

    private RtpCommandResponse mRtpCommandResponse;
    private ProtocolCommandResponse mProtocolCommandResponse;

    private C2CProcess mC2CProcess;

    /**
     * Result of the send call. A negative value means the send failed and no wait happens; for
     * TYPE_PROTOCOL a non-negative value is also the new line id. The RTP result callback passes
     * it on as retVal.
     */
    private int mReturnValue;

    /**
     * Stays true until a matching callback clears it, so after the wait it tells a real result
     * apart from a timeout. Every command type sets it true when the task is built.
     */
    private boolean mWaitCommandTimeOut = false;

    /**
     * Shared setup for the public constructors: every task takes the C2CProcess singleton and
     * starts with all parameters unset.
     */
    private C2CCommandTask() {
        mC2CProcess = C2CProcess.getInstance();

        clearParams();
    }

    /**
     * Protocol command to a peer named by id and credentials. No line exists yet, so mLineId stays
     * Integer.MIN_VALUE until call() takes it from the send result.
     */
    public C2CCommandTask(String peerId, String account, String password, String message,
                          ProtocolCommandResponse response) {
        this();
        mPeerId = peerId;
        mPeerAcc = account;
        mPeerPwd = password;
        mMessage = message;
        mProtocolCommandResponse = response;
        mCommandType = TYPE_PROTOCOL;
        mWaitCommandTimeOut = true;
    }

    /**
     * Protocol command over an existing line; replies are matched against the given lineId.
     */
    public C2CCommandTask(int lineId, String message, ProtocolCommandResponse response) {
        this();
        mLineId = lineId;
        mMessage = message;

        mProtocolCommandResponse = response;

        mCommandType = TYPE_PROTOCOL_VIA_CONNECTION;
        mWaitCommandTimeOut = true;
    }

    /**
     * RTP command with a tag over an existing line; only receiveCommandStream can complete it.
     */
    public C2CCommandTask(int lineId, String tag, String message, RtpCommandResponse response) {
        this();
        mLineId = lineId;
        mTag = tag;
        mMessage = message;

        mRtpCommandResponse = response;
        mCommandType = TYPE_RTP;
        mWaitCommandTimeOut = true;
    }

    /**
     * Integer.MIN_VALUE marks the line id and return value as unset, so no message can match a
     * real non-negative line id before the send assigns one.
     */
    private void clearParams() {
        mLineId = Integer.MIN_VALUE;
        mReturnValue = Integer.MIN_VALUE;

        mTag = null;
        mMessage = null;

        mPeerId = null;
        mPeerAcc = null;
        mPeerPwd = null;

        mRtpCommandResponse = null;
        mProtocolCommandResponse = null;
    }

    /**
     * Blocks the calling thread on this task's monitor for up to 15000 ms, and a matching
     * callback's notify ends the wait early. Only a successful send, with a non-negative
     * mReturnValue, waits at all. An interrupt is logged and swallowed, so call() goes on to the
     * timeout check as if the time had run out.
     */
    private void waitResponse() {
        if (mReturnValue >= 0) {
            synchronized (this) {
                try {
                    wait(15000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "send command ok, but timeout 60 seconds");
                }
            }
        }
    }

    @Override
    public String receiveCommandStream(int lineId, int cmdSrvCode, String protocol, String message,
                                       Bundle extras) {
        // Only an RTP task on the same line completes here; any other stream data is ignored and
        // null is returned.
        if (lineId == mLineId && TYPE_RTP == mCommandType) {
            // Cleared before the result callback so that the call() thread, once woken, does not
            // also report a timeout.
            mWaitCommandTimeOut = false;

            // Runs on the thread that delivers the stream, while the executor thread is still
            // blocked in waitResponse.
            mRtpCommandResponse.onCommandResult(this, lineId, mReturnValue, cmdSrvCode, protocol,
                    message, extras);

            synchronized (this) {
                notify();
            }
        }
        return null;
    }

    @Override
    public Object receiveProtocolMessage(int lineId, int msgCode, int cause, Bundle extras) {
        Log.d(TAG, "recv message, lineId=" + lineId + " inner=" + mLineId);
        // Both protocol kinds complete here. msgCode 22 becomes TYPE_ACK, msgCode 21 or 40 has its
        // cause mapped to an error status, and any other code on this line becomes
        // TYPE_UNKNOWN_CDM_ERR. For example, msgCode 40 with cause 12 yields
        // TYPE_C2C_MSG_TOO_LARGE (-7).
        if (lineId == mLineId) {
            if (TYPE_PROTOCOL == mCommandType || TYPE_PROTOCOL_VIA_CONNECTION == mCommandType) {
                int status;

                // The result callback reports the reply's peer id and its "msg" text, not the
                // command that was sent.
                String peerId = extras.getString("peerId");
                String species = extras.getString("msg");
                if (22 == msgCode) {
                    status = ProtocolCommandResponse.TYPE_ACK;
                } else if (21 == msgCode || 40 == msgCode) {
                    // map the error cause to a command result status
                    if (cause == 2) {
                        status = ProtocolCommandResponse.TYPE_C2C_UNAUTHORIZED;
                    } else {
                        switch (cause) {
                            case 8:
                                status = ProtocolCommandResponse.TYPE_C2C_REMOTE_BUSY;
                                break;
                            case 14:
                                status = ProtocolCommandResponse.TYPE_C2C_TIMEOUT;
                                break;
                            case 13:
                                status = ProtocolCommandResponse.TYPE_C2C_FORBIDDEN;
                                break;
                            case 10:
                                status = ProtocolCommandResponse.TYPE_C2C_REMOTE_NO_RESP;
                                break;
                            case 9:
                                status = ProtocolCommandResponse.TYPE_C2C_REMOTE_UNREACHED;
                                break;
                            case 12:
                                status = ProtocolCommandResponse.TYPE_C2C_MSG_TOO_LARGE;
                                break;
                            default:
                                status = ProtocolCommandResponse.TYPE_UNKNOWN_CDM_ERR;
                                break;
                        }
                    }
                } else {
                    status = ProtocolCommandResponse.TYPE_UNKNOWN_CDM_ERR;
                }

                mWaitCommandTimeOut = false;

                // Any message on the matching line clears the timeout flag and wakes call(), even
                // one with an unknown code.
                mProtocolCommandResponse.onCommandResult(this, lineId, status, peerId, species);
                synchronized (this) {
                    notify();
                }
            }
        }
        return null;
    }

    @Override
    public Integer call() throws Exception {
        // The callback is registered before sending so that a reply arriving right after the send
        // reaches this task. If registration fails, nothing is sent and -8002 is returned before
        // the fields are cleared.
        if (TYPE_PROTOCOL == mCommandType) {
            if (!mC2CProcess.requestProtocolCommandCallback(this)) {
                Log.e(TAG, "request protocol stream callback fail, command not send");
                return -8002;
            }

            mReturnValue = mC2CProcess.sendProtocolCommand(mPeerId, mPeerAcc, mPeerPwd, mMessage);

            if (mReturnValue < 0) {
                Log.w(TAG, "send protocol command fail, (" + mReturnValue + ")");
                mProtocolCommandResponse.onCommandSendFail(this, Integer.MIN_VALUE, mReturnValue);
            } else {
                // Protocol replies are matched by line id, so the line id returned by the send
                // must become mLineId before the wait starts.
                mLineId = mReturnValue;

                Log.e(TAG, "wait command response");
                waitResponse();
                Log.e(TAG, "release command callback");

                // This flag is still true only if no matching reply arrived during the wait, so
                // the task reports TYPE_C2C_TIMEOUT itself with its own peer id and the sent
                // message.
                if (mWaitCommandTimeOut) {
                    mProtocolCommandResponse.onCommandResult(this, mLineId,
                            ProtocolCommandResponse.TYPE_C2C_TIMEOUT, mPeerId, mMessage);
                }

                // Unregisters only after the result or the timeout has been reported; a failed
                // removal is logged and the task still finishes.
                if (!mC2CProcess.abandonProtocolCommandCallback(this)) {
                    Log.w(TAG, "abandon protocol command callback fail");
                }
            }
        } else if (TYPE_PROTOCOL_VIA_CONNECTION == mCommandType) {
            if (!mC2CProcess.requestProtocolCommandCallback(this)) {
                Log.e(TAG, "request protocol command callback fail, command not send");
                return -8002;
            }

            mReturnValue = mC2CProcess.sendProtocolCommand(mLineId, mMessage);

            if (mReturnValue < 0) {
                Log.w(TAG, "send protocol command fail, (" + mReturnValue + ")");
                mProtocolCommandResponse.onCommandSendFail(this, mLineId, mReturnValue);
            } else {
                waitResponse();

                if (mWaitCommandTimeOut) {
                    mProtocolCommandResponse.onCommandResult(this, mLineId,
                            ProtocolCommandResponse.TYPE_C2C_TIMEOUT, mPeerId, mMessage);
                }

                if (!mC2CProcess.abandonProtocolCommandCallback(this)) {
                    Log.w(TAG, "abandon protocol command callback fail");
                }
            }
        } else if (TYPE_RTP == mCommandType) {
            // RTP uses the stream callback list instead, and a failed registration returns -8001.
            if (!mC2CProcess.requestStreamCommandCallback(this)) {
                Log.e(TAG, "request command stream callback fail, command not send");
                return -8001;
            }

            mReturnValue = mC2CProcess.sendRtpCommand(mLineId, mTag, mMessage);

            if (mReturnValue < 0) {
                Log.w(TAG, "send command stream fail, (" + mReturnValue + ")");
                mRtpCommandResponse.onCommandSendFail(this, mLineId, mReturnValue);
            } else {
                waitResponse();

                if (mWaitCommandTimeOut) {
                    // The RTP timeout result puts TYPE_C2C_TIMEOUT in the cmdSrvCode slot, passes
                    // the tag and message in the protocol slots, and sends null extras.
                    mRtpCommandResponse.onCommandResult(this, mLineId, mReturnValue,
                            ProtocolCommandResponse.TYPE_C2C_TIMEOUT, mTag, mMessage, null);
                }

                if (!mC2CProcess.abandonStreamCommandCallback(this)) {
                    Log.w(TAG, "abandon command stream callback fail");
                }
            }
        } else {
            Log.e(TAG, "not found command type (" + mCommandType + ")");
        }

        clearParams();

        return mReturnValue;
    }

    /**
     * Statuses given to onCommandResult. TYPE_ACK (0) is success and every other constant is
     * negative. A timeout arrives through onCommandResult as TYPE_C2C_TIMEOUT, not through
     * onCommandSendFail.
     */
    public interface ProtocolCommandResponse {
        int TYPE_ACK = 0;

        int TYPE_C2C_UNAUTHORIZED = -2;
        int TYPE_C2C_REMOTE_BUSY = -3;
        int TYPE_C2C_REMOTE_UNREACHED = -4;
        int TYPE_C2C_REMOTE_NO_RESP = -5;
        int TYPE_C2C_FORBIDDEN = -6;
        int TYPE_C2C_MSG_TOO_LARGE = -7;
        int TYPE_C2C_TIMEOUT = -8;

        int TYPE_UNKNOWN_CDM_ERR = -1;

        /**
         * invoke if command send fail
         */
        void onCommandSendFail(C2CCommandTask sender, int lineId, int errorCode);

        /**
         * invoke when the command result arrives or the wait for it times out
         */
        void onCommandResult(C2CCommandTask sender, int lineId, int status, String peerId,
                             String message);
    }

    /**
     * Result callbacks for RTP commands. retVal is the send result, and cmdSrvCode carries either
     * the server code from the stream or TYPE_C2C_TIMEOUT.
     */
    public interface RtpCommandResponse {
        /**
         * invoke if command send fail
         */
        void onCommandSendFail(C2CCommandTask sender, int lineId, int errorCode);

        /**
         * invoke when the command result arrives or the wait for it times out
         */
        void onCommandResult(C2CCommandTask sender, int lineId, int retVal, int cmdSrvCode,
                             String protocol, String protocolSpc, Bundle extras);
    }
}
