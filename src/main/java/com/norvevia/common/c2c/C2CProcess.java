/*
 * Wraps the shared C2CHandle in one process-wide facade that stores registration credentials,
 * initializes and releases the handle, and forwards connection, command, notification and media
 * calls to it. During initialize the facade registers itself as the handle's protocol,
 * stream-command and media callback. doFirmwareUpgrade and doGetDeviceInfo send a text command to
 * a peer, then block on a per-request reply slot for up to 30 seconds until receiveProtocolMessage
 * fills the slot with event 21 or 22 and wakes them. The reply text is split into a tag and fields
 * and parsed into a result object. Protocol messages that no pending request consumes fan out to
 * two listener sets split by event code, stream commands go to a third set, and media frames go to
 * one optional callback. initialize must succeed before release, and release must run before
 * initialize can be called again.
 */
package com.norvevia.common.c2c;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CInitInfo;
import com.norvevia.common.Peer;

import java.util.concurrent.CopyOnWriteArraySet;

public class C2CProcess implements C2CHandle.ProtocolMessageCallback, C2CHandle.StreamCommandCallback, C2CHandle.StreamStateCallback, C2CHandle.MediaStreamCallback {
    /**
     * The helpers d, w and e log only when both DEBUG and DEBUG_SHOWN are true. DEBUG_SHOWN starts
     * false and is static, so those helpers stay silent until setLogMessageShown(true) is called,
     * and the setting applies to every caller.
     */
    private final static boolean DEBUG = true;
    private static boolean DEBUG_SHOWN;
    private final static String TAG = "C2CProcess";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static C2CProcess mC2CProcess = null;
    /**
     * Fetched once, when the single C2CProcess is constructed; every forwarding method below calls
     * through this reference.
     */
    private C2CHandle mC2CHandle = C2CHandle.getInstance();
    /**
     * The three credential fields are read by register through their getters, which turn null into
     * "".
     */
    private String mRegisterServer;
    private String mRegisterUid;
    private String mRegisterPassword;
    /**
     * True only between a successful initialize and the next release; both methods check it and
     * throw IllegalStateException when it is in the wrong state.
     */
    private boolean mSdkInit;

    /**
     * Each element is a two-slot array: slot 0 holds the listener and slot 1 holds its int[] event
     * filter, or null to receive every event. Arrays compare by identity, so adding the same
     * listener twice creates two entries. The copy-on-write set lets receiveProtocolMessage
     * iterate while other threads add or remove listeners.
     */
    private CopyOnWriteArraySet<Object[]> mProtocolMessageCallbackSet = new CopyOnWriteArraySet<>();
    /**
     * These listeners receive only events 20, 21, 22, 39, 40 and 41, which are exactly the codes
     * that filtered entries in mProtocolMessageCallbackSet never get.
     */
    private CopyOnWriteArraySet<C2CHandle.ProtocolMessageCallback> mProtocolCommandCallbackSet = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<C2CHandle.StreamCommandCallback> mStreamCommandCallbackSet = new CopyOnWriteArraySet<>();
    /**
     * Reply slot for doGetDeviceInfo. It is non-null only while that request is outstanding. It is
     * volatile so the callback thread sees it being set before the send and cleared in the finally
     * block.
     */
    private volatile RespCmdParam mDevInfoParam;
    /**
     * Reply slot for doFirmwareUpgrade. receiveProtocolMessage checks it before mDevInfoParam, so
     * when both requests are pending, an event 21 or 22 goes to the firmware request.
     */
    private volatile RespCmdParam mFWUpgradeParam;
    private CBInfoParam.OTA mCBInfoOtaParam;
    /**
     * The single media listener; receiveVideoStream and receiveAudioStream forward frames to it
     * only when it is non-null.
     */
    private C2CHandle.MediaStreamCallback mMediaStreamCallback;

    private C2CProcess() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public final static C2CProcess getInstance() {
        if (mC2CProcess == null) {
            mC2CProcess = new C2CProcess();
        }
        return mC2CProcess;
    }

    /**
     * Replaces a null field with "" when it is read, so register never passes null to the handle.
     */
    public String getRegisterServer() {
        if (mRegisterServer == null) {
            mRegisterServer = "";
        }
        return mRegisterServer;
    }

    /**
     * Stores null as "" and returns this, so setters can be chained.
     */
    public C2CProcess setRegisterServer(String server) {
        mRegisterServer = (server != null)? server: "";
        return this;
    }

    public String getRegisterUid() {
        if (mRegisterUid == null) {
            mRegisterUid = "";
        }
        return mRegisterUid;
    }

    public C2CProcess setRegisterUid(String uid) {
        mRegisterUid = (uid != null)? uid: "";
        return this;
    }

    public String getRegisterPassword() {
        if (mRegisterPassword == null) {
            mRegisterPassword = "";
        }
        return mRegisterPassword;
    }

    public C2CProcess setRegisterPassword(String password) {
        mRegisterPassword = (password != null)? password: "";
        return this;
    }

    /**
     * Sets all three credentials at once with the same null-to-"" rule; register reads them later.
     */
    public C2CProcess setRegisterData(String server, String uid, String password) {
        mRegisterServer = (server != null)? server: "";
        mRegisterUid = (uid != null)? uid: "";
        mRegisterPassword = (password != null)? password: "";
        return this;
    }

    /**
     * Passes the audio frame straight to the handle and returns the handle's result unchanged.
     */
    public int audioPutInData(int audioChannel, byte[] audioData, int size, int bufSize, int seq, int audioFormat, int clock) {
        return mC2CHandle.audioPutInData(audioChannel, audioData, size, bufSize, seq, audioFormat, clock);
    }

    @Deprecated
    public int initialize() {
        // Delegates to initialize(String) with a fixed server name.
        return initialize("register.example");
    }

    /**
     * A negative result from the handle is logged and leaves mSdkInit false, so initialize can be
     * tried again. On success, version 2 is enabled, this object is attached as the protocol,
     * stream-command and media callback, and the SDK version is logged. The method is synchronized
     * with release so the flag and the callback registration change together.
     */
    public synchronized int initialize(String server) {
        if (mSdkInit) {
            throw new IllegalStateException("not released");
        }

        C2CInitInfo info = new C2CInitInfo(9, null);
        int ret = mC2CHandle.initialize(info);
        if (ret < 0) {
            Log.e(TAG, "initialize fail (" + ret + ")");
        } else {
            Log.d(TAG, "initialize success");
            mC2CHandle.enableVersion2();
            mC2CHandle.setProtocolMessageCallback(this);
            mC2CHandle.setStreamCommandCallback(this);
            mC2CHandle.setMediaStreamCallback(this);
            String sdkVer = mC2CHandle.getSDKVersion();
            Log.i(TAG, "SDK Version: " + sdkVer);

            // Set only after every callback is attached, so a failed attempt never blocks a later
            // initialize.
            mSdkInit = true;
        }
        return ret;
    }

    /**
     * Detaches all three callbacks before deInitialize, then clears the flag so initialize is
     * allowed again. Calling release twice in a row throws on the second call.
     */
    public synchronized void release() {
        if (!mSdkInit) {
            throw new IllegalStateException("not initialized");
        }
        mC2CHandle.setProtocolMessageCallback(null);
        mC2CHandle.setStreamCommandCallback(null);
        mC2CHandle.setMediaStreamCallback(null);
        mC2CHandle.deInitialize();
        mSdkInit = false;
        Log.d(TAG, "released");
    }

    /**
     * Sends "UPGRADE_FW=vendor;device;version;checksum;cdn;netname;token;timestamp;" to the peer
     * and waits for its reply. For example, vendorId 3, deviceId 7, version "1.2", checksum "ab",
     * cdn "c", netname "n", a null otakey and timestamp 100 produce
     * "UPGRADE_FW=3;7;1.2;ab;c;n;0;100;". A negative send result raises C2CConnectException. A
     * timeout, an interrupt or an event-21 reply raises C2CCommandException, and a malformed ack
     * raises C2CParserException.
     */
    public UpgradeFW doFirmwareUpgrade(Peer peer, int vendorId, int deviceId, String version, String checksum, String cdn, String netname, String otakey, long timestamp) throws C2CConnectException, C2CCommandException, C2CParserException {
        if (peer == null) {
            throw new NullPointerException("peer is null");
        }
        // The slot exists before the command is sent, so a reply that arrives while
        // sendCommandByProtocol is still running is stored here rather than handed to the
        // listeners.
        mFWUpgradeParam = new RespCmdParam();
        mFWUpgradeParam.submit = false;

        String peerId = peer.getPeerId();
        String acc = peer.getAccount();
        String pwd = peer.getPassword();

        // A null or empty otakey is sent as "0". Other null strings are appended by string
        // concatenation as "null".
        String token = (otakey == null || otakey.isEmpty()? "0": otakey);
        StringBuilder send = new StringBuilder();
        send.append("UPGRADE_FW=");
        send.append(vendorId + ";");
        send.append(deviceId + ";");
        send.append(version + ";");
        send.append(checksum + ";");
        send.append(cdn + ";");
        send.append(netname + ";");
        send.append(token + ";");
        send.append(timestamp + ";");

        d("FWUpgrade >> prepare send command");
        d("FWUpgrade >> peerId(" + peerId + ") acc(" + acc + ") pwd(***) msg(" + send + ")");
        // The peer's id, account and password come from the Peer object; a negative result is kept
        // as the fail code of the thrown exception.
        int ret = mC2CHandle.sendCommandByProtocol(peerId, acc, pwd, send.toString());
        if (ret < 0) {
            String msg = "FWUpgrade >> send protocol command fail (" + ret + ")";
            w(msg);
            throw new C2CConnectException(msg, ret);
        } else {
            d("FWUpgrade >> send protocol command (" + ret + ")");
        }

        UpgradeFW result = null;
        // Locking the slot pairs with the callback's synchronized block. wait releases the lock so
        // the callback can fill in the slot.
        synchronized (mFWUpgradeParam) {
            try {
                boolean bWaitSubmit = false;
                // If the reply already arrived (submit is true), waiting is skipped. wait returns
                // after notifyAll or after 30 000 ms, and the second submit check turns a return
                // with no reply into a timeout error with event 21 and sub-event 14.
                if (!mFWUpgradeParam.submit) {
                    mFWUpgradeParam.wait(1000 * 30);
                    if (!mFWUpgradeParam.submit) {
                        w("FWUpgrade >> send command time out");
                        throw new C2CCommandException("FWUpgrade >> send command time out", 21, 14);
                    }
                }

                // The slot only ever holds event 21 or 22, because receiveProtocolMessage fills it
                // for those two codes alone. Event 22 selects parsing and event 21 selects the
                // error path.
                int evt = mFWUpgradeParam.event;
                if (evt == 22) {
                    bWaitSubmit = true;
                }

                int id = mFWUpgradeParam.lineId;
                if (bWaitSubmit) {
                    String rcv = mFWUpgradeParam.msg;
                    String pid = mFWUpgradeParam.peerId;
                    // C2CParserException from the parser passes straight to the caller. BaseInfo
                    // then records the line id and the peer id reported with the reply.
                    result = parseUpgradeFWAck(rcv);
                    result.base = new BaseInfo(id, pid);
                    d("FWUpgrade >> receive command (" + rcv + ") from peerId(" + pid + ")");
                }

                // The exception carries the reply's own event and sub-event codes, so callers can
                // tell a peer error from the local timeout code 14.
                if (21 == evt) {
                    int subEvt = mFWUpgradeParam.subEvent;
                    String msg = "FWUpgrade >> receive command error, lineId(" + id + ") event(" + evt + ") sub(" + subEvt + ")";
                    d(msg);
                    throw new C2CCommandException(msg, evt, subEvt);
                }
            } catch (InterruptedException e) {
                w("FWUpgrade >> send command time out");
                throw new C2CCommandException("FWUpgrade >> send command time out", 21, 14);
            } finally {
                // The slot is cleared on every exit, so later 21 or 22 events reach the listeners
                // again, or reach the device-info slot if that request is pending.
                mFWUpgradeParam = null;
            }
        }
        return result;
    }

    /**
     * Sends "DEV_INFO=sequence;channel;" and waits for the reply; for example, sequence 5 and
     * channel 0 give "DEV_INFO=5;0;". The exceptions and the 30-second wait follow the same rules
     * as doFirmwareUpgrade.
     */
    public DeviceInfo doGetDeviceInfo(Peer peer, int sequence, int channel) throws C2CConnectException, C2CCommandException, C2CParserException {
        if (peer == null) {
            throw new NullPointerException("peer is null");
        }
        // Installed before the send so that an early reply is caught in this slot.
        mDevInfoParam = new RespCmdParam();
        mDevInfoParam.submit = false;

        String peerId = peer.getPeerId();
        String acc = peer.getAccount();
        String pwd = peer.getPassword();

        StringBuilder send = new StringBuilder();
        send.append("DEV_INFO=");
        send.append(sequence + ";");
        send.append(channel + ";");

        d("DeviceInfo >> prepare send command");
        d("DeviceInfo >> peerId(" + peerId + ") acc(" + acc + ") pwd(***) msg(" + send + ")");
        int ret = mC2CHandle.sendCommandByProtocol(peerId, acc, pwd, send.toString());
        if (ret < 0) {
            String msg = "DeviceInfo >> send protocol command fail (" + ret + ")";
            w(msg);
            throw new C2CConnectException(msg, ret);
        } else {
            d("DeviceInfo >> send protocol command (" + ret + ")");
        }

        DeviceInfo result = null;
        synchronized (mDevInfoParam) {
            try {
                // Skips waiting if the callback has already submitted a reply; otherwise it waits
                // up to 30 seconds and treats a still-empty slot as a timeout.
                if (!mDevInfoParam.submit) {
                    mDevInfoParam.wait(1000 * 30);
                    if (!mDevInfoParam.submit) {
                        w("DeviceInfo >> send command time out");
                        throw new C2CCommandException("DeviceInfo >> send command time out", 21, 14);
                    }
                }

                int id = mDevInfoParam.lineId;
                int evt = mDevInfoParam.event;
                // Event 22 is parsed into a DeviceInfo, and event 21 becomes a C2CCommandException
                // with the reply's event and sub-event codes.
                if (22 == evt) {
                    String rcv = mDevInfoParam.msg;
                    String pid = mDevInfoParam.peerId;
                    result = parseDeviceInfoAck(rcv);
                    result.base = new BaseInfo(id, pid);
                    d("DeviceInfo >> receive command (" + rcv + ") from peerId(" + pid + ")");
                } else if (21 == evt) {
                    int subEvt = mDevInfoParam.subEvent;
                    String msg = "DeviceInfo >> receive command error, lineId(" + id + ") event(" + evt + ") sub(" + subEvt + ")";
                    d(msg);
                    throw new C2CCommandException(msg, evt, subEvt);
                }
            } catch (InterruptedException e) {
                w("DeviceInfo >> send command time out");
                throw new C2CCommandException("DeviceInfo >> send command time out", 21, 14);
            } finally {
                // Cleared on every exit so that later replies are routed to the listeners.
                mDevInfoParam = null;
            }
        }
        return result;
    }

    /**
     * Requires the tag UPGRADE_FW_ACK and parses fields 1 to 5 as decimal sequence, channel,
     * result, code and expires. For example, "UPGRADE_FW_ACK=1;0;0;200;3600" gives sequence 1,
     * channel 0, result 0, code 200 and expires 3600.
     */
    private static UpgradeFW parseUpgradeFWAck(String data) throws C2CParserException {
        UpgradeFW result = new UpgradeFW();
        SparseArray<String> item = parseProtocolCommand(data);

        // The tag is never null, because parseProtocolCommand always puts an entry, possibly "",
        // at index 0.
        String tag = item.get(0);
        if (!tag.equals("UPGRADE_FW_ACK")) {
            String msg = "Parser >> command tag is not unrocognized, ack(" + data +  ")";
            e(msg);
            throw new C2CParserException(msg);
        } else {
            int size = item.size();
            // The size counts the tag plus the fields, so at least four entries are needed. A
            // missing field 4 or 5 reaches Integer.parseInt as null, which throws
            // NumberFormatException and is reported as a parser error below.
            if (size <= 3) {
                String msg = "Parser >> command item size is not match. need size(" + 3 + "), ack(" + data +  " [" + size + "])";
                e(msg);
                throw new C2CParserException(msg);
            }
            try {
                result.sequence = Integer.parseInt(item.get(1));
                result.channel = Integer.parseInt(item.get(2));
                result.result = Integer.parseInt(item.get(3));
                result.code = Integer.parseInt(item.get(4));
                result.expires = Integer.parseInt(item.get(5));
            } catch (NumberFormatException e) {
                String msg = "Parser >> parse number format fail, seq(" + item.get(1) + ") ch("  + item.get(2) + ") result(" + item.get(3);
                msg += ") code(" + item.get(4) + ") expires(" + item.get(5) + ")";
                e(msg);
                throw new C2CParserException(msg);
            }

            result.tag = item.get(0);
        }

        return result;
    }

    /**
     * Requires the tag DEV_INFO_ACK. Fields 1 and 2 are decimal sequence and channel, fields 3 to
     * 6 are kept as the vendor, model, firmware and library strings, field 7 is hexadecimal
     * capability, and field 8 is an optional hexadecimal device type. For example,
     * "DEV_INFO_ACK=1;0;V;M;1.0;2.0;1f;a" gives capability 31 and device type 10.
     */
    private static DeviceInfo parseDeviceInfoAck(String data) throws C2CParserException {
        DeviceInfo result = new DeviceInfo();
        SparseArray<String> item = parseProtocolCommand(data);
        
        String tag = item.get(0);
        if (!tag.equals("DEV_INFO_ACK")) {
            String msg = "Parser >> command tag is not unrocognized, ack(" + data +  ")";
            e(msg);
            throw new C2CParserException(msg);
        } else {
            int size = item.size();
            if (size <= 3) {
                String msg = "Parser >> command item size is not match. need size(" + 3 + "), ack(" + data +  " [" + size + "])";
                e(msg);
                throw new C2CParserException(msg);
            }
            try {
                result.sequence = Integer.parseInt(item.get(1));
                result.channel = Integer.parseInt(item.get(2));
                // Parsed in radix 16, so "1f" becomes 31. A missing field 7 reaches parseInt as
                // null and becomes a parser error.
                result.capability = Integer.parseInt(item.get(7), 16);
            } catch (NumberFormatException e) {
                String msg = "Parser >> parse number format fail, seq(" + item.get(1) + ") ch("  + item.get(2) + ") capability(" + item.get(7) + ") device_type(" + item.get(8);
                e(msg);
                throw new C2CParserException(msg);
            }
            result.tag = tag;
            result.vendor = item.get(3);
            result.model = item.get(4);
            result.fwVer = item.get(5);
            result.libVer = item.get(6);
            // Parsed only when field 8 is present; otherwise device_type keeps its default of 0.
            if (item.get(8) != null) {
                result.device_type = Integer.parseInt(item.get(8), 16);
            }
        }
        
        return result;
    }

    /**
     * Holds the result of doGetDeviceInfo. The constructor and fields are package-private, so only
     * code in this package fills them, and callers read the values through the getters.
     */
    public static class DeviceInfo {
        BaseInfo base;
        String tag;
        int sequence;
        int channel;
        int capability;
        String vendor;
        String model;
        String fwVer;
        String libVer;
        int device_type;

        DeviceInfo() {

        }

        public BaseInfo getBaseInfo() {
            return base;
        }

        public String getTag() {
            return tag;
        }

        public int getSequence() {
            return sequence;
        }

        public int getChannel() {
            return channel;
        }

        public int getCapability() {
            return capability;
        }

        public String getVendor() {
            return vendor;
        }

        public String getModel() {
            return model;
        }

        public String getFWVersion() {
            return fwVer;
        }

        public String getLIBVersion() {
            return libVer;
        }

        public int getDeviceType() {
            return device_type;
        }
    }

    /**
     * Holds the parsed firmware-upgrade ack plus its BaseInfo; it is filled only by
     * parseUpgradeFWAck and doFirmwareUpgrade.
     */
    public static class UpgradeFW {
        BaseInfo base;
        String tag;
        int sequence;
        int channel;
        int result;
        int code;
        int expires;

        UpgradeFW() {

        }

        public BaseInfo getBaseInfo() {
            return base;
        }

        public String getTag() {
            return tag;
        }

        public int getSequence() {
            return sequence;
        }

        public int getChannel() {
            return channel;
        }

        public int getResult() {
            return result;
        }

        public int getCode() {
            return code;
        }

        public int getExpires() {
            return expires;
        }
    }

    /**
     * Records the line id and peer id that came with a reply, as stored in the reply slot by
     * receiveProtocolMessage.
     */
    public static class BaseInfo {
        int lineId;
        String peerId;

        BaseInfo(int id, String peerId) {
            lineId = id;
            this.peerId = peerId;
        }

        public int getLineId() {
            return lineId;
        }

        public String getPeerId() {
            return peerId;
        }
    }

    // Splits "TAG=v1;v2;..." into index 0 = TAG, 1..n = values
    private static SparseArray<String> parseProtocolCommand(String data) {
        SparseArray<String> result = new SparseArray<String>(10);
        final String spliceLevel1 = "=";
        final String spliceLevel2 = ";";
        // When there are fewer than two parts, for example no "=" or nothing after it
        // (String.split drops trailing empty strings, so "TAG=" gives one part), only an empty tag
        // is returned at index 0, and the ack parsers then reject it.
        String item1[] = data.split(spliceLevel1);
        if (item1.length < 2) {
            result.put(0, "");
            return result;
        }
        String tag = item1[0];
        String msg = item1[1];
        result.put(0, tag);
        // An empty tag, as in "=1;2", returns with no value entries.
        if (tag.isEmpty()) {
            return result;
        }
        String item2[] = msg.split(spliceLevel2);
        // Values are shifted up by one so index 0 stays the tag. "A=1;2;" becomes {0:"A", 1:"1",
        // 2:"2"}, because the trailing empty piece is dropped by split.
        for (int i = 1; i < item2.length + 1; i++) {
            result.put(i, item2[i - 1]);
        }
        return result;
    }

    /**
     * Base class for the codes carried by the connection and command exceptions; each subclass
     * fills the codes it does not use with Integer.MIN_VALUE.
     */
    public static class C2CException extends Exception {

        private static final long serialVersionUID = -6727373023646123941L;
        int mFailCode;
        int mEventCode;
        int mSubEventCode;

        public C2CException(String detailMessage, int failCode, int eventCode, int subCode) {
            super(detailMessage);
            mFailCode = failCode;
            mEventCode = eventCode;
            mSubEventCode = subCode;
        }
    }

    /**
     * The fail code is the negative return value of the send call.
     */
    public static class C2CConnectException extends C2CException {

        private static final long serialVersionUID = -7752803469842679686L;

        public C2CConnectException(String detailMessage, int code) {
            super(detailMessage, code, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        public int getFailCode() {
            return mFailCode;
        }
    }

    /**
     * The event code and sub-event code come from the reply slot, or are 21 and 14 for a timeout
     * or interrupt.
     */
    public static class C2CCommandException extends C2CException {

        private static final long serialVersionUID = 1446658263010717975L;

        public C2CCommandException(String detailMessage, int event, int sub) {
            super(detailMessage, Integer.MIN_VALUE, event, sub);
        }

        public int getEventCode() {
            return mEventCode;
        }

        public int getSubEventCode() {
            return mSubEventCode;
        }
    }

    /**
     * Extends Exception directly rather than C2CException, so a catch block for C2CException does
     * not catch parse failures.
     */
    public static class C2CParserException extends Exception {

        private static final long serialVersionUID = -7489619470840286702L;

        public C2CParserException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A reply slot filled by the callback thread while it holds this object's monitor. submit
     * separates a real reply from a wait that ran out, and lineId, event, subEvent, peerId and msg
     * are copied from the protocol message.
     */
    private static class RespCmdParam {
        boolean submit = false;
        int lineId;
        int event;
        int subEvent;
        String peerId;
        String msg;
    }

    private static class CBInfoParam {

        public static class OTA {
            boolean submit = false;
            String host;
            int port;
        }

    }

    public void showDebugMessage(boolean enable) {
        // Forwards the flag to the handle; this is independent of the DEBUG_SHOWN flag used by d,
        // w and e.
        mC2CHandle.showDebugMessage(enable);
    }

    public int setFastConnection(boolean enable) {
        return mC2CHandle.setFastConnection(enable);
    }

    /**
     * Reads the credentials through the getters so nulls become "", starts registration, and logs
     * the result with the password masked.
     */
    public int register() {
        String server = getRegisterServer();
        String uid = getRegisterUid();
        String password = getRegisterPassword();
        int ret = mC2CHandle.startRegisterProcess(server, uid, password);
        Log.d(TAG, "register (" + ret + ")");
        Log.d(TAG, ">> server = " + server);
        Log.d(TAG, ">> uid = " + uid);
        Log.d(TAG, ">> password = ***");
        return ret;
    }

    public int connect(String peerId, String acc, String pwd) {
        int ret = mC2CHandle.startConnection(peerId, acc, pwd);
        Log.d(TAG, "connect (" + ret + ")");
        Log.d(TAG, ">> peerId = " + peerId + ", acc = " + acc + ", pwd = ***");
        return ret;
    }

    /**
     * Like the three-argument connect, but it also passes a registration server to the handle.
     */
    public int connect(String regId, String acc, String pwd, String regSrv) {
        int ret = mC2CHandle.startConnection(regId, acc, pwd, regSrv);
        Log.d(TAG, "connect (" + ret + ")");
        Log.d(TAG, ">> peerId = " + regId + ", acc = " + acc + ", pwd = ***");
        return ret;
    }

    public int terminate(int lineId) {
        int ret = mC2CHandle.terminateConnection(lineId);
        Log.d(TAG, "termiante (" + ret + ")");
        return ret;
    }

    public boolean isRegistrationDone() {
        boolean ret = mC2CHandle.isRegistrationDone();
        Log.d(TAG, "is registration done (" + ret + ")");
        return ret;
    }

    /**
     * Always sends with isWrite set to true and returns the handle's result.
     */
    public int sendRtpCommand(int lineId, String resource, String msg) {
        boolean isWrite = true;
        int ret = mC2CHandle.sendCommandByRtp(lineId, resource, msg, isWrite);
        Log.d(TAG, "send command by RTP (" + ret + "), tag = " + resource + ", msg = " + msg);
        return ret;
    }

    public int sendProtocolCommand(String peerId, String acc, String pwd, String cmd) {
        int ret = mC2CHandle.sendCommandByProtocol(peerId, acc, pwd, cmd);
        Log.d(TAG, "send command by Protocol (" + ret + "), peerId=" + peerId + ", acc=" + acc + ", pwd=***" + ", msg=" + cmd);
        return ret;
    }

    public int sendProtocolCommand(int lineId, String cmd) {
        // Sends over an existing connection identified by lineId instead of peer credentials.
        int ret = mC2CHandle.sendCommandByProtocolViaConnection(lineId, cmd);
        Log.d(TAG, "send command by Protocol via connection (" + lineId + "), lineId=" + lineId + ", msg=" + cmd);
        return ret;
    }

    /**
     * A null result from the handle is returned as "".
     */
    public String generateNewRegisterUid(String prefixUid, String password) {
        String ret = mC2CHandle.getRegistrationUID(prefixUid, password);
        return (ret == null? "": ret);
    }

    public String getRegisterPasswordByUid(String uid) {
        String ret = mC2CHandle.getRegistrationPassword(uid);
        return (ret == null? "": ret);
    }

    public int setNotification(@NonNull String googleToken, @NonNull String packetName, int remoteNotifyService) {
        if (googleToken == null) {
            throw new NullPointerException(("notify ID is null"));
        }
        if (googleToken.isEmpty()) {
            throw new IllegalArgumentException("notify ID is not allow empty");
        }
        if (packetName == null) {
            throw new NullPointerException(("peer ID is null"));
        }
        if (packetName.isEmpty()) {
            throw new IllegalArgumentException("peer ID is not allow empty");
        }
        if (remoteNotifyService < 0) {
            throw new IllegalArgumentException("code is not be negative (" + remoteNotifyService + ")");
        }

        return mC2CHandle.setNotification(googleToken, packetName, remoteNotifyService);
    }

    /**
     * notifyId and peerId must be non-null and non-empty, packetName must be non-null but may be
     * empty, and code must be at least 0.
     */
    public int setNotification(@NonNull String notifyId, @NonNull String peerId, int code, @NonNull String packetName) {
        if (notifyId == null) {
            throw new NullPointerException(("notify ID is null"));
        }
        if (notifyId.isEmpty()) {
            throw new IllegalArgumentException("notify ID is not allow empty");
        }
        if (peerId == null) {
            throw new NullPointerException(("peer ID is null"));
        }
        if (peerId.isEmpty()) {
            throw new IllegalArgumentException("peer ID is not allow empty");
        }
        if (packetName == null) {
            throw new NullPointerException(("packet name is null"));
        }
        if (code < 0) {
            throw new IllegalArgumentException("code is not be negative (" + code + ")");
        }

        return mC2CHandle.setNotification(notifyId, peerId, code, packetName);
    }

    /**
     * Applies the same checks as the four-argument setNotification, then forwards to
     * setC2CNotification.
     */
    public int setC2CNotification(@NonNull String notifyId, @NonNull String peerId, int code, @NonNull String packetName) {
        if (notifyId == null) {
            throw new NullPointerException(("notify ID is null"));
        }
        if (notifyId.isEmpty()) {
            throw new IllegalArgumentException("notify ID is not allow empty");
        }
        if (peerId == null) {
            throw new NullPointerException(("peer ID is null"));
        }
        if (peerId.isEmpty()) {
            throw new IllegalArgumentException("peer ID is not allow empty");
        }
        if (packetName == null) {
            throw new NullPointerException(("packet name is null"));
        }
        if (code < 0) {
            throw new IllegalArgumentException("code is not be negative (" + code + ")");
        }

        return mC2CHandle.setC2CNotification(notifyId, peerId, code, packetName);
    }

    public int queryTransmissionMode(int lineId) {
        return mC2CHandle.queryTransmissionMode(lineId);
    }

    /**
     * Replaces any earlier listener; passing null stops media frames from being forwarded.
     */
    public void setMediaStreamCallback(C2CHandle.MediaStreamCallback callback) {
        mMediaStreamCallback = callback;
    }

    /**
     * Add Protocol message callback
     * @param events If events is null, receive all event message
     */
    public boolean addProtocolMessageCallback(C2CHandle.ProtocolMessageCallback callback, int events[]) throws NullPointerException {
        // Each call wraps the listener in a new array, so add always returns true and the set
        // never rejects a duplicate listener. The events array is stored by reference, so later
        // changes to it change the filter.
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }
        Object obj[] = new Object[2];
        obj[0] = callback;
        obj[1] = events;
        return mProtocolMessageCallbackSet.add(obj);
    }

    /**
     * Removes only the first entry whose listener is this exact object; a listener that was added
     * twice needs two calls to remove it.
     */
    public boolean removeProtocolMessageCallback(C2CHandle.ProtocolMessageCallback callback) {
        for (Object object[] : mProtocolMessageCallbackSet) {
            C2CHandle.ProtocolMessageCallback temp = (C2CHandle.ProtocolMessageCallback) object[0];
            if (temp == callback) {
                return mProtocolMessageCallbackSet.remove(object);
            }
        }
        return false;
    }

    public boolean requestStreamCommandCallback(C2CHandle.StreamCommandCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }
        // Rejects a listener that is already present (same object) and returns false in that case.
        for (C2CHandle.StreamCommandCallback temp : mStreamCommandCallbackSet) {
            if (callback == temp) {
                return false;
            }
        }
        return mStreamCommandCallbackSet.add(callback);
    }

    public boolean abandonStreamCommandCallback(C2CHandle.StreamCommandCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }
        // Returns false when the listener is not registered.
        for (C2CHandle.StreamCommandCallback temp : mStreamCommandCallbackSet) {
            if (callback == temp) {
                return mStreamCommandCallbackSet.remove(callback);
            }
        }
        return false;
    }

    public boolean requestProtocolCommandCallback(C2CHandle.ProtocolMessageCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }
        // Like requestStreamCommandCallback, but for the set that receives events 20, 21, 22, 39,
        // 40 and 41.
        for (C2CHandle.ProtocolMessageCallback temp : mProtocolCommandCallbackSet) {
            if (callback == temp) {
                return false;
            }
        }
        return mProtocolCommandCallbackSet.add(callback);
    }

    public boolean abandonProtocolCommandCallback(C2CHandle.ProtocolMessageCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }
        for (C2CHandle.ProtocolMessageCallback temp : mProtocolCommandCallbackSet) {
            if (callback == temp) {
                return mProtocolCommandCallbackSet.remove(callback);
            }
        }
        return false;
    }

    @Override
    public Object receiveProtocolMessage(int lineId, int message, int subInt, Bundle bundle) {
        Log.d(TAG, "receive protocol message, lineId=" + lineId + " message=" + message + " sub=" + subInt);
        // a pending blocking request consumes the ack or error
        if (22 == message || 21 == message) {
            // Each volatile field is read once into a local, so a finally block that sets it to
            // null between the check and the use cannot affect this call.
            RespCmdParam fwParam = mFWUpgradeParam;
            RespCmdParam devParam = mDevInfoParam;
            if (fwParam != null) {
                synchronized (fwParam) {
                    fwParam.lineId = lineId;
                    fwParam.event = message;
                    fwParam.subEvent = subInt;
                    fwParam.peerId = bundle.getString("peerId");
                    fwParam.msg = bundle.getString("msg");
                    // Calling notifyAll before setting submit is harmless because the waiting
                    // thread cannot leave wait until this synchronized block releases the monitor,
                    // and by then submit is already true.
                    fwParam.notifyAll();
                    fwParam.submit = true;
                }
                return null;

            } else if (devParam != null) {
                synchronized (devParam) {
                    devParam.lineId = lineId;
                    devParam.event = message;
                    devParam.subEvent = subInt;
                    devParam.peerId = bundle.getString("peerId");
                    devParam.msg = bundle.getString("msg");
                    devParam.notifyAll();
                    devParam.submit = true;
                }
                return null;
            }
        }

        for (Object[] object : mProtocolMessageCallbackSet) {
            C2CHandle.ProtocolMessageCallback callback = (C2CHandle.ProtocolMessageCallback) object[0];
            // A filtered entry is skipped entirely when the message code is not in its array.
            if (object[1] != null) {
                int events[] = (int[]) object[1];
                for (int event : events) {
                    if (event == message) {
                        switch (message) {
                            case 20:
                            case 21:
                            case 22:
                            case 39:
                            case 40:
                            case 41:
                                // Do nothing
                                break;

                            default:
                                callback.receiveProtocolMessage(lineId, message, subInt, bundle);
                                break;
                        }
                    }
                }
            } else {
                callback.receiveProtocolMessage(lineId, message, subInt, bundle);
            }
        }

        // Runs even when the filtered loop delivered nothing, so a listener present in both sets
        // can get the same message twice.
        for (C2CHandle.ProtocolMessageCallback callback : mProtocolCommandCallbackSet) {
            switch (message) {
                case 20:
                case 21:
                case 22:
                case 39:
                case 40:
                case 41:
                    callback.receiveProtocolMessage(lineId, message, subInt, bundle);
                    break;

                default:
                    break;
            }
        }

        return null;
    }

    @Override
    public void onStreamStart(int lineId) {

    }

    @Override
    public void onStreamStop(int lineId) {

    }

    @Override
    public void receiveVideoStream(int lineId, byte[] video, int offset, int length, int frameFormat, int frameType, int seq, int timestamp) {
        if (mMediaStreamCallback != null) {
            mMediaStreamCallback.receiveVideoStream(lineId, video, offset, length, frameFormat, frameType, seq, timestamp);
        }

    }

    @Override
    public void receiveAudioStream(int lineId, byte[] audio, int offset, int length, int frameFormat, int timestamp) {
        if (mMediaStreamCallback != null) {
            mMediaStreamCallback.receiveAudioStream(lineId, audio, offset, length, frameFormat, timestamp);
        }
    }

    @Override
    public String receiveCommandStream(int lineId, int streamId, String resource, String cmd, Bundle bundle) {
        Log.d(TAG, "receiveCommandStream msg = '" + cmd + "'");
        for (C2CHandle.StreamCommandCallback callback : mStreamCommandCallbackSet) {
            callback.receiveCommandStream(lineId, streamId, resource, cmd, null);
        }
        return null;
    }

    /**
     * Shared by the request and parser methods; each of d, w and e prints only when debug output
     * has been enabled through setLogMessageShown.
     */
    private static void d(String msg) {
        if (DEBUG && DEBUG_SHOWN) {
            Log.d(TAG, msg);
        }
    }

    private static void w(String msg) {
        if (DEBUG && DEBUG_SHOWN) {
            Log.w(TAG, msg);
        }
    }

    private static void e(String msg) {
        if (DEBUG && DEBUG_SHOWN) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Writes a static flag, so the change affects logging from every caller of d, w and e.
     */
    public void setLogMessageShown(boolean b) {
        DEBUG_SHOWN = b;
    }

    /**
     * Forwards the handle's answer for the given line unchanged.
     */
    public boolean isMediaSessionAlive(int lineId) {
        return mC2CHandle.isMediaSessionAlive(lineId);
    }

    public String getSDKVersion() {
        return mC2CHandle.getSDKVersion();
    }
}
