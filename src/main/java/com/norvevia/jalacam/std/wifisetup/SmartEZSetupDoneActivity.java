/*
 * Shows the last step of camera Wi-Fi setup. It reads the network and peer details from the
 * launching Intent, stores or refreshes the matching Peer in PeerManager, and lets the user type a
 * name that becomes the peer's description. Meanwhile an inner AsyncTask waits for C2C
 * registration, asks for push notifications for the peer over GCM or C2C, and blocks on a monitor
 * until a protocol callback reports the outcome. Success returns the peer as the activity result
 * with RESULT_OK, and failure shows a dialog whose Retry starts a fresh task. Next and back save
 * the typed name into the peer before finishing.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.AppPreference;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.std.Application;

public class SmartEZSetupDoneActivity extends SmartEZSetupBaseActivity {
	
	/**
	 * Intent extra keys; SmartEZSetupErrorActivity uses these same constants to fill the Intent
	 * that opens this screen.
	 */
	public static final String LOCAL_SSID_TAG = "local_ssid";
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";
	public static final String REMOTE_SSID_TAG = "remote_ssid";
	public static final String REMOTE_PASSWORD_TAG = "remote_pwd";
	public static final String PEER_ID_TAG = "peer_id";
	public static final String PEER_ACCOUNT_TAG = "peer_account";
	public static final String PEER_PASSWORD_TAG = "peer_pwd";
	public static final String PEER_TAG = "peer";
	
	/**
	 * Name shown in the input box; seeded from the part of the peer ID before '@' and then
	 * replaced on every edit of the input.
	 */
	private String mName = "";
	private String mPeerAccount = "";
	private String mPeerPassword = "";
	/**
	 * Peer being configured; after checkAndSetPeer it is the instance found in PeerManager when
	 * one with the same ID is stored there.
	 */
	private Peer mPeer;
	private PeerManager mPeerManager;
	
	public SingleButtonFragment mSingleButtonFragment;
	public TitleFragment mTitleFragment;
	public FragmentTransaction mTranscation;	
	
	public String mPeerID = "";
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";
	public String mRemotePassWord = "";
	
	private static final String TAG = SmartEZSetupDoneActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// initialView runs first so the fragments exist when onStart calls resetView;
		// getIntentInfo must come before the task because the task takes mPeerID when it is
		// constructed.
		initialView();
		getIntentInfo();
		new NotificationSetupTask(mPeerID).execute();
	}
	
	public void getIntentInfo() {
		mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
		mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);
		mRemoteSSID = getIntent().getStringExtra(REMOTE_SSID_TAG);
		mRemotePassWord = getIntent().getStringExtra(REMOTE_PASSWORD_TAG);				
		mPeerID = getIntent().getStringExtra(PEER_ID_TAG);
		// Example: a peer ID of "abc@xyz" gives the name "abc"; an ID without '@' keeps mName as
		// the empty string.
		if (mPeerID != null && !mPeerID.isEmpty() && mPeerID.contains("@")) {
			mName = mPeerID.substring(0, mPeerID.indexOf("@"));
		}
		mPeerAccount = getIntent().getStringExtra(PEER_ACCOUNT_TAG);
		mPeerPassword = getIntent().getStringExtra(PEER_PASSWORD_TAG);
		mPeer = getIntent().getParcelableExtra(PEER_TAG);
		
		checkAndSetPeer(mPeerID, mPeerAccount, mPeerPassword, mName, mRemoteSSID);
	}
	
	private void checkAndSetPeer(String peerId, String peerAcc, String peerPwd, String desc, String ssid) {
		Log.d(TAG, "peerSsid = " + ssid);
		Log.d(TAG, "peerId = " + peerId);
		
		// check peer exist or not
		mPeerManager = PeerManager.getInstance(this);		
		// With no peer passed in, a new one is built from the extras; otherwise the old entry is
		// deleted from the store before the same object is rewritten in place with the new values.
		if (mPeer == null) {
			mPeer = new Peer(peerId, peerAcc, peerPwd, desc, ssid);
		} else {
			mPeerManager.delete(mPeer);
			mPeer.setPeerId(peerId);
			mPeer.setAccount(peerAcc);
			mPeer.setPassword(peerPwd);
			mPeer.setDescription(desc);
			mPeer.setTargetSsid(ssid);
		}
		
		// When the store reports the peer as present, mPeer is swapped for the stored instance
		// with the same ID, so updatePeer later acts on that instance.
		if (mPeerManager.contain(mPeer)) {
			for (Peer peer : mPeerManager.getPeers()) {
				if (peer.getPeerId().equals(peerId)) {
					mPeer = peer;
					break;
				}
			}			
		}
		
		// Insert only when the store still lacks the peer; a failed insert is logged and the
		// screen carries on.
		if (!mPeerManager.contain(mPeer)) {
			if (!mPeerManager.insert(mPeer)) {
				Log.e(TAG, "insert peer fail");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so the texts and input are refreshed each time the activity becomes
		// visible.
		resetView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initialFragment() {
		// Password reveal is turned off in resetView, so this listener does nothing.
		mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {			
			@Override
			public void onClickShowPassword() {
				
			}			
		});
		mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {
			
			@Override
			public void onClickContinueOrNext() {
				continueOrNextAction();
			}			
		});
	}
	
	public void initialView() {
		initialFragment();
		
		mTranscation = getSupportFragmentManager().beginTransaction();
		mTranscation.replace(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
		mTranscation.replace(R.id.empty_wifisetup_title, mTitleFragment).commit();
		
		// The exit button closes the screen without calling updatePeer, so a typed name is not
		// saved on that path.
		mExitBt.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		enableTitleBackButton(false);
		
		Drawable image = getResources().getDrawable(R.drawable.ic_wifi_setup_done_big);
		setCenterImage(image);
	}	
	
	public void resetView() {		
		mTitleFragment.enableContent(true);
		mTitleFragment.enableInput(true);
		mTitleFragment.getInput().setInputType(160);
		mTitleFragment.enableShowPasswordView(false);
		mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_setup_success_tips));
		mTitleFragment.setContentText(getResources().getString(R.string.wifisetup_setup_success_input_title));
		mSingleButtonFragment.setSingleButtonText(getResources().getString(R.string.button_wifisetup_next));
		
		// Each edit copies the text into mName and then enables Next only for a non-empty name.
		mTitleFragment.getInput().addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mName = s.toString();
				checkNameLength();
			}
		});
		mTitleFragment.setInputText(mName, true);	
	}
	
	/**
	 * Next and back both save the current input as the peer description before closing.
	 */
	public void continueOrNextAction() {
		updatePeer();
		finish();
	}
	
	@Override
	public void backAction() {
		updatePeer();
		finish();
	}
	
	private void updatePeer() {
		// The description is read from the input field itself, so it is whatever the field holds
		// at the moment of leaving.
		String desc = mTitleFragment.getInputText();
		Log.e(TAG, "desc = " + desc);
		mPeer.setDescription(desc);
		// Recreates the manager reference if it is missing; checkAndSetPeer normally sets it
		// during onCreate.
		if (mPeerManager == null) {
			mPeerManager = PeerManager.getInstance(this);
		}
		
		if (!mPeerManager.update(mPeer)) {
			Log.e(TAG, "update peer fail");
		}
	}
	
	public void checkNameLength() {
		// Example: input "a" enables the button; clearing the input disables it again.
		if (mName.length() > 0) {
			mSingleButtonFragment.enableSingleButton(true);
		} else {
			mSingleButtonFragment.enableSingleButton(false);
		}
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
		
		// The flag only picks the animation direction; both branches start the same Intent.
		if (isSwipBackEnable) {
			Application.startActivityWithAnime(activity, anotherActivity);
		} else {
			Application.startActivityWithInverseAnime(activity, anotherActivity);
		}
	}
	
	//--------------------------------------------------------------------------
	// Inner class
	private class NotificationSetupTask extends AsyncTask<Void, Void, Integer> 
								                    implements C2CHandle.ProtocolMessageCallback {
									                

		private ProgressDialog mProgressDialog;
		/**
		 * Integer.MIN_VALUE means no answer yet; only the success or failure callback overwrites
		 * it.
		 */
		private int            mResult = Integer.MIN_VALUE;
		private C2CProcess     mC2CProcess;
		private String         mPeerId;
		/**
		 * Set either by the registration callback or by polling C2CProcess in doInBackground.
		 */
		private boolean        mRegistrationDone;
		
		public NotificationSetupTask(String peerId) {
			mPeerId = peerId;
		}
		
		/**
		 * Retry starts a new task for the same peer ID; Cancel only closes the dialog.
		 */
		private void showFailDialog(String message) {
			new AlertDialog.Builder(mContext)
		               .setIcon(android.R.drawable.ic_dialog_alert)
		               .setTitle(R.string.Unfortunately)
		               .setMessage(message)
		               .setCancelable(false)
		               .setPositiveButton( R.string.Retry, new DialogInterface.OnClickListener()
		               {
		                   public void onClick(DialogInterface dialog, int which) {
		                	   new NotificationSetupTask(mPeer.getPeerId()).execute();
		                   }
		               }
		               )
		               .setNegativeButton(R.string.Cancel, null)
		               .show();		
		}
		
		/**
		 * Called for the three commands registered in onPreExecute; the success and failure
		 * branches store the result and wake the thread blocked in doInBackground, under the
		 * task's own monitor.
		 */
		@Override
	    public Object receiveProtocolMessage( int protocol, 
                int command, int result, Bundle b ) 
		{
			// registration done
			if(3 == command)
			{								
				mRegistrationDone = true;
			}
			// notification set
		    else if ( 29 == command )
			{
				mResult = 0;				
				Log.d(TAG,  "setting notification ok (" + mPeerId + ")" );
				synchronized ( NotificationSetupTask.this ) 
				{
					// Records the peer as having notifications enabled before waking the waiting
					// thread.
					Application.setNotificationPeerId(mContext, mPeerId, true);
					NotificationSetupTask.this.notifyAll();
				}
			}
			// notification failed
		    else if ( 30 == command )
		    {
		    	// The failure result is passed on unchanged; onPostExecute maps the positive codes
		    	// to messages.
		    	mResult = result;
				synchronized ( NotificationSetupTask.this ) 
				{
					NotificationSetupTask.this.notifyAll();			
				}
		    }
			return null;
		}
		
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show( mContext, null, getString( R.string.SettingDot3 ));						

			mC2CProcess = C2CProcess.getInstance();
			// A failed registration is only logged; the task still runs, and with no callbacks it
			// ends through polling or the 30-second timeout.
			if (!mC2CProcess.addProtocolMessageCallback( this, 
					             new int[] {3, 29, 30})) {
				Log.e( TAG, "add C2C protocol command callback fail" );
			}
		}
		
		
		@Override
		protected Integer doInBackground(Void... params) {
			// block call
			int i = 0;			
			// Polls once a second; the counter is checked after each sleep, so the loop gives up
			// after 32 sleeps, about 32 seconds, if registration never completes. An interrupt
			// also ends the wait.
			while(!mRegistrationDone)
			{
				try {
					Thread.sleep( 1000 );
				} catch (InterruptedException e) {
					Log.e( TAG, "wait registration state interrupt!" );
					break;
				}
				if ( mC2CProcess.isRegistrationDone()) {
					mRegistrationDone = true;
					break;
				}
				if ( i++ > 30 ) break;
			}
			if(mRegistrationDone)
			{				
				int ret;
				// Type 0 sends the GCM token picked by the saved server index; any other type uses
				// the C2C registration UID.
				if(AppPreference.getNotificationType(mContext)==0){//google cloud messaging
						int serverIdx = AppPreference.readServerListIndex(mContext);
						String tokens[] = AppPreference.readGcmTokens(mContext);
						// No stored tokens returns Integer.MIN_VALUE, which onPostExecute reports
						// as a missing GCM token.
						if(tokens==null || tokens.length==0)
						{
							return Integer.MIN_VALUE;
						}
						String token=AppPreference.readGcmTokens(mContext)[serverIdx];												
					    ret = mC2CProcess.setNotification(token, mPeerId , 
					             4, 
					             getApplicationContext().getPackageName());
					    Log.d( TAG,  "GCM : setting notification token=" + token 
					    		     + " peerId=" + mPeerId );				
				}
				else{
					ret = mC2CProcess.setC2CNotification( mC2CProcess.getRegisterUid(), 
							 mPeerId, 4,
			                 getApplicationContext().getPackageName());
					Log.d( TAG,  "IPNS : setting notification, " + mPeerId + " (" + ret + ")" );
				}	
				// A negative return ends the task at once without waiting for a callback.
				if(ret<0) 
				{
					return ret;
				}
				// Waits up to 30 seconds for receiveProtocolMessage to notify. With no reply
				// mResult is still Integer.MIN_VALUE; if the reply came before the wait began, the
				// full timeout passes and the stored result is returned.
				synchronized (NotificationSetupTask.this) {				
					try {
						NotificationSetupTask.this.wait( 30000 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					return mResult;
				}
			}
			// Reached only when registration never completed; null makes onPostExecute show the
			// "no register" toast.
			return null;
		}
		
		@Override
	    protected void onPostExecute( Integer ret ) 
		{						
			if ( mProgressDialog.isShowing()) 
			{				
				mProgressDialog.dismiss();
			}							
			// release C2C Process and remove all callback
			mC2CProcess.removeProtocolMessageCallback( this ) ;    		
			mC2CProcess = null;
			if(ret!=null)
			{
				if (ret.intValue() < 0) {
					// Integer.MIN_VALUE covers both a missing token and a timeout without a reply;
					// the message depends only on the notification type.
					if(ret.intValue() == Integer.MIN_VALUE)
					{
						if(AppPreference.getNotificationType(mContext)==0)
						{
						    showFailDialog(getString( R.string.Can_not_get_GCM_token )); //no GCM token								
						}
						else
						{
							showFailDialog(getString( R.string.Can_not_set_notification )); //no IPNS register 							
						}
					}
					else
					{	
						String msg = getString( R.string.Set_notification_fail ) + " (" + ret + ")";					    
					    showFailDialog(msg);						
					}
				} else if (ret.intValue() > 0) {	
					String msg = null;
					if( 5 == ret.intValue())
						msg = "Server no response (" + ret + ")";
					else if( 9 == ret.intValue()) 
						msg = "Remote unreached (" + ret + ")";
					else if( 30 == ret.intValue()) 
						msg = "No resource (" + ret + ")";
					else if( 31 == ret.intValue()) 
						msg = "Server fail (" + ret + ")";
					else if( 1 == ret.intValue())
						msg = "Error occur (" + ret + ")";
					else
						msg = "Set notification fail (" + ret + ")";
					
				 	showFailDialog(msg);						
				} else {
					// Result 0 is the only success: the peer goes back to the caller as the
					// activity result.
					SmartEZSetupDoneActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra(PEER_TAG, (Parcelable) mPeer));
				}
			}
			else
			{
				// no C2C register
				Toast.makeText(mContext, "no register, notification not setting", Toast.LENGTH_SHORT).show();			    
			}
		}
	}
}
