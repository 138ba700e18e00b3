/*
 * Binds the peer rows built by PeerListDeleteActivity to list items and tracks which positions the
 * user has marked for deletion. Each row is a SparseArray read at key 0 for a Drawable thumbnail,
 * key 1 for the description and key 2 for the remote peer id. A missing or wrongly typed value
 * falls back to the default icon or empty text. The selection is a set of positions kept apart
 * from the rows, so callers must clear it whenever they rebuild the list. getView dims selected
 * rows and swaps in the pressed garbage icon, and recycled views keep their child lookups in a
 * ViewHolder tag.
 */
package com.norvevia.jalacam.std;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bronci.jalacam.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeerListDeleteAdapter extends BaseAdapter {
    private Context context;
    /**
     * The same list instance the activity fills; changes to it appear after notifyDataSetChanged.
     */
    private List<SparseArray<Object>> itemList;
    /**
     * Holds positions, not peer ids, so entries stay meaningful only while itemList keeps its
     * order.
     */
    private Set<Integer> mSelectedSet;

    /**
     * When true, getView hides the peer-id line on every row; it defaults to false.
     */
    private boolean isRemoteItemHide;


    public PeerListDeleteAdapter(Context context, List<SparseArray<Object>> itemList) {
        super();
        this.context = context;
        this.itemList = itemList;
        this.mSelectedSet = new HashSet<Integer>();
    }

    public void setRemoteItemHide(boolean hide) {
        this.isRemoteItemHide = hide;
    }

    public boolean isRemoteItemHide() {
        return this.isRemoteItemHide;
    }

    public boolean isSelected(int position) {
        return mSelectedSet.contains(position);
    }

    /**
     * Adding a position that is already present, or removing one that is absent, leaves the set
     * unchanged; the caller must call notifyDataSetChanged to redraw.
     */
    public void setSelected(int position, boolean b) {
        if (b) mSelectedSet.add(position);
        else mSelectedSet.remove(position);
    }

    public int getSelectedCount() {
        return mSelectedSet.size();
    }

    public void clearSelected() {
        mSelectedSet.clear();
    }

    /**
     * Returns a copy, so later changes to the selection and changes to the returned set do not
     * affect each other.
     */
    public Set<Integer> getSelectedSet() {
        return new HashSet<Integer>(mSelectedSet);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not follow a peer across rebuilds.
        return i;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        // Children are inflated and looked up only for a new view; a recycled view reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.delete_item, null);
            ViewHolder holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.delete_item_thumbnail);
            holder.description = (TextView) convertView.findViewById(R.id.delete_item_text1);
            holder.remote = (TextView) convertView.findViewById(R.id.delete_item_text2);
            holder.garbage = (ImageButton) convertView.findViewById(R.id.delete_item_garbage);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        SparseArray<Object> item = itemList.get(i);
        if (item != null) {
            Object obj;

            // thumbnail
            obj = item.get(0);
            // An absent key 0, meaning the peer has no thumbnail, gets the default icon.
            if (obj == null || !(obj instanceof Drawable)) {
                holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
            } else {
                holder.thumbnail.setImageDrawable((Drawable)obj);
            }

            // description
            obj = item.get(1);
            if (obj == null || !(obj instanceof String)) {
                holder.description.setText("");
            } else {
                holder.description.setText((String)obj);
            }

            // remote peerId
            if (!isRemoteItemHide) {
                holder.remote.setVisibility(View.VISIBLE);
                obj = item.get(2);
                if (obj == null || !(obj instanceof String)) {
                    holder.remote.setText("");
                } else {
                    holder.remote.setText((String)obj);
                }
            }
            else {
                holder.remote.setVisibility(View.GONE);
            }

            // check and set pressed garbage icon
            if ( mSelectedSet.contains(i) ) {
                holder.garbage.setImageResource(R.drawable.ic_garbage_pressed);
                holder.thumbnail.setAlpha(0.5f);
                holder.description.setAlpha(0.5f);
                holder.remote.setAlpha(0.5f);
            } else {
                holder.garbage.setImageResource(R.drawable.ic_garbage);
                holder.thumbnail.setAlpha(1.0f);
                holder.description.setAlpha(1.0f);
                holder.remote.setAlpha(1.0f);
            }
        } else {
            // Fallback for a null entry in the list.
            holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
            holder.description.setText("Null");
            holder.remote.setText("Null");
        }


        return convertView;
    }


    /**
     * Caches a row's child views so that rebinding a recycled view skips findViewById.
     */
    private class ViewHolder {
        ImageView thumbnail;
        TextView description;
        TextView remote;
        ImageView garbage;
    }
}
