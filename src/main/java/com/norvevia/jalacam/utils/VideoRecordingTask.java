/*
 * Records video and audio frames into one MP4 file through a shared MP4Context, with one writer
 * thread for each open task. createNewTask admits at most MAX_TASK_SIZE live tasks and initialises
 * the shared encoder on first use. releaseTask closes a task that is still open and releases the
 * encoder once no task remains. open validates a RecordParam, creates the output file and starts a
 * WriteDataTask; writeVideo and writeAudio only put frames in a bounded queue, and the writer
 * thread drains that queue into the context by codec. close stops the writer, finalises the file
 * and empties the queue, so the call order is createNewTask, open, writes, close, releaseTask.
 */
package com.norvevia.jalacam.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.jalacam.std.AppErrorCode;
import com.norvevia.ntilmpeg.mp4.extras.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.extras.MP4Context;
import com.norvevia.ntilmpeg.mp4.extras.MP4VideoInfo;

import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoRecordingTask {

	private static final String TAG = VideoRecordingTask.class.getSimpleName();
	
	public static final int MAX_TASK_SIZE = 1;
	/**
	 * Capacity of each task's frame queue; offer returns false once 512 frames are waiting.
	 */
	public static final int MAX_QUEUE_SIZE = 512;
	
	/**
	 * Live tasks. The class does not override equals or hashCode, so membership is by instance
	 * identity.
	 */
	private static HashSet<VideoRecordingTask> mVideoRecordingTaskSet = new HashSet<>();
	/**
	 * One encoder context shared by all tasks; it is non-null only from the first successful
	 * createNewTask until the last task is released.
	 */
	private static MP4Context mMP4Context;
	
	public static VideoRecordingTask createNewTask() throws VideoRecordingTaskException {
		
		// Checked before anything is allocated, so a full set throws without side effects.
		if (VideoRecordingTask.mVideoRecordingTaskSet.size() == VideoRecordingTask.MAX_TASK_SIZE) {
			Log.e(TAG, "task already full, max task size (" + VideoRecordingTask.MAX_TASK_SIZE + ")");
			
			throw new VideoRecordingTaskException("task already full, max task size (" + VideoRecordingTask.MAX_TASK_SIZE + ")", AppErrorCode.TASK_FULL);
		}
		
		// first record line not used by an existing task, 0 if none is free
		int line = 0;
		// A candidate is taken only if no live task holds it; for example, with an empty set
		// candidate 0 is free and becomes the line.
		for (int candidate = 0; candidate < VideoRecordingTask.MAX_TASK_SIZE; candidate++) {
			
			boolean occupyed = false;
			for (VideoRecordingTask item : VideoRecordingTask.mVideoRecordingTaskSet) {
				if (item.mRecordLine == candidate) {
					occupyed = true;
				}
			}
			
			if (!occupyed) {
				line = candidate;
				break;
			}
		}

		VideoRecordingTask result = new VideoRecordingTask(line);
		
		if (!VideoRecordingTask.mVideoRecordingTaskSet.add(result)) {
			Log.e(TAG, "add task to queue fail!");
			
			throw new VideoRecordingTaskException("add task to queue fail!", AppErrorCode.ADD_TASK_QUEUE_FAIL);
		}
		
		// The first task that finds no context creates and initialises it, and later tasks reuse
		// it. On a negative result the field is reset to null so the next call tries again.
		if (VideoRecordingTask.mMP4Context == null) {
			VideoRecordingTask.mMP4Context = MP4Context.getInstance();

			int ret = VideoRecordingTask.mMP4Context.encoderInit();
			if (ret < 0) {
				String msg = "MP4 container library encoder initialize fail (" + ret + ")";
				Log.e(TAG, msg);
				
				VideoRecordingTask.mMP4Context = null;
				
				throw new VideoRecordingTaskException(msg, AppErrorCode.MP4_ENCODER_INIT_FAIL);
			}
		}
		
		Log.d(TAG, "task created");
		
		return result;
	}
	
	public static boolean releaseTask(VideoRecordingTask task) {
		
		// remove returns false for a task that was never created here or was already released, and
		// then nothing is closed.
		if (VideoRecordingTask.mVideoRecordingTaskSet.remove(task)) {
			// A non-null parameter means open succeeded without a matching close, so the writer
			// thread and the file are finished first.
			if (task.mRecordParam != null) {
				Log.w(TAG, "task is not close, to do close the task");
				
				task.close();
			}
			
			// The shared encoder is released only when the last task leaves, since any remaining
			// task would still write through it.
			if (VideoRecordingTask.mVideoRecordingTaskSet.size() == 0 && VideoRecordingTask.mMP4Context != null) {
				VideoRecordingTask.mMP4Context.encoderRelease();
				VideoRecordingTask.mMP4Context = null;
			}
			
			Log.d(TAG, "task released");
			
		} else {
			Log.w(TAG, "task not found");
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Index chosen by createNewTask from the lines not held by other live tasks.
	 */
	private int mRecordLine;
	/**
	 * Set only at the end of a successful open and cleared by close; non-null is what isOpen and
	 * the write methods treat as open.
	 */
	private RecordParam mRecordParam;
	/**
	 * Holds up to MAX_QUEUE_SIZE frames. Each entry is keyed 0 codec, 1 data, 2 length, 3 timestamp,
	 * and 4 key-frame flag for video only.
	 */
	private ArrayBlockingQueue<SparseArray<Object> > mQueue;
	/**
	 * Writer thread started by open and stopped by close; a new one is made for each open.
	 */
	private WriteDataTask mWriteDataTask;
	
	private VideoRecordingTask(int recordLine) {
		this.mRecordLine = recordLine;
		this.mQueue = new ArrayBlockingQueue<>(VideoRecordingTask.MAX_QUEUE_SIZE);
	}
	
	public synchronized boolean isOpen() {
		return this.mRecordParam != null;
	}
	
	/**
	 * Needs the shared context from createNewTask, so it must run before releaseTask. Every check
	 * runs before the file is created, and mRecordParam is set last, so any throw leaves the task
	 * closed. For example, width 1280, height 720, fps 30 and AAC at 16000 Hz with 1 channel pass,
	 * while 3 channels throws AUDIO_CHANNEL_FAIL.
	 */
	public synchronized void open(@NonNull RecordParam param) throws VideoRecordingTaskException {
		if (param == null) {
			Log.e(TAG, "record parameter is null");
			
			throw new VideoRecordingTaskException("record parameter is null", AppErrorCode.PARAMS_NULL);
		}
		
		String path = param.getPath();
		int vcodec = param.getVideoCodec();
		int width = param.getVideoWidth();
		int height = param.getVideoHeight();
		int fps = param.getVideoFps();
		int acodec = param.getAudioCodec();
		int sampleRate = param.getAudioSampleRate();
		int channelCount = param.getAudioChannelCount();
		
		if (path.isEmpty()) {
			Log.e(TAG, "path is empty");
			
			throw new VideoRecordingTaskException("path is empty", AppErrorCode.PATH_EMPTY);
		}
		
		// Only the supported video codec values are accepted.
		if (RecordParam.CODEC_AVC != vcodec && RecordParam.CODEC_MPEG4 != vcodec) {
			String msg = "video codec is not supported (" + vcodec + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.VIDOE_CODEC_FAIL);
		}
		
		if (width <= 0) {
			String msg = "video width is zero or negative (" + width + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.VIDEO_WIDTH_FAIL);
		}
		
		if (height <= 0) {
			String msg = "video height is zero or negative (" + height + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.VIDEO_HEIGHT_FAIL);
		}
		
		if (fps <= 0) {
			String msg = "video fps is zero or negative (" + fps + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.VIDEO_FPS_FAIL);
		}
		
		if (RecordParam.CODEC_AAC != acodec && RecordParam.CODEC_PCM != acodec) {
			String msg = "audio codec is not supported (" + acodec + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.AUDIO_CODEC_FAIL);
		}
		
		if (sampleRate <= 0) {
			String msg = "audio sample rate is zero or negative (" + sampleRate + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.AUDIO_SR_FAIL);
		}
		
		// Only 1 or 2 channels pass; 0, negatives and 3 or more are rejected.
		if (channelCount <= 0 || channelCount > 2) {
			String msg = "audio channel count is zero or negative or over 2 (" + channelCount + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.AUDIO_CHANNEL_FAIL);
		}
		
		MP4VideoInfo videoInfo = new MP4VideoInfo(vcodec, width, height, fps);
		MP4AudioInfo audioInfo = new MP4AudioInfo(acodec, sampleRate, 2, channelCount);

		// The writer thread starts only after this succeeds, so no frame reaches the context
		// before the file exists.
		int ret = VideoRecordingTask.mMP4Context.createFile(path, videoInfo, audioInfo);
		if (ret < 0) {
			String msg = "mp4 container library create file fail (" + ret + ")";
			Log.e(TAG, msg);
			
			throw new VideoRecordingTaskException(msg, AppErrorCode.FILE_CREATE_FAIL);
		}
		
		this.mWriteDataTask = new WriteDataTask();
		this.mWriteDataTask.start();
		
		this.mRecordParam = param;
	}
	
	public synchronized boolean close() {
		if (!isOpen()) {
			Log.e(TAG, "not open, can not close");
			
			return false;
		}
		
		// Both the flag and the thread interrupt are set. The interrupt makes a blocked take, or
		// the next one, throw, which ends the run loop; frames still queued are not written and
		// are dropped by the clear below.
		this.mWriteDataTask.mInterrupted = true;
		this.mWriteDataTask.interrupt();
		try {
			// Waits at most 5000 ms for the writer to exit; writeDone runs afterwards either way.
			this.mWriteDataTask.join(5000);
		} catch (InterruptedException e) {
			Log.w(TAG, "join write data task interrupted!");
		}
		
		// A negative result is only logged. close still returns true and clears the task so it can
		// be opened again.
		int ret = VideoRecordingTask.mMP4Context.writeDone();
		
		if (ret < 0) {
			String msg = "mp4 container library write done fail (" + ret + ")";
			
			Log.e(TAG, msg);
		}
		
		this.mQueue.clear();
		this.mRecordParam = null;
		
		return true;
	}
	
	/**
	 * The call does not wait for queue space. Returns false if the task is not open or the queue is full, and
	 * then the frame is dropped. The array is queued by reference, so its contents must stay
	 * unchanged until the writer thread reads it.
	 */
	public synchronized boolean writeVideo(byte[] data, int length, int timestamp, boolean isKeyFrame) {
		if (this.mRecordParam == null) {
			Log.w(TAG, "not call open api");

			return false;
		}
		
		// The codec taken from the open parameter tells the writer which container call to use.
		SparseArray<Object> dataSet = new SparseArray<>(4);
		dataSet.put(0, this.mRecordParam.getVideoCodec());
		dataSet.put(1, data);
		dataSet.put(2, length);
		dataSet.put(3, timestamp);
		dataSet.put(4, isKeyFrame);
		
		boolean result = this.mQueue.offer(dataSet);
		if (!result) {
			Log.w(TAG, "write video data fail, queue full");
		}

		return result;
	}
	
	/**
	 * Same contract as writeVideo, but the entry has no key 4, because the writer reads that key
	 * only for video codecs.
	 */
	public synchronized boolean writeAudio(byte[] data, int length, int timestamp) {
		if (this.mRecordParam == null) {
			Log.w(TAG, "not call open api");

			return false;
		}
		
		SparseArray<Object> dataSet = new SparseArray<>(4);
		dataSet.put(0, this.mRecordParam.getAudioCodec());
		dataSet.put(1, data);
		dataSet.put(2, length);
		dataSet.put(3, timestamp);
		
		boolean result = this.mQueue.offer(dataSet);
		if (!result) {
			Log.w(TAG, "write audio data fail, queue full");
		}

		return result;
	}
	
	private class WriteDataTask extends Thread {
		
		/**
		 * Set by close before it interrupts the thread; run resets it to false when the thread
		 * starts.
		 */
		boolean mInterrupted;
		
		/**
		 * State for one open: MPEG-4 frames are held back until a key frame has been written as
		 * the VOL header.
		 */
		boolean mMPEG4VolHeaderWriten;
		
		@Override
		public void run() {
			this.mInterrupted = false;
			this.mMPEG4VolHeaderWriten = false;
			
			// The loop ends through the break when take throws after close interrupts the thread.
			while (!this.mInterrupted || !this.isInterrupted()) {
				SparseArray<Object> dataSet = null;
				try {
					dataSet = mQueue.take();
				
				} catch (InterruptedException e) {
					break;
				}
				
				// The casts match the types put by writeVideo and writeAudio. Key 4 is read only
				// in the video branches, the only entries that carry it.
				int codec = (Integer) dataSet.get(0);
				byte[] data = (byte[]) dataSet.get(1);
				int length = (Integer) dataSet.get(2);
				int timestamp = (Integer) dataSet.get(3);
				
				if (RecordParam.CODEC_AVC == codec) {
					boolean isKeyFrame = (Boolean) dataSet.get(4);
					int ret = VideoRecordingTask.mMP4Context.writeH264(data, length, timestamp, isKeyFrame);
					if (ret < 0) {
						String msg = "mp4 container library write H264 fail (" + ret + ")";
						
						Log.e(TAG, msg);
					}
					
				} else if (RecordParam.CODEC_MPEG4 == codec) {
					boolean isKeyFrame = (Boolean) dataSet.get(4);
					
					// The first key frame whose writeVOL succeeds sets the flag, and that same
					// frame is then written as a frame below. For example, frames P, P, K, P give
					// two skipped P frames with warnings, then K as header and frame, then P.
					if (!mMPEG4VolHeaderWriten && isKeyFrame) {
						int ret = VideoRecordingTask.mMP4Context.writeVOL(data, length);
						if (ret < 0) {
							Log.e(TAG, "mp4 container library wirte VOL fail");
						
						} else {
							mMPEG4VolHeaderWriten = true;
						}
					}
					
					if (mMPEG4VolHeaderWriten) {
						int ret = VideoRecordingTask.mMP4Context.writeH264(data, length, timestamp, isKeyFrame);
						if (ret < 0) {
							String msg = "mp4 container library write frame fail (" + ret + ")";
							
							Log.e(TAG, msg);
						}
					
					} else {
						Log.w(TAG, "not writen vol header yet");
					}
				
				} else if (RecordParam.CODEC_AAC == codec) {
					int ret = VideoRecordingTask.mMP4Context.writeAdtsAAC(data, length, timestamp);
					if (ret < 0) {
						String msg = "mp4 container library write adts aac fail (" + ret + ")";
						
						Log.e(TAG, msg);
					}
					
				} else if (RecordParam.CODEC_PCM == codec) {
					int ret = VideoRecordingTask.mMP4Context.writeAudio(data, length, timestamp);
					if (ret < 0) {
						String msg = "mp4 container library write audio fail (" + ret + ")";
						
						Log.e(TAG, msg);
					}
					
				} else {
					String msg = "not supported codec type, can not write data on task! codec(" + codec + ")";
					
					Log.e(TAG, msg);
					
				}
			}
		}
	}
	
	/**
	 * Carries an AppErrorCode value with the message so callers can tell failures apart.
	 */
	public static class VideoRecordingTaskException extends Exception {
		
		private static final long serialVersionUID = -6926841274209052029L;
		
		private int code;
		
		public int getCode() {
			return this.code;
		}
		
		public VideoRecordingTaskException(String detailMessage, int code) {
			super(detailMessage);
			
			this.code = code;
		}
		
	}
	
	/**
	 * Every numeric field defaults to Integer.MIN_VALUE, so a field left unset fails the checks in
	 * open(), including the codec fields, since MIN_VALUE is not a supported codec.
	 */
	public static class RecordParam implements Parcelable {
		
		/**
		 * Video codec identifiers, stored in entry 0 of each queued frame and passed to
		 * MP4VideoInfo; only these two pass the video check in open.
		 */
		public static final int CODEC_AVC = 1;
		public static final int CODEC_MPEG4 = 3;
		
		/**
		 * Audio codec identifiers; only these two pass the audio check in open, and they select
		 * writeAdtsAAC or writeAudio in the writer.
		 */
		public static final int CODEC_AAC = 10;
		public static final int CODEC_PCM = 11;
		
		private String mPath;
		private int mVcodec;
		private int mWidth;
		private int mHeight;
		private int mFps;
		private int mAcodec;
		private int mSampleRate;
		private int mChannelCount;
		
		public String getPath() {
			return this.mPath;
		}
		
		public void setPath(String path) {
			// Null is stored as an empty path, which open() rejects with -7009.
			this.mPath = path != null ? path : "";
		}
		
		public int getVideoCodec() {
			return this.mVcodec;
		}
		
		public void setVideoCode(int vcodec) {
			this.mVcodec = vcodec;
		}
		
		public int getVideoWidth() {
			return this.mWidth;
		}
		
		public void setVideoWidth(int width) {
			this.mWidth = width;
		}
		
		public int getVideoHeight() {
			return this.mHeight;
		}
		
		public void setVideoHeight(int height) {
			this.mHeight = height;
		}
		
		public int getVideoFps() {
			return this.mFps;
		}
		
		public void setVideoFps(int fps) {
			this.mFps = fps;
		}
		
		public int getAudioCodec() {
			return this.mAcodec;
		}
		
		public void setAudioCodec(int acodec) {
			this.mAcodec = acodec;
		}
		
		public int getAudioSampleRate() {
			return this.mSampleRate;
		}
		
		public void setAudioSampleRate(int sampleRate) {
			this.mSampleRate = sampleRate;
		}
		
		public int getAudioChannelCount() {
			return this.mChannelCount;
		}
		
		public void setAudioChannelCount(int channelCnt) {
			this.mChannelCount = channelCnt;
		}
		
		public RecordParam() {
			this.mPath = "";
			this.mVcodec = Integer.MIN_VALUE;
			this.mWidth = Integer.MIN_VALUE;
			this.mHeight = Integer.MIN_VALUE;
			this.mFps = Integer.MIN_VALUE;
			this.mAcodec = Integer.MIN_VALUE;
			this.mSampleRate = Integer.MIN_VALUE;
			this.mChannelCount = Integer.MIN_VALUE;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.mPath);
			dest.writeInt(this.mVcodec);
			dest.writeInt(this.mWidth);
			dest.writeInt(this.mHeight);
			dest.writeInt(this.mFps);
			dest.writeInt(this.mAcodec);
			dest.writeInt(this.mSampleRate);
			dest.writeInt(this.mChannelCount);
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them, so the two must change
		 * together. The path is assigned directly, not through setPath.
		 */
		public static final Creator<RecordParam> CREATOR = new Creator<RecordParam>() {

			@Override
			public RecordParam[] newArray(int size) {
				return new RecordParam[size];
			}

			@Override
			public RecordParam createFromParcel(Parcel source) {
				RecordParam param = new RecordParam();
				
				param.mPath = source.readString();
				param.mVcodec = source.readInt();
				param.mWidth = source.readInt();
				param.mHeight = source.readInt();
				param.mFps = source.readInt();
				param.mAcodec = source.readInt();
				param.mSampleRate = source.readInt();
				param.mChannelCount = source.readInt();
				
				return param;
			}
			
		};
		
	}

}
