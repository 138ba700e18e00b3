package com.norvevia.common;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class is a data structure of Peer.
 * <p>
 * It implements {@link Parcelable}, {@link Serializable}, and then it can
 * be parsed by intent. Above all, the target apk have to in the same classloader,
 * or you should implements the tricky way to pass the class between different apk own
 * different classloader.
 * <p>
 * Generally to speaking, the peer could be unique identifier by peer ID otherwise
 * the application maybe need another way to identifier different peer instance,
 * this time, to <B>override {@link Peer#hashCode()},{@link Peer#equals(Object)}</B>
 * method could be an easy way to fixed it.
 * <p>
 */
public class Peer implements Parcelable, Serializable, Cloneable, Comparable<Peer> {

    private static final long serialVersionUID = -215319727161412630L;

    /**
     * innerId for use internal operation, such as ordering in a sorted set.
     */
    long innerId = Integer.MIN_VALUE;

    private String peerId;

    private String account;

    private String password;

    private String description;

    private String targetSsid;

    private byte[] thumbnail;

    /**
     * to save extra data.
     */
    private SparseArray<Object> values = new SparseArray<>();

    public static final Creator<Peer> CREATOR = new Creator<Peer>() {
        public Peer createFromParcel(Parcel in) {
            return new Peer(in);
        }

        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };

    /**
     * empty constructor.
     */
    public Peer() {
        this.peerId = "";
        this.account = "";
        this.password = "";
        this.description = "";
        this.targetSsid = "";
    }

    /**
     * parcel constructor.
     * parse Parcel back to {@link Peer}.
     */
    private Peer(Parcel in) {
        this.innerId = in.readLong();
        this.peerId = in.readString();
        this.account = in.readString();
        this.password = in.readString();
        this.description = in.readString();
        this.targetSsid = in.readString();
        int thumb_len = in.readInt();
        if (thumb_len != 0) {
            this.thumbnail = new byte[thumb_len];
            in.readByteArray(this.thumbnail);
        }
        // The key order here must match writeToParcel exactly; a zero length means no thumbnail,
        // so an empty array comes back as null.
        this.values = in.readSparseArray(Peer.class.getClassLoader());
    }

    /**
     * generic constructor.
     */
    public Peer(String id, String account, String password,
                String description, String targetSsid) {
        this.setPeerId(id);
        this.setAccount(account);
        this.setPassword(password);
        this.setDescription(description);
        this.setTargetSsid(targetSsid);
    }

    /**
     * for internal unique identifier
     *
     * @return unique id
     */
    public long getUniqueId() {
        return this.innerId;
    }

    /**
     * Turns a null id into an empty one, because the parcel and deserialization paths can bypass
     * the setter.
     */
    public String getPeerId() {
        if (this.peerId == null) {
            this.peerId = "";
        }
        return this.peerId;
    }

    public Peer setPeerId(String id) {
        if (id == null) {
            id = "";
        }
        // Ids are stored trimmed, so " A " and "A" name the same peer and the same save file.
        this.peerId = id.trim();
        return this;
    }

    public String getAccount() {
        return this.account;
    }

    public Peer setAccount(String acc) {
        if (acc == null) {
            acc = "";
        }
        this.account = acc.trim();
        return this;
    }

    public String getPassword() {
        return this.password;
    }

    public Peer setPassword(String psw) {
        if (psw == null) {
            psw = "";
        }
        this.password = psw.trim();
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public Peer setDescription(String desc) {
        if (desc == null) {
            desc = "";
        }
        this.description = desc.trim();
        return this;
    }

    public String getTargetSsid() {
        return this.targetSsid;
    }

    public Peer setTargetSsid(String ssid) {
        if (ssid == null) {
            ssid = "";
        }
        this.targetSsid = ssid.trim();
        return this;
    }

    @Nullable
    public byte[] getThumbnail() {
        return this.thumbnail;
    }

    public Peer setThumbnail(byte[] t) {
        this.thumbnail = t;
        return this;
    }

    /**
     * get the value that set inside.
     *
     * @param key The key of the data will be get.
     * @return NULL if the key not exist. otherwise is stored value.
     */
    @Nullable
    public Integer getIntValue(int key) {
        // Returns null both for a missing key and for a value of another type.
        if (this.values.indexOfKey(key) < 0)
            return null;
        Object obj = this.values.get(key, null);
        if (obj instanceof Integer)
            return (Integer) obj;
        else
            return null;
    }

    @Nullable
    public Boolean getBooleanValue(int key) {
        if (this.values.indexOfKey(key) < 0)
            return null;
        Object obj = this.values.get(key, null);
        if (obj instanceof Boolean)
            return (Boolean) obj;
        else
            return null;
    }

    @Nullable
    public String getStringValue(int key) {
        if (this.values.indexOfKey(key) < 0)
            return null;
        Object obj = this.values.get(key, null);
        if (obj instanceof String)
            return (String) obj;
        else
            return null;
    }

    /**
     * use to store extra value.
     *
     * @param key   Any int key between {@link Integer#MIN_VALUE} and {@link Integer#MAX_VALUE}
     * @param value The value you want to save.
     * @see Peer#getIntValue(int)
     * @see Peer#getBooleanValue(int)
     * @see Peer#getStringValue(int)
     */
    public Peer setValue(int key, Integer value) {
        this.values.put(key, value);
        return this;
    }

    public Peer setValue(int key, Boolean value) {
        this.values.put(key, value);
        return this;
    }

    public Peer setValue(int key, String value) {
        this.values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        String outs = "\n>> Class 'Peer' toString()";
        outs += "\n>> innerId = " + this.innerId;
        outs += "\n>> peerId = " + this.peerId
                + ", account = " + this.account
                + ", password = " + this.password;
        outs += "\n>> description = " + this.description
                + ", targetSsid = " + this.targetSsid;
        outs += ", thumbnail len = " + (this.thumbnail == null ? 0 : this.thumbnail.length);
        for (int idx_s = 0; idx_s < this.values.size(); idx_s++) {
            int key = this.values.keyAt(idx_s);
            Object obj = this.values.get(key);
            outs += "\n>> key = " + key + ", value = " + obj;
        }
        return outs;
    }

    // region override Object

    @Override
    public int hashCode() {
        // Sums the bytes of the lower-cased peer id, so ids equal ignoring case get the same hash,
        // as equals requires; e.g. "Ab" and "aB" both give 97 + 98 = 195.
        if (this.peerId != null && !this.peerId.isEmpty()) {
            int hc = 0;
            for (byte b : this.peerId.toLowerCase(Locale.getDefault()).getBytes()) {
                hc += b;
            }
            return hc;
        }
        // Peers with no id all share this hash and, by equals, count as equal to each other.
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        else if (o instanceof Peer) {
            // Equality depends only on the peer id, ignoring case, while compareTo uses innerId,
            // so a TreeSet treats two peers with the same id but different innerId as distinct.
            return ((Peer) o).getPeerId().equalsIgnoreCase(this.peerId);
        }
        return false;
    }

    /**
     * copy of this peer; the thumbnail array is copied, extra values are shared.
     *
     * @return Return the cloned instance of this instance.
     */
    @Override
    public Peer clone() {
        Peer object = new Peer();
        object.innerId = this.innerId;
        object.peerId = this.peerId;
        object.account = this.account;
        object.password = this.password;
        object.description = this.description;
        object.targetSsid = this.targetSsid;
        if (this.thumbnail != null)
            object.thumbnail = Arrays.copyOf(this.thumbnail, this.thumbnail.length);
        // Copies the extras into a fresh SparseArray so later puts on either copy do not affect
        // the other; the values themselves stay shared.
        for (int idx_s = 0; idx_s < this.values.size(); idx_s++) {
            int key = this.values.keyAt(idx_s);
            Object obj = this.values.get(key);
            object.values.put(key, obj);
        }
        return object;
    }
    // endregion

    // region implement

    // region Comparable
    @Override
    public int compareTo(@NonNull Peer another) {
        // Ordering is by innerId alone, so peers with the same innerId count as duplicates in a
        // sorted set.
        if (this.innerId > another.innerId)
            return 1;
        else if (this.innerId < another.innerId)
            return -1;
        else
            return 0;
    }
    // endregion

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.innerId);
        dest.writeString(this.peerId);
        dest.writeString(this.account);
        dest.writeString(this.password);
        dest.writeString(this.description);
        dest.writeString(this.targetSsid);
        if (this.thumbnail == null)
            dest.writeInt(0);
        else {
            dest.writeInt(this.thumbnail.length);
            dest.writeByteArray(this.thumbnail);
        }
        dest.writeSparseArray(this.values);
    }

    // endregion

    // region Serializable

    /**
     * special deserialize.
     *
     * @param in The {@link ObjectInputStream}
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        this.innerId = in.readLong();
        this.peerId = in.readUTF();
        this.account = in.readUTF();
        this.password = in.readUTF();
        this.description = in.readUTF();
        this.targetSsid = in.readUTF();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int rb;
        // The thumbnail has no length prefix, so every raw byte up to the end of block data is
        // taken as thumbnail; the extras map follows as an object.
        while ((rb = in.read()) != -1) {
            baos.write(rb);
        }
        this.thumbnail = baos.toByteArray();
        // A single byte marks "no thumbnail" because writeObject emits one zero byte for null, so
        // a real one-byte thumbnail also comes back as null.
        if (this.thumbnail.length == 1) {
            // it means no thumbnail, it is special mark.
            this.thumbnail = null;
        }
        // Extras are rebuilt from a HashMap because writeObject stores them that way; key order is
        // restored by the SparseArray itself.
        this.values = new SparseArray<Object>();
        @SuppressWarnings("unchecked")
        HashMap<Integer, Object> hm_temp = (HashMap<Integer, Object>) in.readObject();
        for (Integer key : hm_temp.keySet()) {
            Object obj = hm_temp.get(key);
            this.values.put(key, obj);
        }
    }

    /**
     * special serialize.
     *
     * @param out
     * @throws IOException
     */
    @SuppressLint("UseSparseArrays")
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(this.innerId);
        // writeUTF throws on null, so every string field must be non-null here; the setters and
        // the empty constructor keep them at least empty.
        out.writeUTF(this.peerId);
        out.writeUTF(this.account);
        out.writeUTF(this.password);
        out.writeUTF(this.description);
        out.writeUTF(this.targetSsid);
        // One zero byte stands in for a null thumbnail; readObject turns any one-byte result back
        // into null.
        if (this.thumbnail == null) {
            byte[] temp = new byte[1];
            out.write(temp, 0, temp.length);
        } else
            out.write(this.thumbnail, 0, this.thumbnail.length);

        // The extras are copied into a HashMap for serialization; every stored value must itself
        // be serializable or writeObject fails.
        HashMap<Integer, Object> hm_temp = new HashMap<>(this.values.size());
        for (int idx_s = 0; idx_s < this.values.size(); idx_s++) {
            int key = this.values.keyAt(idx_s);
            Object obj = this.values.get(key);
            hm_temp.put(key, obj);
        }
        out.writeObject(hm_temp);
    }
    // endregion
    // endregion
}
