/*
 * Lets the user pick a 50 Hz or 60 Hz power-line frequency for the camera and sends it before
 * closing. The two checkboxes behave as a radio pair through checkMode, with mPowerLine holding
 * the chosen code. onResume loads that code from the parameters passed in the intent. Back writes
 * mPowerLine into mParam and sends a set command, and only the command callbacks close the screen.
 * Success stores the camera's reply; a cancelled failure restores the value captured in onCreate.
 * finish returns mParam to the caller either way.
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
import android.widget.CheckBox;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;

import java.util.Random;

public class PowerLineActivity extends Activity {
  private final static String TAG = PowerLineActivity.class.getSimpleName();
  
  /**
   * Codes written into the parameters: 1 for 50 Hz and 2 for 60 Hz.
   */
  public static final int POWERLINE_50 = 1;
  public static final int POWERLINE_60 = 2;
  
  private Peer mPeer;
  private BatteryCamParam mParam;
  private int mPowerLine;
  /**
   * Captured in onCreate and put back if the user cancels after a failed send.
   */
  private int mOriginalPowerLine;
  private CheckBox mCbx50Hz;
  private CheckBox mCbx60Hz;
  
  public void on50HzCheckBoxClick(View view) {
    mPowerLine = POWERLINE_50;
    // Clicking the already checked box toggles it off first; checkMode checks it again and clears
    // the other box.
    checkMode(mPowerLine);
  }
  
  public void on60HzCheckBoxClick(View view) {
    mPowerLine = POWERLINE_60;
    checkMode(mPowerLine);
  }
  
  public void onBackButtonClick(View view) {
    onBackPressed();
  }
  
  /**
   * Back does not call super: the screen closes only when a command callback calls finish.
   */
  public void onBackPressed() {
    mParam.setPowerLine(mPowerLine);
    sendCommand();
  }
  
  public void sendCommand()
  {
    Command command = new Command();
    command.startProgress();
    // On a failed hand-off the toast replaces the progress dialog and the activity stays open for
    // another try.
    boolean result = C2CCommander.getInstance().send(command);
    
    if (!result) {
      Log.e(TAG, "send BCAM command fail");
      Toast.makeText(PowerLineActivity.this, R.string.Setting_Fail, Toast.LENGTH_SHORT).show();
      command.stopProgress();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    mPeer = intent.getParcelableExtra("peer");
    mParam = intent.getParcelableExtra("bcam.param");
    mOriginalPowerLine = mParam.getPowerLine();
    
    setContentView(R.layout.powerline);
    
    mCbx50Hz = (CheckBox) findViewById(R.id.powerline_cbx_50hz);
    mCbx60Hz = (CheckBox) findViewById(R.id.powerline_cbx_60hz);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    updateUi();
  }
  
  @Override
  public void finish() {
    // The parameters go back even after a cancelled failure, which has restored the old frequency.
    setResult(Activity.RESULT_OK, new Intent().putExtra("bcam.param", mParam));
    super.finish();
    overridePendingTransition(R.anim.activity_move_left_in,
        R.anim.activity_move_left_out);
  }
  
  public void updateUi() 
  {
    // Reloads from mParam on every resume, so a selection not yet sent is replaced by the stored
    // code.
    mPowerLine = mParam.getPowerLine();
    checkMode(mPowerLine);
  }
  
  public void checkMode(int power)
  {
    // Any value other than POWERLINE_50, including 0 or an unknown code, checks the 60 Hz box,
    // while mPowerLine keeps the value passed in.
    if (power == POWERLINE_50) {
      mCbx50Hz.setChecked(true);
      mCbx60Hz.setChecked(false);
    } else {
      mCbx50Hz.setChecked(false);
      mCbx60Hz.setChecked(true);
    }
  }
  
  private class Command extends BatteryCamCommand {
    private ProgressDialog mProgressDialog = new ProgressDialog(PowerLineActivity.this);
    
    public Command() {
      // Purpose 1 makes this a set command with the current peer and parameters and a random id
      // from 0 to 999.
      super(new Random().nextInt(1000), 0, PowerLineActivity.this.mPeer, PowerLineActivity.this.mParam, 1);
      mProgressDialog.setCancelable(false);
      mProgressDialog.setCanceledOnTouchOutside(false);
      mProgressDialog.setMessage(getString(R.string.SettingDot3));
    }
    
    @Override
    protected void onCommandSuccess(BatteryCamCommand cmd,
        BatteryCamParam param) {
      mProgressDialog.dismiss();
      // The camera's reply becomes the parameters returned by finish.
      PowerLineActivity.this.mParam = param;
      PowerLineActivity.this.finish();
    }
    
    @Override
    protected void onCommandFail(int errorCode) {
      mProgressDialog.dismiss();
      
      String message = String.valueOf(errorCode);
      // Listed codes get localized text; any other code is shown as its number.
      switch (errorCode) {
      case -8004:
        message = getString(R.string.Remote_Busy);
        break;
      case -8002:
        message = getString(R.string.Unauthorized);
        break;
      case -8003:
        message = getString(R.string.Forbidden);
        break;
      case -8005:
        message = getString(R.string.Remote_Unreached);
        break;
      case -8006:
        message = getString(R.string.Remote_No_Response);
        break;
      }
      
      new AlertDialog.Builder(PowerLineActivity.this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle(R.string.Unfortunately)
      .setMessage(getString(R.string.Setting_Fail) + " (" + message + ")")
      .setCancelable(false)
      .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Retry builds and sends a new command with a fresh progress dialog.
          PowerLineActivity.this.sendCommand();
        }
      })
      .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Cancel restores the frequency from onCreate before closing.
          PowerLineActivity.this.mParam.setPowerLine(PowerLineActivity.this.mOriginalPowerLine);
          PowerLineActivity.this.finish();
        }
      }).show();
    }
    
    public void startProgress() {
      mProgressDialog.show();
    }
    
    public void stopProgress() {
      mProgressDialog.dismiss();
    }
  }
}
