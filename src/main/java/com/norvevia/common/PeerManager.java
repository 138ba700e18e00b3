/*
 * Keeps an in-memory set of Peer objects mirrored to one serialized file per peer in a "peers"
 * folder under the app's files directory. Construction reads every file back into a TreeSet, which
 * orders and de-duplicates peers by innerId through Peer.compareTo rather than by peerId. insert,
 * delete, update and clear change the set and the matching files together, while the contain
 * methods look peers up by case-insensitive peerId.
 */
package com.norvevia.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeSet;

/**
 * This class is used to manage peer contents.
 */
public class PeerManager {

    private static final String TAG = "PeerManager";

    private static final String PEER_DIR = "peers";
    private static PeerManager mInstance = null;

    private TreeSet<Peer> mPeerSet;

    private Context mContext;

    private PeerManager(Context context) {
        mContext = context;
        mPeerSet = new TreeSet<>();

        // A file that fails to read or cast is logged and skipped, so one bad file does not stop
        // the others from loading.
        for (String id : getPeersDir().list()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(new File(getPeersDir(), id)));
                Peer _peer = (Peer) ois.readObject();
                mPeerSet.add(_peer);
            } catch (Exception ex) {
                Log.w(TAG, "read peers from stroage fail");
                ex.printStackTrace();
            } finally {
                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException ex) {
                    Log.w(TAG, "close intput stream fail");
                }
            }
        }
    }

    /**
     * The first caller's context is kept for the life of the instance, and later context arguments
     * are ignored.
     */
    public static PeerManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new PeerManager(context);
        return mInstance;
    }

    public int getPeerCount() {
        return mPeerSet.size();
    }

    private File getPeersDir() {
        File dir = new File(this.mContext.getFilesDir(), PEER_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void checkPeerNull(Peer peer) {
        if (peer == null)
            throw new NullPointerException("Peer is null");
    }

    /**
     * The current time in milliseconds becomes innerId, so two inserts in the same millisecond get
     * equal ids and the second is refused by the set.
     */
    public synchronized boolean insert(Peer newPeer) {
        return insert(newPeer, System.currentTimeMillis());
    }

    private synchronized boolean insert(Peer newPeer, long extraId) {
        checkPeerNull(newPeer);
        // innerId is assigned before add because the TreeSet compares on it, and it stays changed
        // even if the add is refused.
        newPeer.innerId = extraId;
        if (mPeerSet.add(newPeer)) {
            ObjectOutputStream oos = null;
            try {
                // The file is named by peerId, so two peers with different innerId but the same
                // peerId share one file and the later write replaces it.
                File saveFile = new File(getPeersDir(), String.valueOf(newPeer.getPeerId()));
                Log.d(TAG, "save file = " + saveFile);
                oos = new ObjectOutputStream(new FileOutputStream(saveFile));
                oos.writeObject(newPeer);
                oos.flush();
            } catch (Exception ex) {
                Log.w(TAG, "write peer to stroage fail, peerId = " + newPeer.getPeerId());
                // The set entry is removed again on a failed write, so memory never holds a peer
                // whose file could not be saved.
                mPeerSet.remove(newPeer);
                return false;
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                } catch (IOException ex) {
                    Log.w(TAG, "close output stream fail");
                }
            }
            return true;
        }
        else {
            Log.w(TAG, "could not insert Peer, maybe duplicate");
            return false;
        }
    }

    public synchronized void delete(Peer peer) {
        checkPeerNull(peer);

        // remove matches by innerId through compareTo, but the file is then found by this object's
        // peerId.
        if (mPeerSet.remove(peer)) {
            File saveFile = new File(getPeersDir(), peer.getPeerId());
            if (saveFile.delete()) {
                Log.d(TAG, "the peer (" + peer.getPeerId() + ") was deleted");
            } else {
                Log.w(TAG, "the peer (" + peer.getPeerId() + ") delete fail");
            }
        } else {
            Log.w(TAG, "delete peer fail");
        }
    }

    public synchronized boolean update(Peer peer) {
        checkPeerNull(peer);

        for (Peer forPeer : mPeerSet) {
            // Matching is by innerId; the old entry and its file are dropped and the new peer is
            // saved under the same innerId, so its place in the ordering is kept.
            if (forPeer.innerId == peer.innerId) {
                delete(forPeer);
                return insert(peer, forPeer.innerId);
            }
        }
        Log.w(TAG, "not found peer to update (" + peer.getPeerId() + ")");
        return false;
    }

    public synchronized void clear() {
        for (String fn : getPeersDir().list()) {
            new File(getPeersDir(), fn).delete();
        }
        mPeerSet.clear();
        Log.v(TAG, "all peer are deleted");
    }

    /**
     * The array is ordered by ascending innerId, which for peers added by insert means insertion
     * order.
     */
    public Peer[] getPeers() {
        return mPeerSet.toArray(new Peer[mPeerSet.size()]);
    }

    public synchronized boolean contain(String peerId) {
        if (peerId == null) {
            return false;
        }
        Peer[] peers = getPeers();
        for (Peer peer: peers) {
            if (peer.getPeerId().equalsIgnoreCase(peerId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean contain(Peer peer) {
        if (peer == null) {
            return false;
        }
        for (Peer _peer : getPeers()) {
            if (_peer.equals(peer)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean contain(Peer peer, Peer ignore) {
        if (peer == null) {
            return false;
        }
        for (Peer _peer : getPeers()) {
            // Peers equal to ignore by peerId are skipped, so if peer and ignore share a peerId
            // the result is false.
            if (!_peer.equals(ignore) && _peer.equals(peer)) {
                return true;
            }
        }
        return false;
    }
}
