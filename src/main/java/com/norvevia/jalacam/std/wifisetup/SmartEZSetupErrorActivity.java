/*
 * Shows the failure screen of camera Wi-Fi setup with the error code from the Intent, and keeps
 * the Wi-Fi and peer details that were used so setup can run again. Retry reruns SmartEZSetupTask
 * with those stored details. Its listener moves results onto the UI thread: success forwards
 * everything to SmartEZSetupDoneActivity and closes this screen, and cancellation stores the new
 * error code and refreshes the texts. Back returns to the remote Wi-Fi or password selection step,
 * and Exit simply closes the screen.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.std.Application;
import com.norvevia.jalacam.utils.SmartEZSetupTask;

public class SmartEZSetupErrorActivity extends SmartEZSetupBaseActivity {
	
	public static final String LOCAL_SSID_TAG = "local_ssid";
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";
	public static final String REMOTE_SSID_TAG = "remote_ssid";
	public static final String REMOTE_PASSWORD_TAG = "remote_pwd";
	public static final String PEER_TAG = "peer";
	public static final String ERROR_CODE_TAG = "error_code";
	
	public ScanButtonFragment mScanButtonFragment;
	public TitleFragment mTitleFragment;
	public FragmentTransaction mTranscation;
	private Peer mPeer;
	private SmartEZSetupTask mSmartEZSetupTask;
	
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";
	public String mRemotePassWord = "";
	public int mErrorCode = 0;
	
	private static final String TAG = SmartEZSetupErrorActivity.class.getSimpleName();
	/**
	 * Turns on the field logging in getIntentInfo; password values are masked in those lines.
	 */
	private static final boolean DEBUG = true; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initialView();
		// The task is built after the extras are read, since retryAction hands it those fields.
		getIntentInfo();
		initialSmartEZSetupTask();
	}
	
	public void getIntentInfo() {
		mPeer = getIntent().getParcelableExtra(PEER_TAG);
		if (DEBUG) {
			Log.d(TAG, "mPeer = " + mPeer);
		}
		
		mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
		if (DEBUG) {
			Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		}
		
		mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);
		if (DEBUG) {
			Log.d(TAG, "mLocalPassWord = ***");
		}
		
		mRemoteSSID = getIntent().getStringExtra(REMOTE_SSID_TAG);
		if (DEBUG) {
			Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		}
		
		mRemotePassWord = getIntent().getStringExtra(REMOTE_PASSWORD_TAG);		
		if (DEBUG) {
			Log.d(TAG, "mRemotePassWord = ***");
		}
		
		// A missing extra leaves the code at 0, which is then shown in the error title.
		mErrorCode = getIntent().getIntExtra(ERROR_CODE_TAG, 0);
		if (DEBUG) {
			Log.d(TAG, "mErrorCode = " + mErrorCode);
		}
	}
	
	private void initialSmartEZSetupTask() {		
		// Both listener paths hand their work to the UI thread with runOnUiThread before touching
		// views or starting activities.
		mSmartEZSetupTask = new SmartEZSetupTask(mContext, new SmartEZSetupTask.Listener() {
			
			@Override
			public void onTaskResult(final String peerId, final String peerAcc, final String peerPwd) {
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						smartEZSetupSuccessAction(peerId, peerAcc, peerPwd);
					}
				});				
			}
			
			@Override
			public void onTaskCancel(final int err) {
				Log.d(TAG, "error = " +err);
				// The new code is stored before resetView is posted, so the title shows the latest
				// error.
				mErrorCode = err;
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						resetView();
					}
				});
			}
		});
	}
	
	private void smartEZSetupSuccessAction(String peerId, String peerAcc, String peerPwd) {
		Log.d(TAG, "smartEZSetupSuccessAction()");
		// Forwards the original Wi-Fi details, the peer credentials from the task and the peer
		// that arrived here, so the done screen can update that stored peer.
		Intent intent = new Intent(mContext, SmartEZSetupDoneActivity.class);
		intent.putExtra(SmartEZSetupDoneActivity.LOCAL_SSID_TAG, mLocalSSID);
		Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		intent.putExtra(SmartEZSetupDoneActivity.LOCAL_PASSWORD_TAG, mLocalPassWord);
		Log.d(TAG, "mLocalPassWord = ***");
		intent.putExtra(SmartEZSetupDoneActivity.REMOTE_SSID_TAG, mRemoteSSID);
		Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		// The remote password is taken from mRemotePassWord, not from the title input. Input is
		// disabled on this screen, so the field does not hold the password.
		intent.putExtra(SmartEZSetupDoneActivity.REMOTE_PASSWORD_TAG, mRemotePassWord);
		Log.d(TAG, "mRemotePassword = ***");
		intent.putExtra(SmartEZSetupDoneActivity.PEER_ID_TAG, peerId);
		Log.d(TAG, "peerId = " + peerId);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_ACCOUNT_TAG, peerAcc);
		Log.d(TAG, "peerAcc = " + peerAcc);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_PASSWORD_TAG, peerPwd);
		Log.d(TAG, "peerPwd = ***");
		intent.putExtra(SmartEZSetupDoneActivity.PEER_TAG, (Parcelable) mPeer);
		SmartEZSetupDoneActivity.startActivity(mContext, true, intent);
		
		// This screen finishes right after starting the done screen.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		resetView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initialFragment() {
		mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {			
			@Override
			public void onClickShowPassword() {
				
			}			
		});
		mScanButtonFragment = ScanButtonFragment.newInstance(new ScanButtonFragment.Listener() {			
			
			@Override
			public void onClickScan() {
				// The scan button acts as Retry and the next button as Exit, matching the labels
				// set in resetView.
				retryAction();
			}
			
			@Override
			public void onCreateViewFinish() {
				
			}

			@Override
			public void onClickNext() {
				exitAction();
			}			
		});
	}
	
	public void initialView() {
		initialFragment();
		
		mTranscation = getSupportFragmentManager().beginTransaction();
		mTranscation.replace(R.id.empty_wifisetup_buttons, mScanButtonFragment);
		mTranscation.replace(R.id.empty_wifisetup_title, mTitleFragment).commit();
		
		// Both title bar buttons are disabled; the two fragment buttons carry Retry and Exit.
		enableTitleExitButton(false);
		enableTitleBackButton(false);
		
		Drawable image = getResources().getDrawable(R.drawable.ic_wifi_setup_fail_big);
		setCenterImage(image);
	}	
	
	public void resetView() {		
		mTitleFragment.enableContent(true);
		// Input stays off; the content line only shows text. Example: error code 7 appears as the
		// error title string followed by 7, in red.
		mTitleFragment.enableInput(false);
		mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_setup_error_tips));
		mTitleFragment.setContentText(getResources().getString(R.string.wifisetup_setup_error_title) + mErrorCode);
		mTitleFragment.setContentTextColor(R.color.red);
		mScanButtonFragment.setNextButtonText(getResources().getString(R.string.button_wifisetup_exit));
		mScanButtonFragment.setScanButtonText(getResources().getString(R.string.button_wifisetup_retry));
	}
	
	public void retryAction() {		
		// Reuses the details from the Intent and the current C2C registration UID; results come
		// back through the listener built in initialSmartEZSetupTask.
		mSmartEZSetupTask.start(mLocalSSID, mLocalPassWord, mRemoteSSID, mRemotePassWord,
				C2CProcess.getInstance().getRegisterUid());
	}
	
	public void exitAction() {
		finish();
	}
	
	@Override
	public void backAction() {
		// An empty remote password leads back to choosing the remote network; otherwise back goes
		// to the password step with the remote SSID already set. Neither path passes on the remote
		// password.
		if (mRemotePassWord.isEmpty()) {
			Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
			intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
			intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
			intent.putExtra(PEER_TAG, (Parcelable) mPeer);			
			SmartEZRemoteWiFiSelectActivity.startActivity(mContext, false, intent);
		} else {
			Intent intent = new Intent(mContext, SmartEZRemoteWiFiPwdSelectActivity.class);
			intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
			intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
			intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);	
			intent.putExtra(PEER_TAG, (Parcelable) mPeer);
			SmartEZRemoteWiFiPwdSelectActivity.startActivity(mContext, false, intent);
		}
		
		finish();
	}
	
	/**
	 * Start the another activity
	 * @param activity
	 * @param isSwipBackEnable : True - forward animation, false - inverse animation
	 * @param anotherActivity : the another activity
	 */
	public static void startActivity(Activity activity, boolean isSwipBackEnable,
			Intent anotherActivity) {
		anotherActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The flag only picks forward or reverse animation; both branches start the same Intent.
		if (isSwipBackEnable) {
			Application.startActivityWithAnime(activity, anotherActivity);
		} else {
			Application.startActivityWithInverseAnime(activity, anotherActivity);
		}
	}
}
