/*
 * Sends a Wi-Fi reset to a Peer as "WIFI_RST=<sequence>;<channel>;" and checks the reply.
 * onCommandResult first maps negative connection types to error codes, then checks in turn the
 * peer ID, the "WIFI_RST_ACK" tag, the item count, and the echoed sequence and channel. Each
 * outcome is posted as a Message code to a Handler. The Handler calls onCommandSuccess for codes
 * of zero or more and onCommandFail for negative ones, and subclasses override these two hooks.
 */
package com.norvevia.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.common.Peer;

/**
 * Wifi重新设定命令搭载器
 */
public class WiFiResetCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {

    private static final String TAG = "WiFiResetCommand";

    /**
     * A Handler created with no arguments binds to the Looper of the thread that builds this
     * command. The success and failure hooks run on that thread.
     */
    private CommandHandler mCommandHandler;
    private int mSequence;
    private int mChannel;
    private Peer mPeer;

    public WiFiResetCommand(int sequence, int channel, Peer peer)
    {
        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int type,
            String peerId, String msg)
    {
        Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + type + "), peerId(" + peerId + "), msg(" + msg + ")");

        // 处理：连线区段错误
        switch (type)
        {
        // Connection types -1 to -7 each map to a fixed error code; note that -6 maps to -8003.
        // Any other type falls through to the payload checks.
        case -1:
            mCommandHandler.sendEmptyMessage(-8001);
            return;
        case -2:
            mCommandHandler.sendEmptyMessage(-8002);
            return;
        case -3:
            mCommandHandler.sendEmptyMessage(-8004);
            return;
        case -4:
            mCommandHandler.sendEmptyMessage(-8005);
            return;
        case -5:
            mCommandHandler.sendEmptyMessage(-8006);
            return;
        case -6:
            mCommandHandler.sendEmptyMessage(-8003);
            return;
        case -7:
            mCommandHandler.sendEmptyMessage(-8007);
            return;
        }

        // 处理：匹配其他连线的UID
        String selfUid = mPeer.getPeerId();
        // A null peerId fails this equals check and is reported as -8012.
        if (!selfUid.equals(peerId)) {
            Log.e(TAG, "result: peerId is not match, send(" + selfUid + "), recv(" + peerId + ")");
            mCommandHandler.sendEmptyMessage(-8012);
            return;
        }

        // 处理：拆解接收到的命令内容
        SparseArray<String> items = C2CCommander.parseProtocolCommand(msg);

        // 处理：是否为命令辨识符号是否不符合
        String cmdTag = items.get(0);
        // Index 0 of the parsed items holds the command tag.
        if (!cmdTag.equals("WIFI_RST_ACK")) {
            Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + msg + ")");
            mCommandHandler.sendEmptyMessage(-8101);
            return;
        }

        // 处理：是否接收到的命令项目不符合匹配
        int itemSize = items.size();
        // The checks below read items 1 and 2, so at least three items are needed; a size of 2 or
        // less is rejected.
        if (itemSize <= 2) {
            Log.e(TAG, "result: receive command item size is not match. need size(2), msg(" + msg + " [" + itemSize + "])");
            mCommandHandler.sendEmptyMessage(-8015);
            return;
        }

        // 处理：匹配传送的WiFi Reset验证码
        String recvSequence = items.get(1);
        // The comparison is by string, so a sequence of 42 matches only "42" and not "042". The
        // channel check below works the same way.
        String sendSequence = String.valueOf(mSequence);
        if (!recvSequence.equals(sendSequence)) {
            Log.e(TAG, "result: receive 'sequence' is not match, send(" + sendSequence + "), recv(" + recvSequence + ")");
            mCommandHandler.sendEmptyMessage(-8013);
            return;
        }

        // 处理：匹配传送的频道编号
        String recvChannel = items.get(2);
        String sendChannel = String.valueOf(mChannel);
        if (!recvChannel.equals(sendChannel)) {
            Log.e(TAG, "result: receive 'channel' is not match, send(" + sendChannel + "), recv(" + recvChannel + ")");
            mCommandHandler.sendEmptyMessage(-8014);
            return;
        }

        // 处理：将最后结果输出到接口成员
        mCommandHandler.sendEmptyMessage(lineId);
    }

    /**
     * The errorCode is passed on unchanged, and the Handler classifies it only by sign.
     */
    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int errorCode)
    {
        // 处理：将最后结果输出到接口成员
        mCommandHandler.sendEmptyMessage(errorCode);
    }

    @Override
    public final Peer getPeer()
    {
        return mPeer;
    }

    @Override
    public final String getMessage()
    {
        // For example, sequence 42 and channel 1 give "WIFI_RST=42;1;". The setters change both
        // this message and the echo that onCommandResult expects.
        return "WIFI_RST" + "=" + mSequence + ";" + mChannel + ";";
    }

    public final int getSequence()
    {
        return mSequence;
    }

    public final void setSequence(int sequence)
    {
        mSequence = sequence;
    }

    public final int getChannel()
    {
        return mChannel;
    }

    public final void setChannel(int channel)
    {
        mChannel = channel;
    }

    @Deprecated
    @Override
    public final int getLineId() {
        // Returns a fixed value; this command does not use a line ID.
        return Integer.MIN_VALUE;
    }

    @Deprecated
    @Override
    public final String getTag() {
        return "";
    }

    @Override
    public final int getType() {
        // Returns a fixed command type of 2.
        return 2;
    }

    /**
     * Both hooks are empty by default, so results are dropped unless a subclass overrides them.
     */
    protected void onCommandSuccess(WiFiResetCommand command)
    {
    }

    protected void onCommandFail(int errorCode)
    {
    }

    private static class CommandHandler extends Handler {
        private WiFiResetCommand mContext;

        public CommandHandler(WiFiResetCommand context)
        {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A lineId of 0 counts as success, and any negative value, whether a mapped or
            // passed-through error code, counts as failure.
            int what = msg.what;
            if (what >= 0)
            {
                mContext.onCommandSuccess(mContext); // 触发成功: onCommandSuccess()
            } else
            {
                mContext.onCommandFail(what); // 触发错误: onCommandFail(), 指定错误辨识码
            }
        }
    }
}
