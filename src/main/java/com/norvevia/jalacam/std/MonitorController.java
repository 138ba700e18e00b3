/*
 * Builds the monitor toolbar view and turns its snapshot, mute, microphone and record buttons into
 * toggles. A subclass accepts or rejects each new state through the abstract hooks. Snapshots run
 * as an async task that reports success or failure in a toast and then clears the snapshot button.
 * A single static timer shows the elapsed recording time while recording runs.
 */
package com.norvevia.jalacam.std;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.jalacam.utils.SnapshotTask;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

abstract class MonitorController {

    private static final String TAG = MonitorController.class.getSimpleName();

    private View mView; //toolbar view
    private Context mContext;
    private ButtonListener mBtnListener;
    private ImageButton mBtnSnapshot;
    private ImageButton mBtnMute;
    private ImageButton mBtnMic;
    private ImageButton mBtnRecord;
    private TextView mTextRecordTime;

    /**
     * Each hook receives the requested state after the button already shows it. Returning false
     * makes the listener revert the selection.
     */
    protected abstract boolean onSnapshotEnabled(View v, boolean enabled);
    protected abstract boolean onMuteEnabled(View v, boolean enabled);
    protected abstract boolean onMicEnabled(View v, boolean enabled);
    protected abstract boolean onRecordEnabled(View v, boolean enabled);

    public Context getContext() {
        return mContext;
    }

    /**
     * The result arrives in Snapshot.onPostExecute, which also deselects the snapshot button.
     */
    public void doSnapshot(String peerId, Bitmap frame) {
        (new Snapshot(mContext, peerId, frame)).execute();
    }

    public void setMicrophoneButtonSelected(boolean selected) {
        mBtnMic.setSelected(selected);
    }

    /**
     * Goes through the click listener, so onMicEnabled runs and may revert the state.
     * setMicrophoneButtonSelected, by contrast, only changes the look.
     */
    public void performMicrophoneButtonClick() {
        mBtnMic.performClick();
    }

    public MonitorController(Context context) {
        mContext = context;

        // Inflated without a parent; the caller adds getView() to its own layout.
        mView = View.inflate(mContext, R.layout.std_monitor_controller, null);

        //get reference first
        mBtnSnapshot = (ImageButton) mView.findViewById(R.id.btn_snapshot);
        // One listener serves all four buttons and tells them apart by reference.
        mBtnListener = new ButtonListener();
        mBtnSnapshot.setOnClickListener(mBtnListener);

        mBtnMute = (ImageButton) mView.findViewById(R.id.btn_mute);
        mBtnMute.setOnClickListener(mBtnListener);

        mBtnMic = (ImageButton) mView.findViewById(R.id.btn_mic);
        mBtnMic.setOnClickListener(mBtnListener);

        mBtnRecord = (ImageButton) mView.findViewById(R.id.btn_record);
        mBtnRecord.setOnClickListener(mBtnListener);

        mTextRecordTime = (TextView) mView.findViewById(R.id.tv_record_time);
    }

    public View getView() {
        return mView;
    }

    public void setVisibility(int visualState) {
        mView.setVisibility(visualState);
    }

    public void startRecordingTimer() {
        // schedule does nothing while a timer already runs, so a second start keeps the count
        // going instead of resetting it.
        RecordingTimer.schedule(mTextRecordTime);
        mTextRecordTime.setVisibility(View.VISIBLE);
    }

    public void stopRecordingTimer() {
        // Cancels the shared timer. The next start creates a new task whose count begins at zero.
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.INVISIBLE);
    }

    private class ButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Selection is flipped before the hook runs and flipped back if the hook returns
            // false, so a rejected click leaves the button in its previous state.
            if (mBtnSnapshot == v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onSnapshotEnabled(v, true)) {
                        v.setSelected(false);
                    }
                }
                else {
                    v.setSelected(false);
                    if (!onSnapshotEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }
            }
            else if (mBtnMute == v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onMuteEnabled(v, true)) {
                        v.setSelected(false);
                    }
                }
                else {
                    v.setSelected(false);
                    if (!onMuteEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }
            }
            else if (mBtnMic == v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onMicEnabled(v, true)) {
                        v.setSelected(false);
                    }
                }
                else {
                    v.setSelected(false);
                    if (!onMicEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }
            }
            else if (mBtnRecord == v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onRecordEnabled(v, true)) {
                        v.setSelected(false);
                    }
                }
                else {
                    v.setSelected(false);
                    if (!onRecordEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }
            }
        }
    }

    private class Snapshot extends SnapshotTask {

        public Snapshot(Context context, String peerId, Bitmap current) throws NullPointerException {
            super(context, peerId, current);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of 0 shows the saved file path; any other value is shown as a code.
            if (0 == result) {
                String msg = mContext.getString(R.string.Snapshot_OK) + "\n" + getFilePath();
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
            else {
                String msg = mContext.getString(R.string.Snapshot_Fail) + "(" + result + ")";
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
            // Deselects the button in both cases, ending the selected state the click set.
            mBtnSnapshot.setSelected(false);
        }
    }

    private static class RecordingTimer extends TimerTask {

        private TextView disp;
        private int recTime;

        public static void schedule(TextView disp) {
            // sTimer is static, so at most one recording timer runs across all controllers.
            if (null == sTimer) {
                sTimer = new Timer();
                // Runs once immediately and then every 1000 ms, so the display starts at 00:00:00
                // and advances once per second.
                sTimer.schedule(new RecordingTimer(disp), 0, 1000);
            }
        }

        public static void stop() {
            if (null != sTimer) {
                sTimer.cancel();
                sTimer = null;
            }
        }

        private static Timer sTimer;

        public RecordingTimer(TextView disp) {
            this.disp = disp;
        }

        @Override
        public void run() {
            // For example, recTime 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
            int hour = recTime / 3600;
            int minute = (recTime % 3600) / 60;
            int second = recTime % 60;

            final String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
            Log.v(TAG, "recording timer ... (" + time + ")");
            // The timer runs on its own thread, so the text is set through post, which runs it on
            // the view's UI thread.
            disp.post(new Runnable() {
                @Override
                public void run() {
                    disp.setText(time);
                }
            });

            recTime += 1;
        }

    }

}
