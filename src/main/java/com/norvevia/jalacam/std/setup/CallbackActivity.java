/*
 * Shows a prompt over the lock screen asking whether to connect to the peer named in the launching
 * intent. onCreate sets window flags that turn the screen on and dismiss the keyguard, then
 * showDialog builds the alert from the "peer" and "msg" extras. onNewIntent rebuilds the alert for
 * a newer intent and replaces any dialog still showing. OK starts a ConnectPeerTask for that peer,
 * and Cancel closes the dialog and the activity.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.jalacam.utils.ConnectPeerTask;

public class CallbackActivity extends Activity 
{
	private static final String TAG = CallbackActivity.class.getSimpleName();
	
	/**
	 * Static, so it is shared across instances and cleared in onDestroy.
	 */
	private static Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// requestFeature must run before any content is set on the window.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		showDialog(getIntent());
	}
	
	private void showDialog(Intent intent)
	{
		final Peer peer = intent.getParcelableExtra("peer");
		
		String msg = intent.getStringExtra("msg");
		// Only a dialog that is still showing is dismissed; any other is simply overwritten below.
		if (mDialog != null)
		{
			if (mDialog.isShowing())
			{
				mDialog.dismiss();
				mDialog = null;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(CallbackActivity.this);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.Notification);
		builder.setMessage(msg + "\n\n" + getString(R.string.Would_you_like_to_connect_to_the_device));
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			// OK leaves the activity open while the task runs with this activity as its context.
			public void onClick(DialogInterface dialog, int which) 
			{
				new ConnectPeerTask(CallbackActivity.this).execute(peer);
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				mDialog.dismiss();
				
				finish();
			}
		});
		
		mDialog = builder.show();
		
		Log.e(TAG, "builder.show()");
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		showDialog(intent);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.e(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		mDialog = null;
		Log.e(TAG, "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false without calling super skips the default Back handling, so Back does not
		// close this screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) { return false; }
		
		return super.onKeyDown(keyCode, event);
	}
}
