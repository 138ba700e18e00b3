package com.drabelix.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.drabelix.wrapper.AVAPIsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A camera session over {@link AVAPIsWrapper}. connect() takes the camera's UID; start() opens an
 * AV channel on a thread of its own (avClientStart3, which also asks the camera for its service
 * type), then sends the IOCTRL requests queued by sendIOCtrl() one at a time and hands each reply to
 * the listeners, checks the session once a second, and reads the video frames on a second thread.
 * The listeners are called on these threads.
 *
 * Result codes of receiveSessionInfo and receiveChannelInfo: {@link #CONNECTION_STATE_CONNECTED}
 * once the channel is up; {@link #CONNECTION_STATE_WRONG_PASSWORD}, {@link #CONNECTION_STATE_TIMEOUT}
 * or {@link #CONNECTION_STATE_CONNECT_FAILED} when start() fails; {@link #CONNECTION_STATE_DISCONNECTED}
 * when a connected session is lost. A failed or lost channel is dropped, so start() may be called
 * again.
 */
public class Camera {

	private static final String TAG = Camera.class.getSimpleName();

	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_TIMEOUT = 6;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

	/** Seconds avClientStart3 waits for the connection. */
	private static final int CONNECT_TIMEOUT = 20;
	private static final int IOCTRL_BUF_SIZE = 1024;
	private static final int VIDEO_BUF_SIZE = 1024 * 1024;

	/** The wrapper connects one line at a time (it answers AV_ER_BUSY otherwise). */
	private static final Object sStartLock = new Object();

	private final List<IRegisterIOTCListener> mIOTCListeners = new ArrayList<IRegisterIOTCListener>();
	private final List<AVChannel> mAVChannels = new ArrayList<AVChannel>();
	private String mDevUID;
	private boolean mInitialized = false;
	private volatile long mServiceType = -1;

	public Camera() {
	}

	public static st_LanSearchInfo[] SearchLAN(byte[] buf, int bufSize) {
		return AVAPIsWrapper.IOTC_Lan_Search(new int[1], 2000, buf, bufSize);
	}

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		synchronized (mIOTCListeners) {
			if (mIOTCListeners.contains(listener)) {
				return false;
			}
			return mIOTCListeners.add(listener);
		}
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		synchronized (mIOTCListeners) {
			return mIOTCListeners.remove(listener);
		}
	}

	public void connect(String uid) {
		mDevUID = uid;
		// avInitialize runs once per Camera until disconnect(). A later connect() with another UID
		// only changes the UID used by channels started afterwards.
		if (!mInitialized) {
			AVAPIsWrapper.avInitialize(1);
			mInitialized = true;
		}
	}

	public void disconnect() {
		List<AVChannel> channels;
		synchronized (mAVChannels) {
			// stop() is called on a copy, outside the lock. Holding mAVChannels while joining
			// would deadlock with a channel thread that is blocked in removeChannel().
			channels = new ArrayList<AVChannel>(mAVChannels);
		}
		for (AVChannel channel : channels) {
			stop(channel.mChannel);
		}
		// Runs after every channel thread has been joined, except when disconnect() is called on a
		// channel thread.
		if (mInitialized) {
			AVAPIsWrapper.avDeInitialize();
			mInitialized = false;
		}
	}

	public void start(int avChannel, String viewAcc, String viewPwd) {
		synchronized (mAVChannels) {
			// At most one AVChannel per channel number. A second start() while that channel is
			// connecting or connected is ignored.
			if (findChannel(avChannel) != null) {
				return;
			}
			AVChannel channel = new AVChannel(avChannel, mDevUID, viewAcc, viewPwd);
			mAVChannels.add(channel);
			// The thread starts under the lock, so its removeChannel() waits until start() has
			// returned.
			channel.mThread.start();
		}
	}

	/** Ends the channel and waits for its threads (unless called on one of them). */
	public void stop(int avChannel) {
		AVChannel channel;
		synchronized (mAVChannels) {
			channel = findChannel(avChannel);
			if (channel == null) {
				return;
			}
			mAVChannels.remove(channel);
		}
		// This only clears the flag. If avClientStart3 is still running, the channel thread sees
		// it only after that call returns (up to CONNECT_TIMEOUT seconds), so the join below can
		// block that long.
		channel.mRunning = false;
		// Joining its own thread would never return. The video thread must not join mThread
		// either, since mThread joins the video thread.
		if (Thread.currentThread() != channel.mThread && Thread.currentThread() != channel.mVideoThread) {
			try {
				// Only mThread is joined; it joins mVideoThread itself before avClientStop.
				channel.mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isChannelConnected(int avChannel) {
		synchronized (mAVChannels) {
			AVChannel channel = findChannel(avChannel);
			return channel != null && channel.mConnected;
		}
	}

	/** Queues a request; the channel's thread sends it once the channel is connected. */
	public void sendIOCtrl(int avChannel, int ioType, byte[] payload) {
		synchronized (mAVChannels) {
			AVChannel channel = findChannel(avChannel);
			if (channel == null) {
				Log.w(TAG, "sendIOCtrl(" + ioType + "): channel " + avChannel + " is not started");
				return;
			}
			// Requests may be queued before the channel connects. If the channel fails, they are
			// dropped with it.
			channel.mSendQueue.Enqueue(ioType, payload);
		}
	}

	/** The service-type word of the camera's 0x101 reply (-1 until a channel has connected). */
	protected long getServiceType() {
		return mServiceType;
	}

	/**
	 * Callers must hold mAVChannels.
	 */
	private AVChannel findChannel(int avChannel) {
		for (AVChannel channel : mAVChannels) {
			if (channel.mChannel == avChannel) {
				return channel;
			}
		}
		return null;
	}

	private void removeChannel(AVChannel channel) {
		synchronized (mAVChannels) {
			mAVChannels.remove(channel);
		}
	}

	private List<IRegisterIOTCListener> listeners() {
		// Listeners are called on a copy, so a listener may register or unregister inside a
		// callback without a ConcurrentModificationException and without holding the lock.
		synchronized (mIOTCListeners) {
			return new ArrayList<IRegisterIOTCListener>(mIOTCListeners);
		}
	}

	/**
	 * Every receiveSessionInfo call is made before any receiveChannelInfo call.
	 */
	private void reportState(int avChannel, int state) {
		for (IRegisterIOTCListener listener : listeners()) {
			listener.receiveSessionInfo(this, state);
		}
		for (IRegisterIOTCListener listener : listeners()) {
			listener.receiveChannelInfo(this, avChannel, state);
		}
	}

	/**
	 * Every other negative code maps to CONNECT_FAILED.
	 */
	private static int stateOf(int error) {
		if (error == AVAPIsWrapper.AV_ER_WRONG_VIEWACCorPWD) {
			return CONNECTION_STATE_WRONG_PASSWORD;
		}
		if (error == AVAPIsWrapper.AV_ER_TIMEOUT) {
			return CONNECTION_STATE_TIMEOUT;
		}
		return CONNECTION_STATE_CONNECT_FAILED;
	}

	/** One AV channel: its line, its request queue and its two threads. */
	private class AVChannel {
		final int mChannel;
		final String mUID;
		final String mViewAcc;
		final String mViewPwd;
		final IOCtrlQueue mSendQueue = new IOCtrlQueue();
		volatile boolean mRunning = true;
		volatile boolean mConnected = false;
		int mLine = -1;
		final Thread mThread;
		final Thread mVideoThread;

		AVChannel(int channel, String uid, String viewAcc, String viewPwd) {
			mChannel = channel;
			mUID = uid;
			mViewAcc = viewAcc;
			mViewPwd = viewPwd;
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runChannel();
				}
			});
			mVideoThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runVideo();
				}
			});
		}

		/** Connects, then sends the queued requests and hands over their replies until stopped or lost. */
		private void runChannel() {
			long[] servType = new long[1];
			int line;
			// sStartLock is static, so connects of all Camera instances run one after another. One
			// slow connect delays the rest by up to CONNECT_TIMEOUT seconds.
			synchronized (sStartLock) {
				line = AVAPIsWrapper.avClientStart3(mChannel, mUID, mViewAcc, mViewPwd, CONNECT_TIMEOUT, servType,
						mChannel, new int[1]);
			}
			Log.i(TAG, "avClientStart3(" + mUID + ", ch " + mChannel + ") = " + line);
			if (line < 0) {
				// The channel is removed before the report, so a listener may call start() again
				// from inside the callback. A channel already stopped reports nothing.
				removeChannel(this);
				if (mRunning) {
					reportState(mChannel, stateOf(line));
				}
				return;
			}
			mLine = line;
			// stop() may have come in during the connect. It already removed the channel, so the
			// line is closed and nothing is reported.
			if (!mRunning) {
				AVAPIsWrapper.avClientStop(mLine);
				return;
			}
			mServiceType = servType[0];
			mConnected = true;
			// The video thread starts only after mLine is set. Thread.start() makes that write
			// visible to the new thread even though mLine is not volatile.
			mVideoThread.start();
			reportState(mChannel, CONNECTION_STATE_CONNECTED);

			int[] ioType = new int[1];
			byte[] ioCtrlBuf = new byte[IOCTRL_BUF_SIZE];
			St_SInfo info = new St_SInfo();
			long lastCheck = System.currentTimeMillis();
			boolean lost = false;
			while (mRunning) {
				// The session is checked at most once a second. In between, the loop polls the
				// queue every 50 ms.
				if (System.currentTimeMillis() - lastCheck >= 1000) {
					lastCheck = System.currentTimeMillis();
					if (AVAPIsWrapper.IOTC_Session_Check(mLine, mViewAcc, info) < 0) {
						lost = true;
						break;
					}
				}
				IOCtrlQueue.IOCtrlSet request = mSendQueue.Dequeue();
				if (request == null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				int ret = AVAPIsWrapper.avSendIOCtrl(mLine, request.IOCtrlType, request.IOCtrlBuf,
						request.IOCtrlBuf.length);
				Log.i(TAG, "avSendIOCtrl(" + request.IOCtrlType + ") = " + ret);
				int size;
				// Replies are read only right after a send, until avRecvIOCtrl returns a negative
				// code. A reply that arrives later is handed over after the next send.
				while ((size = AVAPIsWrapper.avRecvIOCtrl(mLine, ioType, ioCtrlBuf, ioCtrlBuf.length, 0)) >= 0) {
					// The reply is copied because ioCtrlBuf is reused. Replies of every type go to
					// every listener, which filter by type themselves.
					byte[] data = Arrays.copyOf(ioCtrlBuf, size);
					for (IRegisterIOTCListener listener : listeners()) {
						listener.receiveIOCtrlData(Camera.this, mChannel, ioType[0], data);
					}
				}
			}

			mConnected = false;
			// Cleared here too, so the video thread also ends when the loop was left because the
			// session was lost.
			mRunning = false;
			if (Thread.currentThread() != mVideoThread) {
				try {
					// Waits for the video thread so the line is not stopped while avRecvFrameData2
					// still reads from it.
					mVideoThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			AVAPIsWrapper.avClientStop(mLine);
			// Only a lost session is reported. A channel stopped through stop() has already been
			// removed and reports nothing.
			if (lost) {
				Log.i(TAG, "session of " + mUID + " lost");
				removeChannel(this);
				reportState(mChannel, CONNECTION_STATE_DISCONNECTED);
			}
		}

		/** Reads the video frames, decodes them and reports frame statistics once a second. */
		private void runVideo() {
			byte[] videoBuf = new byte[VIDEO_BUF_SIZE];
			// 24 bytes leaves room beyond the 16-byte header. frameInfo[4] is the online number in
			// that layout and keeps the last frame's value.
			byte[] frameInfo = new byte[24];
			int[] outBufSize = new int[1];
			int[] outFrameSize = new int[1];
			int[] outFrameInfoSize = new int[1];
			int[] frameNo = new int[1];
			int frameCount = 0;
			int incompleteCount = 0;
			int framesInSecond = 0;
			long bytesInSecond = 0;
			long secondStart = System.currentTimeMillis();
			while (mRunning) {
				int size = AVAPIsWrapper.avRecvFrameData2(mLine, videoBuf, videoBuf.length, outBufSize, outFrameSize,
						frameInfo, frameInfo.length, outFrameInfoSize, frameNo);
				if (size > 0) {
					frameCount++;
					framesInSecond++;
					bytesInSecond += size;
					// Each frame is decoded as a whole image. One that does not decode counts as
					// incomplete and is not handed over.
					Bitmap bmp = BitmapFactory.decodeByteArray(videoBuf, 0, size);
					if (bmp == null) {
						incompleteCount++;
					} else {
						for (IRegisterIOTCListener listener : listeners()) {
							listener.receiveFrameData(Camera.this, mChannel, bmp);
						}
					}
				} else {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				long now = System.currentTimeMillis();
				if (now - secondStart >= 1000) {
					// Result is in kbit/s. For example, 256000 bytes in 1000 ms gives
					// 256000*8*1000/1000/1024 = 2000. The arithmetic is long because a 1 MiB
					// buffer times 8000 overflows int.
					long bitRate = bytesInSecond * 8 * 1000 / (now - secondStart) / 1024;
					for (IRegisterIOTCListener listener : listeners()) {
						// frameCount and incompleteCount run from the channel's start, while
						// framesInSecond covers the last window only.
						listener.receiveFrameInfo(Camera.this, mChannel, bitRate, framesInSecond, frameInfo[4], frameCount,
								incompleteCount);
					}
					framesInSecond = 0;
					bytesInSecond = 0;
					secondStart = now;
				}
			}
		}
	}
}
