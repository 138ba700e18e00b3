/*
 * Decodes an image file off the UI thread and, back on the UI thread, shows it in an ImageView
 * whose height is scaled so the image keeps its aspect ratio at a given item width. doInBackground
 * stores the TaskParam in a field so onPostExecute can read the item width later. The view is held
 * through a weak reference, so a running task does not keep a discarded view alive.
 */
package com.drabelix.widget.waterfall;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageLoaderTask extends AsyncTask<TaskParam, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private TaskParam param;

    public ImageLoaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    protected Bitmap doInBackground(TaskParam... params) {
        // params comes from the execute() call: params[0] holds the file name and item width.
        param = params[0];
        // Yields null when the file cannot be decoded, because BitmapFactory.decodeFile returns
        // null instead of throwing in that case.
        return loadImageFile(param.getFilename(), null);
    }

    private Bitmap loadImageFile(String url, AssetManager manager) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(url);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
        }
        return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task drops its result, so the view keeps whatever it already showed.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    // The multiplication comes before the integer division to keep precision. For
                    // example, a 400x300 bitmap with item width 200 gives 300*200/400 = 150.
                    layoutParams.height = height*param.getItemWidth()/width;
                    imageView.setLayoutParams(layoutParams);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
