package com.norvevia.common.codec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.AudioCodec;
import com.norvevia.codec.AudioInfo;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoCodec;
import com.norvevia.codec.VideoInfo;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton that feeds encoded audio and video frames to the native codecs, either directly or
 * through bounded queues drained by two background threads. The lifecycle is initialize, then
 * startProcess, then stopProcess, then release, and each step throws if it is called out of order.
 */
public final class MediaDecoder {
	public static final int MAX_VIDEO_QUEUE_SIZE = 255;
	public static final int MIN_VIDEO_QUEUE_SIZE = 1;
	public static final int MAX_AUDIO_QUEUE_SIZE = 255;
	public static final int MIN_AUDIO_QUEUE_SIZE = 1;

	private static final String TAG = MediaDecoder.class.getSimpleName();
	private static MediaDecoder mMediaDecoder;
	private IVideoQueue mEncodedVideoQueue;
	private IAudioQueue mEncodedAudioQueue;
	private CopyOnWriteArraySet<VideoDecodeCallback> mVideoDecodeCallbackSet;
	private CopyOnWriteArraySet<AudioDecodeCallback> mAudioDecodeCallbackSet;
	private MediaDecodeState mMediaDecodeState;
	private VideoCodec mVideoCodec;
	private AudioCodec mAudioCodec;
	private MediaCallback mMediaCallback;
	private VideoQueueProcess mVideoQueueProcess;
	private AudioQueueProcess mAudioQueueProcess;
	private MediaProcessHandler mHandler;
	private boolean mInitialized;
	private boolean mStarted;
	private boolean mDirectDecode;

	private MediaDecoder() {
	}

	public static MediaDecoder getInstance() {
		if (mMediaDecoder == null) {
			mMediaDecoder = new MediaDecoder();
		}
		return mMediaDecoder;
	}

	public void setMediaStateCallback(MediaDecodeState mediaDecodeState) {
		this.mMediaDecodeState = mediaDecodeState;
	}
	
	/**
	 * <p>
	 * Adds a {@link VideoDecodeCallback} interface so that it can be used to
	 * controls the callback between Java Level and Native Level, the callback
	 * will receive the decoded information on the background thread
	 * 
	 * @param callback
	 *            the callback interface
	 * @return <em>true</em> if the callback is not null and has never been
	 *         added before
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not initialize
	 * 
	 * @see VideoDecodeCallback
	 * */
	public boolean addVideoDecodeCallback(VideoDecodeCallback callback)
			throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}

		if (callback == null) {
			return false;
		}

		return mVideoDecodeCallbackSet.add(callback);
	}

	/**
	 * <p>
	 * Removes an exist {@link VideoDecodeCallback} interface so that the
	 * callback can not be accessed after removing the video callback
	 * 
	 * @param callback
	 *            the callback interface that is to be removed
	 * @return <em>true</em> if the target callback exists and removing
	 *         successfully
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not initialize
	 * */
	public boolean removeVideoDecodeCallback(VideoDecodeCallback callback) {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}

		if (callback == null) {
			return false;
		}

		return mVideoDecodeCallbackSet.remove(callback);
	}

	/**
	 * <p>
	 * Adds a {@link AudioDecodeCallback} interface so that it can be used to
	 * controls the callback between Java Level and Native Level, the callback
	 * will receive the decoded audio information on the background thread
	 * 
	 * @param callback
	 *            the callback interface
	 * @return <em>true</em> if the callback is not null and has never been
	 *         added before
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not initialize
	 * 
	 * @see AudioDecodeCallback
	 * */
	public boolean addAudioDecodeCallback(AudioDecodeCallback callback) {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}

		if (callback == null) {
			return false;
		}

		return mAudioDecodeCallbackSet.add(callback);
		
	}

	/**
	 * <p>
	 * Removes an exist {@link AudioDecodeCallback} interface so that the
	 * callback can not be accessed after removing this interface from the
	 * container
	 * 
	 * @param callback
	 *            the callback interface that is wanted to be removed
	 * @return <em>true</em> if the target callback exists and removing
	 *         successfully
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not initialize
	 * */
	public boolean removeAudioDecodeCallback(AudioDecodeCallback callback) {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}

		if (callback == null) {
			return false;
		}
		return mAudioDecodeCallbackSet.remove(callback);
	}

	/**
	 * <p>
	 * Determines whether the decoder enables the decoding procedure as soon as
	 * possible
	 * 
	 * @return <em>true</em> if it enables
	 * */
	public boolean isDirectDecode() {
		return mDirectDecode;
	}

	/**
	 * <p>
	 * Determines whether the decoder is initialized
	 * 
	 * @return <em>true</em> if it is initialized
	 * */
	public synchronized boolean isInitialize() {
		return mInitialized;
	}

	/**
	 * <p>
	 * Determines whether the decoder has started the background threads
	 * 
	 * @return <em>true</em> if it has started
	 * */
	public synchronized boolean isStarted() {
		return mStarted;
	}

	/**
	 * <p>
	 * Setup and initialize some components for MediaDecoder, i.e., allocating
	 * memory spaces, creating the video and audio decoders
	 * 
	 * @param directDecode
	 *            control the decoding procedure of video frames, <em>true</em>
	 *            if decoding as soon as possible
	 * @throws RuntimeException
	 *             if it has been initialized before
	 * */
	public synchronized void initialize(boolean directDecode)
			throws RuntimeException {
		if (mInitialized) {
			throw new RuntimeException("already initialize the decoder");
		}

		// Both queues get a fixed capacity of 255 entries. Once a queue holds that many undecoded
		// frames, further puts are rejected rather than blocking the caller.
		mEncodedVideoQueue = new IVideoQueue(MAX_VIDEO_QUEUE_SIZE);
		mEncodedAudioQueue = new IAudioQueue(MAX_AUDIO_QUEUE_SIZE);
		// A copy-on-write set lets callbacks be added or removed from any thread while a decoder
		// thread is iterating over it, without a ConcurrentModificationException. Each iteration
		// sees the set as it was when the iteration began.
		mVideoDecodeCallbackSet = new CopyOnWriteArraySet<VideoDecodeCallback>();
		mAudioDecodeCallbackSet = new CopyOnWriteArraySet<AudioDecodeCallback>();
		mVideoCodec = VideoCodec.getInstance();
		mVideoCodec.initial();
		mAudioCodec = AudioCodec.getInstacne();
		mAudioCodec.initial();
		mDirectDecode = directDecode;
		mInitialized = true;
	}

	/**
	 * <p>
	 * Close and release all the resources that allocated previously
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not initialize
	 * */
	public synchronized void release() throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}

		// If the decoder is still running, it is stopped first. That way the worker threads have
		// been joined before the queues and codecs they use are cleared and nulled.
		if (mStarted) {
			stopProcess();
		}

		mEncodedVideoQueue.clear();
		mEncodedVideoQueue = null;
		mEncodedAudioQueue.clear();
		mEncodedAudioQueue = null;
		mVideoDecodeCallbackSet.clear();
		mAudioDecodeCallbackSet.clear();
		mVideoDecodeCallbackSet = null;
		mAudioDecodeCallbackSet = null;
		mVideoCodec.release();
		mVideoCodec = null;
		mAudioCodec.release();
		mAudioCodec = null;

		System.gc();
		mInitialized = false;
	}

	/**
	 * <p>
	 * Setup and make sure all components are initialized and ready.
	 * Specifically, it creates and starts the background threads that
	 * update/remove the specific settings on Native Level, and sends a message
	 * to inform {@link MediaDecodeState#onProcessStart()}
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not initialize or be launched on another
	 *             thread other than the main thread
	 * */
	public synchronized void startProcess() throws RuntimeException {
		// The handler created below uses the no-argument constructor, so it binds to the calling
		// thread's looper. Requiring the main thread means onProcessStart and onProcessStop are
		// always delivered on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("must be running on main thread");
		}

		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}

		if (mStarted) {
			throw new RuntimeException("already started the decoder");
		}

		// A new callback object is made on every start, so the first-frame flags reset and each
		// run reports its own first decoded frame again.
		mMediaCallback = new MediaCallback();
		mVideoCodec.setVideoCallback(mMediaCallback);
		mAudioCodec.setAudioCallback(mMediaCallback);

		mVideoQueueProcess = new VideoQueueProcess("VIDEO");
		mVideoQueueProcess.start();

		mAudioQueueProcess = new AudioQueueProcess("AUDIO");
		mAudioQueueProcess.start();

		// The start notification is posted rather than called directly. The listener therefore
		// runs after startProcess returns, and at that point mStarted is already true.
		mHandler = new MediaProcessHandler();
		Message msg = mHandler.obtainMessage();
		msg.what = MediaProcessHandler.CALL_START_METHOD;
		msg.obj = mMediaDecodeState;
		mHandler.sendMessage(msg);

		mStarted = true;
	}

	/**
	 * <p>
	 * Stop to process the decoding and decoded information if it has started,
	 * and send a message to inform {@link MediaDecodeState#onProcessStop()} <br>
	 * Notice: it is safe to stop the method during decoding procedure
	 * 
	 * @throws RuntimeException
	 *             if the decoder is not started or not initialize
	 * */
	public synchronized void stopProcess() {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}

		if (!mStarted) {
			throw new RuntimeException("not started the decoder");
		}
		
		// Codec callbacks are detached before the threads are stopped, so no more decoded frames
		// reach listeners while the shutdown proceeds.
		mMediaCallback = null;
		mVideoCodec.setVideoCallback(null);
		mAudioCodec.setAudioCallback(null);
		
		// interrupt() wakes a thread that is blocked in the queue's take(), and the flag ends the
		// loop if the interrupt lands between takes. Both are needed because a blocked take()
		// never rechecks the flag.
		mVideoQueueProcess.interrupt();
		mVideoQueueProcess.interrupt = true;
		mAudioQueueProcess.interrupt();
		mAudioQueueProcess.interrupt = true;

		Thread thread = null;
		// This waits for each worker to finish its current frame. If the calling thread is itself
		// interrupted while waiting on the video thread, the wait on the audio thread is skipped
		// and only a warning is logged.
		try {
			thread = mVideoQueueProcess;
			thread.join();

			thread = mAudioQueueProcess;
			thread.join();
		} catch (InterruptedException e) {
			Log.w(TAG, "wait thread break error (" + thread.getName() + ")");
		}

		mVideoQueueProcess = null;
		mAudioQueueProcess = null;

		// The listener captured here is the one current at stop time. The message is still
		// delivered after mHandler is nulled, because the message keeps its own reference to the
		// handler.
		Message msg = mHandler.obtainMessage();
		msg.what = MediaProcessHandler.CALL_STOP_METHOD;
		msg.obj = mMediaDecodeState;
		mHandler.sendMessage(msg);
		mHandler = null;
		mStarted = false;
	}

	/**
	 * <p>
	 * Put the entire frame data into the queue or decode it as soon as possible
	 * based on {@link MediaDecoder#mDirectDecode}. A complete frame can be
	 * decoded via Java level API later
	 * 
	 * @param frame
	 *            the entire data of the frame of video
	 * @param frameLen
	 *            the length of the data that can be decoded
	 * @param frameType
	 *            the type of the video
	 * @param videoWidth
	 *            the width of the video
	 * @param videoHeight
	 *            the height of the video
	 * @param frameRate
	 *            the interval sampled rate of the video
	 * @param pts
	 *            the presentation time stamp of the video frame
	 * @return the length of the decoded frame data, if failing, returns a
	 *         negative value that means the failed decoding
	 * @throws RuntimeException
	 *             if the decoder is not initialize or not started yet
	 * */
	public int putVideoFrameDecode(byte[] frame, int frameLen, int frameType,
			int videoWidth, int videoHeight, int frameRate, int pts)
			throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}

		if (!mStarted) {
			throw new RuntimeException("not started the decoder");
		}

		if (frame == null) {
			throw new RuntimeException("video data is null");
		}

		if (frameLen < 1) {
			throw new RuntimeException("video data length is abnormal ("
					+ frameLen + ")");
		}

		int size = 0;

		// In direct mode, decoding runs on the caller's thread and the codec's result is returned
		// as-is. In queued mode, the frame is only enqueued and is decoded later on the VIDEO
		// thread.
		if (mDirectDecode) {
			// The arguments follow the codec's own parameter order, not this method's order.
			// IVideoQueue.onTake uses the same order.
			size = mVideoCodec.decode(frame, frameLen, frameType, frameRate,
					videoWidth, pts, videoHeight);
		} else {
			try {
				mEncodedVideoQueue.add(frame, frameLen, frameType, videoWidth,
						videoHeight, frameRate, pts);
				// A successful enqueue reports the input length, because no decoding has happened
				// yet.
				size = frameLen;
			} catch (IllegalStateException e) {
				size = -frameLen;
				Log.e(TAG,
						"video frame queue is full, can not add the new frame, frameId = "
								+ pts);
			}
		}

		return size;
	}

	/**
	 * <p>
	 * Put the entire audio frame data into the queue or decode it as soon as
	 * possible based on {@link MediaDecoder#mDirectDecode}. A complete audio
	 * frame can be decoded via Java level API later
	 * 
	 * @param frame
	 *            the entire data of the frame of audio
	 * @param frameLen
	 *            the length of the data that can be decoded
	 * @param frameType
	 *            the type of the audio
	 * @param sampleRate
	 *            the sampled rate of the audio frame
	 * @param pts
	 *            the presentation time stamp of the audio frame
	 * @return the length of the decoded frame data, if failing, returns a
	 *         negative value that means the failed decoding
	 * @throws RuntimeException
	 *             if the decoder is not initialize or not started yet
	 * */
	public int putAudioFrameDecode(byte[] frame, int frameLen, int frameType,
			int sampleRate, int pts) throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the deocder");
		}

		if (!mStarted) {
			throw new RuntimeException("not started the decoder");
		}

		if (frame == null) {
			throw new RuntimeException("audio data is null");
		}

		if (frameLen < 1) {
			throw new RuntimeException("audio data length is abnormal ("
					+ frameLen + ")");
		}

		int size = 0;

		// This follows the same direct-or-queued rule as video, with the AUDIO thread draining the
		// queue.
		if (mDirectDecode) {
			size = mAudioCodec.decode(frame, frameLen, frameType, sampleRate,
					pts);
		} else {
			try {
				mEncodedAudioQueue.add(frame, frameLen, frameType, sampleRate,
						pts);
				size = frameLen;
			} catch (IllegalStateException e) {
				size = -frameLen;
				Log.e(TAG,
						"video frame queue is full, can not add the new frame, frameId = "
								+ pts);
			}
		}

		return size;
	}

	/**
	 * <p>
	 * Provides the callbacks of media decoding about information are decoded
	 * */
	private class MediaCallback implements VideoCallback, AudioCallback {
		private boolean firstVideoFrameArrival;
		private boolean firstAudioFrameArrival;

		/**
		 * <p>
		 * Call this method once one video frame is decoded and send the
		 * information to the {@link VideoDecodeCallback}
		 * */
		@Override
		public void onVideoDecoded(int what, byte[] video, int videoWidth,
				int videoHeight, int pts, VideoInfo videoInfo) {
			
			// The checks skip delivery after release has nulled the set or after stopProcess has
			// cleared mStarted.
			if (mVideoDecodeCallbackSet == null || !mStarted) {
				return;
			}
			
			Iterator<VideoDecodeCallback> iterator = mVideoDecodeCallbackSet.iterator();
			VideoDecodeCallback callback;
			
			while (iterator.hasNext()) {
				callback = iterator.next();
				// The flag is set inside the loop. Only the first listener in iteration order gets
				// onFirstFrameDecoded for the very first frame; the others receive that frame
				// through onVideoDecoded.
				if (!firstVideoFrameArrival) {
					callback.onFirstFrameDecoded(video, videoWidth, videoHeight, pts);
					firstVideoFrameArrival = true;
				} else {
					callback.onVideoDecoded(video, videoWidth, videoHeight, pts);
				}
			}
		}

		/**
		 * <p>
		 * Call this method once one audio frame is decoded and send the
		 * information to the {@link AudioDecodeCallback}
		 * */
		@Override
		public void onAudioDecoded(int what, short[] audio, int audioLen,
				int sampleRate, int pts, AudioInfo audioInfo) {
			
			if (mAudioDecodeCallbackSet == null && !mStarted) {
				return;
			}
			
			Iterator<AudioDecodeCallback> iterator = mAudioDecodeCallbackSet.iterator();
			AudioDecodeCallback callback;
			
			while (iterator.hasNext()) {
				callback = iterator.next();
				// The first-frame rule is the same as for video. The timestamp comes from the
				// codec's AudioInfo and is narrowed to int.
				if (!firstAudioFrameArrival) {
					callback.onFirstFrameDecoded(audio, audioLen, (int)audioInfo.uTimeStamp, sampleRate, pts);
					firstAudioFrameArrival = true;
				} else {
					callback.onAudioDecoded(audio, audioLen, (int)audioInfo.uTimeStamp, sampleRate, pts);
				}
			}
		}
	}
	
	public interface MediaDecodeState {
		
		/**
		 * <p>
		 * Notify this method before the decoding and decoded procedures start
		 * */
		void onProcessStart();

		/**
		 * <p>
		 * Notify this method before the decoding and decoded procedures stop
		 * */
		void onProcessStop();
	}
	
	/**
	 * <p>
	 * Inner class extended from {@link VideoFrameQueue} use to decode a video
	 * frame via video codec
	 * */
	private class IVideoQueue extends VideoFrameQueue {

		public IVideoQueue(int qSize) {
			super(qSize);	
		}

		/**
		 * This runs on the VIDEO worker thread for each dequeued frame. A negative codec result
		 * counts as a failure, which the worker logs and then continues past.
		 */
		@Override
		protected boolean onTake(byte[] frame, int frameLen, int frameType,
				int videoWidth, int videoHeight, int frameRate, int pts) {
			return mVideoCodec.decode(frame, frameLen, frameType, frameRate, videoWidth, pts, videoHeight) >= 0;
		}
		
	}
	
	/**
	 * <p>
	 * Inner class extended from {@link AudioFrameQueue} use to decode a
	 * complete audio frame via audio codec
	 * */
	private class IAudioQueue extends AudioFrameQueue {

		public IAudioQueue(int qSize) {
			super(qSize);
		}

		/**
		 * This runs on the AUDIO worker thread. Any codec result of zero or more counts as
		 * success.
		 */
		@Override
		protected boolean onTake(byte[] frame, int frameLen, int frameType,
				int sampleRate, int pts) {
			return mAudioCodec.decode(frame, frameLen, frameType, sampleRate, pts) >= 0;
		}
		
	}
	
	/**
	 * <p>
	 * Notify the decoding state related to audio data, decoding and decoded
	 * information about audio frames needs to be overridden
	 * */
	public interface AudioDecodeCallback {
		/**
		 * <p>
		 * Notify the decoded audio data corresponding to an audio frame, and
		 * it's called in the audio decoding background thread
		 * 
		 * @param audio
		 *            the data of the audio frame decoded successfully
		 * @param audioLen
		 *            the length of the audio data
		 * @param timeStamp
		 *            the time stamp of the audio frame
		 * @param sampleRate
		 *            the sampled rate of the audio frame
		 * @param pts
		 *            the presentation time stamp of the audio frame
		 * */
		void onAudioDecoded(short[] audio, int audioLen, int timeStamp,
				int sampleRate, int pts);
		
		void onFirstFrameDecoded(short[] audio, int audioLen, int timeStamp,
				int sampleRate, int pts);
	}

	/**
	 * <p>
	 * Notify the decoding state related to video data, decoding and decoded
	 * information about video frames needs to be overridden
	 * */
	public interface VideoDecodeCallback {
		/**
		 * <p>
		 * Notify the decoded video data corresponding to a video frame, and
		 * it's called in the video decoding background thread
		 * 
		 * @param frame
		 *            the byte array data of the video frame decoded successfully
		 * @param videoWidth
		 *            the width of the video
		 * @param videoHeight
		 *            the height of the video
		 * @param pts
		 *            the presentation time stamp of the video frame
		 * */
		void onVideoDecoded(byte[] frame, int videoWidth,
				int videoHeight, int pts);
		
		void onFirstFrameDecoded(byte[] frame, int videoWidth,
				int videoHeight, int pts);
	}

	/**
	 * <p>
	 * Internal Handler that receives the message once the methods of decoding
	 * start or stop
	 * */
	private static class MediaProcessHandler extends Handler {
		static final int CALL_START_METHOD = 1;
		static final int CALL_STOP_METHOD = 2;

		/**
		 * A null listener is allowed; in that case the start or stop message is consumed silently.
		 */
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			MediaDecodeState mediaDecodeState = (MediaDecodeState) msg.obj;
			
			if (CALL_START_METHOD == what) {
				if (mediaDecodeState != null) {
					mediaDecodeState.onProcessStart();
				}	
			} else if (CALL_STOP_METHOD == what) {
				if (mediaDecodeState != null) {
					mediaDecodeState.onProcessStop();
				}
			}
		}
	}

	/**
	 * <p>
	 * Background thread process to decode the audio frame via audio codec
	 * */
	private class AudioQueueProcess extends Thread {
		boolean interrupt;

		public AudioQueueProcess(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			interrupt = false;

			// The loop exits on the stop flag, on the thread's interrupt status, or when take() is
			// interrupted while blocked. A decode failure only logs and then continues with the
			// next frame.
			while (!interrupt ) {
				if (isInterrupted()) {
					break;
				}
				
				try {
					if (!mEncodedAudioQueue.take()) {
						Log.e(TAG, "audio frame decode fail");
					}
				} catch (InterruptedException e) {
					break;
				} 
			}
		}
	}

	/**
	 * <p>
	 * Background thread process to decode the entire video frame via video codec
	 * */
	private class VideoQueueProcess extends Thread {
		boolean interrupt;

		public VideoQueueProcess(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			interrupt = false;

			// The loop exits on the stop flag, on the thread's interrupt status, or on an
			// interrupted take(). A failed decode never ends the thread.
			while (!interrupt) {
				if (isInterrupted()) {
					break;
				}
				
				try {
					if (!mEncodedVideoQueue.take()) {
						Log.e(TAG, "video frame decode fail");
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
