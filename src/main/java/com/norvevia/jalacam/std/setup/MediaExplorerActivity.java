/*
 * Lists a peer's snapshots or recordings, one row per file with its modification time, and opens a
 * tapped file. In third-party mode it sends an ACTION_VIEW intent typed by the file's extension;
 * in custom mode it opens SnapshotViewerActivity for images or VideoPlayerActivity for clips. The
 * trash button opens MediaDeleteActivity for the same peer and type. onResume rebuilds the rows
 * each time, so coming back from deleting shows the files as they are now.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.norvevia.common.Paths;
import com.norvevia.common.Peer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaExplorerActivity extends Activity implements AdapterView.OnItemClickListener
{
    private static final String TAG = MediaExplorerActivity.class.getSimpleName();

    /**
     * Other activities pass these as the "type" extra, and a missing extra reads as 0, which is
     * TYPE_IMAGE.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    /**
     * These are passed as the "open" extra, and a missing extra reads as 0, which is
     * OPEN_THIRD_PARTY.
     */
    public static final int OPEN_THIRD_PARTY = 0;
    public static final int OPEN_CUSTOM = 1;

    private Peer mPeer;
    private int mType;
    private int mOpen;
    private File mTargetDirectory;

    private List<SparseArray<Object>> mListItems;
    private MediaExplorerAdapter mAdapter;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Lists the directory again and takes the tapped position as an index, so the position
        // matches the row only while listFiles returns the same entries in the same order as
        // during the last onResume.
        File target = mTargetDirectory.listFiles()[position];
        if (OPEN_THIRD_PARTY == mOpen)
        {
            // The extension comes from the file URI string, and getMimeTypeFromExtension returns
            // null for an extension it does not know.
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(target).toString());
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mineType = mimeTypeMap.getMimeTypeFromExtension(fileExt);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(target), mineType);
            Log.e(TAG, "third party open file, ext(" + fileExt + ") mineType(" + mineType + ")");
            startActivity(intent);
        }
        else if (OPEN_CUSTOM == mOpen)
        {
            // The File is passed as a Serializable extra under "file".
            if( TYPE_IMAGE == mType )
                startActivity(new Intent(MediaExplorerActivity.this, SnapshotViewerActivity.class).putExtra("file", target));
            else if( TYPE_VIDEO == mType )
                startActivity(new Intent(MediaExplorerActivity.this, VideoPlayerActivity.class).putExtra("file", target));
            else
                Log.e(TAG, "type(" + mType + ") is not supported");
        }
        else
        {
            Log.e(TAG, "open(" + mOpen + ") is not supported");
        }
    }

    public void onTrashButtonClick(View view)
    {
        // 由 MediaDeleteActivity 顯示 camera 對應目錄下所有影像/圖像檔，準備刪除的功能
        startActivity(new Intent(this, MediaDeleteActivity.class)
                .putExtra("dir", mTargetDirectory)
                .putExtra("peer", (Parcelable) mPeer)
                .putExtra("type", mType));

        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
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
        mType = it.getIntExtra("type", 0);
        // A missing extra reads as 0, which is OPEN_THIRD_PARTY.
        mOpen = it.getIntExtra("open", 0);

        Log.d(TAG, "get type(" + mType + "), open(" + mOpen + ")");
        setContentView(R.layout.media_explorer);
        FrameLayout container = (FrameLayout) findViewById(R.id.media_explorer_container);

        // initialize list item adapter
        mListItems = new ArrayList<>(50);
        mAdapter = new MediaExplorerAdapter(this, mListItems, mType);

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
        listView.setEmptyView(text);

        container.addView(text);

        TextView title = (TextView)findViewById(R.id.media_explorer_title);
        title.setText((mType == TYPE_VIDEO)?"Clips":"Images");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cleared before rebuilding so rows from the previous resume do not remain.
        mListItems.clear();

        mTargetDirectory = (mType == TYPE_VIDEO) ? Paths.getRecordingDirectory(this, R.string.app_suffix, mPeer.getPeerId()) : Paths.getSnapshotDirectory(this, R.string.app_suffix, mPeer.getPeerId());

        // initialize list items
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
        File targetDirectory = mTargetDirectory;

        // When no directory is returned, the list stays empty and the empty-view text appears.
        if( targetDirectory != null )
        {
            File[] children = mTargetDirectory.listFiles();
            for (File child : children)
            {
                String date = sdf.format(new Date(child.lastModified()));

                // construct sparse array element and set in it
                SparseArray<Object> spa = new SparseArray<Object>(3);
                spa.put(0, child);
                spa.put(1, date);
                spa.put(2, (mType == TYPE_VIDEO));

                // add into list array
                mListItems.add(spa);
            }
        }

        // Redraws the rows from the rebuilt list; the adapter reads mListItems directly.
        mAdapter.notifyDataSetChanged();
    }
}
