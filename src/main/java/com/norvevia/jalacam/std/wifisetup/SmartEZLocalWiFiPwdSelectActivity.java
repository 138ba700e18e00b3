/*
 * Password step of local Wi-Fi setup: it receives the chosen local SSID and a Peer from the
 * previous screen, shows a title fragment with a text input and one Next button, and enables Next
 * only while the typed password is not empty. onCreate builds and commits the fragments before it
 * reads the intent, and onStart configures them through resetView. Next forwards the SSID,
 * password and Peer to the remote Wi-Fi selection screen. Back returns the Peer to the local Wi-Fi
 * selection screen. Both paths finish this activity.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.jalacam.std.Application;

public class SmartEZLocalWiFiPwdSelectActivity extends SmartEZSetupBaseActivity {
    private static final boolean DEBUG = true;
    private static final String TAG = SmartEZLocalWiFiPwdSelectActivity.class.getSimpleName();

    public static final String LOCAL_SSID_TAG = "local_ssid";
    public static final String PEER_TAG = "peer";

    /**
     * Both start empty so that checkPassWordLength can call length() before anything is typed;
     * getIntentInfo replaces mLocalSSID with the extra, which is null if the intent lacks it.
     */
    private String mLocalSSID = "";
    private String mPassWord = "";
    public Peer mPeer;

    public TitleFragment mTitleFragment;
    public SingleButtonFragment mSingleButtonFragment;
    public FragmentTransaction mTranscation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialView must run before resetView in onStart, because resetView uses the fragments
        // that initialFragment creates here.
        initialView();
        getIntentInfo();
    }

    public void getIntentInfo()
    {
        if (DEBUG) Log.d(TAG, "getIntentInfo()");
        Intent intent = getIntent();
        mLocalSSID = intent.getStringExtra(LOCAL_SSID_TAG);

        if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
        mPeer = intent.getParcelableExtra(PEER_TAG);
        if (DEBUG) Log.d(TAG, "get extras, local.ssid(" + mLocalSSID + ")");
    }

    @Override
    protected void onStart() {
        super.onStart();
        resetView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void backAction() {
        Intent intent = new Intent(mContext, SmartEZLocalWiFiSelectActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The Peer goes back with the intent so the selection screen continues the same setup;
        // false chooses the inverse (backward) transition.
        intent.putExtra(SmartEZLocalWiFiSelectActivity.PEER_TAG, (Parcelable) mPeer);
        SmartEZLocalWiFiSelectActivity.startActivity(mContext, false, intent);
        finish();
    }

    public void initialFragment()
    {
        mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {
            @Override
            public void onClickShowPassword() {

            }
        });
        mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {
            @Override
            public void onClickContinueOrNext() {
                continueOrNextAction();
            }
        });
    }

    public void continueOrNextAction()
    {
        Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
        intent.putExtra("local_ssid", mLocalSSID);
        // The password is read from the title fragment's input at click time, not from mPassWord.
        intent.putExtra("local_pwd", mTitleFragment.getInputText());
        intent.putExtra("peer", (Parcelable) mPeer);
        SmartEZRemoteWiFiSelectActivity.startActivity(mContext, true, intent);
        finish();
    }

    public void initialView()
    {
        initialFragment();
        mTranscation = getSupportFragmentManager().beginTransaction();
        mTranscation.replace(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
        mTranscation.replace(R.id.empty_wifisetup_title, mTitleFragment);
        mTranscation.commit();

        mBackBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        mExitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_local_pwd_big));
    }

    public void resetView()
    {
        mTitleFragment.enableContent(false);
        mTitleFragment.enableInput(true);
        mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_pwd_select_tips));
        mSingleButtonFragment.setSingleButtonText(getResources().getString(R.string.button_wifisetup_next));

        // Runs once before the watcher is attached, so on first start, with mPassWord still empty,
        // Next begins disabled.
        checkPassWordLength();
        mTitleFragment.getInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit copies the text into mPassWord and checks it again: typing one
                // character enables Next, and deleting back to zero characters disables it.
                mPassWord = s.toString();
                checkPassWordLength();
            }
        });
    }

    private void checkPassWordLength()
    {
        if (mPassWord.length() > 0) {
            mSingleButtonFragment.enableSingleButton(true);
        } else {
            mSingleButtonFragment.enableSingleButton(false);
        }
    }

    public static void startActivity(Activity activity, boolean forward, Intent intent)
    {
        // Flags are set on the caller's own intent before launch; forward picks the application's
        // forward animation, otherwise the inverse one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(forward){
            Application.startActivityWithAnime(activity, intent);
        }
        else {
            Application.startActivityWithInverseAnime(activity, intent);
        }
    }
}
