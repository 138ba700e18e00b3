/*
 * Shows a camera peer's stored identity, checks whether its firmware matches the latest release
 * reported by an OTA server, and lets the user send an upgrade to the camera. GetDevInfoTask
 * queries the device over C2C and then the OTA server. It stores what an upgrade needs in the
 * shared mUpgradeParams field and reports one outcome code to the UI thread. FirmwareUpgradeTask
 * reads that field, asks the OTA server for a download code and sends the upgrade command to the
 * camera. The update button becomes visible only after a check finds a differing version, so the
 * normal order is check, then upgrade.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.common.c2c.C2CProcess.C2CCommandException;
import com.norvevia.common.c2c.C2CProcess.C2CConnectException;
import com.norvevia.common.c2c.C2CProcess.C2CParserException;
import com.norvevia.common.c2c.C2CProcess.DeviceInfo;
import com.norvevia.common.c2c.C2CProcess.UpgradeFW;
import com.norvevia.ota.OTAContext;

public class CameraInfoActivity extends Activity 
{
	private static final String TAG = CameraInfoActivity.class.getSimpleName();
	private TextView mTextCamName;
	private TextView mTextCamUid;
	private TextView mTextCamAcc;
	private TextView mTextCamPwd;
	private TextView mTextCamModel;
	private TextView mTextCamVer;
	private TextView mTextCamSsid;
	private TextView mTextCamVendor;
	private LinearLayout mFirmwareBar;
	private TextView mMsgLatestVer;
	private Button mBtnUpdate;
	/**
	 * Null until a check succeeds, because GetDevInfoTask assigns it only at the end of a
	 * successful check. FirmwareUpgradeTask reads it. A later failed check does not clear it, so
	 * the earlier values remain.
	 */
	private UpgradeParams mUpgradeParams;
	/**
	 * Set once in onCreate from the "peer" extra, then read by the UI setup and by both background
	 * tasks.
	 */
	private Peer mPeer;

	/**
	 * Hides the whole firmware row before rechecking so results from an earlier check are not
	 * shown while the new one runs.
	 */
	public void onCheckButtonClick(View v)
	{
		mFirmwareBar.setVisibility(View.GONE);
		mMsgLatestVer.setVisibility(View.GONE);
		mBtnUpdate.setVisibility(View.GONE);
			
		new GetDevInfoTask().execute();
		
		return;
	}

	/**
	 * The upgrade starts only from the OK button; Cancel just closes the confirmation.
	 */
	public void onUpdateButtonClick(View v)
	{
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.Upgrade)
			.setMessage(R.string.Sure_Upgrade)
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					new FirmwareUpgradeTask().execute();
				}
			})
			.setNegativeButton(R.string.Cancel, null)
			.show();
		
		return;
	}

	public void onBackButtonClick(View v)
	{
		onBackPressed();
		return;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		// Applied after finish() so the slide-out animation replaces the default exit transition.
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
		return;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();		
		// The peer must be read before the fields below are filled, since the identity lines come
		// straight from it without any network call.
		mPeer = intent.getParcelableExtra("peer");
		
		setContentView(R.layout.cam_info);
		
		mTextCamName = (TextView)findViewById(R.id.cam_info_tv_name);
		mTextCamUid = (TextView)findViewById(R.id.cam_info_tv_uid);
		mTextCamAcc = (TextView)findViewById(R.id.cam_info_tv_acc);
		mTextCamPwd = (TextView)findViewById(R.id.cam_info_tv_pwd);
		mTextCamSsid = (TextView) findViewById(R.id.cam_info_tv_ssid);
		mFirmwareBar = (LinearLayout)findViewById(R.id.cam_info_firmware_bar);
		// The firmware bar, latest-version message and update button all start hidden; only
		// onProgressUpdate of a check makes them visible.
		mFirmwareBar.setVisibility(View.GONE);
		mTextCamModel = (TextView)findViewById(R.id.cam_info_tv_model);
		mTextCamVer = (TextView)findViewById(R.id.cam_info_tv_version);
		mTextCamVendor = (TextView)findViewById(R.id.cam_info_tv_vendor);
		mMsgLatestVer = (TextView)findViewById(R.id.cam_info_tv_ver_latest);
		mMsgLatestVer.setVisibility(View.GONE);
		mBtnUpdate = (Button)findViewById(R.id.cam_info_btn_update);
		mBtnUpdate.setVisibility(View.GONE);
		
		mTextCamName.setText(mPeer.getDescription());
		mTextCamUid.setText(mPeer.getPeerId());
		mTextCamAcc.setText(mPeer.getAccount());
		mTextCamPwd.setText(mPeer.getPassword());
		mTextCamSsid.setText(mPeer.getTargetSsid());
		
		return;
	}	
	/**
	 * Progress values are typed Object so one channel can carry the case code plus a payload that
	 * varies by case: an int code, a state that may be null, or three strings.
	 */
	private class GetDevInfoTask extends AsyncTask<Void, Object, Void>
	{
		/**
		 * These case codes travel as values[0] of every publishProgress call and are local to this
		 * task.
		 */
		static final int CASE_CONNECT_FAIL = 0;
		static final int CASE_COMMAND_FAIL = 1;
		
		static final int CASE_PARSER_FAIL = 2;
		static final int CASE_OTA_FAIL = 3;
		static final int CASE_NOT_UPGRADE = 4;
		static final int CASE_NEED_UPGRADE = 5;
		
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute()
		{
			// The dialog is modal and not cancellable; onProgressUpdate dismisses it after
			// handling any case.
			mProgressDialog = new ProgressDialog(CameraInfoActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.Check_Dot3));
			mProgressDialog.show();
			return;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			C2CProcess c2cProc = C2CProcess.getInstance();
			
			c2cProc.setLogMessageShown(true);
			
			DeviceInfo dev_info;
			try
			{
				// Any of the three C2C exceptions ends the run with a single matching case, which
				// carries the fail code or sub-event code where one exists.
				dev_info = c2cProc.doGetDeviceInfo(mPeer, 0, 0);
				dev_info.getModel();
				dev_info.getFWVersion();
				dev_info.getVendor();
				dev_info.getDeviceType();
			}
			catch(C2CConnectException c2cConnException)
			{
				int failCode = c2cConnException.getFailCode();
				// Every return path in doInBackground publishes exactly one event first, so the
				// progress dialog is always closed by onProgressUpdate.
				publishProgress(CASE_CONNECT_FAIL, failCode);
				return null;
			}
			catch(C2CCommandException c2cCmdException)
			{
				int subEvntCode = c2cCmdException.getSubEventCode();
				publishProgress(CASE_COMMAND_FAIL, subEvntCode);
				return null;				
			}
			catch(C2CParserException c2cParserException)
			{
				publishProgress(CASE_PARSER_FAIL);
				return null;
			}
			
			String peerId = mPeer.getPeerId();
			
			// The peer id is split at '@'; for example "abc@xyz" gives beforeAt "abc" and afterAt
			// "xyz".
			String[] pt1 = peerId.split("@");
			String afterAt = pt1[1];
			String beforeAt = pt1[0];
			
			// The OTA server knows the latest firmware of the model: the part after '@' is the
			// domain and the part before it the account.
			String host = getString(R.string.ota_host);
			// The OTA host comes from a string resource and the port from an integer resource; the
			// lookup uses the model the device just reported.
			OTAContext.VersionInfo latest = new OTAContext().getVersionInfo(host, getResources().getInteger(R.integer.ota_port),
					afterAt, dev_info.getModel(), beforeAt);
			// A state other than 0 counts as a failure, as does no answer at all. The state, or
			// null, is forwarded so the error message can include the code when there is one.
			if(latest == null || latest.getState() != 0)
			{
				publishProgress(CASE_OTA_FAIL, latest == null ? null : latest.getState());
				return null;
			}
			
			UpgradeParams upgradeParams = new UpgradeParams();
			upgradeParams.domain = afterAt;
			upgradeParams.account = beforeAt;
			upgradeParams.model = dev_info.getModel();
			upgradeParams.vendor = dev_info.getVendor();
			upgradeParams.version = latest.getVersion();
			upgradeParams.host = host;
			upgradeParams.md5 = latest.getMD5();
			// The size arrives as text and is parsed to a double here; the upgrade task later
			// casts it to long.
			upgradeParams.size = Double.parseDouble(latest.getSize());
			upgradeParams.device_type = dev_info.getDeviceType();
			// The shared field is assigned only after every member is filled, so a partial object
			// is never stored.
			mUpgradeParams = upgradeParams;
			
			// Only exact string equality means up to date. For example, latest "1.2" and device
			// "1.2" give CASE_NOT_UPGRADE, while any difference, older or newer, gives
			// CASE_NEED_UPGRADE. The payload is model, firmware version and vendor.
			int event = latest.getVersion().equals(dev_info.getFWVersion()) ? CASE_NOT_UPGRADE : CASE_NEED_UPGRADE;
			publishProgress(event, dev_info.getModel(), dev_info.getFWVersion(), dev_info.getVendor());
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values)
		{
			// values[0] is always the Integer case code; how the remaining values are cast depends
			// on that case.
			int event = (Integer) values[0];
			// Up to date shows the latest-version message and hides the update button; needing an
			// upgrade does the opposite. Both show the model, version and vendor.
			if(CASE_NOT_UPGRADE == event)
			{
				mTextCamModel.setText((String)values[1]);
				mTextCamVer.setText((String)values[2]);
				mTextCamVendor.setText((String)values[3]);
				mFirmwareBar.setVisibility(View.VISIBLE);
				mMsgLatestVer.setVisibility(View.VISIBLE);
				mBtnUpdate.setVisibility(View.GONE);
			}
			else if(CASE_NEED_UPGRADE == event)
			{
				mTextCamModel.setText((String)values[1]);
				mTextCamVer.setText((String)values[2]);
				mTextCamVendor.setText((String)values[3]);
				mFirmwareBar.setVisibility(View.VISIBLE);
				mMsgLatestVer.setVisibility(View.GONE);
				mBtnUpdate.setVisibility(View.VISIBLE);
			}
			else if(CASE_CONNECT_FAIL == event)
			{
				int failCode = (Integer) values[1];
				showErrorDialog(getString(R.string.Connect_Fail) + " (" + failCode + ")");
			}
			else if(CASE_COMMAND_FAIL == event)
			{
				// A few known sub-event codes each select a specific message, and any other code
				// falls back to the generic command error. The number is always appended in
				// parentheses.
				int subEvntCode = (Integer) values[1];
								
				if(2 == subEvntCode)
				{
					showErrorDialog(getString(R.string.Unauthorized) + " (" + subEvntCode + ")");								
				}
				else if(8 == subEvntCode)
				{
					showErrorDialog(getString(R.string.Remote_Busy) + " (" + subEvntCode + ")");								
				}
				else if(13 == subEvntCode)
				{
					showErrorDialog(getString(R.string.Forbidden) + " (" + subEvntCode + ")");								
				}
				else if(9 == subEvntCode)
				{
					showErrorDialog(getString(R.string.Remote_Unreached) + " (" + subEvntCode + ")");								
				}
				else if(10 == subEvntCode)
				{
					showErrorDialog(getString(R.string.Remote_No_Response) + " (" + subEvntCode + ")");								
				}
				else
				{
					showErrorDialog(getString(R.string.Command_Error) + " (" + subEvntCode + ")");								
				}				
			}
			else if(CASE_PARSER_FAIL == event)
			{
				showErrorDialog(getString(R.string.Command_Parser_Fail));
			}
			else if(CASE_OTA_FAIL == event)
			{				
				// A null state means the OTA server gave no answer, so the message carries no
				// code.
				if(values[1] == null)
				{
					showErrorDialog(getString(R.string.Get_OTA_Information_Fail));
				}
				else
				{
					showErrorDialog(getString(R.string.Get_OTA_Information_Fail) + " (" + values[1] + ")");
				}
			}
		
			// The dismissal runs for every case, after any error dialog has been shown.
			mProgressDialog.dismiss();
	
			return;
		}
		
		/**
		 * Retry builds a new task instance because an AsyncTask can be executed only once.
		 */
		private void showErrorDialog(String msg)
		{
			new AlertDialog.Builder(CameraInfoActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Unfortunately)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						new GetDevInfoTask().execute();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
			
			return;
		}
		
	}
	
	/**
	 * Progress values are plain Integers. Its case numbers differ from GetDevInfoTask's even where
	 * the names match, so the two sets of codes are not interchangeable.
	 */
	private class FirmwareUpgradeTask extends AsyncTask<Void, Integer, Void>
	{
		static final int CASE_UPGRADE_PARAM_FAIL = 1;
		static final int CASE_OTA_FAIL = 2;
		static final int CASE_CONNECT_FAIL = 3;
		static final int CASE_COMMAND_FAIL = 4;
		static final int CASE_PARSER_FAIL = 5;
		static final int CASE_FW_ACCEPTED = 6;
		static final int CASE_FW_REJECT = 7;
		
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(CameraInfoActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.SettingDot3));
			mProgressDialog.show();
			return;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			UpgradeParams paramsObj = mUpgradeParams;
			// Only a successful check in GetDevInfoTask assigns mUpgradeParams; without it the task
			// only reports a failure.
			if(paramsObj == null)
			{
				publishProgress(CASE_UPGRADE_PARAM_FAIL);
				return null;
			}
						
			String 	domain  = paramsObj.domain;
			String 	model   = paramsObj.model;
			String 	account = paramsObj.account;
			String 	version = paramsObj.version;
			String 	vendor  = paramsObj.vendor;
	    	String 	host    = paramsObj.host;	    	
	    	String 	md5 	= paramsObj.md5;
	    	double 	size    = paramsObj.size;

	    	OTAContext ota = new OTAContext();
	    	// The OTA server returns a code to append to the download request; null is reported as
	    	// an OTA failure.
	    	String downloadUrl = ota.getDownloadBinFileCode(domain, model, account, version);
	    	if(downloadUrl == null)
			{
				publishProgress(CASE_OTA_FAIL);
				return null;
			}
	    	
			Peer peerObj = mPeer;
			
			try
			{
				C2CProcess c2cProcess = C2CProcess.getInstance();
				String firmwareSrcURL = "http://" + host + "/downloadbinfile?" + downloadUrl;												
				// The double size is truncated to long, so 1024.7 would be sent as 1024.
				UpgradeFW upgradeFW = c2cProcess.doFirmwareUpgrade(peerObj, 0, 0, version,
						                                           firmwareSrcURL, vendor, model, md5, (long)size);
				
				// A result of 1 means the camera accepted the firmware; any other result is
				// reported as a rejection with the camera's code.
				if(upgradeFW.getResult() == 1)
				{
					publishProgress(CASE_FW_ACCEPTED);
				}
				else
				{
					publishProgress(CASE_FW_REJECT, upgradeFW.getCode());
				}
				
			}
			catch(C2CConnectException c2cConnException)
			{
				publishProgress(CASE_CONNECT_FAIL, c2cConnException.getFailCode());
				return null;
			}
			catch(C2CCommandException c2cCmdException)
			{
				publishProgress(CASE_COMMAND_FAIL, c2cCmdException.getSubEventCode());
				return null;				
			}
			catch(C2CParserException c2cParserException)
			{
				publishProgress(CASE_PARSER_FAIL);
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// The dialog is dismissed before any branch runs. CASE_UPGRADE_PARAM_FAIL has no
			// branch of its own, so for that case dismissing is all that happens.
			mProgressDialog.dismiss();
			
			int caseId = values[0];
			if(CASE_CONNECT_FAIL == caseId)
			{
				int failCode = values[1];
				showErrorDialog(getString(R.string.Connect_Fail) + " (" + failCode + ")");
			}
			else if(CASE_COMMAND_FAIL == caseId)
			{
				int subEventCode = values[1];
				if(2 == subEventCode)
				{
					showErrorDialog(getString(R.string.Unauthorized) + " (" + subEventCode + ")");								
				}
				else if(8 == subEventCode)
				{
					showErrorDialog(getString(R.string.Remote_Busy) + " (" + subEventCode + ")");								
				}
				else if(13 == subEventCode)
				{
					showErrorDialog(getString(R.string.Forbidden) + " (" + subEventCode + ")");								
				}
				else if(9 == subEventCode)
				{
					showErrorDialog(getString(R.string.Remote_Unreached) + " (" + subEventCode + ")");								
				}
				else if(10 == subEventCode)
				{
					showErrorDialog(getString(R.string.Remote_No_Response) + " (" + subEventCode + ")");								
				}
				else
				{
					showErrorDialog(getString(R.string.Command_Error) + " (" + subEventCode + ")");								
				}
			}
			else if(CASE_PARSER_FAIL == caseId)
			{
				showErrorDialog(getString(R.string.Command_Parser_Fail));				
			}
			else if(CASE_OTA_FAIL == caseId)
			{
				showErrorDialog(getString(R.string.Get_OTA_Information_Fail));				
			}
			else if(CASE_FW_ACCEPTED == caseId)
			{
				// After acceptance the firmware row and update button are hidden, so a new upgrade
				// needs a new check first.
				mFirmwareBar.setVisibility(View.GONE);
				mMsgLatestVer.setVisibility(View.GONE);
				mBtnUpdate.setVisibility(View.GONE);
				
				new AlertDialog.Builder(CameraInfoActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.Upgrade)
					.setMessage(R.string.Device_is_upgrading)
					.setCancelable(false)
					.setPositiveButton(R.string.OK, null)
					.show();
			}
			else if(CASE_FW_REJECT == caseId)
			{
				int rejectCode = values[1];
				showErrorDialog(getString(R.string.Upgrade_Rejected) + " (" + rejectCode + ")");
			}
			
			return;
		}
		
		/**
		 * Retry reruns the whole upgrade, including the OTA download-code lookup, with the same
		 * mUpgradeParams.
		 */
		private void showErrorDialog(String msg)
		{
			new AlertDialog.Builder(CameraInfoActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Unfortunately)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						new FirmwareUpgradeTask().execute();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
			
			return;
		}
	}

	/**
	 * Holds what a successful check collected for one upgrade: the OTA domain and account from the
	 * peer id, the device's model, vendor and type, and the latest version with its host, MD5 and
	 * size.
	 */
	private class UpgradeParams
	{
        String      domain;
        String      version;
        String      vendor;
        String      model;
        String      account;
        String      host;
        String      md5;
        double      size;
        int         device_type;
	}
}
