/*
 * Shows the stored peers as a list in which taps mark rows for deletion, and after a confirmation
 * dialog deletes each marked peer and cancels its notifications both locally and on the server.
 * onCreate builds the ListView and the empty-text view once. onResume reloads the peers from
 * PeerManager into mListItems as SparseArray rows in the layout the adapter reads, then resets the
 * selection. onItemClick toggles positions in the adapter, and OK runs the delete loop only after
 * the user confirms it. mListItems is shared by reference with the adapter, so refilling it and
 * calling notifyDataSetChanged is enough to redraw the list.
 */
package com.norvevia.jalacam.std;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.AppPreference;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PeerListDeleteActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PeerListDeleteActivity";

    /**
     * Held by reference inside the adapter, so it is cleared and refilled in place rather than
     * replaced; replacing it would leave the adapter showing stale rows.
     */
    private List<SparseArray<Object>> mListItems;
    private PeerListDeleteAdapter mAdapter;
    /**
     * Filled in onResume in the same order as mListItems, so a list position is also an index into
     * this array.
     */
    private Peer[] mPeers;

    /**
     * Also registered as the ListView's empty view; onResume sets its visibility from the peer
     * count.
     */
    private TextView mNoItemsView;

    public void onButtonClickByBack(View sender) {
        Log.d(TAG, "pressed 'Back' button");
        finish();
    }

    public void onButtonClickByCancel(View sender) {
        Log.d(TAG, "pressed 'Cancel' button");
        finish();
    }

    /**
     * With nothing selected this only shows a toast and returns, so the dialog and the delete loop
     * never run on an empty selection.
     */
    public void onButtonClickByOK(View sender) {
        Log.d(TAG, "pressed 'OK' button");

        if ( mAdapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.sentence_no_selected_any_one, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.layout_delete_title)
                .setMessage(R.string.sentence_sure_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected peer goes through three steps: its local notification flag
                        // is cleared, it is deleted through PeerManager, and its server
                        // notification is cancelled by passing 0 on the channel the preference
                        // picks. A failed local flag is only logged, and the deletion still goes
                        // ahead.
                        PeerManager peerMgr = PeerManager.getInstance(PeerListDeleteActivity.this);
                        Set<Integer> sets = mAdapter.getSelectedSet();
                        // Positions index mPeers directly; onResume clears the selection
                        // whenever it rebuilds mPeers.
                        for (int pos : sets) {
                            // Cancel notification
                            String peerId = mPeers[pos].getPeerId();
                            if (!Application.setNotificationPeerId(PeerListDeleteActivity.this, peerId, false)) {
                                Log.e(TAG, "setting notification peerId cancel fail, peerId(" + peerId + ")");
                            }

                            // Delete remote peers
                            peerMgr.delete(mPeers[pos]);

                            // Cancel server notification
                            C2CProcess c2cProcess = C2CProcess.getInstance();

                            // notification type 0 is GCM, anything else goes through IPNS
                            if (AppPreference.getNotificationType(PeerListDeleteActivity.this) == 0) {
                                // The GCM token is chosen by the stored server index; if no token
                                // exists at that index (for example index 1 with only one token),
                                // the server cancel is skipped while the local delete stands.
                                int serverIdx = AppPreference.readServerListIndex(PeerListDeleteActivity.this);
                                String[] tokens = AppPreference.readGcmTokens(PeerListDeleteActivity.this);
                                if (tokens != null && tokens.length > serverIdx) {
                                    int result = c2cProcess.setNotification(AppPreference.readGcmTokens(PeerListDeleteActivity.this)[serverIdx], peerId, 0, getApplicationContext().getPackageName());
                                    Log.d(TAG, "GCM : setting notification, " + peerId + " (" + result + ")");
                                }
                            }
                            else {
                                // The IPNS path identifies this device by its registered uid
                                // instead of a token.
                                int result = c2cProcess.setC2CNotification(c2cProcess.getRegisterUid(), peerId, 0, getApplicationContext().getPackageName());
                                Log.d(TAG, "IPNS : setting notification, " + peerId + " (" + result + ")");
                            }
                        }
                        // Finishes once every selected peer is processed, so the list is not
                        // rebuilt here.
                        PeerListDeleteActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog also drops every selection and redraws, so the
                        // pressed icons and dimming go away.
                        mAdapter.clearSelected();
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap flips the row between selected and not; the redraw below updates its garbage icon
        // and alpha.
        if (mAdapter.isSelected(position))
            mAdapter.setSelected(position, false);
        else
            mAdapter.setSelected(position, true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete);

        mListItems = new ArrayList<>(10);
        mAdapter = new PeerListDeleteAdapter(this, mListItems);
        FrameLayout container = (FrameLayout)findViewById(R.id.delete_container);
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        // SDK above 20 means API 21 (Lollipop) or later, where the getDrawable overload taking a
        // Theme exists; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT > 20)
            listView.setDivider(getResources().getDrawable(R.drawable.list_bar, null));
        else
            listView.setDivider(getResources().getDrawable(R.drawable.list_bar));
        listView.setDividerHeight(2);
        listView.setSelector(R.drawable.list_item_selector);
        // The rows marked for deletion are tracked in the adapter's set, not in the ListView's own
        // checked state.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setFooterDividersEnabled(true);
        listView.setOnItemClickListener(this);
        container.addView(listView);

        TextView noItemsView = new TextView(this);
        noItemsView.setText(R.string.sentence_not_any_profile);
        noItemsView.setTextColor(Color.BLACK);
        // Starts hidden; onResume shows it when there are no peers.
        noItemsView.setVisibility(View.GONE);
        noItemsView.setGravity(Gravity.CENTER);
        listView.setEmptyView(noItemsView);
        container.addView(noItemsView);

        mNoItemsView = noItemsView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so peers added or removed elsewhere appear when the user
        // returns.
        mListItems.clear();

        PeerManager peerMgr = PeerManager.getInstance(this);
        mPeers = peerMgr.getPeers();

        if (mPeers.length == 0) {
            mNoItemsView.setVisibility(View.VISIBLE);
        } else {
            mNoItemsView.setVisibility(View.GONE);
        }

        for (Peer peer : mPeers) {
            // keys: 0 = thumbnail, 1 = description, 2 = remote peerId
            SparseArray<Object> item = new SparseArray<>(3);

            // Thumbnail can be null.
            byte[] bytes = peer.getThumbnail();
            if (bytes != null) {
                // Peers without a thumbnail leave key 0 absent, and the adapter draws its default
                // icon for them.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                item.put(0, new BitmapDrawable(getResources(), bitmap));
            }
            item.put(1, peer.getDescription());
            item.put(2, peer.getPeerId());

            mListItems.add(item);
        }


        // Selection is cleared on resume, so old positions never stay selected against the rebuilt
        // list.
        mAdapter.clearSelected();
        mAdapter.notifyDataSetChanged();
    }
}
