/*
 * Lets the user set how long a battery camera stays awake, from 30 to 120 seconds in 30-second
 * steps, or switch keep-awake off with zero. It sends the result to the device. onCreate reads the
 * Peer and BatteryCamParam from the intent extras. onResume loads the stored duration into
 * mAwakeSeconds and draws it as four mm:ss digits. Back puts the edited value into mParam and
 * sends it through C2CCommander in an inner Command that shows a blocking progress dialog. On
 * success the device's returned param becomes the activity result; on failure a dialog offers
 * Retry, or Cancel, which restores the original duration and finishes.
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

public class AwakeActivity extends Activity
{
	private static final String TAG = AwakeActivity.class.getSimpleName();
	
	/**
	 * Bounds and step for the up and down buttons. MIN is also the duration used when keep-awake
	 * is switched on with no remembered value.
	 */
	public static final int AWAKE_ADJUST_MIN = 30;
	public static final int AWAKE_ADJUST_MAX = 120;
	public static final int AWAKE_ADJUST_GRADUATION = 30;
	
	private BatteryCamParam mParam;
	private Peer mPeer;
	
	private ImageButton mBtnKeepAwake, mBtnUpLevel, mBtnDownLevel;
	private LinearLayout mTimeBar;
	private TextView mDigit0, mDigit1, mDigit2, mDigit3;		
	
	/**
	 * Duration being edited, where 0 means keep-awake is off. The up and down buttons change only
	 * this field, and mParam picks it up on toggle or on back.
	 */
	private int mAwakeSeconds;
	/**
	 * Value at entry, written back into mParam if the user cancels after a failed send.
	 */
	private int mOriginalAwakeSeconds;
	private int mTempAwakeSeconds;	// 순간 OFF->ON 에 대응
	
	/**
	 * The button's selected state is the on/off flag. Switching off stores the current value so
	 * that switching on again restores it: 90, then off, then on gives 90 again.
	 */
	public void onKeepAwakeButtonClick(View v)
	{
		if (!v.isSelected())
		{
			// off-state 이면, 이전 값이 없을 때 기본값인 30초를 설정함
			int duration = mTempAwakeSeconds == 0 ? AWAKE_ADJUST_MIN : mTempAwakeSeconds;
			
			// on
			mAwakeSeconds = duration;
			mParam.setAwakeDuration(duration);
			v.setSelected(true);
			openTimebar();
		}
		else
		{
			// temporary off, 현재 값을 mTempAwakeSeconds 에 보관
			mTempAwakeSeconds = mAwakeSeconds;
			
			// off
			mAwakeSeconds = 0;
			mParam.setAwakeDuration(mAwakeSeconds);
			
			v.setSelected(false);
			closeTimebar();
		}
		showTime(mAwakeSeconds);
	}
	
	/**
	 * Steps down by 30 and clamps at 30: 90 gives 60, and any value under 60 gives 30.
	 */
	public void onDownLevelButtonClick(View v)
	{
		int awakeSeconds = mAwakeSeconds;
		if (awakeSeconds < AWAKE_ADJUST_MIN + AWAKE_ADJUST_GRADUATION)
		{
			awakeSeconds = AWAKE_ADJUST_MIN;
		}
		else
		{
			awakeSeconds -= AWAKE_ADJUST_GRADUATION;
		}
		
		mAwakeSeconds = awakeSeconds;
		showTime(mAwakeSeconds);
	}
	
	/**
	 * Steps up by 30 and clamps at 120: 60 gives 90, and any value above 90 jumps straight to 120.
	 */
	public void onUpLevelButtonClick(View v)
	{
		int awakeSeconds  = mAwakeSeconds;
		if (awakeSeconds > AWAKE_ADJUST_MAX - AWAKE_ADJUST_GRADUATION)
		{
			awakeSeconds = AWAKE_ADJUST_MAX;
		}
		else
		{
			awakeSeconds += AWAKE_ADJUST_GRADUATION;
		}
		
		mAwakeSeconds = awakeSeconds;
		showTime(mAwakeSeconds);
	}
	
	public void onBackButtonClick(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Back does not close the screen itself: it commits the edited duration and sends it, and the
	 * activity finishes only from the command's success or cancel handlers.
	 */
	public void onBackPressed()
	{
		mParam.setAwakeDuration(mAwakeSeconds);
		sendCommand();
	}
	
	/**
	 * Each call builds a new Command with its own progress dialog. If C2CCommander refuses it, a
	 * toast is shown, the dialog closes and the user stays on this screen.
	 */
	public void sendCommand()
	{
		Command command = new Command();
		command.startProgress();
		
		if (!C2CCommander.getInstance().send(command))
		{
			Log.e(TAG, "send BCAM command fail");
			Toast.makeText(this, R.string.Setting_Fail, Toast.LENGTH_SHORT).show();
			command.stopProgress();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mPeer = intent.getParcelableExtra("peer");
		// Both extras are required, because mParam is read right away without a null check.
		mParam = intent.getParcelableExtra("bcam.param");
		mOriginalAwakeSeconds = mParam.getAwakeDuration();
		
		setContentView(R.layout.awake);
		mTimeBar = (LinearLayout)findViewById(R.id.awake_timebar);
		
		mBtnKeepAwake = (ImageButton)findViewById(R.id.awake_btn_keep);
		mBtnUpLevel = (ImageButton)findViewById(R.id.awake_btn_up);
		mBtnDownLevel = (ImageButton)findViewById(R.id.awake_btn_down);
		
		mDigit3 = (TextView)findViewById(R.id.awake_tv_digit3);
		mDigit2 = (TextView)findViewById(R.id.awake_tv_digit2);
		mDigit1 = (TextView)findViewById(R.id.awake_tv_digit1);
		mDigit0 = (TextView)findViewById(R.id.awake_tv_digit0);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Redraws from mParam on every resume, so unsent up/down edits in mAwakeSeconds are
		// replaced by the stored duration.
		updateUi();
	}	
	
	@Override
	public void finish()
	{
		// Every exit returns mParam: after success it is the device's reply, and after cancel it
		// holds the original duration again.
		Intent intent = new Intent().putExtra("bcam.param", mParam);
		setResult(RESULT_OK, intent);
		
		super.finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	public void updateUi()
	{
		mAwakeSeconds = mParam.getAwakeDuration();
		showTime(mAwakeSeconds);
		
		// Zero marks keep-awake off; any other value enables the bar and its step buttons.
		boolean isKeepAwake = mAwakeSeconds == 0 ? false : true;
		mBtnKeepAwake.setSelected(isKeepAwake);
		if (isKeepAwake) { openTimebar(); } else { closeTimebar(); }
	}
	
	/**
	 * Pads minutes and seconds to two digits each: 90 gives min 1 and sec 30, shown as 0 1 3 0.
	 */
	public void showTime(int seconds)
	{
		int min = seconds / 60;
		int sec = seconds % 60;
		
		if (min < 10)
		{
			mDigit3.setText("0");
			mDigit2.setText(String.valueOf(min));
		}
		else
		{
			mDigit3.setText(String.valueOf(min).substring(0, 1));
			mDigit2.setText(String.valueOf(min).substring(1, 2));
		}
		
		if (sec < 10)
		{
			mDigit1.setText("0");
			mDigit0.setText(String.valueOf(sec));
		}
		else
		{
			mDigit1.setText(String.valueOf(sec).substring(0, 1));
			mDigit0.setText(String.valueOf(sec).substring(1, 2));
		}
	}
	
	public void openTimebar()
	{
		mTimeBar.setAlpha(1F);
		mBtnUpLevel.setEnabled(true);
		mBtnDownLevel.setEnabled(true);
	}
	
	/**
	 * Half opacity and disabled step buttons show that keep-awake is off; openTimebar reverses
	 * both.
	 */
	public void closeTimebar()
	{
		mTimeBar.setAlpha(0.5F);
		mBtnUpLevel.setEnabled(false);
		mBtnDownLevel.setEnabled(false);
	}
	
	private class Command extends BatteryCamCommand
	{
		private ProgressDialog mProgressDialog = new ProgressDialog(AwakeActivity.this);
		public Command()
		{
			// The first argument is a fresh random value from 0 to 999 for each command. The other
			// arguments are passed unchanged to BatteryCamCommand.
			super(new Random().nextInt(1000), 0, AwakeActivity.this.mPeer, AwakeActivity.this.mParam, 1);
			// The dialog cannot be dismissed while the send is pending.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(AwakeActivity.this.getString(R.string.SettingDot3));
		}
		
		@Override
		protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param)
		{
			mProgressDialog.dismiss();
			
			// The device's reply replaces the local param before finish() puts it into the result
			// intent.
			AwakeActivity.this.mParam = param;
			AwakeActivity.this.finish();
		}
		
		@Override
		protected void onCommandFail(int error)
		{
			mProgressDialog.dismiss();
	    	
			// Falls back to the numeric code for errors that have no dedicated message.
			String desc = String.valueOf(error);
	    	switch (error)
	    	{
			case -8002 :
				desc = AwakeActivity.this.getString(R.string.Unauthorized);
				break;
			case -8003 :
				desc = AwakeActivity.this.getString(R.string.Forbidden);
				break;
			case -8004 :
				desc = AwakeActivity.this.getString(R.string.Remote_Busy);
				break;
			case -8005 :
				desc = AwakeActivity.this.getString(R.string.Remote_Unreached);
				break;
			case -8006 :
				desc = AwakeActivity.this.getString(R.string.Remote_No_Response);
				break;
			}
			
	    	new AlertDialog.Builder(AwakeActivity.this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.Unfortunately)
	    	.setMessage(AwakeActivity.this.getString(R.string.Setting_Fail) + " (" + desc + ")")
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
	    	{
	            public void onClick(DialogInterface dialog, int which)
	            {
					// Retry sends a brand-new Command, which opens a new progress dialog.
					AwakeActivity.this.sendCommand();
	            }
	        })
	    	.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
	    	{
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	// Cancel undoes the edit, so the caller receives the duration it passed in.
	            	AwakeActivity.this.mParam.setAwakeDuration(AwakeActivity.this.mOriginalAwakeSeconds);
	            	AwakeActivity.this.finish();
	            }
	        }).show();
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
