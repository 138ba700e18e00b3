/*
 * Shows a setup failure screen with the numeric code passed in the launching intent, and lets the
 * user retry or leave. The local network name and password arrive as extras in onCreate and are
 * held in fields. Retry hands them unchanged to the Wi-Fi selection screen. Cancel and Back both
 * just close this screen with the same slide animation.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bronci.jalacam.R;

public class SmartEZSetupFailActivity extends Activity
{
    private static final String TAG = SmartEZSetupFailActivity.class.getSimpleName();
    private TextView mFailMsg;
    private String mLocalSsid, mLocalPwd;
    private int mFailCode = 0;

    /**
     * Closes this screen before starting the selection screen so the failure screen is not left
     * behind it; the password is masked in the log.
     */
    public void onRetryButtonClick(View view) {
        finish();
        startActivity(new Intent(this, SmartEZRemoteWiFiSelectActivity.class)
            .putExtra("local.ssid", mLocalSsid)
            .putExtra("local.pwd", mLocalPwd) );
        Log.v(TAG, "start activity, extras: local.ssid("+mLocalSsid+")"
                                + ", local.pwd(***)");
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void onCancelButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent and extras
        Intent intent = getIntent();
        mLocalSsid = intent.getStringExtra("local.ssid");
        mLocalPwd = intent.getStringExtra("local.pwd");
        // With no "fail.code" extra the code stays 0 and the message reads "Error: 0".
        mFailCode = intent.getIntExtra("fail.code", 0);
        Log.v(TAG, "get extras, local.ssid("+mLocalSsid+"), local.pwd(***), fail.code("+mFailCode+")");

        // set layout
        setContentView(R.layout.smart_ez_wifi_setup_fail);

        // set message text
        mFailMsg = (TextView)findViewById(R.id.smart_ez_wifi_setup_fail_msg);
        mFailMsg.setText("Error: " + mFailCode);
    }
}
