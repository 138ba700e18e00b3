/*
 * Updates on-screen TextViews with stream information on the thread that owns this Handler's
 * looper. Each post method puts a value into a Message, with the target view in obj, and
 * handleMessage turns the numeric codes into labels. FPS and bitrate are periodic: drawnScreen and
 * receivedVideoFrame add to counters, and each tick shows the count, resets it and schedules the
 * next tick one second later. The stop methods remove the pending tick.
 */
package com.norvevia.jalacam.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class OSDHandler extends Handler {
    /**
     * Message what codes that handleMessage dispatches on; the post methods set them.
     */
    public static final int NETWORK = 1;
    public static final int VCODEC = 2;
    public static final int ACODEC = 3;
    public static final int SR = 4;
    public static final int RESOLUTION = 5;
    public static final int FPS = 6;
    public static final int BITRATE = 7;
    /**
     * SET_VISIBLE carries one TextView in obj, and SET_VISIBIES carries a TextView array.
     */
    public static final int SET_VISIBLE = 11;
    public static final int SET_VISIBIES = 12;

	/**
	 * Frames drawn since the last FPS tick; reset to zero on each tick.
	 */
	private int mDrawnScreen;
	/**
	 * Sum of the sizes passed to receivedVideoFrame since the last bitrate tick. The tick
	 * multiplies by 8 and divides by 1000, treating the sum as bytes and turning it into kilobits.
	 */
	private int mReceivedVideoFrame;

	@Override
	public void handleMessage(Message msg) {
        int arg1;
        String text;
        TextView view = null;
        int msgWhat;
        if (NETWORK == (msgWhat = msg.what)) {
            arg1 = msg.arg1;
            // Known mode codes map to labels; any other code is shown in parentheses, so 5 becomes
            // "(5)".
            if (0 == arg1) {
                text = "P2P";
            } else if (1 == arg1) {
                text = "RELAY";
            } else if (3 == arg1) {
                text = "URLY";
            } else if (2 == arg1) {
                text = "LAN";
            } else if (-1 == arg1) {
                text = "NONE";
            } else {
                text = "(" + arg1 + ")";
            }
            view = (TextView) msg.obj;
            view.setText(text);
        } else if (VCODEC == msgWhat) {
            arg1 = msg.arg1;
            if (35 == arg1) {
                text = "AVC";
            } else if (30 == arg1) {
                text = "MPEG4";
            } else {
                text = "(" + arg1 + ")";
            }
            view = (TextView) msg.obj;
            view.setText(text);
        } else if (ACODEC == msgWhat) {
            // Three codes (4, 6 and 7) all show as PCM.
            if (4 == (arg1 = msg.arg1) || 6 == arg1
                    || 7 == arg1) {
                text = "PCM";
            } else if (96 == arg1) {
                text = "AAC";
            } else {
                text = "(" + arg1 + ")";
            }
            view = (TextView) msg.obj;
            view.setText(text);
        } else if (SR == msgWhat) {
            arg1 = msg.arg1;
            // Labels are rounded down to whole kHz: 11025 becomes "11KHz" and 44100 becomes
            // "44KHz". Unlisted rates such as 48000 show as "(48000)".
            if (8000 == arg1) {
                text = "8KHz";
            } else if (11025 == arg1) {
                text = "11KHz";
            } else if (16000 == arg1) {
                text = "16KHz";
            } else if (22050 == arg1) {
                text = "22KHz";
            } else if (44100 == arg1) {
                text = "44KHz";
            } else {
                text = "(" + arg1 + ")";
            }
            view = (TextView) msg.obj;
            view.setText(text);
        } else if (RESOLUTION == msgWhat) {
            arg1 = msg.arg1;
            int height = msg.arg2;
            // Only exact width and height pairs get a name. Anything else shows its height
            // followed by P, so 854x480 becomes "480P".
            if (1920 == arg1 && 1080 == height) {
                text = "FHD";
            } else if (1280 == arg1 && 720 == height) {
                text = "HD";
            } else if (640 == arg1 && 480 == height) {
                text = "VGA";
            } else if (320 == arg1 && 240 == height) {
                text = "QVGA";
            } else {
                text = height + "P";
            }
            view = (TextView) msg.obj;
            view.setText(text);
        } else if (FPS == msgWhat) {
            view = (TextView) msg.obj;
            // Ticks are 1000 ms apart, so the count shown is frames per roughly one second; it is
            // reset right after.
            view.setText(String.valueOf(mDrawnScreen) + " FPS");
            mDrawnScreen = 0;
            // A new Message is obtained because the one being handled is recycled after
            // handleMessage returns. The view is carried forward so the next tick updates the same
            // TextView.
            msg = obtainMessage();
            msg.what = FPS;
            msg.obj = view;
            sendMessageDelayed(msg, 1000L);
        } else {
            int bitRate;
            if (BITRATE == msgWhat) {
                // For example, 250000 accumulated bytes give 250000 * 8 / 1000 = 2000 kbps.
                bitRate = (mReceivedVideoFrame * 8) / 1000;
                view = (TextView) msg.obj;
                view.setText(String.valueOf(bitRate) + " kbps");
                mReceivedVideoFrame = 0;
                msg = obtainMessage();
                msg.what = BITRATE;
                msg.obj = view;
                sendMessageDelayed(msg, 1000L);
            } else if (SET_VISIBLE == msgWhat) {
                // This local holds the visibility value from arg1 here, not a bitrate.
                bitRate = msg.arg1;
                view = (TextView) msg.obj;
                view.setVisibility(bitRate);
            } else if (SET_VISIBIES == msgWhat) {
                bitRate = msg.arg1;
                final TextView[] views = (TextView[]) msg.obj;
                for (TextView textView : views) {
                    textView.setVisibility(bitRate);
                }
            }
        }
    }

    /**
     * Each post method returns sendMessage's result, which is false if the looper is exiting.
     */
    public boolean postNetwork(TextView view, int mode) {
        Message msg = obtainMessage();
        msg.what = NETWORK;
        msg.arg1 = mode;
        msg.obj = view;
        return sendMessage(msg);
    }

    public boolean postVcodec(TextView view, int vcodec) {
        Message msg = obtainMessage();
        msg.what = VCODEC;
        msg.arg1 = vcodec;
        msg.obj = view;
        return sendMessage(msg);
    }

    public boolean postACodec(TextView view, int acodec) {
        Message msg = obtainMessage();
        msg.what = ACODEC;
        msg.arg1 = acodec;
        msg.obj = view;
        return sendMessage(msg);
    }

    public boolean postSampleRate(TextView view, int sampleRate) {
        Message msg = obtainMessage();
        msg.what = SR;
        msg.arg1 = sampleRate;
        msg.obj = view;
        return sendMessage(msg);
    }

    public boolean postResolution(TextView view, int width, int height) {
        Message msg = obtainMessage();
        msg.what = RESOLUTION;
        msg.arg1 = width;
        msg.arg2 = height;
        msg.obj = view;
        return sendMessage(msg);
    }

    public void drawnScreen() {
        ++mDrawnScreen;
    }

    /**
     * Sends the first tick at once, and each handled tick schedules the next. Calling this twice
     * before stopping starts two chains that both reset the counter.
     */
    public boolean startPostFpsInPeriod(TextView view) {
        Message msg = obtainMessage();
        msg.what = FPS;
        msg.obj = view;
        return sendMessage(msg);
    }

    /**
     * Removes every pending FPS message, which ends the chain.
     */
    public void stopPostFpsInPeriod() {
        removeMessages(FPS);
    }

	public void receivedVideoFrame(int size) {
		mReceivedVideoFrame += size;
    }

    public boolean startPostBitRateInPeriod(TextView view) {
        Message msg = obtainMessage();
        msg.what = BITRATE;
        msg.obj = view;
        return sendMessage(msg);
    }

    public void stopPostBitRateInPeriod() {
        removeMessages(BITRATE);
    }

    public boolean postSetVisibility(TextView view, int visibility) {
        Message msg = obtainMessage();
        msg.obj = view;
        msg.what = SET_VISIBLE;
        msg.arg1 = visibility;
        return sendMessage(msg);
	}

    public boolean postSetVisibility(TextView[] view, int visibility) {
        Message msg = obtainMessage();
        msg.obj = view;
        msg.what = SET_VISIBIES;
        msg.arg1 = visibility;
        return sendMessage(msg);
    }
}
