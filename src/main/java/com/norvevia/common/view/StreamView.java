package com.norvevia.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * Live-view surface. It keeps the last decoded frame as a Bitmap and draws it stretched over the
 * whole surface. Frames arrive on the decoder thread, so the frame and the drawing are guarded by
 * one lock.
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Guards mBitmap, mPause and every lockCanvas, since the decoder thread and surface callbacks
     * both render.
     */
    private final Object mLock = new Object();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private boolean mPause;

    public StreamView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Takes one RGBA frame (4 bytes per pixel, length bytes in data), keeps it and draws it. Frames
     * are ignored while paused.
     */
    public void drawImage(byte[] data, int length, int width, int height) {
        synchronized (mLock) {
            if (mPause) {
                return;
            }
            // A new bitmap is made only when the size changes, so frames of one size reuse the
            // same pixels.
            if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // length must cover the whole bitmap, 4 bytes a pixel, or copyPixelsFromBuffer throws:
            // 640x480 needs 1,228,800 bytes.
            mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, length));
            render(mBitmap);
        }
        // Runs outside the lock, so an override does not hold back setPause, drawBlack or surface
        // callbacks.
        onDrawImage(getHolder());
    }

    /**
     * Called after each frame taken by drawImage, outside the lock.
     */
    protected void onDrawImage(SurfaceHolder holder) {
    }

    public void setPause(boolean pause) {
        synchronized (mLock) {
            mPause = pause;
        }
    }

    /**
     * Paints the surface black. The last frame is kept for getImage and getBitmap.
     */
    public void drawBlack() {
        synchronized (mLock) {
            render(null);
        }
    }

    /**
     * Returns a new width x height bitmap of the last frame, or null when no frame has arrived.
     */
    public Bitmap getImage(int width, int height) {
        synchronized (mLock) {
            if (mBitmap == null) {
                return null;
            }
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Scales the last frame to the requested size, filtered by mPaint.
            new Canvas(image).drawBitmap(mBitmap, null, new Rect(0, 0, width, height), mPaint);
            return image;
        }
    }

    /**
     * Returns a copy of the last frame, or null when no frame has arrived.
     */
    public Bitmap getBitmap() {
        synchronized (mLock) {
            if (mBitmap == null) {
                return null;
            }
            // A copy, since the next frame of the same size overwrites mBitmap in place.
            return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // redraw what was on screen before the surface was (re)created
        synchronized (mLock) {
            // While paused the surface comes back black, though the frame is still kept.
            render(mPause ? null : mBitmap);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Draws the bitmap over the whole surface, or black for null. lockCanvas returns null while
     * the surface is not ready, and then nothing is drawn.
     */
    private void render(Bitmap bitmap) {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);
            }
            // Only reached after a canvas was locked; every lock must be posted or the surface
            // stays locked.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
