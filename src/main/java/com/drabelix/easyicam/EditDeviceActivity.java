package com.drabelix.easyicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.AppPreference;
import com.drabelix.IOTC.AVIOCTRLDEFs;
import com.drabelix.IOTC.Camera;
import com.drabelix.IOTC.IRegisterIOTCListener;
import com.drabelix.IOTC.Packet;
import com.drabelix.IOTC.st_LanSearchInfo;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.widget.BubbleButton;
import com.drabelix.widget.IOSDialog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the camera callback interface and the TCP listener so that camera replies and
 * firmware-server notifications both end up in the same handler switch.
 */
public class EditDeviceActivity extends Activity implements IRegisterIOTCListener, OnTCPMessageRecievedListener {

	private final static String TAG = EditDeviceActivity.class.getSimpleName();
	/**
	 * Request code for AdvancedSettingActivity; onActivityResult only acts on results that carry
	 * this code.
	 */
	private static final int REQUEST_CODE_ADVANCED = 0;

	/**
	 * Private handler codes that share msg.what with raw IO control types in one switch, so they
	 * must never equal any type handled there (2, 803, 817, 819, 865, 867, 1025, 4101, 4102, 4138,
	 * 8192).
	 */
	private final int FW_UPDATE_FILES = 5002;
	private final int SEARCH_END = 5001;

	private EditText edtUID;
	private EditText edtSecurityCode;
	private EditText edtNickName;
	private EditText edtCameraSecurityCode;
	private Button btnOK;
	private Button btnCancel;
	private Button btnAdvanced;

	private LinearLayout layerAppVersion;
	private Button btnUpdate;
	private Spinner spinVideoQuality;
	private Spinner spinVideoFlip;
	private Spinner spinEnvironmentMode;
	private Spinner spinIcvEnvironmentMode;
	private Button switchTemperature;
	private Button switchNotifyTemperature2;
	private Button switchNotifySound2;
	private Switch switchNotifyTemperature;
	private Switch switchNotifySound;

	private Spinner spinUpdateOption;
	private Spinner spinUpdateFile;
	private Button updateButton;
	private Button cloudUpdateButton;
	private LinearLayout layoutFactory;
	private LinearLayout layoutUploadFile;
	private LinearLayout layoutSecurityCode;
	private LinearLayout layoutCameraPassword;
	private LinearLayout linearLayoutCamVersion;
	private ProgressDialog mProgressDialog;

	private LinearLayout pnlVideoQuality;
	private LinearLayout pnlVideoFlip;
	private LinearLayout pnlEnvMode;
	private LinearLayout pnlIcvEnvMode;

	private TextView txtCamVersion;
	private TextView txtAppVersion;
	private BubbleButton imgFolder;
	private BubbleButton imgCameraPassword;
	private BubbleButton imgBtnBack;
	private BubbleButton imgBtnCopy;
	private BubbleButton imgBtnDelete;
	private BubbleButton imgBtnNameEdit;
	private BubbleButton imgBtnPasswordEdit;
	private BubbleButton imgBtnCameraPasswordEdit;
	private Button imgBtnShowCameraPassword;
	private CheckBox radioButtonShowPassword;
	/**
	 * Tracks whether edtSecurityCode is currently shown in plain text by the show-password button;
	 * flipped after every click.
	 */
	private boolean m_bIsShow = false;

	private DatagramPacket m_pollpacket;
	/**
	 * New camera password kept between sending the set-password request and the 819 reply, which
	 * applies this value everywhere.
	 */
	private String cameraNewPwd;
	private String appVersion;

	/**
	 * Both objects are the very instances held in MainActivity.CameraList and
	 * MainActivity.DeviceList, so changes made here are seen by the rest of the app without
	 * copying back.
	 */
	private MyCamera mCamera = null;
	private DeviceInformation mDevice = null;

	/**
	 * Set by the SEARCH_END handling when the LAN search reports this camera with a password equal
	 * to the stored one; the camera-password buttons refuse to open the dialog while it is false.
	 */
	private boolean m_bIsPasswordCorrect;
	/**
	 * True only when the most recent LAN search found this device's UID; each search run resets it
	 * to false before searching.
	 */
	private boolean m_bIsLocal;

	/**
	 * First entry of the RegServerList resource, or an empty string; LAN results whose UID suffix
	 * after '@' differs from it are ignored.
	 */
	private String RegServer;

	/**
	 * Set by any password change; quit uses it to reconnect the camera even when the user cancels.
	 */
	private boolean mIsModifyAdvancedSettingAndNeedReconnect = false;

	private TCPCommunicator firmwareServer;

	private ArrayList<String> inFiles = new ArrayList<String>();

	private DatagramSocket sendsock = null;
	private DatagramSocket recvsock = null;

	/**
	 * Last values read from the 4138 reply; bit 15 of the sound and temperature words is the
	 * on/off flag. All four are sent back in every 4139 request, so flipping one switch resends
	 * the other three unchanged.
	 */
	private short enableStreaming = 0;
	private short duration = 0;
	private short soundNotification = 0;
	private short temperatureNotification = 0;

	private List<SearchResult> searchList = new ArrayList<SearchResult>();
	/**
	 * Written by the search thread in NetworkControlTask and read on the UI thread when SEARCH_END
	 * is handled.
	 */
	private st_LanSearchInfo arrResp[];
	private DlgWaitSetAdv loadingDialog = null;
	/**
	 * Count of LAN searches that did not find this device; retries stop once it reaches 3 and it
	 * is never reset.
	 */
	private int searchCount = 0;
	/**
	 * Camera's current video quality from the 803 reply, or -1 until that reply arrives; the back
	 * button only sends a change when it is not -1.
	 */
	private int mVideoQuality = -1;
	private int mEnvMode = -1;
	/**
	 * 1024-byte buffer handed to Camera.SearchLAN together with its size.
	 */
	private byte[] response = new byte[1024];
	private boolean starSearch = true;
	private IOSDialog waitingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_EditCamera));

		// The extras must carry both dev_uuid and dev_uid; each is compared case-insensitively
		// against the global lists.
		Bundle extras = getIntent().getExtras();
		String dev_uuid = extras.getString("dev_uuid");
		String dev_uid = extras.getString("dev_uid");

		// First matching entry wins. mDevice is read without null checks further down, so the
		// caller must pass ids of an existing entry.
		for (DeviceInformation device : MainActivity.DeviceList) {
			if (dev_uuid.equalsIgnoreCase(device.UUID) && dev_uid.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		// From here until quit or the advanced screen unregisters, this activity receives the
		// camera's channel and IO control callbacks.
		for (MyCamera camera : MainActivity.CameraList) {
			if (dev_uuid.equalsIgnoreCase(camera.getUUID()) && dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		String[] regServerList = getResources().getStringArray(R.array.RegServerList);

		if (regServerList.length > 0)
			RegServer = regServerList[0];
		else
			RegServer = "";

		// Creates the per-camera snapshot directory under external storage as <app_name>/<uid>.
		// For the seven listed package flavors only the UID part before '@' is used, e.g.
		// "ABC@srv" gives <app_name>/ABC. mkdir creates a single level, so the parent is made
		// first; a SecurityException is swallowed and doFolder later reports no snapshots.
		if (isSDCardValid() == true) {
			File subDirs;
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
			if (Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") || Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo")
					|| Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect") || Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera")
					|| Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
					|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
				String[] svrUid = mCamera.getUID().split("@");
				subDirs = new File(folder.getAbsolutePath() + "/" + svrUid[0]);

			} else
				subDirs = new File(folder.getAbsolutePath() + "/" + mCamera.getUID());

			if (!folder.exists()) {
				try {
					folder.mkdir();
				} catch (SecurityException ex) {
				}
			}

			if (!subDirs.exists()) {
				try {
					subDirs.mkdir();
				} catch (SecurityException ex) {
				}
			}
		}

		// The seven listed package flavors use the icv_edit_device layout with the full settings
		// widgets; every other build uses edit_device and binds only three views here.
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") || Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect") || Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			setContentView(R.layout.icv_edit_device);

			pnlVideoQuality = (LinearLayout) findViewById(R.id.panelVideoQualitySetting);
			pnlVideoFlip = (LinearLayout) findViewById(R.id.panelVideoFlip);
			pnlEnvMode = (LinearLayout) findViewById(R.id.panelEnvironmentMode);

			spinVideoQuality = (Spinner) findViewById(R.id.spinVideoQuality);
			spinVideoFlip = (Spinner) findViewById(R.id.spinVideoFlip);
			spinEnvironmentMode = (Spinner) findViewById(R.id.spinEnvironment);
			// Flip and environment-mode panels appear only when the camera object reports support
			// on channel 0; with no camera both stay hidden.
			pnlVideoFlip.setVisibility((mCamera != null && mCamera.getVideoFlipSupported(0)) ? View.VISIBLE : View.GONE);
			pnlEnvMode.setVisibility((mCamera != null && mCamera.getEnvironmentModeSupported(0)) ? View.VISIBLE : View.GONE);
			// Needs the three spinners above already bound, because initVideoSetting attaches
			// adapters to them and asks the camera for its stream setting.
			initVideoSetting();

			pnlIcvEnvMode = (LinearLayout) findViewById(R.id.panelIcvEnvironmentMode);
			spinIcvEnvironmentMode = (Spinner) findViewById(R.id.spinIcvEnvironmentMode);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.icv_environment_mode, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinIcvEnvironmentMode.setAdapter(adapter);
			spinIcvEnvironmentMode.setSelection(0);
			// Recolours the displayed item white on each selection; the collapsed view is child 0
			// of the spinner.
			spinIcvEnvironmentMode.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
					((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			switchTemperature = (Button) findViewById(R.id.switchTemperature);
			switchNotifySound2 = (Button) findViewById(R.id.switchNotifySound2);
			switchNotifyTemperature2 = (Button) findViewById(R.id.switchNotifyTemperature2);
			switchNotifyTemperature = (Switch) findViewById(R.id.switchNotifyTemperature);
			switchNotifySound = (Switch) findViewById(R.id.switchNotifySound);
			SharedPreferences settings = getSharedPreferences(Constants.getSoftwareVersion(this), Context.MODE_PRIVATE);
			boolean isTemperatureEnabled = settings.getBoolean("Temperature", true);

			// EventNotification is a bit set: bit 0 drives switchTemperature, bit 1 the sound
			// switch, bit 2 the temperature-notification switch. For EventNotification = 5 (binary
			// 101) this gives isTempFlag 1, isSoundNotification 0 and notifyTempFlag 1.
			int isTempFlag = mDevice.EventNotification & 0x01;
			int isSoundNotification = (mDevice.EventNotification & 0x02) >> 1;
			int notifyTempFlag = (mDevice.EventNotification & 0x04) >> 2;

			if (isTempFlag > 0) {
				switchTemperature.setBackgroundResource(R.drawable.img_cam_setting_temperature_oc);
			} else {
				switchTemperature.setBackgroundResource(R.drawable.img_cam_setting_temperature_of);
			}

			if (isSoundNotification > 0) {
				switchNotifySound2.setBackgroundResource(R.drawable.switch_on);
			} else {
				switchNotifySound2.setBackgroundResource(R.drawable.switch_off);
			}

			if (notifyTempFlag > 0) {
				switchNotifyTemperature2.setBackgroundResource(R.drawable.switch_on);
			} else {
				switchNotifyTemperature2.setBackgroundResource(R.drawable.switch_off);
			}

			// Flips bit 0, persists the whole record and updates the icon; unlike the other two
			// switches it sends no push registration to the camera.
			switchTemperature.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int flag = 1;
					int isTempFlag = mDevice.EventNotification & 0x01;

					if (isTempFlag > 0) {
						// Clearing with the complement mask removes only bit 0 and leaves the
						// notification bits as they were.
						mDevice.EventNotification &= ~0x01;
						flag = 0;
					} else {
						mDevice.EventNotification |= 0x01;
					}

					// updateDeviceInfoByDBID rewrites the full row from the record, so every other
					// field must already hold its current value.
					DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
					db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
							mDevice.EventNotification, mDevice.ChannelIndex);

					if (flag > 0) {
						switchTemperature.setBackgroundResource(R.drawable.img_cam_setting_temperature_oc);
					} else {
						switchTemperature.setBackgroundResource(R.drawable.img_cam_setting_temperature_of);
					}
				}

			});

			// Flips bit 1, updates the drawable, persists, then re-registers push notifications
			// with the camera using the new bits.
			switchNotifySound2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int flag = 1;
					int isTempFlag = mDevice.EventNotification & 0x02;

					if ((isTempFlag >> 1) > 0) {
						mDevice.EventNotification &= ~0x02;
						flag = 0;
					} else {
						mDevice.EventNotification |= 0x02;
					}

					if (flag > 0) {
						switchNotifySound2.setBackgroundResource(R.drawable.switch_on);
					} else {
						switchNotifySound2.setBackgroundResource(R.drawable.switch_off);
					}

					DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
					db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
							mDevice.EventNotification, mDevice.ChannelIndex);

					// Push mask is bits 1 and 2 of the new EventNotification; e.g. 7 gives 6 and 3
					// gives 2. The default 6 only applies when no record exists.
					int push = 2 | 4;
					if (mDevice != null) {
						push = (mDevice.EventNotification) & (2 | 4);
					}

					// A negative stored index means no server entry is selected, and then no push
					// registration is sent; otherwise the token at that index of the stored token
					// array is used.
					int index = AppPreference.readServerListIndex(EditDeviceActivity.this);
					if (index >= 0) {
						AppPreference.readGcmTokens(EditDeviceActivity.this);
						String gcmToken = AppPreference.readGcmTokens(EditDeviceActivity.this)[index];
						mCamera.setPushNotification(gcmToken, getApplicationContext().getPackageName(), push);
					}
				}

			});

			// Same pattern as the sound switch but for bit 2; the push mask sent afterwards
			// reflects both notification bits.
			switchNotifyTemperature2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int flag = 1;
					int isTempFlag = (mDevice.EventNotification & 0x04) >> 2;

					if (isTempFlag > 0) {
						mDevice.EventNotification &= ~0x04;
						flag = 0;
					} else {
						mDevice.EventNotification |= 0x04;
					}

					if (flag > 0) {
						switchNotifyTemperature2.setBackgroundResource(R.drawable.switch_on);
					} else {
						switchNotifyTemperature2.setBackgroundResource(R.drawable.switch_off);
					}

					DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
					db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
							mDevice.EventNotification, mDevice.ChannelIndex);

					int push = 2 | 4;
					if (mDevice != null) {
						push = (mDevice.EventNotification) & (2 | 4);
					}

					int index = AppPreference.readServerListIndex(EditDeviceActivity.this);
					if (index >= 0) {
						AppPreference.readGcmTokens(EditDeviceActivity.this);
						String gcmToken = AppPreference.readGcmTokens(EditDeviceActivity.this)[index];
						mCamera.setPushNotification(gcmToken, getApplicationContext().getPackageName(), push);
					}
				}

			});

			layerAppVersion = (LinearLayout) findViewById(R.id.layerAppVersion);
			layerAppVersion.setVisibility(View.VISIBLE);
			btnUpdate = (Button) findViewById(R.id.btnUpdate);
			txtCamVersion = (TextView) findViewById(R.id.txtCamVersion);

			// Sets or clears bit 15 of temperatureNotification and sends all four user settings as
			// type 4139. For 0x0005, checking gives 0x8005 and unchecking returns 0x0005. When the
			// 4138 handling changes the checked state this listener fires as well, so the loaded
			// values are sent back.
			switchNotifyTemperature.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean flag) {
					if (flag) {
						temperatureNotification |= 0x8000;
						if (mCamera != null) {
							mCamera.sendIOCtrl(0, 4139, AVIOCTRLDEFs.SMsgAVIoctrlSetUserSettingReq.parseContent(enableStreaming,
									duration, soundNotification, temperatureNotification));
						}
					} else {
						// Compound assignment narrows back to short, so the result keeps only the
						// low 15 bits.
						temperatureNotification &= 0x7FFF;
						if (mCamera != null) {
							mCamera.sendIOCtrl(0, 4139, AVIOCTRLDEFs.SMsgAVIoctrlSetUserSettingReq.parseContent(enableStreaming,
									duration, soundNotification, temperatureNotification));
						}
					}
				}
			});

			// Same scheme as the temperature switch, acting on bit 15 of soundNotification.
			switchNotifySound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean flag) {
					if (flag) {
						soundNotification |= 0x8000;
						if (mCamera != null) {
							mCamera.sendIOCtrl(0, 4139, AVIOCTRLDEFs.SMsgAVIoctrlSetUserSettingReq.parseContent(enableStreaming,
									duration, soundNotification, temperatureNotification));
						}
					} else {
						soundNotification &= 0x7FFF;
						if (mCamera != null) {
							mCamera.sendIOCtrl(0, 4139, AVIOCTRLDEFs.SMsgAVIoctrlSetUserSettingReq.parseContent(enableStreaming,
									duration, soundNotification, temperatureNotification));
						}
					}
				}
			});

			txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
			txtAppVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					return;
				}
			});

			try {
				String VersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
				int VersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			} catch (NameNotFoundException e) {
			}

			// Checkbox switches both password fields together between masked and plain text.
			radioButtonShowPassword = (CheckBox) findViewById(R.id.radioButtonShowPassword);
			radioButtonShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						edtSecurityCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
						edtCameraSecurityCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
					} else {
						edtSecurityCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						edtCameraSecurityCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
				}
			});
		} else {
			// Only three views are bound for this layout, yet the lookups that follow run for
			// every build, so edit_device must also define the ids used below.
			setContentView(R.layout.edit_device);
			txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
			layoutUploadFile = (LinearLayout) findViewById(R.id.layoutUploadFile);
			spinIcvEnvironmentMode = (Spinner) findViewById(R.id.spinIcvEnvironmentMode);
		}

			// Runs for both layouts despite its indentation; each layout must provide imgFolder,
			// imgCameraPassword and imgBtnDelete.
			imgFolder = (BubbleButton) findViewById(R.id.imgFolder);
			imgFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgFolder.setAAnimationttibute(1.0, 0.2, 5.0);
					imgFolder.doAniMation(v);
					doFolder();
				}
			});

			imgCameraPassword = (BubbleButton) findViewById(R.id.imgCameraPassword);
			imgCameraPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgCameraPassword.setAAnimationttibute(1.0, 0.2, 5.0);
					imgCameraPassword.doAniMation(v);
					// The camera-side password dialog opens only after a LAN search confirmed the
					// stored password; otherwise a camera-offline toast is shown.
					if (m_bIsPasswordCorrect) {
						modifyCameraPassword();
					} else {
						Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.txtCameraOffline).toString(),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			imgBtnDelete = (BubbleButton) findViewById(R.id.imgBtnDelete);
			imgBtnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgBtnDelete.setAAnimationttibute(1.0, 0.2, 5.0);
					imgBtnDelete.doAniMation(v);
					// Finishes with result code 2 and an empty intent; this screen deletes nothing
					// itself, the caller acts on that code.
					Intent intent = new Intent();
					EditDeviceActivity.this.setResult(2, intent);
					EditDeviceActivity.this.finish();
				}
			});

		// Second block for the seven listed package flavors, binding controls that only
		// icv_edit_device contains.
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") || Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect") || Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			imgBtnBack = (BubbleButton) findViewById(R.id.imgBtnBack);
			imgBtnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgBtnBack.setAAnimationttibute(1.0, 0.2, 5.0);
					imgBtnBack.doAniMation(v);

					// Blocks the UI thread for one second before the settings are read and sent.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Sends type 800 only when the camera's quality is known and the user changed
					// it: if 803 reported 2 and position 4 is selected, 4 is sent; if no 803 reply
					// arrived, nothing is sent.
					int videoQuality = spinVideoQuality.getSelectedItemPosition();
					if (mCamera != null) {
						if (mVideoQuality != -1 && mVideoQuality != videoQuality) {
							mCamera.sendIOCtrl(0, 800, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq
									.parseContent(mDevice.ChannelIndex, (byte) videoQuality));
						}
					}

					// For the three-flavor group the inline password and nickname fields are saved
					// on back. The comparisons ignore case, so a case-only edit is not saved; a
					// password change also sets the reconnect flag so quit reconnects with it.
					if (Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.ucarebaby")
							|| Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.mininanny")
							|| Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {

						String securityCode = edtSecurityCode.getText().toString();
						String devNickname = edtNickName.getText().toString();

						if (!mDevice.View_Password.equalsIgnoreCase(securityCode)) {
							mDevice.View_Password = securityCode;
							mCamera.setPassword(securityCode);
							mIsModifyAdvancedSettingAndNeedReconnect = true;

							DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
							db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
									mDevice.EventNotification, mDevice.ChannelIndex);
						}

						if (!mDevice.NickName.equalsIgnoreCase(devNickname)) {
							mDevice.NickName = devNickname;
							mCamera.setName(devNickname);

							DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
							db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
									mDevice.EventNotification, mDevice.ChannelIndex);
						}
					}

					// Takes quit's cancel branches, which still reconnect when a password changed
					// during this visit.
					quit(false);
				}
			});

			imgBtnCopy = (BubbleButton) findViewById(R.id.imgBtnCopy);
			imgBtnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgBtnCopy.setAAnimationttibute(1.0, 0.2, 5.0);
					imgBtnCopy.doAniMation(v);

					// Only the part before '@' is shown and copied; a UID without '@' is copied
					// whole.
					String[] uid = mCamera.getUID().split("@");
					edtUID.setText(uid[0]);

					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", uid[0]);
					clipboard.setPrimaryClip(clip);

					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.sc_copy_uid_successfully_hint).toString(),
							Toast.LENGTH_SHORT).show();
				}
			});

			imgBtnNameEdit = (BubbleButton) findViewById(R.id.imgBtnNameEdit);
			imgBtnNameEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgBtnNameEdit.setAAnimationttibute(1.0, 0.2, 5.0);
					imgBtnNameEdit.doAniMation(v);

					// Rename dialog: the trimmed name must be 1 to 31 characters. The dialog
					// closes after OK in every case, including after showing an error alert.
					final AlertDialog answer_dlg = new AlertDialog.Builder(EditDeviceActivity.this).create();
					answer_dlg.setTitle(R.string.sc_camera_name_hint);

					LayoutInflater factory = answer_dlg.getLayoutInflater();
					final View setNamePasswordDlgView = factory.inflate(R.layout.dialog_rename_profile, null);
					answer_dlg.setView(setNamePasswordDlgView);
					Button btn_ok = (Button) setNamePasswordDlgView.findViewById(R.id.btnOk);
					Button btn_cancel = (Button) setNamePasswordDlgView.findViewById(R.id.btnClose);

					final EditText profile_name_input = (EditText) setNamePasswordDlgView.findViewById(R.id.device_name_input);
					profile_name_input.getText().toString().trim();
					profile_name_input.setText(mDevice.NickName);

					btn_ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String new_name = profile_name_input.getText().toString().trim();
							if (new_name.length() == 0) {
								MainActivity.showAlert(EditDeviceActivity.this, getText(R.string.tips_warning), getText(R.string.tips_camera_name_cant_empty),
										getText(R.string.ok));
							} else if (new_name.length() > 31) {
								MainActivity.showAlert(EditDeviceActivity.this, getText(R.string.tips_warning), getText(R.string.tips_new_name_too_long),
										getText(R.string.ok));
							} else {
								// Record, camera object, visible field and database row are
								// updated together so they stay in agreement.
								mDevice.NickName = new_name;
								mCamera.setName(new_name);
								edtNickName.setText(new_name);
								DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
								db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, new_name, "", "", mDevice.View_Account, mDevice.View_Password,
										mDevice.EventNotification, mDevice.ChannelIndex);
							}
							answer_dlg.dismiss();
						}
					});

					btn_cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							answer_dlg.dismiss();
						}
					});
					answer_dlg.show();
				}
			});

			// Changes only the password the app stores and connects with; no request goes to the
			// camera. Any non-empty trimmed value is accepted and forces a reconnect when the
			// screen is left.
			imgBtnPasswordEdit = (BubbleButton) findViewById(R.id.imgBtnPasswordEdit);
			imgBtnPasswordEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgBtnPasswordEdit.setAAnimationttibute(1.0, 0.2, 5.0);
					imgBtnPasswordEdit.doAniMation(v);

					final AlertDialog answer_dlg = new AlertDialog.Builder(EditDeviceActivity.this).create();
					answer_dlg.setTitle(R.string.txtChangeConnectionPassword);

					LayoutInflater factory = answer_dlg.getLayoutInflater();
					final View setNamePasswordDlgView = factory.inflate(R.layout.dialog_rename_password, null);
					answer_dlg.setView(setNamePasswordDlgView);
					Button btn_ok = (Button) setNamePasswordDlgView.findViewById(R.id.btnOk);
					Button btn_cancel = (Button) setNamePasswordDlgView.findViewById(R.id.btnClose);

					final EditText profile_name_input = (EditText) setNamePasswordDlgView.findViewById(R.id.device_name_input);
					profile_name_input.getText().toString().trim();
					profile_name_input.setText(mDevice.View_Password);

					btn_ok.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String new_password = profile_name_input.getText().toString().trim();
							if (new_password.length() > 0) {
								mDevice.View_Password = new_password;
								mCamera.setPassword(new_password);
								edtSecurityCode.setText(new_password);
								edtCameraSecurityCode.setText(new_password);
								mIsModifyAdvancedSettingAndNeedReconnect = true;
								DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
								db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
										mDevice.EventNotification, mDevice.ChannelIndex);
							} else {
								MainActivity.showAlert(EditDeviceActivity.this, getText(R.string.tips_warning), getText(R.string.tips_enter_password),
										getText(R.string.ok));
							}
							answer_dlg.dismiss();
						}
					});

					btn_cancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							answer_dlg.dismiss();
						}
					});
					answer_dlg.show();
				}
			});

			// Opens the simpler new/confirm dialog, which uses the stored password as the old one.
			imgBtnCameraPasswordEdit = (BubbleButton) findViewById(R.id.imgBtnCameraPassword);
			imgBtnCameraPasswordEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgBtnCameraPasswordEdit.setAAnimationttibute(1.0, 0.2, 5.0);
					imgBtnCameraPasswordEdit.doAniMation(v);
					modifyIcvCameraPassword();
				}
			});

			// The selected position of this spinner is sent as the first field of the 4127
			// firmware request.
			spinUpdateOption = (Spinner) findViewById(R.id.spinUpdateOption);
			ArrayAdapter<CharSequence> adapterFW = ArrayAdapter.createFromResource(this, R.array.fw_option, android.R.layout.simple_spinner_item);
			adapterFW.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinUpdateOption.setAdapter(adapterFW);
			spinUpdateOption.setSelection(0);

			spinUpdateFile = (Spinner) findViewById(R.id.spinUpdateFile);
			spinUpdateFile.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
					((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Opens UpdateApp for the same device, passing the same two id extras this screen was
			// started with.
			cloudUpdateButton = (Button) findViewById(R.id.cloudUpdateButton);
			cloudUpdateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent();

					bundle.putString("dev_uuid", mDevice.UUID);
					bundle.putString("dev_uid", mDevice.UID);
					intent.putExtras(bundle);
					intent.setClass(EditDeviceActivity.this, UpdateApp.class);
					EditDeviceActivity.this.startActivity(intent);
				}
			});

			// Builds the firmware URL from a fixed HTTP base plus the selected file name and sends
			// it as type 4127 with an empty version string.
			updateButton = (Button) findViewById(R.id.updateButton);
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://203.0.113.10/" + spinUpdateFile.getSelectedItem().toString();
					byte[] chFirmwareUrl = url.getBytes();
					String chVersion = "";
					byte[] chFirmwareVersion = chVersion.getBytes();
					mCamera.sendIOCtrl(0, 4127, AVIOCTRLDEFs.SMsgAVIoctrlFwUpgradeUrlReq.parseContent(spinUpdateOption
							.getSelectedItemPosition(), chFirmwareUrl, chFirmwareVersion));
				}
			});

			layerAppVersion = (LinearLayout) findViewById(R.id.layerAppVersion);
			layoutFactory = (LinearLayout) findViewById(R.id.layoutFactory);
			layoutUploadFile = (LinearLayout) findViewById(R.id.layoutUploadFile);
			layoutSecurityCode = (LinearLayout) findViewById(R.id.layoutSecurityCode);
			layoutCameraPassword = (LinearLayout) findViewById(R.id.layoutCameraPassword);
			// Factory, upload and environment panels start hidden; the 817 handling hides the
			// upload panel again after each device-info reply.
			layoutFactory.setVisibility(View.GONE);
			pnlIcvEnvMode.setVisibility(View.GONE);
			layoutUploadFile.setVisibility(View.GONE);

			// Registers for TCP messages; each one reaches onTCPMessageRecieved and becomes a 4101
			// progress message.
			firmwareServer = TCPCommunicator.getInstance();
			TCPCommunicator.addListener(this);
		}

		// Three-flavor group only: an eye button toggles just edtSecurityCode, and tapping the
		// camera-password field opens the change dialog under the same LAN check as
		// imgCameraPassword.
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			imgBtnShowCameraPassword = (Button) findViewById(R.id.imgBtnShowCameraPassword);
			imgBtnShowCameraPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_bIsShow) {
						edtSecurityCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
						imgBtnShowCameraPassword.setBackgroundResource(R.drawable.setting_btn_show);
					} else {
						edtSecurityCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						imgBtnShowCameraPassword.setBackgroundResource(R.drawable.setting_btn_unshow);
					}
					m_bIsShow = !m_bIsShow;
				}
			});

			edtCameraSecurityCode = (EditText) findViewById(R.id.edtCameraSecurityCode);
			edtCameraSecurityCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_bIsPasswordCorrect) {
						modifyCameraPassword();
					} else {
						Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.txtCameraOffline).toString(),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// Common bindings for both layouts; edtCameraSecurityCode points to the same view as in
		// the block above.
		edtUID = (EditText) findViewById(R.id.edtUID);
		edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		edtCameraSecurityCode = (EditText) findViewById(R.id.edtCameraSecurityCode);
		edtNickName = (EditText) findViewById(R.id.edtNickName);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnAdvanced = (Button) findViewById(R.id.btnAdvanced);
		// Advanced settings stay disabled until channel 0 is connected; the handler enables the
		// button on message 2 or 1025.
		btnAdvanced.setEnabled((mCamera == null || !mCamera.isChannelConnected(0)) ? false : true);

		// The field shows only the part before '@'; quit re-appends the stored suffix before
		// validating or saving.
		String[] uid = dev_uid.split("@");
		edtUID.setText(uid[0]);

		edtUID.setEnabled(false);
		// Both password fields start from the stored password, so validation in quit sees an
		// unchanged value unless the user edits it.
		edtSecurityCode.setText(mDevice.View_Password);
		edtCameraSecurityCode.setText(mDevice.View_Password);
		edtNickName.setText(mDevice.NickName);

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		btnAdvanced.setOnClickListener(btnAdvancedOnClickListener);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When online, asks for device info (reply 817) and the environment mode (reply 867); when
		// offline the version field shows the offline text instead.
		if (mDevice.Online) {
			mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			mCamera.sendIOCtrl(0, 866, AVIOCTRLDEFs.SMsgAVIoctrlGetEnvironmentReq.parseContent(mDevice.ChannelIndex));
		} else {
			txtAppVersion.setText(R.string.txtCameraOffline);
		}

		// start waiting dialog..
		waitingDialog = new IOSDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		}).setTitleColorRes(R.color.gray).setMessageContent(R.string.tips_waiting).setCancelable(false).setSpinnerClockwise(true).setSpinnerDuration(60)
				.setMessageContentGravity(Gravity.END).build();
		waitingDialog.show();

		// Runs on every resume, so coming back from the advanced or gallery screen starts another
		// search and another waiting dialog.
		new Thread(new NetworkControlTask(this)).start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * quit runs first so its result code is set before the default back handling also processes
	 * the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit(false);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_ADVANCED:
			Bundle bundle = data.getExtras();
			if (resultCode == RESULT_OK) {
				// Replaces the reconnect flag with the value returned by the advanced screen
				// rather than combining it with any earlier change.
				mIsModifyAdvancedSettingAndNeedReconnect = bundle.getBoolean("need_reconnect");

				boolean bIsPwdChanged = bundle.getBoolean("change_password");
				String sNewPwd = bundle.getString("new_password");
				// Mirrors a password changed on the advanced screen into both fields, so quit's
				// checks and save use the new value.
				if (bIsPwdChanged == true) {
					edtSecurityCode.setText(sNewPwd);
					edtCameraSecurityCode.setText(sNewPwd);
				}
			}

			// Restores the listener removed before launch and re-evaluates the advanced button
			// from the current channel state.
			if (mCamera != null) {
				mCamera.registerIOTCListener(this);
				btnAdvanced.setEnabled(mCamera.isChannelConnected(0) ? true : false);
			}

			break;
		default:
			break;
		}
	}

	private OnClickListener btnAdvancedOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the same UUID and UID extras this screen received, so the advanced screen can
			// look up the same entries.
			Bundle bundle = new Bundle();
			bundle.putString("dev_uuid", mDevice.UUID);
			bundle.putString("dev_uid", mDevice.UID);

			Intent intent = new Intent();
			intent.setClass(EditDeviceActivity.this, AdvancedSettingActivity.class);
			intent.putExtras(bundle);
			// the 819 handler is for this screen's own password dialogs; Advanced's change comes back as its result
			mCamera.unregisterIOTCListener(EditDeviceActivity.this);
			startActivityForResult(intent, REQUEST_CODE_ADVANCED);
		}
	};

	/**
	 * OK goes through quit's validating branches; Cancel and back use the non-saving ones.
	 */
	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(true);
		}
	};

	private OnClickListener btnCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(false);
		}
	};

	/**
	 * True only when external storage is mounted read-write; read-only media gives false and no
	 * folders are created.
	 */
	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Attaches the three setting adapters and asks the camera (type 802) for its stream setting on
	 * the device's channel. Quality shows position 2 until the 803 reply selects the camera's
	 * actual value.
	 */
	private void initVideoSetting() {

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.icv_video_quality, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinVideoQuality.setAdapter(adapter);
		spinVideoQuality.setSelection(2);
		spinVideoQuality.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Collapsed spinner text is recoloured black on each selection for these three
			// spinners.
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				((TextView) arg0.getChildAt(0)).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		adapter = ArrayAdapter.createFromResource(this, R.array.video_flip, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinVideoFlip.setAdapter(adapter);
		spinVideoFlip.setSelection(0);
		spinVideoFlip.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				((TextView) arg0.getChildAt(0)).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		adapter = ArrayAdapter.createFromResource(this, R.array.environment_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinEnvironmentMode.setAdapter(adapter);
		spinEnvironmentMode.setSelection(0);
		spinEnvironmentMode.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				((TextView) arg0.getChildAt(0)).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		if (mCamera != null) {
			mCamera.sendIOCtrl(0, 802, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mDevice.ChannelIndex));
		}
	}

	/**
	 * Change dialog without an old-password field: the stored password is sent as the old value.
	 * Both fields must be non-empty and equal. Except for the two excluded flavors, the new
	 * password is applied locally at once; all flavors set cameraNewPwd so the 819 reply applies
	 * it.
	 */
	private void modifyIcvCameraPassword() {
		final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();

		dlg.setTitle(R.string.dialog_ModifySecurityCode);
		dlg.setIcon(android.R.drawable.ic_menu_more);

		LayoutInflater inflater = dlg.getLayoutInflater();
		final View modifyPasswordDlgView = inflater.inflate(R.layout.icv_modify_security_code, null);
		dlg.setView(modifyPasswordDlgView);

		final EditText edtNewPassword = (EditText) modifyPasswordDlgView.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText) modifyPasswordDlgView.findViewById(R.id.edtConfirmPassword);
		Button btnOK = (Button) modifyPasswordDlgView.findViewById(R.id.btnOK);
		Button btnCancel = (Button) modifyPasswordDlgView.findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String old_pwd = mDevice.View_Password;
				String new_pwd = edtNewPassword.getText().toString();
				String cfm_pwd = edtConfirmPassword.getText().toString();

				if (new_pwd.length() == 0 || cfm_pwd.length() == 0) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_SHORT)
							.show();
				} else if (new_pwd.equals(cfm_pwd) == false) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(),
							Toast.LENGTH_SHORT).show();
				} else {
					cameraNewPwd = new_pwd;

					if (!Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.alectobabycam20")
							&& !Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.ucarebaby")) {
						mDevice.View_Password = new_pwd;
						mCamera.setPassword(new_pwd);
						edtSecurityCode.setText(new_pwd);
						edtCameraSecurityCode.setText(new_pwd);
						mIsModifyAdvancedSettingAndNeedReconnect = true;

						DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
						db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
								mDevice.EventNotification, mDevice.ChannelIndex);
					}

					if (mCamera != null) {
						mCamera.sendIOCtrl(0, 818, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old_pwd, new_pwd));
					}

					dlg.dismiss();
				}
			}

		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}

		});

		dlg.show();
	}

	/**
	 * Returns true as soon as the string has shown at least one digit, one uppercase and one
	 * lowercase letter, in any order; e.g. "abC1" succeeds at index 3 and "abcd1" fails. Empty
	 * input returns false, and other characters are ignored.
	 */
	private static boolean checkString(String str) {
		char ch;

		boolean capitalFlag = false;
		boolean numberFlag = false;
		boolean lowerCaseFlag = false;

		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);

			if (Character.isDigit(ch)) {
				numberFlag = true;
			} else if (Character.isUpperCase(ch)) {
				capitalFlag = true;
			} else if (Character.isLowerCase(ch)) {
				lowerCaseFlag = true;
			}

			if (numberFlag && capitalFlag && lowerCaseFlag)
				return true;
		}

		return false;
	}

	/**
	 * Full change dialog. Checks run in order and the first failure shows a toast with the dialog
	 * left open: all fields filled, old password equal to the stored one ignoring case, new value
	 * not "12345678", strength rule for two flavors, confirmation equal to new (case-sensitive),
	 * at most 31 characters.
	 */
	private void modifyCameraPassword() {
		final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();

		// Touches outside do not dismiss, so only the buttons close the dialog.
		dlg.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = dlg.getLayoutInflater();
		final View modifyPasswordDlgView = inflater.inflate(R.layout.modify_security_code, null);
		dlg.setView(modifyPasswordDlgView);

		final EditText edtOldPassword = (EditText) modifyPasswordDlgView.findViewById(R.id.edtOldPassword);
		final EditText edtNewPassword = (EditText) modifyPasswordDlgView.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText) modifyPasswordDlgView.findViewById(R.id.edtConfirmPassword);
		Button btnOK = (Button) modifyPasswordDlgView.findViewById(R.id.btnOK);
		Button btnCancel = (Button) modifyPasswordDlgView.findViewById(R.id.btnCancel);

		edtNewPassword.setText("");
		edtConfirmPassword.setText("");

		if (!Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") && !Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				&& !Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			dlg.setTitle(R.string.txtChangePassword);
			dlg.setIcon(android.R.drawable.ic_menu_more);
		}

		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String old_pwd = edtOldPassword.getText().toString();
				String new_pwd = edtNewPassword.getText().toString();
				String cfm_pwd = edtConfirmPassword.getText().toString();

				if (old_pwd.length() == 0 || new_pwd.length() == 0 || cfm_pwd.length() == 0) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(),
							Toast.LENGTH_LONG).show();
				} else if (old_pwd.equalsIgnoreCase(mDevice.View_Password) == false) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_LONG)
							.show();
				} else if (new_pwd.equalsIgnoreCase("12345678")) {
					Toast.makeText(EditDeviceActivity.this, R.string.not_allow_12345678, Toast.LENGTH_LONG).show();
				} else if ((Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.alectobabycam20")
						|| Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.luvionconnect"))
						&& (checkString(new_pwd) == false || new_pwd.length() < 8)) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.must_upper_lower_digit).toString(), Toast.LENGTH_LONG)
							.show();
				} else if (new_pwd.equals(cfm_pwd) == false) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(),
							Toast.LENGTH_LONG).show();
				} else if (new_pwd.length() > 31) {
					Toast.makeText(EditDeviceActivity.this, EditDeviceActivity.this.getText(R.string.tips_new_passwords_too_long).toString(), Toast.LENGTH_LONG)
							.show();
				} else {
					cameraNewPwd = new_pwd;

					// Except for the one flavor named here the new password is applied locally
					// right away; for that flavor the stored password only changes when the 819
					// reply arrives.
					if (!Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
						mDevice.View_Password = new_pwd;
						mCamera.setPassword(new_pwd);
						edtSecurityCode.setText(new_pwd);
						edtCameraSecurityCode.setText(new_pwd);
						mIsModifyAdvancedSettingAndNeedReconnect = true;

						DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
						db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
								mDevice.EventNotification, mDevice.ChannelIndex);
					}

					if (mCamera != null) {
						// Sends old and new password as type 818; the 819 reply triggers the
						// reconnect in the handler.
						mCamera.sendIOCtrl(0, 818, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old_pwd, new_pwd));
					}

					dlg.dismiss();
				}
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// Three-flavor layouts add image buttons; imgSave goes through btnOK.performClick so the
		// same validation applies.
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			BubbleButton imgCancel = (BubbleButton) modifyPasswordDlgView.findViewById(R.id.imgCancel);
			imgCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			BubbleButton imgSave = (BubbleButton) modifyPasswordDlgView.findViewById(R.id.imgSave);
			imgSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnOK.performClick();
				}
			});
		}

		dlg.show();
	}

	/**
	 * Unregisters first, so no further camera callbacks reach this finishing activity.
	 */
	private void quit(boolean bIsConfirm) {
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);

		String dev_nickname = edtNickName.getText().toString();
		String dev_uid = edtUID.getText().toString();
		String dev_uid2 = mDevice.UID;

		// Rebuilds the full UID: stored "ABCDEFGHIJKLMNOPQRST@srv" with the field
		// "ABCDEFGHIJKLMNOPQRST" gives the original back. A stored UID without '@' leaves the
		// field value as it is.
		String[] svrUid2 = dev_uid2.split("@");

		if (svrUid2.length >= 2)
			dev_uid += "@" + svrUid2[1];

		String dev_account = mDevice.View_Account;
		String dev_password = edtSecurityCode.getText().toString();

		// Cancel with no password change: nothing is saved and the caller gets RESULT_CANCELED.
		if (!bIsConfirm && !mIsModifyAdvancedSettingAndNeedReconnect) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		} else if (!bIsConfirm && mIsModifyAdvancedSettingAndNeedReconnect) {
			if (mCamera != null) {
				// The password is set before stop, disconnect, connect and start so the new
				// session authenticates with it.
				mCamera.setPassword(mDevice.View_Password);
				mCamera.stop(0);
				mCamera.disconnect();
				mCamera.connect(mDevice.UID);
				mCamera.start(0, mDevice.View_Account, mDevice.View_Password);
				mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				mCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				mCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
				mCamera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			}

			setResult(RESULT_OK, new Intent());
			finish();
		} else if (bIsConfirm && mIsModifyAdvancedSettingAndNeedReconnect) {
			String new_nickname = dev_nickname;
			String new_account = dev_account;
			String new_password = dev_password;
			// Each failed check shows an alert and returns, leaving the screen open with the
			// listener already unregistered.
			if (new_nickname.length() == 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_camera_name), getText(R.string.ok));
				return;
			}
			if (dev_uid.length() == 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_uid), getText(R.string.ok));
				return;
			}
			// The UID part before '@' must be exactly 20 characters; a 19-character prefix is
			// rejected.
			if (dev_uid.split("@")[0].length() != 20) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_uid_character), getText(R.string.ok));
				return;
			}
			if (new_password.length() <= 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_security_code), getText(R.string.ok));
				return;
			}

			// Compared case-sensitively here, unlike the other confirm branch; the row is written
			// only when a field differs.
			if (new_nickname.equals(mDevice.NickName) == false || dev_uid.equals(mDevice.UID) == false || new_account.equals(mDevice.View_Account) == false
					|| new_password.equals(mDevice.View_Password) == false) {
				mDevice.NickName = new_nickname;
				mDevice.UID = dev_uid;
				mDevice.View_Account = new_account;
				mDevice.View_Password = new_password;

				DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
				db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
						mDevice.EventNotification, mDevice.ChannelIndex);
			}

			// In this branch the camera is reconnected unconditionally, because a password change
			// was already made.
			if (mCamera != null) {
				mCamera.setPassword(mDevice.View_Password);
				mCamera.stop(0);
				mCamera.disconnect();
				mCamera.connect(mDevice.UID);
				mCamera.start(0, mDevice.View_Account, mDevice.View_Password);
				mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				mCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				mCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
				mCamera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			}

			Toast.makeText(this, this.getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();

			setResult(RESULT_OK, new Intent());
			finish();
		} else if (bIsConfirm && !mIsModifyAdvancedSettingAndNeedReconnect) {
			String new_nickname = dev_nickname;
			String new_account = dev_account;
			String new_password = dev_password;

			if (new_nickname.length() == 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_camera_name), getText(R.string.ok));
				return;
			}
			if (dev_uid.length() == 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_uid), getText(R.string.ok));
				return;
			}
			if (dev_uid.split("@")[0].length() != 20) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_uid_character), getText(R.string.ok));
				return;
			}
			if (new_password.length() <= 0) {
				MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_security_code), getText(R.string.ok));
				return;
			}

			// Compared against the record before it is overwritten below; doing the save first
			// would make every comparison equal and skip the reconnect. Comparison ignores case,
			// so a case-only password edit neither reconnects nor saves.
			if (mCamera != null) {
				if (!dev_uid.equalsIgnoreCase(mDevice.UID) || !new_account.equalsIgnoreCase(mDevice.View_Account) || !new_password.equalsIgnoreCase(mDevice.View_Password)) {
					mCamera.setPassword(new_password);
					mCamera.stop(0);
					mCamera.disconnect();
					mCamera.connect(dev_uid);
					mCamera.start(0, new_account, new_password);
					mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
					mCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
					mCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
					mCamera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
				}
			}

			if (!new_nickname.equalsIgnoreCase(mDevice.NickName) || !dev_uid.equalsIgnoreCase(mDevice.UID) || !new_account.equalsIgnoreCase(mDevice.View_Account)
					|| !new_password.equalsIgnoreCase(mDevice.View_Password)) {
				mDevice.NickName = new_nickname;
				mDevice.UID = dev_uid;
				mDevice.View_Account = new_account;
				mDevice.View_Password = new_password;
				DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
				db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
						mDevice.EventNotification, mDevice.ChannelIndex);
			}

			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	/**
	 * Ignores other cameras and forwards only result code 2, which the handler uses to enable the
	 * advanced button.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (mCamera != camera)
			return;

		if (resultCode == 2) {
			// Callbacks come from the camera's thread; the handler was created with the activity
			// on the main thread, so the UI work runs there.
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (mCamera != camera)
			return;

		// Channel and raw payload travel in the message bundle, and msg.what carries the IO
		// control type the handler switches on.
		Bundle bundle = new Bundle();
		bundle.putInt("avChannel", avChannel);
		bundle.putByteArray("data", data);

		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void onSwitchClicked(View view) {
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// getData creates an empty bundle for messages posted without one, so those see
			// channel 0 and a null data array; only cases reached through receiveIOCtrlData read
			// data.
			Bundle bd = msg.getData();
			int avChannel = bd.getInt("avChannel");
			byte[] data = bd.getByteArray("data");

			switch (msg.what) {
			// Keeps only results whose UID has an '@' suffix equal to RegServer, ignoring case,
			// and whose full UID equals the device's. A match sets m_bIsLocal and, from the
			// reported password, m_bIsPasswordCorrect and the button image.
			case SEARCH_END:
				searchList.clear();

				if (arrResp != null && arrResp.length > 0) {
					for (st_LanSearchInfo r : arrResp) {
						if (null == r.UID)
							continue;
						String[] STR_SPLIT = r.UID.split("@");
						if ((STR_SPLIT.length >= 2) && (STR_SPLIT[1].equalsIgnoreCase(RegServer) == true)) {
							if (mDevice.UID.equalsIgnoreCase(r.UID)) {
								m_bIsLocal = true;

								if ((!Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.ucarebaby")
										&& !Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.mininanny")
										&& !Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.alectobabycam20"))) {
									imgCameraPassword.setVisibility(View.VISIBLE);
								}

								if (r.Password.equalsIgnoreCase(mDevice.View_Password) == true) {
									imgCameraPassword.setBackgroundResource(R.drawable.icv_change_passcode);
									m_bIsPasswordCorrect = true;

									if (Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.ucarebaby")
											|| Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.mininanny")
											|| Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
										layoutCameraPassword.setVisibility(View.VISIBLE);
									}

								} else {
									imgCameraPassword.setBackgroundResource(R.drawable.icv_change_passcode_can_not_press);
									m_bIsPasswordCorrect = false;
								}
							}
						}
					}
				}

				String strFromDevice = new String(response);
				// Search continues until the device is found or three searches in total fail:
				// failures raise searchCount to 1 and 2 with a retry each time, and at 3 the
				// dialog closes. Later resumes therefore search only once.
				if (m_bIsLocal) {
					if (waitingDialog != null) {
						waitingDialog.dismiss();
						waitingDialog = null;
					}
				} else {
					// retry the LAN search up to three times
					searchCount++;
					if (searchCount < 3) {
						Thread thread = new Thread(new NetworkControlTask(EditDeviceActivity.this));
						thread.start();
					} else {
						if (waitingDialog != null) {
							waitingDialog.dismiss();
							waitingDialog = null;
						}
					}
				}
				break;

			// Rebinds the file spinner to the current inFiles contents.
			case FW_UPDATE_FILES: {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditDeviceActivity.this, R.layout.simple_spinner_item, inFiles);
				adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
				spinUpdateFile.setAdapter(adapter);
			}
				break;

			// firmware upload progress
			case 4101: {
				// Progress comes from firmwareServer.getStatus rather than the message; a status
				// of 0 switches the dialog to a determinate 0 to 100 bar.
				if (mProgressDialog != null) {
					int iProgress = firmwareServer.getStatus();

					if (iProgress == 0) {
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setMax(100);
					}

					mProgressDialog.setProgress(iProgress);
				}
			}
				break;

			// firmware upload finished
			case 4102: {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
				break;

			// Channel result 2 and IO type 1025 both mean the advanced settings can now be opened.
			case 2:
			case 1025:
				btnAdvanced.setEnabled(true);
				break;

			// IOTYPE_USER_IPCAM_SETPASSWORD_RESP
			case 819: {
				Log.i(TAG, "IOTYPE_USER_IPCAM_SETPASSWORD_RESP ");
				// Applies the password saved when the request was sent to record, camera object,
				// both fields and the database, then restarts the session with it.
				mDevice.View_Password = cameraNewPwd;
				mCamera.setPassword(cameraNewPwd);
				edtSecurityCode.setText(cameraNewPwd);
				edtCameraSecurityCode.setText(cameraNewPwd);
				mIsModifyAdvancedSettingAndNeedReconnect = true;

				DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
				db.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password,
						mDevice.EventNotification, mDevice.ChannelIndex);

				// Both pauses block the UI thread, 1 s before the disconnect and 0.5 s before
				// reconnecting.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mCamera.disconnect();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mCamera.connect(mCamera.getUID());
				mCamera.start(0, mDevice.View_Account, mDevice.View_Password);
				break;
			}

			// result of setting the environment mode
			case 865:
				// Records the selected environment position only when byte 4 of the reply is zero.
				if (data[4] == 0) {
					mEnvMode = spinIcvEnvironmentMode.getSelectedItemPosition();
				}
				break;

			// current environment mode
			case 867:
				// Only byte values 0 and 1 are applied to the spinner, which is then enabled;
				// anything else leaves it unchanged.
				if (data[4] >= 0 && data[4] <= 1) {
					mEnvMode = data[4];
					spinIcvEnvironmentMode.setSelection(data[4], true);
					spinIcvEnvironmentMode.setEnabled(true);
				}
				break;

			// device information
			case 817: {
				// Reply layout: 16-byte serial at 0, 16-byte name at 16, little-endian int at 32
				// shown as the version, another int at 44. The payload must be at least 48 bytes.
				byte[] SN = new byte[16];
				byte[] name = new byte[16];
				System.arraycopy(data, 0, SN, 0, 16);
				System.arraycopy(data, 16, name, 0, 16);
				String sn = getString(SN);
				String n = getString(name);

				int nVersion = Packet.byteArrayToInt_Little(data, 32);

				int flag = Packet.byteArrayToInt_Little(data, 44);

				// The version is shown as a plain decimal integer.
				appVersion = Integer.toString(nVersion);
				txtAppVersion.setText(appVersion);

				// For this flavor the model name is set for the listed version values, and the
				// cloud update button appears only when the server version is higher than the
				// camera's.
				if (Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.luvionconnect")) {
					if (mCamera.version == 1905171502 || mCamera.version == 1811231126) {
						mCamera.modal = "LuvionConnect";
					} else if (mCamera.version == 1904011404) {
						mCamera.modal = "LuvionConnect";
					}

					if (mCamera.versionOnServer > mCamera.version) {
						cloudUpdateButton.setVisibility(View.VISIBLE);
					} else {
						cloudUpdateButton.setVisibility(View.INVISIBLE);
					}

				}

				if (Constants.getSoftwareVersion(EditDeviceActivity.this).equals("com.drabelix.carecamera")) {
					if (mCamera.version == 1902251123) {
						mCamera.modal = "CareCamera";
					}

					if (mCamera.versionOnServer > mCamera.version) {
						cloudUpdateButton.setVisibility(View.VISIBLE);
					} else {
						cloudUpdateButton.setVisibility(View.INVISIBLE);
					}
				}

				layoutUploadFile.setVisibility(View.GONE);
			}
				break;

			// user notification settings
			case 4138: {
				// Four little-endian shorts at offsets 0, 2, 4 and 6; e.g. soundNotification
				// 0x8001 has bit 15 set, so the sound switch is checked.
				enableStreaming = Packet.byteArrayToShort_Little(data, 0);
				duration = Packet.byteArrayToShort_Little(data, 2);
				soundNotification = Packet.byteArrayToShort_Little(data, 4);
				temperatureNotification = Packet.byteArrayToShort_Little(data, 6);

				if ((soundNotification & 0x8000) > 0) {
					switchNotifySound.setChecked(true);
				} else {
					switchNotifySound.setChecked(false);
				}

				if ((temperatureNotification & 0x8000) > 0) {
					switchNotifyTemperature.setChecked(true);
				} else {
					switchNotifyTemperature.setChecked(false);
				}
			}
				break;

			// current video quality
			case 803: {
				// Byte 4 within 0 to 5 becomes the spinner position and the known quality that the
				// back button compares against.
				if (data[4] >= 0 && data[4] <= 5) {
					spinVideoQuality.setSelection(data[4], true);
					spinVideoQuality.setEnabled(true);
					mVideoQuality = data[4];
				}
			}
				break;

			// IOTYPE_USER_CMD_FAIL_RESP
			case 8192: {
				// Header is three little-endian ints: declared length, error and failed command,
				// followed by the payload from offset 12.
				if (data == null || data.length < 12) {
					break;
				}
				int length = Packet.byteArrayToInt_Little(data, 0);
				int error = Packet.byteArrayToInt_Little(data, 4);
				int cmd = Packet.byteArrayToInt_Little(data, 8);
				// Payload length is clipped to the bytes actually received: length 20 with 16
				// received gives 4, and length 8 gives max(0, -4) = 0.
				int payloadLength = Math.max(0, Math.min(length, data.length) - 12);
				byte[] payload = new byte[payloadLength]; // Actual message
				System.arraycopy(data, 12, payload, 0, payload.length);

				// When online, re-sends only device-info (816) or environment (866) requests that
				// failed; other commands are only logged.
				if (mDevice.Online) {
					if (cmd == 816) {
						mCamera.sendIOCtrl(0, cmd, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
					} else if (cmd == 866) {
						mCamera.sendIOCtrl(0, 866,
								AVIOCTRLDEFs.SMsgAVIoctrlGetEnvironmentReq.parseContent(mDevice.ChannelIndex));
					}
				} else {
					txtAppVersion.setText(R.string.txtCameraOffline);
				}

				Log.i(TAG, "IOTYPE_USER_CMD_FAIL_RESP error = " + error + " cmd = " + cmd);
			}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Reads bytes up to the first zero or the end of the buffer, casting each byte to one char, so
	 * only ASCII text reads back as written. Overloads the Context getString(int), which calls
	 * with a resource id still reach.
	 */
	private static String getString(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == 0) {
				break;
			}
			sb.append((char) buffer[i]);
		}
		return sb.toString();
	}

	/**
	 * Runs one LAN search on a worker thread and posts SEARCH_END for the handler to evaluate.
	 */
	private class NetworkControlTask implements Runnable {
		private Activity activity;

		public NetworkControlTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// m_bIsLocal is reset before searching, so SEARCH_END only reports a find from this
			// run.
			starSearch = false;
			m_bIsLocal = false;

			try {
				searchList.clear();
				// SearchLAN fills response and returns the result array; SEARCH_END is posted
				// after it returns.
				arrResp = Camera.SearchLAN(response, 1024);

				Message msg = handler.obtainMessage();
				msg.what = SEARCH_END;
				handler.sendMessage(msg);
				// The pause comes after posting, so it only delays the end of the thread, not the
				// handler.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pair of UID and IP for a search hit; the version argument is not kept.
	 */
	private class SearchResult {
		public String UID;
		public String IP;

		public SearchResult(String UID, String IP, int VER) {
			this.UID = UID;
			this.IP = IP;
		}
	}

	/**
	 * Opens the gallery on the same directory onCreate creates, using the UID part before '@' for
	 * the seven listed package flavors.
	 */
	private void doFolder() {
		File folder;

		String UID;
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") || Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect") || Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			String[] svrUid = mCamera.getUID().split("@");
			UID = svrUid[0];
		} else {
			UID = mCamera.getUID();
		}

		folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/" + UID);

		// list() is null when the directory is missing or unreadable, which gives the no-snapshot
		// toast; an empty directory still opens the gallery.
		if (folder.list() == null) {
			Toast.makeText(this, EditDeviceActivity.this.getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();

		} else {
			final String deviceUID = UID;
			// The gallery intent is started from a new thread; startActivity does not require the
			// UI thread.
			Thread thread = new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent(EditDeviceActivity.this, GridViewGalleryActivity.class);
					intent.putExtra("snap", deviceUID);
					intent.putExtra("images_path", folder.getAbsolutePath());
					startActivity(intent);

				}
			};
			thread.start();
		}
	}

	/**
	 * Looks under a Snapshot directory instead of the app-named one and opens the gallery only
	 * when that directory has at least one entry.
	 */
	private void doFolder2() {
		File folder;
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") || Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect") || Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")
				|| Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
			String[] svrUid = mCamera.getUID().split("@");
			folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/" + svrUid[0]);
		} else
			folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/" + mCamera.getUID());

		String[] folderName = folder.list();

		if (folderName != null) {
			if (folderName.length > 0) {
				String lastFolderName = folderName[folderName.length - 1];
				String uri = folder.getAbsolutePath() + "/" + lastFolderName;

				Intent intent = new Intent(this, GridViewGalleryActivity.class);

				intent.putExtra("snap", mCamera.getUID());
				intent.putExtra("images_path", folder.getAbsolutePath());

				startActivity(intent);
			} else {
				Toast.makeText(this, EditDeviceActivity.this.getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, EditDeviceActivity.this.getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Message content is ignored: every TCP message becomes a 4101 progress update, and the
	 * handler then reads the status from firmwareServer on the UI thread.
	 */
	@Override
	public void onTCPMessageRecieved(String message) {
		Message msg = handler.obtainMessage();
		msg.what = 4101;
		handler.sendMessage(msg);

		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

}
