/*
 * Plays a video file, given as a File extra, in a VideoView with standard playback controls,
 * starting as soon as the screen is created. The view is sized to a 16:9 box from the display
 * metrics for the current orientation. It is resized again when a configuration change reports
 * portrait or landscape.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayerActivity extends Activity
{
    private static String TAG = VideoPlayerActivity.class.getSimpleName();
    private VideoView mVideoView;

    /**
     * Edits the view's existing layout params in place. Portrait fills the screen width, e.g. 1080
     * wide gives 1080 × 607 because integer division drops the half. Landscape fills the height,
     * e.g. 1080 high gives 1920 × 1080. Other orientations leave the size unchanged.
     */
    private void changeVideoViewScreenSize(VideoView videoView, int orientation)
    {
        // get screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // change layout
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)videoView.getLayoutParams();
        if ( Configuration.ORIENTATION_PORTRAIT == orientation ) {
            lp.width = dm.widthPixels;
            lp.height = lp.width * 9 / 16;
            lp.gravity = Gravity.CENTER;
        }
        else if ( Configuration.ORIENTATION_LANDSCAPE == orientation ) {
            lp.height = dm.heightPixels;
            lp.width = lp.height * 16 / 9;
            lp.gravity = Gravity.CENTER;
        } else {
            Log.e(TAG, "change video view screen size fail, orientation is not accepted!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // get intent and extras
        Intent intent = getIntent();
        // The "file" extra is required, since the log line below dereferences it.
        File file = (File)intent.getSerializableExtra("file");
        Log.d(TAG, "get file = " + file.toString());

        mVideoView = new VideoView(this);

        setContentView(mVideoView);

        mVideoView.setVideoURI( Uri.fromFile(file) );
        MediaController mc = new MediaController(this);
        mVideoView.setMediaController(mc);
        changeVideoViewScreenSize(mVideoView, getResources().getConfiguration().orientation);
        mVideoView.start();
        Log.i(TAG, "start play meida file");

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        int orientation = newConfig.orientation;
        // Other orientation values are skipped here, so the resize helper only sees the two cases
        // it handles.
        if ( Configuration.ORIENTATION_PORTRAIT == orientation || Configuration.ORIENTATION_LANDSCAPE == orientation ) {
            changeVideoViewScreenSize(mVideoView, orientation);
        }
        super.onConfigurationChanged(newConfig);
    }
}
