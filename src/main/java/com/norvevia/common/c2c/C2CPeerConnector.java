/*
 * Runs one outgoing connection attempt to a Peer at a time and reports how it ends through
 * overridable hooks on the main thread. start registers a protocol-message listener with
 * C2CProcess, calls connect to obtain a line id, posts a prepared event and optionally a delayed
 * timeout. After that, the listener, cancel or the timeout ends the attempt. Each of them clears
 * mStartConnect under the connector's lock, so only the first one reports. The notification
 * process flag is set false on start, and it is set true again by the default hooks and by the
 * cancel path.
 */
package com.norvevia.common.c2c;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CUtils;
import com.norvevia.common.Peer;
import com.norvevia.jalacam.std.Application;

public class C2CPeerConnector {

    private static final String TAG = C2CPeerConnector.class.getSimpleName();
    /**
     * Values reported as the error to onConnectResult for busy, not-found and no-answer replies. A
     * successful connect reports its non-negative line id instead.
     */
    public static final int C2C_RECV_404 = -120;
    public static final int C2C_RECV_BUSY = -130;
    public static final int C2C_NOANSWER = -140;

    public static final int C2C_UNAUTHORIZED = -2;
    public static final int C2C_SRV_DISCONNECT = -4;
    public static final int C2C_LOCAL_BUSY = -11;
    public static final int C2C_NO_RESOURCE = -30;
    public static final int C2C_INVALID_ARGS = -18;
    public static final int C2C_SOCKET_ERROR = -20;
    public static final int C2C_TIMEOUT = -14;
    public static final int C2C_RELAY_FAIL = -15;
    public static final int C2C_RELAY_NO_RESP = -16;
    public static final int C2C_UNAVAILABLE = -17;

    /**
     * Values passed as transMode; every failure reported by the listener uses TRANS_MODE_NONE.
     */
    public static final int TRANS_MODE_NONE = -1;
    public static final int TRANS_MODE_P2P = 0;
    public static final int TRANS_MODE_RELAY = 1;
    public static final int TRANS_MODE_LAN = 2;

    private int mLineId = Integer.MIN_VALUE;

    private Peer mPeer;

    private C2CProcess mC2CProcess;
    private C2CConnectMessage mC2CConnectMessage;

    /**
     * True from start until a result, cancel or timeout ends the attempt. It is cleared only under
     * the connector's lock, so the later of two racing endings finds it false and does nothing.
     */
    private boolean mStartConnect;

    private ConnectorHandler mHandler;

    /**
     * The handler built here binds to the current thread's looper, so building on the main thread
     * is what makes every hook run there.
     */
    public C2CPeerConnector() throws RuntimeException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must running on UI thread");
        }

        mC2CProcess = C2CProcess.getInstance();
        mHandler = new ConnectorHandler(this);
    }

    /**
     * Hooks for subclasses, called on the main thread. The default result and cancel hooks set the
     * notification process flag back to true, so an onConnectResult override that skips super
     * leaves the flag as start set it.
     */
    protected void onPreparedConnection(int lineId, Peer peer) {
        return;
    }

    protected void onConnectResult(int error, int transMode, Peer peer) {
        Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
        return;
    }

    protected void onConnectCancelled(Peer peer, boolean isTimeoutEnd) {
        Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
        return;
    }

    /**
     * Ends the attempt only if it is still open. It removes the listener and the pending timeout,
     * then posts the result to the handler rather than calling the hook directly, so the hook runs
     * on the main thread.
     */
    private synchronized void processConnectResult(int errorCode, int transMode, Peer peer) {
        if (mStartConnect) {
            removeListenMessage();
            mStartConnect = false;
            mHandler.removeMessages(ConnectorHandler.CALL_TIMEOUT);

            Message msgResult = mHandler.obtainMessage();
            msgResult.what = ConnectorHandler.CALL_RESULT_METHOD;
            msgResult.arg1 = errorCode;
            msgResult.arg2 = transMode;
            msgResult.obj = peer;
            mHandler.sendMessage(msgResult);
        }
    }

    /**
     * Same ending as a result, but it posts a cancel, which reaches onConnectCancelled with
     * isTimeoutEnd false.
     */
    private synchronized void processConnectCancel(Peer peer) {
        if (mStartConnect) {
            Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
            removeListenMessage();
            mStartConnect = false;
            mHandler.removeMessages(ConnectorHandler.CALL_TIMEOUT);

            Message msgResult = mHandler.obtainMessage();
            msgResult.what = ConnectorHandler.CALL_CANCELLED_METHOD;
            msgResult.obj = mPeer;
            mHandler.sendMessage(msgResult);
        }
    }

    private void removeListenMessage() {
        mC2CProcess.removeProtocolMessageCallback(mC2CConnectMessage);
        mC2CConnectMessage = null;
    }

    public synchronized boolean isConnecting() {
        boolean isConnected = false;
        if (mStartConnect) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * Starting while an attempt is open throws IllegalStateException. The listener is registered
     * before connect so that events for the new line id are not missed.
     */
    public synchronized void start(Peer peer, int timeoutMS) throws RuntimeException {
        if (peer == null) {
            throw new RuntimeException("peer is null");
        }
        this.mPeer = peer;

        if (mStartConnect) {
            throw new IllegalStateException("is connecting peer, can not start again");
        }

        mStartConnect = true;

        Application.setNotificationProcess(false, C2CPeerConnector.class.getSimpleName());

        mC2CProcess = C2CProcess.getInstance();
        mC2CConnectMessage = new C2CConnectMessage();
        // protocol events the connect listener is registered for
        int[] msgCodes = new int[]{6, 9, 10, 11, 13, 12, 14, 36};
        mC2CProcess.addProtocolMessageCallback(mC2CConnectMessage, msgCodes);

        String peerId = mPeer.getPeerId();
        String account = mPeer.getAccount();
        String password = mPeer.getPassword();
        // A negative line id means connect failed: the listener is removed at once, yet the
        // attempt stays open and onPreparedConnection still receives the negative id. The attempt
        // then ends only by cancel or by the timeout.
        mLineId = mC2CProcess.connect(peerId, account, password);

        if (mLineId < 0) {
            removeListenMessage();
        }

        Message msgPrepared = mHandler.obtainMessage();
        msgPrepared.what = ConnectorHandler.CALL_PREPARED_METHOD;
        msgPrepared.arg1 = mLineId;
        msgPrepared.obj = this.mPeer;
        mHandler.sendMessage(msgPrepared);

        // With a timeoutMS of zero or less no timeout is posted, so the attempt lasts until a
        // reply or cancel ends it.
        if (timeoutMS > 0) {
            Message timeout = mHandler.obtainMessage();
            timeout.what = ConnectorHandler.CALL_TIMEOUT;
            timeout.obj = this.mPeer;
            mHandler.sendMessageDelayed(timeout, timeoutMS);
        }
    }

    /**
     * Does nothing unless an attempt is open. It terminates the line only if connect returned one.
     */
    public synchronized void cancel() {
        if (mStartConnect) {
            if (mLineId >= 0) {
                mC2CProcess.terminate(mLineId);
            }
            processConnectCancel(mPeer);
        }
    }

    private class C2CConnectMessage implements C2CHandle.ProtocolMessageCallback {

        @Override
        public Object receiveProtocolMessage(int lineId, int msgCode, int cause, Bundle extras) {
            Log.e(TAG, "receive message = " + C2CUtils.getMainEventConstantName(msgCode));
            // Events for other lines, or events after the attempt has ended, are ignored. Because
            // the process methods check again under the lock, a late event cannot report twice.
            if (mStartConnect && mLineId == lineId) {
                Log.e("DevTrace", "start connect, receive message = " + C2CUtils.getMainEventConstantName(msgCode));
                // msgCode 5 and 9 are ignored. 6 reports -cause, so cause 14 gives error -14. 10
                // or 11 is success. 12, 13 and 14 map to C2C_RECV_404, C2C_RECV_BUSY and
                // C2C_NOANSWER, and 36 cancels.
                if (5 != msgCode) {
                    if (6 == msgCode) {
                        processConnectResult(-cause, TRANS_MODE_NONE, mPeer);
                    } else if (9 != msgCode) {
                        if (10 == msgCode || 11 == msgCode) {
                            int mdmMode = C2CHandle.getInstance().queryTransmissionMode(lineId);
                            // Success passes the line id itself as the error value, together with
                            // the transport mode queried from C2CHandle for that line.
                            processConnectResult(lineId, mdmMode, mPeer);
                        } else if (13 == msgCode) {
                            processConnectResult(C2CPeerConnector.C2C_RECV_BUSY, TRANS_MODE_NONE, mPeer);
                        } else if (12 == msgCode) {
                            processConnectResult(C2CPeerConnector.C2C_RECV_404, TRANS_MODE_NONE, mPeer);
                        } else if (14 == msgCode) {
                            processConnectResult(C2CPeerConnector.C2C_NOANSWER, TRANS_MODE_NONE, mPeer);
                        } else if (36 == msgCode) {
                            processConnectCancel(mPeer);
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Carries events to the main thread: prepared, result and cancel only call the matching hook,
     * while the timeout also ends the attempt itself.
     */
    private static class ConnectorHandler extends Handler {

        static final int CALL_PREPARED_METHOD = 1;
        static final int CALL_RESULT_METHOD = 2;
        static final int CALL_CANCELLED_METHOD = 3;
        static final int CALL_TIMEOUT = 4;

        private C2CPeerConnector mConnector;

        public ConnectorHandler(C2CPeerConnector connector) {
            mConnector = connector;
        }

        @Override
        public void handleMessage(Message msg) {
            if (CALL_PREPARED_METHOD == msg.what) {
                int lineId = msg.arg1;
                Peer peer = (Peer) msg.obj;
                mConnector.onPreparedConnection(lineId, peer);
            } else if (CALL_RESULT_METHOD == msg.what) {
                int errorCode = msg.arg1;
                int transMode = msg.arg2;
                Peer peer = (Peer) msg.obj;
                mConnector.onConnectResult(errorCode, transMode, peer);
            } else if (CALL_CANCELLED_METHOD == msg.what) {
                Peer peer = (Peer) msg.obj;
                mConnector.onConnectCancelled(peer, false);
            } else if (CALL_TIMEOUT == msg.what) {
                // The timeout message is removed when a result or cancel is decided, but one that
                // was already dispatched is still dropped here because mStartConnect is false by then.
                boolean timedOut = false;
                synchronized (mConnector) {
                    if (mConnector.mStartConnect) {
                        if (mConnector.mLineId >= 0) {
                            // The timeout ends the attempt the same way cancel does, but it
                            // reports through onConnectCancelled with isTimeoutEnd true, called
                            // outside the lock.
                            mConnector.mC2CProcess.terminate(mConnector.mLineId);
                        }
                        mConnector.removeListenMessage();

                        mConnector.mStartConnect = false;
                        timedOut = true;
                    }
                }
                if (timedOut) {
                    Peer peer = (Peer) msg.obj;
                    mConnector.onConnectCancelled(peer, true);
                }
            }
        }
    }
}
