/*
 * Validates a caller's Command and turns it into a C2CCommandTask, which it submits to a shared
 * thread pool so that send returns at once. Results come back through the response interface the
 * command object itself must implement: RtpCommandResponse for RTP commands,
 * ProtocolCommandResponse for both protocol kinds. parseProtocolCommand separately splits a
 * "spec=a;b" string into indexed parts.
 */
package com.norvevia.common.c2c;

import android.util.Log;
import android.util.SparseArray;

import com.norvevia.common.Peer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class C2CCommander {

    private static final String TAG = C2CCommander.class.getSimpleName();

    private static C2CCommander mC2CCommander;

    /**
     * A cached pool adds a thread whenever none is idle, so tasks that each block for up to 15
     * seconds waiting for a reply do not queue behind one another.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();

    public static C2CCommander getInstance() {
        if (mC2CCommander == null) {
            mC2CCommander = new C2CCommander();
        }

        return mC2CCommander;
    }

    /**
     * Index 0 holds the text before '=', and index i holds the i-th ';' item after it. For
     * example, "cmd=a;b" gives {0:"cmd", 1:"a", 2:"b"}. Input with no '=' or nothing after it,
     * such as "cmd=", gives {0:""} because split drops trailing empty parts. Text after a second
     * '=' is dropped.
     */
    static SparseArray<String> parseProtocolCommand(String command) {
        SparseArray<String> commands = new SparseArray<String>(10);

        String[] splitStr = command.split("=");

        if (splitStr.length < 2) {
            commands.put(0, "");
            return commands;
        }

        String protoSpc = splitStr[0];
        commands.put(0, protoSpc);

        // An empty spec, as in "=x", keeps only index 0 with an empty value.
        if (!protoSpc.isEmpty()) {
            splitStr = splitStr[1].split(";");
            for (int i = 1; i < splitStr.length + 1; i++) {
                commands.put(i, splitStr[i - 1]);
            }
        }

        return commands;
    }

    private C2CCommander() {
    }

    /**
     * Returns true once a task is submitted and false when a check fails. It throws for a null
     * command or an unknown type, and it does not wait for the command's result.
     */
    public boolean send(Command command) {
        if (command == null) {
            throw new NullPointerException("command is null");
        }

        boolean isOk = false;
        int type = command.getType();
        // Command's type values differ from C2CCommandTask's internal ones; the constructor chosen
        // in each branch does the mapping.
        if (Command.RTP == type) {
            if (!(command instanceof C2CCommandTask.RtpCommandResponse)) {
                Log.e(TAG, "query command fail, command is not 'RtpCommandResponse' implement");
                return isOk;
            }

            int lineId = command.getLineId();
            if (lineId < 0) {
                Log.e(TAG, "query command fail, lineId is negative (" + lineId + ")");
                return isOk;
            }

            // A null tag or message becomes an empty string before it reaches the task.
            String tag = "";
            if (command.getTag() != null) {
                tag = command.getTag();
            }
            String message = "";
            if (command.getMessage() != null) {
                message = command.getMessage();
            }
            C2CCommandTask task = new C2CCommandTask(lineId, tag, message,
                    (C2CCommandTask.RtpCommandResponse) command);
            mExecutorService.submit(task);
            isOk = true;
        } else if (Command.PROTOCOL == type) {
            if (!(command instanceof C2CCommandTask.ProtocolCommandResponse)) {
                Log.e(TAG, "query command fail, command is not 'ProtocolCommandResponse implement");
                return isOk;
            }

            Peer peer = command.getPeer();
            if (peer == null) {
                Log.e(TAG, "query command fail, peer is null");
                return isOk;
            }

            // Peer id and credentials are passed to the task as read, without checks.
            String peerId = peer.getPeerId();
            String acc = peer.getAccount();
            String pwd = peer.getPassword();
            String message = "";
            if (command.getMessage() != null) {
                message = command.getMessage();
            }
            C2CCommandTask task = new C2CCommandTask(peerId, acc, pwd, message,
                    (C2CCommandTask.ProtocolCommandResponse) command);
            mExecutorService.submit(task);
            isOk = true;
        } else if (Command.PROTOCOL_VIA_CONNECTION == type) {
            if (!(command instanceof C2CCommandTask.ProtocolCommandResponse)) {
                Log.e(TAG, "query command fail, command is not 'ProtocolCommandResponse implement");
                return isOk;
            }

            int lineId = command.getLineId();
            if (lineId < 0) {
                Log.e(TAG, "query command fail, lineId is negative (" + lineId + ")");
                return isOk;
            }

            String message = "";
            if (command.getMessage() != null) {
                message = command.getMessage();
            }
            C2CCommandTask task = new C2CCommandTask(lineId, message,
                    (C2CCommandTask.ProtocolCommandResponse) command);
            mExecutorService.submit(task);
            isOk = true;
        } else {
            throw new IllegalArgumentException("command type is not supported (" + type + ")");
        }

        return isOk;
    }

    public interface Command {
        int RTP = 1;
        int PROTOCOL = 2;
        int PROTOCOL_VIA_CONNECTION = 3;

        int getLineId();

        int getType();

        String getTag();

        String getMessage();

        Peer getPeer();
    }
}
