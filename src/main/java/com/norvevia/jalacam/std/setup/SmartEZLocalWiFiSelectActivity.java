/*
 * Lets the user pick a 2.4 GHz Wi-Fi network from a spinner and hands the chosen SSID, together
 * with the Peer from the launching intent, to SmartEZLocalWiFiPwdActivity. onStart registers a
 * receiver for Wi-Fi state and scan-result broadcasts and shows either the selection layout or the
 * enable-Wi-Fi layout, and onStop unregisters it. Starting a scan shows a progress dialog. Scan
 * results are applied only while that dialog is showing; they refill the SSID list, set the
 * spinner selection and the Next button, and dismiss the dialog. mSsidList is shared by the
 * adapter, the receiver and the selection callback.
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

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;

import java.util.ArrayList;
import java.util.List;

public class SmartEZLocalWiFiSelectActivity extends Activity implements AdapterView.OnItemSelectedListener {

	private static final String TAG = SmartEZLocalWiFiSelectActivity.class.getSimpleName();

	private WifiManager mWiFiManager;
	/**
	 * Created once per activity instance; it handles broadcasts only between the registration in
	 * onStart and the unregistration in onStop.
	 */
	private WiFiStateReceiver mReceiver = new WiFiStateReceiver();
	private WiFiScanProgressDialog mWiFiScanProgressDialog;

	/**
	 * Set by the spinner callback or by applied scan results, and null until one of them runs;
	 * onCancel uses null to disable the spinner, and the value is forwarded as the local.ssid
	 * extra.
	 */
	private String mSelectedSsid;
	private Spinner mSsidSpinner;
	/**
	 * The same list instance backs mSsidAdapter, so it is cleared and refilled in place rather
	 * than reassigned.
	 */
	private ArrayList<String> mSsidList;
	private ArrayAdapter<String> mSsidAdapter;

	private Peer mPeer;

	/**
	 * setContentView replaces the whole view tree, so the spinner must be looked up again and its
	 * listener and adapter reattached on every call. This runs from onStart and from both the
	 * ENABLING and ENABLED broadcasts, so it can run several times in a row.
	 */
	public void changeToSelectLayout() {
		Log.e(TAG, "change to select layout");
		setContentView(R.layout.smart_ez_local_wifi_select);
		mSsidList.clear();
		mSsidSpinner = (Spinner) findViewById(R.id.smart_ez_local_wifi_select_spinner_ssid);
		mSsidSpinner.setOnItemSelectedListener(this);
		mSsidSpinner.setAdapter(mSsidAdapter); // set the data source to the
												// spinner
	}

	@Override
	public void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
		// The position indexes mSsidList directly because the adapter presents that list in the
		// same order.
		mSelectedSsid = mSsidList.get(paramInt);
	}

	@Override
	public void onNothingSelected(AdapterView<?> paramAdapterView) {
	}

	public void onScanButtonClick(View v) {
		mWiFiScanProgressDialog.startScan();
	}

	public void onNextButtonClick(View v) {
		finish();
		startActivity(new Intent(this, SmartEZLocalWiFiPwdActivity.class).putExtra("local.ssid", mSelectedSsid).putExtra("peer", (Parcelable) mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onWiFiEnabledButtonClick(View v) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.WiFi_Disabled).setMessage(R.string.Please_turn_WiFi_enabled).setCancelable(false).setPositiveButton(R.string.Enabled, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Enabling Wi-Fi produces WIFI_STATE_CHANGED broadcasts, which the receiver uses
				// to switch to the selection layout and start a scan.
				mWiFiManager.setWifiEnabled(true);
			}
		}).setNegativeButton(R.string.Cancel, null).show();
	}

	public void onExitButtonClick(View v) {
		onBackPressed();
	}

	public void onBackButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mPeer = (Peer) intent.getParcelableExtra("peer");

		mWiFiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWiFiScanProgressDialog = new WiFiScanProgressDialog(this);

		mSsidList = new ArrayList<String>();

		mSsidAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mSsidList);
		mSsidAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so registering here also delivers the
		// current Wi-Fi state to the receiver.
		registerReceiver(mReceiver, intentFilter);

		if (((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
			changeToSelectLayout();
		} else {
			setContentView(R.layout.smart_ez_local_wifi_enabled);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mWiFiScanProgressDialog.isShowing()) {
			mWiFiScanProgressDialog.dismiss();
		}

		unregisterReceiver(mReceiver);
	}

	private class WiFiStateReceiver extends BroadcastReceiver {

		private ProgressDialog mProgressDialog;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "receive action (" + action + ")");

			// ENABLING only shows the list, while ENABLED also starts a scan. DISABLING is
			// ignored, and DISABLED closes the dialog and shows the enable layout. Any other
			// value, including the MIN_VALUE default for a missing extra, changes nothing.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, Integer.MIN_VALUE);
				Log.d(TAG, "get wifi state = " + state);

				if (WifiManager.WIFI_STATE_ENABLING == state) {
					changeToSelectLayout();
				} else if (WifiManager.WIFI_STATE_ENABLED == state) {
					changeToSelectLayout();
					mWiFiScanProgressDialog.startScan();
				} else if (WifiManager.WIFI_STATE_DISABLING != state) {
					if (WifiManager.WIFI_STATE_DISABLED == state) {
						if (mWiFiScanProgressDialog.isShowing()) {
							mWiFiScanProgressDialog.dismiss();
						}

						setContentView(R.layout.smart_ez_local_wifi_enabled);
					}
				}
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// Results that arrive while the dialog is not showing are ignored, for example
				// after the user cancelled it.
				if (mWiFiScanProgressDialog.isShowing()) {
					List<ScanResult> scanResults = mWiFiManager.getScanResults();
					int scanResultsSize = scanResults.size();
					// With no results, the list keeps its previous entries and only Next is
					// disabled.
					if (scanResultsSize > 0) {
						int initSel = 0;

						// getSSID returns the name wrapped in double quotes, which are stripped so
						// it can match the unquoted ScanResult.SSID.
						String connSsid = mWiFiManager.getConnectionInfo().getSSID().replace("\"", "");

						mSsidList.clear();
						int insertOrder = 0;

						// only 2.4 GHz networks are listed
						for (ScanResult scanResult : scanResults) {
							// Both bounds are exclusive: 2412 MHz is kept and 5180 MHz is dropped.
							// An SSID seen from several access points is added once per result.
							if (scanResult.frequency < 2500 && scanResult.frequency > 2400) {
								String ssid = scanResult.SSID;
								mSsidList.add(ssid);

								// If several entries match the connected SSID, the last one wins;
								// with no match the first entry (0) is selected.
								if (ssid.equals(connSsid)) {
									initSel = insertOrder;
								}
								++insertOrder;
							}
						}

						Log.e(TAG, "do get spinner object");
						Spinner spinner = (Spinner) findViewById(R.id.smart_ez_local_wifi_select_spinner_ssid);
						spinner.setSelection(initSel);
						// When every result was filtered out, the list is empty and initSel 0
						// equals its size, so the previous mSelectedSsid is kept.
						if (initSel < mSsidList.size()) {
							mSelectedSsid = mSsidList.get(initSel);
						}

						findViewById(R.id.smart_ez_local_wifi_select_btn_next).setEnabled(true);
					}else{
						findViewById(R.id.smart_ez_local_wifi_select_btn_next).setEnabled(false);						
					}

					// Must follow the refill so the spinner redraws from the updated list.
					mSsidAdapter.notifyDataSetChanged();
					mWiFiScanProgressDialog.dismiss();
				}
			}
		}
	}

	private class WiFiScanProgressDialog extends ProgressDialog implements DialogInterface.OnCancelListener {

		public WiFiScanProgressDialog(Context context) {
			super(context);
			setMessage(getString(R.string.Scanning_Dot3));
			setCancelable(true);
			setCanceledOnTouchOutside(false);
			setOnCancelListener(this);
		}

		/**
		 * The dialog is shown even when the scan request returns false. It then stays up until
		 * results arrive, the user cancels it, Wi-Fi is disabled, or onStop runs.
		 */
		public void startScan() {
			boolean rc = mWiFiManager.startScan();
			if (!rc) {
				Log.e(TAG, "start WiFi scan fail");
			}
			super.show();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Activity activity = SmartEZLocalWiFiSelectActivity.this;
			if (null == mSelectedSsid) {
				activity.findViewById(R.id.smart_ez_local_wifi_select_spinner_ssid).setEnabled(false);
				activity.findViewById(R.id.smart_ez_local_wifi_select_btn_next).setEnabled(false);
			} else {
				activity.findViewById(R.id.smart_ez_local_wifi_select_spinner_ssid).setEnabled(true);
				activity.findViewById(R.id.smart_ez_local_wifi_select_btn_next).setEnabled(false);
			}
		}

	}

}
