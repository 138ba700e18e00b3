/*
 * Groups the negative integer codes that the C2C command classes report through onCommandFail.
 * They are arranged in blocks: transport failures, checks shared by the reply parsers, and
 * validation failures for each command.
 */
package com.norvevia.common.c2c;

public interface ErrorCode {
    /**
     * The command classes map transport result codes onto -8001 to -8007, e.g. -1 becomes -8001
     * and -6 becomes -8003.
     */
    int ERROR_C2C_COMMAND_ERROR = -8001;
    int ERROR_C2C_UNAUTHORIZED = -8002;
    int ERROR_C2C_FORBIDDEN = -8003;
    int ERROR_C2C_REMOTE_BUSY = -8004;
    int ERROR_C2C_REMOTE_UNREACHED = -8005;
    int ERROR_C2C_REMOTE_NO_RESP = -8006;
    int ERROR_C2C_MSG_TOO_LARGE = -8007;
    int ERROR_C2C_TIMEOUT = -8008;

    int ERROR_COMMAND_TYPE_NOT_MATCH = -8011;
    int ERROR_PEER_ID_NOT_MATCH = -8012;
    int ERROR_SEQUENCE_NOT_MATCH = -8013;
    int ERROR_CHANNEL_NOT_MATCH = -8014;
    int ERROR_ITEM_SIZE_NOT_MATCH = -8015;

    // about sdcard command
    int SDCARD_CMDACK_UNCOGNIZED = -8101;
    int SDCARD_PURPOSE_NOT_MATCH = -8102;
    int SDCARD_RESULT_UNEXPECTED = -8103;
    int SDCARD_MOUNTED_UNEXPECTED = -8104;
    int SDCARD_WRITABLE_UNEXPECTED = -8105;
    int SDCARD_TOTAL_SPACE_UNEXPECTED = -8106;
    int SDCARD_FREE_SPACE_UNEXPECTED = -8107;

    /**
     * These device-info codes come after the bcam block numerically although they are declared
     * before it. Every value in this interface is negative, so the Handlers treat each one as a
     * failure.
     */
    int DEVINFO_CMDACK_UNCOGNIZED = -8131;
    int DEVINFO_CAPABILITY_UNEXPECTED = -8132;
    int DEVINFO_DEVTYPE_UNEXPECTED = -8133;

    // about bcam settings command
    int BCAM_CMDACK_UNCOGNIZED = -8111;
    int BCAM_PURPOSE_NOT_MATCH = -8112;
    int BCAM_PIR_SENS_UNEXPECTED = -8113;
    int BCAM_FLIP_UNEXPECTED = -8114;
    int BCAM_RECORD_UNEXPECTED = -8115;
    int BCAM_NIGHT_VISION_UNEXPECTED = -8116;
    int BCAM_REC_DUR_UNEXPECTED = -8117;
    int BCAM_BATTERY_WARN_LEV_UNEXPECTED = -8118;
    int BCAM_AWAKE_DUR_UNEXPECTED = -8119;
    int BCAM_BATTERY_LIFE_UNEXPECTED = -8121;
    int BCAM_TIMEZONE_UNEXPECTED = -8122;
    int BCAM_POWERLINE_UNEXPECTED = -8123;
}
