/*
 * Looks up the chosen camera's DeviceInformation and MyCamera in MainActivity's static lists by
 * both UUID and UID, and listens to that camera until onDestroy. A press of OK runs the field
 * checks in order. When all of them pass, it remembers the new password and queues the 818 request
 * on channel 0. The camera's reply comes back on its channel thread through receiveIOCtrlData,
 * which moves the saving and the finishing onto the UI thread.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.drabelix.IOTC.AVIOCTRLDEFs;
import com.drabelix.IOTC.Camera;
import com.drabelix.IOTC.IRegisterIOTCListener;

/**
 * The advanced settings of one camera (extras dev_uuid, dev_uid): its password. The old, new and
 * confirm fields are checked as EditDeviceActivity checks its own, then the camera is asked to change
 * it (818). Its answer (819) saves the new password and returns RESULT_OK with change_password,
 * new_password and need_reconnect, so that EditDeviceActivity shows it and connects again when it
 * closes. EditDeviceActivity reads the result's extras before its result code, so a result Intent is
 * set from the start: Back and Cancel leave with RESULT_CANCELED.
 */
public class AdvancedSettingActivity extends Activity implements IRegisterIOTCListener {

	private MyCamera mCamera = null;
	private DeviceInformation mDevice = null;
	private String mNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.txtChangePassword);
		setContentView(R.layout.modify_security_code);
		// This comes before any other step, so every way out, an early finish included, reports
		// cancel unless the 819 handler replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, new Intent());

		Bundle extras = getIntent().getExtras();
		String dev_uuid = extras.getString("dev_uuid");
		String dev_uid = extras.getString("dev_uid");

		// Both keys must match, ignoring case. UUID is made anew on each run, so this ties the
		// screen to the objects MainActivity holds now; with no match mDevice stays null.
		for (DeviceInformation device : MainActivity.DeviceList) {
			if (dev_uuid.equalsIgnoreCase(device.UUID) && dev_uid.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		for (MyCamera camera : MainActivity.CameraList) {
			if (dev_uuid.equalsIgnoreCase(camera.getUUID()) && dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				// It is registered here and removed in onDestroy, so from now on every reply of
				// this camera reaches receiveIOCtrlData.
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		final EditText edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
		final EditText edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);

		findViewById(R.id.btnOK).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String old_pwd = edtOldPassword.getText().toString();
				String new_pwd = edtNewPassword.getText().toString();
				String cfm_pwd = edtConfirmPassword.getText().toString();

				// The first failing check shows its toast and sends nothing. For example, a stored
				// password of ABC accepts an old password of abc because that comparison ignores
				// case, while the new and confirm fields must match exactly.
				if (old_pwd.length() == 0 || new_pwd.length() == 0 || cfm_pwd.length() == 0) {
					Toast.makeText(AdvancedSettingActivity.this, R.string.tips_all_field_can_not_empty, Toast.LENGTH_LONG).show();
				} else if (old_pwd.equalsIgnoreCase(mDevice.View_Password) == false) {
					Toast.makeText(AdvancedSettingActivity.this, R.string.tips_old_password_is_wrong, Toast.LENGTH_LONG).show();
				} else if (new_pwd.equalsIgnoreCase("12345678")) {
					Toast.makeText(AdvancedSettingActivity.this, R.string.not_allow_12345678, Toast.LENGTH_LONG).show();
				} else if (new_pwd.equals(cfm_pwd) == false) {
					Toast.makeText(AdvancedSettingActivity.this, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_LONG).show();
				} else if (new_pwd.length() > 31) {
					Toast.makeText(AdvancedSettingActivity.this, R.string.tips_new_passwords_too_long, Toast.LENGTH_LONG).show();
				} else {
					// The reply handler saves this value; a second press before the reply
					// overwrites it.
					mNewPassword = new_pwd;
					// sendIOCtrl only queues the request, and the channel thread sends it once
					// connected; if channel 0 was never started, the request is logged and
					// dropped.
					mCamera.sendIOCtrl(0, 818, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old_pwd, new_pwd));
				}
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCamera.unregisterIOTCListener(this);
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

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	/**
	 * IOTYPE_USER_IPCAM_SETPASSWORD_RESP (819): the camera has the new password.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Only the 819 reply of this screen's camera counts, and its payload is not read.
		if (mCamera != camera || avIOCtrlMsgType != 819)
			return;

		// This runs on the UI thread, the same thread as onClick, so it reads the mNewPassword
		// stored by the press, and finish is called from there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDevice.View_Password = mNewPassword;
				mCamera.setPassword(mNewPassword);

				DatabaseManager db = new DatabaseManager(AdvancedSettingActivity.this);
				// This rewrites every column of the row: dev_name and dev_pwd become empty
				// strings, and the rest come from mDevice with its new password.
				db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
						mDevice.EventNotification, mDevice.ChannelIndex);

				Intent intent = new Intent();
				intent.putExtra("change_password", true);
				intent.putExtra("new_password", mNewPassword);
				intent.putExtra("need_reconnect", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
