/*
 * Lets the user step a time-zone offset between -20 and 20 and pushes it to a battery camera. The
 * peer and a parameter object arrive as extras. onResume loads the offset from the parameter into
 * mTimeZone and shows it as a sign plus two digits, and the up/down buttons change only mTimeZone.
 * Back copies the value into the parameter and sends it through the shared C2CCommander behind a
 * blocking progress dialog. The screen closes only when the command succeeds or the user cancels
 * after a failure, and finish returns the current parameter object to the caller.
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
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;

import java.util.Random;

public class TimezoneActivity extends Activity
{
    private final static String TAG = TimezoneActivity.class.getSimpleName();
    /**
     * Bounds and step size for the offset; both buttons clamp to these limits.
     */
    public static final int TZ_ADJUST_MAX = 20;
    public static final int TZ_ADJUST_MIN = -20;
    public static final int TZ_ADJUST_GRADUATION = 1;
    private Peer mPeer;
    private BatteryCamParam mParam;
    private TextView mDigitSign;
    private TextView mDigit1;
    private TextView mDigit0;
    private int mTimeZone;
    /**
     * Offset read when the screen was created; it is restored into mParam if the user gives up
     * after a failed send.
     */
    private int mOriginalTimeZone;

    public void onDownLevelButtonClick(View view)
    {
        // E.g. at -20 a press computes -21, which is clamped back to -20.
        mTimeZone -= TZ_ADJUST_GRADUATION;
        if ( mTimeZone < TZ_ADJUST_MIN)
            mTimeZone = TZ_ADJUST_MIN;
        showTime(mTimeZone);
    }

    public void onUpLevelButtonClick(View view)
    {
        mTimeZone += TZ_ADJUST_GRADUATION;
        if ( mTimeZone > TZ_ADJUST_MAX )
            mTimeZone = TZ_ADJUST_MAX;
        showTime(mTimeZone);
    }

    public void onBackButtonClick(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen itself; the command's success callback or the Cancel
        // button does.
        mParam.setTimeZone(mTimeZone);
        sendCommand();
    }

    public void sendCommand()
    {
        Command command = new Command();
        command.startProgress();
        // When send returns false the dialog is dismissed here and the screen stays open with the
        // edited value, so the user can press Back again.
        if ( !C2CCommander.getInstance().send(command) ) {
            Log.e(TAG, "send BCAM command fail");
            Toast.makeText(this, R.string.Setting_Fail, Toast.LENGTH_SHORT).show();
            command.stopProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get intent and extras
        Intent intent = getIntent();
        mPeer = intent.getParcelableExtra("peer");
        mParam = intent.getParcelableExtra("bcam.param");
        mOriginalTimeZone = mParam.getTimeZone();

        // set layout
        setContentView(R.layout.timezone);

        // get view reference
        mDigitSign = (TextView)findViewById(R.id.timezone_tv_digit_sign);
        mDigit1 = (TextView)findViewById(R.id.timezone_tv_digit1);
        mDigit0 = (TextView)findViewById(R.id.timezone_tv_digit0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading from mParam on every resume discards any button changes not yet sent with
        // Back.
        updateUi();
    }

    @Override
    public void finish() 
    {
        // pass data to caller
        setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam) );

        super.finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void updateUi()
    {
        
        mTimeZone = mParam.getTimeZone();
        showTime(mTimeZone);
    }

    public void showTime(int minute)
    {
        // Splits the offset into a sign and two digits; e.g. 7 shows +07, 15 shows +15, -3 shows
        // -03, -15 shows -15 and 0 shows +00. The two one-character substrings rely on the
        // absolute value staying below 100, which the ±20 clamp keeps.
        if (minute >= 0 && minute < 10){
            mDigitSign.setText( "+" );
            mDigit1.setText( "0" );
            mDigit0.setText( String.valueOf( minute ) );
        }
        else if (minute >= 10) {
            mDigitSign.setText( "+" );
            mDigit1.setText( String.valueOf(minute).substring(0, 1) );
            mDigit0.setText( String.valueOf(minute).substring(1, 2) );
        }
        else if (minute <= -10) {
            mDigitSign.setText( "-" );
            mDigit1.setText( String.valueOf(Math.abs(minute)).substring(0, 1) );
            mDigit0.setText( String.valueOf( Math.abs(minute)).substring(1, 2) );
        }
        else {
            mDigitSign.setText( "-" );
            mDigit1.setText( "0" );
            mDigit0.setText( String.valueOf( Math.abs(minute) ) );
        }
    }

    private class Command extends BatteryCamCommand
    {
        private ProgressDialog mProgressDialog;

        public Command()
        {
            // Each attempt builds a new command with a random first argument in 0 to 999, the
            // current peer and the current parameter object.
            super(new Random().nextInt(1000), 0, TimezoneActivity.this.mPeer, TimezoneActivity.this.mParam, 1);
            mProgressDialog = new ProgressDialog(TimezoneActivity.this);
            // The dialog cannot be dismissed by the user, so the screen waits for a callback or a
            // failed send.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage( getString(R.string.SettingDot3) );
        }

        @Override
        protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param)
        {
            mProgressDialog.dismiss();
            // Replaces the local parameter with the one passed back, so finish returns it to the
            // caller.
            TimezoneActivity.this.mParam = param;
            TimezoneActivity.this.finish();
        }

        @Override
        protected void onCommandFail(int responseCode)
        {
            mProgressDialog.dismiss();
            String message;
            // Known negative codes map to text; any other code is shown as its number.
            switch (responseCode) {
                case -8003:  message = getString(R.string.Forbidden); break;
                case -8002:  message = getString(R.string.Unauthorized); break;
                case -8004:  message = getString(R.string.Remote_Busy); break;
                case -8005:  message = getString(R.string.Remote_Unreached); break;
                case -8006:  message = getString(R.string.Remote_No_Response); break;
                default:     message = String.valueOf(responseCode); break;
            }
            new AlertDialog.Builder(TimezoneActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Setting_Fail) + " (" + message + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry sends a fresh command with the parameter, which already holds the
                        // edited offset.
                        sendCommand();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the screen and returns mParam to the caller with the time
                        // zone it had before.
                        mParam.setTimeZone(mOriginalTimeZone);
                        TimezoneActivity.this.finish();
                    }
                })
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
