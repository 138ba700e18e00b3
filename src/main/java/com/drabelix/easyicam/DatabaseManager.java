/*
 * Wraps an SQLiteOpenHelper that creates the device table when the database file is first opened.
 * Each public method opens the database and runs one insert, update, delete or query keyed on _id.
 * It then closes the helper before returning, so no connection is held between calls.
 */
package com.drabelix.easyicam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved cameras: one row per camera in the device table of the app's database.
 */
public class DatabaseManager {

	private static final String DB_NAME = "easyicam.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_DEVICE = "device";

	private SQLiteOpenHelper mDbHelper;

	public DatabaseManager(Context context) {
		// Creating the helper opens nothing; onCreate runs on the first getWritableDatabase or
		// getReadableDatabase call, and only when the file does not yet exist.
		mDbHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
						+ "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Returns the new row's id (the camera's DBID).
	 */
	public long addDevice(String nickname, String uid, String devName, String devPwd, String viewAcc, String viewPwd, int eventNotification, int channel) {
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so in that case the
		// caller gets -1 instead of an id.
		long dbId = mDbHelper.getWritableDatabase().insert(TABLE_DEVICE, null,
				values(nickname, uid, devName, devPwd, viewAcc, viewPwd, eventNotification, channel));
		mDbHelper.close();
		return dbId;
	}

	public void updateDeviceInfoByDBID(long dbId, String uid, String nickname, String devName, String devPwd, String viewAcc, String viewPwd,
			int eventNotification, int channel) {
		// The bound _id argument selects at most one row; an unknown id updates nothing and raises
		// nothing.
		mDbHelper.getWritableDatabase().update(TABLE_DEVICE, values(nickname, uid, devName, devPwd, viewAcc, viewPwd, eventNotification, channel),
				"_id = ?", new String[] { String.valueOf(dbId) });
		mDbHelper.close();
	}

	public void removeDeviceByDBID(long dbId) {
		mDbHelper.getWritableDatabase().delete(TABLE_DEVICE, "_id = ?", new String[] { String.valueOf(dbId) });
		mDbHelper.close();
	}

	/**
	 * The saved cameras in the order they were added.
	 */
	public List<DeviceInformation> getDevices() {
		List<DeviceInformation> devices = new ArrayList<DeviceInformation>();
		// Ordering by _id gives insertion order, since AUTOINCREMENT ids only grow. The dev_name
		// and dev_pwd columns are not read.
		Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE_DEVICE, new String[] { "_id", "dev_nickname", "dev_uid", "view_acc", "view_pwd",
				"event_notification", "camera_channel" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			// The column indexes follow the projection above, so reordering one means reordering
			// the other.
			devices.add(new DeviceInformation(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
					cursor.getInt(5), cursor.getInt(6)));
		}
		cursor.close();
		mDbHelper.close();
		return devices;
	}

	private static ContentValues values(String nickname, String uid, String devName, String devPwd, String viewAcc, String viewPwd,
			int eventNotification, int channel) {
		// Every column is written, so an update must pass all values, not just the changed ones.
		ContentValues values = new ContentValues();
		values.put("dev_nickname", nickname);
		values.put("dev_uid", uid);
		values.put("dev_name", devName);
		values.put("dev_pwd", devPwd);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", channel);
		return values;
	}
}
