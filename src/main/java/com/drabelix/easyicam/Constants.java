/*
 * Holds the app-wide constants: broadcast action strings, context-menu ids, activity request
 * codes, device and sensor limits, preference keys and user-facing error texts, plus a few static
 * sound helpers. The volume getters read the music stream straight from the system AudioManager.
 * The level and mute setters write to a private SharedPreferences file whose name comes from
 * getSoftwareVersion, which is the app's package name. Each setter reads the previous value before
 * writing and returns it, so a caller can restore it later. The one non-final static field is
 * written only by setSoftwareVersion.
 */
package com.drabelix.easyicam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;

public class Constants {
	//Broadcast intent event
	public static final String BROADCAST_SENSUPDATE = "SENSUPDATE";
	public static final String BROADCAST_SENCONFIG = "SENCONFIG";
	public static final String BROADCAST_MESSAGE = "CTALK_CLOUD_MESSAGE";
	public static final String ANNOUNCE_VALUE = "ANNOUNCE_VALUE";
	public static final String BROADCAST_ICON = "ICON";
	public static final String BROADCAST_TOGGLE_ON = "GPIO_ON";
	public static final String BROADCAST_TOGGLE_OFF = "GPIO_OFF";
	
	public static final String BROADCAST_SET_BOUNDARY = "BROADCAST_SET_BOUNDARY";
	
	//Context menu items
	public static final int CTX_MENU_ITEM_RECONNECT = 1;
	/**
	 * Menu ids run 1 through 9 with no repeats, and the four user-setup entries take the
	 * consecutive values 6 to 9.
	 */
	public static final int CTX_MENU_ITEM_EDIT_CAM = 2;
	public static final int CTX_MENU_ITEM_VIEW_EVENT = 3;
	public static final int CTX_MENU_ITEM_VIEW_SNAPSHOT = 4;
	public static final int CTX_MENU_ITEM_REMOVE_CAM = 5;
	public static final int CTX_MENU_ITEM_SETUP_USER1 = 6;
	public static final int CTX_MENU_ITEM_SETUP_USER2 = 7;
	public static final int CTX_MENU_ITEM_SETUP_USER3 = 8;
	public static final int CTX_MENU_ITEM_SETUP_USER4 = 9;
	
	//Camera online/offline/sleep message
	public static final String DEVICE_OFFLINE = "DEVICE_OFFLINE";
	public static final String DEVICE_ONLINE = "DEVICE_ONLINE";
	public static final String DEVICE_SLEEP = "DEVICE_SLEEP";
	public static final String DEVICE_OVER_BINDING = "DEVICE_OVER_BINDING";
	public static final int DEV_MAX_LIMITS = 10;
	
	public static final int RELAY_MAX_LIMITS = 4;
	
	//SensorType
	public static final int SENSOR_ALL = 0;
	public static final int SENSOR_RELAY_ALL = 1;
	public static final int SENSOR_CAMERA = 2;
	public static final int SENSOR_MAX_LIMITS = 30;
	public static final int SENSOR_RESERVED_LIMITS = 300;
	
	//B9 message
	public static final int B9_CAMERA_NUMBER = 4;
	public static final int B9_MAX_USER = 6;
	public static final int B9_MICRON_TIMEOUT = 10;
	
	//Result Code
	public static final int RESULT_RETRY = 1;
	public static final int RESULT_DELETE = 2;
	public static final int RESULT_ALREADY_EXIST = 3;
	
	public static final int LOCAL_CAMERA_SEARCH_COUNT = 3;
	
	public static final int RECONNECT_SECONDS = 10;
	/**
	 * Bound to RECONNECT_SECONDS, so changing the 10-second reconnect delay also changes the
	 * live-view watchdog period.
	 */
	public static final int LIVEVIEW_WATCHDOG_SECONDS = RECONNECT_SECONDS;
	
	public static final String PROFILE = "PROFILE";
	public static final String NO_NAME_PROFILE_NAME = "NO NAME";
	/**
	 * Holds the same text as NO_NAME_PROFILE_NAME, so a comparison against either constant matches
	 * the same string.
	 */
	public static final String NO_NAME_PROFILE = "NO NAME";
	public static final String LAST_PROFILE_INDEX = "LAST_PROFILE_INDEX";
	
	//Micron Command id
	public static final String LAST_MICRON_COMMAND = "LAST_MICRON_COMMAND";
	//Define max try limit
	public static final int MICRON_TRY_LIMIT = 3;
	
	public static final String ERROR_ACCOUNT = "Username or password error";
	public static final String ERROR_EMAIL_FORMAT = "Email format errror";
	public static final String ERROR_CONNECT_SERVER = "Unable to communicate with server";
	public static final String ERROR_TIME_OUT = "Timed out";
	
	//Firmware download constants
	public static final String FW_URL = "http://firmware.example/";
	public static final String FW_INDEX = "fw.txt";
	
	public static final String CLOSE_MESSEGE_CHANNEL = "CLOSE_MESSEGE_CHANNEL";
	public static final String OPEN_MESSEGE_CHANNEL = "OPEN_MESSEGE_CHANNEL";
	
	//push notification preferences
	public static final String PUSH_REFRESH_DATA = "PUSH_REFRESH_DATA";
	public static final String PUSH_ID = "PUSH_ID";
	public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
	public static final String UPDATE_CONFIG = "UPDATE_CONFIG";
	public static final String NOTI_CONFIG = "NOTI_CONFIG";
	public static final String PUSH_TH_UPDATE = "PUSH_TH_UPDATE";
	public static final String PUSH_SETTING = "PUSH SETTING";
	public static final int ADD_TIMESTAMP = 1;
	
	// For ConfigureWiFi
	public static final String WIFI_SSID = "WIFI_SSID";
	public static final String WIFI_PASSWD = "WIFI_PASSWD";
	
	public static final String PREF_USERNAME = "PREFS_USERNAME";
	public static final String PREF_PASSWORD = "PREFS_PASSWORD";
	
	//Request codes
	public static final int REQUEST_CODE_CAMERA_ADD = 10;
	/**
	 * Request codes run 10 through 27 with no gaps or repeats; any new code must stay distinct so
	 * returned results can be told apart.
	 */
	public static final int REQUEST_CODE_CAMERA_VIEW = 11;
	public static final int REQUEST_CODE_CAMERA_EDIT = 12;
	public static final int REQUEST_CODE_CAMERA_HISTORY = 13;
	public static final int REQUEST_CODE_WIFI_SETTING = 14;
	public static final int REQUEST_CODE_INTERNET_SETTING = 15;
	public static final int REQUEST_CODE_SENSOR_SETTING = 16;
	public static final int REQUEST_CODE_TIME_EVENT_SETTING = 17;
	public static final int REQUEST_CODE_ICON_SETTING = 18;
	public static final int REQUEST_ADVANCED_SETTING = 19;
	public static final int REQUEST_CODE_CAMERA_LOCALVIEW = 20;
	public static final int REQUEST_CODE_RECORD_SETTING = 21;
	public static final int REQUEST_CODE_TIMEZONE_SETTING = 22;
	public static final int REQUEST_CODE_AV_SETTING = 23;
	public static final int REQUEST_CODE_DEVICEINFO = 24;
	public static final int REQUEST_CODE_EVENT_SETTING = 25;
	public static final int REQUEST_CODE_RELAY_SCHEDULE = 26;
	public static final int REQUEST_CODE_RECORD_PLAYING = 27;
	/**
	 * Both flags are compile-time false constants, so code guarded by them is skipped unless they
	 * are changed here.
	 */
	public static final boolean FORCE_CAMERA_LEARN = false;
	public static final boolean FORCE_UPDATE_MICRON = false;
	/**
	 * Starts empty and is set to the package name, or to na, only by setSoftwareVersion.
	 */
	private static String packageName = "";

	// Returns the package name, used as the shared preferences file name
	public static String getSoftwareVersion(Context context) {
		// The lookup is for the app's own package; if it throws, the fallback na becomes the
		// preferences file name for every sound helper.
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			return "na";
		}
	}

	public static void setSoftwareVersion(Context context) {
		try {
			// Performs the same lookup as getSoftwareVersion, but stores the result in the static
			// field instead of returning it.
			packageName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			packageName = "na";
		}
	}

	public static int getMaxLevel(Context ctx) {
		@SuppressWarnings("unused")
		SharedPreferences shared = ctx.getSharedPreferences(getSoftwareVersion(ctx),
				Context.MODE_PRIVATE);
		// The result is the system maximum for STREAM_MUSIC; the preferences object opened above
		// plays no part in it.
		return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE))
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public static int getSoundLevel(Context ctx) {
		@SuppressWarnings("unused")
		SharedPreferences shared = ctx.getSharedPreferences(getSoftwareVersion(ctx),
				Context.MODE_PRIVATE);
		// Returns the live music stream volume from the system, not the soundLevel value that
		// setSoundLevel stores.
		return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int setSoundLevel(Context ctx, int level) {
		// Read before the write, so the return value is the system volume at call time. The new
		// level is only saved under soundLevel and is not applied to the AudioManager here.
		int old = getSoundLevel(ctx);
		SharedPreferences shared = ctx.getSharedPreferences(getSoftwareVersion(ctx),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("soundLevel", level);
		// commit writes synchronously, and its success flag is ignored.
		editor.commit();
		return old;
	}

	public static boolean getSoundMute(Context ctx) {
		SharedPreferences shared = ctx.getSharedPreferences(getSoftwareVersion(ctx),
				Context.MODE_PRIVATE);
		// Defaults to false (not muted) when the key has never been written.
		return shared.getBoolean("soundMute", false);
	}

	public static boolean setSoundMute(Context ctx, boolean mute) {
		// The old value comes from the same preferences file, so on a first call setSoundMute(ctx,
		// true) returns false.
		boolean old = getSoundMute(ctx);
		SharedPreferences shared = ctx.getSharedPreferences(getSoftwareVersion(ctx),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean("soundMute", mute);
		editor.commit();
		return old;
	}
}
