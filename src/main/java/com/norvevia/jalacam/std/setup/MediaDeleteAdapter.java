/*
 * Binds the rows of the delete list, each showing a check mark, an icon, a date and a play marker,
 * and keeps the selected positions in a set. Selected rows have their icon, date and play marker
 * drawn at half alpha. Image rows show a bitmap from the memory cache when one is stored for their
 * position, and otherwise a placeholder while a background task decodes a downsampled thumbnail.
 * Video rows always get a fixed clip icon. The owner supplies the row list and must clear the
 * selection whenever it rebuilds the list.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaDeleteAdapter extends BaseAdapter
{
    private Context context;
    private List<SparseArray<Object>> mItemList;
    private IconCache mIconCache;
    /**
     * Holds list positions, so the entries are valid only for the current row order.
     */
    private Set<Integer> mSelectedSet;
    private boolean isRemoteItemHide;
    private int mType;

    public void addBitmapToMemoryCache(int key, Bitmap bitmap)
    {
        // Adds only when the key is absent, so an existing entry for that position is never
        // replaced.
        if (getBitmapFromMemCache(key) == null)
            mIconCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(int key)
    {
        return mIconCache.get(key);
    }

    /**
     * The cache key is the row position. The file is stored as the view's tag before any decode
     * starts, so a task that finishes later can check that the row still shows that file.
     */
    public void loadBitmap(int position, ImageView iconView, File target)
    {
        final Bitmap bitmap = getBitmapFromMemCache(position);
        iconView.setTag(target);

        // A cached bitmap is used only for images; video rows skip the cache.
        if (bitmap != null && mType == MediaExplorerActivity.TYPE_IMAGE)
        {
            iconView.setImageBitmap(bitmap);
        }
        else
        {
            if (mType == MediaExplorerActivity.TYPE_VIDEO)
                iconView.setImageResource(R.drawable.ic_clips);
            else
            {
                iconView.setImageResource(R.drawable.ic_image);
                // On a cache miss, each bind starts its own decode task for the file and shows the
                // placeholder until the task delivers its result.
                BitmapWorkerTask task = new BitmapWorkerTask(iconView);
                task.execute(target);
            }
        }
    }

    public MediaDeleteAdapter(Context context, List<SparseArray<Object>> items, int type)
    {
        this.context = context;
        this.mItemList = items;
        this.mType = type;
        this.mIconCache = new IconCache();
        this.mSelectedSet = new HashSet<>();
    }

    public void setRemoteItemHide(boolean isHide)
    {
        this.isRemoteItemHide = isHide;
    }

    public boolean isRemoteItemHide()
    {
        return this.isRemoteItemHide;
    }

    public boolean isSelected(int position)
    {
        return mSelectedSet.contains(position);
    }

    public void setSelected(int position, boolean on)
    {
        if( on )
            mSelectedSet.add(position);
        else
            mSelectedSet.remove(position);
    }

    public int getSelectedCount()
    {
        return mSelectedSet.size();
    }

    public void clearSelected()
    {
        mSelectedSet.clear();
    }

    public Set<Integer> getSelectedSet()
    {
        // Returns a copy, so a caller can go through it while the live set changes.
        return new HashSet<>(mSelectedSet);
    }

    @Override
    public int getCount()
    {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // New row views are inflated only when no recycled view is offered, and their child views
        // are kept in a ViewHolder tag so they are not looked up again.
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.media_delete_item, null);
            ViewHolder holder = new ViewHolder();

            holder.checked = (ImageView) convertView.findViewById(R.id.media_delete_item_checked);
            holder.icon = (ImageView) convertView.findViewById(R.id.media_delete_item_icon);
            holder.date = (TextView) convertView.findViewById(R.id.media_delete_item_date);
            holder.play = (ImageView) convertView.findViewById(R.id.media_delete_item_play);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        SparseArray<Object> map = mItemList.get(position);

        File target = (File)map.get(0);
        loadBitmap(position, holder.icon, target);

        String date = (String)map.get(1);
        holder.date.setText(date);

        // Key 2 must hold a Boolean, since unboxing a missing entry would throw.
        Boolean isVideo = (Boolean)map.get(2);
        holder.play.setVisibility((isVideo) ? View.VISIBLE : View.GONE);

        // Both branches set all four properties, because a recycled view may still carry the
        // previous row's state.
        if( mSelectedSet.contains(position) )
        {
            holder.checked.setSelected(true);
            holder.icon.setAlpha(0.5f);
            holder.date.setAlpha(0.5f);
            holder.play.setAlpha(0.5f);
        }
        else
        {
            holder.checked.setSelected(false);
            holder.icon.setAlpha(1.0f);
            holder.date.setAlpha(1.0f);
            holder.play.setAlpha(1.0f);
        }

        return convertView;
    }

    private class ViewHolder
    {
        ImageView checked;
        ImageView icon;
        TextView date;
        ImageView play;
    }

    private class IconCache extends LruCache<Integer, Bitmap>
    {
        public IconCache()
        {
            // The capacity is maxMemory / 1024 / 8, so a 268,435,456-byte heap gives 32,768, which
            // is measured against the sizeOf value of each entry.
            super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }

        @Override
        protected int sizeOf(Integer k, Bitmap bitmap)
        {
            return bitmap.getByteCount();
        }
    }

    private class BitmapWorkerTask extends AsyncTask<File, Void, Bitmap>
    {
        private ImageView mView;
        private Object mTarget;

        public BitmapWorkerTask(ImageView view)
        {
            mView = view;
            // Captures the tag at creation, and onPostExecute compares it by identity with the tag
            // the view holds at that point.
            mTarget = view.getTag();
        }

        /**
         * Doubles the factor while both halved dimensions divided by it stay above the request.
         * For 1920x1080 with 160x90: 960/1 and 540/1 go on to 2, 480 and 270 go on to 4, 240 and
         * 135 go on to 8, then 120 is not above 160, so the result is 8 and the image decodes at
         * 240x135.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
        {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // An image that already fits within the requested size in both dimensions keeps the
            // factor 1.
            if (height > reqHeight || width > reqWidth)
            {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
                    inSampleSize *= 2;
            }
            return inSampleSize;
        }

        @Override
        protected Bitmap doInBackground(File... params)
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight before the sample size is picked.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(params[0].getAbsolutePath(), opts);
            // Aims for thumbnails of about 160x90 pixels.
            opts.inSampleSize = calculateInSampleSize(opts, 160, 90);
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(params[0].getAbsolutePath(), opts);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // A recycled row may by now show a different item, so the result is applied only if
            // the view still shows the same file. A failed decode passes null.
            if (mView.getTag() == mTarget)
                mView.setImageBitmap(result);
        }
    }
}
