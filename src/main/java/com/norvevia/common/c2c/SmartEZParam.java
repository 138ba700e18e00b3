/*
 * Holds the settings for a SmartEZ configuration: a broadcast IPv4 address resolved when the
 * object is built, a sender UID, a peer SSID, a Wi-Fi SSID and key, and a time zone offset. It
 * also holds three response values (peer ID, account, password) that only same-package code can
 * set. Every string setter turns null into "", so objects built through the public constructor and
 * setters never hold null strings. The object passes between Android components as a Parcelable,
 * so writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
package com.norvevia.common.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.Inet4Address;
import java.net.UnknownHostException;

/**
 * SmartEZ 配置功用的参数物件
 */
public class SmartEZParam implements Parcelable {

    /**
     * Android's Parcel machinery uses this factory to rebuild instances; createFromParcel hands
     * the parcel to the private constructor.
     */
    public static final Parcelable.Creator<SmartEZParam> CREATOR = new Parcelable.Creator<SmartEZParam>() {

        @Override
        public SmartEZParam[] newArray(int size) {
            return new SmartEZParam[size];
        }

        @Override
        public SmartEZParam createFromParcel(Parcel source) {
            return new SmartEZParam(source);
        }
    };

    private static final String TAG = "SmartEZParam";
    private static final boolean DEBUG = true;

    /**
     * These are inclusive bounds for setTimeZone. They are public and non-final, so reassigning
     * them changes validation for every instance.
     */
    public static int TIMEZONE_MAX = 20, TIMEZONE_MIN = -20;
    public static int TIMEZONE_TAIPEI = 8;
    private String mBroadcastAddrStr;
    private Inet4Address mBroadcastAddr;
    private String mSenderUid;
    private String mPeerSsid;
    private String mWiFiSsid;
    private String mWiFiKey;
    private int mTimeZone;
    private String mRspPeerId;
    private String mRspPeerAcc;
    private String mRspPeerPwd;

    /**
     * The address is resolved here, not at send time. An UnknownHostException is rethrown
     * unchecked, so an unresolvable address fails at construction.
     */
    public SmartEZParam(String broadcastAddress) {
        try
        {
            mBroadcastAddrStr = broadcastAddress;
            mBroadcastAddr = (Inet4Address) Inet4Address.getByName(broadcastAddress);
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
            throw new RuntimeException("unknown host (" + broadcastAddress + ")");
        }

        mSenderUid = "";
        mPeerSsid = "";
        mWiFiSsid = "";
        mWiFiKey = "";
        // All string fields start as "" and the time zone starts at TIMEZONE_TAIPEI.
        mTimeZone = TIMEZONE_TAIPEI;

        mRspPeerId = "";
        mRspPeerAcc = "";
        mRspPeerPwd = "";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The string form is rebuilt
     * with getHostAddress, so after a round trip it is the numeric literal even if the constructor
     * was given a host name.
     */
    private SmartEZParam(Parcel source) {
        mBroadcastAddr = (Inet4Address) source.readSerializable();
        mBroadcastAddrStr = mBroadcastAddr.getHostAddress();
        mSenderUid = source.readString();
        mPeerSsid = source.readString();
        mWiFiSsid = source.readString();
        mWiFiKey = source.readString();
        mTimeZone = source.readInt();

        mRspPeerId = source.readString();
        mRspPeerAcc = source.readString();
        mRspPeerPwd = source.readString();
    }

    /**
     * Package-private access to the resolved address for same-package code that needs the raw
     * Inet4Address.
     */
    Inet4Address getAddress() {
        return mBroadcastAddr;
    }

    public String getBroadcastAddress() {
        return mBroadcastAddrStr;
    }

    public String getSenderUid() {
        return mSenderUid;
    }

    /**
     * Null becomes "" so toString and writeToParcel always see a non-null value; the other string
     * setters follow the same rule.
     */
    public void setSenderUid(String senderUid) {
        if (senderUid == null)
        {
            mSenderUid = "";
        } else
        {
            mSenderUid = senderUid;
        }
    }

    public String getPeerSsid() {
        return mPeerSsid;
    }

    public void setPeerSsid(String peerSsid) {
        if (peerSsid == null)
        {
            mPeerSsid = "";
        } else
        {
            mPeerSsid = peerSsid;
        }
    }

    public String getWiFiSsid() {
        return mWiFiSsid;
    }

    public void setWiFiSsid(String wifiSsid) {
        if (wifiSsid == null)
        {
            mWiFiSsid = "";
        } else
        {
            mWiFiSsid = wifiSsid;
        }
    }

    public String getWiFiKey() {
        return mWiFiKey;
    }

    public void setWiFiKey(String wifiKey) {
        if (wifiKey == null)
        {
            mWiFiKey = "";
        } else
        {
            mWiFiKey = wifiKey;
        }
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    /**
     * Values out of range are reset to the default rather than clamped to the nearest bound. For
     * example, 25 becomes 8 with a warning, -20 is kept, and -21 becomes 8.
     */
    public void setTimeZone(int timeZone) {
        if (timeZone > TIMEZONE_MAX)
        {
            mTimeZone = TIMEZONE_TAIPEI;
            if (DEBUG)
                Log.w(TAG, "over maximum time zone, setting to default " + TIMEZONE_TAIPEI);
        } else if (timeZone < TIMEZONE_MIN)
        {
            mTimeZone = TIMEZONE_TAIPEI;
            if (DEBUG)
                Log.w(TAG, "less minimum time zone, setting to default " + TIMEZONE_TAIPEI);
        } else
        {
            mTimeZone = timeZone;
        }
    }

    /**
     * The response setters are package-private, so only code in this package fills in the peer's
     * reply values.
     */
    void setRspPeerId(String rspPeerId) {
        if (rspPeerId == null)
        {
            mRspPeerId = "";
        } else
        {
            mRspPeerId = rspPeerId;
        }
    }

    public String getRspPeerId() {
        return mRspPeerId;
    }

    void setRspPeerAcc(String rspPeerAcc) {
        if (rspPeerAcc == null)
        {
            mRspPeerAcc = "";
        } else
        {
            mRspPeerAcc = rspPeerAcc;
        }
    }

    public String getRspPeerAcc() {
        return mRspPeerAcc;
    }

    void setRspPeerPwd(String rspPeerPwd) {
        if (rspPeerPwd == null)
        {
            mRspPeerPwd = "";
        } else
        {
            mRspPeerPwd = rspPeerPwd;
        }
    }

    public String getRspPeerPwd() {
        return mRspPeerPwd;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The address is written as a Serializable, and the field order here must stay in step
        // with the Parcel constructor.
        dest.writeSerializable(mBroadcastAddr);
        dest.writeString(mSenderUid);
        dest.writeString(mPeerSsid);
        dest.writeString(mWiFiSsid);
        dest.writeString(mWiFiKey);
        dest.writeInt(mTimeZone);

        dest.writeString(mRspPeerId);
        dest.writeString(mRspPeerAcc);
        dest.writeString(mRspPeerPwd);
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one line per field, printing every value as stored.
        String str = "";
        str += "[SmartEZParam] toString() ..." + "\n";
        str += ">> broadcast ip (" + mBroadcastAddrStr + ")" + "\n";
        str += ">> sender uid (" + mSenderUid + ")" + "\n";
        str += ">> peer ssid (" + mPeerSsid + ")" + "\n";
        str += ">> wifi ssid (" + mWiFiSsid + ")" + "\n";
        str += ">> wifi key (" + mWiFiKey + ")" + "\n";
        str += ">> timezone (" + mTimeZone + ")" + "\n";
        str += ">> rsp peer id (" + mRspPeerId + ")" + "\n";
        str += ">> rsp peer acc (" + mRspPeerAcc + ")" + "\n";
        str += ">> rsp peer pwd (" + mRspPeerPwd + ")" + "\n";
        return str;
    }
}
