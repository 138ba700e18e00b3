/*
 * Lets the user enter or edit a camera's description, peer ID, account, password and SSID, then
 * requests push notifications for that peer before storing it. OK checks the fields and hands the
 * ID to the inner callback object. That object sends the request with a stored token or through
 * the C2C registration, depending on the notification type preference. The C2CProcess singleton
 * reports back through receiveProtocolMessage, which is registered in onCreate for message types
 * 29 and 30 and removed in onDestroy. Each path that closes the screen with a result calls
 * savePeerConfig first and returns the saved peer as the "peer" extra.
 */
package com.norvevia.jalacam.std;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.AppPreference;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CProcess;
import com.drabelix.easyicam.Constants;

public class PeerConfigActivity extends Activity {
       
	private final static String TAG = PeerConfigActivity.class.getSimpleName();
	private EditText mDescription;		// 相机别名
	private EditText mPeerId;			// P2P ID
	private EditText mAccount;			// 登录P2P账号
	private EditText mPassword;			// 登录P2P密码
	private EditText mPeerSsid;
	/**
	 * Null when adding a new camera; otherwise the peer passed in the "peer" extra, which
	 * savePeerConfig updates in place. After a first insert it holds a clone of the inserted peer,
	 * so a later save takes the update path.
	 */
	private Peer mPeer = null;
	//控制协议请求类
	private C2CProcess mC2CProcess;
	// 控制协议请求回调类
	private C2CNotification mC2CNotification = new C2CNotification();
	//协议请求回调处理
	private class C2CNotification implements C2CHandle.ProtocolMessageCallback {
		/**
		 * 远端相机peer ID
		 */
		private String mPeerId;
		/**
		 * Shown by set and dismissed on each path that ends the request: the error dialogs, the
		 * type 29 reply and the type 30 reply.
		 */
		private ProgressDialog mProgressDialog;
		/**
		 * Starts one notification request for peerId and keeps the ID for the Retry buttons, which
		 * call set again and so open a fresh progress dialog. Notification type 0 uses the token
		 * at the stored server-list index; any other type needs C2C registration to be done. When
		 * the request call returns 0 or more, set returns with the progress dialog still showing,
		 * and the outcome arrives in receiveProtocolMessage.
		 */
		public void set(String peerId) {
			mPeerId = peerId;
			// 正在执行对话框
			mProgressDialog = ProgressDialog.show(PeerConfigActivity.this, null, getString(R.string.SettingDot3));
			//使用GCM
			if(AppPreference.getNotificationType(PeerConfigActivity.this) == 0) {
				
				int index = AppPreference.readServerListIndex(PeerConfigActivity.this);
				String[] tokens = AppPreference.readGcmTokens(PeerConfigActivity.this);
				
				// With no token, no request is sent; the only button saves the peer and closes, so
				// the camera is kept without notifications.
				if(tokens == null || tokens.length == 0) {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					new AlertDialog.Builder(PeerConfigActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.Unfortunately)
					.setMessage(getString(R.string.Can_not_get_GCM_token))
					.setCancelable(false)
					.setPositiveButton(
						R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int which) {
								// savePeerConfig returns false only for a duplicate ID; the
								// activity then stays open so the user can change the ID.
								if(!savePeerConfig()) {
									return;
								}
								setResult(
									Activity.RESULT_OK,
									new Intent().putExtra(
										"peer",
										(Parcelable) mPeer));
								finish();
							}
						}).show();
					return;
				}
				
				String token = AppPreference.readGcmTokens(PeerConfigActivity.this)[index];
				// The same stored index also picks the regional server in savePeerConfig.
				int ret = mC2CProcess.setNotification(token, peerId, 4, getApplicationContext().getPackageName());
				Log.d(TAG, "GCM : setting notification token="+token+" peerId="+peerId);
				// A negative return means the request was not accepted; Retry resends it, and
				// Cancel still saves the peer and finishes with RESULT_OK.
				if(ret < 0) {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					new AlertDialog.Builder(PeerConfigActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.Unfortunately)
					.setMessage(getResources().getString(R.string.Set_notification_fail)+" ("+ret+")")
					.setCancelable(false)
					.setPositiveButton(
						R.string.Retry,
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int which) {
								set(mPeerId);
							}
						})
					.setNegativeButton(
						R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int which) {
								if(!savePeerConfig()) {
									return;
								}
								setResult(
									Activity.RESULT_OK,
									new Intent().putExtra(
										"peer",
										(Parcelable) mPeer));
								finish();
							}
						}).show();
					return;
				}
			}
			else {
				// Without completed registration there is no UID to register against, so this ends
				// like the missing-token case, with one button that saves and closes.
				if(mC2CProcess.isRegistrationDone()) {
					/**
					 * 设置将远端相机状态变化信息上报到所登录的正在监听模块
					 */
					int ret = mC2CProcess.setC2CNotification(mC2CProcess.getRegisterUid(), peerId, 4, getApplicationContext().getPackageName());
					Log.d(TAG, "IPNS : setting notification peerId="+peerId);
					// A negative return is handled as in the token path: Retry resends, and Cancel
					// saves and finishes.
					if(ret < 0) {
						if(mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						new AlertDialog.Builder(PeerConfigActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.Unfortunately)
							.setMessage(getResources().getString(R.string.Set_notification_fail)+" ("+ret+")")
							.setCancelable(false)
							.setPositiveButton(
								R.string.Retry,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										set(mPeerId);
									}
								})
							.setNegativeButton(
								R.string.Cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if(!savePeerConfig()) {
											return;
										}
										setResult(
											Activity.RESULT_OK,
											new Intent().putExtra(
												"peer",
												(Parcelable) mPeer));
										finish();
									}
								}).show();
						return;
					}
				}
				else {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					new AlertDialog.Builder(PeerConfigActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.Unfortunately)
					.setMessage(getString(R.string.Can_not_set_notification))
					.setCancelable(false)
					.setPositiveButton(
						R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int which) {
								if(!savePeerConfig()) {
									return;
								}
								setResult(
									Activity.RESULT_OK,
									new Intent().putExtra(
										"peer",
										(Parcelable) mPeer));
								finish();
							}
						}).show();
					return;
				}
			}
		}

		/**
		 * Called by C2CProcess for the types registered in onCreate. Type 29 saves the peer and
		 * finishes with it; type 30 turns the error code into a message and offers Retry or
		 * Cancel. Always returns null.
		 */
		@Override
		public Object receiveProtocolMessage(int packet, int type, int error, Bundle data) {
			if(29 == type) {
				Log.d(TAG, "setting notification ok ("+String.valueOf(mPeer)+")");
				boolean saved = savePeerConfig();
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// On a duplicate ID the reply is dropped and the screen stays open for editing.
				if(!saved) {
					return null;
				}
				setResult(Activity.RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
				finish();
			}
			else if(30 == type) {
				String msg;
				// Only codes 5, 9, 30, 31 and 1 get their own text. For code 1, the Bundle's
				// "error" int is appended when present; for example, error 1 with data error 7
				// gives "Error occur (1, 7)".
				if(5 == error) {
					msg = "Server no response ("+error+")";
				}
				else if(9 == error) {
					msg = "Remote unreached ("+error+")";
				}
				else if(30 == error) {
					msg = "No resource ("+error+")";
				}
				else if (31 == error) {
					msg = "Server fail ("+error+")";
				}
				else if (1 == error) {
					if(data.containsKey("error")) {
						msg = "Error occur ("+error+", "+data.getInt("error")+")";
					}
					else {
						msg = "Error occur ("+error+")";
					}
				}
				else {
					msg = "Set notification fail ("+error+")";
				}
				// Copied to a final local so the anonymous Runnable can capture it; the dialog is
				// then built through runOnUiThread.
				final String msgText = msg;
				runOnUiThread(new Runnable() {
					public void run() {
						if(mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						new AlertDialog.Builder(PeerConfigActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.Unfortunately)
						.setMessage(msgText)
						.setCancelable(false)
						.setPositiveButton(
							R.string.Retry,
							new DialogInterface.OnClickListener() {
								public void onClick(
									DialogInterface dialog,
									int which) {
									set(mPeerId);
								}
							})
							.setNegativeButton(
								R.string.Cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface dialog,
										int which) {
										if(!savePeerConfig()) {
											return;
										}
										setResult(
											Activity.RESULT_OK,
											new Intent().putExtra(
												"peer",
												(Parcelable) mPeer));
										finish();
									}
								}).show();
					}
				});
			}
			return null;
		}
	}
	
	/**
	 * Back and Cancel both close without setting a result and play the left-move transition after
	 * finish.
	 */
	public void onButtonClickByBack(View v) {
		Log.d(TAG, "pressed 'Back' button");
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	public void onButtonClickByCancel(View v) {
		Log.d(TAG, "pressed 'Cancel' button");
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	/**
	 * Fields are checked in order and only the first empty one is reported; the SSID is not
	 * required. When all four are filled nothing is saved here, and the peer is stored only when
	 * the notification flow ends.
	 */
	public void onButtonClickByOK(View v) {
		Log.d(TAG, "pressed 'OK' button");
		String description = mDescription.getText().toString();
		String peerId = mPeerId.getText().toString();
		String account = mAccount.getText().toString();
		String password = mPassword.getText().toString();
		String alert = null;
		if(description.isEmpty()) {
			alert = getString(R.string.sentence_description_empty);
		}
		else if(peerId.isEmpty()) {
			alert = getString(R.string.sentence_peer_id_empty);
		}
		else if(account.isEmpty()) {
			alert = getString(R.string.sentence_account_empty);
		}
		else if(password.isEmpty()) {
			alert = getString(R.string.sentence_password_empty);
		}
		else {
			mC2CNotification.set(peerId);
			return;
		}
		Toast.makeText(this, alert, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds a Peer from the fields and inserts it, or updates the peer being edited. If another
	 * peer already has the same ID, it only shows a toast, leaves mPeer unchanged and returns
	 * false, so the screen stays open for another ID.
	 */
	private boolean savePeerConfig() {
		Peer peer;
		String description = mDescription.getText().toString();
		String peerId = mPeerId.getText().toString();
		String account = mAccount.getText().toString();
		String password = mPassword.getText().toString();
		String TargetSsid =  mPeerSsid.getText().toString();
		// 这些版本的Peer ID 带区域服务器
	     if(Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.icareviewer") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.spheraduo") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.luvionconnect") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.carecamera") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.ucarebaby") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.mininanny") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.alectobabycam20")){
	        // For these builds the stored ID carries "@" plus a regional server name. An index
	        // past the end of the array is reset to 0 and saved; for example, index 3 with a
	        // two-entry list becomes 0, so ID "X1" becomes "X1@" followed by entry 0.
	        int mindex = AppPreference.readServerListIndex(PeerConfigActivity.this);
			String Regionalserver[] = getResources().getStringArray(R.array.RegServerList);
			if (mindex > Regionalserver.length-1) {
				mindex = 0;
				AppPreference.saveServerListIndex(PeerConfigActivity.this, mindex);
			}
			String RegionalServer = Regionalserver[mindex];
			String PID = peerId +"@"+ RegionalServer;
			peer = new Peer(PID, account, password, description,TargetSsid);
			
		}
		else{
		 peer = new Peer(peerId, account, password, description,TargetSsid);
		}
		//否則不能取代，否則會有2个Peer ID 相同的Peer
		if((mPeer == null && PeerManager.getInstance(this).contain(peer)) ||
			(mPeer != null && PeerManager.getInstance(this).contain(peer, mPeer))) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(PeerConfigActivity.this, R.string.sentence_peer_id_existed, Toast.LENGTH_SHORT).show();	
				}
				
			});
			return false;
		}
		if(mPeer == null) {
			PeerManager.getInstance(this).insert(peer);
			// Keeps a clone of the inserted peer so that a second save takes the update branch
			// instead of inserting again.
			mPeer = peer.clone();
		}
		else {
			// This update uses the same peer ID as the duplicate check, including any regional
			// suffix.
			mPeer.setDescription(description).setPeerId(peer.getPeerId()).setAccount(account).setPassword(password).setTargetSsid(TargetSsid);
			PeerManager.getInstance(this).update(mPeer);
		}
		return true;
	}
	
    /**
     * Prefills defaults for a new camera (with two stored peers the description is "Camera 3"),
     * then overwrites the fields from the "peer" extra when editing. It registers mC2CNotification
     * for message types 29 and 30; a failed registration is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        mDescription = (EditText)findViewById(R.id.config_description);
        mPeerId = (EditText)findViewById(R.id.config_peer_id);
        mAccount = (EditText)findViewById(R.id.config_account);
        mPassword = (EditText)findViewById(R.id.config_passwrod);
        mPeerSsid = (EditText)findViewById(R.id.config_peer_ssid);
        mDescription.setText("Camera " + String.valueOf(PeerManager.getInstance(this).getPeerCount() + 1));
        mAccount.setText(getString(R.string.app_peer_def_acc));
        mPassword.setText(getString(R.string.app_peer_def_pwd));
        mPeer = getIntent().getParcelableExtra("peer");
        if(mPeer != null) {
            mDescription.setText(mPeer.getDescription());
            // 这些版本只显示"@"前的Peer ID
	    	if(Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") ||
					Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.luvionconnect") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.carecamera") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.ucarebaby") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.mininanny") ||
					Constants.getSoftwareVersion(PeerConfigActivity.this).equals("com.drabelix.alectobabycam20")){
	            // Shows only the part before "@", the reverse of the suffix added in
	            // savePeerConfig, so saving again does not append a second suffix.
	            String[] StrArray = mPeer.getPeerId().split("@");
	            String PID = StrArray[0];
	            mPeerId.setText(PID);
	    	}
	        else
	        mPeerId.setText(mPeer.getPeerId());
            mAccount.setText(mPeer.getAccount());
            mPassword.setText(mPeer.getPassword());
            mPeerSsid.setText(mPeer.getTargetSsid());
          
        }
         //取得控制协议請求实例
        mC2CProcess = C2CProcess.getInstance();
        //注册控制协议请求回调
        if(!mC2CProcess.addProtocolMessageCallback(mC2CNotification, new int[]{29, 30})) {
        	Log.e(TAG, "add C2C protocol command callback fail");
        }
    }
    
    /**
     * Removes the callback before dropping the references, so C2CProcess stops calling into this
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        mC2CProcess.removeProtocolMessageCallback(mC2CNotification);
        mC2CNotification = null;
        mC2CProcess = null;
    }
    
}
