/*
 * Lets the user switch the camera's PIR sensor off or pick a low, middle or high sensitivity, then
 * sends the choice to the camera before closing. Peer and parameters arrive as intent extras.
 * onResume turns the stored sensitivity into button states, and the click handlers keep
 * mPirSensitivity in step with the selection. Back writes that value into mParam and sends a set
 * command, and the screen closes only from the command callbacks. On success it adopts the
 * camera's reply; on a cancelled failure it restores the sensitivity captured in onCreate. finish
 * returns mParam to the caller either way.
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
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;

import java.util.Random;

public class PirActivity extends Activity {
  private final static String TAG = PirActivity.class.getSimpleName();
  
  /**
   * Value that back will send: 0 off, 1 low, 3 middle, 5 high, as set by the handlers below.
   */
  private int mPirSensitivity;
  /**
   * Incoming value, put back into mParam if the user cancels after a failed send.
   */
  private int mOriginalPirSensitivity;
  private Peer mPeer;
  private BatteryCamParam mParam;
  private ImageButton mBtnPirEnabled;
  private ImageButton mBtnPirHigh;
  private ImageButton mBtnPirMiddle;
  private ImageButton mBtnPirLow;
  private LinearLayout mLevelBar;
  
  /**
   * The enable button's selected state is the on/off flag for the sensor.
   */
  public void onPirEnableButtonClick(View view) {
    if (!view.isSelected()) { // ON
      openLevelbar();
      view.setSelected(true);
      // Turning the sensor on always starts at middle sensitivity, whatever level was picked
      // before.
      mBtnPirMiddle.performClick();
    } else { // OFF
      closeLevelbar();
      view.setSelected(false);
      // Middle is reselected so it shows as the default when the sensor is turned on again; the
      // assignment to 0 comes after the click so that the 3 set by the middle handler is
      // overwritten.
      mBtnPirMiddle.performClick();
      mPirSensitivity = 0;
    }
  }
  
  public void onHighButtonClick(View view) {
    mBtnPirLow.setSelected(false);
    mBtnPirMiddle.setSelected(false);
    mBtnPirHigh.setSelected(true);
    mPirSensitivity = 5;
  }
  
  public void onMiddleButtonClick(View view) {
    mBtnPirLow.setSelected(false);
    mBtnPirMiddle.setSelected(true);
    mBtnPirHigh.setSelected(false);
    mPirSensitivity = 3;
  }
  
  public void onLowButtonClick(View view) {
    mBtnPirLow.setSelected(true);
    mBtnPirMiddle.setSelected(false);
    mBtnPirHigh.setSelected(false);
    mPirSensitivity = 1;
  }
  
  public void onBackButtonClick(View view) {
    onBackPressed();
  }
  
  /**
   * Back does not call super: it writes the choice into mParam and sends it, leaving finish to the
   * command callbacks.
   */
  public void onBackPressed() {
    mParam.setPirSensitivity(mPirSensitivity);
    sendCommand();
  }
  
  public void sendCommand()
  {
    Command command = new Command();
    command.startProgress();
    // On a failed hand-off the toast replaces the progress dialog and the activity stays open, so
    // pressing back again retries.
    boolean result = C2CCommander.getInstance().send(command);
    
    if (!result) {
      Log.e(TAG, "send BCAM command fail");
      Toast.makeText(PirActivity.this, R.string.Setting_Fail, Toast.LENGTH_SHORT).show();
      command.stopProgress();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    mPeer = intent.getParcelableExtra("peer");
    mParam = intent.getParcelableExtra("bcam.param");
    // Captured once here, before any button handler runs, so it still holds the incoming value
    // after the user changes the selection.
    mOriginalPirSensitivity = mParam.getPirSensitivity();
    
    setContentView(R.layout.pir);
    
    mLevelBar = (LinearLayout)findViewById(R.id.pir_level_bar);
    mBtnPirEnabled = (ImageButton)findViewById(R.id.pir_btn_pir);
    mBtnPirLow = (ImageButton)findViewById(R.id.pir_btn_low);
    mBtnPirMiddle = (ImageButton)findViewById(R.id.pir_btn_middle);
    mBtnPirHigh = (ImageButton)findViewById(R.id.pir_btn_high);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Stored values map to the nearest button: 0 is off, above 3 is high, below 3 is low and
    // exactly 3 is middle. For example, a stored 4 selects high, and that handler turns it into 5.
    mPirSensitivity = mParam.getPirSensitivity();
    if (mPirSensitivity == 0) {
      mBtnPirEnabled.setSelected(false);
      closeLevelbar();
      // Middle is highlighted while the sensor is off, but mPirSensitivity stays 0 because no
      // click handler runs.
      mBtnPirMiddle.setSelected(true);
    } else {
      mBtnPirEnabled.setSelected(true);
      openLevelbar();
      if (mPirSensitivity > 3) {
        mBtnPirHigh.performClick();
      } else if (mPirSensitivity < 3) {
        mBtnPirLow.performClick();
      } else {
        mBtnPirMiddle.performClick();
      }
    }
  }
  
  @Override
  public void finish() {
    // The latest parameters go back to the caller; a cancelled failure has restored the old value.
    setResult(Activity.RESULT_OK, new Intent().putExtra("bcam.param", mParam));
    super.finish();
    overridePendingTransition(R.anim.activity_move_left_in,
        R.anim.activity_move_left_out);
  }
  
  /**
   * Only the bar's opacity changes, full when on and half when off.
   */
  public void openLevelbar() {
    mLevelBar.setAlpha(1.0f);
  }
  
  public void closeLevelbar() {
    mLevelBar.setAlpha(0.5f);
  }
  
  private class Command extends BatteryCamCommand {
    private ProgressDialog mProgressDialog = new ProgressDialog(PirActivity.this);
    
    public Command() {
      // Purpose 1 makes this a set command carrying the activity's current peer and parameters,
      // with a random id from 0 to 999.
      super(new Random().nextInt(1000), 0, PirActivity.this.mPeer, PirActivity.this.mParam, 1);
      mProgressDialog.setCancelable(false);
      mProgressDialog.setCanceledOnTouchOutside(false);
      mProgressDialog.setMessage(getString(R.string.SettingDot3));
    }
    
    @Override
    protected void onCommandSuccess(BatteryCamCommand cmd,
        BatteryCamParam param) {
      mProgressDialog.dismiss();
      // The camera's reply becomes the parameters that finish returns to the caller.
      PirActivity.this.mParam = param;
      PirActivity.this.finish();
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
      
      new AlertDialog.Builder(PirActivity.this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle(R.string.Unfortunately)
      .setMessage(getString(R.string.Setting_Fail) + " (" + message + ")")
      .setCancelable(false)
      .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Retry builds and sends a new command with a fresh progress dialog.
          PirActivity.this.sendCommand();
        }
      })
      .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Cancel puts back the sensitivity read in onCreate before closing, so the caller gets
          // the value it passed in.
          PirActivity.this.mParam.setPirSensitivity(PirActivity.this.mOriginalPirSensitivity);
          PirActivity.this.finish();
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
