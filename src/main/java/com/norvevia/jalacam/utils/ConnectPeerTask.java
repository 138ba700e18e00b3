/*
 * Connects to a peer in the background while a progress dialog shows each phase, then opens the
 * monitor screen or explains the failure. doInBackground first starts MainService if it is not
 * running and waits for its ready broadcast. It then starts the connector and blocks until a
 * connector callback sets mConnectDone. On a non-negative line id it waits a limited time for the
 * first decoded video frame, which receiveVideoStream feeds into the shared MediaDecoder.
 * Callbacks write mLineId, mIsTimeout and mMediaDecoder; onPostExecute reads them, maps negative
 * ids to messages and offers a retry that runs a new task.
 */
package com.norvevia.jalacam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bronci.jalacam.R;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.AppUtils;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CPeerConnector;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.common.codec.MediaDecoder;
import com.norvevia.jalacam.std.Application;
import com.norvevia.jalacam.std.MainService;
import com.norvevia.jalacam.std.MonitorActivity;

public class ConnectPeerTask extends AsyncTask<Peer, Integer, Void>
        implements DialogInterface.OnCancelListener,
                C2CHandle.MediaStreamCallback {
    /**
     * Each timeout is converted to milliseconds with * 1000 where it is used.
     */
    private static final int INITIAL_TIMEOUT = 30; // seconds
    private static final int STREAM_TIMEOUT = 30; // seconds
    private static final int CONNECT_TIMEOUT = 120; // seconds

    private Activity mActivity;
    private ProgressDialog mProgressDialog = null;
    private Peer mPeer;
    /**
     * Line id of the connection. Negative values are failure codes mapped to messages in
     * onPostExecute, and values of zero or more are passed to MonitorActivity. Integer.MIN_VALUE
     * marks a cancel and falls to the unknown-reason message.
     */
    private int mLineId = Integer.MIN_VALUE;
    /**
     * True when the connector reported a timeout cancel. onPostExecute then skips its own
     * handling, because onConnectCancelled has already shown the timeout dialog.
     */
    private boolean mIsTimeout = false;
    /**
     * Set under the connector's monitor when a connector callback wakes doInBackground.
     */
    private boolean mConnectDone = false;

    /**
     * Assigned only in onConnectResult on success and null until then, so each teardown checks it
     * before use.
     */
    private MediaDecoder mMediaDecoder;

    public ConnectPeerTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.Initializing_Dot3));
        // Neither back nor an outside touch closes the dialog; onPostExecute dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Peer... params) {
        LocalBroadcastManager localBroadcastManager = null;

        // When the service is not running, it is started and this thread waits up to
        // INITIAL_TIMEOUT for the SERVICE_READY broadcast. After the timeout it goes on to connect
        // regardless. The receiver is registered before startService so that a broadcast sent
        // during startup reaches it.
        if (!AppUtils.isServiceRunning(mActivity, MainService.class)) {
            Log.e("Hikari", "step 1");
            mReceiver = new Receiver();
            localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
            localBroadcastManager.registerReceiver(mReceiver,
                    new IntentFilter("com.norvevia.jalacam.action.SERVICE_READY"));
            mActivity.startService(new Intent(mActivity, MainService.class));
            // Receiver.onReceive notifies on the receiver object itself, so this wait must lock
            // that same object.
            synchronized (mReceiver) {
                try {
                    mReceiver.wait(INITIAL_TIMEOUT * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            localBroadcastManager.unregisterReceiver(mReceiver);
        }

        mPeer = params[0];
        // The connector callbacks set mLineId and mConnectDone while locking the connector object
        // (their own this), which is why the wait below synchronizes on mC2CPeerConnector.
        mC2CPeerConnector.start(mPeer, CONNECT_TIMEOUT * 1000);
        Log.e("Hikari", "step 2");
        // Progress 1 switches the dialog to the connecting message on the UI thread.
        publishProgress(1);
        synchronized (mC2CPeerConnector) {
            try {
                // This wait has no timeout. It ends only when a connector callback sets
                // mConnectDone: a negative prepared id, a connect result, or a cancel.
                while (!mConnectDone) {
                    mC2CPeerConnector.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A negative id, from failure or cancel, ends here and leaves onPostExecute to report it.
        if (mLineId < 0) {
            return null;
        }

        Log.e("Hikari", "step 3 = " + mLineId);

        publishProgress(2);
        // Waits up to STREAM_TIMEOUT for onFirstFrameDecoded, which notifies on the callback
        // object. If no frame arrives in time, nothing is reported; the task just continues to
        // onPostExecute.
        synchronized (mVideoDecodeCallback) {
            try {
                mVideoDecodeCallback.wait(STREAM_TIMEOUT * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Whether or not a frame arrived, the decoder is stopped, its callback removed and
                // the stream callback cleared before the monitor screen opens. mMediaDecoder is
                // null here if onCancel already released it.
                if (mMediaDecoder != null) {
                    mMediaDecoder.stopProcess();
                    mMediaDecoder.removeVideoDecodeCallback(mVideoDecodeCallback);
                }
                C2CProcess.getInstance().setMediaStreamCallback(null);
            }
        }
        return null;
    }

    private Receiver mReceiver;

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvevia.jalacam.action.SERVICE_READY".equals(action)) {
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // 1 and 2 mark the connecting and streaming phases; any other value leaves the message
        // unchanged.
        switch (values[0]) {
        case 1:
            mProgressDialog.setMessage(mActivity.getString(R.string.ConnectingDot3));
            break;
        case 2:
            mProgressDialog.setMessage(mActivity.getString(R.string.StreamingDot3));
            break;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // A timeout was already reported by onConnectCancelled with its own retry dialog.
        if (mIsTimeout)
            return;

        Log.e("Hikari", "end= " + mLineId);
        // Success replaces the current activity with the monitor screen, passing the peer and the
        // line id as extras.
        if (mLineId >= 0) {
            mActivity.finish();
            mActivity.startActivity(new Intent(mActivity, MonitorActivity.class)
                    .putExtra("peer", (Parcelable) mPeer)
                    .putExtra("line.id", mLineId));
        } else {
            String reason;
            // Maps the failure code to a message. For example, -130 shows Camera_Busy, and any
            // unlisted value, including Integer.MIN_VALUE after a cancel, shows Unknown_Reason.
            // The numeric code also appears in the dialog text.
            switch (mLineId) {
            case -140:
                reason = mActivity.getString(R.string.Camera_No_Response);
                break;
            case -130:
                reason = mActivity.getString(R.string.Camera_Busy);
                break;
            case -120:
                reason = mActivity.getString(R.string.Camera_Offline);
                break;
            case -30:
                reason = mActivity.getString(R.string.No_Resource);
                break;
            case -20:
                reason = mActivity.getString(R.string.Socket_Error);
                break;
            case -18:
                reason = mActivity.getString(R.string.Invalid_Args);
                break;
            case -17:
                reason = mActivity.getString(R.string.Unavailable);
                break;
            case -16:
                reason = mActivity.getString(R.string.Relay_No_Response);
                break;
            case -15:
                reason = mActivity.getString(R.string.Relay_Fail);
                break;
            case -14:
                reason = mActivity.getString(R.string.Timeout);
                break;
            case -11:
                reason = mActivity.getString(R.string.Local_Busy);
                break;
            case -4:
                reason = mActivity.getString(R.string.Server_Disconnect);
                break;
            case -2:
                reason = mActivity.getString(R.string.Unauthorized);
                break;
            default:
                reason = mActivity.getString(R.string.Unknown_Reason);
                break;
            }

            new AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(mActivity.getString(R.string.Connect_Fail) + " (" + mLineId + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry starts a fresh task for the same peer, because an AsyncTask
                            // instance can execute only once.
                            new ConnectPeerTask(mActivity).execute(mPeer);
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel calls Application.setNotificationProcess with the connector's
                            // class name, then closes the activity.
                            Application.setNotificationProcess(true,
                                    C2CPeerConnector.class.getSimpleName());
                            mActivity.finish();
                        }
                    }).show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the progress dialog is cancelled. It marks the result as cancelled, stops the
        // connector and fully releases the decoder, whereas the teardown in doInBackground only
        // stops the decoder.
        mLineId = Integer.MIN_VALUE;
        mC2CPeerConnector.cancel();
        if (mMediaDecoder != null) {
            mMediaDecoder.stopProcess();
            mMediaDecoder.removeVideoDecodeCallback(mVideoDecodeCallback);
            mMediaDecoder.release();
            mMediaDecoder = null;
        }
    }

    private MediaDecoder.VideoDecodeCallback mVideoDecodeCallback = new MediaDecoder.VideoDecodeCallback() {
        @Override
        public void onFirstFrameDecoded(byte[] data, int offset, int size, int encode_type) {
            // this is the callback object, the same monitor doInBackground waits on, so the first
            // decoded frame ends the streaming wait early.
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void onVideoDecoded(byte[] data, int offset, int size, int encode_type) {

        }
    };

    private C2CPeerConnector mC2CPeerConnector = new C2CPeerConnector() {
        // A negative prepared id is final and wakes doInBackground at once; a non-negative one
        // waits for onConnectResult.
        protected void onPreparedConnection(int lineId, Peer peer) {
            mIsTimeout = false;
            mLineId = lineId;
            if (mLineId < 0) {
                synchronized (this) {
                    mConnectDone = true;
                    notify();
                }
            }
        }

        protected void onConnectResult(int lineId, int result, Peer peer) {
            Log.e("Hikari", "connect result, lineId=" + lineId);
            mLineId = lineId;
            if (mLineId >= 0) {
                // On success this task receives the raw stream through receiveVideoStream and
                // feeds it to the shared decoder, and the first decoded frame then ends the wait
                // in doInBackground.
                C2CProcess.getInstance().setMediaStreamCallback(ConnectPeerTask.this);
                Log.e("Hikari", "decode initialize");
                mMediaDecoder = MediaDecoder.getInstance();
                mMediaDecoder.initialize(false);
                mMediaDecoder.addVideoDecodeCallback(mVideoDecodeCallback);
                mMediaDecoder.startProcess();
            }
            synchronized (this) {
                mConnectDone = true;
                notify();
            }
        }

        protected void onConnectCancelled(Peer peer, boolean isTimeout) {
            // The connection line is terminated first, using whatever id was last reported.
            C2CProcess.getInstance().terminate(mLineId);
            mIsTimeout = isTimeout;
            // On timeout, a dialog is shown here; doInBackground is woken after the reset below.
            if (isTimeout) {
                new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(mActivity.getString(R.string.Connect_Fail) + " (" + mLineId
                                + ")\n" + mActivity.getString(R.string.Timeout)
                                + "\nServer no response.")
                        .setCancelable(false)
                        .setPositiveButton(R.string.Retry,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        new ConnectPeerTask(mActivity)
                                                .execute(mPeer);
                                    }
                                })
                        .setNegativeButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        Application.setNotificationProcess(true,
                                                C2CPeerConnector.class
                                                        .getSimpleName());
                                        mActivity.finish();
                                    }
                                })
                        .show();
            } else {
                // A non-timeout cancel closes the activity right away. doInBackground keeps
                // waiting until mConnectDone is set below, and onPostExecute then sees
                // Integer.MIN_VALUE.
                synchronized (this) {
                    notify();
                }
                Application.setNotificationProcess(true,
                        C2CPeerConnector.class.getSimpleName());
                mActivity.finish();
            }
            // Clearing the id makes doInBackground return before the streaming phase.
            mLineId = Integer.MIN_VALUE;
            synchronized (this) {
                mConnectDone = true;
                notify();
            }
        }
    };

    @Override
    public synchronized void receiveVideoStream(int lineId, byte[] data, int offset, int size, int encode_type, int width, int height, int timestamp) {
        // Frames are dropped until the decoder exists and has started. The method is synchronized
        // on the task instance.
        if (mMediaDecoder != null && mMediaDecoder.isStarted())
            mMediaDecoder.putVideoFrameDecode(data, offset, size, encode_type, width, height, timestamp);
    }

    @Override
    public void receiveAudioStream(int lineId, byte[] data, int offset, int size, int channel_num, int sample_size) {

    }
}
