package com.norvevia.c2c;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Instance to control the C2C functions. The instance provides initialization, register, start connection, send command and terminate connection related settings.
 * <pre>
 * // Default settings sample:
 * C2CHandle c2cHandle = C2CHandle.getInstance();
 * <p>
 * // The server ID, Account, Password are provided from the SERVER.
 * c2cHandle.initialize(MY_SERVER_ID, MY_ACCOUNT_NAME, MY_PASSWORD);
 * <p>
 * // The account and password are provided by the SERVER.
 * c2cHandle.startRegisterProcess(MY_SERVER_ID, MY_ACCOUNT_NAME, MY_PASSWORD);
 * <p>
 * </pre>
 */
public final class C2CHandle {
    private static final String LOG_TAG = C2CHandle.class.getSimpleName();

    /**
     * Current C2C SDK version string
     */
    public static final String VERSION = "2.4.1.1";

    /**
     * Current C2C SDK build number
     */
    public static final int BUILD = 2400001;

    /**
     * Current C2C SDK DEV_CODE
     */
    public static final int DEV_CODE = 1911201;

    @Deprecated
    public static final int G711_U = 0;
    @Deprecated
    public static final int PCM_8K = 4;
    @Deprecated
    public static final int ADPCM = 5;
    @Deprecated
    public static final int PCM_11K = 6;
    @Deprecated
    public static final int PCM_16K = 7;
    @Deprecated
    public static final int G711_A = 8;
    @Deprecated
    public static final int G711_16 = 9;
    @Deprecated
    public static final int ADPCM_11K = 10;
    @Deprecated
    public static final int ADPCM_16K = 11;
    @Deprecated
    public static final int G729 = 18;
    @Deprecated
    public static final int JPG = 26;
    @Deprecated
    public static final int JPEG = 26;
    @Deprecated
    public static final int MPEG4 = 30;
    @Deprecated
    public static final int H263 = 34;
    @Deprecated
    public static final int H264 = 35;
    @Deprecated
    public static final int AAC = 96;

    /**
     * Motion Alert
     */
    public static final int ALERT_TYPE_MOTION = 1;
    /**
     * Audio Alert
     */
    public static final int ALERT_TYPE_AUDIO = 2;

    public static final int FRAME_TYPE_P = 0;
    public static final int FRAME_TYPE_I = 1;
    public static final int FRAME_TYPE_IDR = 2;

    public static final int NETWORK_MODE_UDP = 0;
    public static final int NETWORK_MODE_TCP = 1;
    public static final int NETWORK_MODE_UDP_RELAY = 2;

    public static final int QOS_STRICTEST = 0;
    public static final int QOS_STRICT = 1;
    public static final int QOS_DEFAULT = 2;
    public static final int QOS_LOOSE = 3;
    public static final int QOS_LOOSEST = 4;

    public static final int RECV_BY_RTP = 0;
    public static final int RECV_BY_PROTOCOL = 1;

    public static final int RTP_COMMAND_MESSAGE = 0x80;
    public static final int RTP_COMMAND_ACK = 0x81;
    public static final int RTP_COMMAND_ERROR = 0x82;
    public static final int RTP_COMMAND_TIMEOUT = 0x83;

    public static final int TRANS_MODE_NONE = -1;
    public static final int TRANS_MODE_P2P = 0;
    public static final int TRANS_MODE_RELAY = 1;
    public static final int TRANS_MODE_LAN = 2;
    public static final int TRANS_MODE_UDP_RELAY = 3;

    static {
        // Must run before any native method is called. It throws UnsatisfiedLinkError if the
        // library is missing, which leaves the class unusable.
        System.loadLibrary("ntil-android-c2c");
    }

    /**
     * The callback interface used by {@link #setMediaStreamCallback(MediaStreamCallback)}. Using 'setMediaStreamCallback' method then to begin/stop receive stream data.
     */
    public interface MediaStreamCallback extends PayloadType {
        /**
         * Video frame type that means P frame.
         */
        int FRAME_TYPE_P = 0;
        /**
         * Video frame type that means I frame.
         */
        int FRAME_TYPE_I = 1;
        /**
         * Video frame type that means IDR frame.
         */
        int FRAME_TYPE_IDR = 2;

        /**
         * Called when receive audio stream data from camera or device.
         *
         * @param line      The line number that the current peer allocated.
         * @param buffer    The stream data buffer that received from peer.
         * @param size      The stream data buffer size.
         * @param type      The stream data buffer type. The value is received from peer.
         * @param timeStamp The stream data timestamp number. The value is the time that the stream data generated. The value is received from peer.
         * @param seq       The stream data sequence number. The value is received from peer.
         */
        void receiveAudioStream(int line, byte[] buffer, int size, int type, int timeStamp, int seq);

        /**
         * Called when receive video stream data from camera or device.
         *
         * @param line      The line number that the current peer allocated.
         * @param buffer    The stream data buffer that received from peer.
         * @param size      The stream data buffer size.
         * @param type      The stream data buffer type. The value is received from peer.
         * @param frameType The video frame type. The value ares {@link #FRAME_TYPE_I}, {@link #FRAME_TYPE_P}, {@link #FRAME_TYPE_IDR}.
         * @param tsDelta   The actual timestamp of the frame.
         * @param size2     The stream data buffer exclude tag. This value is from the stream header.
         * @param seq       The stream data sequence number. The value is received from peer.
         */
        void receiveVideoStream(int line, byte[] buffer, int size, int type, int frameType, int tsDelta, int size2, int seq);
    }

    /**
     * The callback interface used by {@link #setProtocolMessageCallback(ProtocolMessageCallback)}.
     * Using 'setProtocolMessageCallback' method then to receive protocol messages from peer.
     */
    public interface ProtocolMessageCallback extends Message, SubEvent {
        /**
         * Called when receive messages from peer.
         *
         * @param lineId        The communication line number that the current peer connects. (Maybe this parameter is meaningless to the message.)
         * @param messageId     The received message id.
         * @param subEvent      The received message sub-event.
         * @param commandBundle The structure information bundle that will be use (depending on the information build into the structure).
         * @return The return object is depend on the formal rule.
         */
        Object receiveProtocolMessage(int lineId, int messageId, int subEvent, Bundle commandBundle);
    }

    /**
     * The callback interface used by {@link #setStreamCommandCallback(StreamCommandCallback)}.
     * Using 'setStreamCommandCallback' method then to receive RTP commands form peer.
     */
    public interface StreamCommandCallback {
        /**
         * RTP message type define value: normal message
         */
        int RTP_COMMAND_MESSAGE = 0x80;

        /**
         * RTP message type define value: message response OK
         */
        int RTP_COMMAND_ACK = 0x81;

        /**
         * RTP message type define value: message response error
         */
        int RTP_COMMAND_ERROR = 0x82;

        /**
         * RTP message type define value: message timeout
         */
        int RTP_COMMAND_TIMEOUT = 0x83;

        /**
         * Called when RTP messages are received from peer.
         *
         * @param lineId        The communication line number that the current peer connects. (Maybe this parameter is meaningless to the message.)
         * @param type          The received RTP message type.
         * @param tag           The tag name of the received RTP message.
         * @param commandMsg    The received RTP message.
         * @param commandBundle The extra information of the received RTP message.
         * @return The return object is depend on the formal rule.
         */
        String receiveCommandStream(int lineId, int type, String tag, String commandMsg, Bundle commandBundle);
    }

    /**
     * The callback interface used by {@link #setStreamStateCallback(StreamStateCallback)} mthod
     */
    public interface StreamStateCallback {
        /**
         * Called when the stream of the specified line starts.
         *
         * @param lineId The communication line number that the current peer connects. (Maybe this parameter is meaningless to the message.)
         */
        void onStreamStart(int lineId);

        /**
         * Called when the stream of the specified line stops.
         *
         * @param lineId The communication line number that the current peer connects. (Maybe this parameter is meaningless to the message.)
         */
        void onStreamStop(int lineId);
    }

    /**
     * The callback interface contain payload type
     */
    public interface PayloadType {
        /**
         * Payload type define value: G711 u type
         */
        int G711_U = 0;
        /**
         * Payload type define value: ADPCM
         */
        int ADPCM = 5;
        /**
         * Payload type define value: 8k pcm
         */
        int PCM_8K = 4;
        /**
         * Payload type define value: 11k pcm
         */
        int PCM_11K = 6;
        /**
         * Payload type define value: 16k pcm
         */
        int PCM_16K = 7;
        /**
         * Payload type define value: G711 a type
         */
        int G711_A = 8;
        /**
         * Payload type define value: 16 bit g711
         */
        int G711_16 = 9;
        /**
         * Payload type define value: 11k adpcm
         */
        int ADPCM_11K = 10;
        /**
         * Payload type define value: 16k adpcm
         */
        int ADPCM_16K = 11;
        /**
         * Payload type define value: G729
         */
        int G729 = 18;
        /**
         * Payload type define value: H263
         */
        int H263 = 34;
        /**
         * Payload type define value: H264
         */
        int H264 = 35;
        /**
         * Payload type define value: MPEG4
         */
        int MPEG4 = 30;
        /**
         * Payload type define value: JPG
         */
        int JPG = 26;
        /**
         * Payload type define value: JPEG
         */
        int JPEG = 26;
        /**
         * Payload type define value: AAC
         */
        int AAC = 96;
    }

    /**
     * The API mode definition
     */
    public interface CommandType {
        /**
         * The string type API mode
         */
        int STRING_TYPE = 0;
        /**
         * The byte array type API mode
         */
        int BYTE_TYPE = 1;
    }

    /**
     * The bye code value definition.
     */
    public interface ByeCode {
        /**
         * Normal reason without special reason
         */
        int C2C_WITHOUT_EXPLANATION = 0;
        /**
         * The lens cover is closed
         */
        int C2C_LENS_COVER_CLOSED = 0xA1;
        /**
         * SD card is ejected or nonexistent
         */
        int C2C_SD_CARD_UNAVAILABLE = 0xA2;
    }

    /**
     * The message type definition used by {@link ProtocolMessageCallback}.
     */
    public interface Message {

        int C2C_REGISTERING = 1;
        int C2C_REGISTER_AGAIN = 2;
        int C2C_REGISTER_DONE = 3;
        int C2C_REGISTER_FAIL = 4;
        int C2C_OUTGOING_STATE = 5;
        int C2C_OUTGOING_ERROR = 6;
        int C2C_INCOMING_STATE = 7;
        int C2C_INCOMING_ERROR = 8;
        int C2C_REMOTE_RSP = 9;
        int C2C_P2P_MODE = 10;
        int C2C_RELAY_MODE = 11;
        int C2C_RECV_404 = 12;
        int C2C_RECV_BUSY = 13;
        int C2C_NOANSWER = 14;
        int C2C_PACKET_LOSS = 15;
        int C2C_CALL_TERMINATED = 16;
        int C2C_CONNECT_TIMEOUT = 17;

        /**
         * The message type of the scanning timeout in the LAN
         */
        int C2C_LAN_SCAN_TIMEOUT = 18;
        /**
         * The message type of the scanning error in the LAN
         */
        int C2C_LAN_SCAN_ERROR = 19;

        /**
         * The message type of handling user defined commands
         */
        int C2C_COMMAND_MESSAGE = 20;
        /**
         * The message type of the command reported error
         */
        int C2C_COMMAND_ERROR = 21;
        /**
         * The message type of the command reported OK
         */
        int C2C_COMMAND_ACK = 22;

        /**
         * The message type of the video resolution is decreased.
         */
        int C2C_QOS_LEVEL_DOWN = 23;
        /**
         * The message type of the video resolution is increased.
         */
        int C2C_QOS_LEVEL_UP = 24;

        int C2C_LOGOUT_BY_SVR = 25;
        int C2C_RELEASE_DONE = 26;
        int C2C_RELEASE_FAIL = 27;
        int C2C_RECV_ALERT = 28;
        int C2C_SETUP_DONE = 29;
        int C2C_SETUP_ERROR = 30;
        int C2C_RECV_4XX = 31;
        int C2C_ARDT_DONE = 32;
        int C2C_ARDT_FAIL = 33;
        int C2C_RELEASE_REQ = 34;
        int C2C_ARDT_REQ = 35;
        /**
         * The message type of cancel the request
         */
        int C2C_REQ_CANCELED = 36;

        int C2C_INFO_MSG = 37;
        int C2C_INFO_ACK = 38;

        /**
         * The message type of handling user defined byte[] type commands
         */
        int C2C_BYTE_MESSAGE = 39;
        /**
         * The message type of the byte[] type command reported error
         */
        int C2C_BYTE_ERROR = 40;
        /**
         * The message type of the byte[] type command reported OK
         */
        int C2C_BYTE_ACK = 41;

        int C2C_CONNECT_STATE = 42;
        int C2C_CONNECT_ERROR = 43;
        int C2C_CONNECT_P2P = 44;
        int C2C_CONNECT_RELAY = 45;

        int C2C_NOTIFY_DONE = 46;
        int C2C_NOTIFY_ERROR = 47;
        int C2C_SERVICE_READY = 48;
        int C2C_COMMAND_PROCESS = 49;
        int C2C_BYTE_PROCESS = 50;

        int C2C_LOGOUT_DONE = 51;
        int C2C_LOGOUT_FAIL = 52;
        int C2C_INFO_ERROR = 53;

        int C2C_INCOMING_DETECTED = 54;
        int C2C_RELAY_TO_P2P_DONE = 55;
        int C2C_RELAY_TO_P2P_FAIL = 56;
        int C2C_ARTP_DONE = 57;
        int C2C_ARTP_FAIL = 58;
        int C2C_ARTP_END = 59;

        int C2C_SP_INFO_DONE = 60;
        int C2C_SP_INFO_UPDATE = 61;

        int C2C_SEND_IOT_DONE = 62;
        int C2C_SEND_IOT_FAIL = 63;

        int C2C_SEND_ALERT_DONE = 64;
        int C2C_SEND_ALERT_FAIL = 65;

        int C2C_RELAY_ALERT = 66;

        int C2C_MAIN_TASK_BLOCKING = 67;

        int C2C_RUNNING_CHECK = 68;

        /**
         * The message type of that audio QoS is decreased
         */
        int C2C_AUDIO_QOS_DOWN = 69;
        /**
         * The message type of that audio QoS is increased
         */
        int C2C_AUDIO_QOS_UP = 70;

        /**
         * The message type of reported that IoT ACK has been removed from the internal waiting queue
         */
        int C2C_IOT_ACK_RECYCLED = 71;

        /**
         * The message type of reported that command ACK has been removed from the internal waiting queue
         */
        int C2C_CMD_ACK_RECYCLED = 72;

        /**
         * The message type of reported that current P2P/Relay transport mode is changing
         */
        int C2C_P2P_MODE_CHANGING = 73;
    }

    public interface SubEvent {
        /**
         * Normal
         */
        int C2C_SUCCESS = 0;
        /**
         * Error occur, please check the log
         */
        int C2C_ERROR_OCCUR = 0x01;
        int C2C_UNAUTHORIZED = 0x02;
        int C2C_INVALID_ACCOUNT = 0x03;
        /**
         * Disconnect from server
         */
        int C2C_SRV_DISCONNECT = 0x04;
        /**
         * No response from server
         */
        int C2C_SRV_NO_RESP = 0x05;
        /**
         * Need to auth to the peer when receiving incoming call
         */
        int C2C_NEED_AUTH = 0x06;
        int C2C_PROCESSING = 0x07;
        int C2C_REMOTE_BUSY = 0x08;
        int C2C_REMOTE_UNREACHED = 0x09;
        int C2C_REMOTE_NO_RESP = 0x0A;
        int C2C_LOCAL_BUSY = 0x0B;
        /**
         * The byte or command message is too large
         */
        int C2C_MESSAGE_TOO_LARGE = 0x0C;
        int C2C_FORBIDDEN = 0x0D;
        /**
         * Current operation is timeout
         */
        int C2C_TIMEOUT = 0x0E;
        int C2C_RELAY_FAIL = 0x0F;
        int C2C_RELAY_NO_RESP = 0x10;
        int C2C_UNAVAILABLE = 0x11;
        int C2C_INVALID_ARGS = 0x12;
        int C2C_INVALID_STATE = 0x13;
        int C2C_SOCKET_ERROR = 0x14;
        int C2C_STARTUP_FAIL = 0x15;
        int C2C_GET_INFO_FAIL = 0x16;
        int C2C_NOT_ALLOWED = 0x17;
        int C2C_BAD_FORMAT = 0x18;
        int C2C_OUT_OF_MEMORY = 0x19;
        /**
         * The frame processing is unknown error
         */
        int C2C_INVALID_FRAME = 0x1A;
        /**
         * The frame data overflow while receiver getting frame data
         */
        int C2C_BUFFER_OVERFLOW = 0x1B;
        int C2C_REDIRECT = 0x1C;
        int C2C_OP_DENIED = 0x1D;
        int C2C_NO_RESOURCE = 0x1E;
        int C2C_SVR_FAIL = 0x1F;
        int C2C_TRYING = 0x20;
        int C2C_OP_PENDING = 0x21;
        int C2C_PENDING_TIMEOUT = 0x22;
        int C2C_TCP_SENDER_TRY = 0x23;
        int C2C_TCP_SENDER_BUSY = 0x24;
    }

    private static C2CHandle c2cHandle = null;

    /**
     * Return the instance of C2CHandle. If the instance is never been created, create a new instance of C2CHandle and return the created instance. Otherwise, return the existed instance.
     *
     * @return a C2CHandle instance
     */
    public static C2CHandle getInstance() {
        if (null == c2cHandle) {
            Log.i(LOG_TAG, "Version is " + VERSION + ", Build " + BUILD + ", DEV_CODE " + DEV_CODE);
            c2cHandle = new C2CHandle();
            Log.i(LOG_TAG, "Native c2c library version is " + c2cHandle.getSDKVersion());
        }
        return c2cHandle;
    }

    /**
     * The tag that marks a Base64 encoded byte command in a string message.
     */
    private final String BASE64_COMMAND_TAG = "B64MSG";

    private boolean mUseVersion2 = false;

    private C2CHandle() {
    }

    private boolean mLogEnabled;
    private boolean mLocalAuthenticationEnabled;

    private ProtocolMessageCallback mProtocolMessageCallback;
    private StreamCommandCallback mStreamCommandCallback;
    private StreamStateCallback mStreamStateCallback;
    private MediaStreamCallback mMediaStreamCallback;

    /**
     * Is the log to print.
     *
     * @return Whether the log is to print.
     */
    public boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * Set the log to print.
     *
     * @param logEnabled true is to print the log, or else.
     */
    public void setLogEnabled(boolean logEnabled) {
        mLogEnabled = logEnabled;
        if (mLogEnabled) {
            logInfo("enabled the log to print.");
        } else {
            logInfo("disabled the log to print");
        }
    }

    /**
     * All four log helpers print only while setLogEnabled(true) is in effect. Messages sent while
     * disabled are dropped, not queued.
     */
    private void logDebug(String message) {
        if (mLogEnabled) {
            Log.d(LOG_TAG, message);
        }
    }

    private void logInfo(String message) {
        if (mLogEnabled) {
            Log.i(LOG_TAG, message);
        }
    }

    private void logWarning(String message) {
        if (mLogEnabled) {
            Log.w(LOG_TAG, message);
        }
    }

    private void logError(String message) {
        if (mLogEnabled) {
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Use the SDK version 2
     */
    public void enableVersion2() {
        // The Java flag chooses which native send functions the sendCommandByProtocol methods use.
        // The native call switches the library itself. Set both before sending commands.
        mUseVersion2 = true;
        _enableVersion2();
    }

    /**
     * Set the callback instance for protocol message.
     *
     * @param callback The callback instance.
     */
    public void setProtocolMessageCallback(ProtocolMessageCallback callback) {
        mProtocolMessageCallback = callback;
    }

    /**
     * Set the callback instance for stream command.
     *
     * @param callback The callback instance.
     */
    public void setStreamCommandCallback(StreamCommandCallback callback) {
        mStreamCommandCallback = callback;
    }

    /**
     * Set the callback instance for stream state.
     *
     * @param callback The callback instance.
     */
    public void setStreamStateCallback(StreamStateCallback callback) {
        // The field is assigned before native is notified, so stream state callbacks raised by
        // _streamingCallback can already reach this instance.
        mStreamStateCallback = callback;
        _streamingCallback();
    }

    /**
     * Set the callback instance for media stream.
     *
     * @param callback The callback instance.
     */
    public void setMediaStreamCallback(MediaStreamCallback callback) {
        mMediaStreamCallback = callback;
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * Protocol message callback method.
     *
     * @param lineId    Current communication line id.
     * @param msgCode   The ntil command message id.
     * @param subStatus The sub status of command message.
     * @param data      The data object array depend on the formal rules.
     * @return The return object is depend on the formal rule.
     */
    private Object ProtocolMessageCallback(int lineId, int msgCode, int subStatus, Object... data) {
        // With no callback set, nothing is built and null goes back to native.
        if (mProtocolMessageCallback != null) {
            Bundle commandBundle = new Bundle();

            if (data != null) {
                // The literals 3, 5, 7 and subStatus 7 have the same values as
                // Message.C2C_REGISTER_DONE, C2C_OUTGOING_STATE, C2C_INCOMING_STATE and
                // SubEvent.C2C_PROCESSING. The branches are tested in order and the first match
                // wins.
                if (3 == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putString("token", null == data[1] ? "" : (String) data[1]);
                } else if (5 == msgCode && 7 == subStatus) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putString("localId", null == data[1] ? "" : (String) data[1]);
                    commandBundle.putInt("authLevel", null == data[2] ? Integer.MIN_VALUE : (Integer) data[2]);
                    commandBundle.putString("customInfo", null == data[3] ? "" : (String) data[3]);
                } else if (7 == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putString("localId", null == data[1] ? "" : (String) data[1]);
                    commandBundle.putInt("authLevel", null == data[2] ? Integer.MIN_VALUE : (Integer) data[2]);
                    commandBundle.putString("customInfo", null == data[3] ? "" : (String) data[3]);
                } else if (Message.C2C_RELEASE_DONE == msgCode) {
                    commandBundle.putInt("socket", null == data[0] ? Integer.MIN_VALUE : (Integer) data[0]);
                    commandBundle.putInt("mode", null == data[1] ? Integer.MIN_VALUE : (Integer) data[1]);
                    commandBundle.putInt("relayCalleePort", null == data[2] ? Integer.MIN_VALUE : (Integer) data[2]);
                    commandBundle.putInt("relayCallerPort", null == data[3] ? Integer.MIN_VALUE : (Integer) data[3]);
                    commandBundle.putString("peerIPAddr", null == data[4] ? "" : (String) data[4]);
                    commandBundle.putInt("peerPort", null == data[5] ? Integer.MIN_VALUE : (Integer) data[5]);
                } else if (Message.C2C_COMMAND_MESSAGE == msgCode) {
                    commandBundle = processCommandAckOrMsg(commandBundle, data);
                } else if (Message.C2C_COMMAND_ERROR == msgCode) {
                    // data[0] is either a peer id string or an integer code. The two are told
                    // apart by runtime type, not by subStatus.
                    if (!(data[0] instanceof Integer)) {
                        commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    } else {
                        commandBundle.putInt("code", null == data[0] ? Integer.MIN_VALUE : (Integer) data[0]);
                    }
                } else if (Message.C2C_COMMAND_ACK == msgCode) {
                    commandBundle = processCommandAckOrMsg(commandBundle, data);
                } else if (Message.C2C_SEND_IOT_DONE == msgCode) {
                    // Unlike the other string fields, msg is stored as received, so a null stays
                    // null in the bundle.
                    commandBundle.putString("msg", (String) data[0]);
                    commandBundle.putInt("code", null == data[1] ? Integer.MIN_VALUE : (Integer) data[1]);
                } else if (Message.C2C_SEND_IOT_FAIL == msgCode) {
                    commandBundle.putString("msg", (String) data[0]);
                    commandBundle.putInt("code", null == data[1] ? Integer.MIN_VALUE : (Integer) data[1]);
                } else if (Message.C2C_RECV_ALERT == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putString("msg", null == data[1] ? "" : (String) data[1]);
                    commandBundle.putString("appendix", null == data[2] ? "" : (String) data[2]);
                } else if (Message.C2C_BYTE_ERROR == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                } else if (Message.C2C_BYTE_MESSAGE == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    // The byte payload is stored by reference with no null check.
                    commandBundle.putByteArray("msg", (byte[]) data[1]);
                } else if (Message.C2C_BYTE_ACK == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putByteArray("msg", (byte[]) data[1]);
                } else if (Message.C2C_SETUP_DONE == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putInt("type", null == data[1] ? Integer.MIN_VALUE : (Integer) data[1]);
                } else if (Message.C2C_SETUP_ERROR == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    // The error int is read only when subStatus is 1, which equals
                    // SubEvent.C2C_ERROR_OCCUR. Otherwise data[1] is ignored.
                    if (1 == subStatus) {
                        commandBundle.putInt("error", null == data[1] ? Integer.MIN_VALUE : (Integer) data[1]);
                    }
                } else if (Message.C2C_CALL_TERMINATED == msgCode || Message.C2C_REQ_CANCELED == msgCode) {
                    commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
                    commandBundle.putString("localId", null == data[1] ? "" : (String) data[1]);
                    commandBundle.putInt("authLevel", null == data[2] ? Integer.MIN_VALUE : (Integer) data[2]);
                    commandBundle.putString("customInfo", null == data[3] ? "" : (String) data[3]);
                    commandBundle.putInt("byeCode", null == data[4] ? 0 : (Integer) data[4]);
                } else if (Message.C2C_RELAY_ALERT == msgCode) {
                    commandBundle.putInt("remainTime", null == data[0] ? 0 : (Integer) data[0]);
                    commandBundle.putInt("remainTraffic", null == data[1] ? 0 : (Integer) data[1]);
                }
            }

            logDebug("[ProtocolMessageCallback] callback to 'receiveProtocolMessage' method");
            return mProtocolMessageCallback.receiveProtocolMessage(lineId, msgCode, subStatus, commandBundle);
        }
        return null;
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * The method that process the command ACK and message.
     *
     * @param commandBundle The bundle that will be transfer to the application layer.
     * @param data          The data that transfer from the JNI interface to the application layer.
     * @return The bundle of this method.
     */
    private Bundle processCommandAckOrMsg(Bundle commandBundle, Object... data) {
        if (data != null) {
            commandBundle.putString("peerId", null == data[0] ? "" : (String) data[0]);
            String msg = (String) data[1];
            if (!TextUtils.isEmpty(msg) && msg.contains(BASE64_COMMAND_TAG)) {
                // The tag is matched anywhere in the string, but only the text after the first ';'
                // is decoded. Invalid Base64 makes Base64.decode throw IllegalArgumentException
                // back to native.
                String message = parseParamMessage(data[1]);

                byte[] msgByte;
                // The padding flag is chosen from the trailing character, so input encoded with or
                // without '=' both decode.
                if (message.endsWith("=")) {
                    msgByte = Base64.decode(message, Base64.DEFAULT);
                } else {
                    msgByte = Base64.decode(message, Base64.NO_PADDING);
                }
                commandBundle.putString("msg", msg);
                commandBundle.putInt("type", RECV_BY_PROTOCOL);
                commandBundle.putByteArray("data", msgByte);
            } else {
                commandBundle.putInt("type", RECV_BY_RTP);
                commandBundle.putString("msg", null == data[1] ? "" : (String) data[1]);
            }
            return commandBundle;
        }
        return commandBundle;
    }

    /**
     * Private underlying implementation method. Parse the parameter message.
     *
     * @param data The data object.
     * @return The data that parsed.
     */
    private String parseParamMessage(Object... data) {
        if (null == data[0]) {
            logError("parseParamMessage param is null.");
            return "";
        }
        if (!(data[0] instanceof String)) {
            logError("parseParamMessage param is not message.");
            return "";
        }
        String msg = (String) data[0];
        String message = "";

        try {
            message = msg.substring(msg.indexOf(";") + 1, msg.length());
        } catch (Exception e) {
            logError("parseParamMessage failed e = " + e);
        }

        logDebug("parseParamMessage msg = " + message);
        return message;
    }

    /**
     * Reads the leading 4-byte little-endian type written by generateByteArray. For example, bytes
     * 01 00 00 00 give 1. The data must be strictly longer than 4 bytes, so a bare 4-byte header
     * with no payload still yields Integer.MIN_VALUE.
     */
    private int parseType(byte[] data) {
        byte[] temp = new byte[4];
        if (data != null && data.length > 4) {
            System.arraycopy(data, 0, temp, 0, 4);
            return byteArrayToInteger(temp);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the payload after the 4-byte type prefix. It returns an empty array, never null,
     * when data is null or 4 bytes or shorter.
     */
    private byte[] parseMessageByteArray(byte[] data) {
        byte[] temp = new byte[0];
        if (data != null && data.length > 4) {
            temp = new byte[data.length - 4];
            System.arraycopy(data, 4, temp, 0, data.length - 4);
        }
        return temp;
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * Stream command callback method.
     *
     * @param lineId     Current communication line id.
     * @param msgCode    The ntil command message id.
     * @param tagName    The tag name of the message.
     * @param commandMsg The message data.
     * @return The return object is depend on the formal rule.
     */
    private String StreamCommandCallback(int lineId, int msgCode, String tagName, byte[] commandMsg) {
        if (mStreamCommandCallback != null) {
            logDebug("[StreamCommandCallback] callback to 'receiveCommandStream' method");
            Bundle commandBundle = getExtraBundle(msgCode, tagName, commandMsg);
            return mStreamCommandCallback.receiveCommandStream(lineId, msgCode, tagName, new String(commandMsg), commandBundle);
        }
        return null;
    }

    /**
     * Only RTP_COMMAND_MESSAGE and RTP_COMMAND_ACK with the B64MSG tag fill the bundle. Every
     * other case returns an empty Bundle, not null. Unlike processCommandAckOrMsg, "msg" here
     * holds the stripped Base64 text, not the tagged string.
     */
    private Bundle getExtraBundle(int msgCode, String tagName, byte[] commandMsg) {
        Bundle extraBundle = new Bundle();
        String msg = new String(commandMsg);
        if (msgCode == StreamCommandCallback.RTP_COMMAND_MESSAGE || msgCode == StreamCommandCallback.RTP_COMMAND_ACK) {
            if (!TextUtils.isEmpty(msg) && msg.contains(BASE64_COMMAND_TAG)) {
                String message = parseParamMessage(msg);

                byte[] msgByte;
                if (message.endsWith("=")) {
                    msgByte = Base64.decode(message, Base64.DEFAULT);
                } else {
                    msgByte = Base64.decode(message, Base64.NO_PADDING);
                }
                extraBundle.putString("msg", message);
                extraBundle.putInt("type", RECV_BY_PROTOCOL);
                extraBundle.putByteArray("data", msgByte);
            }
        }
        return extraBundle;
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * Stream start callback method.
     *
     * @param lineId Current communication line id.
     */
    private void StreamStartCallback(int lineId) {
        if (mStreamStateCallback != null) {
            logDebug("[StreamStartCallback] callback to 'onStreamStart' method");
            mStreamStateCallback.onStreamStart(lineId);
        }
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * Stream close callback method.
     *
     * @param lineId Current communication line id.
     */
    private void StreamCloseCallback(int lineId) {
        if (mStreamStateCallback != null) {
            logDebug("[StreamCloseCallback] callback to 'onStopStart' method");
            mStreamStateCallback.onStreamStop(lineId);
        }
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * Video stream callback method.
     *
     * @param lineId    Current communication line id.
     * @param buffer    The stream data buffer.
     * @param size      The stream buffer size.
     * @param type      The payload type of the stream data. @see {@link PayloadType}
     * @param frameType The frame type of the video stream data. @see {@link MediaStreamCallback}
     * @param timeStamp The time stamp of the stream data.
     * @param size2     The stream data buffer size exclude tag. This value is from the stream header.
     * @param sequence  The sequence of the stream data.
     */
    private void VideoStreamCallback(int lineId, byte[] buffer, int size, int type, int frameType, int timeStamp, int size2, int sequence) {
        if (mMediaStreamCallback != null) {
            logDebug("[VideoStreamCallback] callback to 'receiveVideoStream' method");
            mMediaStreamCallback.receiveVideoStream(lineId, buffer, size, type, frameType, timeStamp, size2, sequence);
        }
    }

    /**
     * Private underlying implementation method. The implementation method of the call from the bottom layer to the JNI interface to the application layer.
     * Audio stream callback method.
     *
     * @param lineId    Current communication line id.
     * @param buffer    The stream data buffer.
     * @param size      The stream buffer size.
     * @param type      The payload type of the stream data. @see {@link PayloadType}
     * @param timeStamp The time stamp of the stream data.
     * @param sequence  The sequence of the stream data.
     */
    private void AudioStreamCallback(int lineId, byte[] buffer, int size, int type, int timeStamp, int sequence) {
        if (mMediaStreamCallback != null) {
            logDebug("[VideoStreamCallback] callback to 'receiveAudioStream' method");
            mMediaStreamCallback.receiveAudioStream(lineId, buffer, size, type, timeStamp, sequence);
        }
    }

    // ----------------------------------- Native Initialization Controller Start ----------------------------->>

    /**
     * The method to initialize C2C functions with empty parameters.
     * Related to:
     * deInitialize()
     */
    public int initialize() {
        // Empty strings stand for absent server, account and password. The native result code is
        // returned unchanged.
        int ret = _initialize("", "", "");
        logInfo(String.format("initialize without parameters, return = %d", ret));
        return ret;
    }

    /**
     * The method to initialize C2C functions with parameters.
     * <p>
     * Related to:
     * {@link C2CInitInfo}
     * {@link #initialize()}
     * {@link #setLocalAuthentication(String, String, int) }
     * {@link #startRegisterProcess(String, String, String)}
     * {@link #deInitialize()}
     *
     * @param server The server address. This value can not be null.
     * @param common The account. This parameter can not be null.
     * @param value  The password. This parameter can not be null.
     */
    public int initialize(@NonNull String server, @NonNull String common, @NonNull String value) {
        int ret = _initialize(server, common, value);
        logInfo(String.format("initialize, return = %d, server = %s, account = %s", ret, server, common));
        return ret;
    }

    /**
     * The method to initialize C2C functions with the initialization information.
     *
     * @param info The initialization information. The {@link C2CAVBufferSetup} of it can not be null.
     */
    public int initialize(@NonNull C2CInitInfo info) throws NullPointerException {
        if (info == null) {
            throw new NullPointerException("C2CInitInfo could not is null");
        }

        C2CAVBufferSetup avBufferSetup = info.avBufferSetup;
        if (avBufferSetup == null) {
            throw new NullPointerException("C2CAVBufferSetup could not is null");
        }

        int ret = _initialize2(info);

        StringBuilder buffer = new StringBuilder();
        String addBuffer;
        addBuffer = ", return = " + ret;
        buffer.append(addBuffer);

        addBuffer = "\n>> max line = " + info.getMaxLine();
        buffer.append(addBuffer);

        addBuffer = "\n>> server = " + info.serverAddr;
        buffer.append(addBuffer);

        addBuffer = "\n>> account = " + info.regAccount;
        buffer.append(addBuffer);

        addBuffer = "\n>> max video frames = " + avBufferSetup.getMaxVideoFrames();
        buffer.append(addBuffer);

        addBuffer = ", max video size = " + avBufferSetup.getMaxVideoSize();
        buffer.append(addBuffer);

        addBuffer = "\n>> max audio frames = " + avBufferSetup.getMaxAudioFrames();
        buffer.append(addBuffer);

        addBuffer = ", max audio size = " + avBufferSetup.getMaxAudioSize();
        buffer.append(addBuffer);

        logInfo("initialized" + buffer.toString());
        return ret;
    }

    /**
     * @deprecated please use initialize().
     * @see #initialize(C2CInitInfo)
     */
    @Deprecated
    public int initialize2(@NonNull C2CInitInfo info) {
        return initialize(info);
    }

    /**
     * The method to de-initialize C2C functions.
     * Related to:
     * initialize(C2CInitInfo info)
     * initialize()
     */
    public int deInitialize() {
        int ret = _deInitialize();
        logInfo("deInitialized, return = " + ret);
        return ret;
    }

    /**
     * This method sets the local authentication.
     * Related to:
     * setLocalAuthenticationEnabled(boolean)
     *
     * @param userName The device ID, user name, or remote account.
     * @param password The device password.
     * @param userId   The device id.
     */
    public int setLocalAuthentication(@NonNull String userName, @NonNull String password, int userId) {
        int ret = _setLocalAuthentication(userName, password, userId);
        logInfo("set local authentication, return = " + ret + ", account = " + userName + ", id = " + userId);
        return ret;
    }

    /**
     * This method sets the local device media encryption.
     *
     * @param password The media encryption value to set.
     */
    public int setMediaEncryption(int password) {
        int ret = _setMediaEncryption(password);
        logInfo("set media encryption, return = " + ret);
        return ret;
    }

    /**
     * Is enable Local authentication.
     *
     * @return Whether the local authentication is enabled.
     */
    public boolean isLocalAuthenticationEnabled() {
        return mLocalAuthenticationEnabled;
    }

    /**
     * Set Local authentication enabled.
     *
     * @param localAuthenticationEnabled Whether the local authentication is enabled.
     */
    public void setLocalAuthenticationEnabled(boolean localAuthenticationEnabled) {
        // The native flag is set before the Java field, so isLocalAuthenticationEnabled reports
        // the new value only after native has accepted the call.
        _enableLocalAuthentication(localAuthenticationEnabled);
        mLocalAuthenticationEnabled = localAuthenticationEnabled;
        logInfo("set local authentication enabled is " + mLocalAuthenticationEnabled);
    }

    /**
     * @deprecated please use {@link #setLocalAuthenticationEnabled(boolean)}.
     */
    @Deprecated
    public void enableLocalAuthentication(boolean enable) {
        setLocalAuthenticationEnabled(enable);
    }

    /**
     * The method to start register process with a account values.
     * <p>
     * Related to:
     * initialize(String, String, String)
     * initialize(C2CInitInfo)
     * startRegisterProcess(String, String, String, String)
     * deInitialize()
     *
     * @param serverId        The server name that your account for accept the register process.
     * @param userName        The user account name.
     * @param initialPassword The user password.
     */
    public int startRegisterProcess(@NonNull String serverId, @NonNull String userName, @NonNull String initialPassword) {
        int ret = _startRegisterProcess(serverId, userName, initialPassword);
        logInfo("start register process, server = " + serverId + ", account = " + userName);
        return ret;
    }

    /**
     * The method to start register process with a account values.
     * <p>
     * Related to:
     * startRegisterProcess(String, String, String)
     *
     * @param serverId        The server name that your account for accept the register process.
     * @param userName        The user account name.
     * @param initialPassword The user password.
     * @param customizedToken The customized token.
     */
    public int startRegisterProcess(@NonNull String serverId, @NonNull String userName, @NonNull String initialPassword, @NonNull String customizedToken) {
        int ret = _startRegisterProcess2(serverId, userName, initialPassword, customizedToken);
        logInfo("start register process, server = " + serverId + ", account = " + userName + ", token = " + customizedToken);
        return ret;
    }

    /**
     * The method to logout from the server.
     */
    public int startLogoutProcess() {
        int ret = _startLogoutProcess();
        logInfo("startLogoutProcess");
        return ret;
    }

    /**
     * The method to terminate the connection.
     *
     * @param lineId The line ID that returns when the connection sets up.
     */
    public int terminateConnection(int lineId) {
        int ret = _terminateConnection(lineId);
        logInfo("terminate connection, return = " + ret + ", lineId = " + lineId);
        return ret;
    }

    /**
     * The method for starting a connection without call message.
     *
     * @param peerId       The remote device ID or remote account.
     * @param localAccount The authentication account.
     * @param userPassword The authentication password.
     */
    public int startConnection(@NonNull String peerId, @NonNull String localAccount, @NonNull String userPassword) {
        // Uses an empty call message and no forced relay.
        return startConnection(peerId, localAccount, userPassword, "", false);
    }

    /**
     * The method for starting a connection with call message.
     *
     * @param peerId          The remote device ID or remote account.
     * @param localAccount    The authentication account.
     * @param userPassword    The authentication password.
     * @param customizedToken The call message.
     */
    public int startConnection(@NonNull String peerId, @NonNull String localAccount, @NonNull String userPassword, @NonNull String customizedToken) {
        return startConnection(peerId, localAccount, userPassword, customizedToken, false);
    }

    /**
     * Generate bundle suffix.
     *
     * @param bundleSign The bundle sign.
     * @param uid        The uid.
     * @return The bundle UID.
     */
    public String generateBundleUID(@NonNull String bundleSign, @NonNull String uid) {
        return _generateBundleUID(bundleSign, uid);
    }

    /**
     * Set the LAN mode communication.
     *
     * @param transmissionMask The transmission mask.
     */
    public void setLanModeCommunication(int transmissionMask) {
        _setLanModeCommunication(transmissionMask);
    }

    /**
     * The method for starting a connection, optionally enforcing the relay mode.
     *
     * @param peerId          The remote device ID or remote account.
     * @param localAccount    The authentication account.
     * @param userPassword    The authentication password.
     * @param customizedToken The call message.
     * @param isRelay         true to enforce the relay mode.
     */
    public int startConnection(@NonNull String peerId, @NonNull String localAccount, @NonNull String userPassword, @NonNull String customizedToken, boolean isRelay) {
        // Forcing relay calls a different native entry. Both branches log the call message but
        // never the password.
        if (isRelay) {
            int ret = _startConnectionEnforceRelay(peerId, localAccount, userPassword, customizedToken);
            StringBuilder buffer = new StringBuilder();
            String addBuffer;
            addBuffer = "\n>> return = " + ret;
            buffer.append(addBuffer);

            addBuffer = "\n>> peerId = " + peerId;
            buffer.append(addBuffer);

            addBuffer = "\n>> account = " + localAccount;
            buffer.append(addBuffer);

            addBuffer = "\n>> message = " + customizedToken;
            buffer.append(addBuffer);
            logInfo("start connection enforce relay" + buffer.toString());
            return ret;
        } else {
            int ret = _startConnection(peerId, localAccount, userPassword, customizedToken);
            StringBuilder buffer = new StringBuilder();
            String addBuffer;
            addBuffer = "\n>> return = " + ret;
            buffer.append(addBuffer);

            addBuffer = "\n>> peerId = " + peerId;
            buffer.append(addBuffer);

            addBuffer = "\n>> authAccount = " + localAccount;
            buffer.append(addBuffer);

            addBuffer = "\n>> callMsg = " + customizedToken;
            buffer.append(addBuffer);
            logInfo("start connection" + buffer.toString());
            return ret;
        }
    }

    /**
     * The method that switches an enforced relay connection to P2P.
     */
    public int enforceRelaySwitchToP2P(int line) {
        return _enforceRelaySwitchToP2P(line);
    }

    /**
     * The method for acquiring user ID for registration.
     *
     * @param bundleSign The suffix.
     * @param uid        The domain.
     * @return uid
     */
    public String getRegistrationUID(@NonNull String bundleSign, @NonNull String uid) {
        String ret = _getRegistrationUID(bundleSign, uid);
        logInfo("get registration uid = " + ret + ", suffix = " + bundleSign + ", domain = " + uid);
        return ret;
    }

    /**
     * The method for acquiring the password for registration.
     *
     * @param userName The registration UID.
     * @return registrationPassword
     */
    public String getRegistrationPassword(@NonNull String userName) {
        // Only the uid is logged, never the returned password.
        String ret = _getRegistrationPassword(userName);
        logInfo("get registration password, uid = " + userName);
        return ret;
    }

    /**
     * Returns the authentication level of the line.
     *
     * @param line the line from incoming detected
     */
    public int getAuthLevel(int line) {
        return _getAuthLevel(line);
    }

    /**
     * The method for refreshing the registered information.
     */
    public int refreshRegisterProcess() {
        return _refreshRegisterProcess();
    }

    /**
     * The method for setting the notification by provider.
     */
    public int setNotificationByProvider(@NonNull String uid, int province) {
        // This explicit check turns a null uid into an immediate NullPointerException, because
        // @NonNull is only a lint hint.
        if (uid == null) {
            throw new NullPointerException("obj is null");
        }
        return _setNotificationByProvider(uid, province);
    }

    /**
     * The method for designating the target identity to which to send the notification.
     */
    public int sendNotification2DesignatedUser(@NonNull String peerId, @NonNull String uid, int province, @NonNull String authGroup) {
        return _sendNotification2DesignatedUser(peerId, uid, province, authGroup);
    }

    /**
     * The method for generating the MD5 password.
     */
    public String generatePasswordMD5(@NonNull String uid, @NonNull String authGroup) {
        return _generatePasswordMD5(uid, authGroup);
    }

    /**
     * Generate signature using hubId and secret.
     *
     * @param hubId      HUB ID associated with the secret.
     * @param secret     Secret corresponding to the  HUB ID.
     * @param milliSecss Milliseconds since January, 1, 1970.
     */
    public String createHubSignature(@NonNull String hubId, @NonNull String secret, @NonNull long milliSecss) {
        return _createHubSignature(hubId, secret, (int) (milliSecss / 1000L));
    }

    /**
     * Generate signature using id and secret.
     *
     * @param uid        The UID.
     * @param secret     Secret corresponding to this UID.
     * @param milliSecss Milliseconds since January, 1, 1970.
     */
    public String createCameraSignature(@NonNull String uid, @NonNull String secret, @NonNull long milliSecss) {
        return _createCameraSignature(uid, secret, (int) (milliSecss / 1000L));
    }

    /**
     * Generate signature using id, hubId and secret.
     *
     * @param uid        The UID.
     * @param hubId      HUB ID under which this UID belongs to.
     * @param secret     Secret corresponding to this UID.
     * @param milliSecss Milliseconds since January, 1, 1970.
     */
    public String createCameraWithHubSignature(@NonNull String uid, @NonNull String hubId, @NonNull String secret, @NonNull long milliSecss) {
        return _createCameraWithHubSignature(uid, hubId, secret, (int) (milliSecss / 1000L));
    }

    /**
     * The method that send byte command. This method is based on the specified byte length sends the byte array.
     *
     * @param uid    The peer UID
     * @param sign   The account, null is treated as empty.
     * @param secret The password, null is treated as empty.
     * @param msg    The message array that need to send.
     * @param size   the message size need to send.
     */
    public int sendByteCommand(@NonNull String uid, @NonNull String sign, @NonNull String secret, byte[] msg, int size) throws NullPointerException {
        if (uid == null) {
            logError("sendByteCommand : peerId is null");
            throw new NullPointerException("sendByteCommand : peerId is null");
        }

        if (sign == null) {
            logWarning("sendByteCommand : account is null");
            sign = "";
        }

        if (secret == null) {
            logWarning("sendByteCommand : password is null");
            secret = "";
        }

        if (msg == null) {
            logError("sendByteCommand : cmdMsg is null");
            throw new NullPointerException("sendByteCommand : cmdMsg is null");
        }

        if (size < 0) {
            String errorMsg = "sendByteCommand : cmdSize is negative, cmdSize = " + size;
            logError(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        if (size > msg.length) {
            String errorMsg = "sendByteCommand : cmdMsg size over cmdMsg array, array length = " + msg.length +
                    ", cmdSize = " + size;
            logError(errorMsg);
            throw new IndexOutOfBoundsException(errorMsg);
        }

        int ret = _sendByteCommand(uid, sign, secret, msg, size);
        logDebug("send byte command, return = " + ret + ", peerId = " + uid + ", account = " + sign + ", cmdSize = " + size);
        return ret;
    }

    /**
     * The method that send byte command via the connection line.
     *
     * @param line The line of the connection.
     * @param msg  The message array that need to send.
     * @param size the message size need to send.
     */
    public int sendByteCommandViaConnection(int line, @NonNull byte[] msg, int size) {
        int ret = _sendByteCommandViaConnection(line, msg, size);
        logDebug("send byte command via connection, return = " + ret + ", line = " + line + ", cmdSize = " + size);
        return ret;
    }

    // ----------------------------------- Native Initialization Controller End <<-----------------------------

    // ----------------------------------- Native Alert Information Controller Start --------------------------->>

    @Deprecated
    public int setNotification(@NonNull String uid, @NonNull String sign, int status) {
        validateNotificationParams(uid, status);
        return _setNotification(uid, sign, status);
    }

    @Deprecated
    public int setC2CNotification(@NonNull String uid, @NonNull String sign, int status) {
        validateNotificationParams(uid, status);
        return _setC2CNotification(uid, sign, status);
    }

    @Deprecated
    public int setNotification(@NonNull String uid, @NonNull String sign, int status, @NonNull String customizedToken) {
        validateNotificationParams(uid, status);
        return _setNotification2(uid, sign, status, customizedToken);
    }

    @Deprecated
    public int setC2CNotification(@NonNull String uid, @NonNull String sign, int status, @NonNull String customizedToken) {
        validateNotificationParams(uid, status);
        return _setC2CNotification2(uid, sign, status, customizedToken);
    }

    public int setNotification(@NonNull String uid, @NonNull String sign, @NonNull String senderUid, @NonNull String senderAccount, int status, @NonNull String customizedToken) {
        validateNotificationParams(uid, status);
        return _setNotification3(uid, sign, senderUid, senderAccount, status, customizedToken);
    }

    /**
     * A null uid throws NullPointerException and a negative status throws
     * IllegalArgumentException, both before any native call. A status of 0 is allowed.
     */
    private void validateNotificationParams(String uid, int statusCode) {
        if (uid == null) {
            throw new NullPointerException("'notifyId' can not be null");
        }

        if (statusCode < 0) {
            throw new IllegalArgumentException("'code' can not be negative value");
        }
    }

    /**
     * The method that will update the notification for client-to-client.
     */
    public int setC2CNotification(@NonNull String bundleSign, @NonNull String sign, @NonNull String senderUid, @NonNull String senderAccount, int status, @NonNull String customizedToken) {
        validateNotificationParams(bundleSign, status);
        return _setC2CNotification3(bundleSign, sign, senderUid, senderAccount, status, customizedToken);
    }

    public int queryNotification(@NonNull String uid, @NonNull String sign) {
        return _queryNotification(uid, sign);
    }

    public int resetAllNotification() {
        return _resetAllNotification();
    }

    // ----------------------------------- Native Alert Information Controller End <<-----------------------------

    // ----------------------------------- Command Start ---------------------------->>

    public int sendCommandByRtp(int line, @NonNull String tag, @NonNull String appendix, boolean status) {
        return _sendCommandByRtp(line, tag, appendix, status);
    }

    @Deprecated
    public int sendCommandByRtp(int line, @NonNull String tag, @NonNull String appendix) {
        return sendCommandByRtp_StringArgs(line, tag, appendix);
    }

    @Deprecated
    public int sendCommandByRtp(int line, int messageId, @NonNull byte[] appendix, int size) {
        return sendCommandByRtp_ByteArgs(line, messageId, appendix, size);
    }

    /**
     * Sends a typed byte command over RTP by wrapping it in the B64MSG string format, so the peer
     * can use the string RTP path.
     */
    public int sendCommandByRtpWithType(int line, int messageId, @NonNull byte[] appendix, int size, boolean status) {
        return sendCommandByRtp(line, BASE64_COMMAND_TAG, generateTypeCommand(messageId, appendix, size), status);
    }

    /**
     * After enableVersion2, this goes to the version 2 native call. Otherwise it uses the older
     * string-argument native path.
     */
    public int sendCommandByProtocol(@NonNull String peerId, @NonNull String senderAccount, @NonNull String senderPass, @NonNull String appendix) {
        if (mUseVersion2) {
            return _sendCommandByProtocol(peerId, senderAccount, senderPass, appendix);
        }
        return sendCommandByProtocol_StringArgs(peerId, senderAccount, senderPass, appendix);
    }

    @Deprecated
    public int sendCommandByProtocol(@NonNull String peerId, @NonNull String senderAccount, @NonNull String senderPass, int messageId,
            @NonNull byte[] appendix, int size) {
        return sendCommandByProtocol_ByteArgs(peerId, senderAccount, senderPass, messageId, appendix, size);
    }

    /**
     * Sends a typed byte command over the protocol channel as a B64MSG string, routed by
     * mUseVersion2 as in sendCommandByProtocol.
     */
    public int sendCommandByProtocolWithType(@NonNull String peerId, @NonNull String senderAccount, @NonNull String senderPass, int messageId,
            @NonNull byte[] appendix, int size) {
        return sendCommandByProtocol(peerId, senderAccount, senderPass, generateTypeCommand(messageId, appendix, size));
    }

    /**
     * Builds a byte array with the type as a 4 byte little endian prefix followed by the data.
     */
    private byte[] generateByteArray(int type, byte[] data, int size) {
        byte[] result = new byte[size + 4];
        System.arraycopy(integerToByteArray(type), 0, result, 0, 4);
        if (data != null) {
            System.arraycopy(data, 0, result, 4, size);
        }
        return result;
    }

    private byte[] integerToByteArray(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private int byteArrayToInteger(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Produces "B64MSG;" plus Base64 of the typed byte array. This is the format that
     * processCommandAckOrMsg and getExtraBundle detect and decode on the receiving side.
     */
    private String generateTypeCommand(int type, byte[] data, int size) {
        return BASE64_COMMAND_TAG + ";" + Base64.encodeToString(generateByteArray(type, data, size), Base64.DEFAULT);
    }

    private int getByteArrayLength(byte[] data) {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    /**
     * Routed by mUseVersion2 in the same way as sendCommandByProtocol.
     */
    public int sendCommandByProtocolViaConnection(int line, @NonNull String appendix) {
        if (mUseVersion2) {
            return _sendCommandByProtocolViaConnection(line, appendix);
        }
        return sendCommandByProtocolViaConnection_StringArgs(line, appendix);
    }

    @Deprecated
    public int sendCommandByProtocolViaConnection(int line, int messageId, @NonNull byte[] appendix, int size) {
        return sendCommandByProtocolViaConnection_ByteArgs(line, messageId, appendix, size);
    }

    @Deprecated
    public int sendCommandByProtocolWithTypeViaConnection(int line, int messageId, @NonNull byte[] appendix, int size) {
        return sendCommandByProtocolViaConnection(line, generateTypeCommand(messageId, appendix, size));
    }

    /**
     * Dispatches on the channel's numeric type and the command structure. Channel 1 means RTP by
     * line, channel 2 means protocol by peer id and login, and channel 3 means protocol via an
     * existing line. Structure 1 means string and structure 2 means byte array. A class or number
     * that does not match its partner throws instead of sending.
     */
    @Deprecated
    public int sendCommand(@NonNull C2CChannel channel, C2CCommand command) throws RuntimeException {
        StringCommand stringCommand = null;
        RTPChannel rtpChannel;
        ProtocolChannel protocolChannel;
        if (channel instanceof RTPChannel) {
            rtpChannel = (RTPChannel) channel;
            protocolChannel = null;
        } else {
            if (!(channel instanceof ProtocolChannel)) {
                throw new ClassCastException("Could not find \"Channel\" class, you must implement the \"Channel\" class.");
            }
            protocolChannel = (ProtocolChannel) channel;
            rtpChannel = null;
        }
        ByteArrayCommand byteArrayCommand;
        if (command instanceof StringCommand) {
            stringCommand = (StringCommand) command;
            byteArrayCommand = null;
        } else {
            if (!(command instanceof ByteArrayCommand)) {
                throw new ClassCastException("Could not find \"Command\" class, you must implement the \"Channel\" class.");
            }
            byteArrayCommand = (ByteArrayCommand) command;
        }
        int channelType = channel.getChannel();
        int commandStructure = command.getCommandStructure();
        // A channel whose class and number disagree falls through to the next check. It ends in
        // IllegalArgumentException unless it is a ProtocolChannel with type 3.
        if (rtpChannel != null && 1 == channelType) {
            if (stringCommand != null && commandStructure == 1) {
                return sendCommandByRtp(rtpChannel.getLine(), stringCommand.getTag(), stringCommand.getCommand());
            }
            if (byteArrayCommand == null || commandStructure != 2) {
                throw new IllegalArgumentException("Could not find the command identification, you must define the command type");
            }
            return sendCommandByRtp(rtpChannel.getLine(), byteArrayCommand.getDataType(), byteArrayCommand.getData(),
                    byteArrayCommand.getLength());
        }
        if (protocolChannel != null && 2 == channelType) {
            if (stringCommand != null && commandStructure == 1) {
                return sendCommandByProtocol(protocolChannel.getPeerId(), protocolChannel.getLoginAccount(),
                        protocolChannel.getLoginPassword(), stringCommand.getCommand());
            }
            if (byteArrayCommand == null || commandStructure != 2) {
                throw new IllegalArgumentException("Could not find the command identification, you must define the command type");
            }
            return sendCommandByProtocol(protocolChannel.getPeerId(), protocolChannel.getLoginAccount(), protocolChannel.getLoginPassword(),
                    byteArrayCommand.getDataType(), byteArrayCommand.getData(), byteArrayCommand.getLength());
        }
        if (protocolChannel == null || 3 != channelType) {
            throw new IllegalArgumentException("Could not find the channel identification, you must define the channel type");
        }
        if (stringCommand != null && commandStructure == 1) {
            return sendCommandByProtocolViaConnection(protocolChannel.getLine(), stringCommand.getCommand());
        }
        if (byteArrayCommand == null || commandStructure != 2) {
            throw new IllegalArgumentException("Could not find the command identification, you must define the command type");
        }
        return sendCommandByProtocolViaConnection(protocolChannel.getLine(), byteArrayCommand.getDataType(), byteArrayCommand.getData(),
                byteArrayCommand.getLength());
    }

    @Deprecated
    public int prepareGetResource(String peerId, String account, String password) {
        // Opens a connection whose call message is the fixed string "p=2;".
        return startConnection(peerId, account, password, "p=2;");
    }

    @Deprecated
    public int startGetResource(int line, String appendix) {
        return sendCommandByProtocolViaConnection(line, appendix);
    }

    /**
     * The empty hubId passed by the public overloads selects the call without a hub. The WithHub
     * variants put the hub into the uid through generateBundleUID instead.
     */
    private int sendIoTControlDesired(String hubId, @NonNull String uid, String token, @NonNull String desired, @NonNull int timeout) {
        return _sendIoTCtrlDesired(hubId, uid, token, desired, timeout);
    }

    public int sendIoTControlDesired(@NonNull String uid, String token, @NonNull String desired) {
        return sendIoTControlDesired("", uid, token, desired, 0);
    }

    public int setWaitIoTAckExtendTimeout(@NonNull int timeout) {
        return _setWaitIoTAckExtendTimeout(timeout);
    }

    public int sendIoTControlDesired(@NonNull String uid, @NonNull String desired) {
        return sendIoTControlDesired(uid, "", desired);
    }

    public int sendIoTControlDesiredWithHub(@NonNull String bundleSign, @NonNull String uid, @NonNull String desired) {
        return sendIoTControlDesiredWithHub(bundleSign, uid, "", desired);
    }

    public int sendIoTControlDesiredWithHub(@NonNull String bundleSign, @NonNull String uid, String token, @NonNull String desired) {
        return sendIoTControlDesired("", generateBundleUID(bundleSign, uid), token, desired, 0);
    }

    // ----------------------------------- Command End <<-----------------------------

    /**
     * Returns SDK version.
     *
     * @return the SDK version.
     */
    public String getSDKVersion() {
        return getVersionString();
    }

    /**
     * Add C2C listener to observe the messages.
     *
     * @param listener The listener added by application.
     */
    public synchronized void addListener(C2CListener listener) {
        listenerSet.add(listener);
    }

    /**
     * Remove the added C2C listener.
     *
     * @param listener The listener removed by application.
     */
    public synchronized void removeListener(C2CListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * Check if C2C listener is added or not.
     *
     * @param listener The listener need to check added by application.
     * @return true is to added, otherwise is not.
     */
    public synchronized boolean isAddedListener(C2CListener listener) {
        return listenerSet.contains(listener);
    }

    /**
     * Returns the last server timestamps.
     *
     * @return the last server timestamps.
     */
    public long getLastServerTimestamps() {
        return _getLastServerTimestamps();
    }

    /**Copy on write arraySet **/
    private CopyOnWriteArraySet<C2CListener> listenerSet = new CopyOnWriteArraySet<C2CListener>();

    /**
     * Native entry point for plain events. The C2CEvent constants are enum singletons, so setLine
     * and setSubEvent change state shared by every later delivery of the same event. A listener
     * that keeps the reference sees it change.
     */
    private void onMessage(int line, int what, int status) {
        C2CEvent event = null;
        // The loop has no break, so if two constants share a code, the last one in declaration
        // order wins.
        for (C2CEvent item : C2CEvent.values()) {
            if (item.intValue() == what) {
                event = item;
            }
        }

        // An unknown code leaves event null. Listeners are still called below with null.
        if (event != null) {
            event.setLine(line); // Store live action line
        }

        // A status of 0 means success. In that case the sub event is not touched, so the value set
        // by an earlier delivery of this constant stays attached.
        if (status != 0) {
            C2CSubEvent subState = null;
            for (C2CSubEvent state : C2CSubEvent.values()) {
                if (state.code == status) {
                    subState = state;
                }
            }

            // An unknown status gives a null subState, and that null replaces the previous sub
            // event.
            if (event != null) {
                event.setSubEvent(subState);
            }
        }

        callbackEvent(event);
    }

    private void onAudioFrame(int line, byte[] frameData, int size, int payload, int timeStamp, int sequence) {
        // An unmatched payload code becomes UNKNOWN here. The video path uses null instead.
        com.norvevia.c2c.PayloadType type = com.norvevia.c2c.PayloadType.UNKNOWN;
        for (com.norvevia.c2c.PayloadType t : com.norvevia.c2c.PayloadType.values()) {
            if (t.code == payload) {
                type = t;
            }
        }

        BaseAudioFrame audio = new BaseAudioFrame(line, frameData, size, type, timeStamp, sequence);

        for (C2CListener listener : listenerSet) {
            listener.receiveAudio(audio);
        }
    }

    private void onVideoStreamProcess(int line, byte[] frameData, int size, int payload, int timeStamp, int frameType, int checksum, int sequence) {
        com.norvevia.c2c.PayloadType target = null;
        // No match leaves target null, and the frame is still delivered with a null payload type.
        for (com.norvevia.c2c.PayloadType type : com.norvevia.c2c.PayloadType.values()) {
            if (type.code == payload) {
                target = type;
            }
        }

        // The checksum argument goes into the same constructor position that size2 occupies in the
        // callback interface.
        BaseVideoFrame video = new BaseVideoFrame(line, frameData, size, checksum, target, timeStamp, sequence, frameType);
        for (C2CListener listener : listenerSet) {
            listener.receiveVideo(video);
        }
    }

    private void onRecvRtpStringCommand(int line, int messageId, String rtpTagName, String messageAppendix) {
        C2CChannel channel = new RTPChannel(line);
        StringCommand command = new StringCommand(rtpTagName, messageAppendix);
        // The numeric message id travels as the command type, because the string command carries
        // only tag and text.
        command.setComandType(messageId);

        callbackCommand(channel, command);
    }

    private void onRecvRtpByteCommand(int line, int messageId, int sequence, byte[] messageData, int messageSize) {
        C2CChannel channel = new RTPChannel(line);
        C2CCommand command = new ByteArrayCommand(messageId, sequence, messageData, messageSize);
        callbackCommand(channel, command);
    }

    private void onRecvProtocolStringCommand(int line, int messageId, String accountId, String messageAppendix) {
        C2CChannel channel = new ProtocolChannel(line, accountId);
        StringCommand command = new StringCommand(messageAppendix);
        command.setComandType(messageId);

        callbackCommand(channel, command);
    }

    private void onRecvProtocolByteCommand(int line, int messageId, String accountId, int sequence, byte[] messageData, int messageSize) {
        C2CChannel channel = new ProtocolChannel(line, accountId);
        C2CCommand command = new ByteArrayCommand(messageId, sequence, messageData, messageSize);
        callbackCommand(channel, command);
    }

    private void ProtocolMessageNotification(int line, String uid, String passwd) {
        NotificationPacket notification = new NotificationPacket(line, uid, passwd);

        // Always reported as C2C_RECV_ALERT. It shares that enum constant's mutable line and
        // packet with other alert deliveries.
        C2CEvent event = C2CEvent.C2C_RECV_ALERT;
        event.setLine(line); // Store live action line
        event.setNotificationPacket(notification);
        callbackEvent(event);
    }

    /**
     * Native entry point for structured objects. The runtime type of content picks the event.
     * C2CCallInfo is matched against C2CEvent by msgCode, C2CResourceInfo always maps to
     * C2C_RELEASE_DONE, and C2CExtraInfo always maps to C2C_REGISTER_DONE. Any other type,
     * including null, dispatches nothing.
     */
    private void callback_C2CObject(int line, Object content, int msgCode, int type) {
        if (content instanceof C2CCallInfo) {
            C2CCallInfo callInfo = (C2CCallInfo) content;

            // If no C2CEvent matches msgCode, event stays null and callbackEvent still runs, so
            // listeners receive null.
            C2CEvent event = null;
            for (C2CEvent item : C2CEvent.values()) {
                if (msgCode == item.intValue()) {
                    event = item;
                }
            }

            if (event != null) {
                event.setLine(line); // Store live action line
                // Only the C2C_PROCESSING sub status is copied onto the event. Any other type
                // value leaves whatever sub event the shared enum constant already holds.
                if (C2CSubEvent.C2C_PROCESSING.code == type) {
                    event.setSubEvent(C2CSubEvent.C2C_PROCESSING);
                }
                event.setCallInfo(callInfo);
            }
            callbackEvent(event);
        } else if (content instanceof C2CResourceInfo) {
            C2CResourceInfo resourceInfo = (C2CResourceInfo) content;

            // callback event
            C2CEvent event = C2CEvent.C2C_RELEASE_DONE;
            event.setLine(line); // Store live action line
            event.setResourceInfo(resourceInfo);
            callbackEvent(event);
        } else if (content instanceof C2CExtraInfo) {
            C2CExtraInfo extraInfo = (C2CExtraInfo) content;

            // callback event
            C2CEvent event = C2CEvent.C2C_REGISTER_DONE;
            event.setLine(line); // Store live action line
            event.setExtraInfo(extraInfo);
            callbackEvent(event);
        }
    }

    /**
     * Synchronized on this instance, so event delivery is serialized with addListener and
     * removeListener. A listener that blocks here delays every other event and command delivery.
     */
    private synchronized void callbackEvent(C2CEvent event) {
        for (C2CListener listener : listenerSet) {
            listener.receiveMessage(event);
        }
    }

    private synchronized void callbackCommand(C2CChannel channel, C2CCommand command) {
        for (C2CListener listener : listenerSet) {
            listener.receiveCommand(channel, command);
        }
    }

    // ----------------------------------- Private Native Start ----------------------------->>

    private native String _createCameraSignature(String uid, String secret, int seconds);

    private native String _createCameraWithHubSignature(String uid, String hubId, String secret, int seconds);

    private native String _createHubSignature(String hubId, String secret, int seconds);

    private native int _deInitialize();

    private native void _enableLocalAuthentication(boolean enable);

    /**
     * V2 SDK interface
     */
    private native void _enableVersion2();

    private native int _enforceRelaySwitchToP2P(int line);

    private native String _generateBundleUID(String bundleSign, String uid);

    private native String _generatePasswordMD5(String uid, String authGroup);

    private native int _getAuthLevel(int line);

    private native long _getLastServerTimestamps();

    private native String _getRegistrationPassword(String uid);

    private native String _getRegistrationUID(String bundleSign, String uid);

    private native int _initialize(String server, String common, String value);

    private native int _initialize2(C2CInitInfo initInfo);

    private native int _queryNotification(String uid, String sign);

    private native int _refreshRegisterProcess();

    private native int _resetAllNotification();

    private native int _sendByteCommand(String peerId, String userName, String userPass, byte[] command, int size);

    private native int _sendByteCommandViaConnection(int line, byte[] command, int size);

    private native int _sendCommandByProtocol(String peerId, String senderAccount, String senderPass, String appendix);

    private native int _sendCommandByProtocolViaConnection(int line, String appendix);

    private native int _sendCommandByRtp(int line, String tag, String appendix, boolean status);

    private native int _sendIoTCtrlDesired(String hubId, String uid, String token, String desired, int timeout);

    private native int _sendNotification2DesignatedUser(String peerId, String uid, int province, String authGroup);

    private native int _setC2CNotification(String uid, String sign, int status);

    private native int _setC2CNotification2(String uid, String sign, int status, String customizedToken);

    private native int _setC2CNotification3(String uid, String sign, String senderUid, String senderAccount, int status, String customizedToken);

    private native void _setLanModeCommunication(int mode);

    private native int _setLocalAuthentication(String userName, String password, int userId);

    private native int _setMediaEncryption(int password);

    private native int _setNotification(String uid, String sign, int status);

    private native int _setNotification2(String uid, String sign, int status, String customizedToken);

    private native int _setNotification3(String uid, String sign, String senderUid, String senderAccount, int status, String customizedToken);

    private native int _setNotificationByProvider(String uid, int province);

    private native int _setWaitIoTAckExtendTimeout(int timeout);

    private native int _startConnection(String peerId, String account, String password, String message);

    private native int _startConnectionEnforceRelay(String peerId, String account, String password, String message);

    private native int _startLogoutProcess();

    private native int _startRegisterProcess(String server, String uid, String sign);

    private native int _startRegisterProcess2(String server, String uid, String sign, String secret);

    private native void _streamingCallback();

    private native int _terminateConnection(int line);

    /**
     * Returns the C2C package version.
     */
    private native String getVersionString();

    private native int sendCommandByProtocolViaConnection_ByteArgs(int line, int messageId, byte[] appendix, int size);

    private native int sendCommandByProtocolViaConnection_StringArgs(int line, String appendix);

    private native int sendCommandByProtocol_ByteArgs(String peerId, String senderAccount, String senderPass, int messageId, byte[] appendix, int size);

    private native int sendCommandByProtocol_StringArgs(String peerId, String senderAccount, String senderPass, String appendix);

    @Deprecated
    private native int sendCommandByRtp_ByteArgs(int line, int messageId, byte[] appendix, int size);

    @Deprecated
    private native int sendCommandByRtp_StringArgs(int line, String tag, String appendix);

    // ----------------------------------- Private Native End <<-----------------------------

    // ----------------------------------- Public Native Start ----------------------------->>

    public native int acceptCurrentRequest(int line);

    public native int audioPutInData(int line, byte[] buffer, int size, int payload, int timeStamp, int seq, int flag);

    public native void enableExtension();

    /**
     * The method for getting the audio RTP buffer states
     */
    public native RTPBufferInfo getAudioRTPBuffer();

    public native long getCurrentTimestamps();

    /**
     * The method for getting the default socket buffer size
     */
    public native int getDefaultSocketBufferSize();

    /**
     * The method for getting the maximum byte command size
     */
    public native int getMaxByteCommandSize();

    /**
     * The method for getting the maximum rtp command size
     */
    public native int getMaxRtpCommandSize();

    /**
     * The method for getting maximum supported media line
     */
    public native int getMaxSupportedMediaLine();

    /**
     * The method for getting maximum feedback buffer
     */
    public native int getMaxValidFeedbackSize();

    @Deprecated
    public String getModuleVersion() {
        return VERSION;
    }

    public native int getReferenceRandomString(int reference, String seedPassword, int size);

    /**
     * The method for getting the video RTP buffer states
     */
    public native RTPBufferInfo getVideoRTPBuffer();

    public native boolean isAnyMediaSessionAlive();

    public native boolean isMediaSessionAlive(int line);

    public native boolean isRegistrationDone();

    public native void mediaBufferReset(int line);

    /**
     * The method for querying the current transmission mode
     */
    public native int queryTransmissionMode(int line);

    public native int redoRegistration();

    public native int rejectCurrentRequest(int line);

    @Deprecated
    public native int releaseSocketControl(int line);

    public native int sendAlert(String uid, int status, String customizedToken);

    /**
     * The method for setting the audio RTP buffer (each line)
     */
    public native void setAudioRTPBuffer(int line, int size);

    /**
     * The method for setting the default socket buffer size
     */
    public native int setDefaultSocketBufferSize(int size);

    /**
     * The method for setting the fast connection option.
     */
    public native int setFastConnection(boolean status);

    /**
     * The method for enabling the low bandwidth mode of the line
     */
    public native int setLowBandwidthMode(int line, boolean status);

    /**
     * The method for setting the packet loss event triggering duration
     */
    public native int setPacketLossEventTriggerDuration(int time);

    /**
     * The method for setting the registration polling mode
     */
    public native int setRegistrationPollingMode(int mode);

    /**
     * The method for configuring the QoS strictness of the line
     */
    public native int setStrictnessOfQoS(int line, int qos);

    /**
     * The method for setting the TCP relay first option
     */
    public native int setTcpRelayFirst(boolean status);

    /**
     * The method for setting the video RTP buffer (each line)
     */
    public native void setVideoRTPBuffer(int line, int size);

    /**
     * The method for enabling the debugging messages
     *
     * @param status true (open) , false (close)
     */
    public native boolean showDebugMessage(boolean status);

    public native void stopAllMediaSession();

    public native void stopMediaSession(int line);

    public native int videoPutInData(int line, byte[] buffer, int size, int payload, int timeStamp, int seq, int streamStatus, int bufferReady, int keyFrame, int frameRate);

    // ----------------------------------- Public Native End <<-----------------------------
}
