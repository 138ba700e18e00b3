/*
 * Displays one image file, given as a File extra, in a single full-width ImageView that the user
 * can drag and pinch-zoom. The touch listener keeps the gesture state. On a press it records the
 * start point, and on each move it sets the view's translation or scale relative to that start. On
 * release it saves the resulting translation and scale as the base for the next gesture. A pinch
 * sets a lock that blocks dragging until the release.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class SnapshotViewerActivity extends Activity
{
    private static final String TAG = SnapshotViewerActivity.class.getSimpleName();
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "file" extra is required here, since the log line below dereferences it.
        File file = (File)intent.getSerializableExtra("file");
        Log.d(TAG, "get file = " + file.toString());
        image = new ImageView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        setContentView(image, params);
        image.setOnTouchListener( new ImageTouchListener() );
        image.setImageURI(Uri.fromFile(file));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
    }

    private class ImageTouchListener implements View.OnTouchListener
    {
        float startTouchX, startTouchY;
        /**
         * Translation saved at the last release; each drag adds its new displacement to it.
         */
        float curOffsetX, curOffsetY;
        /**
         * Scale saved at the last release; it is never below 1 because moves clamp the scale they
         * apply.
         */
        float curImageScale = 1.0f;
        /**
         * Finger distance at the start of the pinch; 0 means it has not been measured yet.
         */
        float startLength;
        /**
         * Set by any two-finger event and cleared only by a release, so single-finger moves left
         * over after a pinch do not make the image jump.
         */
        boolean twoPointerLock;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Action codes 0, 2 and 1 are the MotionEvent press, move and release actions.
            if ( 0 == action )
            {
                if ( event.getPointerCount() > 1 ) {
                    float x1 = event.getX(0), y1 = event.getY(0);
                    float x2 = event.getX(1), y2 = event.getY(1);
                    startLength = (float)Math.sqrt( Math.pow(x1-x2, 2.0) + Math.pow(y1-y2, 2.0) );
                    twoPointerLock = true;
                } else {
                    startTouchX = event.getRawX();
                    startTouchY = event.getRawY();
                }
            }
            else if ( 2 == action )
            {
                if ( event.getPointerCount() > 1 ) {
                    float x1 = event.getX(0), y1 = event.getY(0);
                    float x2 = event.getX(1), y2 = event.getY(1);
                    float length = (float)Math.sqrt( Math.pow(x1-x2, 2.0) + Math.pow(y1-y2, 2.0) );
                    // A zero baseline, as left by a release, is taken from this first move, so the
                    // pinch starts at ratio 1 instead of dividing by zero.
                    if ( startLength == 0.0f ) startLength = length;
                    float aspect = length / startLength;
                    // The zoom is relative to the scale saved at the last release; e.g. saved
                    // scale 2, start distance 200 and current distance 300 give 2 × 1.5 = 3.
                    // Results under 1 are held at 1 so the image cannot shrink below its fitted
                    // size.
                    float scale = curImageScale * aspect;
                Log.e("Hikari", "scale="+scale+" aspect="+aspect+" startLength="+startLength+" length="+length);
                    if ( scale <= 1.0f ) {
                        scale = 1.0f;
                    }
                    image.setScaleX(scale);
                    image.setScaleY(scale);
                    twoPointerLock = true;
                } else {
                    if ( twoPointerLock )
                        return true;
                    float width = image.getWidth();
                    float height = image.getHeight();
                    float imageX = image.getX();
                    float imageY = image.getY();
                    // Raw screen coordinates are used because the view itself moves; e.g. a saved
                    // offset of 30, a press at x 100 and a finger now at 160 give a translation of
                    // 90.
                    float dx = curOffsetX + event.getRawX() - startTouchX;
                    float dy = curOffsetY + event.getRawY() - startTouchY;
                    image.setTranslationX(dx);
                    image.setTranslationY(dy);
                }
            }
            else if ( 1 == action )
            {
                if ( event.getPointerCount() <= 1 ) {
                    if ( twoPointerLock ) {
                        twoPointerLock = false;
                    }
                    // Reads back what the moves applied so the next gesture continues from this
                    // position and zoom.
                    curOffsetX = image.getTranslationX();
                    curOffsetY = image.getTranslationY();
                    curImageScale = image.getScaleX();
                }
                startLength = 0.0f;
            }

            return true;
        }
    }
}
