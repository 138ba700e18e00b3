package com.norvevia.common.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Battery camera parameters.
 * @see BatteryCamCommand
 */
public class BatteryCamParam implements Parcelable {
    private static final String TAG = BatteryCamParam.class.getSimpleName();

    /**
     * These limits are public static and not final. Reassigning one changes validation for every
     * instance.
     */
    public static int PIR_SENSITIVITY_MAX = 5;
    public static int PIR_SENSITIVITY_MIN = 1;
    public static int PIR_SENSITIVITY_OFF = 0;

    public static int NIGHT_VISION_OFF = 0;
    public static int NIGHT_VISION_ALWAYS_ON = 1;
    public static int NIGHT_VISION_AUTO = 2;

    public static int BATTERY_WARM_LEVEL_MAX = 99;
    public static int BATTERY_WARM_LEVEL_MIN = 1;

    public static int AWAKE_DURATION_MAX = 180;
    public static int AWAKE_DURATION_MIN = 30;
    public static int AWAKE_DURATION_ALWAYS = 0;

    public static int BATTERY_LIFE_MAX = 100;
    public static int BATTERY_LIFE_MIN = 1;

    public static int SD_REC_DURATION_MAX = 180;
    public static int SD_REC_DURATION_MIN = 20;

    public static int TIMEZONE_MAX = 20;
    public static int TIMEZONE_MIN = -20;
    public static int TIMEZONE_TAIPEI = 8;

    public static int POWERLINE_FREQ_50HZ = 1;
    public static int POWERLINE_FREQ_60HZ = 2;

    public static int DEFAULT_NOT_SETTING = -99;

    /**
     * Every field starts at DEFAULT_NOT_SETTING (-99), which marks it as unset. The range-checked
     * setters let -99 through unchanged.
     */
    private int mPirSensivity, mFlipMirrorEnabled, mSDRecEnabled, mNightVision, mSDRecDur,
        mBatteryWarmLevel, mAwakeDur, mBatteryLife, mTimeZone, mPowerLine;

    public BatteryCamParam() {
        mPirSensivity = mFlipMirrorEnabled = mSDRecEnabled = mNightVision = mSDRecDur = mBatteryWarmLevel = mAwakeDur =
            mBatteryLife = mTimeZone = mPowerLine = DEFAULT_NOT_SETTING;
    }

    /**
     * @return battery camera PIR sensitivity
     */
    public int getPirSensitivity() {
        return mPirSensivity;
    }

    /**
     * Set PIR sensitivity, values out of range are clamped to {@link #PIR_SENSITIVITY_OFF} or {@link #PIR_SENSITIVITY_MAX}.
     * @param sensitivity - {@link #PIR_SENSITIVITY_OFF} ~ {@link #PIR_SENSITIVITY_MAX}
     */
    public void setPirSensitivity(int sensitivity) {
        // Clamps to 0 to 5, leaving -99 untouched. Example: 7 becomes 5 and -3 becomes 0.
        if (sensitivity > PIR_SENSITIVITY_MAX) {
            mPirSensivity = PIR_SENSITIVITY_MAX;
            Log.w(TAG, "over maximum PIR sensivity, setting to maximum " + PIR_SENSITIVITY_MAX);
        } else if (sensitivity < PIR_SENSITIVITY_OFF && sensitivity != DEFAULT_NOT_SETTING) {
            mPirSensivity = PIR_SENSITIVITY_OFF;
            Log.w(TAG, "less minimum PIR sensivity, setting to off " + PIR_SENSITIVITY_OFF);
        } else {
            mPirSensivity = sensitivity;
        }
    }

    /**
     * To confirm the camera is in the flip of mirror mode?
     * @return 1 when enabled, 0 when disabled
     */
    public int isFlipMirrorEnabled() {
        return mFlipMirrorEnabled;
    }

    /**
     * Set flip or mirror display mode.
     * @param mode - 1 to enable, 0 to disable
     */
    public void setFlipMirrorEnabled(int mode) {
        // Stores any int as given, with no validation.
        this.mFlipMirrorEnabled = mode;
    }

    /**
     * To confirm the camera is in the SD record mode?
     * @return 1 when enabled, 0 when disabled
     */
    public int isSDRecordEnabled() {
        return mSDRecEnabled;
    }

    /**
     * Set SD record mode.
     * @param mode - 1 to enable, 0 to disable
     */
    public void setSDRecordEnabled(int mode) {
        this.mSDRecEnabled = mode;
    }

    /**
     * To confirm the camera is in the night vision mode?
     * @return Be in the {@link #NIGHT_VISION_OFF}, {@link #NIGHT_VISION_ALWAYS_ON} or {@link #NIGHT_VISION_AUTO}
     */
    public int getNightVision() {
        return mNightVision;
    }

    /**
     * Turn on or turn off night-vision mode.
     * @param mode - {@link #NIGHT_VISION_OFF}, {@link #NIGHT_VISION_ALWAYS_ON} or {@link #NIGHT_VISION_AUTO} will be assigned
     */
    public void setNightVision(int mode) {
        // An unknown mode is replaced with AUTO, for example 5 becomes 2.
        if (mode == NIGHT_VISION_OFF || mode == NIGHT_VISION_ALWAYS_ON || mode == NIGHT_VISION_AUTO || mode == DEFAULT_NOT_SETTING) {
            this.mNightVision = mode;
        } else {
            this.mNightVision = NIGHT_VISION_AUTO;
        }
    }

    /**
     * SD record duration, range is {@link #SD_REC_DURATION_MIN} ~ {@link #SD_REC_DURATION_MAX}.
     * @return SD record duration
     */
    public int getSDRecordDuration() {
        return mSDRecDur;
    }

    /**
     * Set SD record duration for over value of {@link #SD_REC_DURATION_MAX}, auto set into {@link #SD_REC_DURATION_MAX}.
     * Less than value of {@link #SD_REC_DURATION_MIN}, will be set into {@link #SD_REC_DURATION_MIN}
     * @param duration - The SD record duration very between {@link #SD_REC_DURATION_MIN} and {@link #SD_REC_DURATION_MAX}
     */
    public void setSDRecordDuration(int duration) {
        // Clamps to 20 to 180. Example: 200 becomes 180 and 10 becomes 20.
        if (duration > SD_REC_DURATION_MAX) {
            mSDRecDur = SD_REC_DURATION_MAX;
            Log.w(TAG, "over maximum SD record duration, setting to maximum " + SD_REC_DURATION_MAX);
        } else if (duration < SD_REC_DURATION_MIN && duration != DEFAULT_NOT_SETTING) {
            mSDRecDur = SD_REC_DURATION_MIN;
            Log.w(TAG, "less minimum SD record duration, setting to minimum " + SD_REC_DURATION_MIN);
        } else {
            mSDRecDur = duration;
        }
    }

    /**
     * Low battery battery warning levels, range is {@link #BATTERY_WARM_LEVEL_MIN} ~ {@link #BATTERY_WARM_LEVEL_MAX}
     * @return battery warning level
     */
    public int getBatteryWarmLevel() {
        return mBatteryWarmLevel;
    }

    /**
     * Set battery warning level for over value of {@link #BATTERY_WARM_LEVEL_MAX}, auto set into {@link #BATTERY_WARM_LEVEL_MAX}.
     * Less than value of {@link #BATTERY_WARM_LEVEL_MIN}, will be set into {@link #BATTERY_WARM_LEVEL_MIN}
     * @param level - The battery warning level value will be assigned.
     */
    public void setBatteryWarmLevel(int level) {
        // Clamps to 1 to 99. Example: 150 becomes 99 and 0 becomes 1.
        if (level > BATTERY_WARM_LEVEL_MAX) {
            mBatteryWarmLevel = BATTERY_WARM_LEVEL_MAX;
            Log.w(TAG, "over maximum battery warning level, setting to maximum " + BATTERY_WARM_LEVEL_MAX);
        } else if (level < BATTERY_WARM_LEVEL_MIN && level != DEFAULT_NOT_SETTING) {
            mBatteryWarmLevel = BATTERY_WARM_LEVEL_MIN;
            Log.w(TAG, "less minimum battery warning level, setting to minimum " + BATTERY_WARM_LEVEL_MIN);
        } else {
            mBatteryWarmLevel = level;
        }
    }

    /**
     * Battery camera awake duration.
     * @return AWAKE_DURATION_MIN ~ MAX or {@link #AWAKE_DURATION_ALWAYS}
     */
    public int getAwakeDuration() {
        return mAwakeDur;
    }

    /**
     * Battery camera awake duration. {@link #AWAKE_DURATION_ALWAYS} is kept as is.
     * @param duration - The awake duration value between {@link #AWAKE_DURATION_MIN} ~ {@link #AWAKE_DURATION_MAX}
     */
    public void setAwakeDuration(int duration) {
        // 0 (always awake) and -99 are kept. Anything else is clamped to 30 to 180. Example: 15
        // becomes 30 and 0 stays 0.
        if (duration > AWAKE_DURATION_MAX) {
            mAwakeDur = AWAKE_DURATION_MAX;
            Log.w(TAG, "over maximum awake duration, setting to maximum " + AWAKE_DURATION_MAX);
        } else if (duration < AWAKE_DURATION_MIN && duration != AWAKE_DURATION_ALWAYS && duration != DEFAULT_NOT_SETTING) {
            mAwakeDur = AWAKE_DURATION_MIN;
            Log.w(TAG, "over minimum awake duration, setting to minimum " + AWAKE_DURATION_MIN);
        } else {
            mAwakeDur = duration;
        }
    }

    /**
     * Battery life value, range is {@link #BATTERY_LIFE_MIN} ~ {@link #BATTERY_LIFE_MAX}.
     * @return battery life value
     */
    public int getBatteryLife() {
        return mBatteryLife;
    }

    /**
     * Set battery life value. When value was invalid, value will be changed into {@link #BATTERY_LIFE_MIN} or {@link #BATTERY_LIFE_MAX}
     * @param life - battery life value between {@link #BATTERY_LIFE_MIN} ~ {@link #BATTERY_LIFE_MAX}
     */
    void setBatteryLife(int life) {
        // This setter is package-private, unlike the others, and is filled from device replies.
        if (life > BATTERY_LIFE_MAX) {
            mBatteryLife = BATTERY_LIFE_MAX;
            Log.e(TAG, "over maximum battery life, setting to maximum " + BATTERY_LIFE_MAX);
        } else if (life < BATTERY_LIFE_MIN && life != DEFAULT_NOT_SETTING) {
            mBatteryLife = BATTERY_LIFE_MIN;
            Log.e(TAG, "over minimum battery life, setting to minimum " + BATTERY_LIFE_MIN);
        } else {
            mBatteryLife = life;
        }
    }

    /**
     * The time zone value, range is {@link #TIMEZONE_MIN} ~ {@link #TIMEZONE_MAX}.
     * @return time zone value
     */
    public int getTimeZone() {
        return mTimeZone;
    }

    /**
     * Set time zone. If value was outside {@link #TIMEZONE_MIN} ~ {@link #TIMEZONE_MAX}, will be updated default time zone value ({@link #TIMEZONE_TAIPEI}).
     * @param zone - time zone value
     */
    public void setTimeZone(int zone) {
        // An out-of-range zone is replaced with TIMEZONE_TAIPEI rather than clamped. Example: 25
        // becomes 8 and -21 becomes 8.
        if (zone > TIMEZONE_MAX) {
            mTimeZone = TIMEZONE_TAIPEI;
            Log.w(TAG, "over maximum time zone, setting to default " + TIMEZONE_TAIPEI);
        } else if (zone < TIMEZONE_MIN && zone != DEFAULT_NOT_SETTING) {
            mTimeZone = TIMEZONE_TAIPEI;
            Log.w(TAG, "less minimum time zone, setting to default " + TIMEZONE_TAIPEI);
        } else {
            mTimeZone = zone;
        }
    }

    /**
     * The power line frequency type. {@link #POWERLINE_FREQ_50HZ} or {@link #POWERLINE_FREQ_60HZ}
     * @return power line value
     */
    public int getPowerLine() {
        return mPowerLine;
    }

    /**
     * Set power line frequency. {@link #POWERLINE_FREQ_50HZ} or {@link #POWERLINE_FREQ_60HZ}
     * @param value
     */
    public void setPowerLine(int value) {
        // Any unknown value becomes 60 Hz, for example 0 becomes 2.
        if (value == POWERLINE_FREQ_50HZ || value == POWERLINE_FREQ_60HZ || value == DEFAULT_NOT_SETTING) {
            this.mPowerLine = value;
        } else {
            this.mPowerLine = POWERLINE_FREQ_60HZ;
        }
    }

    /**
     * The write order must match the read order in createFromParcel exactly, or the fields shift.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mPirSensivity);
        out.writeInt(mFlipMirrorEnabled);
        out.writeInt(mSDRecEnabled);
        out.writeInt(mNightVision);
        out.writeInt(mSDRecDur);
        out.writeInt(mBatteryWarmLevel);
        out.writeInt(mAwakeDur);
        out.writeInt(mBatteryLife);
        out.writeInt(mTimeZone);
        out.writeInt(mPowerLine);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BatteryCamParam> CREATOR = new Parcelable.Creator<BatteryCamParam>() {
        @Override
        public BatteryCamParam[] newArray(int size) {
            return new BatteryCamParam[size];
        }

        @Override
        public BatteryCamParam createFromParcel(Parcel in) {
            BatteryCamParam param = new BatteryCamParam();
            // Fields are assigned directly, bypassing the setters, so values come back exactly as
            // written with no clamping.
            param.mPirSensivity = in.readInt();
            param.mFlipMirrorEnabled = in.readInt();
            param.mSDRecEnabled = in.readInt();
            param.mNightVision = in.readInt();
            param.mSDRecDur = in.readInt();
            param.mBatteryWarmLevel = in.readInt();
            param.mAwakeDur = in.readInt();
            param.mBatteryLife = in.readInt();
            param.mTimeZone = in.readInt();
            param.mPowerLine = in.readInt();
            return param;
        }
    };
}
