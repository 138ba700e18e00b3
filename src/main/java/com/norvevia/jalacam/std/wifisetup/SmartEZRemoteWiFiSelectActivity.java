/*
 * Lets the user pick the remote Wi-Fi network from a scan. If the chosen network needs
 * authentication it moves to SmartEZRemoteWiFiPwdSelectActivity for a password; otherwise it runs
 * the SmartEZ setup task directly. The local SSID, local password and peer arrive as intent extras
 * and are forwarded on every exit. A WiFiScanner listener keeps the spinner, scan dialog and
 * buttons in step with Wi-Fi state and scan results, but each callback returns at once after the
 * setup task has started. Task success or cancel stops the listener and hands off to the done or
 * error screen.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.std.Application;
import com.norvevia.jalacam.utils.SmartEZSetupTask;
import com.norvevia.jalacam.utils.WiFiScanner;

import java.util.ArrayList;

public class SmartEZRemoteWiFiSelectActivity extends SmartEZLocalWiFiSelectActivity {

    private static final String TAG = SmartEZRemoteWiFiSelectActivity.class.getSimpleName();
    private static final boolean DEBUG = true;   
    /**
     * Extra keys shared with the other setup screens; the password screen reads LOCAL_SSID_TAG and
     * PEER_TAG from this class.
     */
    public static final String LOCAL_SSID_TAG = "local_ssid";
    public static final String LOCAL_PASSWORD_TAG = "local_pwd";
    public static final String REMOTE_SSID_TAG = "remote_ssid";
    public static final String PEER_TAG = "peer";
    public String mLocalSSID = "";
    public String mLocalPassWord = "";
    public String mRemoteSSID = "";
    private SmartEZSetupTask mSmartEZSetupTask;
    private Peer mPeer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Both marks are reset to null after super.onCreate, so any values set earlier on the
    	// inherited scanner do not apply here.
    	mWiFiScanner.setFilterMarks(null);
    	mWiFiScanner.setExcludeMarks(null);
    	// The task is built before the intent is read; it does not use the extras until
    	// clickNextAction starts it.
    	initialSmartEZSetupTask();
        getIntentInfo();
    }

	private void initialSmartEZSetupTask() {
		mSmartEZSetupTask = new SmartEZSetupTask(mContext, new SmartEZSetupTask.Listener() {
			
			@Override
			public void onTaskResult(String peerId, String peerAcc, String peerPwd) {
				smartEZSetupSuccessAction(peerId, peerAcc, peerPwd);
			}
			
			@Override
			public void onTaskCancel(int error) {
				smartEZSetupFailAction(error);
			}
		});
	}

	/**
	 * Detaches the scanner listener first. It then builds the done-screen intent from the
	 * forwarded fields, the title fragment's input text, the task's peer id, account and password,
	 * and the peer, and finishes this screen.
	 */
	private void smartEZSetupSuccessAction(String peerId, String peerAcc, String peerPwd) {
		
		stopListener();
		
		if (DEBUG) Log.d(TAG, "smartEZSetupSuccessAction()");
		
		Intent success = new Intent(mContext, SmartEZSetupDoneActivity.class);
		success.putExtra(LOCAL_SSID_TAG, mLocalSSID);
        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
        success.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
        success.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
        if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
        success.putExtra("remote_pwd", 
        		mTitleFragment.getInputText());
        success.putExtra("peer_id", peerId);
        if (DEBUG) Log.d(TAG, "peerId = " + peerId);
        success.putExtra("peer_account", peerAcc);
        if (DEBUG) Log.d(TAG, "peerAcc = " + peerAcc);
        success.putExtra("peer_pwd", peerPwd);
        success.putExtra(PEER_TAG, (Parcelable) mPeer);
        
        SmartEZSetupDoneActivity.startActivity(mContext, true, success);
        finish();
		
	}

	/**
	 * Same hand-off as success, but to SmartEZSetupErrorActivity, with the cancel code under
	 * "error_code".
	 */
	public void smartEZSetupFailAction(int error) {
		
		stopListener();
		
		if (DEBUG) Log.d(TAG, "smartEZSetupFailAction()");
		
		Intent fail = new Intent(mContext, SmartEZSetupErrorActivity.class);
		fail.putExtra(LOCAL_SSID_TAG, mLocalSSID);
        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		fail.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
        fail.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
        if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
        fail.putExtra("remote_pwd", 
        		mTitleFragment.getInputText());
        fail.putExtra("error_code", error);
        if (DEBUG) Log.d(TAG, "error = " + error);
        fail.putExtra(PEER_TAG, (Parcelable) mPeer);
        
        SmartEZSetupErrorActivity.startActivity(mContext, true, fail);
        finish();
		
	}

    @Override
    public void setListener() {

        // Every callback first checks mSmartEZSetupTask.isStart() and does nothing while the task
        // runs, so Wi-Fi events during setup leave the screen unchanged.
        mListener = new WiFiScanner.Listener() {
			
			@Override
			public void OnWiFiStateChange(int wifiState) {
				if (mSmartEZSetupTask.isStart()) return;
				if (DEBUG) Log.d(TAG, "OnWiFiStateChange(" + wifiState + ")");
                // Only states 1 and 3 change the screen, redrawing it with true and false
                // respectively; other values are ignored.
                switch (wifiState) {
                case 1:
                    resetFragment(true);
                    break;
                    
                case 3:
                    resetFragment(false);
                    break;
                }
				
			}
			
			@Override
			public void OnStartScan() {
				if (mSmartEZSetupTask.isStart()) return;
				showScanDialog(true);
				// A new scan empties the spinner and disables Next until results arrive.
				mTitleFragment.clearSpinner();
    			mScanButtonFragment.enableNextButton(false);
				
			}
			
			@Override
			public void OnScanResult(ArrayList<String> ssidList, String currentSSID) {
				if (mSmartEZSetupTask.isStart()) return;
				if (DEBUG) Log.d(TAG, "ssidList = " + ssidList);
				showScanDialog(false);
				showEnableWiFiDialog(false);
				
				// With Wi-Fi off, the result is dropped after the dialogs close and the spinner
				// stays empty. With Wi-Fi on, currentSSID becomes mRemoteSSID and is passed to
				// selectSpinnerBySSID, and Next then follows whatever the spinner reports.
				if (mWiFiScanner.isWiFiEnable()) {
					mRemoteSSID = currentSSID;
					mScanButtonFragment.enableScanButton(true);
				} else return ;
				
				mTitleFragment.setSpinnerArrayAdapter(ssidList);
				mTitleFragment.selectSpinnerBySSID(mRemoteSSID);
				checkSpinnerSelected(mRemoteSSID);
			}
			
			@Override
			public void OnScanFail() {
				if (mSmartEZSetupTask.isStart()) return;
				if (DEBUG) Log.d(TAG, "OnScanFail()");
				showScanDialog(false);
				showEnableWiFiDialog(false);
				
			}
			
			@Override
			public void OnNoPermission() {
				if (mSmartEZSetupTask.isStart()) return;
				if (DEBUG) Log.d(TAG, "OnNoPermission()");
				// Without permission the scan button is disabled, but only while Wi-Fi is enabled.
				if (mWiFiScanner.isWiFiEnable()) mScanButtonFragment.enableScanButton(false);
				showScanDialog(false);
				showEnableWiFiDialog(false);
				
			}
		};
		
        mWiFiScanner.startListening(mContext, mListener);
        // A connection that already exists before any state callback still gets the enabled view
        // drawn right away.
        if (mWiFiScanner.isWiFiConnected()) resetFragment(true);
		
	}

	@Override
    public void getIntentInfo() {
        if (DEBUG) Log.d(TAG, "getIntentInfo()");

        mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);

        mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);
        
        mPeer = (Peer) getIntent().getParcelableExtra(PEER_TAG);
    }

    @Override
    public void initialFragment(boolean isWiFiEnabled) {
        // The password toggle does nothing on this screen.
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
				// Once the button view exists, Next is synced to the spinner; checkSpinnerSelected
				// ignores the SSID argument here.
				checkSpinnerSelected("");
			}
        });
        mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {

            @Override
            public void onClickContinueOrNext() {
                // The single button opens the enable-Wi-Fi dialog.
                showEnableWiFiDialog(true);
            }
        });
    }

    @Override
    public void clickNextAction() {
    	mRemoteSSID = mTitleFragment.getSelectSSID();
    	if (DEBUG) Log.d(TAG, "mTitleFragment.getSelectedIndex() = " 
    			+ mTitleFragment.getSelectedIndex());
    	if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
    	// Defaults to needing a password: with no selection (index -1) the scanner is not asked
    	// and the password screen opens.
    	boolean isSSIDNeedAuth = true;
    	if (mTitleFragment.getSelectedIndex() != -1) {
    		isSSIDNeedAuth = mWiFiScanner.isSSIDNeedAuth(mTitleFragment.getSelectedIndex());
    	}
        if (isSSIDNeedAuth) {
            Intent intent = new Intent(mContext, SmartEZRemoteWiFiPwdSelectActivity.class);
            intent.putExtra(LOCAL_SSID_TAG, 
            		mLocalSSID);
            intent.putExtra(LOCAL_PASSWORD_TAG, 
            		mLocalPassWord);
            intent.putExtra(SmartEZRemoteWiFiPwdSelectActivity.REMOTE_SSID_TAG, 
            		mRemoteSSID);
            intent.putExtra(PEER_TAG, (Parcelable) mPeer);
            
            SmartEZRemoteWiFiPwdSelectActivity.startActivity(mContext, true, intent);
            finish();
        } else {
        	// For a network that needs no authentication, the task starts here with the input text
        	// as the remote password; resetView disables input on this screen.
        	mSmartEZSetupTask.start(mLocalSSID, mLocalPassWord, mRemoteSSID, 
    				mTitleFragment.getInputText(),C2CProcess.getInstance().getRegisterUid());
        }
    }

	@Override
    public void initialView(boolean isWiFiEnabled) {
        super.initialView(isWiFiEnabled);
        enableTitleBackButton(true);
        mBackBt.setOnClickListener(new View.OnClickListener() {  
			
			@Override
			public void onClick(View arg0) {
				backAction();
			}
		});
    }

    @Override
    public void resetView(boolean isWiFiEnabled) {
        // Input stays disabled on this screen because the network comes from the spinner.
        mTitleFragment.enableContent(false);
        mTitleFragment.enableInput(false);
        if (isWiFiEnabled) {
        	mTitleFragment.clearSpinner();
            mTitleFragment.setDescriptionText(getResources()
                    .getString(R.string.wifisetup_remotewifi_select_tips));
            mTitleFragment.enableWiFiSpinner(true);
            setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_remote_select_big));
            // The scan button is disabled while the scanner reports that no permission request has
            // been made.
            if (!mWiFiScanner.isHasRequestPermission()) mScanButtonFragment.enableScanButton(false);
            checkSpinnerSelected("");
        } else {
            mTitleFragment.setDescriptionText(getResources()
                    .getString(R.string.wifisetup_nowifi_select_tips));
            mTitleFragment.enableWiFiSpinner(false);
            setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_enabled_big));
        }
    }
    
    @Override
    public void backAction() {

    	// The previous screen depends on the local password. A non-empty one returns to the local
    	// password screen with the local SSID; an empty one ("") returns to the local network list
    	// with only the peer.
    	if (!mLocalPassWord.isEmpty()) {
            Intent intent = new Intent(mContext, SmartEZLocalWiFiPwdSelectActivity.class);
            
            intent.putExtra(LOCAL_SSID_TAG, 
            		mLocalSSID);
            intent.putExtra(PEER_TAG, 
            		(Parcelable) mPeer);
            
            SmartEZLocalWiFiPwdSelectActivity.startActivity(mContext, false, intent);
            finish();
    	} else {
            Intent intent = new Intent(mContext, SmartEZLocalWiFiSelectActivity.class);
    		
            intent.putExtra(PEER_TAG, 
            		(Parcelable) mPeer);
            
            SmartEZLocalWiFiSelectActivity.startActivity(mContext, false, intent);
            finish();
    	}
    }
    
    public static void startActivity(Activity act, boolean forward, Intent intent) {
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Forward true uses the forward animation, false the inverse one used by back navigation.
		if (forward) Application.startActivityWithAnime(act, intent);
		else Application.startActivityWithInverseAnime(act, intent);
		
	}
    
    @Override
	public void checkSpinnerSelected(String currentSSID) {
    	// Next is enabled exactly when the spinner has a selection.
    	if (mTitleFragment.isSpinnerSelected()) mScanButtonFragment.enableNextButton(true);
    	else mScanButtonFragment.enableNextButton(false);
	}
}
