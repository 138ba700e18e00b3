/*
 * Lets the user set the battery warm level as a percentage, from 5 to 95 in steps of 5, and shows
 * the camera's current battery life beside it. onCreate reads the Peer and BatteryCamParam from
 * the intent extras. onResume loads the stored level as two digits and shows the battery life as
 * text plus an icon chosen in 20-point bands. Back writes the level into mParam and sends it
 * through C2CCommander in an inner Command with a blocking progress dialog. Success replaces
 * mParam with the device's reply and returns it; failure offers Retry, or Cancel, which restores
 * the original level and finishes.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;

import java.util.Random;

public class BatteryActivity extends Activity
{
	private static final String TAG = BatteryActivity.class.getSimpleName();
	
	/**
	 * Range and step for the up and down buttons.
	 */
	public static final int BATTERY_ADJUST_MIN = 5;
	public static final int BATTERY_ADJUST_MAX = 95;
	public static final int BATTERY_ADJUST_GRADUATION = 5;
	
	private BatteryCamParam mParam;
	private Peer mPeer;	
	
	private TextView mDigit0, mDigit1;
	private TextView mDisplayPercent;
	private ImageView mDisplayBattery;
	
	/**
	 * Holds the warm level being edited, not the battery life read in onResume. It reaches mParam
	 * only in onBackPressed.
	 */
	private int mBatteryLifePercent;
	/**
	 * Entry value, put back into mParam when the user cancels after a failed send.
	 */
	private int mOriginalWarmLevel;
	
	/**
	 * Steps down by 5 and clamps at 5: 50 gives 45, and anything under 10 gives 5.
	 */
	public void onDownLevelButtonClick(View v)
	{
		int battery = mBatteryLifePercent;
		if (battery < BATTERY_ADJUST_MIN + BATTERY_ADJUST_GRADUATION)
		{
			battery = BATTERY_ADJUST_MIN;
		}
		else
		{
			battery -= BATTERY_ADJUST_GRADUATION;
		}
		
		mBatteryLifePercent = battery;
		showPercent(mBatteryLifePercent);
	}
	
	/**
	 * Steps up by 5 and clamps at 95: 50 gives 55, and anything above 90 gives 95.
	 */
	public void onUpLevelButtonClick(View v)
	{
		int battery  = mBatteryLifePercent;
		if (battery > BATTERY_ADJUST_MAX - BATTERY_ADJUST_GRADUATION)
		{
			battery = BATTERY_ADJUST_MAX;
		}
		else
		{
			battery += BATTERY_ADJUST_GRADUATION;
		}
		
		mBatteryLifePercent = battery;
		showPercent(mBatteryLifePercent);
	}
	
	public void onBackButtonClick(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Commits the edited level and sends it. The screen closes only from the command's success or
	 * cancel handlers.
	 */
	public void onBackPressed()
	{
		mParam.setBatteryWarmLevel(mBatteryLifePercent);
		sendCommand();
	}
	
	/**
	 * A refused send shows a toast and closes the progress dialog, leaving the user here to press
	 * back again.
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
		// Both extras are required, because mParam is used without a null check.
		mParam = intent.getParcelableExtra("bcam.param");
		mOriginalWarmLevel = mParam.getBatteryWarmLevel();
		
		setContentView(R.layout.battery);
		mDigit1 = (TextView)findViewById(R.id.battery_tv_digit1);
		mDigit0 = (TextView)findViewById(R.id.battery_tv_digit0);
		
		mDisplayPercent = (TextView)findViewById(R.id.battery_tv_percent);
		mDisplayBattery = (ImageView)findViewById(R.id.battery_ic_percent);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloads from mParam on each resume, which drops unsent step edits.
		mBatteryLifePercent = mParam.getBatteryWarmLevel();
		showPercent(mBatteryLifePercent);
		
		// display battery life
		int batteryLife = mParam.getBatteryLife();
		mDisplayPercent.setText(String.valueOf(batteryLife) + "%");
		
		int bitmapId;
		// Picks the icon by band: 85 shows the 100 icon, 61 the 80 icon, and 20 or below the 20
		// icon.
		if (batteryLife > 80)
		{
			bitmapId = R.drawable.ic_battery_level_100;
		}
		else if (batteryLife > 60)
		{
			bitmapId = R.drawable.ic_battery_level_80;
		}
		else if (batteryLife > 40)
		{
			bitmapId = R.drawable.ic_battery_level_60;
		}
		else if (batteryLife > 20)
		{
			bitmapId = R.drawable.ic_battery_level_40;
		}
		else
		{
			bitmapId = R.drawable.ic_battery_level_20;
		}
		
		mDisplayBattery.setImageResource(bitmapId);
	}
	
	@Override
	public void finish()
	{
		// Every exit returns mParam: the device's reply after success, or the original level after
		// cancel.
		Intent intent = new Intent().putExtra("bcam.param", mParam);
		setResult(RESULT_OK, intent);
		
		super.finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	/**
	 * Pads to two digits: 5 shows 0 5 and 45 shows 4 5. The step buttons keep edited values within
	 * 5..95, so two digits are enough for them.
	 */
	public void showPercent(int percent)
	{
		if (percent < 10)
		{
			mDigit1.setText("0");
			mDigit0.setText(String.valueOf(percent));
		}
		else
		{
			mDigit1.setText(String.valueOf(percent).substring(0, 1));
			mDigit0.setText(String.valueOf(percent).substring(1, 2));
		}
	}
	
	private class Command extends BatteryCamCommand
	{
		private ProgressDialog mProgressDialog = new ProgressDialog(BatteryActivity.this);
		public Command()
		{
			// A fresh random value from 0 to 999 per command; the other arguments pass unchanged
			// to BatteryCamCommand.
			super(new Random().nextInt(1000), 0, BatteryActivity.this.mPeer, BatteryActivity.this.mParam, 1);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(BatteryActivity.this.getString(R.string.SettingDot3));
		}
		
		@Override
		protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param)
		{
			mProgressDialog.dismiss();
			
			// The device's reply replaces the local param before finish() returns it.
			BatteryActivity.this.mParam = param;
			BatteryActivity.this.finish();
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
				desc = BatteryActivity.this.getString(R.string.Unauthorized);
				break;
			case -8003 :
				desc = BatteryActivity.this.getString(R.string.Forbidden);
				break;
			case -8004 :
				desc = BatteryActivity.this.getString(R.string.Remote_Busy);
				break;
			case -8005 :
				desc = BatteryActivity.this.getString(R.string.Remote_Unreached);
				break;
			case -8006 :
				desc = BatteryActivity.this.getString(R.string.Remote_No_Response);
				break;
			}
			
	    	new AlertDialog.Builder(BatteryActivity.this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.Unfortunately)
	    	.setMessage(BatteryActivity.this.getString(R.string.Setting_Fail) + " (" + desc + ")")
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
	    	{
	            public void onClick(DialogInterface dialog, int which)
	            {
					// Retry sends a brand-new Command with a new progress dialog.
					BatteryActivity.this.sendCommand();
	            }
	        })
	    	.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
	    	{
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	// Cancel undoes the edit, so the caller receives the level it passed in.
	            	BatteryActivity.this.mParam.setBatteryWarmLevel(BatteryActivity.this.mOriginalWarmLevel);
	            	BatteryActivity.this.finish();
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
