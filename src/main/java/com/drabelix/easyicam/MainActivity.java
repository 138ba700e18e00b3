/*
 * Loads the saved cameras into the static DeviceList and CameraList, registers itself on each
 * MyCamera and calls connect, which only records the UID and initializes the wrapper. Channels
 * open in startCameras: first when MainService's ready broadcast arrives, and again after a camera
 * is added. Channel state arrives on the camera threads and is posted to the UI thread, where it
 * sets Online and redraws the list. Results from the add wizard and the edit screen add, report or
 * remove cameras. onDestroy disconnects every camera and empties both lists.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.drabelix.IOTC.Camera;
import com.drabelix.IOTC.IRegisterIOTCListener;
import com.drabelix.IOTC.Packet;
import com.drabelix.wizard.ICVWizardAddCameraActivity;
import com.norvevia.jalacam.std.MainService;

import java.util.ArrayList;
import java.util.List;

/**
 * The drabelix home: the saved cameras with their name and online state. It connects each camera
 * and keeps its DeviceInformation.Online; add, edit (a tap on a camera) and about start here.
 * CameraList and DeviceList run in parallel: the same index is the same camera. The cameras connect
 * over the C2C stack that MainService starts, once the service reports it ready.
 */
public class MainActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * These are static so that other screens can find a camera by UUID and UID; an entry is always
	 * added to or removed from both lists together.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static List<DeviceInformation> DeviceList = new ArrayList<DeviceInformation>();
	/** Taps on About's logo and version; 10 or more turns on engineer mode. */
	public static int nShowMessageCount = 0;

	private ArrayAdapter<DeviceInformation> mAdapter;
	/**
	 * This is the camera whose edit screen is open, needed when that screen returns RESULT_DELETE.
	 * Across recreation it is found again by DBID, since the new objects get new UUIDs.
	 */
	private DeviceInformation mEditDevice;

	private BroadcastReceiver mServiceReadyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast can fire more than once; start ignores a channel that is already
			// present, so cameras with an open or opening channel are left alone.
			startCameras();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The adapter is backed by DeviceList itself, so list changes show after
		// notifyDataSetChanged, and text2 is redrawn from Online each time.
		mAdapter = new ArrayAdapter<DeviceInformation>(this, android.R.layout.simple_list_item_2, android.R.id.text1, DeviceList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				DeviceInformation device = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(device.NickName);
				((TextView) view.findViewById(android.R.id.text2)).setText(device.Online ? R.string.Online : R.string.Offline);
				return view;
			}
		};
		ListView lstCameraList = (ListView) findViewById(R.id.lstCameraList);
		lstCameraList.setAdapter(mAdapter);
		lstCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mEditDevice = DeviceList.get(position);
				Intent intent = new Intent(MainActivity.this, EditDeviceActivity.class);
				intent.putExtra("dev_uuid", mEditDevice.UUID);
				intent.putExtra("dev_uid", mEditDevice.UID);
				startActivityForResult(intent, Constants.REQUEST_CODE_CAMERA_EDIT);
			}
		});

		findViewById(R.id.btnAddCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, ICVWizardAddCameraActivity.class), Constants.REQUEST_CODE_CAMERA_ADD);
			}
		});

		findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutApp.class));
			}
		});

		// Rows arrive in _id order, so the indexes in both lists follow the order in which the
		// cameras were saved.
		for (DeviceInformation device : new DatabaseManager(this).getDevices()) {
			addCamera(device);
		}
		if (savedInstanceState != null) {
			for (DeviceInformation device : DeviceList) {
				if (device.DBID == savedInstanceState.getLong("edit_dev_dbid", -1)) {
					mEditDevice = device;
				}
			}
		}
		// The receiver is registered before the service starts, so the ready broadcast cannot be
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReadyReceiver, new IntentFilter(MainService.ACTION_SERVICE_READY));
		startService(new Intent(this, MainService.class));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mEditDevice != null) {
			outState.putLong("edit_dev_dbid", mEditDevice.DBID);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReadyReceiver);
		// Camera.disconnect stops each channel, waits for its thread, then deinitializes the
		// wrapper. The lists are emptied because they are static, so the next onCreate reloads
		// them from the database without duplicates.
		for (MyCamera camera : CameraList) {
			camera.unregisterIOTCListener(this);
			camera.disconnect();
		}
		CameraList.clear();
		DeviceList.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Constants.REQUEST_CODE_CAMERA_ADD && resultCode == RESULT_OK) {
			// The child has saved the camera; its row is read back, since the extras do not always
			// hold what was saved.
			long dbId = data.getLongExtra("db_id", -1);
			// Only the row whose id the wizard returned is added; with -1 or an unknown id,
			// nothing is added.
			for (DeviceInformation device : new DatabaseManager(this).getDevices()) {
				if (device.DBID == dbId) {
					addCamera(device);
				}
			}
			// This opens channel 0 of the new camera; the other cameras already have theirs unless
			// their channel failed or was lost.
			startCameras();
		} else if (requestCode == Constants.REQUEST_CODE_CAMERA_ADD && resultCode == Constants.RESULT_ALREADY_EXIST) {
			showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_add_camera_duplicated), getText(R.string.ok));
		} else if (requestCode == Constants.REQUEST_CODE_CAMERA_EDIT && resultCode == Constants.RESULT_DELETE) {
			// The index is taken before DeviceList changes, because the same index names the
			// camera in CameraList.
			MyCamera camera = CameraList.remove(DeviceList.indexOf(mEditDevice));
			DeviceList.remove(mEditDevice);
			camera.unregisterIOTCListener(this);
			camera.disconnect();
			new DatabaseManager(this).removeDeviceByDBID(mEditDevice.DBID);
		}
		// This runs after every result, canceled ones included, so the list is always redrawn.
		mAdapter.notifyDataSetChanged();
	}

	private void addCamera(DeviceInformation device) {
		// MyCamera gets the per-run UUID, which receiveChannelInfo later uses to find the device.
		MyCamera camera = new MyCamera(device.UUID, device.NickName, device.UID, device.View_Password);
		DeviceList.add(device);
		CameraList.add(camera);
		camera.registerIOTCListener(this);
		camera.connect(device.UID);
	}

	/**
	 * Opens channel 0 of each camera that has none open or opening.
	 */
	private void startCameras() {
		for (int i = 0; i < CameraList.size(); i++) {
			// The same index means the same camera, so the account and password come from the
			// DeviceInformation at that index.
			CameraList.get(i).start(0, DeviceList.get(i).View_Account, DeviceList.get(i).View_Password);
		}
	}

	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(btnTitle, null).show();
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onLineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	/**
	 * 2 is connected; any other state leaves the camera offline.
	 */
	@Override
	public void receiveChannelInfo(final Camera camera, int avChannel, final int resultCode) {
		// This is called on the camera's channel thread, so the update runs on the UI thread,
		// where the adapter reads Online. A wrong-password result of 5 marks the camera Offline,
		// just as a lost session of 3 does.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (DeviceInformation device : DeviceList) {
					if (device.UUID.equals(((MyCamera) camera).getUUID())) {
						device.Online = resultCode == 2;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Keeps the firmware version from the device information reply (817, int at 32) before the
	 * other screens' listeners read it.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// MainActivity registers in addCamera before any other screen can, and Camera hands
		// replies to listeners in registration order, so this handler runs first.
		if (avIOCtrlMsgType == 817) {
			((MyCamera) camera).version = Packet.byteArrayToInt_Little(data, 32);
		}
	}
}
