/*
 * Sends playback enable and disable commands for a line and reports progress through overridable
 * callbacks that run on the main thread. Each start method first queues a PRE_START message to the
 * internal handler, then sends a PlaybackCommand that carries the same handler. If the send fails
 * at once, it queues a POST_RESULT_FAIL message. The handler maps PRE_START, 0x8001 and 0x8002 to
 * onPreStart, onPostResultSuccess and onPostResultFail, with arg1 as the line and arg2 as the
 * enable flag.
 */
package com.norvevia.jalacam.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvevia.common.c2c.C2CCommander;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.common.c2c.PlaybackCommand;

public class RemotePlayTask extends PlaybackCommand {
    private static final String TAG = "RemotePlayTask";
	private C2CProcess mC2CProcess;
    private CallbackHandler mHandler;
    private int mLineId;
    private int mPayloadType;
    private int mSampleRate;
    private int mChannelCount;

    /**
     * CallbackHandler is built with Handler's no-argument constructor, which binds it to the
     * current thread's looper. The main-thread check therefore makes every callback run on the
     * main thread.
     */
    public RemotePlayTask() throws RuntimeException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must be run on main thread");
        }
        mC2CProcess = C2CProcess.getInstance();
        mHandler = new CallbackHandler(this);
	}

    public void startEnableTask(int lineId, int payloadType, int sampleRate, int channelCount) {
        mLineId = lineId;
        mPayloadType = payloadType;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        // PRE_START is queued rather than called directly, so onPreStart runs on a later pass of
        // the main looper, after this method has returned.
        Message msg = mHandler.obtainMessage();
        msg.what = CallbackHandler.PRE_START;
        msg.arg1 = mLineId;
        // arg2 encodes enable as 1 and disable as 0; the handler decodes it with 0 != arg2.
        msg.arg2 = 1;
        mHandler.sendMessage(msg);

        PlaybackCommand ptCmd = new PlaybackCommand(mLineId, true, mHandler);
        // send returning false means the command was not sent, so a failure message is queued for
        // this line instead.
        if (!C2CCommander.getInstance().send(ptCmd)) {
            msg = mHandler.obtainMessage();
            msg.what = CallbackHandler.POST_RESULT_FAIL;
            msg.arg1 = mLineId;
            msg.arg2 = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Unlike startEnableTask, this does not store lineId or any other field.
     */
    public void startDisableTask(int lineId) {
        Message msg = mHandler.obtainMessage();
        msg.what = CallbackHandler.PRE_START;
        // This uses the lineId passed by the caller.
        msg.arg1 = lineId;
        msg.arg2 = 0;
        mHandler.sendMessage(msg);

        PlaybackCommand ptCmd = new PlaybackCommand(lineId, false, mHandler);
        if (!C2CCommander.getInstance().send(ptCmd)) {
            msg = mHandler.obtainMessage();
            msg.what = CallbackHandler.POST_RESULT_FAIL;
            msg.arg1 = lineId;
            msg.arg2 = 0;
            mHandler.sendMessage(msg);
        }
    }

	/**
	 * the method is called before start enable task <br />
	 * or start disable task on main thread
	 * @param lineId
	 * @param enable
	 */
    protected void onPreStart(int lineId, boolean enable) {
    };

    protected void onPostResultSuccess(int lineId, boolean enable) {
    };

    protected void onPostResultFail(int lineId, boolean enable, int nErrno) {
    };

    /**
     * A static nested class that holds an explicit reference to the task whose callbacks it
     * invokes.
     */
    private static class CallbackHandler extends Handler {
		static final int PRE_START = 0x01;
		static final int POST_RESULT_FAIL = 0x02;

		RemotePlayTask mTask;

        public CallbackHandler(RemotePlayTask task) {
            mTask = task;
        }

        @Override
        public void handleMessage(Message msg) {
    		int lineId;
            boolean enable;
            if (PRE_START == msg.what) {
                lineId = msg.arg1;
                enable = 0 != msg.arg2;
                mTask.onPreStart(lineId, enable);
    		} else if (0x8001 == msg.what) {
                // result posted by the playback command: success
                lineId = msg.arg1;
                enable = 0 != msg.arg2;
                mTask.onPostResultSuccess(lineId, enable);
    		} else if (0x8002 == msg.what) {
                // result posted by the playback command: failure, error code in obj
                lineId = msg.arg1;
                enable = 0 != msg.arg2;
                // The unboxing cast requires obj to be an Integer; a null obj would throw
                // NullPointerException here.
                int nErrno = (Integer) msg.obj;
                mTask.onPostResultFail(lineId, enable, nErrno);
    		}
    	}
    }
}
