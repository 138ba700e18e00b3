/*
 * Runs the live view of one remote peer connection. C2CProcess hands raw frames to
 * MediaReceivedCallback. It sends video and payload type 96 audio to the shared MediaDecoder,
 * plays payload types 4, 6 and 7 straight through PhoneAudio, and copies frames into an open
 * VideoRecordingTask. Decoded frames come back through MediaDecodeCallback, which draws them on
 * IStreamView and creates PhoneAudio on the first audio frame. IMonitorController and RemotePlay
 * turn button presses into state that these callbacks share. Back, exit, pause and the termination
 * dialogs all call terminateConnection, whose single TerminateTask closes the line, stores a
 * thumbnail and finishes the activity.
 */
package com.norvevia.jalacam.std;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.app.audio.AudioStreamFactory;
import com.norvevia.app.audio.PhoneAudio;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.AppUtils;
import com.norvevia.common.Paths;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.common.codec.MediaDecoder;
import com.norvevia.common.view.StreamView;
import com.norvevia.jalacam.utils.OSDHandler;
import com.norvevia.jalacam.utils.RemotePlayTask;
import com.norvevia.jalacam.utils.VideoRecordingTask;
import com.norvevia.jalacam.utils.VideoRecordingTask.RecordParam;
import com.norvevia.jalacam.utils.VideoRecordingTask.VideoRecordingTaskException;
import com.norvevia.jalacam.utils.WaitDialog;
import com.norvevia.media.IAudioStream;
import com.norvevia.media.NativeAudioStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MonitorActivity extends Activity {

	private final static boolean DEBUG = true;
	private final static String TAG = MonitorActivity.class.getSimpleName();

	/**
	 * Taken from the "line.id" extra; if the extra is absent, MIN_VALUE stays and is passed
	 * unchanged to every C2CProcess call.
	 */
	protected int mLineId = Integer.MIN_VALUE;

	protected Peer mPeer;

	/**
	 * Set from the "mode" extra; when true, the controller overlay is never added to the display,
	 * though the controller object is still created and its fields are still updated.
	 */
	protected boolean mIsPlayBack = false;

	private C2CProcess mC2CProcess;

	private WaitDialog mProgressDialog;

	private FrameLayout mMonitorDisplay;

	private MediaDecoder mMediaDecoder;

	private MediaDecodeCallback mMediaDecodeCallback;

	private TerminateMessageCallback mTerminateMessageCallback;

	private VideoRecordingTask mVideoRecordingTask;

	/**
	 * Guards the writes in the stream callbacks and the close in stopVideoRecording, so no frame
	 * is written to a task while it is being closed.
	 */
	private final Object mRecordingLock = new Object();

	private IStreamView mStreamView;

	private TerminateTask mTerminateTask;

	private RemotePlay mRemotePlay;

	private IMonitorController mMonitorController;

	private PhoneAudio mPhoneAudio = null;

	/**
	 * Static, so the stream chosen in onAudioStreamingStart is held at class level and is replaced
	 * the next time streaming starts.
	 */
	private static IAudioStream mAudioStream;

	private final boolean FRAME_SIZE_DECIDED_BY_FIRST_FRAME = false;

	/**
	 * Target depth of the playback jitter buffer; onAudioStreamingStart turns it into a count of
	 * frames.
	 */
	private final int JITTER_SIZE_IN_MILLIS = 300;

	private final int AUDIO_FRAME_SIZE_IN_MILLIS = 20;

	private final int BUFFER_FRAMES = 20;

	/**
	 * Stamped on each outgoing microphone frame: the timestamp grows by the number of samples sent
	 * and the sequence by one per frame. Neither is reset when the microphone is toggled.
	 */
	private int mTimestamp = 0;

	private int mSequence = 0;

	/**
	 * Set by the mute button. While true, received audio is dropped instead of queued, but
	 * PhoneAudio is still created on the first frame.
	 */
	private boolean mIsPlaybackMute = false;

	/**
	 * Starts true, so nothing is sent until RemotePlay reports that the microphone was switched
	 * on; disableMicrophone sets it back.
	 */
	private boolean mIsMicrophoneMute = true;

	private final boolean isOpenSLAudio = true;

	/**
	 * True from the end of onCreate until terminateConnection. The media callbacks ignore frames
	 * while it is false, so nothing is drawn or played during teardown.
	 */
	private boolean mConnectStatus = false;

	/**
	 * Set when the user accepts the low-storage warning, so the repeated onRecordEnabled call
	 * skips the warning; cleared by the next call that gets past the check.
	 */
	private boolean isStorageTips = false;

	/**
	 * Stored by the first terminateConnection call; when true, a later protocol message 16 shows
	 * no dialog.
	 */
	private boolean mUserTerminate;

	private OSDHandler mOSDHandler;

    /**
     * Creates RemotePlay on first use and reuses it while the microphone stays on; the payload
     * type, rate and channel count go to the task unchanged.
     */
    public void enableMicrophone(int lineId, int payloadType, int audioSampleRate, int channelCount) {
        if (mRemotePlay == null) {
            mRemotePlay = new RemotePlay();
        }
        mRemotePlay.startEnableTask(lineId, payloadType, audioSampleRate, channelCount);
    }

	/**
	 * Drops the reference so the next enable builds a fresh RemotePlay. The mute flag is set at
	 * once, so outgoing frames stop before the remote side confirms. If the microphone was never
	 * enabled, only the flag changes.
	 */
	public void disableMicrophone(int lineId) {
        if (mRemotePlay != null) {
            mRemotePlay.startDisableTask(lineId);
            mRemotePlay = null;
        }
        mIsMicrophoneMute = true;
	}

	/**
	 * Receives microphone samples from PhoneAudio and sends them on the line as little-endian
	 * bytes, labelled with the payload type derived from the playback sample rate.
	 */
	private PhoneAudio.Callbacks mOnAudioCallbacks = new PhoneAudio.Callbacks() {
		@Override
		public void onAudioRecorded(short[] data) {

			// Captured frames are discarded until onPostResultSuccess clears the mute flag.
			if (mIsMicrophoneMute) {
				return;
			}
			final byte[] pcmData = toByteArray(data);
			int ret = mC2CProcess.audioPutInData(mLineId, pcmData,
					pcmData.length, mTimestamp, mSequence, 0,
					getAudioPayloadType());
			if (ret < 0) {
				Log.w(TAG, "onAudioRecorded send audio frame to remote fail ("
						+ ret + ")");
			}
			// The timestamp counts samples, not bytes: a 160-sample frame adds 160 here, while 320
			// bytes were sent.
			mTimestamp += data.length;
			mSequence++;
		}

		@Override
		public void onAudioPlayed(short[] data) {
		}
	};

	/**
	 * Sets up playback on the first received audio frame. It picks the stream, initialises
	 * PhoneAudio, sizes its jitter buffer, starts the session on the speaker, and publishes the
	 * rate to the overlay and the controller. Exceptions inside the try are only logged.
	 */
	private void onAudioStreamingStart(int sampleRate, int audioFrameSize,
			int channelCount) {
		Log.d(TAG, "onAudioStreamingStart initialize PhoneAudio frameSize="
				+ audioFrameSize + " sampleRate=" + sampleRate
				+ " channelCount=" + channelCount);
		// Thrown outside the try, so a stereo stream makes the media callback that triggered setup
		// throw.
		if (channelCount != 1) {
			throw new RuntimeException("unimplemented channelCount="
					+ channelCount);
		}
		try {
			// Devices whose name contains "htc" get the stream from AudioStreamFactory; all other
			// devices use the NativeAudioStream singleton.
			if (!Build.DEVICE.toLowerCase().contains("htc")) {
				mAudioStream = NativeAudioStream.getInstance();
			} else {
				mAudioStream = AudioStreamFactory.createAndroidAudioStream();
			}
			mPhoneAudio = new PhoneAudio(mAudioStream, mOnAudioCallbacks);
			mPhoneAudio.initial(getApplicationContext(), sampleRate,
					audioFrameSize, AUDIO_FRAME_SIZE_IN_MILLIS);
            // Jitter bytes are rate × 300 ms × 2 bytes per sample; at 8000 Hz this is
            // 8000*300/1000*2 = 4800.
            int mJitterLength_byte = sampleRate * JITTER_SIZE_IN_MILLIS/1000*2;
			// Dividing by the frame byte size gives frames: 4800/320 = 15 at 8000 Hz, 9600/640 =
			// 15 at 16000 Hz, and 6614/441 truncates to 14 at 11025 Hz.
			int mAudioJitterSize = mJitterLength_byte/audioFrameSize;
            Log.d(TAG, "onAudioDecoded jitter size is " +mAudioJitterSize +" frames that is equal to "+JITTER_SIZE_IN_MILLIS+"ms");

            mPhoneAudio.setJitterSize(mAudioJitterSize);
			mPhoneAudio.startSession();
			mPhoneAudio.setSpeakerphoneOn(true);
			mOSDHandler.postSampleRate(mInfoSampleRate, sampleRate);
			mOSDHandler.postSetVisibility(mInfoSampleRate, View.VISIBLE);
			// getAudioPayloadType reads the rate stored here to label outgoing microphone frames.
			mMonitorController.audioSampleRate = sampleRate;
			mMonitorController.audioChannelCount = channelCount;
		} catch (Exception e) {
			Log.e(TAG, "AudioStreamingStart:" + e.toString());
		}
	}

	/**
	 * Maps the playback sample rate to the outgoing payload type, the reverse of the mapping in
	 * receiveAudioStream. Any other rate, including the initial 0, throws.
	 */
	private int getAudioPayloadType() {
		switch (mMonitorController.audioSampleRate) {
		case 8000:
			return 4;
		case 11025:
			return 6;
		case 16000:
			return 7;
		default:
			throw new RuntimeException("getAudioPayloadType unimplemented sampleRate="
							+ mMonitorController.audioSampleRate);
		}
	}

	/**
	 * Packs each 16-bit sample into two bytes, low byte first, so n samples give 2n bytes.
	 */
	private byte[] toByteArray(short[] data) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		for (short sample : data) {
			byteBuffer.putShort(sample);
		}
		return byteBuffer.array();
	}

	/**
	 * Hides all seven overlay fields. onCreate calls it before the OSD handler shows fields again,
	 * and TerminateTask calls it at shutdown.
	 */
	private void invisibleInfoView() {
		mInfoNetwork.setVisibility(View.GONE);
		mInfoVcodec.setVisibility(View.GONE);
		mInfoResolution.setVisibility(View.GONE);
		mInfoAcodec.setVisibility(View.GONE);
		mInfoSampleRate.setVisibility(View.GONE);
		mInfoFps.setVisibility(View.GONE);
		mInfoBitRate.setVisibility(View.GONE);
	}

	/**
	 * Synchronized and guarded by mTerminateTask, so repeated calls from back, exit, pause and the
	 * dialogs start only one teardown. Only the first call's argument sets mUserTerminate. The
	 * connect flag is cleared on every call, so the callbacks stop at once.
	 */
	private synchronized void terminateConnection(boolean doStatic) {
		mConnectStatus = false;
		if (mTerminateTask == null) {
			mUserTerminate = doStatic;
			mTerminateTask = new TerminateTask();
			mTerminateTask.execute();
		}
	}

	// bytes of 20 ms of 16-bit mono PCM
	private int getAudioFrameBytes(int sampleRate) {
		return sampleRate * 40 / 1000;
	}

	public void onButtonClickByExit(View v) {
		terminateConnection(true);
	}

	@Override
	public void onBackPressed() {
		terminateConnection(true);
	}

	/**
	 * Reads the peer, line and mode extras, builds the views, starts the shared decoder with this
	 * activity's callbacks, registers for media and two protocol events, and starts the periodic
	 * overlay updates. requestFeature has to run before setContentView, as it does here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		Intent intent = getIntent();
		mPeer = intent.getParcelableExtra("peer");
		mLineId = intent.getIntExtra("line.id", Integer.MIN_VALUE);
		Log.d(TAG, "mLineId = " + mLineId);

		mIsPlayBack = intent.getBooleanExtra("mode", false);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor);

		mMonitorDisplay = (FrameLayout) findViewById(R.id.monitor_display);

		mInfoNetwork = (TextView) findViewById(R.id.monitor_info_network);
		mInfoVcodec = (TextView) findViewById(R.id.monitor_info_vcodec);
		mInfoAcodec = (TextView) findViewById(R.id.monitor_info_acodec);
		mInfoResolution = (TextView) findViewById(R.id.monitor_info_resolution);
		mInfoSampleRate = (TextView) findViewById(R.id.monitor_info_sample_rate);
		mInfoFps = (TextView) findViewById(R.id.monitor_info_fps);
		mInfoBitRate = (TextView) findViewById(R.id.monitor_info_bitrate);
		invisibleInfoView();

		mStreamView = new IStreamView(this);
		mMonitorDisplay.addView(mStreamView);

		mMonitorController = new IMonitorController(this);

		if (!mIsPlayBack) {
			mMonitorDisplay.addView(mMonitorController.getView(),
					new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START|Gravity.TOP));
        }

		mMediaDecoder = MediaDecoder.getInstance();
		mMediaDecodeCallback = new MediaDecodeCallback();

        // The decoder is a shared singleton, so it is initialised only if that has not happened
        // already.
        if (!mMediaDecoder.isInitialize()) {
            mMediaDecoder.initialize(false);
		}
		mMediaDecoder.addVideoDecodeCallback(mMediaDecodeCallback);
		mMediaDecoder.addAudioDecodeCallback(mMediaDecodeCallback);
		mMediaDecoder.startProcess();

		mC2CProcess = C2CProcess.getInstance();

		mC2CProcess.setMediaStreamCallback(new MediaReceivedCallback());

		mTerminateMessageCallback = new TerminateMessageCallback();
		// 15 flags packet loss, 16 ends the connection
		final int[] eventCode = new int[] { 15, 16 };
		mC2CProcess.addProtocolMessageCallback(mTerminateMessageCallback,
                eventCode);


		// The transmission mode is queried once; the network field is not refreshed later.
		int transmission_mode = mC2CProcess.queryTransmissionMode(mLineId);
		mOSDHandler = new OSDHandler();
		mOSDHandler.postNetwork(mInfoNetwork, transmission_mode);
		mOSDHandler.startPostFpsInPeriod(mInfoFps);
		mOSDHandler.startPostBitRateInPeriod(mInfoBitRate);
		mOSDHandler.postSetVisibility(new TextView[] { mInfoNetwork, mInfoFps, mInfoBitRate }, View.VISIBLE);

		// Set last because the media callbacks are registered earlier; they need both this flag
		// and mOSDHandler, so frames are ignored until every view exists.
		mConnectStatus = true;
	}

	/**
	 * Leaving the foreground ends the connection, and the teardown then finishes the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		terminateConnection(true);
	}

	/**
	 * Dismisses any RemotePlay wait dialog, stops the periodic overlay posts, unregisters both C2C
	 * callbacks, and releases the decoder and the audio session. The decoder calls are guarded by
	 * its own started and initialised state.
	 */
	@Override
	protected void onDestroy() {

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();

		mOSDHandler.stopPostBitRateInPeriod();
		mOSDHandler.stopPostFpsInPeriod();
		mOSDHandler = null;

		mC2CProcess.setMediaStreamCallback(null);

		mC2CProcess.removeProtocolMessageCallback(mTerminateMessageCallback);
		mTerminateMessageCallback = null;

		mC2CProcess = null;

		if (mMediaDecoder.isStarted()) {
			mMediaDecoder.stopProcess();
		}
        if (mMediaDecoder.isInitialize()) {
			mMediaDecoder.removeVideoDecodeCallback(mMediaDecodeCallback);
			mMediaDecoder.removeAudioDecodeCallback(mMediaDecodeCallback);
			mMediaDecoder.release();
		}
		mMediaDecodeCallback = null;
		mMediaDecoder = null;

		if (mPhoneAudio != null) {
			mPhoneAudio.stopSession();
			mPhoneAudio = null;
		}
	}

	/**
	 * Runs teardown in order: the UI is blanked first, the line is terminated in the background, a
	 * thumbnail is saved on the UI thread, and the activity then finishes.
	 */
	private class TerminateTask extends AsyncTask<Void, Void, Void> {

		/**
		 * This field shadows the activity's mProgressDialog, so onPreExecute checks only this
		 * task's own dialog.
		 */
		private WaitDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = new WaitDialog(MonitorActivity.this,
					R.string.TerminateConnectionDot3);
			mProgressDialog.show();

			invisibleInfoView();
			// release closes any open recording and stops its timer before the line is terminated.
			mMonitorController.setVisibility(View.GONE);
			mMonitorController.release();
			mStreamView.setPause(true);
			mStreamView.drawBlack();
		}

		/**
		 * Terminates the line, posts the thumbnail save to the UI thread without waiting for it,
		 * then stops the decoder and detaches this activity's callbacks.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (mC2CProcess != null) {
				final int retval = mC2CProcess.terminate(mLineId);
				if (DEBUG)
					Log.d(TAG, "stop connection, return = " + retval
							+ ", lineId = " + mLineId);
			} else {
				if (DEBUG)
					Log.d(TAG, "can not stop connection.");
			}

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Grabs a 980x360 image of the view and stores it on the peer as PNG bytes; a
                    // null image clears the stored thumbnail. PeerManager then saves the peer
                    // either way.
                    Bitmap bitmap = mStreamView.getImage(980, 360);
                    if (bitmap != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                outputStream);
                        mPeer.setThumbnail(outputStream.toByteArray());
                        bitmap.recycle();
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.w(TAG, "close thumbnail stream fail");
                        }
                        outputStream = null;
                    } else {
                        mPeer.setThumbnail(null);
                    }
                    bitmap = null;

                    PeerManager.getInstance(MonitorActivity.this).update(mPeer);
                }
            });

            if (mMediaDecoder.isInitialize()) {
                mMediaDecoder.stopProcess();
                mMediaDecoder
								.removeVideoDecodeCallback(mMediaDecodeCallback);
                mMediaDecoder
								.removeAudioDecodeCallback(mMediaDecodeCallback);
                mMediaDecoder.release();
            }

			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread after the background work; the remaining cleanup happens in
			// onDestroy once finish takes effect.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Application.setNotificationProcess(true,
					MonitorActivity.class.getSimpleName());
			MonitorActivity.this.finish();
		}
	}

	/**
	 * Receives decoded frames from MediaDecoder; the first frame of each kind takes the same path
	 * as later frames.
	 */
	private class MediaDecodeCallback implements
			MediaDecoder.VideoDecodeCallback,
			MediaDecoder.AudioDecodeCallback {

		/**
		 * Last resolution seen; both start at 0, so any non-zero first size is posted.
		 */
		private int videoWidth;
		private int mVideoHeight;

		@Override
		public void onFirstFrameDecoded(byte[] data, int length, int width,
                                        int height) {
			onVideoDecoded(data, length, width, height);
		}

		@Override
		public void onVideoDecoded(byte[] data, int length, int width,
				int height) {
			if (mOSDHandler != null && mConnectStatus) {
				// Only a size change updates the overlay and the controller fields that
				// getRecordParam later uses.
				if ((width != videoWidth || height != mVideoHeight)) {
					videoWidth = width;
					mVideoHeight = height;
					mOSDHandler.postResolution(mInfoResolution, videoWidth,
							mVideoHeight);
					if (mInfoResolution.getVisibility() != View.VISIBLE) {
						mOSDHandler.postSetVisibility(mInfoResolution,
								View.VISIBLE);
					}
					mMonitorController.videoWidth = width;
					mMonitorController.videoHeight = height;
				}
				mStreamView.drawImage(data, length, width, height);
			}
		}

		@Override
		public void onFirstFrameDecoded(short[] data, int length, int sampleRate, int channelCount, int status) {
			onAudioDecoded(data, length, sampleRate, channelCount, status);
		}

		@Override
		public void onAudioDecoded(short[] data, int length, int sampleRate, int channelCount, int status) {
			if (!mConnectStatus) {
				return;
			}
			// The first decoded audio frame starts playback at its own rate; getAudioFrameBytes
			// gives the frame size, for example 640 bytes at 16000 Hz.
			if (mPhoneAudio == null) {
				int audioFrameSize = getAudioFrameBytes(sampleRate);
				onAudioStreamingStart(sampleRate, audioFrameSize, channelCount);
			}
			if (!mIsPlaybackMute) {
				mPhoneAudio.playbackEnqueue(data, 0, length);
			}
		}
	}

	/**
	 * Routes raw frames from C2CProcess: video goes to the decoder, audio goes to PhoneAudio or
	 * the decoder by payload type, and both go to an open recording.
	 */
	private class MediaReceivedCallback implements
			C2CHandle.MediaStreamCallback {

		/**
		 * One-shot flags, so the codec overlay fields and the unsupported-audio dialog are handled
		 * once per connection.
		 */
		private boolean mGetVideoPayloadType;
		private boolean mGetAudioPayloadType;
		private boolean mNotSupported;

		@Override
		public void receiveVideoStream(int serviceId, byte[] data, int length,
				int type, int timestamp, int framerate, int isKeyFrame,
				int sequence) {
			if (mOSDHandler != null && mConnectStatus) {
				// The first video frame fixes the codec type and frame rate that getRecordParam
				// needs; later changes are not picked up.
				if (!mGetVideoPayloadType) {
					mGetVideoPayloadType = true;
					mOSDHandler.postVcodec(mInfoVcodec, type);
					mOSDHandler.postSetVisibility(mInfoVcodec, View.VISIBLE);
					mMonitorController.videoPayloadType = type;
					mMonitorController.videoFrameRate = framerate;
				}
				if (mMediaDecoder.isStarted()) {
					int ret = mMediaDecoder.putVideoFrameDecode(data, length, type,
							timestamp, framerate, isKeyFrame, sequence);
					// Only frames the decoder accepts (a positive return) count toward the
					// bit-rate overlay.
					if (ret > 0) {
						mOSDHandler.receivedVideoFrame(length);
					}
				}
				// The raw, undecoded frames go into the recording, with the key-frame int turned
				// into a boolean.
				synchronized (mRecordingLock) {
					if (mVideoRecordingTask != null && mVideoRecordingTask.isOpen()) {
						mVideoRecordingTask.writeVideo(data, length, timestamp,
								isKeyFrame == 0 ? false : true);
					}
				}
			}
		}

		/**
		 * Plays directly, without the decoder, and starts PhoneAudio on the first frame at the
		 * rate implied by the payload type.
		 */
		private void processPCMAudioData(byte[] data, int length,
                                         int sampleRate, int channelCount) {
			if (mPhoneAudio == null) {
				int audioFrameSize = getAudioFrameBytes(sampleRate);
				onAudioStreamingStart(sampleRate, audioFrameSize, channelCount);
			}
			if (!mIsPlaybackMute) {
				mPhoneAudio.playbackEnqueue(data, 0, length);
			}
		}

		@Override
		public void receiveAudioStream(int serviceId, byte[] data, int length,
                                       int type, int timestamp, int sequence) {
			if (mOSDHandler != null && mConnectStatus) {
                if (!mGetAudioPayloadType) {
					mGetAudioPayloadType = true;
					mOSDHandler.postACodec(mInfoAcodec, type);
					mOSDHandler.postSetVisibility(mInfoAcodec, View.VISIBLE);
					mMonitorController.audioPayloadType = type;
				}
				// Types 4, 6 and 7 are played directly as mono at 8000, 11025 and 16000 Hz. Only
				// type 96 goes through the decoder, and any other type raises the dialog.
				if (4 == type) {
					int audioSampleRate = 8000;
					int audioChannelCount = 1;
					processPCMAudioData(data, length, audioSampleRate,
							audioChannelCount);
				} else if (6 == type) {
					int audioSampleRate = 11025;
					int audioChannelCount = 1;
					processPCMAudioData(data, length, audioSampleRate,
							audioChannelCount);
				} else if (7 == type) {
					int audioSampleRate = 16000;
					int audioChannelCount = 1;
					processPCMAudioData(data, length, audioSampleRate,
							audioChannelCount);
				} else if (96 == type) {
					if (mMediaDecoder.isStarted()) {
						mMediaDecoder.putAudioFrameDecode(data, length, type,
								timestamp, sequence);
					}
				} else {
					// Shown only once. Terminate ends the connection, while Cancel keeps the
					// connection with this audio unplayed.
					if (!mNotSupported) {
						mNotSupported = true;
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								MonitorActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.AudioNotPlay);
						builder.setMessage(R.string.NotSupportedPayloadType);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.Terminate,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
                                                        int which) {
                                        terminateConnection(true);
									}
								});
						builder.setNegativeButton(R.string.Cancel, null);
						// Shown through runOnUiThread so that this callback can run on any thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								builder.show();
							}
						});
					}
				}
				// Every audio payload, supported or not, is written to an open recording.
				synchronized (mRecordingLock) {
					if (mVideoRecordingTask != null && mVideoRecordingTask.isOpen()) {
						mVideoRecordingTask.writeAudio(data, length, timestamp);
					}
				}
			}
		}
	}

	/**
	 * Handles events 15 and 16 registered in onCreate; a 15 received before the 16 switches the
	 * end message to the packet-loss text.
	 */
	private class TerminateMessageCallback implements
			C2CHandle.ProtocolMessageCallback {

		boolean mPacketLoss;

		@Override
		public Object receiveProtocolMessage(int serviceId, int msgType, int ret,
                                             Bundle info) {
			if (15 == msgType) {
				mPacketLoss = true;
			} else if (16 == msgType) {
				// The dialog appears only if no terminateConnection(true) has run yet; its OK
				// button starts teardown with mUserTerminate false.
				if (!mUserTerminate) {
					String message = getString(R.string.Terminated);
					if (mPacketLoss) {
						message = getString(R.string.PakcetLossTerminated);
					}
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							MonitorActivity.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.tips_warning);
					builder.setMessage(message);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
                                                    int which) {
									terminateConnection(false);
								}
							});
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							builder.show();
						}
					});
				}
			}
			return null;
		}
	}

	/**
	 * Connects the MonitorController buttons to this activity and holds the media details the
	 * stream callbacks collect, which getRecordParam turns into recording settings.
	 */
	private class IMonitorController extends MonitorController {

		/**
		 * MIN_VALUE means no payload of that kind has arrived yet, which makes getRecordParam
		 * return null.
		 */
		int videoPayloadType = Integer.MIN_VALUE;
		int audioPayloadType = Integer.MIN_VALUE;
		int videoFrameRate;
		int videoHeight;
		int videoWidth;
		int audioSampleRate;
		int audioChannelCount;
		private File mRecordFile;

		public IMonitorController(Context context) {
			super(context);
		}

		/**
		 * Saves the current frame under the peer id when the button becomes selected; the return
		 * value keeps the selection state.
		 */
		@Override
		protected boolean onSnapshotEnabled(View v, boolean selected) {
			if (selected) {
                doSnapshot(mPeer.getPeerId(), mStreamView.getBitmap());
			}
			return selected;
		}

		/**
		 * Only flips the shared flag; PhoneAudio keeps running and received frames are simply not
		 * queued.
		 */
		@Override
		protected boolean onMuteEnabled(View v, boolean mute) {
			mIsPlaybackMute = mute;
			return true;
		}

		/**
		 * Uses getRecordParam's media details even for the microphone. The outgoing payload type
		 * follows the rate and falls back to 4 for any rate other than 11025 or 16000.
		 */
		@Override
		protected boolean onMicEnabled(View v, boolean mic) {
			RecordParam recordParam = getRecordParam();
			if (recordParam == null) {
				Toast.makeText(MonitorActivity.this,
						R.string.NotGettingMediaInformation, Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				Log.d(TAG, "onMicEnabled enabled = " + mic);
				if (mic) {
					int sampleRate =  recordParam.getAudioSampleRate();
					int channelCount =  recordParam.getAudioChannelCount();
					int audioPayloadType = 4;
					if (11025 == sampleRate) {
						audioPayloadType = 6;
					}else if (16000 == sampleRate) {
						audioPayloadType = 7;
					}
					Log.d(TAG, "onMicEnabled sampleRate = " +  sampleRate);
					Log.d(TAG, "onMicEnabled channelCount = " + channelCount);
					// For type 96, getRecordParam accepts a rate of 0 before playback starts, so
					// that case lands here and shows the failure toast.
					if (sampleRate > 0 && channelCount > 0) {
						enableMicrophone(mLineId, audioPayloadType, sampleRate , channelCount);
					} else {
						Toast.makeText(MonitorActivity.this, "Audio Fail", Toast.LENGTH_SHORT).show();
					}
				} else {
					disableMicrophone(mLineId);
				}
				return true;
			}
		}

		/**
		 * Starts or stops recording to an mp4 file in the peer's recording directory. It returns
		 * true only when the requested state was reached.
		 */
		@Override
		protected boolean onRecordEnabled(View v, boolean record) {
			RecordParam recordParam = getRecordParam();
			if (recordParam == null) {
				Toast.makeText(MonitorActivity.this,
						R.string.NotGettingMediaInformation, Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				if (record) {
					try {
						File dir = Paths.getRecordingDirectory(getContext(),
								R.string.app_suffix, mPeer.getPeerId());
						if (dir == null) {
							Toast.makeText(getContext(),
									R.string.GettingFilePathFail,
									Toast.LENGTH_SHORT).show();
							return false;
						} else {
							// Below 100,000,000 free bytes the user is warned first. Accepting
							// sets isStorageTips and calls this method again, which then continues
							// unless fewer than 20,000,000 bytes remain.
							if (dir.getFreeSpace() < 100000000
									&& !isStorageTips) {
								new AlertDialog.Builder(MonitorActivity.this)
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.tips_warning)
										.setMessage(
												getString(R.string.tips_warning))
										.setCancelable(false)
										.setPositiveButton(
												R.string.OK,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														isStorageTips = true;
														v.setSelected(onRecordEnabled(v, true));
													}
												})
										.setNegativeButton(R.string.Cancel,
												null).show();
								return false;
							} else {
								isStorageTips = false;
								if (dir.getFreeSpace() < 20000000) {
									Toast.makeText(getContext(),
											R.string.tips_warning,
											Toast.LENGTH_SHORT).show();
									return false;
								} else {
									mRecordFile = new File(
											dir,
											Paths.getFormattedName(
													null,
													"mp4",
													System.currentTimeMillis()));
									recordParam.setPath(mRecordFile
											.getAbsolutePath());
								}
							}
						}
						// The stream callbacks write only while isOpen returns true.
						mVideoRecordingTask = VideoRecordingTask
								.createNewTask();
						mVideoRecordingTask.open(recordParam);

						startRecordingTimer();
						return true;
					} catch (VideoRecordingTaskException e) {
						stopVideoRecording();
						int errorCode = e.getCode();
						new AlertDialog.Builder(MonitorActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.tips_warning)
								.setMessage(
										getString(R.string.RecordingFail) + " "
												+ errorCode)
								.setCancelable(false)
								.setPositiveButton(R.string.OK, null).show();
					}
				} else {
					stopVideoRecording();
					return true;
				}
			}
			return false;
		}

		/**
		 * Stops the timer and, under the lock, closes and releases an open task. If a file was
		 * set, it is media-scanned and its path is shown. With nothing recording, only the timer
		 * call has an effect.
		 */
		public void stopVideoRecording() {
			stopRecordingTimer();
			synchronized (mRecordingLock) {
				if (mVideoRecordingTask != null && mVideoRecordingTask.isOpen()) {
					mVideoRecordingTask.close();
					VideoRecordingTask.releaseTask(mVideoRecordingTask);
					mVideoRecordingTask = null;
				}
			}
			if (mRecordFile != null) {
				AppUtils.mediaScan(getContext(), mRecordFile);
				Toast.makeText(MonitorActivity.this,
						"Record file:" + mRecordFile.toString(),
						Toast.LENGTH_LONG).show();
				mRecordFile = null;
			}
		}

		/**
		 * Builds recording settings from what the stream callbacks collected. It returns null
		 * unless the video type is 35 or 30 and the audio type is 96, 4, 6 or 7, which also covers
		 * the case where no frame has arrived. The size and frame-rate checks accept 0.
		 */
		private RecordParam getRecordParam() {
			RecordParam recordParam = new RecordParam();
            if (35 ==videoPayloadType) {
				recordParam.setVideoCode(1);
            } else if (30 ==videoPayloadType) {
				recordParam.setVideoCode(3);
			} else {
				return null;
			}
			if (videoFrameRate >= 0) {
				recordParam.setVideoFps(videoFrameRate);
			} else {
				return null;
			}
			if (videoWidth >= 0) {
				recordParam.setVideoWidth(videoWidth);
			} else {
				return null;
			}
			if (videoHeight >= 0) {
				recordParam.setVideoHeight(videoHeight);
			} else {
				return null;
			}
			// For type 96 the rate and channel count come from PhoneAudio setup; the direct types
			// use fixed rates and mono.
			if (96 == audioPayloadType) {
				recordParam.setAudioCodec(10);
				if (audioSampleRate >= 0 && audioChannelCount >= 0) {
					recordParam.setAudioSampleRate(audioSampleRate);
					recordParam.setAudioChannelCount(audioChannelCount);
				} else {
					return null;
				}
			} else if (4 == audioPayloadType) {
				recordParam.setAudioCodec(11);
				recordParam.setAudioSampleRate(8000);
				recordParam.setAudioChannelCount(1);
			} else if (6 == audioPayloadType) {
				recordParam.setAudioCodec(11);
				recordParam.setAudioSampleRate(11025);
				recordParam.setAudioChannelCount(1);
			}else if (7 == audioPayloadType) {
				recordParam.setAudioCodec(11);
				recordParam.setAudioSampleRate(16000);
				recordParam.setAudioChannelCount(1);
			}else {
				return null;
			}
			return recordParam;
		}

		/**
		 * Called by TerminateTask, so teardown closes any open recording.
		 */
		public void release() {
			stopVideoRecording();
		}
	}

	/**
	 * Notifies the OSD handler after each drawn frame; the null check covers draws after onDestroy
	 * clears the handler.
	 */
	private class IStreamView extends StreamView {

		public IStreamView(Context context) {
			super(context);
		}

		@Override
		protected void onDrawImage(SurfaceHolder holder) {
			super.onDrawImage(holder);
			if (mOSDHandler != null) {
				mOSDHandler.drawnScreen();
			}
		}
	}

    private TextView mInfoNetwork;

    private TextView mInfoVcodec;

    private TextView mInfoAcodec;

    private TextView mInfoResolution;

    private TextView mInfoSampleRate;

    private TextView mInfoFps;

    private TextView mInfoBitRate;

    /**
     * Shows a wait dialog while the remote microphone switch runs, then reports the outcome to the
     * controller's microphone button.
     */
    private class RemotePlay extends RemotePlayTask {

        @Override
        protected void onPreStart(int lineId, boolean setAudioOn) {
            // Stored in the activity field so that onDestroy can dismiss it if the activity closes
            // first.
            mProgressDialog = new WaitDialog(MonitorActivity.this,
                    R.string.SettingDot3);
            mProgressDialog.show();
        }

        @Override
        protected void onPostResultSuccess(int lineId, boolean isSetAudioOn) {
            if (isSetAudioOn) {
                mIsMicrophoneMute = false;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mMonitorController.setMicrophoneButtonSelected(isSetAudioOn);
        }

        @Override
        protected void onPostResultFail(int lineId, boolean isSetAudioOn,
                int resultCode) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // On failure the button goes back to its state before the attempt; Retry clicks it
            // again to repeat the request.
            mMonitorController.setMicrophoneButtonSelected(!isSetAudioOn);
            String message = getString(R.string.Setting_Fail) + resultCode;
            // Result code -65523 gets its own message instead of the generic text with the code
            // appended.
            if (-65523 == resultCode) {
                message = "Remote reject";
            }
            new AlertDialog.Builder(MonitorActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.tips_warning).setMessage(message)
                    .setPositiveButton(R.string.Retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mMonitorController
                                    .performMicrophoneButtonClick();
                            }
                        })
                    .setNegativeButton(R.string.Cancel, null).show();
        }
    }

}
