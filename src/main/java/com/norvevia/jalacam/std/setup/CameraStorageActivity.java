/*
 * Queries a camera's SD card over the C2C command channel and shows its free and total space as
 * text and as a progress bar. onCreate reads the peer from the intent and builds one query command
 * that the activity reuses, and every onResume sends it while a cancelable progress dialog waits.
 * A success fills the text and animates the bar. A failure opens an alert whose Retry resends the
 * same command and whose Cancel closes the screen. Cancelling the progress dialog sets a flag that
 * makes both callbacks return early, then finishes the activity.
 */
package com.norvevia.jalacam.std.setup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CCommander;
import com.norvevia.common.c2c.SDCardCommand;

import java.util.Locale;
import java.util.Random;

public class CameraStorageActivity extends Activity
{
    private static final String TAG = CameraStorageActivity.class.getSimpleName();

    private Peer mPeer;
    private SDCardQueryCommand mCommand;
    private TextView mTextView;
    private ProgressBar mProgressBar;

    /**
     * Finishes with the same left-slide transition that onBackPressed applies, so both ways of
     * leaving look alike.
     */
    public void onBackButtonClick(View view)
    {
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // This must come before the command is built below, because the SDCardQueryCommand
        // constructor hands mPeer to its superclass.
        mPeer = getIntent().getParcelableExtra("peer");

        setContentView(R.layout.cam_storage);
        mProgressBar = (ProgressBar) findViewById(R.id.cam_stroage_progress);
        mTextView = (TextView) findViewById(R.id.cam_storage_msg);

        // One command object per activity instance; every send, including each Retry from the
        // failure dialog, reuses it.
        mCommand = new SDCardQueryCommand(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Sent on every resume, so coming back to this screen refreshes the figures; send itself
        // skips the request while the progress dialog is still up.
        mCommand.send();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Query command that owns its progress dialog and turns the response into either the storage
     * display or a retry alert.
     */
    private class SDCardQueryCommand extends SDCardCommand implements DialogInterface.OnCancelListener
    {
        private ProgressDialog mProgressDialog;
        /**
         * Set only by onCancel and never cleared, so once the user cancels, any response that
         * arrives later is ignored.
         */
        private boolean mFlag = false;

        public SDCardQueryCommand(Context context)
        {
            // A new random value from 0 to 999 is passed as the first argument each time an
            // instance is built.
            super(new Random().nextInt(1000), 0, mPeer, 0);
            mProgressDialog = new ProgressDialog(context);
            // The back key can cancel the dialog but a touch outside cannot, and a cancel reaches
            // onCancel through the listener set below.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(this);
            mProgressDialog.setMessage(getString(R.string.Quering_Dot3));
        }

        public synchronized void send()
        {
            // The showing dialog marks a request in flight, so repeated calls (resume plus Retry,
            // for example) do not send twice.
            if (!mProgressDialog.isShowing())
            {
                mProgressDialog.show();

                // When the commander refuses the command, the dialog is only dismissed and no
                // message is shown, leaving the screen as it was.
                if (!C2CCommander.getInstance().send(this))
                {
                    Log.e(TAG, "send SDCard query command fail");
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onCommandSuccess(SDCardCommand sender)
        {
            if (mFlag)
                return;

            mProgressDialog.dismiss();

            int result = sender.rspGetResult();
            double totalSpace = sender.rspGetTotalSpace();
            double freeSpace = sender.rspGetFreeSpace();

            // A result of 0 is treated as a failed query, and the text and bar are left unchanged.
            if(result == 0)
            {
                Toast.makeText(CameraStorageActivity.this, "Query Fail (Result 0)", Toast.LENGTH_SHORT).show();
                return;
            }

            // Each value is divided by 1024 twice before printing, so a free space of 2,097,152
            // prints as 2.00.
            String msg = String.format(Locale.getDefault(), "Surplus %.2f GB (Total %.2f GB)", (freeSpace/1024/1024), (totalSpace/1024/1024));
            mTextView.setText(msg);

            // Share of the card that is free, for example 1.5 free of 6.0 total gives 100 * 1.5 /
            // 6.0 = 25.
            int percent = (int) (100.0 * freeSpace / totalSpace);
            // Animates the bar from its current progress to the new percentage over 250 ms,
            // slowing toward the end.
            ObjectAnimator animator = ObjectAnimator.ofInt(mProgressBar, "progress", percent);
            animator.setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }

        @Override
        protected void onCommandFail(int error)
        {
            if (mFlag)
                return;

            mProgressDialog.dismiss();

            // Codes not listed in the switch keep their numeric text, so the message still shows
            // which error came back.
            String errorStr = String.valueOf(error);
            switch(error)
            {
                case -8003:
                    errorStr = getString(R.string.Forbidden);
                    break;

                case -8002:
                    errorStr = getString(R.string.Unauthorized);
                    break;

                case -8004:
                    errorStr = getString(R.string.Remote_Busy);
                    break;

                case -8005:
                    errorStr = getString(R.string.Remote_Unreached);
                    break;

                case -8006:
                    errorStr = getString(R.string.Remote_No_Response);
                    break;
            }

            // Not cancelable, so the user has to choose Retry or Cancel to leave it.
            new AlertDialog.Builder(CameraStorageActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Query_Fail) + " (" + errorStr + ")")
                    .setCancelable(false)
                    .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Calls the enclosing command's send, which shows the progress dialog
                            // again and resends the request.
                            send();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                            overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
                        }
                    })
                    .show();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // The flag is set before finishing so a response that arrives afterwards does not
            // touch dialogs or views of the closing activity.
            mFlag = true;
            finish();
        }
    }
}
