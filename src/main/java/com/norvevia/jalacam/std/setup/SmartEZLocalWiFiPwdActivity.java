/*
 * Collects the password for the local Wi-Fi network during the SmartEZ setup flow, then moves on
 * to choosing the remote network. The local SSID, any earlier password and the peer arrive as
 * intent extras. The password field's visibility is toggled by the eye button. Next forwards the
 * SSID, the typed password and the peer to SmartEZRemoteWiFiSelectActivity. Back returns to
 * SmartEZLocalWiFiSelectActivity with only the peer, and exit just closes; logs show the SSID but
 * mask the password.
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

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;

public class SmartEZLocalWiFiPwdActivity extends Activity {
  private static final String TAG = SmartEZLocalWiFiPwdActivity.class.getSimpleName();
  
  private EditText mLocalPwdInput;
  private String mLocalSsid;
  private String mLocalPwd;
  private Peer mPeer;
  
  public void onEyeButtonClick(View view) {
    // The eye button's selected state tracks whether the password is currently shown as plain
    // text.
    if (!view.isSelected()) { // open eye, set as hide eye
      mLocalPwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      // After each change of input type the cursor is placed after the last character.
      mLocalPwdInput.setSelection(mLocalPwdInput.getText().length());
      view.setSelected(true);
    } else { // close eye, set as open eye
      mLocalPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      mLocalPwdInput.setSelection(mLocalPwdInput.getText().length());
      view.setSelected(false);
    }
  }
  
  public void onNextButtonClick(View view) {
    // finish runs before startActivity, so this screen is not left beneath the next one.
    finish();
    // The field is read at click time and also stored in mLocalPwd; the cast selects the
    // Parcelable overload of putExtra.
    startActivity(new Intent(this, SmartEZRemoteWiFiSelectActivity.class)
        .putExtra("local.ssid", mLocalSsid)
        .putExtra("local.pwd", mLocalPwd = mLocalPwdInput.getText().toString())
        .putExtra("peer", (Parcelable) mPeer));
    Log.v(TAG, "start activity, extras: " 
        + "local.ssid" + '(' + mLocalSsid + "), " 
        + "local.pwd" + "(***)");
    overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
  }
  
  public void onExitButtonClick(View view) {
    finish();
    overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
  }
  
  public void onBackButtonClick(View view) {
    onBackPressed();
  }
  
  public void onBackPressed() {
    // Going back passes only the peer, so the SSID and typed password are not carried to the
    // selection screen.
    finish();
    startActivity(new Intent(this, SmartEZLocalWiFiSelectActivity.class)
    .putExtra("peer", (Parcelable) mPeer));
    overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    mLocalSsid = intent.getStringExtra("local.ssid");
    mLocalPwd = intent.getStringExtra("local.pwd");
    mPeer = intent.getParcelableExtra("peer");
    Log.v(TAG, "get extras, " 
        + "local.ssid" + '(' + mLocalSsid + "), "
        + "local.pwd" + "(***)");
    
    setContentView(R.layout.smart_ez_local_wifi_password);
    
    mLocalPwdInput = (EditText)findViewById(R.id.smart_ez_local_wifi_password_input);
    // A missing password extra leaves the field empty.
    mLocalPwdInput.setText(mLocalPwd == null ? "" : mLocalPwd);
  }

}
