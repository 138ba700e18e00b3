/*
 * Final setup step: stores the configured camera as a peer, lets the user name it, and turns on
 * notifications for it. onCreate builds or refreshes the Peer from the intent extras, saves it
 * through PeerManager, and launches NotificationSetupTask. The task waits in the background for
 * C2C registration, sends a notification request, and then blocks until a protocol callback
 * reports the outcome or 30 seconds pass. onPostExecute maps the result either to an error dialog
 * with a retry or to RESULT_OK. Leaving the screen writes the edited name back into the stored
 * peer.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.norvevia.jalacam.std.Application;

public class SmartEZSetupDoneActivity extends Activity {

	private static final String TAG = "SmartEZSetupDoneActivity";

	private EditText mPeerNameInput;
	private Peer mPeer;
	private PeerManager mPeerManager;

	public void onFinishButtonClick(View v) {

		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Finish and back both save the name in the input as the peer description before closing.
		String desc = mPeerNameInput.getText().toString();
		Log.e(TAG, "desc = " + desc);
		mPeer.setDescription(desc);
		if (mPeerManager == null) {
			mPeerManager = PeerManager.getInstance(this);
		}
		if (!mPeerManager.update(mPeer)) {
			Log.e(TAG, "update peer fail");
		}
		this.finish();

		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		String peerId = intent.getStringExtra("peer.id");
		String account = intent.getStringExtra("peer.acc");
		String password = intent.getStringExtra("peer.pwd");
		// The default name is the part of the peer id before the first '@'; for example
		// "cam01@host" gives "cam01". peerId must not be null.
		String peerName = peerId.split("@")[0];
		String ssid = intent.getStringExtra("peer.ssid");

		mPeer = intent.getParcelableExtra("peer");

		this.setContentView(R.layout.smart_ez_wifi_setup_done);

		mPeerNameInput = (EditText) findViewById(R.id.smart_ez_wifi_setup_done_input_name);
		mPeerNameInput.setText(peerName);
		// Selecting the whole default name lets typing replace it directly.
		mPeerNameInput.setSelection(0, mPeerNameInput.getText().length());

        mPeerManager = PeerManager.getInstance(this);
		// Without a peer extra a new Peer is built; otherwise the existing one is deleted from
		// storage and given the new id, credentials, name and SSID so it can be inserted again.
		if (mPeer == null) {
            mPeer = new Peer(peerId, account, password, peerName, ssid);
        } else {
            mPeerManager.delete(mPeer);
            mPeer.setPeerId(peerId);
            mPeer.setAccount(account);
            mPeer.setPassword(password);
            mPeer.setDescription(peerName);
            mPeer.setTargetSsid(ssid);
        }

        // When storage already holds a matching peer, the stored instance with the same peer id
        // replaces mPeer, so later updates act on that object.
        if (mPeerManager.contain(mPeer)) {
            for (Peer tempPeer : mPeerManager.getPeers()) {
                if (tempPeer.getPeerId().equals(peerId)) {
                    mPeer = tempPeer;
                    break;
                }
            }
        }

		// Inserts only when no matching peer is stored.
		if (!mPeerManager.contain(mPeer) && !mPeerManager.insert(mPeer)) {
			Log.e(TAG, "insert peer fail");
		}
		
		new NotificationSetupTask(peerId).execute();

	}

	private Context getContext() {
		return this;
	}

	/**
	 * One attempt at enabling notifications for mPeerId; a retry creates a new task because an
	 * AsyncTask can execute only once.
	 */
	private class NotificationSetupTask extends AsyncTask<Void, Void, Integer> implements C2CHandle.ProtocolMessageCallback {

		private C2CProcess mC2CProcess;
		private boolean mRegistrationDone;
		private ProgressDialog mProgressDialog;
		private String mPeerId;
		/**
		 * Stays Integer.MIN_VALUE until command 29 or 30 arrives, so a wait that times out reports
		 * MIN_VALUE.
		 */
		private int mResult = Integer.MIN_VALUE;

		public NotificationSetupTask(String peerId) {
			mPeerId = peerId;
		}

		@Override
		public Object receiveProtocolMessage(int protocol, int cmd, int cmdSeq, Bundle data) {
			if (3 == cmd) {
				mRegistrationDone = true;
			} else if (29 == cmd) {
				mResult = 0;
                synchronized (this) {
                    Application.setNotificationPeerId(getContext(), mPeerId, true);
                    this.notifyAll();
                }
			} else if (30 == cmd) {
				mResult = cmdSeq;
                synchronized (this) {
                    this.notifyAll();
                } 
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.SettingDot3));
			mC2CProcess = C2CProcess.getInstance();
			// Registered before the background work so no reply to the request is missed;
			// onPostExecute removes it.
			if (!mC2CProcess.addProtocolMessageCallback(this, new int[] {3, 29, 30})) {
				Log.e(TAG, "add C2C protocol command callback fail");
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Polls once a second; retry is checked from 0 and breaks once it exceeds 30, so about
			// 32 failed checks end the wait.
			int retry = 0;
			while (((!mRegistrationDone))) {
				try {
					Thread.sleep(1000);
					if (mC2CProcess.isRegistrationDone()) {
						mRegistrationDone = true;
					} else if (retry++ > 30) {
						break;
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "wait registration state interrupt!");
					break;
				}
			}

			if (mRegistrationDone) {
				// Notification type 0 uses the token stored at the server list index; any other
				// type uses the registered uid.
				boolean GCM_SETTING = AppPreference.getNotificationType(getContext()) == 0;
				int ret;
				if (GCM_SETTING) {
					int serverListIdx = AppPreference.readServerListIndex(getContext());
					String[] GCM = AppPreference.readGcmTokens(getContext());
					if (GCM == null || GCM.length == 0) {
						// A missing token list returns MIN_VALUE, which onPostExecute shows as the
						// token error for type 0.
						return Integer.MIN_VALUE;
					}
					String gcmToken = AppPreference.readGcmTokens(getContext())[serverListIdx];
					ret = mC2CProcess.setNotification(gcmToken, mPeerId, 4, getApplicationContext().getPackageName());
					Log.d(TAG, "GCM : setting notification token=" + gcmToken + " peerId=" + mPeerId);
				} else {
					ret = mC2CProcess.setC2CNotification(mC2CProcess.getRegisterUid(), mPeerId, 4, getApplicationContext().getPackageName());
					Log.d(TAG, "setting notification, " + mPeerId + " (" + ret + ")");
				}
				// A negative request result is returned as is; otherwise the thread waits up to 30
				// seconds for command 29 or 30 to set mResult and notify.
				if (ret < 0) {
					return ret;
				} else {
                    synchronized (this) {
                        try {
                            this.wait(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return mResult;
                    }
				}
			}
			// null means registration never completed.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			mC2CProcess.removeProtocolMessageCallback(this);
			mC2CProcess = null;
			// null means no registration; MIN_VALUE means a missing token or a timed-out wait;
			// other negatives are request errors; positives are codes from command 30; zero means
			// success and sets RESULT_OK with the peer.
			if (result == null) {
				Toast.makeText(getContext(), "no register, notification not setting", Toast.LENGTH_SHORT).show();
			} else {
				if (result < 0) {
					if (result == Integer.MIN_VALUE) {
						if (AppPreference.getNotificationType(getContext()) == 0) {
							showFailDialog(getString(R.string.Can_not_get_GCM_token));
						} else {
							showFailDialog(getString(R.string.Can_not_set_notification));
						}
					} else {
						showFailDialog(getString(R.string.Set_notification_fail) + " (" + result + ")");
					}
				} else if (result > 0) {
					String msg = null;
					if (5 == result) {
						msg = "Server no response (" + result + ")";
					} else if (9 == result) {
						msg = "Remote unreached (" + result + ")";
					} else if (30 == result) {
						msg = "No resource (" + result + ")";
					} else if (31 == result) {
						msg = "Server fail (" + result + ")";
					} else if (1 == result) {
						msg = "Error occur (" + result + ")";
					} else {
						msg = "Set notification fail (" + result + ")";
					}
					showFailDialog(msg);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
				}
			}
		}

		/**
		 * Retry starts a fresh task for the peer's stored id; Cancel only closes the dialog.
		 */
		private void showFailDialog(String message) {
			new AlertDialog.Builder(getContext())
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setTitle(R.string.Unfortunately)
			        .setMessage(message)
			        .setCancelable(false)
			        .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
                            new NotificationSetupTask(mPeer.getPeerId()).execute();
				        }
			        })
			        .setNegativeButton(R.string.Cancel, null)
			        .show();
		}
	}
}
