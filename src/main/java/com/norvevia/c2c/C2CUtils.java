/*
 * Turns raw integer event codes into their constant names for logs or display, with one method for
 * main events and one for sub-events. Each is a plain switch with no shared state. Known codes map
 * to a fixed name string, and any other code, including negatives, comes back as its decimal text,
 * so neither method returns null or throws.
 */
package com.norvevia.c2c;

public class C2CUtils {
    /**
     * Maps a main-event code to its name. The named codes are 1 through 56 plus 66 and 73, so a
     * gap such as 0 or 60 falls to the default branch.
     */
    public static String getMainEventConstantName(int mainEvent) {
        String errorName;
        switch(mainEvent) {
            // Codes 1 to 4 name the register stages, from registering through to done or fail.
            case 1:
                errorName = "C2C_REGISTERING";
                break;
            case 2:
                errorName = "C2C_REGISTER_AGAIN";
                break;
            case 3:
                errorName = "C2C_REGISTER_DONE";
                break;
            case 4:
                errorName = "C2C_REGISTER_FAIL";
                break;
            // Codes 5 to 8 pair a state name and an error name for each call direction, outgoing
            // first and then incoming.
            case 5:
                errorName = "C2C_OUTGOING_STATE";
                break;
            case 6:
                errorName = "C2C_OUTGOING_ERROR";
                break;
            case 7:
                errorName = "C2C_INCOMING_STATE";
                break;
            case 8:
                errorName = "C2C_INCOMING_ERROR";
                break;
            case 9:
                errorName = "C2C_REMOTE_RSP";
                break;
            // Codes 10 and 11 name the two modes, P2P and relay, and codes 44 and 45 further down
            // name the matching connect events.
            case 10:
                errorName = "C2C_P2P_MODE";
                break;
            case 11:
                errorName = "C2C_RELAY_MODE";
                break;
            // Codes 12 to 14 name receive and no-answer results, and a further receive name,
            // C2C_RECV_4XX, sits at 31.
            case 12:
                errorName = "C2C_RECV_404";
                break;
            case 13:
                errorName = "C2C_RECV_BUSY";
                break;
            case 14:
                errorName = "C2C_NOANSWER";
                break;
            case 15:
                errorName = "C2C_PACKET_LOSS";
                break;
            case 16:
                errorName = "C2C_CALL_TERMINATED";
                break;
            case 17:
                errorName = "C2C_CONNECT_TIMEOUT";
                break;
            case 18:
                errorName = "C2C_LAN_SCAN_TIMEOUT";
                break;
            case 19:
                errorName = "C2C_LAN_SCAN_ERROR";
                break;
            // Codes 20 to 22 form a message, error and acknowledgement triple for commands. The
            // same pattern repeats for byte messages at 39 to 41 and for info at 37, 38 and 53.
            case 20:
                errorName = "C2C_COMMAND_MESSAGE";
                break;
            case 21:
                errorName = "C2C_COMMAND_ERROR";
                break;
            case 22:
                errorName = "C2C_COMMAND_ACK";
                break;
            // Codes 23 and 24 form a down/up pair for the QOS level.
            case 23:
                errorName = "C2C_QOS_LEVEL_DOWN";
                break;
            case 24:
                errorName = "C2C_QOS_LEVEL_UP";
                break;
            case 25:
                errorName = "C2C_LOGOUT_BY_SVR";
                break;
            // Codes 26, 27 and 34 are the release names: done and fail sit together, while the
            // request name comes later at 34.
            case 26:
                errorName = "C2C_RELEASE_DONE";
                break;
            case 27:
                errorName = "C2C_RELEASE_FAIL";
                break;
            case 28:
                errorName = "C2C_RECV_ALERT";
                break;
            case 29:
                errorName = "C2C_SETUP_DONE";
                break;
            case 30:
                errorName = "C2C_SETUP_ERROR";
                break;
            case 31:
                errorName = "C2C_RECV_4XX";
                break;
            // The ARDT names are split the same way, with done and fail at 32 and 33 and the
            // request at 35.
            case 32:
                errorName = "C2C_ARDT_DONE";
                break;
            case 33:
                errorName = "C2C_ARDT_FAIL";
                break;
            case 34:
                errorName = "C2C_RELEASE_REQ";
                break;
            case 35:
                errorName = "C2C_ARDT_REQ";
                break;
            case 36:
                errorName = "C2C_REQ_CANCELED";
                break;
            case 37:
                errorName = "C2C_INFO_MSG";
                break;
            case 38:
                errorName = "C2C_INFO_ACK";
                break;
            case 39:
                errorName = "C2C_BYTE_MESSAGE";
                break;
            case 40:
                errorName = "C2C_BYTE_ERROR";
                break;
            case 41:
                errorName = "C2C_BYTE_ACK";
                break;
            // Codes 42 and 43 name the general connect state and error, while 44 and 45 name the
            // mode-specific connects.
            case 42:
                errorName = "C2C_CONNECT_STATE";
                break;
            case 43:
                errorName = "C2C_CONNECT_ERROR";
                break;
            case 44:
                errorName = "C2C_CONNECT_P2P";
                break;
            case 45:
                errorName = "C2C_CONNECT_RELAY";
                break;
            case 46:
                errorName = "C2C_NOTIFY_DONE";
                break;
            case 47:
                errorName = "C2C_NOTIFY_ERROR";
                break;
            case 48:
                errorName = "C2C_SERVICE_READY";
                break;
            case 49:
                errorName = "C2C_COMMAND_PROCESS";
                break;
            case 50:
                errorName = "C2C_BYTE_PROCESS";
                break;
            // Codes 51 and 52 are logout results, and a logout by the server has its own name at
            // 25.
            case 51:
                errorName = "C2C_LOGOUT_DONE";
                break;
            case 52:
                errorName = "C2C_LOGOUT_FAILED";
                break;
            case 53:
                errorName = "C2C_INFO_ERROR";
                break;
            case 54:
                errorName = "C2C_INCOMING_DETECTED";
                break;
            // Codes 55 and 56 name the outcomes of switching from relay to P2P, and 73 further
            // down names the switch while it is in progress.
            case 55:
                errorName = "C2C_RELAY_TO_P2P_DONE";
                break;
            case 56:
                errorName = "C2C_RELAY_TO_P2P_FAILED";
                break;
            // Codes 57 to 65 have no case, so they return "57" through "65"; 66 is the next named
            // code.
            case 66:
                errorName = "C2C_RELAY_ALERT";
                break;
            // Codes 67 to 72 likewise fall through to the default branch; for example, 70 returns
            // "70".
            case 73:
                errorName = "C2C_P2P_MODE_CHANGING";
                break;
            // Every unnamed code, such as 0, 74 or -1, is rendered with String.valueOf, so the
            // caller still sees the raw number.
            default:
                errorName = String.valueOf(mainEvent);
        }

        return errorName;
    }

    /**
     * For codes 0 to 32, returns the name of the C2CSubEvent constant with the same code. Any
     * other value returns its digits; for example, 34 gives "34".
     */
    public static String getSubEventConstantName(int subEvent) {
        String subEventName;
        switch(subEvent) {
            case 0:
                subEventName = "C2C_SUCCESS";
                break;
            case 1:
                subEventName = "C2C_ERROR_OCCUR";
                break;
            case 2:
                subEventName = "C2C_UNAUTHORIZED";
                break;
            // Code 3 keeps its own name here even though C2CSubEvent gives it the same info text
            // as code 2.
            case 3:
                subEventName = "C2C_INVALID_ACCOUNT";
                break;
            case 4:
                subEventName = "C2C_SRV_DISCONNECT";
                break;
            case 5:
                subEventName = "C2C_SRV_NO_RESP";
                break;
            case 6:
                subEventName = "C2C_NEED_AUTH";
                break;
            case 7:
                subEventName = "C2C_PROCESSING";
                break;
            case 8:
                subEventName = "C2C_REMOTE_BUSY";
                break;
            case 9:
                subEventName = "C2C_REMOTE_UNREACHED";
                break;
            case 10:
                subEventName = "C2C_REMOTE_NO_RESP";
                break;
            case 11:
                subEventName = "C2C_LOCAL_BUSY";
                break;
            case 12:
                subEventName = "C2C_MESSAGE_TOO_LARGE";
                break;
            case 13:
                subEventName = "C2C_FORBIDDEN";
                break;
            case 14:
                subEventName = "C2C_TIMEOUT";
                break;
            case 15:
                subEventName = "C2C_RELAY_FAIL";
                break;
            case 16:
                subEventName = "C2C_RELAY_NO_RESP";
                break;
            case 17:
                subEventName = "C2C_UNAVAILABLE";
                break;
            case 18:
                subEventName = "C2C_INVALID_ARGS";
                break;
            case 19:
                subEventName = "C2C_INVALID_STATE";
                break;
            case 20:
                subEventName = "C2C_SOCKET_ERROR";
                break;
            case 21:
                subEventName = "C2C_STARTUP_FAIL";
                break;
            case 22:
                subEventName = "C2C_GET_INFO_FAIL";
                break;
            case 23:
                subEventName = "C2C_NOT_ALLOWED";
                break;
            case 24:
                subEventName = "C2C_BAD_FORMAT";
                break;
            case 25:
                subEventName = "C2C_OUT_OF_MEMORY";
                break;
            case 26:
                subEventName = "C2C_INVALID_FRAME";
                break;
            case 27:
                subEventName = "C2C_BUFFER_OVERFLOW";
                break;
            case 28:
                subEventName = "C2C_REDIRECT";
                break;
            case 29:
                subEventName = "C2C_OP_DENIED";
                break;
            case 30:
                subEventName = "C2C_NO_RESOURCE";
                break;
            case 31:
                subEventName = "C2C_SVR_FAIL";
                break;
            case 32:
                subEventName = "C2C_TRYING";
                break;
            // Same fallback as for main events: the number as text, never null.
            default:
                subEventName = String.valueOf(subEvent);
        }

        return subEventName;
    }
}
