/*
 * Runs a UDP handshake that sends an EZSETUP command to the address held in the SmartEZParam and
 * reports the outcome through ResponseCallback. The Task thread resends the command each time a
 * receive times out, until a reply arrives or the retries run out. It then checks the reply's
 * sequence, channel, sender uid and peer ssid in that order. On an EZSETUP_DONE reply it stores
 * the peer account fields in the param and passes the shared socket to CheckEZSetupOKTask. That
 * thread starts SendEZSetupAckTask, which repeats an ack every second, while it keeps reading
 * until 5 seconds pass with no packet. On API 23 and above the checker also binds the socket and
 * the process to a Wi-Fi network, then asks for a network whose callback clears the process
 * binding. start() opens the socket and interrupt() closes it, which ends any blocking receive.
 */
package com.norvevia.common.c2c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SmartEZCommander {

    private static final String TAG = SmartEZCommander.class.getSimpleName();

    /**
     * The EZSETUP packet is sent to this remote port; replies come back to the local port the
     * socket binds in start().
     */
    public static final int PORT = 40960;

    /**
     * 默认重发间隔 ms
     */
    public static final int RETRY_INTERVAL_DEFAULT = 3 * 1000;

    /**
     * 默认重发次数
     */
    public static final int RETRY_TIMES_DEFAULT = 20;

    /**
     * Each reason code is passed to onResponseFail. DENY is reported when the peer answers
     * EZSETUP_DENY.
     */
    public static final int REASON_SETUP_DENY = -0x8001;

    /**
     * Reported when a socket operation throws IOException, which includes the close done by
     * interrupt().
     */
    public static final int REASON_INTERRUPTED = -0x8002;

    /**
     * Reported when the Task has used all its retries, or when the checker saw no EZSETUP_DONE
     * before its 5 second timeout.
     */
    public static final int REASON_TIMEOUT = -0x8003;

    /**
     * Reported when a reply passes every match check but its type is neither EZSETUP_DONE nor
     * EZSETUP_DENY.
     */
    public static final int REASON_CMD_UNRECOGNIZED = -0x8004;

    /**
     * Reported when the reply's sequence, channel, uid or peer ssid differ, or when the sequence
     * or channel is not an integer.
     */
    public static final int REASON_CMD_MATCH_FAIL = -0x8005;

    /**
     * Both methods are called on the worker threads (Task or CheckEZSetupOKTask), not on the
     * thread that called start().
     */
    public static interface ResponseCallback {

        /**
         * 当发送命令请求成功并得到对方允许时
         *
         * @param sequence
         * @param channel
         * @param param
         */
        public void onResponseSuccess(int sequence, int channel, SmartEZParam param);

        /**
         * 当发送命令请求失败，如重传一定次数后仍无法得到对方响应，或者对方拒绝
         * @param sequence
         * @param channel
         * @param param
         * @param reason
         * @see this#REASON_SETUP_DENY
         * @see this#REASON_INTERRUPTED
         */
        public void onResponseFail(int sequence, int channel, SmartEZParam param, int reason);
    }

    private Context mContext;

    private SmartEZParam mParam;

    /**
     * Sent as the first field and must equal the second field of the reply.
     */
    private int mSequence;

    private int mChannel;

    /**
     * Also used as the socket receive timeout in start(), so it is the wait before each resend.
     */
    private int mRetryInterval;

    /**
     * Counts resends after the first send. With the defaults, 1 + 20 sends spaced 3 s apart give
     * about 63 s before REASON_TIMEOUT.
     */
    private int mRetryTimes;

    /**
     * Set by start() and cleared only by interrupt(). A task that ends on its own stays
     * referenced, so a later start() returns false.
     */
    private Task mTask;

    private ResponseCallback mResponseCallback;

    /**
     * Created only after an EZSETUP_DONE reply; from then on it owns the outcome of the exchange.
     */
    private CheckEZSetupOKTask mCheckTask;

    /**
     * Shared by Task, the checker, the ack sender and the network callback. Closing it makes their
     * pending receive and send calls throw.
     */
    private DatagramSocket mSocket;

    private ConnectivityManager mConnMgr;

    /**
     * Registered in the checker's constructor on API 23 and above, and unregistered when the
     * checker's run ends.
     */
    private SpecifyNetworkCallback mSpecifyNetCallback;

    /**
     * With no callback, results appear only in the log until setResponseCallback is called.
     */
    public SmartEZCommander(Context context, int sequence, int channel, SmartEZParam param) {
        this(context, sequence, channel, param, RETRY_INTERVAL_DEFAULT, RETRY_TIMES_DEFAULT, null);
    }

    public SmartEZCommander(Context context, int sequence, int channel, SmartEZParam param, ResponseCallback callback) {
        this(context, sequence, channel, param, RETRY_INTERVAL_DEFAULT, RETRY_TIMES_DEFAULT, callback);
    }

    /**
     * A retry interval or count that is zero or negative falls back to the default. The context
     * must provide the connectivity service.
     */
    public SmartEZCommander(Context context, int sequence, int channel, SmartEZParam param, int retryInterval, int retryTimes, ResponseCallback callback) {
        mContext = context;
        mSequence = sequence;
        mChannel = channel;
        mParam = param;
        setRetryInterval(retryInterval);
        setRetryTimes(retryTimes);
        mResponseCallback = callback;
        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 获取重发间隔
     *
     * @return
     */
    public int getRetryInterval() {
        return mRetryInterval;
    }

    /**
     * 设置重发间隔，默认为 RETRY_INTERVAL_DEFAULT
     *
     * @param retryInterval
     */
    private void setRetryInterval(int retryInterval) {
        // For example, 0 or -1 becomes 3000 ms.
        if (retryInterval <= 0) {
            this.mRetryInterval = RETRY_INTERVAL_DEFAULT;
        } else {
            this.mRetryInterval = retryInterval;
        }
    }

    /**
     * 获取重发次数
     *
     * @return
     */
    public int getRetryTimes() {
        return mRetryTimes;
    }

    /**
     * 设置重发次数，默认为 RETRY_TIMES_DEFAULT
     *
     * @param retryTimes
     */
    private void setRetryTimes(int retryTimes) {
        if (retryTimes <= 0) {
            this.mRetryTimes = RETRY_TIMES_DEFAULT;
        } else {
            this.mRetryTimes = retryTimes;
        }
    }

    /**
     * 是否处于中断状态
     *
     * @return
     */
    public boolean isInterrupted() {
        // Returns true before start() and after interrupt(). While a task exists, both its own
        // flag and the thread's interrupt status must be set.
        if (mTask == null)
            return true;
        else
            return mTask.interrupted && mTask.isInterrupted();
    }

    public void setResponseCallback(ResponseCallback callback) {
        mResponseCallback = callback;
    }

    public boolean start() {
        //start socket
        try {
            // A new socket is opened on every call, before the running-task check below.
            mSocket = new DatagramSocket();
            // A receive that waits this long throws SocketTimeoutException, which the Task treats
            // as the signal to resend.
            mSocket.setSoTimeout(mRetryInterval);
            // Broadcast is enabled so the param address may be a broadcast address.
            mSocket.setBroadcast(true);
        }catch (SocketException e){
            Log.e(TAG,"bind udp socket fail");
            e.printStackTrace();
            return false;
        }
        if (mTask == null) {
            Log.d(TAG, "start task");
            mTask = new Task();
            mTask.start();
            return true;
        } else {
            Log.e(TAG, "start fail, already started!");
            return false;
        }
    }

    /**
     * Blocks the caller for up to 2 s while the task stops.
     */
    public void interrupt() {
        if (mTask != null) {
            // The own flag is set first because a blocking receive does not wake up on
            // Thread.interrupt alone.
            mTask.interrupted = true;
            mTask.interrupt();
            // Closing the socket makes a blocked receive throw, so the task reports
            // REASON_INTERRUPTED and leaves its loop.
            mSocket.close();
            try {
                mTask.join(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "wait task interrupt over 2 seconds, ignore task");
            } finally
            {
                // Cleared even if the join times out or is interrupted, so start() can create a
                // new task afterwards.
                mTask = null;
            }
            Log.d(TAG, "interrupted");
        } else {
            Log.e(TAG, "interrupt fail, not started!");
        }
    }

    /**
     * Sends the command and handles the first reply. Any reply ends the loop; only timeouts lead
     * to a resend.
     */
    private class Task extends Thread {

        /**
         * Set by interrupt() and at the end of run(); checked before each send.
         */
        boolean interrupted;


        public void run() {
            //EZSETUP=sn;channel;sender_uid;peer_ssid;wifi_ssid;wifi_key;timezone;
            String command = "EZSETUP=" +
                    mSequence + ";" +
                    mChannel + ";" +
                    mParam.getSenderUid() + ";" +
                    encode(mParam.getPeerSsid()) + ";" +
                    encode(mParam.getWiFiSsid()) + ";" +
                    mParam.getWiFiKey() + ";" +
                    mParam.getTimeZone() + ";";
            // Encoded with the platform default charset. The same packet object is reused for
            // every resend.
            byte[] data = command.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, mParam.getAddress(), PORT);
            interrupted = false;
            // Counts the resends made so far and is compared with mRetryTimes on each timeout.
            int rety = 0;
            while (!interrupted && !interrupted()) {//等待周边设备响应
                try {
                    //发送EZSETUP
                    mSocket.send(packet);
                    Log.d(TAG, "wait response ...");
                    //等待响应
                    DatagramPacket retPacket = new DatagramPacket(new byte[1000], 1000);
                    mSocket.receive(retPacket);
                    InetAddress remoteAddress = retPacket.getAddress();
                    int remotePort = retPacket.getPort();
                    Log.d(TAG, "get remote address(" + remoteAddress.getHostAddress() + ") port(" + remotePort + ")");
                    String retCommand = new String(retPacket.getData(), 0, retPacket.getLength());
                    Log.v(TAG, "get response command, size (" + retCommand.length() + ")");
                    // Index 0 holds the command type and indexes 1 and up hold the ';' fields in
                    // order. Missing indexes read as null.
                    SparseArray<String> retCMDArr = parseProtocolCommand(retCommand);
                    //第1个参数为命令类型
                    //第2个参数为msg_sn
                    //第3个参数为channel
                    //第4个参数为recv_uid
                    //第5个参数为send_ssid
                    //第6个参数为accid
                    //第7个参数为accname
                    //第8个参数为accpwd
                    int rspSn = Integer.valueOf(retCMDArr.get(1));
                    // A missing or non-numeric sequence makes Integer.valueOf throw
                    // NumberFormatException, which is caught below as REASON_CMD_MATCH_FAIL.
                    if (mSequence != rspSn) {
                        Log.e(TAG, "sequence is not match, send (" + mSequence + ", recv (" + rspSn + ")");
                        if (null != mResponseCallback) {
                            mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_CMD_MATCH_FAIL);
                        }
                    } else {
                        int rspChannel = Integer.valueOf(retCMDArr.get(2));
                        if (mChannel != rspChannel) {
                            Log.e(TAG, "channel is not match, send (" + mChannel + ", recv (" + rspChannel + ")");
                            if (null != mResponseCallback) {
                                mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_CMD_MATCH_FAIL);
                            }
                        } else {
                            String uid;
                            // A missing uid becomes an empty string, so it matches only when the
                            // sender uid is empty.
                            if (retCMDArr.get(3) == null) {
                                uid = "";
                            } else {
                                uid = retCMDArr.get(3);
                            }
                            if (!mParam.getSenderUid().equals(uid)) {
                                Log.e(TAG, "sender UID is not match, send (" + mParam.getSenderUid() + ", recv (" + uid + ")");
                                if (null != mResponseCallback) {
                                    mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_CMD_MATCH_FAIL);
                                }
                            } else {
                                String ssid;
                                if (retCMDArr.get(4) == null) {
                                    ssid = "";
                                } else {
                                    ssid = retCMDArr.get(4);
                                }
                                if (!mParam.getPeerSsid().equals(ssid)) {
                                    Log.e(TAG, "peer SSID is not match, send (" + mParam.getPeerSsid() + ", recv (" + ssid + ")");
                                    if (null != mResponseCallback) {
                                        mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_CMD_MATCH_FAIL);
                                    }
                                } else {
                                    String rspCmdType = retCMDArr.get(0);
                                    // EZSETUP_DONE carries the account id, name and password at
                                    // indexes 5 to 7. Any that are missing are stored as null.
                                    if ("EZSETUP_DONE".equals(rspCmdType)) {
                                        String acc_id = retCMDArr.get(5);
                                        String acc_name = retCMDArr.get(6);
                                        String acc_pwd = retCMDArr.get(7);
                                        mParam.setRspPeerId(acc_id);
                                        mParam.setRspPeerAcc(acc_name);
                                        mParam.setRspPeerPwd(acc_pwd);

                                        // The ack repeats the uid and ssid exactly as they were
                                        // received.
                                        StringBuilder ackCMDsb = new StringBuilder();
                                        //发送EZSETUP_DONE_ACK;
                                        //EZSETUP_DONE_ACK=sn;channel;uid;ssid;
                                        ackCMDsb.append("EZSETUP_DONE_ACK=")
                                                .append(mSequence + ";")
                                                .append(mChannel + ";")
                                                .append(uid + ";")
                                                .append(ssid + ";");
                                        Log.d(TAG, "generate ack command " + ackCMDsb.toString());
                                        byte[] data2 = ackCMDsb.toString().getBytes();
                                        // The ack is addressed to the source address and port of
                                        // the reply, not to the original destination.
                                        DatagramPacket cmdPacket = new DatagramPacket(data2, data2.length, remoteAddress, remotePort);
                                        // The checker takes over the same socket. The Task then
                                        // breaks out and ends without calling the callback,
                                        // leaving the checker to report.
                                        mCheckTask = new CheckEZSetupOKTask(mSocket, cmdPacket);
                                        mCheckTask.start();
                                    } else if ("EZSETUP_DENY".equals(rspCmdType)) {
                                        Log.w(TAG, "peer ezsetup deny!");
                                        if (null != mResponseCallback) {
                                            mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_SETUP_DENY);
                                        }
                                    } else {
                                        Log.e(TAG, "response command uncognized!");
                                        if (null != mResponseCallback) {
                                            mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_CMD_UNRECOGNIZED);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached after every handled reply, matching or not, so mismatches are
                    // reported once and never resent.
                    break;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "response sequence or channel parse to integer fail");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_CMD_MATCH_FAIL);
                    }
                    break;
                } catch (SocketTimeoutException e) {
                    // With mRetryTimes 20, timeouts 1 to 20 raise rety to 20 and resend. The 21st
                    // timeout reports REASON_TIMEOUT.
                    if (rety < mRetryTimes) {
                        rety++;
                        Log.w(TAG, "not receive peer response, resend command ... retry (" + rety + ")");
                    } else {
                        Log.w(TAG, "retry over times (" + mRetryTimes + "), end task");
                        if (null != mResponseCallback) {
                            mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_TIMEOUT);
                        }
                        break;
                    }
                } catch (IOException e) {
                    Log.d(TAG, "interrupt! socket close");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_INTERRUPTED);
                    }
                    break;
                }
            }//end while
            interrupted = true;
            interrupted();
            Log.d(TAG, "task finished");
        }
    }

    /**
     * Repeats the EZSETUP_DONE_ACK packet until it is interrupted, the socket closes, or sending
     * fails too many times.
     */
    private class SendEZSetupAckTask extends Thread {

        private DatagramSocket socket;
        private DatagramPacket packet;

        public SendEZSetupAckTask(DatagramSocket socket, DatagramPacket packet) {
            super("SendEZCommandAck");
            this.socket = socket;
            this.packet = packet;
        }

        @Override
        public void run() {
            Log.d(TAG, "send task start");
            int retry = 0;
            while (!interrupted()) {
                try {
                    //睡眠1秒
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
                try {
                    socket.send(packet);
                    Log.d(TAG, "send ack (" + packet.getAddress().getHostAddress() + " " + packet.getPort() + ")");
                } catch (IOException e) {
                    Log.w(TAG, "send ack fail, retry (" + retry + ")");
                    retry++;
                    // A failure count above 30, that is the 31st failure, stops the loop. Each
                    // failed attempt still waits the 1 s sleep first.
                    if (retry > 30) {
                        Log.w(TAG, "send ack fail, retry over times end (" + retry + ")");
                        break;
                    }
                    continue;
                }
                // A closed socket ends the loop only after a send that succeeded. Sending on a
                // closed socket throws and is counted as a failure above.
                if (socket.isClosed()) {
                    break;
                }
            }//end while
            Log.d(TAG, "send task end");
        }
    }

    /**
     * Waits for the peer to stop sending and reports success if at least one EZSETUP_DONE arrived
     * before 5 seconds passed with no packet.
     */
    private class CheckEZSetupOKTask extends Thread {

        private SendEZSetupAckTask task;
        private DatagramSocket socket;
        private DatagramPacket packet;

        @SuppressLint("NewApi")
        public CheckEZSetupOKTask(DatagramSocket socket, DatagramPacket packet) {
            this.socket = socket;
            this.packet = packet;
            // On API 23 and above, it asks for a Wi-Fi network with internet capability.
            // SpecifyNetworkCallback binds the socket and the process to that network when it
            // becomes available.
            if (Build.VERSION.SDK_INT > 22) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest request = builder.build();
                SpecifyNetworkCallback callcack = new SpecifyNetworkCallback(socket);
                mSpecifyNetCallback = callcack;
                mConnMgr.registerNetworkCallback(request, mSpecifyNetCallback);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            // Once set by any EZSETUP_DONE, it stays true until the timeout decides the result.
            boolean rspOK = false;
            try {
                //超时时间为5秒
                socket.setSoTimeout(5000);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            while (true) {
                // The ack sender starts only once, on the first pass, because every later pass
                // either continues with task set or breaks.
                if (task == null) {
                    task = new SendEZSetupAckTask(socket, packet);
                    task.start();
                }

                DatagramPacket retPacket = new DatagramPacket(new byte[1000], 1000);
                try {
                    //等待EZSETUP_DONE，直到超时
                    socket.receive(retPacket);
                    String cmd = new String(retPacket.getData(), 0, retPacket.getLength());
                    Log.v(TAG, "get response command, size (" + cmd.length() + ")");
                    SparseArray<String> array = parseProtocolCommand(cmd);
                    String doneCMDType = array.get(0);
                    // Index 0 is always set by parseProtocolCommand, so this never sees null.
                    // Every received packet restarts the 5 s wait. For example, a DONE at 2 s
                    // followed by silence gives onResponseSuccess at about 7 s.
                    if (doneCMDType.equals("EZSETUP_DONE")) {
                        rspOK = true;
                    }
                    continue;
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "socket timeout");
                    if (null != mResponseCallback) {
                        if (!rspOK) {
                            mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_TIMEOUT);
                        } else {
                            mResponseCallback.onResponseSuccess(mSequence, mChannel, mParam);
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "interrupt! socket close");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_INTERRUPTED);
                    }
                }
                // Runs after every exit from the receive loop. It drops the Wi-Fi callback and
                // requests any internet network, and ResumeNetworkCallback then clears the process
                // binding.
                if (Build.VERSION.SDK_INT > 22) {
                    Log.e(TAG, "unregister network callback");
                    mConnMgr.unregisterNetworkCallback(mSpecifyNetCallback);
                    NetworkRequest.Builder builder2 = new NetworkRequest.Builder();
                    builder2.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    NetworkRequest request2 = builder2.build();
                    mConnMgr.requestNetwork(request2, new ResumeNetworkCallback());
                }
                // The sender is stopped before the socket is closed, and the outer loop always
                // ends here.
                task.interrupt();
                task = null;
                socket.close();
                Log.d(TAG, "socket close");
                break;
            }//end while
        }
    }

    @SuppressLint("NewApi")
    private class SpecifyNetworkCallback extends ConnectivityManager.NetworkCallback {

        private DatagramSocket udpSocket;

        public SpecifyNetworkCallback(DatagramSocket socket){
            this.udpSocket=socket;
        }

        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "get network, and bind socket");
            try {
                network.bindSocket(udpSocket);
            }catch (IOException e){
                Log.e(TAG,"bind socket to specify network fail");
                e.printStackTrace();
            }
            boolean is=mConnMgr.bindProcessToNetwork(network);
            Log.d(TAG, "bind result = "+is);
        }
    }

    @SuppressLint("NewApi")
    private class ResumeNetworkCallback extends ConnectivityManager.NetworkCallback{
        @Override
        public void onAvailable(Network network) {
            boolean result=mConnMgr.bindProcessToNetwork(null);
            Log.d(TAG, "resume bind result = "+result);
            mConnMgr.unregisterNetworkCallback(this);
        }
    }

    /**
     * Replaces each ';' with "%3B" so a value cannot split into extra protocol fields. Only the
     * two ssids are passed through it when the command is built.
     */
    public static final String encode(String str) {
        return str.replace(";", "%3B");
    }

    /**
     * Example: "EZSETUP_DONE=5;1;u;s;" maps to 0 as "EZSETUP_DONE", 1 as "5", 2 as "1", 3 as "u"
     * and 4 as "s". The trailing empty field is dropped by split, and text after a second '=' is
     * ignored. Input with no '=' or nothing after it, such as "X=", gives type "" and no fields.
     */
    private static SparseArray<String> parseProtocolCommand(String cmd) {
        SparseArray<String> ret = new SparseArray<String>(10);
        String[] splitArr1 = cmd.split("=");
        if (splitArr1.length >= 2) {
            String cmdType = splitArr1[0];
            ret.put(0, cmdType);
            if (!cmdType.isEmpty()) {
                String[] dataTails = splitArr1[1].split(";");
                for (int i = 1; i < dataTails.length + 1; i++) {
                    ret.put(i, dataTails[i - 1]);
                }
            }
        } else {
            //无法解析时命令类型为空字符串
            ret.put(0, "");
        }
        return ret;
    }
}
