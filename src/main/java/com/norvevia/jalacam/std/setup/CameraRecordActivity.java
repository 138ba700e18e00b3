/*
 * Edits a battery camera's SD-card recording settings, an enabled flag and a duration in seconds,
 * held in the BatteryCamParam passed as "bcam.param". The buttons change mParam and the on-screen
 * time. Going back sends the whole parameter set to the camera through C2CCommander. The screen
 * closes after a success reply, which replaces mParam, or after Cancel on a failure, which
 * restores the original values. Either way, finish() returns mParam to the caller.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;

import java.util.Random;

public class CameraRecordActivity extends Activity 
{
	private static final String TAG = CameraRecordActivity.class.getSimpleName();
	/**
	 * The up and down handlers use the same minimum, maximum and step as literal numbers.
	 */
	public static final int REC_ADJUST_MIN = 20;
	public static final int REC_ADJUST_MAX = 120;
	public static final int REC_ADJUST_GRADUATION = 20;
	
	private BatteryCamParam mParam;
	private Peer mPeer;
	private LinearLayout mTimeBar;
	private ImageButton mBtnRecord;
	private ImageButton mBtnUpLevel;
	private ImageButton mBtnDownLevel;
	private TextView mDigit3;
	private TextView mDigit2;
	private TextView mDigit1;
	private TextView mDigit0;
	private int mRecordSeconds;
	/**
	 * Snapshot taken in onCreate so that Cancel after a failed send can put these values back.
	 */
	private int mOriginalRecordEnabled, mOriginalRecordSeconds;

	/**
	 * The toggle writes the enabled flag into mParam immediately, and the timebar dims or
	 * brightens to match.
	 */
	public void onRecordEnableButtonClick(View v)
	{
		if(!v.isSelected())
		{
			mParam.setSDRecordEnabled(1);
			v.setSelected(true);
			openTimebar();
		}
		else
		{
			mParam.setSDRecordEnabled(0);
			v.setSelected(false);
			closeTimebar();
		}

		return;
	}

	public void onDownLevelButtonClick(View v)
	{
		// The duration steps by 20 and is clamped: from 40 it goes to 20, and from 20 it would
		// reach 0 and is clamped back to 20. The new value is written to mParam only when the user
		// goes back.
		mRecordSeconds -= 20;
		if(mRecordSeconds < 20)
		{
			mRecordSeconds = 20;
		}
		showTime(mRecordSeconds);
				
		return;
	}

	public void onUpLevelButtonClick(View v)
	{
		mRecordSeconds += 20;
		if(mRecordSeconds > 120)
		{
			mRecordSeconds = 120;
		}		
		showTime(mRecordSeconds);
		
		return;
	}	
	
	public void onBackButtonClick(View v)
	{
		onBackPressed();
		return;
	}
	
	@Override
	public void onBackPressed()
	{
		// The duration is copied into mParam only here. Since super.onBackPressed() is not called,
		// the screen stays open until the command reports its result.
		mParam.setSDRecordDuration(mRecordSeconds);
		sendCommand();	
		return;
	}
	/**
	 * The progress dialog is shown before sending. If send returns false, the dialog is closed
	 * here with a toast; otherwise the command's callbacks close it.
	 */
	public void sendCommand()
	{
		Command c = new Command();
		c.startProgress();
		if(!C2CCommander.getInstance().send(c))
		{
			Log.e(TAG, "send BCAM command fail");
			Toast.makeText(this, R.string.Setting_Fail, Toast.LENGTH_SHORT).show();
			c.stopProgress();
		}
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();		
		mPeer = intent.getParcelableExtra("peer");
		mParam = intent.getParcelableExtra("bcam.param");
		mOriginalRecordEnabled = mParam.isSDRecordEnabled();
		mOriginalRecordSeconds = mParam.getSDRecordDuration();
		
		setContentView(R.layout.cam_record);
		
		mTimeBar = (LinearLayout)findViewById(R.id.cam_record_timebar);
		mBtnRecord = (ImageButton)findViewById(R.id.cam_record_btn_record);
		mBtnUpLevel = (ImageButton)findViewById(R.id.cam_record_btn_up);
		mBtnDownLevel = (ImageButton)findViewById(R.id.cam_record_btn_down);
		mDigit3 = (TextView)findViewById(R.id.cam_record_tv_digit3);
		mDigit2 = (TextView)findViewById(R.id.cam_record_tv_digit2);
		mDigit1 = (TextView)findViewById(R.id.cam_record_tv_digit1);
		mDigit0 = (TextView)findViewById(R.id.cam_record_tv_digit0);
		
		return;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume reloads the duration from mParam, so up/down steps not yet sent are replaced
		// by the stored value.
		updateUi();
		return;
	}
	
	@Override
	public void finish()
	{
		// Setting the result inside finish() means every exit path returns the current mParam;
		// after a success this is the camera's reply.
		setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
		super.finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
		return;
	}
	
	public void updateUi()
	{
		mRecordSeconds = mParam.getSDRecordDuration();
		showTime(mRecordSeconds);
		
		// Only a stored value of 1 counts as enabled.
		boolean isEnabled = (1 == mParam.isSDRecordEnabled()) ? true : false;
		mBtnRecord.setSelected(isEnabled);
		if(isEnabled)
		{
			openTimebar();
		}
		else
		{
			closeTimebar();
		}
		
		return;
	}
	
	// Shows the duration as mm:ss, one digit per text view
	public void showTime(int second)
	{
		// For example, 90 seconds gives min 1, shown as "0" and "1", and sec_only 30, shown as "3"
		// and "0", which reads 01:30.
		int min = second / 60;
		
		if(min < 10)
		{
			mDigit3.setText("0");
			mDigit2.setText(String.valueOf(min));
		}
		else
		{
			mDigit3.setText(String.valueOf(min).substring(0,1));
			mDigit2.setText(String.valueOf(min).substring(1,2));
		}
		
		int sec_only = second % 60;
		
		if(sec_only < 10)
		{
			mDigit1.setText("0");
			mDigit0.setText(String.valueOf(sec_only));
		}
		else
		{
			mDigit1.setText(String.valueOf(sec_only).substring(0,1));
			mDigit0.setText(String.valueOf(sec_only).substring(1,2));
		}

		return;
	}
	
	public void openTimebar()
	{
		// Full opacity with enabled buttons; closeTimebar uses 0.5 opacity and disables them while
		// recording is off.
		mTimeBar.setAlpha(1.0f);
		mBtnUpLevel.setEnabled(true);
		mBtnDownLevel.setEnabled(true);
		
		return;
	}
	
	public void closeTimebar()
	{
		mTimeBar.setAlpha(0.5f);
		mBtnUpLevel.setEnabled(false);
		mBtnDownLevel.setEnabled(false);
		
		return;
	}

	private class Command extends BatteryCamCommand 
	{
		private ProgressDialog mProgressDialog;
		public Command()
		{
			// Each command gets a new random id from 0 to 999 and captures the activity's current
			// peer and parameters.
			super(new Random().nextInt(1000), 0, CameraRecordActivity.this.mPeer, CameraRecordActivity.this.mParam, 1);
			mProgressDialog = new ProgressDialog(CameraRecordActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.SettingDot3));
		}

		@Override
		protected void onCommandSuccess(BatteryCamCommand cmd, BatteryCamParam result)
		{
			mProgressDialog.dismiss();
			// The camera's reply becomes the new mParam before finish() hands it back as the
			// result.
			CameraRecordActivity.this.mParam = result;
			finish();
			return;
		}

		@Override
		protected void onCommandFail(int errorCode) 
		{
			mProgressDialog.dismiss();
			String msg = String.valueOf(errorCode);
			// Known negative codes get a readable message, and any other code is shown as a
			// number. For example, -8002 shows the Unauthorized text, while -1 shows "(-1)".
			switch(errorCode)
			{
			case -8002:
				msg = getString(R.string.Unauthorized);
				break;
			case -8003:
				msg = getString(R.string.Forbidden);
				break;
			case -8004:
				msg = getString(R.string.Remote_Busy);
				break;
			case -8005:
				msg = getString(R.string.Remote_Unreached);
				break;
			case -8006:
				msg = getString(R.string.Remote_No_Response);
				break;
			}
			
			new AlertDialog.Builder(CameraRecordActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Unfortunately)
				.setMessage(getString(R.string.Setting_Fail) + " (" + msg + ")")
				.setCancelable(false)
				.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						sendCommand();
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel undoes the local edits before finishing, so the caller gets the
						// original settings back.
						mParam.setSDRecordEnabled(mOriginalRecordEnabled);
						mParam.setSDRecordDuration(mOriginalRecordSeconds);
						finish();
					}
				})
				.show();	

			return;
		}

		public void startProgress()
		{
			mProgressDialog.show();
		}

		public void stopProgress()
		{
			mProgressDialog.dismiss();
		}
		
	}

}
