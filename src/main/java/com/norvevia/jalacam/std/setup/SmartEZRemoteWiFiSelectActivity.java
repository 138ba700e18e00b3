/*
 * Lets the user pick the camera's Wi-Fi network from a scan, then either opens the password screen
 * or starts the setup task directly. A broadcast receiver, registered from onStart to onStop,
 * follows Wi-Fi state and scan results. Wi-Fi enabling switches to the select layout, Wi-Fi
 * enabled starts a scan through the progress dialog, and scan results fill the spinner's backing
 * lists. mSsidAdapterList and mSsidResultList are filled in step, so a spinner position maps to
 * its ScanResult. mSelectedSsid and mIsNeedSelectedAuth are set by auto-selection or by picking an
 * item, and they decide what the Next button does.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.AppUtils;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.utils.SmartEZSetupTask;

import java.util.ArrayList;
import java.util.List;

public class SmartEZRemoteWiFiSelectActivity extends Activity implements AdapterView.OnItemSelectedListener {

	private static final String TAG = "SmartEZRemoteWiFiSelectActivity";

	private WifiManager mWiFiManager;
	private WiFiScanProgressDialog mWiFiScanProgressDialog;
	private ArrayAdapter<String> mSsidAdapter;
	private ArrayList<String> mSsidAdapterList;
	/**
	 * Parallel to mSsidAdapterList: entry i is the ScanResult whose SSID is shown at spinner
	 * position i, and onItemSelected reads it back by that index.
	 */
	private ArrayList<ScanResult> mSsidResultList = new ArrayList<ScanResult>();
	private Spinner mSsidSpinner;
	private String mLocalSsid;
	private String mLocalPwd;
	/**
	 * Set from the chosen scan result; onNextButtonClick branches on mIsNeedSelectedAuth, and
	 * mSelectedSsid goes to the setup task and the done screen.
	 */
	private String mSelectedSsid;
	private boolean mIsNeedSelectedAuth;
	private SmartEZSetupTask mSmartEZSetupTask;
	/**
	 * Peer from the launching intent, possibly null; when present, scans accept only its target
	 * SSID.
	 */
	private Peer mPeer;
	private WiFiStateReceiver mReceiver = new WiFiStateReceiver();
	private Activity mActivity;

	private class WiFiStateReceiver extends BroadcastReceiver {
		private ProgressDialog mProgressDialog;

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive action (" + action + ")");
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// The Integer.MIN_VALUE default matches none of the state constants, so an intent
				// without the extra falls through every branch.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, Integer.MIN_VALUE);
				if (WifiManager.WIFI_STATE_ENABLING == state) {
					// The select layout is installed as soon as Wi-Fi starts enabling, so the
					// spinner exists before results arrive from the scan started on ENABLED.
					changeToSelectLayout();
				} else if (WifiManager.WIFI_STATE_ENABLED == state) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mWiFiScanProgressDialog.startScan();
				} else if (WifiManager.WIFI_STATE_DISABLING == state) {
					if (mWiFiScanProgressDialog.isShowing()) {
						mWiFiScanProgressDialog.dismiss();
					}
					// Losing Wi-Fi brings back the layout that offers to turn it on.
					setContentView(R.layout.smart_ez_remote_wifi_enabled);
				} else if (WifiManager.WIFI_STATE_DISABLED == state) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// Results are used only while the scan dialog is showing; a broadcast after it was
				// cancelled or dismissed leaves the lists unchanged.
				if (mWiFiScanProgressDialog.isShowing()) {

					List<ScanResult> scanResults = mWiFiManager.getScanResults();
					if (scanResults.size() > 0) {
						String cameraPrefix = getString(R.string.camera_prefix);
						// Both lists are cleared together so their indices stay aligned.
						mSsidAdapterList.clear();
						mSsidResultList.clear();
						int cameraCount = 0;
						for (ScanResult scanResult : scanResults) {
							// only networks in the 2.4 GHz band
							if (scanResult.frequency >= 2500 || scanResult.frequency <= 2400) {
								continue;
							}

							String ssid = scanResult.SSID;

							if (mPeer != null) Log.e(TAG, "mPeer.getTargetSsid() = " + mPeer.getTargetSsid());
							// Since && binds tighter than ||, this reads: with no peer, keep any
							// SSID containing the camera prefix; with a peer, keep only an exact
							// match of its target SSID. For example, a peer targeting "CamA" keeps
							// only "CamA" even when other camera networks are visible.
							if (mPeer == null && !ssid.contains(cameraPrefix) ||
							    mPeer != null && ssid.compareTo(mPeer.getTargetSsid()) != 0) {
								continue;
							}
							mSsidAdapterList.add(ssid);
							mSsidResultList.add(scanResult);
							cameraCount += 1;
						}
						((Spinner) findViewById(R.id.smart_ez_remote_wifi_select_spinner_ssid)).setSelection(0);
						findViewById(R.id.smart_ez_remote_wifi_select_btn_next).setEnabled(true);
						// A single match is selected automatically and Next is clicked in code,
						// which either opens the password screen or starts setup.
						if (cameraCount == 1) {
							Log.d(TAG, "only find one SSID match SSID (" + mSsidAdapterList.get(0) + "), auto next");
							ScanResult scanResult = mSsidResultList.get(0);
							if (mPeer != null && scanResult.SSID.compareTo(mPeer.getTargetSsid()) != 0) {
								mSsidAdapterList.clear();
								mSsidResultList.clear();
								findViewById(R.id.smart_ez_remote_wifi_select_btn_next).setEnabled(false);
							} else {
								mSelectedSsid = scanResult.SSID;
								mIsNeedSelectedAuth = AppUtils.parseWiFiCapabilities(scanResult.capabilities).isNeedAuthorization();
								if (!findViewById(R.id.smart_ez_remote_wifi_select_btn_next).performClick()) {
									Log.e(TAG, "perform 'next; button click fail");
								}
							}
						} else {
							// No match disables Next. With two or more, the first entry is
							// preselected and Next stays enabled so the user can proceed.
							if (cameraCount > 1) {
								ScanResult firstResult = mSsidResultList.get(0);
								mSelectedSsid = firstResult.SSID;
								mIsNeedSelectedAuth = AppUtils.parseWiFiCapabilities(firstResult.capabilities).isNeedAuthorization();
							}
							// With exactly zero matches this disables Next.
							findViewById(R.id.smart_ez_remote_wifi_select_btn_next).setEnabled(cameraCount > 1);
						}
					} else {
						// An empty scan leaves the previous lists as they were but disables Next.
						findViewById(R.id.smart_ez_remote_wifi_select_btn_next).setEnabled(false);
					}
					mSsidAdapter.notifyDataSetChanged();
					
					// Dismissing the dialog marks this scan as handled, so later result broadcasts
					// are ignored until the next scan.
					mWiFiScanProgressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Progress dialog shown during a scan; the receiver checks whether it is showing to decide
	 * whether to use scan results.
	 */
	private class WiFiScanProgressDialog extends ProgressDialog implements DialogInterface.OnCancelListener {

		public WiFiScanProgressDialog(Context context) {
			super(context);
			setMessage(getString(R.string.Scanning_Dot3));
			setCancelable(true);
			setCanceledOnTouchOutside(false);
			setOnCancelListener(this);
		}

		/**
		 * The dialog is shown even if startScan fails, so it stays up until a results broadcast
		 * arrives or the user cancels it.
		 */
		public void startScan() {
			if (!mWiFiManager.startScan()) {
				Log.e(TAG, "start WiFi scan fail");
			}
			super.show();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (mSelectedSsid == null) {
				findViewById(R.id.smart_ez_remote_wifi_select_spinner_ssid).setEnabled(false);
				findViewById(R.id.smart_ez_remote_wifi_select_btn_next).setEnabled(false);
			} else {
				findViewById(R.id.smart_ez_remote_wifi_select_spinner_ssid).setEnabled(true);
				findViewById(R.id.smart_ez_remote_wifi_select_btn_next).setEnabled(false);
			}

		}

	}

	/**
	 * Clears the displayed list and binds the spinner to the shared adapter, whose backing list is
	 * mSsidAdapterList.
	 */
	public void changeToSelectLayout() {
		setContentView(R.layout.smart_ez_remote_wifi_select);
		mSsidAdapterList.clear();
		mSsidSpinner = (Spinner) findViewById(R.id.smart_ez_remote_wifi_select_spinner_ssid);
		mSsidSpinner.setOnItemSelectedListener(this);
		mSsidSpinner.setAdapter(mSsidAdapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes mSsidResultList, which relies on it being filled in the same order as
		// the adapter list.
		ScanResult scanResult = this.mSsidResultList.get(position);
		mSelectedSsid = scanResult.SSID;
		mIsNeedSelectedAuth = AppUtils.parseWiFiCapabilities(scanResult.capabilities).isNeedAuthorization();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onScanButtonClick(View v) {
		mWiFiScanProgressDialog.startScan();
	}

	/**
	 * A network needing authorization goes to the password screen with both SSIDs and the peer; an
	 * open one starts setup at once with a null remote password and the registered uid.
	 */
	public void onNextButtonClick(View v) {
		if (mIsNeedSelectedAuth) {
			this.finish();
			Intent intent = new Intent(this, SmartEZRemoteWiFiPwdActivity.class);
			startActivity(intent.putExtra("local.ssid", mLocalSsid)
			        .putExtra("local.pwd", mLocalPwd)
			        .putExtra("remote.ssid", mSelectedSsid)
			        .putExtra("peer", (Parcelable) mPeer));
			overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
		} else {
			mSmartEZSetupTask.start(mLocalSsid, mLocalPwd, mSelectedSsid, null, C2CProcess.getInstance().getRegisterUid());
		}
	}

	/**
	 * The positive button only requests Wi-Fi on; the layout switch and the scan follow from the
	 * receiver's state broadcasts.
	 */
	public void onWiFiEnabledButtonClick(View v) {
		new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.WiFi_Disabled)
		        .setMessage(R.string.Please_turn_WiFi_enabled)
		        .setCancelable(false)
		        .setPositiveButton(R.string.Enabled, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        mWiFiManager.setWifiEnabled(true);
			        }
		        })
		        .setNegativeButton(R.string.Cancel, null)
		        .show();
	}

	public void onExitButtonClick(View v) {
		this.onBackPressed();
	}

	public void onBackButtonClick(View v) {
		this.onBackPressed();
	}

	/**
	 * Back always returns to the local Wi-Fi password screen and passes the local SSID and
	 * password back to it.
	 */
	@Override
	public void onBackPressed() {
		this.finish();

		Intent intent = new Intent(this, SmartEZLocalWiFiPwdActivity.class);
		startActivity(intent.putExtra("local.ssid", mLocalSsid)
		        .putExtra("local.pwd", mLocalPwd));
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		Intent intent = this.getIntent();
		mLocalSsid = intent.getStringExtra("local.ssid");
		mLocalPwd = intent.getStringExtra("local.pwd");
		mPeer = intent.getParcelableExtra("peer");
		mWiFiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWiFiScanProgressDialog = new WiFiScanProgressDialog(this);
		mSsidAdapterList = new ArrayList<String>();
		mSsidAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mSsidAdapterList);
		mSsidAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// On success the done screen gets the peer id, account, password, chosen SSID and peer; on
		// cancel only a toast appears and this screen stays.
		mSmartEZSetupTask = new SmartEZSetupTask(this, new SmartEZSetupTask.Listener() {
			@Override
			public void onTaskResult(String peerId, String account, String password) {
				finish();
				startActivity(new Intent(mActivity, SmartEZSetupDoneActivity.class)
				        .putExtra("peer.id", peerId)
				        .putExtra("peer.acc", account)
				        .putExtra("peer.pwd", password)
				        .putExtra("peer.ssid", mSelectedSsid)
				        .putExtra("peer", (Parcelable) mPeer));
				overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
			}

			@Override
			public void onTaskCancel(int error) {
				Toast.makeText(getContext(), "task fail", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Broadcasts are handled only between this registration and the unregistration in onStop.
		registerReceiver(mReceiver, filter);

		// Picks the first layout; when Wi-Fi is already on, nothing here starts a scan, the scan
		// button does.
		if (((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
			changeToSelectLayout();
		} else {
			setContentView(R.layout.smart_ez_remote_wifi_enabled);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// No results can arrive once the receiver is unregistered, so the scan dialog is closed
		// first.
		if (mWiFiScanProgressDialog.isShowing()) {
			mWiFiScanProgressDialog.dismiss();
		}

		unregisterReceiver(mReceiver);
	}

	public Context getContext() {
		return this;
	}
}
