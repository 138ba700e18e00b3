/*
 * Exposes camera session, control and media calls on top of a C2C peer library, using the line ID
 * returned by a C2C connect as the integer session handle. A static cameraList maps each handle to
 * a CameraSet holding the UID, credentials, a reply queue and audio and video frame queues.
 * avInitialize registers two callbacks: MediaReceivedCallback moves incoming media into those
 * queues, and C2CConnectMessage reports connect progress to avClientStart3, which has to succeed
 * before the send, receive and streaming calls can find a camera. Control requests travel as
 * Base64 AVAPIs_Command messages, and the sender polls every 100 ms until a response callback sets
 * finished. IOTC_Lan_Search finds cameras on its own by UDP broadcast.
 */
package com.drabelix.wrapper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CUtils;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CCommandTask;
import com.norvevia.common.c2c.C2CCommander;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.common.c2c.ErrorCode;
import com.drabelix.IOTC.AVFrame;
import com.drabelix.IOTC.AVFrameQueue;
import com.drabelix.IOTC.AVIOCTRLDEFs;
import com.drabelix.IOTC.IOCtrlQueue;
import com.drabelix.IOTC.Packet;
import com.drabelix.IOTC.St_SInfo;
import com.drabelix.IOTC.st_LanSearchInfo;
import com.drabelix.easyicam.LocalCamera;
import com.drabelix.utility.AESEncryptDecrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Random;

/**
 * All state is static, so the process has one connect in progress at a time (mStartConnect) and
 * one list of open camera lines shared by every caller.
 */
public class AVAPIsWrapper implements ErrorCode {

    public static final int AV_ER_NoERROR = 0;
    public static final int AV_ER_INVALID_ARG = -20000;// 1、The arguments are
    // invalid. 2、Your
    // authentication name or
    // password is invalid.
    public static final int AV_ER_MEM_INSUFF = -20003;// The memory is
    // insufficient.
    public static final int AV_ER_TIMEOUT = -20011;// The IOCtrl is timeout.
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;// 1、The viewing
    // account or
    // password is
    // wrong. 2、The
    // authentication
    // name or the
    // password is
    // wrong.
    public static final int AV_ER_FAIL_CREATE_THREAD = -20004;// Fail to create
    // a thread.
    public static final int AV_ER_EXCEED_MAX_SIZE = -20006;
    public static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
    public static final int AV_ER_SENDIOCTRL_EXIT = -20022;
    public static final int AV_ER_CLIENT_EXIT = -20018;
    public static final int AV_ER_BUSY = -20023;
    public static final int AV_ER_OFFLINE = -20024;
    // //////////////////AV_ER_raised by AVClientStart///////////////////

    public static final int AV_ER_SERV_NO_RESPONSE = -20007;// The remote server
    // is not
    // responding.
    public static final int AV_ER_CLIENT_NO_AVLOGIN = -20008;// AVClientStart
    // is called
    // before
    // IOTC_Connect_ByUID
    // is called.
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;// The remote
    // site
    // close
    // this
    // session.
    public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;// The
    // session
    // is
    // disconnected
    // by
    // remote
    // because
    // of I/O
    // timeout.
    public static final int AV_ER_INVALID_SID = -20010;// The session ID is
    // invalid,
    // AVClientStart
    // and
    // AVClientStop
    // may get this
    // error code,
    // please
    // re-connect to
    // the device.
    public static final int AV_ER_DATA_NOREADY = -20012;// This channel has no
    // any data.
    public static final int AV_ER_LOSED_THIS_FRAME = -20014;// One frame is
    // losed.
    public static final int AV_ER_SERVER_EXIT = -20017;// The sever exits.
    public static final int AV_ER_CLIENT_NOT_SUPPORT = -20020;
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    public static final int AV_ER_INCOMPLETE_FRAME = -20013;
    public static final int AV_ER_NOT_INITIALIZED = -20019;
    public static final int AV_ER_SENDIOCTRL_ALREADY_CALLED = -20021;// avSendIOCtrl
    // is
    // called
    // before
    // previous
    // IOCtrl
    // operation
    // is
    // finished.
    public static final int AV_ER_EXCEED_MAX_ALARM = -20005;
    public static final int IOTC_ER_NoERROR = 0;
    /**
     * Transport modes compared with queryTransmissionMode results in IOTC_Session_Check and
     * written to St_SInfo.Mode.
     */
    public static final int C2C_TRANS_MODE_NONE = -1;
    public static final int C2C_TRANS_MODE_P2P = 0;
    public static final int C2C_TRANS_MODE_RELAY = 1;
    public static final int C2C_TRANS_MODE_LAN = 2;
    public static final int C2C_TRANS_MODE_UDP_RELAY = 3;
    public static final int TIME_SPAN_LOSED = 1000; // (millisecond) It is
    // defined as soon
    // as the time span of
    // two frames exceeds
    // TIME_SPAN_LOSED, it
    // is counted that one
    // frame is losed.
    public static final int TIME_DELAY_INITIAL = 0;
    public static final int TIME_DELAY_MAX = 500;
    public static final int TIME_DELAY_MIN = 4;
    public static final int TIME_DELAY_DELTA = 1;

    public static final int IOTYPE_INNER_SND_DATA_DELAY = 0xFF;

    /**
     * Slots filled by IOTC_Lan_Search's receiver thread. Each search replaces them with a fresh
     * 100-slot array, filled from the front so the caller can count entries up to the first null.
     */
    private static LocalCamera[] camera_list = null;

    /**
     * The search sockets are static so the receiver thread can null them on failure, which keeps
     * its receive loop from running.
     */
    private static DatagramSocket sendsock = null;
    private static DatagramSocket recvsock = null;
    /**
     * Set by IOTC_Lan_Search before it starts the receiver thread and cleared by that thread when
     * it ends; the caller polls it to know the results are complete.
     */
    private static boolean searchThread = false;

    private static final String TAG = AVAPIsWrapper.class.getSimpleName();
    /**
     * Set by the first avInitialize and nulled when the last avDeInitialize runs; the connect,
     * audio and liveness calls dereference it directly, so they need a prior avInitialize.
     */
    private static C2CProcess mC2CProcess;
    private static C2CConnectMessage mC2CConnectMessage;
    /**
     * Connect handshake state shared between the polling thread in avClientStart3 and the
     * C2CConnectMessage callback. mStartConnect marks a connect in progress and is cleared by any
     * final event, mConnectted records success, and mConnectionStatus with its sub type keeps the
     * last event type and argument.
     */
    private static boolean mConnectted;
    private static boolean mStartConnect;
    private static int mConnectionStatus;
    private static int mConnectionStatusSubType;
    /**
     * Line ID returned by connect for the pending attempt; while a connect is in progress, events
     * for any other line are ignored.
     */
    private static int mWaitLineConnected;

    public static int avGetAVApiVer() {
        int AVVer;
        String AVVerS;

        AVVerS = "2.4.1.1 (SDK : " + C2CProcess.getInstance().getSDKVersion() + ")";
        AVVer = 0;
        return AVVer;
    }

    /**
     * Reference count of avInitialize calls. Only the call that takes it from 0 to 1 registers the
     * callbacks, and only the avDeInitialize that brings it back to 0 removes them, so the calls
     * must be paired.
     */
    private static int cameraNum = 0;

    public static void avClientSetMaxBufSize(int maxBufSize) {
    }

    public static int avInitialize(int totalChanNum) {
        if (cameraNum == 0) {
            mC2CProcess = C2CProcess.getInstance();

            // Media and connect callbacks are registered once for the whole process and dispatch
            // to cameras by line ID through cameraList.
            mC2CProcess.setMediaStreamCallback(new MediaReceivedCallback());
            mC2CConnectMessage = new C2CConnectMessage();
            // Subscribes to the final connect outcomes and to event types 10 and 11, which
            // C2CConnectMessage treats as a successful connection.
            mC2CProcess.addProtocolMessageCallback(mC2CConnectMessage,
                    new int[] { C2CProcess.C2C_OUTGOING_ERROR,
                            C2CProcess.C2C_REMOTE_RSP,
                            10,
                            11,
                            C2CProcess.C2C_RECV_BUSY,
                            C2CProcess.C2C_RECV_404,
                            C2CProcess.C2C_NOANSWER,
                            C2CProcess.C2C_REQ_CANCELED });
        }

        cameraNum++;
        return AV_ER_NoERROR;
    }

    public static int avDeInitialize() {
        cameraNum--;
        if (cameraNum == 0) {
            mC2CProcess.setMediaStreamCallback(null);
            mC2CProcess.removeProtocolMessageCallback(mC2CConnectMessage);
            mC2CConnectMessage = null;
            mC2CProcess = null;
        }
        return AV_ER_NoERROR;
    }

    public synchronized static int avClientStart2(int avSession, String viewAcc,
            String viewPass, long waitTime, long[] serv_type, int index,
            int[] ioType) {

        return AV_ER_NoERROR;
    }

    public synchronized static int avSetPushNotification(String account,
            String pnsAccount, String provider, int expire) {
        // Returns -1 before avInitialize. Otherwise it forwards to setNotification with pnsAccount
        // first and account second, and returns that call's result.
        if (mC2CProcess != null) {
            return mC2CProcess.setNotification(pnsAccount, account, expire, provider);
        }
        else {
            return -1;
        }
    }

    public synchronized static int avSendIOCtrlByUID(String uid,
                                                     String serviceAccount,
                                                     String servicePassword,
                                                     int ioType,
                                                     byte[] ioCtrlBuf,
                                                     int ioCtrlBufSize,
                                                     int[] pType,
                                                     byte[] ioResBuf,
                                                     int ioResBufSize) {
        // The peer is built from the given UID and credentials, so this variant needs neither a
        // prior avClientStart3 nor a cameraList entry.
        Peer peer = new Peer(uid, serviceAccount, servicePassword,
                            "", "");
        // Line ID -1 selects protocol type 2, so the request goes through C2C instead of an open
        // line; setByteMessage sends it at once.
        AVAPIs_Command mAVAPIs_Command = new AVAPIs_Command(-1, 0, peer);
        mAVAPIs_Command.setByteMessage(ioType, ioCtrlBuf, ioCtrlBufSize);


        // Polls every 100 ms until the response callback marks the command finished.
        // avSendIOCtrlExit can set exitCmd to abandon the wait, and unless a response arrived
        // meanwhile, mErrorCode then keeps its initial -8001.
        exitCmd = false;
        while (!mAVAPIs_Command.finished) {
            if (exitCmd) {
                break;
            }
            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }


        int ret = mAVAPIs_Command.mErrorCode;
        // On success pType receives the reply type and the reply bytes are copied to the start of
        // ioResBuf. A reply longer than ioResBufSize returns -1, after pType has already been
        // written.
        if(mAVAPIs_Command.mErrorCode == 0) {
            pType[0] = mAVAPIs_Command.mDataType;
            if(mAVAPIs_Command.mData.length>ioResBufSize)return -1;
            System.arraycopy(mAVAPIs_Command.mData, 0, ioResBuf,
                    0, mAVAPIs_Command.mData.length);

        }
        return ret;
    }

    /**
     * Per-line record kept in cameraList. mLine is the line ID returned by the C2C connect and is
     * the avIndex/avSession key that every lookup matches on.
     */
    public static class CameraSet {
        public int mLine;
        public String mUID;
        public String mAccount;
        public String mPassword;
        /**
         * Counters for outgoing audio: avSendAudioData advances mTimestamp by the bytes sent and
         * mSequence by one per call.
         */
        public int mTimestamp = 0;
        public int mSequence = 0;
        public int mode;
        /**
         * Set and cleared by avBeginStreaming and avStopStreaming, and read only by
         * avAnyStreaming.
         */
        public boolean streaming = false;
        /**
         * ioCtrlQueue holds avSendIOCtrl replies for avRecvIOCtrl. The frame queues are filled by
         * MediaReceivedCallback and drained by avRecvFrameData2 and avRecvAudioData.
         */
        public IOCtrlQueue ioCtrlQueue = new IOCtrlQueue();
        public AVFrameQueue VideoFrameQueue = new AVFrameQueue();
        public AVFrameQueue AudioFrameQueue = new AVFrameQueue();
        /**
         * videoFrameIndex copies the stream's own frame index, while audioFrameIndex is a local
         * counter incremented for each queued audio frame, starting at 1.
         */
        public int videoFrameIndex = 0;
        public int audioFrameIndex = 0;

        public CameraSet() {

        }

        public CameraSet(int id, String uid, String account, String password) {
            mLine = id;
            mUID = uid;
            mAccount = account;
            mPassword = password;
        }
    }

    /**
     * Shared by both IOCtrl send loops, so one exit request ends whichever wait is running; each
     * send resets it to false before it starts waiting.
     */
    private static boolean exitCmd = false;

    public synchronized static int avSendIOCtrl(int avIndex, int ioType,
            byte[] ioCtrlBuf, int ioCtrlBufSize) {
        Peer peer = null;
        CameraSet cam = null;
        // When no entry matches, the loop leaves cam pointing at the last entry (or null for an
        // empty list), which is why the line ID is checked again below.
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avIndex) {
                peer = new Peer(cam.mUID, cam.mAccount, cam.mPassword, "", "");
                break;
            }
        }

        if (cam == null || cam.mLine != avIndex) {
            return -1;
        }
        
        // The liveness check can remove this entry, or other lines to the same UID, from
        // cameraList.
        if (!isMediaSessionAlive(avIndex)) {
            return -1;
        }

        // A non-negative avIndex gives protocol type 3, so the request uses the open line; sending
        // starts inside setByteMessage.
        AVAPIs_Command mAVAPIs_Command = new AVAPIs_Command(avIndex, 0, peer);
        mAVAPIs_Command.setByteMessage(ioType, ioCtrlBuf, ioCtrlBufSize);

        // Same polling and exit handling as avSendIOCtrlByUID.
        exitCmd = false;
        while (!mAVAPIs_Command.finished) {
            if (exitCmd) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a finished command queues anything, so an abandoned wait leaves no reply for a
        // later avRecvIOCtrl.
        if(mAVAPIs_Command.finished) {
            if(mAVAPIs_Command.mErrorCode==0)
            {
            	cam.ioCtrlQueue.Enqueue(mAVAPIs_Command.mDataType, mAVAPIs_Command.mData);
            }
            else {
            	// Failure record layout: a 4-byte little-endian size, a 4-byte error code, then
            	// the 4-byte type and payload that were sent. For an 8-byte ioCtrlBuf, destination
            	// is 12 bytes, res is 20 bytes and the size field holds 12 + 8 = 20, which equals
            	// the total length.
            	byte[] res = new byte[8+mAVAPIs_Command.destination.length];
            	byte[] size = Packet.intToByteArray_Little(12+ioCtrlBufSize);
            	byte[] channel = Packet.intToByteArray_Little(mAVAPIs_Command.mErrorCode);
            	
            	System.arraycopy(size, 0, res, 0, size.length);
            	System.arraycopy(channel, 0, res, 4, channel.length);
            	System.arraycopy(mAVAPIs_Command.destination, 0, res, 8, mAVAPIs_Command.destination.length);
            	
            	// Queued under type 0x2000, so avRecvIOCtrl returns the failure through the same
            	// queue as normal replies.
            	cam.ioCtrlQueue.Enqueue(0x2000, res);
            }
        }

        // Returns 0 on success, or the command's negative code, including -8001 when the wait was
        // abandoned.
        return mAVAPIs_Command.mErrorCode;
    }

    /**
     * Not synchronized, so it can run while a synchronized send holds the class lock and is
     * polling. It only raises the flag and always returns 0.
     */
    public static int avSendIOCtrlExit(int avIndex) {
        exitCmd = true;
        return 0;
    }

    public static final int API_ER_ANDROID_NULL = -10000;
    /**
     * One control request and its reply. The sending thread builds the command and sends it
     * through setByteMessage, the commander then calls onCommandResult or onCommandSendFail, and
     * the sender polls finished. mErrorCode starts at -8001 and only those callbacks overwrite it,
     * along with mDataType and mData on a good reply.
     */
    public static class AVAPIs_Command
        implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode
    {

        public static final int PURPOSE_QUERY = 0;
        public static final int PURPOSE_SETTING = 1;

        public static final int DEFAULT_NOT_SETTING = -99;

        private Peer mPeer;
        private String mMessage;
        private int mProtocolType = 2;
        private int mSequence;
        private int mCommandType;
        private int mPurpose;
        private int mLineID = -1;
        private int mChannel;

        /**
         * Prefix that marks a Base64 binary payload; a reply must carry the same tag before it is
         * decoded.
         */
        public String ByteTag = "B64MSG";

        public int mDataType;
        public byte[] mData;
        public int mErrorCode = -8001;

        public boolean finished = false;
        
        public AVAPIs_Command(@NonNull Peer peer)
        {
            if (peer == null)
                throw new NullPointerException("peer is null");
            // When no sequence is given, a random value below 1000 is used.
            mSequence = new Random().nextInt(1000);
            mChannel = 0;
            mPeer = peer;
            mPurpose = PURPOSE_QUERY;
            mProtocolType = 2;
        }

        public AVAPIs_Command(int sequence, int channel, @NonNull Peer peer, int purpose) {

            if (peer == null)
                throw new NullPointerException("peer is null");
            mSequence = sequence;
            mChannel = channel;
            mPeer = peer;
            mPurpose = purpose;
            mProtocolType = 2;
        }

        public AVAPIs_Command(int lineID, int channel, @NonNull Peer peer)
        {

            if (peer == null)
                throw new NullPointerException("peer is null");
            mSequence = new Random().nextInt(1000);

            mChannel = channel;
            mLineID = lineID;
            // an established line uses its own transport, otherwise data goes through C2C
            if(lineID>=0)
                mProtocolType = 3;
            else
                mProtocolType = 2;
            mPeer = peer;

        }

        /**
         * Every failure is reported as -8001, whatever errorCode was passed.
         */
        protected void onCommandFail(int errorCode){
            mErrorCode = -8001;
            finished = true;
        }

        @Override
        public final void onCommandSendFail(C2CCommandTask task, int lineID,
                int responseType) {
            Log.v(TAG, "onCommandSendFail result: get command line ID(" + lineID + "), tyresultpe(" + responseType + ")");
            mErrorCode = -8001;
            finished = true;
        }

        @Override
        public final void onCommandResult(C2CCommandTask task,
                int CommandId, int responseType, String peerId,
                String result) {
            Log.v(TAG, "result: get command line ID(" + CommandId + "), type(" + responseType + "), peerId(" + peerId + "), msg(" + result + ")");

            // Negative response types are transport failures mapped one to one onto -8001 through
            // -8008. Any other type is treated as a reply to be parsed.
            switch (responseType)
            {
                case -1:   // network error
                    mErrorCode = -8001;
                    finished = true;
                    break;
                case -2:     // device offline or failed to be called
                    mErrorCode = -8002;
                    finished = true;
                    break;
                case -6:     // C2C communication error
                    mErrorCode = -8003;
                    finished = true;
                    break;
                case -3:        // device without listening link on C2C server
                    mErrorCode = -8004;
                    finished = true;
                    break;
                case -4:       // server congesting
                    mErrorCode = -8005;
                    finished = true;
                    break;
                case -5:          // device congesting
                    mErrorCode = -8006;
                    finished = true;
                    break;
                case -7:      // iOSC.deinitialize() called on device
                    mErrorCode = -8007;
                    finished = true;
                    break;
                case -8:   // device does NOT support the same command
                    mErrorCode = -8008;
                    finished = true;
                    break;

                default:
                    // A reply from a different peer sets -8012 but still finishes the command, so
                    // the sender stops waiting.
                    if(mPeer.getPeerId().equals(peerId))
                    {     // response to certain device
                        // A reply must be exactly tag;payload. split drops the trailing empty
                        // token left by a final semicolon, so "B64MSG;AAAA;" gives two tokens.
                        // Anything else finishes the command with -8011.
                        String[] tokens = result.split(";");
                        if (tokens.length == 2 && tokens[0].equalsIgnoreCase(ByteTag)) {
                            byte[] dataMessage = Base64.decode(tokens[1],
                                    Base64.DEFAULT);
                            // The first 4 decoded bytes are the little-endian reply type and the
                            // rest becomes mData; a 12-byte decoded payload gives a type plus 8
                            // data bytes.
                            mDataType = Packet.byteArrayToInt_Little(
                                    dataMessage, 0);
                            mData = new byte[dataMessage.length - 4];
                            System.arraycopy(dataMessage, 4, mData, 0,
                                    mData.length);
                            mErrorCode = AV_ER_NoERROR;
                            switch (mDataType) {
                            case 0x101:
                                // A type 0x101 reply carries a little-endian int at offset 0. It
                                // is stored in the shared nServType, which avClientStart3 hands
                                // back to its caller.
                                nServType = Packet.byteArrayToInt_Little(mData,
                                        0);
                                break;
                            case 0x331:
                                byte[] svrName = new byte[16];
                                byte[] svrPass = new byte[16];
                                System.arraycopy(mData, 0, svrName, 0, 16);
                                System.arraycopy(mData, 16, svrPass, 0, 16);
                                String svrNameStr = Packet.getString(svrName);
                                String svrPassStr = Packet.getString(svrPass);
                                int svrPort = Packet.byteArrayToInt_Little(mData, 32);
                                Packet.byteArrayToInt_Little(mData, 44);
                                Packet.byteArrayToInt_Little(mData, 40);
                                break;
                            }
                        }
                        else{
                            mErrorCode = -8011;
                            
                        }
                    }
                    else
                    {
                        Log.e(TAG, "peerId is not match, send(" + mPeer.getPeerId() + "), recv(" + peerId + ")");
                        mErrorCode = -8012;
                    }
                    finished = true;
                    break;
            }
            
            
        }

        @Override
        public final int getType() {
            return mProtocolType;
        }

        @Override
        @Deprecated
        public final int getLineId() {
            return mLineID;
        }

        @Override
        public final Peer getPeer() {
            return mPeer;
        }

        @Override
        public final String getMessage() {
            return mMessage;
        }

        @Override
        @Deprecated
        public final String getTag() {
            return "";
        }

        /**
         * Marks a text command; unlike setByteMessage, this only stores the text and does not send
         * it.
         */
        public void setMessage(String message) {
            mCommandType = 0;
            mMessage = message;
        }

        /**
         * The type and payload exactly as sent. avSendIOCtrl copies them into the failure record
         * it queues.
         */
        public byte[] destination;

        /**
         * Builds the wire message and sends it at once, so the command must be fully set up first
         * and callers only poll finished afterwards. For type 0x100 with an 8-byte payload,
         * destination is 4 + 8 = 12 bytes, which Base64 encodes to 16 characters, giving "B64MSG;"
         * + 16 characters + ";".
         */
        public void setByteMessage(int dataType, byte[] dataMessage,
                int dataMessageSize) {
            mCommandType = 1;
            String message = null;

            mDataType = dataType;

            // dataMessageSize must not exceed the length of dataMessage, or arraycopy throws.
            destination = new byte[dataMessageSize + 4];
            byte[] tpe = Packet.intToByteArray_Little(dataType);

            System.arraycopy(tpe, 0, destination, 0, tpe.length);
            System.arraycopy(dataMessage, 0, destination, tpe.length,
                    dataMessageSize);
            // No line wrapping keeps the message on one line, and no Base64 alphabet contains ';',
            // so the separator stays unambiguous.
            message = Base64.encodeToString(destination, Base64.URL_SAFE | Base64.NO_WRAP);
            message = ByteTag + ";" + message + ";";
            mMessage = message;

            // A send failure is only logged; it changes neither mErrorCode nor finished.
            boolean Command = C2CCommander.getInstance().send(this);
            if (!Command)
                Log.e(TAG, "send AVAPIs_Command command fail");
        }

        public final int getSequecne() {
            return mSequence;
        }

        public final void setSequecne(int sequecne) {
            this.mSequence = sequecne;
        }

        public final int getChannel() {
            return mChannel;
        }

        public final void setChannel(int channel) {
            this.mChannel = channel;
        }

    }

    /**
     * Discards all queued audio and video frames for the line, and returns -1 when no cameraList
     * entry has that line ID. The check after the loop rejects the last entry, which the search
     * leaves in cam when nothing matches.
     */
    public static int avClientCleanBuf(int avSession) {
        CameraSet cam = null;
        for (int i = 0; i < cameraList.size(); ++i) {
            cam = cameraList.get(i);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if(cam!=null && cam.mLine == avSession)
        {
            cam.AudioFrameQueue.removeAll();
            cam.VideoFrameQueue.removeAll();
        }
        else return -1;

        return 0;
    }

    /**
     * Same lookup as avClientCleanBuf, clearing only the video queue.
     */
    public static int avClientCleanVideoBuf(int avSession) {
        CameraSet cam = null;
        for (int i = 0; i < cameraList.size(); ++i) {
            cam = cameraList.get(i);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if(cam!=null && cam.mLine == avSession)
        {
            cam.VideoFrameQueue.removeAll();
        }
        else return -1;

        return 0;
    }

    /**
     * Same lookup, clearing only the audio queue.
     */
    public static int avClientCleanAudioBuf(int avSession) {
        CameraSet cam = null;
        for (int i = 0; i < cameraList.size(); ++i) {
            cam = cameraList.get(i);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if(cam!=null && cam.mLine == avSession)
        {
            cam.AudioFrameQueue.removeAll();
        }
        else return -1;

        return 0;
    }

    public static int avClientStart(int avIndex, String viewAcc, String viewPass,
            long timeout, long[] serv_type, int channelId) {
        return 0;
    }

    /**
     * Connects to a camera by UID, then tests the new line with a device-info request. On success
     * the line ID is registered in cameraList and returned as the session handle; otherwise a
     * negative code comes back. Only one connect can run at a time, and avInitialize must have run
     * first because mC2CProcess is used directly.
     */
    public static int avClientStart3(int avIndex, String uid, String serviceAccount, String servicePassword,
            long timeoutShort, long[] longTimeoutPara, int channelID, int[] nonUp) {
        // mStartConnect both blocks a second concurrent connect and tells C2CConnectMessage to
        // accept events for mWaitLineConnected.
        if (mStartConnect) {
            return AV_ER_BUSY;
        }
        mStartConnect = true;
        // A negative line ID from connect is returned unchanged.
        mWaitLineConnected = mC2CProcess.connect(uid, serviceAccount, servicePassword, "m=0");
        if (mWaitLineConnected < 0) {
            mStartConnect = false;
            return mWaitLineConnected;
        }

        mConnectted = false;
        mConnectionStatus = AV_ER_TIMEOUT;

        // timeoutShort is in seconds and time in milliseconds. The loop ends when a final event
        // clears mStartConnect or time passes the limit. With timeoutShort 5, the check at 5000
        // still loops, so the wait tops out at 5100 ms.
        int time = 0;
        while (mStartConnect && time <= timeoutShort * 1000L) {
            try {
                Thread.sleep(100);
                time += 100;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int connectResult;
        // Only an event that set mConnectted keeps the line; a timeout or any other final event
        // terminates it and reports AV_ER_TIMEOUT.
        if (time > timeoutShort * 1000L) {
            mC2CProcess.terminate(mWaitLineConnected);
            connectResult = AV_ER_TIMEOUT;
        } else if (mConnectted) {
            connectResult = mWaitLineConnected;
        } else {
            mC2CProcess.terminate(mWaitLineConnected);
            connectResult = AV_ER_TIMEOUT;
        }

        // Check login failure
        if (mConnectionStatus == C2CProcess.C2C_OUTGOING_ERROR) {
            // Sub type 2 of an outgoing error is reported as a wrong account or password; other
            // sub types stay AV_ER_TIMEOUT.
            if (mConnectionStatusSubType == 2) {
                connectResult = AV_ER_WRONG_VIEWACCorPWD;
            }
        }

        // Check Offline
        if (mConnectionStatus == C2CProcess.C2C_RECV_404) {
            // A 404 event maps to AV_ER_OFFLINE, which overrides the timeout code.
            connectResult = AV_ER_OFFLINE;
        }

        // Check Connect status
        if (connectResult < 0) {
            mStartConnect = false;
            return connectResult;
        }

        Peer peer = new Peer(uid, serviceAccount, servicePassword, "", "");

        // A device-info request of type 0x100 is sent over the new line; if the reply type is
        // 0x101, it also updates nServType.
        byte[] destination = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent();
        AVAPIs_Command mAVAPIs_Command = new AVAPIs_Command(mWaitLineConnected, 0, peer);
        mAVAPIs_Command.setByteMessage(0x100, destination, destination.length);

        int ret = AV_ER_TIMEOUT;

        // Unlike the IOCtrl sends, this wait does not check exitCmd; it ends only when a callback
        // finishes the command.
        while (!mAVAPIs_Command.finished)
        {
            try
            {
				Thread.sleep(100);
			} 
            catch (InterruptedException e) 
			{
				e.printStackTrace();
			}       	
        }

        // Copies the last stored nServType, which is -1 if no type 0x101 reply has ever arrived.
        longTimeoutPara[0] = nServType;
        
        // Result mapping: success gives 0, -8002 gives AV_ER_WRONG_VIEWACCorPWD, and -8001 gives
        // AV_ER_INVALID_ARG. -8008 and every other code keep the initial AV_ER_TIMEOUT.
        if (mAVAPIs_Command.mErrorCode == AV_ER_NoERROR)
        {
        	ret = AV_ER_NoERROR;
        }
        else if(mAVAPIs_Command.mErrorCode == -8002) //device unreachable
        {
        	ret = AV_ER_WRONG_VIEWACCorPWD;
        }
        else if(mAVAPIs_Command.mErrorCode == -8008) //device does not support this command
        {
        	
        }
        else if(mAVAPIs_Command.mErrorCode == -8001) //network error
        {
        	ret = AV_ER_INVALID_ARG;
        }
        
        // A failed test terminates the line; a successful one adds a CameraSet so later calls can
        // find the line ID.
        if (ret < 0) {
            mC2CProcess.terminate(mWaitLineConnected);
        } else {
            CameraSet camSet = new CameraSet(mWaitLineConnected, uid, serviceAccount, servicePassword);
            cameraList.add(camSet);
        }
        mStartConnect = false;
        // On success the line ID is returned, and callers pass it back as avIndex or avSession.
        return ret < 0 ? ret : mWaitLineConnected;
    }

    public static int avServStart(int avSession, byte[] viewAcc, byte[] viewPass,
            long timeout, long servType, int channelId) {
        return 0;
    }

    public static void avServStop(int avSession) {
    }

    public static void avServExit(int avIndex, int avChannel) {
    }

    /**
     * Returns silently for a negative or unknown line. Otherwise it terminates the line and polls
     * every 200 ms; once the session is dead, a liveness check removes the entry, so the loop ends
     * with the entry gone. Afterwards the shared connect flags are reset.
     */
    public synchronized static void avClientStop(int avIndex) {
    	if (avIndex < 0) return;
    	
        if (!isMediaSessionAlive(avIndex)) {
            return;
        }
    	
        while (isMediaSessionAlive(avIndex)) {
            mC2CProcess.terminate(avIndex);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        boolean alive = isMediaSessionAlive(avIndex);
        mStartConnect = false;
        mConnectted = false;
        mConnectionStatus = AVAPIsWrapper.AV_ER_SESSION_CLOSE_BY_REMOTE;
    }

    /**
     * Same teardown as avClientStop for the line avIndex.
     */
    public synchronized static void avClientExit(int avIndex, int avChannel) {
    	if (avIndex < 0) return;
    	
        if (!isMediaSessionAlive(avIndex)) {
            return;
        }
    	
        while (isMediaSessionAlive(avIndex)) {
            mC2CProcess.terminate(avIndex);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mStartConnect = false;
        mConnectted = false;
        mConnectionStatus = AVAPIsWrapper.AV_ER_SESSION_CLOSE_BY_REMOTE;
    }

    public static int avCheckAudioBuf(int avSession) {

        return 0;
    }

    /**
     * Returns the next queued reply for the line, copying it into ioCtrlBuf and returning its
     * length. It returns -1 for an unknown line, a timeout, a null buffer or a reply larger than
     * ioCtrlBufSize.
     */
    public synchronized static int avRecvIOCtrl(int avIndex, int[] pType,
            byte[] ioCtrlBuf, int ioCtrlBufSize, int timeout_ms) {
        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avIndex) {
                break;
            }
        }
        if (cam == null || cam.mLine != avIndex) {
            return -1;
        }

        // wait releases the class lock that this synchronized method holds, so other synchronized
        // calls can run and enqueue during each 100 ms pause. With timeout_ms 250, the queue is
        // checked after 100, 200 and 300 ms before -1 is returned; with timeout_ms 0, an empty
        // queue returns -1 at once.
        IOCtrlQueue.IOCtrlSet t =  cam.ioCtrlQueue.Dequeue();
        int timeout = 0;
        while (t==null) {
            if(timeout<timeout_ms) {
                try {
                    AVAPIsWrapper.class.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeout+=100; //when timeout exceed timeout_ms return -1
                t = cam.ioCtrlQueue.Dequeue();
            }
            else return -1;
        }
        
        if(t==null)return -1;
        pType[0] = t.IOCtrlType;
        if(t.IOCtrlBuf==null)return -1;

        else if(t.IOCtrlBuf.length<=ioCtrlBufSize)
        {
            System.arraycopy(t.IOCtrlBuf, 0, ioCtrlBuf, 0, t.IOCtrlBuf.length);
            return t.IOCtrlBuf.length;
        }
        else {
            // A reply too large for ioCtrlBuf has already been dequeued, so it is lost.
            return -1;
        }
    }

    public static int avSendFrameData(int avIndex, byte[] frameData, int frameDataSize,
                                      byte[] frameInfo, int frameInfoSize) {
        return AV_ER_NoERROR;
    }

    /**
     * Called by the C2C library for each received media frame. It finds the CameraSet by line ID
     * and appends a converted AVFrame to that camera's queue, dropping data for lines not in
     * cameraList.
     */
    private static class MediaReceivedCallback implements
            C2CHandle.MediaStreamCallback {
        private boolean mGetVideoPayloadType;
        private boolean mGetAudioPayloadType;
        private boolean mNotSupported;

        @Override
        public void receiveVideoStream(int avIndex, byte[] data, int dataSize,
                int payloadType, int timeStamp, int frameRate, int sni,
                int frameIndex) {
            CameraSet cam = null;
            for (int j = 0; j < cameraList.size(); ++j) {
                cam = cameraList.get(j);
                if (cam.mLine == avIndex) {
                    break;
                }
            }
            if (cam == null || cam.mLine != avIndex) {
                return;
            }
            byte[] videoFrame = new byte[dataSize];
            // Payload types 35, 26 and 30 map to codec IDs 78, 79 and 76; any other payload type
            // keeps the default 78.
            int videoCodecId = 78;
            byte[] videoInfoData = null;
            byte flag = 0;
            byte onlineNum = 0;
            switch (payloadType) {
            case 35:
                videoCodecId = 78;
                break;
            case 26:
                videoCodecId = 79;
                break;
            case 30:
                videoCodecId = 76;
                break;
            }

            System.arraycopy(data, 0, videoFrame, 0, dataSize);
            // key frames are marked as 2 by the stream
            if (sni == 2) {
                flag = 1;
            } else {
                flag = 0;
            }
            videoInfoData = AVIOCTRLDEFs.SFrameInfo.parseContent(
                    (short) videoCodecId, flag, (byte) 0,
                    (byte) frameRate, timeStamp);
            // Video frame numbers come from the stream, not from a local counter.
            cam.videoFrameIndex = frameIndex;

            AVFrame avFrame = new AVFrame(cam.videoFrameIndex, onlineNum,
                    videoInfoData, videoFrame, dataSize);

            Log.i("AVAPIsWrapper", " Receive Video, frameSeq = " + frameIndex + " length = " + dataSize + " timestamp = " + timeStamp + " frameRate = " + frameRate);

            // Unlike the audio queue, the video queue has no size cap here.
            cam.VideoFrameQueue.addLast(avFrame);
        }

        @Override
        public void receiveAudioStream(int avIndex, byte[] data, int dataSize,
                int payloadType, int timeStamp, int sni) {
            CameraSet cam = null;
            for (int j = 0; j < cameraList.size(); ++j) {
                cam = cameraList.get(j);
                if (cam.mLine == avIndex) {
                    break;
                }
            }
            if (cam == null || cam.mLine != avIndex) {
                return;
            }
            Log.e("AVAPISWapper","Receive audio length " + dataSize);

            // When 48 audio frames are already waiting, the whole queue is flushed before the new
            // one is added, so the backlog never exceeds 48 and older audio is dropped instead of
            // delaying playback.
            if(cam.AudioFrameQueue.getCount() >=48) cam.AudioFrameQueue.removeAll();
            byte[] audioFrame = new byte[dataSize];
            byte audioInfoData[];
            int audioCodecId = 0x8c;
            byte flag = 0;
            byte channel = 0;
            byte bit = 0;
            byte onlineNum = 0;

            // Payload 5 switches to codec 0x8b with flag 0, while payloads 7 and 4 keep codec 0x8c
            // with flags 14 and 2. Any other payload is logged and dropped before a frame number
            // is used.
            switch (payloadType) {
            case 5:
                audioCodecId = 0x8b;
                flag = 0;
                break;
            case 7:
                flag = 14;
                break;
            case 4:
                flag = 2;
                break;
            default:
                Log.e("AVAPISWapper", "Not supported Audio Format " + audioCodecId);
                return;
            }

            System.arraycopy(data, 0, audioFrame, 0, dataSize);

            audioInfoData = AVIOCTRLDEFs.SFrameInfo.parseContent(
                    (short) audioCodecId, flag, channel, bit,
                    timeStamp);
            // Audio frames get locally counted numbers, starting at 1.
            cam.audioFrameIndex = cam.audioFrameIndex + 1;
            AVFrame avFrame = new AVFrame(cam.audioFrameIndex, onlineNum,
                    audioInfoData, audioFrame, dataSize);
            cam.AudioFrameQueue.addLast(avFrame);
        }
    }

    /**
     * Hands outgoing audio to the C2C line after the same lookup and liveness check as
     * avSendIOCtrl. Two 320-byte calls send timestamps 0 and 320 with sequences 0 and 1; vRec and
     * i are not passed on.
     */
    public static int avSendAudioData(int avSession, byte[] data, int len,
            byte[] vRec, int i) {
        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if (cam == null || cam.mLine != avSession) {
            return -1;
        }
        
        if (!isMediaSessionAlive(avSession)) {
            return -1;
        }

        int ret = mC2CProcess.audioPutInData(avSession, data, len, cam.mTimestamp, cam.mSequence,
                0, 4);

        cam.mTimestamp = cam.mTimestamp + len;
        cam.mSequence += 1;

        return ret;
    }

    /**
     * Only sets the flag that avAnyStreaming reads; no media is started here.
     */
    public static int avBeginStreaming(int avSession) {
        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if (cam == null || cam.mLine != avSession) {
            return -1;
        }
        
        cam.streaming = true;
        return 0;
    }

    public static int avStopStreaming(int avSession) {
        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if (cam == null || cam.mLine != avSession) {
            return -1;
        }
        cam.streaming = false;
        return 0;
    }

    /**
     * True when any entry with a non-negative line ID is streaming; false for an empty list.
     */
    public static boolean avAnyStreaming() {
        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine >= 0 && cam.streaming)
                return true;
        }
        return false;
    }

    /**
     * Shared by all commands: any type 0x101 reply writes it and avClientStart3 reads it. It
     * starts at -1.
     */
    private static int nServType = -1;

    public synchronized static int avRecvFrameData(int avSession, byte[] frameData, int frameDataSize,
            byte[] frameInfo, int frameInfoSize, int[] frameIndex) {
        return AV_ER_NoERROR;
    }

    /**
     * Removes the oldest queued video frame and writes it out, returning its length. It returns -1
     * for an unknown line or an empty queue, and AV_ER_BUFPARA_MAXSIZE_INSUFF when the frame
     * exceeds videoBufSize; by then the frame has already been dequeued and is discarded.
     */
    public synchronized static int avRecvFrameData2(int avSession,
                byte[] videoBuf, int videoBufSize, int[] outBufSize,
                int[] outFrameSize, byte[] frameInfo, int frameInfoSize,
                int[] outFrameInfoSize, int[] timeStamp) {

        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if (cam == null || cam.mLine != avSession) {
            return -1;
        }
        AVFrame mAVFrame = cam.VideoFrameQueue.removeHead();
        if (mAVFrame == null) {
            return -1;
        }
        if (mAVFrame.frmData.length > videoBufSize) {
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        }
        System.arraycopy(mAVFrame.frmData, 0, videoBuf, 0,
                mAVFrame.frmData.length);
        outBufSize[0] = mAVFrame.frmData.length;
        // frameInfo layout written here: bytes 0-1 hold the little-endian codec ID, byte 2 the
        // flags, byte 3 the camera index, byte 4 the online count and bytes 12-15 the
        // little-endian timestamp. Other bytes are left unchanged, 24 is reported as the size, and
        // frameInfo must hold at least 16 bytes.
        System.arraycopy(Packet.shortToByteArray_Little(mAVFrame.getCodecId()), 0, frameInfo, 0, 2);
        frameInfo[2] = mAVFrame.getFlags();
        frameInfo[3] = mAVFrame.getCamIndex();
        frameInfo[4] = mAVFrame.getOnlineNum();
        System.arraycopy(Packet.intToByteArray_Little(mAVFrame.getTimeStamp()),0,frameInfo, 12, 4);
        outFrameInfoSize[0] = 24;
        // The timeStamp out slot receives the frame number; the timestamp itself is already in
        // frameInfo.
        timeStamp[0] = (int) mAVFrame.getFrmNo();
        Log.i("AVAPIsWrapper", " avRecvFrameData2 avIndex= " + avSession
                + " FrmNo= " + mAVFrame.getFrmNo() + " length = "
                + mAVFrame.frmData.length + " Time: " + mAVFrame.getTimeStamp());
        return mAVFrame.frmData.length;
    }

    /**
     * Audio counterpart of avRecvFrameData2 with the same frameInfo layout; it returns
     * AV_ER_DATA_NOREADY for an unknown line or an empty queue. audioBufSize is not compared, so
     * audioBuf must be big enough for the frame.
     */
    public synchronized static int avRecvAudioData(int avSession,
            byte[] audioBuf, int audioBufSize, byte[] frameInfo,
            int frameInfoSize, int[] timeStamp) {
        CameraSet cam = null;
        for (int j = 0; j < cameraList.size(); ++j) {
            cam = cameraList.get(j);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if (cam == null || cam.mLine != avSession) {
            return AV_ER_DATA_NOREADY;
        }
        AVFrame frm=cam.AudioFrameQueue.removeHead();
        if(frm==null)
            return AV_ER_DATA_NOREADY;
        System.arraycopy(frm.frmData, 0, audioBuf, 0, frm.frmData.length);
        System.arraycopy(Packet.shortToByteArray_Little(frm.getCodecId()), 0, frameInfo, 0, 2);
        frameInfo[2] = frm.getFlags();
        frameInfo[3] = frm.getCamIndex();
        frameInfo[4] = frm.getOnlineNum();
        System.arraycopy(Packet.intToByteArray_Little(frm.getTimeStamp()),0,frameInfo, 12, 4);
        timeStamp[0] = (int) frm.getFrmNo();

        return frm.frmData.length;
    }

    /**
     * Registry of open lines. avClientStart3 adds entries; isMediaSessionAlive removes dead or
     * same-UID lines, and IOTC_Session_Check removes an entry on an account mismatch. Every lookup
     * is a linear scan by mLine.
     */
    private static LinkedList<CameraSet> cameraList = new LinkedList<CameraSet>();

    /**
     * Reports the transport of a live line when account matches the stored one, ignoring case. A
     * mismatch removes the entry and returns -1, as do unknown or dead lines.
     */
    public synchronized static int IOTC_Session_Check(int avSession, String account,
            St_SInfo info) {

        CameraSet cam = null;
        int i = 0;
        for (i = 0; i < cameraList.size(); ++i) {
            cam = cameraList.get(i);
            if (cam.mLine == avSession) {
                break;
            }
        }
        if (i >= cameraList.size() || cam == null || cam.mLine != avSession) {
            return -1;
        }
        
        if (!isMediaSessionAlive(avSession)) {
            return -1;
        }

        if (account.equalsIgnoreCase(cam.mAccount)) {
            int mode = C2CHandle.getInstance().queryTransmissionMode(cam.mLine);
            // LAN is reported as is, UDP relay as RELAY, and any other mode, including
            // C2C_TRANS_MODE_NONE, as P2P.
            if(mode == C2C_TRANS_MODE_LAN)
                info.Mode = C2C_TRANS_MODE_LAN;
            else if(mode == C2C_TRANS_MODE_RELAY||mode == C2C_TRANS_MODE_UDP_RELAY)
                info.Mode = C2C_TRANS_MODE_RELAY;
            else info.Mode = C2C_TRANS_MODE_P2P;
            return IOTC_ER_NoERROR;
        } else {
            cameraList.remove(i);
        }
        
        return -1;
    }

    /**
     * Broadcasts a LAN query and blocks until a receiver thread stops collecting replies, then
     * returns one st_LanSearchInfo per camera found, or null when none was stored. Replies are
     * merged by UID, so a camera that answers twice appears once, and collection ends once 1 s
     * passes with no reply.
     */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] num, int timeoutMs, byte[] resbuf, int bufMaxSize) {
        searchThread = true;
        camera_list = new LocalCamera[100];
        for (int i = 0; i < camera_list.length; ++i) {
            camera_list[i] = null;
        }

        new Thread() {
            @Override
            public void run() {
                // The query is a fixed 14-byte command at the front of a 255-byte buffer, and only
                // those 14 bytes are sent.
                byte[] query = new byte[255];
                byte[] command = { 84, 70, 84, 69, 67, 72, 81, 85, 69, 82, 89, 44, 48, 0 };
                System.arraycopy(command, 0, query, 0, command.length);
                try {
                    // Sends from local port 10000 to port 10000 and listens on port 9999. If
                    // either socket cannot be opened or the send fails, both references are nulled
                    // and the receive loop never runs.
                    sendsock = new DatagramSocket(10000);
                    sendsock.setBroadcast(true);
                    recvsock = new DatagramSocket(9999);
                    // The system property lan.search.address sends the query elsewhere than the
                    // broadcast address (the tests send it to this machine).
                    InetAddress broadcast = InetAddress.getByName(System.getProperty("lan.search.address", "255.255.255.255"));
                    DatagramPacket packet = new DatagramPacket(query, 14, broadcast, 10000);
                    sendsock.send(packet);
                } catch (SocketException e) {
                    Log.d("IOTCAPIs", "Socket fail");
                    e.printStackTrace();
                    sendsock = null;
                    recvsock = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendsock = null;
                    recvsock = null;
                }

                boolean keepReceiving = true;
                while (sendsock != null && recvsock != null && keepReceiving) {
                    // Each reply gets a fresh 1024-byte buffer, and a receive that waits 1 s
                    // without data ends the search.
                    byte[] recvBuf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                    try {
                        recvsock.setSoTimeout(1000);
                        recvsock.receive(packet);
                        byte[] data = packet.getData();
                        // Up to bufMaxSize bytes of the raw reply buffer are copied into resbuf,
                        // so resbuf ends up holding the last reply received.
                        for (int i = 0; i < data.length && i < bufMaxSize; ++i) {
                            resbuf[i] = data[i];
                        }
                        // A reply with 12 or more comma fields is read as plain text and one with
                        // exactly 3 as an encrypted record; any other count stops the search.
                        String[] fields = new String(data, 0, packet.getLength()).split(",");
                        if (fields.length >= 12) {
                            // plain reply
                            String imei = fields[9];
                            String mac = fields[10];
                            String deviceId = fields[2];
                            String[] address = fields[3].split(":");
                            String ip = address[0];
                            String port = address[1];
                            String encryptedUid = fields[11];
                            String version = fields.length > 12 ? fields[12] : null;
                            String bronciUID = fields.length > 13 ? fields[13] : null;
                            String bronciPassword = fields.length > 14 ? fields[14] : "";
                            int j;
                            // Updates the slot whose UID equals the reply's. Otherwise j reaches
                            // the array length and the reply takes the first empty slot, so once
                            // all 100 slots are full a new camera is dropped.
                            for (j = 0; j < camera_list.length; ++j) {
                                if (camera_list[j] != null
                                        && camera_list[j].getBronciUID().compareTo(bronciUID) == 0) {
                                    camera_list[j].update(mac, imei, deviceId, ip, encryptedUid, version,
                                            bronciUID, bronciPassword);
                                    break;
                                }
                            }
                            if (j == camera_list.length) {
                                for (int k = 0; k < camera_list.length; ++k) {
                                    if (camera_list[k] == null || camera_list[k].getUID().compareTo("") == 0) {
                                        camera_list[k] = new LocalCamera(mac, imei, deviceId, ip, encryptedUid,
                                                version, bronciUID, bronciPassword);
                                        break;
                                    }
                                }
                            }
                            keepReceiving = true;
                        } else if (fields.length == 3) {
                            // encrypted reply
                            ByteArrayInputStream encrypted = new ByteArrayInputStream(
                                    Base64.decode(fields[2].getBytes(), Base64.DEFAULT));
                            ByteArrayOutputStream decrypted = new ByteArrayOutputStream(10240);
                            AESEncryptDecrypt.aesDecrypt(encrypted, "AES_KEY_PLACEHOLDER".toCharArray(), null,
                                    AESEncryptDecrypt.AESCipherType.AES_CIPHER_ECB_PKCS5PADDING, decrypted);
                            try {
                                String[] plain = new String(decrypted.toByteArray(), "UTF-8").split(",");
                                String imei = plain[7];
                                String mac = plain[8];
                                String deviceId = plain[0];
                                String[] address = plain[1].split(":");
                                String ip = address[0];
                                String port = address[1];
                                String encryptedUid = plain[9];
                                String version = plain.length > 10 ? plain[10] : null;
                                String bronciUID = plain.length > 11 ? plain[11] : null;
                                String bronciPassword = plain.length > 12 ? plain[12] : "";
                                int j;
                                for (j = 0; j < camera_list.length; ++j) {
                                    if (camera_list[j] != null
                                            && camera_list[j].getBronciUID().compareTo(bronciUID) == 0) {
                                        camera_list[j].update(mac, imei, deviceId, ip, encryptedUid, version,
                                                bronciUID, bronciPassword);
                                        break;
                                    }
                                }
                                if (j == camera_list.length) {
                                    for (int k = 0; k < camera_list.length; ++k) {
                                        if (camera_list[k] == null || camera_list[k].getUID().compareTo("") == 0) {
                                            camera_list[k] = new LocalCamera(mac, imei, deviceId, ip, encryptedUid,
                                                    version, bronciUID, bronciPassword);
                                            break;
                                        }
                                    }
                                }
                                keepReceiving = true;
                            } catch (UnsupportedEncodingException e) {
                                // Undecodable plaintext stops the search; other exceptions in the
                                // receive path reach the outer handler, which also stops it.
                                Log.e("AES", e.getMessage(), e);
                                keepReceiving = false;
                            }
                        } else {
                            keepReceiving = false;
                        }
                    } catch (SocketTimeoutException e) {
                        Log.d("IOTCAPIs", "Timeout");
                        keepReceiving = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("IOTCAPIs", "receive fail");
                        keepReceiving = false;
                    }
                }
                // Both sockets are closed here, so ports 10000 and 9999 are free for the next
                // search.
                if (sendsock != null) {
                    sendsock.close();
                }
                if (recvsock != null) {
                    recvsock.close();
                }
                // Clearing the flag releases the caller polling below.
                searchThread = false;
            }
        }.start();

        // Polls every 500 ms, so the call can return up to half a second after the thread ends.
        while (searchThread) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Counts filled slots from the front up to the first null; slots are filled in order, so
        // this counts every camera found.
        int count = 0;
        while (count < camera_list.length && camera_list[count] != null) {
            ++count;
        }

        st_LanSearchInfo[] infos = null;
        if (count > 0) {
            infos = new st_LanSearchInfo[count];
            for (int i = 0; i < count; ++i) {
                infos[i] = new st_LanSearchInfo(camera_list[i].getBronciUID(),
                        camera_list[i].getAddress(), camera_list[i].getBronciPassword());
            }
        }
        return infos;
    }

    /**
     * Returns whether the line's media session is still up, and prunes cameraList along the way.
     * The entry is removed when its session is dead, and every other entry with the same UID under
     * a different line is terminated and removed whether this one is alive or not. At most one
     * line per UID survives a check, and list positions can shift across the call.
     */
    private synchronized static boolean isMediaSessionAlive(int index) {
        CameraSet cam = null;
        int i = 0;
        for (i = 0; i < cameraList.size(); ++i) {
            cam = cameraList.get(i);
            if (cam.mLine == index) {
                break;
            }
        }
        if (i >= cameraList.size() || cam == null || cam.mLine != index) {
            return false;
        }
        boolean alive = mC2CProcess.isMediaSessionAlive(cam.mLine);
        String uid = cam.mUID;
        int line = cam.mLine;
        if (!alive) {
            cameraList.remove(i);
        }
        // drop any other line still open to the same camera
        for (int j = cameraList.size()-1; j >= 0; --j) {
            CameraSet removeCam = cameraList.get(j);
            if (uid.equalsIgnoreCase(removeCam.mUID) && line != removeCam.mLine) {
                mC2CProcess.terminate(removeCam.mLine); 
                cameraList.remove(j);
                Log.d("IOTCAPIs", "Remove Camera " + j + " UID: " + removeCam.mUID + " is " + removeCam.mLine);
            }
        }       
        return alive;
    }



    /**
     * Feeds connect events to avClientStart3. Events are ignored unless a connect is in progress
     * and the event's line matches the awaited one, so late events for finished attempts change
     * nothing.
     */
    private static class C2CConnectMessage implements
            C2CHandle.ProtocolMessageCallback {
        @Override
        public Object receiveProtocolMessage(int index, int type, int arg1,
                Bundle arg2) {
            String msg = C2CUtils.getMainEventConstantName(type);
            Log.e(TAG, "receive message = " + msg);

            if (mStartConnect) {
                if (mWaitLineConnected != index) {
                    return null;
                } else {
                    Log.e("ConnectTrace", "start connect, receive message = "
                            + msg);
                }
            } else {
                return null;
            }

            // Each accepted event records its type and argument and clears mConnectted, so only
            // the final event decides the outcome.
            mConnectted = false;
            mConnectionStatus = type;
            mConnectionStatusSubType = arg1;

            // OUTGOING_STATE and REMOTE_RSP are only logged and keep the connect waiting. Types 10
            // and 11 mark success, while busy, 404, no answer, cancel and outgoing error end the
            // wait without success.
            if (mC2CProcess.C2C_OUTGOING_STATE == type) {
                Log.e("ConnectTrace", "mC2CProcess.C2C_OUTGOING_STATE = "
                        + mC2CProcess.C2C_OUTGOING_STATE);
            } else if (mC2CProcess.C2C_OUTGOING_ERROR == type) {
                Log.e("ConnectTrace", "mC2CProcess.C2C_OUTGOING_ERROR = "
                        + mC2CProcess.C2C_OUTGOING_ERROR);
                mStartConnect = false;
            } else if (mC2CProcess.C2C_REMOTE_RSP == type) {
                Log.e("ConnectTrace", "C2C_REMOTE_RSP = " + type);

            } else if (10 == type || 11 == type) {
                C2CHandle.getInstance().queryTransmissionMode(index);
                Log.e("ConnectTrace", "mC2CProcess.C2C_RECV_BUSY = "
                        + mC2CProcess.C2C_RECV_BUSY);
                mConnectted = true;
                mStartConnect = false;
            } else if (mC2CProcess.C2C_RECV_BUSY == type) {
                Log.e("ConnectTrace", "mC2CProcess.C2C_RECV_BUSY = "
                        + mC2CProcess.C2C_RECV_BUSY);
                mStartConnect = false;
            } else if (mC2CProcess.C2C_RECV_404 == type) {
                Log.e("ConnectTrace", "mC2CProcess.C2C_RECV_404 = " + mC2CProcess.C2C_RECV_404);
                mStartConnect = false;
            } else if (mC2CProcess.C2C_NOANSWER == type) {
                Log.e("ConnectTrace", "mC2CProcess.C2C_NOANSWER = " + mC2CProcess.C2C_NOANSWER);
                mStartConnect = false;
            } else if (mC2CProcess.C2C_REQ_CANCELED == type) {
                Log.e("ConnectTrace", "mC2CProcess.C2C_REQ_CANCELED = " + mC2CProcess.C2C_REQ_CANCELED);
                mStartConnect = false;
            }
            return null;
        }
    }
}
