/*
 * First step of local Wi-Fi setup: it lists nearby networks through a WiFiScanner in the title
 * fragment's spinner and lets the user pick one, or, when Wi-Fi is off, shows a single button that
 * offers to turn it on. onCreate reads the Peer, commits the title and scan-button fragments and
 * configures the scanner. onStart, after a write-settings check on API 23, registers the scanner
 * listener, whose callbacks swap the button fragment, toggle the wait and enable-Wi-Fi dialogs and
 * fill the spinner; onStop unregisters it. Next sends the chosen SSID and Peer on to the password
 * screen, or straight to the remote Wi-Fi screen with an empty password when the scanner reports
 * that no authentication is needed.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.jalacam.std.Application;
import com.norvevia.jalacam.utils.WaitDialog;
import com.norvevia.jalacam.utils.WiFiScanner;

import java.util.ArrayList;

public class SmartEZLocalWiFiSelectActivity extends SmartEZSetupBaseActivity {
    private static final boolean DEBUG = true;
    private static final String TAG = SmartEZLocalWiFiSelectActivity.class.getSimpleName();

    public static final String PEER_TAG = "peer";
    private WaitDialog mScanDialog;
    private AlertDialog mEnableWiFiDialog;
    /**
     * Code 0 is handed to the scanner for its runtime permission request; code 1 marks the return
     * from the system write-settings screen in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_SETTING = 1;

    public WiFiScanner mWiFiScanner;
    public WiFiScanner.Listener mListener;

    private Peer mPeer;
    public TitleFragment mTitleFragment;
    public ScanButtonFragment mScanButtonFragment;
    public SingleButtonFragment mSingleButtonFragment;
    public FragmentTransaction mTranscation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentInfo();
        initialView(true);
        mWiFiScanner = new WiFiScanner();
        mWiFiScanner.setPermissionRequestCode(PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
        mWiFiScanner.setExcludeMarks(mContext.getResources().getStringArray(R.array.wifisetup_array));
    }

    public void getIntentInfo()
    {
        Intent intent = getIntent();
        mPeer = intent.getParcelableExtra(PEER_TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded to the scanner unfiltered, after the default
        // handling.
        mWiFiScanner.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    @TargetApi(23)
    @Override
    protected void onStart() {
        super.onStart();
        if (DEBUG) Log.d(TAG, "onStart >> SDK Version=" + Build.VERSION.SDK_INT);
        // The write-settings check runs only when the API level is exactly 23; without that access
        // the system settings screen opens and setListener is skipped for this start, so no
        // scanning begins.
        if (Build.VERSION.SDK_INT == 23) {
            boolean hasPermission = Settings.System.canWrite(this);
            if (DEBUG) Log.d(TAG, "onStart >> hasPermission=" + hasPermission);
            if (!hasPermission) {
                Toast.makeText(this, R.string.wifisetup_wifi_write_settings_permission, Toast.LENGTH_LONG).show();
                Intent intentSetting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intentSetting.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intentSetting, PERMISSIONS_REQUEST_CODE_ACCESS_SETTING);
                return;
            }
        }
        setListener();
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_SETTING:
                if (Build.VERSION.SDK_INT == 23) {
                    boolean hasPermission = Settings.System.canWrite(mContext);
                    if (DEBUG) Log.d(TAG, "onActivityResult >> hasPermission=" + hasPermission);
                    // If the user comes back from settings without granting access, a toast is
                    // shown and backAction finishes the activity instead of letting it run without
                    // access.
                    if (!hasPermission) {
                        Toast.makeText(this, R.string.wifisetup_wifi_request_no_permission, Toast.LENGTH_LONG).show();
                        backAction();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void setListener()
    {
        // The listener is built again on each setListener call and cleared in stopListener, so
        // callbacks only arrive between onStart and onStop.
        mListener = new WiFiScanner.Listener() {
            @Override
            public void OnWiFiStateChange(int state) {
                if (DEBUG) Log.d(TAG, "OnWiFiStateChange(" + state + ")");
                switch (state) {
                    // State 1 shows the scan buttons and spinner and state 3 the single
                    // enable-Wi-Fi button; any other state leaves the current layout alone.
                    case 1:
                        resetFragment(true);
                        break;
                    case 3:
                        resetFragment(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void OnStartScan() {
                // While a scan runs, the spinner is emptied and Next disabled so a stale entry
                // can't be chosen; OnScanResult, OnScanFail or OnNoPermission closes the dialog
                // again.
                showScanDialog(true);
                mTitleFragment.clearSpinner();
                mScanButtonFragment.enableNextButton(false);
            }

            @Override
            public void OnScanResult(ArrayList<String> ssidList, String nowssid) {
                if (DEBUG) Log.d(TAG, "ssidList = " + ssidList);
                if (DEBUG) Log.d(TAG, "nowssid = " + nowssid);
                showScanDialog(false);
                showEnableWiFiDialog(false);
                // Results are applied only while Wi-Fi is still on: the scanner's current SSID is
                // preselected, and checkSpinnerSelected then enables Next if anything is selected.
                if (mWiFiScanner.isWiFiEnable()) {
                    mScanButtonFragment.enableScanButton(true);
                    mTitleFragment.setSpinnerArrayAdapter(ssidList);
                    mTitleFragment.selectSpinnerBySSID(nowssid);
                    checkSpinnerSelected("");
                }
            }

            @Override
            public void OnScanFail() {
                if (DEBUG) Log.d(TAG, "OnScanFail()");
                showScanDialog(false);
                showEnableWiFiDialog(false);
            }

            @Override
            public void OnNoPermission() {
                if (DEBUG) Log.d(TAG, "OnNoPermission()");
                // Without the permission, the Scan button is disabled only when Wi-Fi is on; the
                // dialogs are closed in either case.
                if (mWiFiScanner.isWiFiEnable()) {
                    mScanButtonFragment.enableScanButton(false);
                }
                showScanDialog(false);
                showEnableWiFiDialog(false);
            }
        };
        mWiFiScanner.startListening(mContext, mListener);
        // When Wi-Fi is already connected, scan mode is set right away without waiting for a state
        // callback.
        if (mWiFiScanner.isWiFiConnected()) {
            resetFragment(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopListener();
    }

    public void stopListener()
    {
        // The null check turns a second call into a no-op, so stopListening runs once for each
        // setListener.
        if (mListener != null) {
            mWiFiScanner.stopListening();
            showScanDialog(false);
            showEnableWiFiDialog(false);
            mListener = null;
        }
    }

    public void initialFragment(boolean scanmode)
    {
        mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {
            @Override
            public void onClickShowPassword() {

            }
        });

        mScanButtonFragment = ScanButtonFragment.newInstance(new ScanButtonFragment.Listener() {
            @Override
            public void onClickScan() {
                mWiFiScanner.startWiFiScan();
            }

            @Override
            public void onClickNext() {
                clickNextAction();
            }

            @Override
            public void onCreateViewFinish() {
                // Runs each time the scan-button view is created, so after every fragment swap
                // Next's enabled state matches the current spinner selection.
                checkSpinnerSelected("");
            }
        });

        mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {
            @Override
            public void onClickContinueOrNext() {
                // In the Wi-Fi-off layout the single button only opens the dialog; Wi-Fi is turned
                // on by the dialog's positive button.
                showEnableWiFiDialog(true);
            }
        });
    }

    public void clickNextAction()
    {
        // needAuth defaults to true, so with no spinner selection (index -1) the flow goes to the
        // password screen.
        boolean needAuth = true;

        if (mTitleFragment.getSelectedIndex() != -1) {
            needAuth = mWiFiScanner.isSSIDNeedAuth(mTitleFragment.getSelectedIndex());
        }

        if (needAuth) {
            // The password screen receives the Peer and SSID under its own constants; the other
            // branch skips it and passes an empty "local_pwd".
            Intent intent = new Intent(mContext, SmartEZLocalWiFiPwdSelectActivity.class);
            intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.PEER_TAG, (Parcelable) mPeer);
            intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.LOCAL_SSID_TAG, mTitleFragment.getSelectSSID());
            SmartEZLocalWiFiPwdSelectActivity.startActivity(mContext, true, intent);
        } else {
            Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
            intent.putExtra("peer", (Parcelable) mPeer);
            intent.putExtra("local_ssid", mTitleFragment.getSelectSSID());
            intent.putExtra("local_pwd", "");
            SmartEZRemoteWiFiSelectActivity.startActivity(mContext, true, intent);
        }
        finish();
    }

    public void resetFragment(boolean scanMode)
    {
        mTranscation = getSupportFragmentManager().beginTransaction();
        if(scanMode) {
            // commitAllowingStateLoss lets scanner callbacks swap fragments even after the
            // activity's state has been saved; resetView then sets up the title for the chosen
            // mode.
            mTranscation.replace(R.id.empty_wifisetup_buttons, mScanButtonFragment).commitAllowingStateLoss();
        } else {
            mTranscation.replace(R.id.empty_wifisetup_buttons, mSingleButtonFragment).commitAllowingStateLoss();
        }

        resetView(scanMode);
    }

    public static void startActivity(Activity activity, boolean forward, Intent intent)
    {
        // Unlike the password screen's startActivity, this one sets no flags; the caller's intent
        // is launched as given.
        if(forward){
            Application.startActivityWithAnime(activity, intent);
        }
        else {
            Application.startActivityWithInverseAnime(activity, intent);
        }
    }

    public void initialView(boolean scanMode)
    {
        initialFragment(scanMode);
        mTranscation = getSupportFragmentManager().beginTransaction();
        if(scanMode) {
            mTranscation.replace(R.id.empty_wifisetup_buttons, mScanButtonFragment);
        } else {
            mTranscation.replace(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
        }
        // The title fragment is always placed; the button container gets the scan fragment when
        // scanMode is true and the single-button fragment otherwise, and onCreate always passes
        // true.
        mTranscation.replace(R.id.empty_wifisetup_title, mTitleFragment).commit();

        // The title back button is turned off here; only Exit is wired, and it just finishes the
        // activity.
        enableTitleBackButton(false);
        mExitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void resetView(boolean enableWiFi)
    {
        mTitleFragment.enableContent(false);
        mTitleFragment.enableInput(false);

        if(enableWiFi) {
            mTitleFragment.clearSpinner();
            mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_localwifi_select_tips));
            mTitleFragment.enableWiFiSpinner(true);

            setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_local_select_big));

            // Scan stays disabled until the scanner reports that it has requested its permission;
            // Next follows the spinner selection.
            if (!mWiFiScanner.isHasRequestPermission()) {
                mScanButtonFragment.enableScanButton(false);
            }
            checkSpinnerSelected("");
        } else {
            mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_nowifi_select_tips));
            mTitleFragment.enableWiFiSpinner(false);

            setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_enabled_big));
        }
    }

    public void checkSpinnerSelected(String ssid) {
        if (mTitleFragment.isSpinnerSelected() ) {
            mScanButtonFragment.enableNextButton(true);
        } else {
            // Next is enabled when the spinner has a selection, or when the given ssid equals the
            // literal "0x"; otherwise it is disabled.
            if (ssid.equals("0x")) {
                mScanButtonFragment.enableNextButton(true);
            } else {
                mScanButtonFragment.enableNextButton(false);
            }
        }
    }

    public void showScanDialog(boolean enable)
    {
        // A dialog is built only when none exists and dismissed only when one does, so repeated
        // show or hide calls do nothing more; clearing the field lets the next scan build a fresh
        // one.
        if ((mScanDialog == null) && enable) {
            new WaitDialog(mContext, R.string.wifisetup_scan_dot3);
            mScanDialog = WaitDialog.build(mContext, R.string.wifisetup_scan_dot3);
            mScanDialog.setCancelable(false);
            mScanDialog.show();
        } else if ((mScanDialog != null) && !enable) {
            if (mScanDialog.isShowing()) {
                mScanDialog.dismiss();
            }
            mScanDialog = null;
        }
    }

    public void showEnableWiFiDialog(boolean enable)
    {
        // Each true call builds and shows a new dialog and overwrites the field; a false call
        // dismisses and forgets only the dialog the field currently holds.
        if (enable) {
            mEnableWiFiDialog = new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.wifisetup_wifi_disable)
                    .setMessage(R.string.wifisetup_wifi_disable_tips)
                    .setCancelable(true)
                    .setPositiveButton(R.string.Enabled, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turning Wi-Fi on is left to the scanner; this handler changes no
                            // layout itself.
                            mWiFiScanner.setWiFiEnable(true);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        } else if ((mEnableWiFiDialog != null) && !enable) {
            if (mEnableWiFiDialog.isShowing()) {
                mEnableWiFiDialog.dismiss();
            }
            mEnableWiFiDialog = null;
        }
    }

    @Override
    public void backAction() {
        // This screen's back action only finishes, with no screen to return to, unlike the
        // password screen's backAction.
        finish();
    }
}
