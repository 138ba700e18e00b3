/*
 * Shows an info screen with the app version, SDK version, registration server, account, live
 * registration state and notification service, and lets the user switch server or notification
 * service. onCreateView binds the views and listeners, onResume fills them and subscribes
 * mC2CRegisterEvent to commands 3 and 4, and onPause unsubscribes it. Each switch listener keeps
 * the tapped item in mSelected and, on OK, starts a worker thread that saves the choice, clears
 * per-peer notification flags, resets notifications, waits two seconds, loads or creates the
 * stored account, registers again, then refreshes the views on the UI thread.
 */
package com.norvevia.jalacam.std;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.AppPreference;
import com.norvevia.common.AppStorage;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CAccount;
import com.norvevia.common.c2c.C2CProcess;

import java.io.File;

public class AppInfoFragment extends Fragment
{
    private static final String TAG = AppInfoFragment.class.getSimpleName();

    /**
     * Set in onCreateView and read by onResume, updateText, checkRegistrationState and the
     * listeners, so they stay null until the view has been inflated.
     */
    private TextView mAppVer;
    private TextView mC2CVer;
    private TextView mRegSrv;
    private TextView mRegAcc;
    private TextView mRegState;
    private TextView mNotify;

    /**
     * Created once in onCreate so that the very object registered in onResume is the one passed to
     * removeProtocolMessageCallback in onPause.
     */
    private C2CRegisterEvent mC2CRegisterEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "app info fragment, onCreateView called");

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.info, container, false);

        mAppVer = (TextView)rootView.findViewById(R.id.info_app_ver);
        mC2CVer = (TextView)rootView.findViewById(R.id.info_c2c_ver);
        mRegSrv = (TextView)rootView.findViewById(R.id.info_reg_srv);
        mRegAcc = (TextView)rootView.findViewById(R.id.info_reg_acc);
        mRegState = (TextView)rootView.findViewById(R.id.info_reg_state);

        View serverButton = rootView.findViewById(R.id.info_srv_change);
        // One listener instance both opens the dialog and receives its item and OK clicks, so its
        // mSelected field carries the tapped item from one call to the next.
        ButtonClickListener buttonEvent = new ButtonClickListener();
        serverButton.setOnClickListener(buttonEvent);

        mNotify = (TextView)rootView.findViewById(R.id.info_notification_type);
        View notifyButton = rootView.findViewById(R.id.info_notification_change);
        ButtonNotifyClickListener buttonNotifyClickListener = new ButtonNotifyClickListener();
        notifyButton.setOnClickListener(buttonNotifyClickListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mC2CRegisterEvent = new C2CRegisterEvent();
    }

    @Override
    public void onResume()
    {
        Log.v(TAG, "app info fragment, onResume called");

        super.onResume();

        // Fallback text kept when the package lookup below throws NameNotFoundException.
        String version = "Get Error";
        try
        {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example versionName 1.4 and versionCode 27 give "1.4 <app_module text> (Build
            // 27)".
            version = packageInfo.versionName + " " + getString(R.string.app_module) + " (Build " + packageInfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        String sdkVersion = "2.4.1.1 (SDK : " + C2CHandle.getInstance().getSDKVersion() + ")";

        String uid = C2CProcess.getInstance().getRegisterUid();
        // Only the part before the first "@" is shown, so "abc@host" displays "abc"; a uid with no
        // "@" is shown whole.
        String [] account = uid.split("@");

        mAppVer.setText(version);
        mC2CVer.setText(sdkVersion);
        mRegAcc.setText(account[0]);

        // updateText fills the server, account and notification fields; checkRegistrationState
        // then sets the online or offline label from the SDK's current flag.
        updateText();
        checkRegistrationState();

        // registration result commands
        final int [] cmdList =
        {
            3,
            4
        };
        // The same command numbers are checked again in C2CRegisterEvent; the subscription lasts
        // only from onResume to onPause.
        C2CProcess.getInstance().addProtocolMessageCallback(mC2CRegisterEvent, cmdList);
    }

    @Override
    public void onPause()
    {
        Log.v(TAG, "app info fragment, onPause called");

        super.onPause();

        // Unsubscribing here pairs with the add in onResume, so registration events reach the
        // fragment only while it is resumed.
        C2CProcess.getInstance().removeProtocolMessageCallback(mC2CRegisterEvent);
    }

    /**
     * Colours the state label green when C2CHandle reports registration done and red otherwise.
     * Only the online branch catches NullPointerException, since its colour lookup needs the
     * activity as a context, while Color.RED is a plain constant.
     */
    private void checkRegistrationState()
    {
        if (C2CHandle.getInstance().isRegistrationDone())
        {
            try
            {
                mRegState.setText(getString(R.string.Online));
                mRegState.setTextColor(ContextCompat.getColor(getActivity(), R.color.style_text_green));
            }
            catch (NullPointerException e)
            {
                Log.e(TAG, "NullPointerException:" + e.toString());
            }

            Log.v(TAG, "state updated, registration done");
        }
        else
        {
            mRegState.setText(getString(R.string.Offline));
            mRegState.setTextColor(Color.RED);

            Log.v(TAG, "state updated, registration fail");
        }
    }

    /**
     * Reads the saved server index to pick the display name from RegServerName, re-reads the
     * account from the registered uid, and maps notification type 0 to the Google label and every
     * other value to the Bronci label. A NullPointerException, such as from getActivity()
     * returning null once the fragment is detached, is logged and the remaining fields keep their
     * old text.
     */
    private void updateText()
    {
        try
        {
            int index = AppPreference.readServerListIndex(getActivity());
            String[] server = this.getResources().getStringArray(R.array.RegServerName);
            mRegSrv.setText(server[index]);

            String uid = C2CProcess.getInstance().getRegisterUid();
            String [] account = uid.split("@");
            mRegAcc.setText(account[0]);

            if(AppPreference.getNotificationType(getActivity())==0)
            {
                //google
                mNotify.setText("Google Notification Service");
            }
            else
            {
                //bronci
                mNotify.setText("Bronci Notification Service");
            }
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "NullPointerException:" + e.toString());
        }
    }

    /**
     * Handles the notification-service chooser: the View click opens a single-choice dialog, and
     * the dialog click either records an item or, on OK, applies the choice on a worker thread.
     */
    private class ButtonNotifyClickListener implements View.OnClickListener, DialogInterface.OnClickListener
    {
        /**
         * Starts as the stored notification type when the dialog opens, so OK without a tap keeps
         * the current type; each item tap overwrites it and the worker thread reads it after OK.
         */
        private int mSelected;

        @Override
        public void onClick(View v)
        {
            try
            {
                String[] array = getResources().getStringArray(R.array.NotificationList);
                int select = AppPreference.getNotificationType(getActivity());
                mSelected = select;

                // The dialog cannot be dismissed by back or an outside touch, and Cancel has no
                // listener, so cancelling changes nothing stored.
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(array, select, this)
                        .setPositiveButton(R.string.OK, this)
                        .setNegativeButton(R.string.Cancel, null)
                        .setCancelable(false)
                        .show();
            }
            catch (NullPointerException e)
            {
                Log.e(TAG, "NullPointerException:" + e.toString());
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // DialogInterface.BUTTON_POSITIVE is -1 while item taps arrive with their index from 0
            // upward, so this test separates OK from a selection.
            if (AlertDialog.BUTTON_POSITIVE == which)
            {
                // The label switches to the restart text at once, before the worker thread touches
                // the registration.
                mRegState.setText(R.string.Restart_Dot3);
                mRegState.setTextColor(Color.RED);

                // Shown here on the UI thread and dismissed by the runnable the worker posts back
                // when it finishes.
                final ProgressDialog progress = ProgressDialog.show(getActivity(),
                        null,getString(R.string.Switch_Dot3));
                // Resources and the context are captured on the UI thread before the thread
                // starts; the file and array lookups below use these captured values.
                final Resources res = getResources();
                final Context context = getActivity();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int buildVer = 0;
                        int index = 0;
                        try
                        {
                            // The new type is saved first; the server index is only read back,
                            // since this dialog does not change the server.
                            AppPreference.setNotificationType(getActivity(), mSelected);

                            index = AppPreference.readServerListIndex(getActivity());
                            PackageManager packageManager = getActivity().getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                            buildVer = packageInfo.versionCode;
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            // MIN_VALUE marks a failed package lookup. On a null activity the
                            // value stays 0 instead.
                            buildVer = Integer.MIN_VALUE;
                            Log.e(TAG, "get build fail");
                        }
                        catch (NullPointerException e)
                        {
                            buildVer = 0;
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        try
                        {
                            // Clears the stored notification flag of every known peer through
                            // Application.setNotificationPeerId with enable false; a null activity
                            // ends the loop and is only logged.
                            Peer [] peerList = PeerManager.getInstance(getActivity()).getPeers();
                            for(Peer peer:peerList)
                            {
                                String peerId = peer.getPeerId();
                                //重置notification
                                Application.setNotificationPeerId(getActivity(),peerId,false);
                            }
                        }
                        catch (NullPointerException e)
                        {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        // Runs after the per-peer flags are cleared, whether or not that loop
                        // completed.
                        C2CHandle.getInstance().resetAllNotification();

                        try
                        {
                            // Pauses two seconds between the notification reset and
                            // re-registration; an interrupt is printed and the work continues.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // The register file is the one MainService keeps the account in.
                        File file = AppStorage.getC2CRegisterDataFile(context, res.getString(R.string.app_suffix), MainService.REGISTER_DATA_KEY);

                        String [] array = res.getStringArray(R.array.RegServerList);
                        String server = "";
                        // An index past the end of RegServerList leaves server empty, e.g. index 3
                        // with three entries gives "".
                        if (array.length > index)
                        {
                            server = array[index];
                        }

                        String uid = "";
                        String password = "";

                        //取用或是產生新的account
                        C2CProcess c2CProcess = C2CProcess.getInstance();
                        C2CAccount account;

                        try
                        {
                            // An existing stored account is reused as is; only a read failure
                            // leads to generating a new one.
                            account = AppStorage.readC2CRegisterData(file);
                        }
                        catch (AppStorage.AppStorageException e)
                        {
                            String [] accountSuffix = res.getStringArray(R.array.AccDomainList);
                            String suffix = "";
                            if (accountSuffix.length > index)
                            {
                                suffix = accountSuffix[index];
                            }
                            // The generated uid is cut at "@" so only the local part is kept, e.g.
                            // "abc@dom" becomes "abc", and the password is derived from that local
                            // part.
                            uid = c2CProcess.generateNewRegisterUid(res.getString(R.string.app_suffix), suffix);
                            uid = uid.split("@")[0];

                            password = c2CProcess.getRegisterPasswordByUid(uid);

                            account = new C2CAccount(uid, password);

                            try
                            {
                                // Saving lets later switches read the same account back; if saving
                                // fails, the failure is only logged and the new account is still
                                // used for this registration.
                                AppStorage.saveC2CRegisterData(file, account);
                                Log.d(TAG, "save C2C register data success");
                            }
                            catch (AppStorage.AppStorageException ex)
                            {
                                Log.e(TAG, "save C2C register data fail");
                            }

                        }

                        // The full registration uid is the stored local part, "@", and the chosen
                        // server, so uid "abc" with server "S" registers as "abc@S".
                        c2CProcess.setRegisterData(server, account.getUid() + "@" + server, account.getPassword());

                        //執行註冊
                        c2CProcess.register();

                        try
                        {
                            // Views may only be touched on the UI thread, so the refresh and
                            // dismissal are posted there; if the fragment has detached,
                            // getActivity() returns null and the resulting NullPointerException is
                            // caught.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateText();
                                    checkRegistrationState();

                                    progress.dismiss();
                                }
                            });
                        }
                        catch (NullPointerException e)
                        {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }
                    }
                }).start();
            }
            else
            {
                // An item tap: which is the item index, kept until OK is pressed.
                mSelected = which;
            }
        }
    } // ButtonNotifyClickListener


    /**
     * Same flow as ButtonNotifyClickListener, but the choice is the registration server: mSelected
     * is saved as the server list index and also used directly to pick the server address and
     * account domain.
     */
    private class ButtonClickListener implements View.OnClickListener, DialogInterface.OnClickListener
    {
        private int mSelected;

        @Override
        public void onClick(View v)
        {
            try
            {
                String[] server = getResources().getStringArray(R.array.RegServerName);
                int i = AppPreference.readServerListIndex(getActivity());
                // The dialog opens with the saved server preselected, and mSelected starts from
                // it, so pressing OK without a tap keeps the current server.
                mSelected = i;

                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(server, i, this)
                        .setPositiveButton(R.string.OK, this)
                        .setNegativeButton(R.string.Cancel, null)
                        .setCancelable(false)
                        .show();
            }
            catch (NullPointerException e)
            {
                Log.e(TAG, "NullPointerException:" + e.toString());
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (AlertDialog.BUTTON_POSITIVE == which)
            {
                mRegState.setText(R.string.Restart_Dot3);
                mRegState.setTextColor(Color.RED);

                final ProgressDialog progress = ProgressDialog.show(getActivity(),
                        null, getString(R.string.Switch_Dot3));
                final Resources res = getResources();
                final Context context = getActivity();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int buildVer = 0;

                        try
                        {
                            //變更設定,保存到preference中
                            AppPreference.saveServerListIndex(getActivity(), mSelected);

                            PackageManager packageManager = getActivity().getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                            buildVer = packageInfo.versionCode;
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            buildVer = Integer.MIN_VALUE;
                            Log.e(TAG, "get build fail");
                        }
                        catch (NullPointerException e)
                        {
                            buildVer = 0;
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        try
                        {
                            Peer [] peerList = PeerManager.getInstance(getActivity()).getPeers();
                            for(Peer peer:peerList)
                            {
                                String peerId = peer.getPeerId();
                                //重置notification
                                Application.setNotificationPeerId(getActivity(),peerId,false);
                            }
                        }
                        catch (NullPointerException e)
                        {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        C2CHandle.getInstance().resetAllNotification();

                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        File file = AppStorage.getC2CRegisterDataFile(context, res.getString(R.string.app_suffix), MainService.REGISTER_DATA_KEY);

                        String [] array = res.getStringArray(R.array.RegServerList);
                        String server = "";
                        // The in-memory mSelected picks the server here and the account domain
                        // below, each with the same empty-string fallback when it is past the
                        // array end.
                        if (array.length > mSelected)
                        {
                            server = array[mSelected];
                        }

                        String uid = "";
                        String password = "";
                        C2CAccount account;
                        C2CProcess c2CProcess = C2CProcess.getInstance();

                        //取用或是產生新的account
                        try
                        {
                            account = AppStorage.readC2CRegisterData(file);
                        }
                        catch (AppStorage.AppStorageException e)
                        {
                            String [] accountSuffix = res.getStringArray(R.array.AccDomainList);
                            String suffix = "";
                            if (accountSuffix.length > mSelected)
                            {
                                suffix = accountSuffix[mSelected];
                            }
                            uid = c2CProcess.generateNewRegisterUid(res.getString(R.string.app_suffix), suffix);
                            uid = uid.split("@")[0];

                            password = c2CProcess.getRegisterPasswordByUid(uid);

                            account = new C2CAccount(uid, password);

                            try
                            {
                                AppStorage.saveC2CRegisterData(file, account);
                                Log.d(TAG, "save C2C register data success");
                            }
                            catch (AppStorage.AppStorageException ex)
                            {
                                Log.e(TAG, "save C2C register data fail");
                            }

                        }

                        //設定註冊資訊
                        c2CProcess.setRegisterData(server, account.getUid() + "@" + server, account.getPassword());
                        // Registration runs with the new server only after setRegisterData has
                        // replaced the previous data.
                        c2CProcess.register();

                        try
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateText();
                                    checkRegistrationState();

                                    progress.dismiss();
                                }
                            });
                        }
                        catch (NullPointerException e)
                        {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }
                    }
                }).start();
            }
            else
            {
                mSelected = which;
            }
        }
    }

    /**
     * Receives protocol messages while subscribed; commands 3 and 4 re-check the registration
     * state and every other command is ignored. The return value is always null.
     */
    private class C2CRegisterEvent implements C2CHandle.ProtocolMessageCallback
    {
        @Override
        public Object receiveProtocolMessage(int id, int cmd, int part, Bundle bundle)
        {
            if ((3 == cmd)||(4 == cmd))
            {
                try
                {
                    // runOnUiThread moves the label update onto the UI thread whatever thread
                    // delivers the message; a null activity after detach is caught and logged.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkRegistrationState();
                        }
                    });
                }
                catch (NullPointerException e)
                {
                    Log.e(TAG, "NullPointerException:" + e.toString());
                }
            }

            return null;
        }
    }
}
