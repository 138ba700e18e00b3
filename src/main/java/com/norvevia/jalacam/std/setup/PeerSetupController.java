/*
 * Sends night-vision and flip settings for one peer camera and reports the outcome back to
 * PeerSetupActivity. postIREnabled or postFlipEnabled writes the new value into the shared
 * BatteryCamParam. It then builds a BCAMCommand from the current peer and parameters, shows the
 * command's blocking progress dialog and hands it to the C2CCommander singleton. If that hand-off
 * returns false, a toast replaces the dialog. Otherwise the command's success callback stores the
 * camera's reply as the new parameters and calls the matching activity hook, and its failure
 * callback offers a retry. updatePeer and updateBatteryCamParam swap in newer state for later
 * posts.
 */
package com.norvevia.jalacam.std.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;

import java.util.Random;

class PeerSetupController implements DialogInterface.OnCancelListener {
  private static final String TAG = PeerSetupController.class.getSimpleName();
  
  /**
   * Peer and parameters are read when each command is built, so replacing them through the update
   * methods affects only commands created afterwards.
   */
  private PeerSetupActivity mActivity;
  private Peer mPeer;
  private BatteryCamParam mParam;
  
  
  
  public PeerSetupController(PeerSetupActivity activity, Peer peer, BatteryCamParam param)
  {
    mActivity = activity;
    mPeer = peer;
    mParam = param;
  }
  
  public BatteryCamParam getBatteryCamParam() {
    return mParam;
  }
  
  public void updateBatteryCamParam(BatteryCamParam param)
  {
    mParam = param;
  }
  
  public void updatePeer(Peer peer)
  {
    mPeer = peer;
  }
  
  /**
   * A false return from the commander is handled here: the progress dialog the caller opened is
   * dismissed and a toast shows whether the command was a query or a set.
   */
  private void sendCommand(BCAMCommand cmd) {
    boolean result = C2CCommander.getInstance().send(cmd);
    if (!result) {
      Log.e(TAG, "send BCAM command fail");
      int purposeStringId;
      
      // purpose 0 means query, anything else means set
      purposeStringId = (cmd.mPurpose == 0) ?
          R.string.Quering_Dot3 : R.string.SettingDot3;
      Toast.makeText(mActivity, purposeStringId, Toast.LENGTH_SHORT).show();
      cmd.stopProgress();
    }
  }
  
  public void postIREnabled(View view, boolean enabled)
  {
    // Night vision is written as 2 when on and 0 when off; the success handler treats any nonzero
    // reported value as on.
    mParam.setNightVision(enabled ? 2 : 0);
    // Purpose 1 marks a set command, so the progress and error texts use the setting string rather
    // than the query string.
    BCAMCommand command = new BCAMCommand(BCAMCommand.TYPE_IR, 1, view);
    // The dialog is shown before sending so that a failed send in sendCommand has an open dialog
    // to dismiss.
    command.startProgress();
    sendCommand(command);
  }
  
  public void postFlipEnabled(View view, boolean enabled)
  {
    // Flip is written as 1 or 0, and on success only a reported value of exactly 1 counts as
    // enabled.
    mParam.setFlipMirrorEnabled(enabled ? 1 : 0);
    BCAMCommand command = new BCAMCommand(BCAMCommand.TYPE_FLIP, 1, view);
    command.startProgress();
    sendCommand(command);
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
  }
  
  /**
   * One request for a single setting: it records which setting it carries, the view whose result
   * hook should update and its own progress dialog.
   */
  private class BCAMCommand extends BatteryCamCommand {
    /**
     * These tags are kept only in mType and are not passed to the superclass; they pick which
     * activity hook runs on success.
     */
    public static final int TYPE_IR = 0x02;
    public static final int TYPE_FLIP = 0x01;
    
    private int mType;
    private int mPurpose;
    private View mView;
    private ProgressDialog mProgressDialog;
    
    public BCAMCommand(int type, int purpose, View view)
    {
      // Each command gets a random id from 0 to 999 plus the controller's current peer and
      // parameters; the second argument is always 0 here.
      super(new Random().nextInt(1000), 0, PeerSetupController.this.mPeer, PeerSetupController.this.mParam, purpose);
      mType = type;
      mPurpose = purpose;
      mView = view;
      mProgressDialog = new ProgressDialog(mActivity);
      // Neither back nor an outside touch closes the dialog, so it stays until a callback or a
      // failed send dismisses it.
      mProgressDialog.setCancelable(false);
      mProgressDialog.setCanceledOnTouchOutside(false);
      int messageStringId = (purpose == 0) ?
          R.string.Quering_Dot3 : R.string.SettingDot3;
      mProgressDialog.setMessage(mActivity.getString(messageStringId));
    }

    @Override
    protected void onCommandSuccess(BatteryCamCommand cmd, BatteryCamParam param) {
      mProgressDialog.dismiss();
      
      // The camera's reply replaces the local parameters, so later commands start from the state
      // the device reported; the activity takes them in its result hooks below.
      PeerSetupController.this.mParam = param;
      
      // A type matching neither constant still dismisses the dialog and replaces the parameters,
      // but calls no activity hook.
      if (TYPE_FLIP == mType) {
        boolean selected = (param.isFlipMirrorEnabled() == 1);
        mActivity.onFlipButtonResult(mView, selected);
      } else if (TYPE_IR == mType) {
        boolean selected = (param.getNightVision() != 0);
        mActivity.onIRButtonResult(mView, selected);
      }
    }

    @Override
    protected void onCommandFail(int errorCode) {
      
      mProgressDialog.dismiss();
      
      // FIXME: These error strings are totally DUPLICATED.
      //   Use a common class to wrap them.
      String message = String.valueOf(errorCode);
      // Codes listed here get a localized text; any other code is shown as its number, so -1 gives
      // "(-1)" after the purpose text.
      switch (errorCode) {
        case -8004:
          message = mActivity.getString(R.string.Remote_Busy);
          break;
        case -8002:
          message = mActivity.getString(R.string.Unauthorized);
          break;
        case -8003:
          message = mActivity.getString(R.string.Forbidden);
          break;
        case -8005:
          message = mActivity.getString(R.string.Remote_Unreached);
          break;
        case -8006:
          message = mActivity.getString(R.string.Remote_No_Response);
          break;
      }
      
      int purposeStringId;
      if (mPurpose == 0) {
        purposeStringId = R.string.Quering_Dot3;
      } else {
        purposeStringId = R.string.SettingDot3;
      }
      
      // Retry resends this same command object through sendCommand; Cancel only closes the alert,
      // leaving in mParam the value written before sending.
      new AlertDialog.Builder(mActivity)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.Unfortunately)
          .setMessage(mActivity.getString(purposeStringId) + " (" + message + ")")
          .setCancelable(false)
          .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              PeerSetupController.this.sendCommand(BCAMCommand.this);
            }
          })
          .setNegativeButton(R.string.Cancel, null)
          .show();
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
