/*
 * An abstract list adapter that renders each SparseArray item as a row with a thumbnail at key 0,
 * a description at key 1 and a remote text at key 2, reusing row views through a ViewHolder stored
 * as the view tag. A missing value or one of the wrong type falls back to a default thumbnail or
 * empty text. setRemoteItemHide turns the third line off for rows bound afterwards. Subclasses
 * receive clicks on each row's setup button through onSetupItemClick.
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

import java.util.List;

public abstract class PeerListAdapter extends BaseAdapter {

	private Context context;

	private List<SparseArray<Object>> itemList;

	private boolean isRemoteItemHide;

	/**
	 * Stores the given list itself, so later changes to it show once the adapter is notified.
	 */
	public PeerListAdapter(Context context, List<SparseArray<Object>> itemList) {
		this.context = context;
		this.itemList = itemList;
	}

	public void setRemoteItemHide(boolean isHide) {
		this.isRemoteItemHide = isHide;
	}

	public boolean isRemoteItemHide() {
		return isRemoteItemHide;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is given; the holder caches its four child
		// views so later binds skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.fragment_list_item,
					null);
			ViewHolder holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.list_item_thumbnail);
			holder.description = (TextView) convertView
					.findViewById(R.id.list_item_text1);
			holder.remote = (TextView) convertView
					.findViewById(R.id.list_item_text2);
			holder.setup = (ImageButton) convertView
					.findViewById(R.id.list_item_setup);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		SparseArray<Object> item = itemList.get(position);
		if (item != null) {
			Object object = item.get(0);
			if (object == null || !(object instanceof Drawable)) {
				holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
			} else {
				holder.thumbnail.setImageDrawable((Drawable) object);
			}

			object = item.get(1);
			if (object == null || !(object instanceof String)) {
				holder.description.setText("");
			} else {
				holder.description.setText((String) object);
			}

			// A recycled row shows the remote view again when hiding is off.
			if (!isRemoteItemHide) {
				holder.remote.setVisibility(View.VISIBLE);
				object = item.get(2);
				if (object == null || !(object instanceof String)) {
					holder.remote.setText("");
				} else {
					holder.remote.setText((String) object);
				}
			} else {
				holder.remote.setVisibility(View.GONE);
			}
		} else {
			holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
			holder.description.setText("Null");
			holder.remote.setText("Null");
		}
		// A new listener is set on every bind, so a recycled row reports its current position
		// rather than the one it was created for.
		holder.setup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetupItemClick(position, v);
			}
		});

		return convertView;
	}

	public abstract void onSetupItemClick(int position, View v);

	private class ViewHolder {
		public TextView description;
		public TextView remote;
		public ImageView thumbnail;
		public ImageButton setup;
	}
}
