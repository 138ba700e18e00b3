/*
 * Builds one list row per media entry, showing a thumbnail, a date text and a play marker for
 * videos. Each entry is a SparseArray read by key: 0 holds the File, 1 the date string and 2 a
 * Boolean video flag. getView reuses rows through a ViewHolder kept in the row's tag and passes
 * the icon view to loadBitmap. Depending on the media type and the cache, loadBitmap shows a
 * cached bitmap, a fixed drawable, or a placeholder followed by a background decode.
 */
package com.norvevia.jalacam.std.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bronci.jalacam.R;

import java.io.File;
import java.util.List;

public class MediaExplorerAdapter extends BaseAdapter
{
    // cache size and entry sizes are counted in kilobytes
    private class IconCache extends LruCache<Integer, Bitmap>
    {
        public IconCache()
        {
            super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }

        @Override
        protected int sizeOf( Integer key, Bitmap value )
        {
            return value.getByteCount() / 1024;
        }
    }

    /**
     * Keeps the first bitmap stored under a key; a later call for the same key is skipped while
     * that entry is still cached.
     */
    public void addBitmapToMemoryCache(int key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mIconCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(int key) {
        return mIconCache.get(key);
    }

    private IconCache mIconCache;

    private class BitmapWorkerTask extends AsyncTask<File, Void, Bitmap>
    {
        private ImageView mView;
        private Object mTarget;

        public BitmapWorkerTask(ImageView v) {
            mView = v;
            // The tag is the File that loadBitmap set just before building this task, and
            // onPostExecute compares it by reference.
            mTarget = v.getTag();
        }

        /**
         * Doubles the factor while both halved sides, divided by it, stay above the request. For
         * 1920x1080 against 160x90 the halves are 960 and 540, and the factor goes 1, 2, 4, 8. It
         * stops because 540/8 = 67 is not above 90, so 8 is returned and the decode comes out at
         * about 240x135.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        @Override
        protected Bitmap doInBackground( File... files )
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // read the image size first so the sample size can be computed
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files[0].getAbsolutePath(), options);
            // Must be cleared again, or the second decode would also return only the sizes and no
            // pixels.
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, 160, 90);
            return BitmapFactory.decodeFile(files[0].getAbsolutePath(), options);
        }

        @Override
        protected void onPostExecute( Bitmap result )
        {
            // A recycled row may by now show another file; its own decode sets its picture.
            if (mView.getTag() == mTarget)
                mView.setImageBitmap(result);
        }
    }

    private class ViewHolder
    {
        ImageView icon;
        ImageView play;
        TextView date;
        ImageView checked;
    }

    private int mType;
    private List<SparseArray<Object>> mItemList;
    private Context mContext;

    public MediaExplorerAdapter(Context context, List<SparseArray<Object>> itemList, int mediaType)
    {
        mContext = context;
        mItemList = itemList;
        mType = mediaType;
        mIconCache = new IconCache();
    }

    @Override
    public int getCount()
    {
        return mItemList.size();
    }

    @Override
    public Object getItem( int position )
    {
        return mItemList.get(position);
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    /**
     * The key is the list position, not the file. A cached bitmap is used only for type 0, and
     * type 1 always gets the clip drawable with no decode. In every other case the image drawable
     * stands in while the file is decoded off the main thread. The tag is set first because the
     * task captures it in its constructor.
     */
    public void loadBitmap(int key, ImageView imageView, File file)
    {
        final Bitmap cached = getBitmapFromMemCache(key);
        final BitmapWorkerTask task;
        imageView.setTag(file);

        if (null != cached && mType == 0) {
            imageView.setImageBitmap(cached);
        } else {
            if (mType == 1) {
                imageView.setImageResource(R.drawable.ic_clips);
            } else {
                imageView.setImageResource(R.drawable.ic_image);
                task = new BitmapWorkerTask(imageView);
                task.execute(file);
            }
        }
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        ViewHolder vh = null;

        // A row is inflated only when no recycled view is offered; the checked mark is hidden once
        // here and left alone for reused rows.
        if (null == convertView) {
            convertView = View.inflate(mContext, R.layout.media_delete_item, null);
            vh = new ViewHolder();
            vh.checked = (ImageView) convertView.findViewById(R.id.media_delete_item_checked);
            vh.checked.setVisibility(View.GONE);
            vh.icon = (ImageView) convertView.findViewById(R.id.media_delete_item_icon);
            vh.date = (TextView) convertView.findViewById(R.id.media_delete_item_date);
            vh.play = (ImageView) convertView.findViewById(R.id.media_delete_item_play);
            convertView.setTag(vh);
        }
        
        vh = (ViewHolder) convertView.getTag();
        
        final SparseArray<Object> item = mItemList.get(position);
        final File file = (File) item.get(0);
        loadBitmap(position, vh.icon, file);

        final String date = (String) item.get(1);
        vh.date.setText(date);

        final boolean video = (Boolean) item.get(2);
        vh.play.setVisibility(video ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
