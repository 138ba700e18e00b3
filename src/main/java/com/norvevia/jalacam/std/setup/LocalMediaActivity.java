/*
 * Menu screen that passes the peer it received on to MediaExplorerActivity, opening either the
 * image list or the clip list with the app's own viewers. It slides right when going in and slides
 * left when going back.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;

public class LocalMediaActivity extends Activity
{
    private Peer mPeer;

    public void onImageButtonClick(View view)
    {
        // 由 MediaExplorerActivity 顯示 camera 對應目錄下所有圖像檔
        startActivity(new Intent(this, MediaExplorerActivity.class)
                .putExtra("peer", (Parcelable) mPeer)
                .putExtra("type", MediaExplorerActivity.TYPE_IMAGE)
                .putExtra("open", MediaExplorerActivity.OPEN_CUSTOM));
        // The right slide used when going in pairs with the left slide that the explorer applies
        // when it closes.
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onClipsButtonClick(View view)
    {
        // 由 MediaExplorerActivity 顯示 camera 對應目錄下所有影像檔
        startActivity(new Intent(this, MediaExplorerActivity.class)
                .putExtra("peer", (Parcelable) mPeer)
                .putExtra("type", MediaExplorerActivity.TYPE_VIDEO)
                .putExtra("open", MediaExplorerActivity.OPEN_CUSTOM));
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onBackButtonClick(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // Calls finish directly instead of the superclass method so that the left-slide transition
        // can be applied right after it.
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // When the intent carries no "peer" extra this is null, and it is passed on unchanged to
        // the explorer.
        mPeer = getIntent().getParcelableExtra("peer");
        setContentView(R.layout.local_media);
    }
}
