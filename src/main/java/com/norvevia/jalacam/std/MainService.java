/*
 * Runs as a foreground service that keeps the app's C2C account registered and reacts to the
 * protocol events it subscribes to. onCreate builds the status notification, optionally takes a
 * partial wake lock, initializes the shared C2CProcess and attaches the C2CRegisterEvent callback.
 * onStartCommand then picks a registration server from preferences, loads or creates the account
 * file and calls register. Results arrive as callbacks that update the notification, request push
 * notification for each peer on a worker thread, or open CallbackActivity for an incoming message.
 * onDestroy detaches the callback and releases C2CProcess on a helper thread once the worker has
 * stopped.
 */
package com.norvevia.jalacam.std;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bronci.jalacam.R;
import com.norvevia.c2c.C2CHandle.ProtocolMessageCallback;
import com.norvevia.common.AppPreference;
import com.norvevia.common.AppStorage;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CAccount;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.jalacam.std.setup.CallbackActivity;

import java.io.File;

public class MainService extends Service {

    private static final String TAG = MainService.class.getSimpleName();

    /**
     * Local broadcast sent at the end of every onStartCommand, after register has been called.
     */
    public static final String ACTION_SERVICE_READY = "com.norvevia.jalacam.action.SERVICE_READY";

    /**
     * Passed with the suffix to locate the C2C account file. Changing it would stop the existing
     * account from being found and cause a new one to be generated.
     */
    public static final int REGISTER_DATA_KEY = 27574887;

    private C2CProcess mC2CProcess;
    private C2CRegisterEvent mC2CRegisterEvent;
    private WakeLock mWakeLock;
    /**
     * A single builder is reused for every status update. The register callbacks change its icon
     * and text, then showNotification re-posts it under the foreground id.
     */
    private Notification.Builder mNotification;
    /**
     * Worker that requests peer notifications after a successful register. On each new success the
     * old worker is interrupted and replaced; onDestroy joins it before C2CProcess is released.
     */
    private Thread mThdNotification;

    /**
     * Handles the events subscribed in onCreate and returns null in every branch.
     */
    private class C2CRegisterEvent implements ProtocolMessageCallback {

        /**
         * Peer id and line id of the most recent notification request. Event 29 compares its
         * lineId with noticeLineId before marking that peer as set, then clears both fields.
         */
        private String noticePeerId;
        private Integer noticeLineId;

        @SuppressWarnings("unused")
        @Override
        public Object receiveProtocolMessage(int lineId, int event, int errorCode, Bundle info) {
            if (3 == event) {
                // Register OK
                mNotification.setSmallIcon(R.drawable.ic_online);
                mNotification.setContentText(getString(R.string.Register_Done));
                showNotification();
                // A worker left from an earlier register success is interrupted. Its sleep then
                // throws and its loop returns, so only the new worker keeps sending requests.
                if (mThdNotification != null) {
                    if (mThdNotification.isAlive()) {
                        mThdNotification.interrupt();
                    }
                }
                mThdNotification = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String packageName = getApplicationContext().getPackageName();
                        // For the package names in the first test nothing is sent. The per-peer
                        // loop runs only for the package name checked next.
                        if (packageName.equals("com.drabelix.icareviewer") || packageName.equals("com.drabelix.spheraduo") || packageName.equals("com.drabelix.luvionconnect") || packageName.equals("com.drabelix.carecamera")) {
                        }
                        else if (getApplicationContext().getPackageName().equalsIgnoreCase("com.bronci.jalacam")) {
                            PeerManager pm = PeerManager.getInstance(MainService.this);
                            Peer pArray[] = pm.getPeers();
                            for (Peer p : pArray) {
                                String targetPeerId = p.getPeerId();
                                // Skips peers that Application already marks as having
                                // notification set, which the event 29 branch records.
                                if (!Application.isSetNotificationPeerId(MainService.this, targetPeerId)) {
                                    // Type 0 uses the stored push token at the saved server index.
                                    // Any other type uses the C2C register uid instead.
                                    if (0 == AppPreference.getNotificationType(MainService.this)) {
                                        int idx = AppPreference.readServerListIndex(MainService.this);
                                        String[] gcmTokens = AppPreference.readGcmTokens(MainService.this);
                                        if (gcmTokens != null) {
                                            // The index must fall inside the token array; for
                                            // example, idx 1 needs at least two tokens. Otherwise
                                            // this peer is skipped on this pass.
                                            if (gcmTokens.length > idx) {
                                                String gcmToken = AppPreference.readGcmTokens(MainService.this)[idx];
                                                noticeLineId = mC2CProcess.setNotification(gcmToken, targetPeerId, 4, getApplicationContext().getPackageName());
                                                // Each iteration overwrites these fields, so event
                                                // 29 can only confirm the latest request's line.
                                                noticePeerId = targetPeerId;
                                                Log.d(TAG, "GCM : setting notification, " + targetPeerId + " (" + noticeLineId + ")");
                                            }
                                        }
                                    }
                                    else {
                                        noticeLineId = mC2CProcess.setC2CNotification(mC2CProcess.getRegisterUid(), targetPeerId, 4, getApplicationContext().getPackageName());
                                        noticePeerId = targetPeerId;
                                        Log.d(TAG, "IPNS : setting notification, " + targetPeerId + " (" + noticeLineId + ")");
                                    }
                                }
                                try {
                                    // Pauses 500 ms between peers. An interrupt during the pause
                                    // ends the loop; this is how a newer success or onDestroy
                                    // stops this worker.
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        }
                    }
                });
                mThdNotification.start();
            }
            else if (4 == event) {
                // Register fail
                String reason = getString(R.string.Unknown_Reason);
                // Maps known error codes to readable reasons; any other code keeps the unknown
                // reason. The raw code is appended in parentheses either way.
                if (5 == errorCode) {
                    reason = getString(R.string.Server_No_Response);
                }
                else if (4 == errorCode) {
                    reason = getString(R.string.Server_Disconnect);
                }
                else if (31 == errorCode) {
                    reason = getString(R.string.Server_Fail);
                }
                else if (13 == errorCode) {
                    reason = getString(R.string.Forbidden);
                }
                else if (2 == errorCode) {
                    reason = getString(R.string.Unauthorized);
                }
                else if (3 == errorCode) {
                    reason = getString(R.string.Invalid_Account);
                }
                mNotification.setSmallIcon(R.drawable.ic_offline);
                mNotification.setContentText(getString(R.string.Register_Fail) + ", " + reason + " (" + errorCode + ")");
                showNotification();
            }
            else if (29 == event) {
                // add notification ok
                if (getApplicationContext().getPackageName().equalsIgnoreCase("com.bronci.jalacam")) {
                    if (noticeLineId != null) {
                        if (noticePeerId != null) {
                            // Success counts only for the line returned by the last request. A
                            // reply for an older line leaves that peer unmarked, so a later
                            // register success requests it again.
                            if (noticeLineId.intValue() == lineId) {
                                Application.setNotificationPeerId(MainService.this, noticePeerId, true);
                                Log.d(TAG, "setting notification ok (" + noticePeerId + ")");
                                noticeLineId = null;
                                noticePeerId = null;
                            }
                        }
                    }
                }
            }
            else if (30 == event) {
                // add notification fail
                noticePeerId = null;
                // Clearing noticePeerId above means a later success on the same line no longer
                // marks the peer, because the success branch needs both ids.
                Log.d(TAG, "setting notification fail event=" + errorCode + " peer=" + info.getString("peerId"));
            }
            else if (28 == event) {
                // notification message received

                if (!Application.isNotificationProcess()) {
                    // Incoming messages are dropped while Application reports that notification
                    // processing is off, which the log ties to streaming.
                    Log.d(TAG, "IPNS message received, but now is streaming, abort the message");
                    return null;
                }

                String fromPeerId = info.getString("peerId");
                String msg = info.getString("msg");
                String extra = info.getString("appendix");
                Log.d(TAG, "IPNS received! from=" + fromPeerId + " data=" + msg + " appendix=" + extra);

                Peer[] pArray = PeerManager.getInstance(MainService.this).getPeers();
                Peer target = null;
                // Matches the sender case-insensitively. If several peers match, the last one
                // wins; with no match nothing is launched.
                for (Peer p : pArray) {
                    if (p.getPeerId().equalsIgnoreCase(fromPeerId)) {
                        target = p;
                    }
                }

                if (target != null) {

                    String data = msg;
                    int action = 0;

                    Intent[] actArray;
                    actArray = new Intent[1];
                    // NEW_TASK is required because a Service has no activity task to start into.
                    // The peer, the message text and a time of 0 travel as extras.
                    actArray[0] = new Intent(MainService.this, CallbackActivity.class);
                    actArray[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    actArray[0].putExtra("peer", (Parcelable) target).putExtra("msg", data).putExtra("time", action);
                    startActivities(actArray);

                }
            }
            return null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {

        mNotification = new Notification.Builder(this);
        mNotification.setSmallIcon(R.drawable.ic_offline);
        mNotification.setContentTitle(getString(R.string.app_name));
        // Android O and later need a channel before a notification can be posted. The channel id
        // reuses TAG, and low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            mNotification.setChannelId(TAG);
        }
        // Goes foreground at once with the offline icon. The register callbacks later re-post
        // under the same id to change it.
        startForeground(Application.NOTIFY_ID_SERVICE, mNotification.build());

        // A resource flag decides whether to hold a partial wake lock, which keeps the CPU running
        // with the screen off until onDestroy releases it.
        if (getResources().getBoolean(R.bool.KeepCpuAlwaysOn)) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
            Log.w(TAG, "WakeLock enabled, keep CPU always on.");
        }

        // C2CProcess is a shared instance. It is configured and initialized before the callback is
        // added and before onStartCommand calls register.
        mC2CProcess = C2CProcess.getInstance();
        mC2CProcess.showDebugMessage(false);
        mC2CProcess.initialize();
        mC2CProcess.setFastConnection(true);

        mC2CRegisterEvent = new C2CRegisterEvent();
        // Event codes this callback subscribes to; the handler branches carry a label for each
        // code they handle.
        int[] events = { 1, 3, 4, 29, 30, 28 };
        mC2CProcess.addProtocolMessageCallback(mC2CRegisterEvent, events);

        Log.e(TAG, "onCreate");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // read REG_SERVER from preference
        int selected = AppPreference.readServerListIndex(this);
        int regServListLen = getResources().getStringArray(R.array.RegServerList).length;

        // keep the stored index within the server list bounds
        if (selected > (regServListLen - 1)) {
            selected = 0;
            AppPreference.saveServerListIndex(this, 0);
        }

        String[] ssArray = getResources().getStringArray(R.array.RegServerList);
        String selectedServer = ssArray[selected];

        // check package info
        int intBuild = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            intBuild = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get build fail");
        }

        // check account and register
        C2CAccount c2cAccount;
        // The fixed key together with the app suffix names the account file, so the same uid and
        // password are reused on every start.
        int rand = REGISTER_DATA_KEY;
        File dataFile = AppStorage.getC2CRegisterDataFile(this, getString(R.string.app_suffix), rand);
        try {
            // A read failure falls into the catch. There a new uid is generated from the suffix
            // and the domain at the same index as the server, and its password is derived from the
            // uid's local part.
            c2cAccount = AppStorage.readC2CRegisterData(dataFile);
        }
        catch (AppStorage.AppStorageException e) {
            String suffix = getString(R.string.app_suffix);
            String domainName = getResources().getStringArray(R.array.AccDomainList)[selected];
            String newRegNam = mC2CProcess.generateNewRegisterUid(suffix, domainName);
            // Keeps only the part before '@'; for example, user@domain becomes user. The server
            // part is added again below.
            String user = newRegNam.split("@")[0];
            String pass = mC2CProcess.getRegisterPasswordByUid(user);
            c2cAccount = new C2CAccount(user, pass);
            try {
                // If saving fails, the new account is still used for this start but is not stored.
                AppStorage.saveC2CRegisterData(dataFile, c2cAccount);
                Log.d(TAG, "save C2C register data success");
            }
            catch (AppStorage.AppStorageException ee) {
                Log.e(TAG, "save C2C register data fail");
            }
        }

        // The login name pairs the stored uid with the currently selected server; for example, uid
        // abc and server s1 give abc@s1.
        String fullRegNam = c2cAccount.getUid() + "@" + selectedServer;
        String regPassWrd = c2cAccount.getPassword();

        mC2CProcess.setRegisterData(selectedServer, fullRegNam, regPassWrd);
        mC2CProcess.register();

        // notify service ready
        Intent broadcast = new Intent(ACTION_SERVICE_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // if service killed, restart again
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks((Application) getApplication());
        // The callback is detached first, so no further events reach it while the worker and
        // C2CProcess are shut down.
        mC2CProcess.removeProtocolMessageCallback(mC2CRegisterEvent);
        mC2CRegisterEvent = null;

        // The worker is captured in a local and interrupted now. The helper thread joins it before
        // releasing C2CProcess, so the loop no longer calls into a released process, and onDestroy
        // itself does not block on the join.
        final Thread thdNotification = mThdNotification;
        if (thdNotification != null) {
            thdNotification.interrupt();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (thdNotification != null) {
                    try {
                        thdNotification.join();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mC2CProcess != null) {
                    mC2CProcess.release();
                }
                mC2CProcess = null;
            }
        }).start();

        // Leaves the foreground state and removes its notification.
        stopForeground(true);

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
            Log.w(TAG, "WakeLock disabled");
        }

        Log.e(TAG, "onDestroy");
    }

    /**
     * Shows the current status as the service's notification.
     */
    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(Application.NOTIFY_ID_SERVICE, mNotification.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
