/*
 * Lists a peer's snapshot or recording files so the user can pick some and delete them. onCreate
 * builds a ListView backed by MediaDeleteAdapter over a row list that both objects share, and each
 * onResume reloads that list from the directory. Taps toggle selection marks in the adapter, and
 * Delete asks for confirmation, deletes every selected file and closes the screen. Each row is a
 * SparseArray whose key 0 holds the File, key 1 the formatted date and key 2 a Boolean video flag,
 * and the adapter reads the rows by those keys.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Paths;
import com.norvevia.common.Peer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaDeleteActivity extends Activity implements AdapterView.OnItemClickListener
{
    private static final String TAG = MediaDeleteActivity.class.getSimpleName();

    private Peer mPeer;
    private int mType;
    private File mTargetDirectory;

    /**
     * The adapter holds this same list object, so every change to it must be followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private List<SparseArray<Object>> mListItems;
    private MediaDeleteAdapter mAdapter;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Toggles the tapped row; the adapter stores positions, not files.
        if (mAdapter.isSelected(position))
            mAdapter.setSelected(position, false);
        else
            mAdapter.setSelected(position, true);

        // Selection styling (the check mark and the half alpha) is applied in getView, so the rows
        // must be redrawn to show the new state.
        mAdapter.notifyDataSetChanged();
    }

    public void onSelectAllButtonClick(View view)
    {
        // Marks every position from 0 to count - 1, so positions that are already selected stay
        // selected.
        int count = mListItems.size();
        for (int i = 0; i < count; i++)
            mAdapter.setSelected(i, true);

        mAdapter.notifyDataSetChanged();
    }

    public void onDeleteButtonClick(View view)
    {
        // With nothing selected, only a toast appears and no confirmation dialog opens.
        if (mAdapter.getSelectedCount() == 0)
            Toast.makeText(MediaDeleteActivity.this, R.string.sentence_no_selected_any_one, Toast.LENGTH_SHORT).show();
        else
        {
            new AlertDialog.Builder(MediaDeleteActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.layout_delete_title)
                    .setMessage(R.string.sentence_sure_delete)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Iterates over the copy that getSelectedSet returns, and each
                            // position indexes mListItems in the order the last onResume built it.
                            for( int position : mAdapter.getSelectedSet() )
                            {
                                SparseArray<Object> map = mListItems.get(position);
                                File file = (File) map.get(0);
                                // A failed delete is only logged, and the loop goes on with the
                                // other files.
                                if( !file.delete() )
                                    Log.d(TAG, "delete file fail position(" + position + ")");
                            }

                            // Closes right after deleting, and the explorer that opened this
                            // screen rebuilds its own list in its onResume.
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel also clears every selection, not only the dialog.
                            mAdapter.clearSelected();
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show();
        }
    }

    public void onBackButtonClick(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        mPeer = it.getParcelableExtra("peer");
        // A missing extra gives 0, which equals MediaExplorerActivity.TYPE_IMAGE.
        mType = it.getIntExtra("type", 0);

        setContentView(R.layout.media_delete);
        FrameLayout container = (FrameLayout) findViewById(R.id.media_delete_container);

        // initialize list item adapter
        mListItems = new ArrayList<SparseArray<Object>>(50);
        mAdapter = new MediaDeleteAdapter(this, mListItems, mType);

        // initialize listView
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.media_explorer_divider)));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setFooterDividersEnabled(true);
        listView.setOnItemClickListener(this);

        container.addView(listView);

        // initialize for empty list
        TextView text = new TextView(this);
        text.setText(R.string.Not_Any_Files);
        text.setTextColor(Color.BLACK);
        text.setVisibility(View.GONE);
        text.setGravity(Gravity.CENTER);
        // The list shows this text only while the adapter has no rows, and it starts out hidden.
        listView.setEmptyView(text);

        container.addView(text);

        TextView title = (TextView)findViewById(R.id.media_delete_title);
        title.setText((mType == MediaExplorerActivity.TYPE_VIDEO)?"Delete Clips":"Delete Images");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rebuilt on every resume so the list matches the files on disk. The selected positions in
        // the adapter are cleared here since they refer to the old list order.
        mListItems.clear();
        mAdapter.clearSelected();

        // mPeer must be non-null here, because its id selects the peer's recording or snapshot
        // directory.
        mTargetDirectory = (mType == MediaExplorerActivity.TYPE_VIDEO) ? Paths.getRecordingDirectory(this, R.string.app_suffix, mPeer.getPeerId()) : Paths.getSnapshotDirectory(this, R.string.app_suffix, mPeer.getPeerId());

        // initialize list items
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
        // Rows follow the order in which listFiles returns the entries, with no sorting, and the
        // selection positions refer to that order.
        for (File child : mTargetDirectory.listFiles())
        {
            // The time part of the pattern uses dots between hour, minute and second.
            String date = sdf.format(new Date(child.lastModified()));

            // construct sparse array element and set in it
            SparseArray<Object> spa = new SparseArray<Object>(3);
            spa.put(0, child);
            spa.put(1, date);
            // The same flag goes into every row, because one screen lists only one type of media.
            spa.put(2, (mType == MediaExplorerActivity.TYPE_VIDEO));

            // add into list array
            mListItems.add(spa);
        }

        mAdapter.notifyDataSetChanged();
    }
}
