/*
 * Collects the password for the remote SSID and starts SmartEZSetupTask with the local SSID and
 * password, the remote SSID, that password and the C2CProcess register uid. On a task result it
 * moves to SmartEZSetupDoneActivity with the returned peer id, account and password. On a task
 * cancel or a back press it returns to SmartEZRemoteWiFiSelectActivity with the local credentials
 * and Peer. The extras read in onCreate are the only state carried forward.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.utils.SmartEZSetupTask;

public class SmartEZRemoteWiFiPwdActivity extends Activity {

	private static final String TAG = SmartEZRemoteWiFiPwdActivity.class.getSimpleName();

	/**
	 * Kept so the anonymous task listener can build intents with this activity as context.
	 */
	private Activity mActivity;
	private String mLocalSsid;
	private String mLocalPwd;
	private String mRemoteSsid;
	private Peer mPeer;

	private EditText mRemotePwdInput;
	private SmartEZSetupTask mSmartEZSetupTask;

	/**
	 * The view's selected flag records whether the password is currently visible. Moving the
	 * selection to the text length keeps the cursor at the end after the input type changes.
	 */
	public void onEyeButtonClick(View v) {
		if (!v.isSelected()) {
			mRemotePwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			mRemotePwdInput.setSelection(mRemotePwdInput.getText().length());
			v.setSelected(true);
		} else {
			mRemotePwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mRemotePwdInput.setSelection(mRemotePwdInput.getText().length());
			v.setSelected(false);
		}
	}

	public void onNextButtonClick(View v) {
		String pwd = mRemotePwdInput.getText().toString();
		// An empty password shows a toast and does not start the setup task.
		if (pwd.isEmpty()) {
			Toast.makeText(this, R.string.sentence_password_empty, Toast.LENGTH_SHORT).show();
			return;
		}

		mSmartEZSetupTask.start(mLocalSsid, mLocalPwd, mRemoteSsid, pwd, C2CProcess.getInstance().getRegisterUid());
	}

	public void onExitButtonClick(View v) {
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	public void onBackButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		// This path adds auth.need set to true; the task-cancel path below sends the same extras
		// without it.
		startActivity(new Intent(this, SmartEZRemoteWiFiSelectActivity.class).putExtra("local.ssid", mLocalSsid).putExtra("local.pwd", mLocalPwd).putExtra("auth.need",true).putExtra("peer", (Parcelable) mPeer));
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		// get the intent extras
		Intent intent = getIntent();
		mLocalSsid = intent.getStringExtra("local.ssid");
		mLocalPwd = intent.getStringExtra("local.pwd");
		mRemoteSsid = intent.getStringExtra("remote.ssid");
		mPeer = (Peer) intent.getParcelableExtra("peer");

		Log.v(TAG, "get extras, local.ssid(" + mLocalSsid + "), remote.ssid(" + mRemoteSsid + ")");

		setContentView(R.layout.smart_ez_remote_wifi_password);

		mRemotePwdInput = (EditText)this.findViewById(R.id.smart_ez_local_wifi_password_input);
		
		
		mSmartEZSetupTask = new SmartEZSetupTask(mActivity, new SmartEZSetupTask.Listener() {
		
			@Override
			public void onTaskResult(String peer_id, String peer_acc, String peer_pwd) {
				// Forwards the credentials returned by the task, with the remote SSID as
				// peer.ssid.
				finish();
				startActivity(new Intent(mActivity, SmartEZSetupDoneActivity.class).putExtra("peer.id", peer_id).putExtra("peer.acc", peer_acc).putExtra("peer.pwd", peer_pwd).putExtra("peer.ssid", mRemoteSsid).putExtra("peer", (Parcelable) mPeer));
				overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
			}
	
			@Override
			public void onTaskCancel(int errorCode) {
				// Returns to network selection with the local credentials and Peer; the error code
				// is not forwarded.
				finish();
				startActivity(new Intent(mActivity, SmartEZRemoteWiFiSelectActivity.class).putExtra("local.ssid", mLocalSsid).putExtra("local.pwd", mLocalPwd).putExtra("peer", (Parcelable) mPeer));
				overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
			}
		});

	}

}
