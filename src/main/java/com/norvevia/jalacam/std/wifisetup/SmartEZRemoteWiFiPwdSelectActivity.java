/*
 * Collects the password for the remote Wi-Fi network chosen on the previous screen and then runs
 * the SmartEZ setup task. onCreate reads the local SSID, local password, remote SSID and peer from
 * the launching intent into fields, then builds the task. The task's listener sends success to
 * SmartEZSetupDoneActivity and cancellation to SmartEZSetupErrorActivity. Both outcomes, and the
 * back path to SmartEZRemoteWiFiSelectActivity, pass the collected fields on in a new intent and
 * finish this screen, so the values travel by extras and not by shared state. continueOrNextAction
 * hands the typed password to the task.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.std.Application;
import com.norvevia.jalacam.utils.SmartEZSetupTask;

public class SmartEZRemoteWiFiPwdSelectActivity extends SmartEZLocalWiFiPwdSelectActivity {

	private static final String TAG = SmartEZRemoteWiFiPwdSelectActivity.class.getSimpleName();
	private static final boolean DEBUG = true;
    /**
     * These key strings match those declared in SmartEZRemoteWiFiSelectActivity, so intents built
     * by either class can be read by the other.
     */
    public static final String LOCAL_PASSWORD_TAG = "local_pwd";
    public static final String REMOTE_SSID_TAG = "remote_ssid";
	private SmartEZSetupTask mSmartEZSetupTask;
	public String mLocalSSID = "";
    public String mLocalPassWord = "";
    public String mRemoteSSID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // The task constructor receives mContext, so building it must stay after super.onCreate.
        getIntentInfo();
        initialSmartEZSetupTask();
    }

    @Override
    public void getIntentInfo() {
        if (DEBUG) Log.d(TAG, "getIntentInfo()");

        // getStringExtra gives null, not the empty default, when the extra is absent.
        mLocalSSID = getIntent().getStringExtra(SmartEZRemoteWiFiSelectActivity.LOCAL_SSID_TAG);
        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);

        mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);

        mRemoteSSID = getIntent().getStringExtra(REMOTE_SSID_TAG);
        if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);

        // mPeer is not declared in this class; this sets the inherited field so the success,
        // failure and back intents can forward the peer.
        mPeer = (Peer) getIntent().getParcelableExtra(SmartEZRemoteWiFiSelectActivity.PEER_TAG);
    }

    private void initialSmartEZSetupTask() {
    	// The listener only forwards: a result with the peer's id, account and password goes to
    	// the success path, and a cancel with an error code goes to the failure path.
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
	 * Builds the intent for SmartEZSetupDoneActivity from the three intent-derived fields, the
	 * password now in the input, the three values the task reported and the peer. It then starts
	 * that screen with the forward animation and finishes this one.
	 */
	private void smartEZSetupSuccessAction(String peerId, String peerAcc, String peerPwd) {
		if (DEBUG) Log.d(TAG, "smartEZSetupSuccessAction()");
		
		Intent success = new Intent(mContext, SmartEZSetupDoneActivity.class);
		success.putExtra(SmartEZRemoteWiFiSelectActivity.LOCAL_SSID_TAG, mLocalSSID);
        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
        success.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
        success.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
        if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
        // The remote password is read from the input when the callback runs, not when the task
        // started, so any edit made in between is what gets forwarded.
        success.putExtra("remote_pwd", 
        		mTitleFragment.getInputText());
        success.putExtra("peer_id", peerId);
        if (DEBUG) Log.d(TAG, "peerId = " + peerId);
        success.putExtra("peer_account", peerAcc);
        if (DEBUG) Log.d(TAG, "peerAcc = " + peerAcc);
        success.putExtra("peer_pwd", peerPwd);
        // The Parcelable cast selects the putExtra overload that parcels the peer.
        success.putExtra(SmartEZRemoteWiFiSelectActivity.PEER_TAG, (Parcelable) mPeer);
        
        SmartEZSetupDoneActivity.startActivity(mContext, true, success);
        finish();
		
	}

	/**
	 * Mirrors the success path but targets SmartEZSetupErrorActivity and adds the cancel code
	 * under "error_code" in place of the peer credentials.
	 */
	public void smartEZSetupFailAction(int error) {
		if (DEBUG) Log.d(TAG, "smartEZSetupFailAction()");
		
		Intent fail = new Intent(mContext, SmartEZSetupErrorActivity.class);
		fail.putExtra(SmartEZRemoteWiFiSelectActivity.LOCAL_SSID_TAG, mLocalSSID);
        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		fail.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
        fail.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
        if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
        fail.putExtra("remote_pwd", 
        		mTitleFragment.getInputText());
        fail.putExtra("error_code", error);
        if (DEBUG) Log.d(TAG, "error = " + error);
        fail.putExtra(SmartEZRemoteWiFiSelectActivity.PEER_TAG, (Parcelable) mPeer);
        
        SmartEZSetupErrorActivity.startActivity(mContext, true, fail);
        finish();
		
	}

	@Override
    public void continueOrNextAction() {
		// Starts the task with the local SSID, local password, remote SSID, typed remote password
		// and the UID registered with C2CProcess. The outcome arrives later through the listener
		// built in initialSmartEZSetupTask.
		mSmartEZSetupTask.start(mLocalSSID, mLocalPassWord, mRemoteSSID, 
				mTitleFragment.getInputText(),C2CProcess.getInstance().getRegisterUid());
    }

    @Override
    public void initialView() {
    	initialFragment();
        // One transaction puts the single-button fragment in the button area and the title
        // fragment in the title area, so initialFragment must run first to create them.
        mTranscation = getSupportFragmentManager().beginTransaction();
        mTranscation.replace(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
        mTranscation.replace(R.id.empty_wifisetup_title, mTitleFragment).commit();
        // The title-bar back button goes through backAction, which reopens the remote network
        // list, while exit only finishes this screen without starting another.
        mBackBt.setOnClickListener(new View.OnClickListener() {  
			
			@Override
			public void onClick(View arg0) {
				backAction();
			}
		});
		mExitBt.setOnClickListener(new View.OnClickListener() {  
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_remote_pwd_big));
    }

    @Override
    public void resetView() {
        // Content is disabled and input enabled because this step takes a typed password.
        mTitleFragment.enableContent(false);
        mTitleFragment.enableInput(true);
        mTitleFragment.setDescriptionText(getResources()
                .getString(R.string.wifisetup_remotepwd_select_tips));
        mSingleButtonFragment.setSingleButtonText(getResources()
                .getString(R.string.button_wifisetup_next));
        // Next is enabled only while the password field holds at least one character, from the
        // start as after each change.
        mSingleButtonFragment.enableSingleButton(mTitleFragment.getInputText().length() > 0);
        mTitleFragment.getInput().addTextChangedListener(new TextWatcher() {
			
        	@Override
        	public void afterTextChanged(Editable s) {
        		if (s.toString().length() > 0) {
        			mSingleButtonFragment.enableSingleButton(true);
        		} else {
        			mSingleButtonFragment.enableSingleButton(false);
        		}
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count,
        			int after) {
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        	}
        });
    }
    
    /**
     * Shared launcher: forward true uses the forward animation, false the inverse one used when
     * going back.
     */
    public static void startActivity(Activity act, boolean forward, Intent intent) {
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (forward) Application.startActivityWithAnime(act, intent);
		else Application.startActivityWithInverseAnime(act, intent);
		
	}
    
    @Override
    public void backAction() {
        // Going back reopens the remote network list with the local values and the peer. The
        // remote SSID is not sent, so that screen sets it again from scan results or the user's
        // choice.
        Intent intent = new Intent(mContext , SmartEZRemoteWiFiSelectActivity.class);
        
        intent.putExtra(SmartEZRemoteWiFiSelectActivity.LOCAL_SSID_TAG, 
        		mLocalSSID);
        intent.putExtra(SmartEZRemoteWiFiSelectActivity.LOCAL_PASSWORD_TAG, 
        		mLocalPassWord);
        intent.putExtra(SmartEZRemoteWiFiSelectActivity.PEER_TAG, 
        		(Parcelable) mPeer);
        
        SmartEZRemoteWiFiSelectActivity.startActivity(mContext, false, intent);
        finish();
    }

}
