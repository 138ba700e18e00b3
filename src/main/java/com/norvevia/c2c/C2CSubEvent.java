/*
 * Enumerates the sub-event results, each pairing a numeric code with a short readable text. Codes
 * run from 0 to 36 in declaration order, so each constant's code currently equals its ordinal.
 */
package com.norvevia.c2c;

public enum C2CSubEvent {
    C2C_SUCCESS(0, "Successed"),
    C2C_ERROR_OCCUR(1, "Error Occur"),
    C2C_UNAUTHORIZED(2, "Unauthorized"),
    /**
     * Shares its info text with C2C_UNAUTHORIZED, so only the code and the constant name tell the
     * two apart.
     */
    C2C_INVALID_ACCOUNT(3, "Unauthorized"),
    C2C_SRV_DISCONNECT(4, "Server Disconnect"),
    C2C_SRV_NO_RESP(5, "Server No Response"),
    C2C_NEED_AUTH(6, "Need Authorize"),
    C2C_PROCESSING(7, "Processing"),
    C2C_REMOTE_BUSY(8, "Remote Busy"),
    C2C_REMOTE_UNREACHED(9, "Remote Unreached"),
    C2C_REMOTE_NO_RESP(10, "Remote No Response"),
    C2C_LOCAL_BUSY(11, "Local Busy"),
    C2C_MESSAGE_TOO_LARGE(12, "Message Too Large"),
    C2C_FORBIDDEN(13, "Operation Forbidden"),
    C2C_TIMEOUT(14, "Timeout"),
    C2C_RELAY_FAIL(15, "Relay Fail"),
    C2C_RELAY_NO_RESP(16, "Relay No Response"),
    C2C_UNAVAILABLE(17, "Unavailable"),
    C2C_INVALID_ARGS(18, "Invalid Args"),
    C2C_INVALID_STATE(19, "Invalid State"),
    C2C_SOCKET_ERROR(20, "Socket Error"),
    C2C_STARTUP_FAIL(21, "Startup Fail"),
    C2C_GET_INFO_FAIL(22, "Get info fail"),
    C2C_NOT_ALLOWED(23, "Not Allowed"),
    C2C_BAD_FORMAT(24, "Bad Format"),
    C2C_OUT_OF_MEMORY(25, "Out of memory"),
    C2C_INVALID_FRAME(26, "Invalid Frame"),
    C2C_BUFFER_OVERFLOW(27, "Buffer Overflow"),
    C2C_REDIRECT(28, "Redirect"),
    C2C_OP_DENIED(29, "OP denied"),
    C2C_NO_RESOURCE(30, "No Resource"),
    C2C_SVR_FAIL(31, "Server Fail"),
    C2C_TRYING(32, "Trying"),
    C2C_OP_PENDING(33, "OP Pending"),
    C2C_PENDING_TIMEOUT(34, "Pending Timeout"),
    C2C_TCP_SENDER_TRY(35, "TCP Sender Try"),
    C2C_TCP_SENDER_BUSY(36, "TCP Sender Busy"),;
    int code;
    String info;

    public int getCode() {
        return this.code;
    }

    /**
     * The text is not unique (codes 2 and 3 both give "Unauthorized"), so look constants up by
     * code rather than by info.
     */
    public String getInfo() {
        return this.info;
    }

    /**
     * Runs once per constant when the enum loads. Codes are distinct only because each constant
     * lists its own, and nothing enforces it.
     */
    C2CSubEvent(int code, String info) {
        this.code = code;
        this.info = info;
    }


}
