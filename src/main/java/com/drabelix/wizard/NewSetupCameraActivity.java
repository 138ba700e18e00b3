/*
 * Runs a setup wizard that moves the phone onto a camera's own Wi-Fi access point, asks for the
 * home network name and password, sends them to the camera, then reconnects the phone to the home
 * network and records the camera in the local database. One main-thread Handler acts as a state
 * machine. Each message's what is a SETUP_* step, it is copied into mCurrentState, and the code
 * for each step posts the next step. Wi-Fi scans report back through WifiScanReceiver into
 * esarchResult and wifiSsidArray, which the dialogs and connectToWifi2 then read. CountDownTimers
 * animate the status image and also act as timeouts that show a failure dialog, so each step
 * cancels the shared animationCountDownTimer before starting its own. The step that sends the
 * settings runs on a threadCheckSetupCamera worker, which hands control back by posting to the
 * handler.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.jalacam.utils.WiFiCapability;
import com.drabelix.IOTC.AVIOCTRLDEFs;
import com.drabelix.IOTC.Camera;
import com.drabelix.IOTC.st_LanSearchInfo;
import com.drabelix.easyicam.Constants;
import com.drabelix.easyicam.DatabaseManager;
import com.drabelix.easyicam.MainActivity;
import com.drabelix.easyicam.MyCamera;
import com.drabelix.utility.Alert;
import com.drabelix.utility.DisplayInformation;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.utility.WifiInformation;
import com.drabelix.widget.BubbleButton;
import com.drabelix.wrapper.AVAPIsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Results returned to the caller: RESULT_OK with a Bundle of device fields when a new camera is
 * stored, result code 3 with only dev_uid when the UID is already in MainActivity.CameraList, and
 * RESULT_CANCELED on back, the back button, the cannot-find dialog or a cancelled failure screen.
 */
public class NewSetupCameraActivity extends AppCompatActivity {

    /**
     * Retry limit for empty camera scans. mTrying counts up from 0 on each empty scan and the
     * wizard gives up when it reaches 6, so at most seven scans run: the first scan plus six
     * retries.
     */
    private static final int SCAN_CAMERA_TRYING                 = 6;
    /**
     * A new security code equal to this value, compared without case, is rejected in the
     * change-password dialog.
     */
    private static final String DEFAULT_PWD                     = "123456";
    /**
     * The SETUP_* values are the what codes of handler messages. The usual order is 1, 2, 3, 4, 5,
     * 6, 7. One software version starts at 3. Code 8 is posted by threadCheckSetupCamera only when
     * sendHttpCmd returns false.
     */
    private static final int SETUP_CHECK_WIFI_ENABLE            = 1;
    private static final int SETUP_CONNECT_CAMERA_SSID          = 2;
    private static final int SETUP_ENTER_WIFI_SSID_PASSWORD     = 3;
    private static final int SETUP_SEND_HTTP_COMMAND            = 4;       // send the home Wi-Fi settings to the camera.
    private static final int SETUP_CONNECT_SPECIFIED_WIFI       = 5;       // reconnect to the home Wi-Fi
    private static final int SETUP_P2P_CONNECT                  = 6;
    private static final int SETUP_SUCCESS                      = 7;
    private static final int SETUP_FAIL                         = 8;

    /**
     * The one timer shared by all steps. Several of its onFinish handlers open the cannot-find
     * dialog, so each step cancels it and sets it to null before replacing it; a timer left
     * running would open that dialog later.
     */
    private CountDownTimer animationCountDownTimer;
    private ImageView statusView;
    private TextView textNext;
    /**
     * registerWifi is true only while wifiReciever is registered, and each unregister clears it.
     * The flag stops a second unregisterReceiver call, which the platform rejects with
     * IllegalArgumentException.
     */
    private WifiScanReceiver wifiReciever;
    /**
     * Only scanWifiAp shows this waiting dialog. scanWifiApAndCamera sets it to null, so the
     * receiver has nothing to dismiss on that path.
     */
    private DlgWaitSetAdv dialogScanning;

    private boolean isConnectSuccess = false;
    private boolean isAuthFail = false;
    /**
     * Backs the ArrayAdapter in showSearchResult. During step 1 it holds camera SSIDs, and later
     * it holds non-camera SSIDs for choosing the home network. Both scan methods clear it before
     * they start a scan.
     */
    private ArrayList<String> wifiSsidArray = new ArrayList<String>();

    private ImageButton btnOk = null;
    private Button btnNext = null;
    private BubbleButton imgBtnBack = null;

    private EditText editNetwork;
    private EditText editPassword;
    private ImageButton btnShowPassword;
    /**
     * Shared by the OK, list and cannot-find dialogs, so only the most recent one is kept here,
     * and onPause dismisses only that one.
     */
    private AlertDialog alertDialog = null;
    /**
     * Held apart from alertDialog so that showSearchResult, which overwrites alertDialog, can open
     * above the network dialog while the Next button can still dismiss this one.
     */
    private AlertDialog wifiAlertDialog = null;
    private String newPassword = null;
    /**
     * Filled by sendHttpCmd from the LAN search or from the camera SSID. setupComplete stores this
     * field, while cameraUID is set only after the length check passes.
     */
    private String UID = "";

    /**
     * Filled from the current connection in step 1 or from an intent extra, possibly reset to an
     * empty string by findEnterWifiAlertDialogView, then replaced by the typed name. Step 5
     * reconnects to this SSID.
     */
    private String honeWifiSSID = null;
    /**
     * Chosen from scan results, or copied from WifiInfo.getSSID() in one version's start path,
     * where the quotes are not stripped.
     */
    private String cameraWifiSSID = null;
    private String honeWifiPassword = null;
    /**
     * Stays null until sendHttpCmd accepts a UID of the expected length. goToNextActivity stores
     * this value.
     */
    private String cameraUID = null;

    /**
     * Mirrors the what of the last handled message. WifiScanReceiver reads it to choose between a
     * camera search and a home-network list.
     */
    private int mCurrentState = SETUP_CHECK_WIFI_ENABLE;

    /**
     * One scan entry that passed the 2.4 GHz filter. Capibility holds the raw
     * ScanResult.capabilities text, which WiFiCapability later parses to pick the security type in
     * connectToWifi2.
     */
    private class SSID_Info{
        public String SSID;
        public String Capibility;

        public SSID_Info(String SSID, String Capibility) {
            this.SSID = SSID;
            this.Capibility = Capibility;
        }
    }
    /**
     * Cleared and refilled by each scan result, so it holds only the latest filtered scan. Dialogs
     * and the connect helpers read it on the main thread.
     */
    private List<SSID_Info> esarchResult = Collections.synchronizedList(new Vector<SSID_Info>());

    /**
     * Frames cycled by the step timers every 500 ms. statusIndex wraps to 0 at the array length,
     * giving the order 0, 1, 2, 0.
     */
    private int[] imgStatusConnectToCamera =  { R.drawable.icv_connect_to_camera_01,
            R.drawable.icv_connect_to_camera_02,
            R.drawable.icv_connect_to_camera_03 };

    private int[] imgStatusConnectToRouter =  { R.drawable.icv_connect_cam_to_router_01,
            R.drawable.icv_connect_cam_to_router_02,
            R.drawable.icv_connect_cam_to_router_03 };

    /**
     * Index 0 is shown on success and index 1 on any timeout or failure.
     */
    private int[] imgFinalStatus =  { R.drawable.icv_add_cam_ok,
            R.drawable.icv_add_cam_failed };

    /**
     * Shared by the camera and router animations. It carries over from one array to the other
     * without a reset in some steps, which stays in range only because both arrays have three
     * frames.
     */
    private int statusIndex = 0;
    private int mTrying = 0;
    private boolean alcStyle = false;
    /**
     * When false, the search button first lists the current results. When true, it starts a new
     * scan. It is set to true when the last scan found nothing.
     */
    private boolean searchWIFI = false;
    /**
     * When true, a pick in showSearchResult becomes the camera SSID and starts step 2. When false,
     * the pick fills the network field.
     */
    private boolean showDuplicated = false;
    private boolean registerWifi = false;
    /**
     * Created on the main thread with no Looper argument, so it is bound to the main looper.
     * Messages from threadCheckSetupCamera are therefore handled on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Set before the switch, so a case that stops on isFinishing() still updates the
            // state.
            mCurrentState = msg.what;
            switch (msg.what) {
                case SETUP_CHECK_WIFI_ENABLE:
                    if(isFinishing())
                        break;
                    // The 20-second scan timeout. WifiScanReceiver cancels it when results arrive;
                    // if no results arrive in time, onFinish shows dialog case 1.
                    animationCountDownTimer = new CountDownTimer(20000, 500) {

                        public void onTick(long millisUntilFinished) {
                            statusIndex += 1;
                            if(statusIndex >= imgStatusConnectToCamera.length)
                                statusIndex = 0;
                            statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
                        }

                        public void onFinish() {
                            statusView.setImageResource(imgFinalStatus[1]);
                            showCanNotFindCameraAlertDialog(1);
                        }
                    }.start();
                    // getSSID() wraps a UTF-8 name in quotes, so "\"HomeNet\"" becomes HomeNet
                    // before it is stored as the home network.
                    if (checkWifiEnabled()) {
                        // use the currently connected SSID as the home Wi-Fi.
                        WifiManager wifi_service = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
                        String wifiID = wifiInfo.getSSID();
                        if(wifiID.length() > 0)
                            if(wifiID.charAt(0) == '"' &&
                                    wifiID.charAt(wifiID.length() - 1) == '"')
                                wifiID = wifiID.substring(1, wifiID.length() - 1);

                        setStrHomeWifi(wifiID);
                        // The results arrive in WifiScanReceiver, which looks for camera SSIDs
                        // because mCurrentState is still SETUP_CHECK_WIFI_ENABLE.
                        scanWifiApAndCamera();
                    } else {
                        if (animationCountDownTimer != null) {
                            animationCountDownTimer.cancel();
                            animationCountDownTimer = null;
                        }
                        // The flow pauses until the user accepts. The OK handler registers
                        // wifiStateChangedReceiver, which posts step 1 again once Wi-Fi is on.
                        showCheckWifiEnableAlertDialog();
                    }
                    break;

                case SETUP_CONNECT_CAMERA_SSID:
                    if(isFinishing())
                        break;

                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;
                    }

                    // The overall 30-second limit for joining the camera network. When it ends, it
                    // shows dialog case 2.
                    animationCountDownTimer = new CountDownTimer(30000, 500) {

                        public void onTick(long millisUntilFinished) {
                            statusIndex += 1;
                            if(statusIndex >= imgStatusConnectToCamera.length)
                                statusIndex = 0;
                            statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
                        }

                        public void onFinish() {
                            statusView.setImageResource(imgFinalStatus[1]);
                            showCanNotFindCameraAlertDialog(2);
                        }
                    }.start();
                    // When the phone is already on the camera SSID, joining is skipped and step 3
                    // is posted with no delay.
                    if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraActivity.this, getCameraSsid())) {
                        if (animationCountDownTimer != null) {
                            animationCountDownTimer.cancel();
                            animationCountDownTimer = null;
                        }
                        Message message = handler.obtainMessage();
                        message.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
                        handler.sendMessageDelayed(message, 00);
                    }
                    else {
                        // The 20-second poll checks the connection every 500 ms. On a match it
                        // stops both timers and posts step 3; on timeout it shows case 3.
                        // connectToWifi2 starts this poll only when the camera SSID is in the
                        // latest scan.
                        connectToWifi2(getCameraSsid(), getCameraWifiPassword(), new CountDownTimer(20000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // check if Wi-Fi is connected to the camera SSID
                                if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraActivity.this, getCameraSsid())) {
                                    cancel();
                                    if (animationCountDownTimer != null) {
                                        animationCountDownTimer.cancel();
                                        animationCountDownTimer = null;
                                    }
                                    Message message = handler.obtainMessage();
                                    message.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
                                    handler.sendMessageDelayed(message, 00);
                                }
                            }

                            @Override
                            public void onFinish() {
                                showCanNotFindCameraAlertDialog(3);
                            }
                        }, true);
                    }
                    break;
                // Stops the animation. The flow then waits on the network dialog until Next posts
                // step 4.
                case SETUP_ENTER_WIFI_SSID_PASSWORD:
                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;
                    }
                    showEnterWifiAlertDialog();
                    break;
                case SETUP_SEND_HTTP_COMMAND:

                    if(isFinishing())
                        break;

                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;

                    }

                    // Animation only: the empty onFinish adds no timeout. Progress depends on the
                    // worker thread posting step 5.
                    animationCountDownTimer = new CountDownTimer(30000, 500) {

                        public void onTick(long millisUntilFinished) {
                            statusIndex += 1;
                            if(statusIndex >= imgStatusConnectToRouter.length)
                                statusIndex = 0;
                            statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);
                        }

                        public void onFinish() {
                        }
                    }.start();

                    // sendHttpCmd runs on a worker because it sleeps between LAN-search retries
                    // and sends up to three IO control requests.
                    new threadCheckSetupCamera().start();
                    break;
                case SETUP_CONNECT_SPECIFIED_WIFI:

                    if(isFinishing())
                        break;

                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;

                    }

                    // Restarts the router animation from its first frame.
                    statusIndex = 0;
                    statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);

                    // This animation runs for the same 45 seconds as the reconnect poll below and
                    // raises case 5 when it ends.
                    animationCountDownTimer = new CountDownTimer(45000, 500) {

                        public void onTick(long millisUntilFinished) {
                            statusIndex += 1;
                            if(statusIndex >= imgStatusConnectToRouter.length)
                                statusIndex = 0;
                            statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);
                        }

                        public void onFinish() {
                            statusView.setImageResource(imgFinalStatus[1]);
                            showCanNotFindCameraAlertDialog(5);
                        }
                    }.start();

                    // When the phone is already back on the home SSID, step 6 is posted after 500
                    // ms with no reconnect.
                    if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraActivity.this, getStrHomeWifi())) {
                        Message message = handler.obtainMessage();
                        message.what = SETUP_P2P_CONNECT;
                        handler.sendMessageDelayed(message, 500);
                    }
                    else {
                        // The 45-second reconnect poll checks once a second. The cancelled flag
                        // makes any later onTick or onFinish return at once, so a success cannot
                        // be followed by setupFail(2).
                        CountDownTimer timer = new CountDownTimer(45000, 1000) {
                            boolean cancelled = false;
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if(cancelled) {
                                    cancel();
                                    return;
                                }
                                // check if Wi-Fi is connected to the home SSID
                                if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraActivity.this, getStrHomeWifi())) {
                                    cancelled = true;
                                    cancel();
                                    Message message = handler.obtainMessage();
                                    message.what = SETUP_P2P_CONNECT;
                                    handler.sendMessageDelayed(message, 500);
                                }
                            }

                            @Override
                            public void onFinish() {
                                if(cancelled) {
                                    cancel();
                                    return;
                                }
                                setupFail(2);
                            }
                        };
                        // connectToWifi2 starts this poll only when the home SSID is in
                        // esarchResult. Otherwise only the animation timer above ends the step.
                        connectToWifi2(getStrHomeWifi(), getStrWifiPassword(), timer, false);
                    }
                    break;
                // Stops the animation and posts success after 500 ms.
                case SETUP_P2P_CONNECT:
                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;
                    }
                    Message message = handler.obtainMessage();
                    message.what = SETUP_SUCCESS;
                    handler.sendMessageDelayed(message, 500);
                    break;
                case SETUP_SUCCESS:
                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;
                    }

                    statusView.setImageResource(imgFinalStatus[0]);
                    // setupComplete is posted to run 5 seconds later, so the UI stays responsive
                    // while the success image is shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips setupComplete if the activity began finishing during the
                            // 5-second wait, for example after the user pressed back.
                            if (!isFinishing())
                                setupComplete();
                        }
                    }, 5000);
                    break;

                // Shows the failure image. runOnUiThread called from this main-thread handler runs
                // the Runnable at once, so the 2-second sleep happens inside this call.
                case SETUP_FAIL:
                    if (animationCountDownTimer != null) {
                        animationCountDownTimer.cancel();
                        animationCountDownTimer = null;
                    }

                    statusView.setImageResource(imgFinalStatus[1]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    private Handler p2pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                bundle.getByteArray("data");
            }
        }
    };

    /**
     * findView must run before startRunSetup, which sets the image on statusView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icv_wizard_connect_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // In this software version the home SSID comes from the launching intent's wifiSSID extra,
        // so that intent must carry extras.
        if(Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
            setStrHomeWifi(getIntent().getExtras().getString("wifiSSID"));
        }

        findView();

        startRunSetup();
    }

    /**
     * Builds a custom framework action bar holding only a title view set to the sensor title
     * string.
     */
    private void createActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View customActionBarView = layoutInflater.inflate(
                R.layout.actionbar_sc_title, null);
        TextView textTitle = (TextView) customActionBarView
                .findViewById(R.id.textTitle);

        textTitle.setText(R.string.sc_title_sensor);
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Does not call super. The result is set explicitly to RESULT_CANCELED before finish().
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void findView() {

        // btnOk stays hidden but is still the single entry point to goToNextActivity. performClick
        // runs its listener whatever its visibility.
        btnOk = (ImageButton) findViewById(R.id.imgBtnNext);

        btnOk.setVisibility(View.GONE);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToNextActivity();
            }
        });

        // Only these three software versions wire btnNext, and it forwards to btnOk.
        if (Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") ||
                Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny") ||
                Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
            btnNext = (Button) findViewById(R.id.btnNext);

            btnNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    btnOk.performClick();
                }
            });
        }

        statusView = (ImageView) findViewById(R.id.statusView);

        imgBtnBack = (BubbleButton) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Plays the bubble animation, then finishes at once with RESULT_CANCELED.
                imgBtnBack.setAAnimationttibute(1.0, .2, 5.0);
                imgBtnBack.doAniMation(v);

                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    /**
     * Stores the device under cameraUID, which is null unless sendHttpCmd accepted a UID. It
     * returns the same Bundle keys as setupComplete, but with a fixed nickname and view password.
     */
    private void goToNextActivity() {
        DatabaseManager db = new DatabaseManager(this);
        long id = db.addDevice("New Camera", getCameraUID(), "", "", getString(R.string.app_peer_def_acc), "12345678", 1, 0);
        Toast.makeText(this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();

        Bundle bundle = new Bundle();
        bundle.putLong("db_id", id);
        bundle.putString("dev_nickname", "New Camera");
        bundle.putString("dev_uid", getCameraUID());
        bundle.putString("dev_name", "");
        bundle.putString("dev_pwd", "");
        bundle.putString("view_acc", getString(R.string.app_peer_def_acc));
        bundle.putString("view_pwd", "12345678");
        bundle.putInt("video_quality", 0);
        bundle.putInt("camera_channel", 0);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismisses only the dialog held in alertDialog, and unregisters the scan receiver so it
        // cannot be unregistered twice later.
        if (this.alertDialog != null)
            alertDialog.dismiss();

        if(registerWifi == true) {
            unregisterReceiver(wifiReciever);
            registerWifi = false;
        }
        super.onPause();
    }

    public String getCameraSsid() {
        return this.cameraWifiSSID;
    }

    public void setCameraSsid(String cameraWifiSSID) {
        this.cameraWifiSSID = cameraWifiSSID;
    }

    public String getStrHomeWifi() {
        return this.honeWifiSSID;
    }

    public void setStrHomeWifi(String strHomeWifi) {
        this.honeWifiSSID = strHomeWifi;
    }

    public String getStrWifiPassword() {
        return this.honeWifiPassword;
    }

    public void setStrWifiPassword(String strWifiPassword) {
        this.honeWifiPassword = strWifiPassword;
    }

    /**
     * Read from a string resource rather than a field, so every camera is joined with the same
     * password.
     */
    public String getCameraWifiPassword() {
        return getString(R.string.camera_password);
    }

    public String getCameraUID() {
        return this.cameraUID;
    }

    public void setCameraUID(String strUID) {
        this.cameraUID = strUID;
    }

    /**
     * Accepts SSIDs starting with the resource prefix. A null SSID returns false.
     */
    public boolean isCameraAp(String ssid) {
        String camera_prifix = getString(R.string.camera_prefix);
        if (ssid != null && ssid.startsWith(camera_prifix)) {
            return true;
        } else if (ssid != null && ssid.startsWith("iCareView")) {              // also accept iCareView SSIDs.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from onCreate and again when the failure screen returns RESULT_FIRST_USER. It resets
     * the retry count and the animation frame before posting the first step.
     */
    private void startRunSetup() {                              // start run setup.

        mTrying = 0;
        statusIndex = 0;
        Message message = handler.obtainMessage();

        // This version assumes the phone is already on the camera network. It takes the current
        // SSID as the camera SSID and goes straight to step 3 with the router image.
        if(Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
            WifiManager wifi_service = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            setCameraSsid(wifiInfo.getSSID());
            message.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
            statusView.setImageResource(imgStatusConnectToRouter[statusIndex]);
        }
        else {
            message.what = SETUP_CHECK_WIFI_ENABLE;
            statusView.setImageResource(imgStatusConnectToCamera[statusIndex]);
        }

        handler.sendMessage(message);
    }

    /**
     * A missing WifiManager counts as Wi-Fi being off.
     */
    private boolean checkWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registered only by the OK button of the enable-Wi-Fi dialog.
     */
    private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi state changes are watched until the state is ENABLED. The receiver then
            // unregisters itself, so it runs the Wi-Fi check step (home SSID and camera scan) once.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                unregisterReceiver(wifiStateChangedReceiver);

                Message message = handler.obtainMessage();
                message.what = SETUP_CHECK_WIFI_ENABLE;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Cannot be cancelled, so OK is the only way out; it switches Wi-Fi on and waits for the state
     * broadcast.
     */
    private void showCheckWifiEnableAlertDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String prefix_txt = getResources().getString(R.string.sc_turn_on_wifi);

        SpannableString ss1 = new SpannableString(prefix_txt);
        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, prefix_txt.length(), 0);
        ssb.append(ss1);

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(NewSetupCameraActivity.this, R.style.AlertDialogCustom))
                .setMessage(ss1)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            registerReceiver(wifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                            wifiManager.setWifiEnabled(true);
                            dialog.cancel();

                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        // The button is styled after show() because AlertDialog creates its buttons and message
        // view only when shown; before that, getButton returns null.
        int dialogBtnColorLight = getResources().getColor(R.color.light_blue);
        Button positiveButton = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(dialogBtnColorLight);
            positiveButton.invalidate();
        }
        TextView mTextView = (TextView) alertDialog.findViewById(android.R.id.message);
        mTextView.setGravity(Gravity.CENTER);
    }

    /**
     * WifiConfiguration expects quoted SSIDs and keys, so MyNet becomes "MyNet".
     */
    private String quotes(String s) {
        return "\"" + s + "\"";
    }

    // securityType: 1 = WEP, 2 and 3 = WPA/WPA2, anything else = open network.
    private WifiConfiguration searchSSIDAndConnectAction(String ssid, String password, int securityType) {
        // Builds the configuration only; the caller adds it. The WEP branch stores the key in slot
        // 0, the WPA branch sets preSharedKey, and the open branch sets key management to NONE
        // with no key.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = quotes(ssid);

        if (securityType == 1) {
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.wepKeys[0] = quotes(password);
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (securityType == 2 || securityType == 3) {
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.preSharedKey = quotes(password);
        } else {
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedAuthAlgorithms.clear();
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return wifiConfig;
    }

    /**
     * Reuses a saved configuration with the same SSID or adds a new one with a quoted
     * preSharedKey. Either way the priority is one above the highest saved, so it is preferred
     * over them.
     */
    private void connectToWifi(String ssid, String password, final CountDownTimer timer, boolean canceled) {
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int netId = -1;
        WifiConfiguration wifiConfig = getWifiConfiguration(ssid);
        if (wifiConfig == null) {
            wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
            wifiConfig.priority = getMaxWifiPriority() + 1;
            netId = mWifiManager.addNetwork(wifiConfig);
        } else {
            wifiConfig.priority = getMaxWifiPriority() + 1;
            netId = mWifiManager.updateNetwork(wifiConfig); // update existing config
        }
        // The new network is enabled only when setWifiEnabled reports success. disableOthers is
        // false here, so other saved networks stay enabled.
        final boolean changeSsidResult = mWifiManager.setWifiEnabled(true);
        if (changeSsidResult) {
            List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration configuration : configurations) {
                if (configuration.networkId == netId) {
                    mWifiManager.enableNetwork(configuration.networkId, false);
                }
            }
        }

        mWifiManager.reconnect();

        if (timer != null)
            timer.start();
    }


    /**
     * Looks up the SSID in the latest scan, ignoring case, to learn its security type, builds a
     * matching configuration and forces a switch to it. The timer starts only after the connect
     * calls.
     */
    private void connectToWifi2(String ssid, String password, final CountDownTimer timer, boolean canceled) {

        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int i;
        int netId = -1;

        for (i = 0; i < esarchResult.size(); i++) {
            if (esarchResult.get(i).SSID.equalsIgnoreCase(ssid)) break;
        }

        // The loop ends with i equal to the size when nothing matched. In that case nothing is
        // configured and the timer is not started.
        if (i >= esarchResult.size()) return;

        WiFiCapability cap = WiFiCapability.parseWiFiCapabilities(esarchResult.get(i).Capibility);
        WifiConfiguration wifiConfig = searchSSIDAndConnectAction(ssid, password, cap.getAuthorizationType());
        netId = addNetwork(mWifiManager, wifiConfig);

        // A negative id means both addNetwork attempts failed. The code then falls back to a saved
        // configuration with that SSID, or adds a plain one with a preSharedKey.
        if (netId < 0) {

            wifiConfig = getWifiConfiguration(ssid);
            if (wifiConfig == null) {
                wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = String.format("\"%s\"", ssid);
                wifiConfig.preSharedKey = String.format("\"%s\"", password);
                wifiConfig.priority = getMaxWifiPriority() + 1;
                netId = mWifiManager.addNetwork(wifiConfig);
            } else {
                wifiConfig.priority = getMaxWifiPriority() + 1;
                netId = wifiConfig.networkId;
            }
        }
        // Disconnects first, then enables with disableOthers true, so the phone is pushed to join
        // this network rather than stay on the current one.
        mWifiManager.disconnect();

        mWifiManager.enableNetwork(netId, true);

        mWifiManager.reconnect();

        if (timer != null)
            timer.start();
    }

    /**
     * Retries once with quotes stripped, so "\"Cam\"" is retried as Cam. This changes the SSID on
     * the configuration passed in.
     */
    private int addNetwork(WifiManager wifiManager, WifiConfiguration wifiConfig) {

        int newNetId = wifiManager.addNetwork(wifiConfig);

        if (newNetId == -1) {
            wifiConfig.SSID = wifiConfig.SSID.replaceAll("\"", "");
            newNetId = wifiManager.addNetwork(wifiConfig);
        }
        return newNetId;
    }

    /**
     * Compares each saved SSID with its quotes stripped to the given name, with case, and returns
     * the first match. A null list gives null.
     */
    private WifiConfiguration getWifiConfiguration(String ssid) {
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (int i = 0; i < configuredNetworks.size(); i++) {
                WifiConfiguration wifiConfig = configuredNetworks.get(i);
                if (wifiConfig.SSID.replaceAll("\"", "").equals(ssid)) {
                    return wifiConfig;
                }
            }
        }
        return null;
    }

    /**
     * Starts from 0, so negative priorities are ignored. For saved priorities 3, 7 and 2 it
     * returns 7, and the caller assigns 8.
     */
    private int getMaxWifiPriority() {
        int maxWifiPriority = 0;
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (int i = 0; i < configuredNetworks.size(); i++) {
                WifiConfiguration wifiConfig = configuredNetworks.get(i);
                if (maxWifiPriority < wifiConfig.priority) {
                    maxWifiPriority = wifiConfig.priority;
                }
            }
        }
        return maxWifiPriority;
    }
    /**
     * nCase tells which path gave up: 1 is the scan timeout, 2 the camera-join animation, 3 the
     * camera-join poll, 5 the home-reconnect animation, and 6 the exhausted scan retries. It is
     * shown with the current SSID only when MainActivity.nShowMessageCount is at least 10.
     */
    private void showCanNotFindCameraAlertDialog(int nCase) {
        if(isFinishing())
            return;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String prefix_txt = getResources().getString(R.string.sc_can_not_find_camera);
        String string_to_be_displayed = getConnectedSsid(this);

        SpannableString ss1 = null;
        if( MainActivity.nShowMessageCount >= 10 ) {
            ss1 = new SpannableString(prefix_txt + " " + string_to_be_displayed + " "+ nCase);
        } else {
            ss1 = new SpannableString(prefix_txt);
        }
        ssb.append(ss1);

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(NewSetupCameraActivity.this, R.style.AlertDialogCustom))
                .setMessage(ss1)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        int dialogBtnColorLight = getResources().getColor(R.color.light_blue);
        Button positiveButton = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(dialogBtnColorLight);
            positiveButton.invalidate();
        }
        TextView mTextView = (TextView) alertDialog.findViewById(android.R.id.message);
        mTextView.setGravity(Gravity.CENTER);
    }

    /**
     * Replaces any open network dialog. The title feature is requested before show(), as the
     * platform requires for window features.
     */
    private void showEnterWifiAlertDialog() {
        View mylayoutView = LayoutInflater.from(this).inflate(R.layout.activity_sc_select_wifi_network, null);

        if(this.wifiAlertDialog != null) {
            this.wifiAlertDialog.dismiss();
            this.wifiAlertDialog = null;
        }

        this.wifiAlertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(NewSetupCameraActivity.this, R.style.AlertDialogCustom))
                .setView(mylayoutView)
                .create();

        findEnterWifiAlertDialogView(mylayoutView);
        wifiAlertDialog.setCanceledOnTouchOutside(false);
        wifiAlertDialog.setCancelable(false);

        wifiAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiAlertDialog.show();

        // change height after get content view
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(wifiAlertDialog.getWindow().getAttributes());
        int height = DisplayInformation.getHeightPixels(NewSetupCameraActivity.this);
        height = height * 19 / 24;
        params.height = height;

        wifiAlertDialog.getWindow().setAttributes(params);
    }

    private void findEnterWifiAlertDialogView(View layoutView) {
        editNetwork = (EditText) layoutView.findViewById(R.id.editNetwork);
        // The hint is cleared while the field has focus and restored when focus leaves.
        editNetwork.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    editNetwork.setHint(R.string.sc_network_hint);
                } else {
                    editNetwork.setHint("");
                }
            }
        });

        // Lists non-camera SSIDs from the latest scan and checks, ignoring case, whether the home
        // SSID is among them.
        wifiSsidArray.clear();
        boolean fountIt = false;
        int i = 0;
        for (i = 0; i < esarchResult.size(); i++) {
            if (!isCameraAp(esarchResult.get(i).SSID)) {
                if(esarchResult.get(i).SSID.equalsIgnoreCase(getStrHomeWifi()))
                    fountIt = true;
                wifiSsidArray.add(esarchResult.get(i).SSID);
            }
        }

        // The field is prefilled if the home SSID was found, or if the scan is empty. Otherwise
        // the home SSID is cleared. For example, home Office with a scan of Lab and Office is
        // prefilled; a scan of only Lab is not.
        if(fountIt)
            editNetwork.setText(getStrHomeWifi());
        else {
            if (esarchResult.size() == 0) {
                editNetwork.setText(getStrHomeWifi());
            } else {
                setStrHomeWifi("");
            }
        }

        // With no results, the search button starts a new scan rather than showing an empty list.
        if(esarchResult.size() == 0)
            searchWIFI = true;
        else
            searchWIFI = false;

        editPassword = (EditText) layoutView.findViewById(R.id.editPassword);
        editPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    editPassword.setHint(R.string.sc_password_hint);
                } else {
                    editPassword.setHint("");
                }
            }
        });

        Button btnNext = (Button) layoutView.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the network name must be non-empty; an empty password is passed on as is.
                if (editNetwork.getText().toString().length() == 0) {
                    showNullWifiAlertDialog();
                } else {
                    setStrHomeWifi(editNetwork.getText().toString());
                    setStrWifiPassword(editPassword.getText().toString());

                    wifiAlertDialog.dismiss();
                    wifiAlertDialog = null;

                    Message message = handler.obtainMessage();
                    message.what = SETUP_SEND_HTTP_COMMAND;
                    handler.sendMessageDelayed(message, 500);

                }
            }
        });

        ImageButton btnSearchWifi = (ImageButton) layoutView.findViewById(R.id.btnSearchWifi);

        btnSearchWifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first press shows the current list. Later presses start a new scan through
                // scanWifiAp.
                if(!searchWIFI ) {
                    showSearchResult();
                    searchWIFI = true;
                } else
                    scanWifiAp();
            }
        });

        btnShowPassword = (ImageButton) layoutView
                .findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between hidden and visible password types by exact input-type match,
                // then moves the cursor to the end of the text.
                if (editPassword.getInputType() == (android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    editPassword
                            .setInputType(android.text.InputType.TYPE_CLASS_TEXT
                                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editPassword.setSelection(editPassword.getText().length());
                    btnShowPassword
                            .setImageResource(R.drawable.icon_eye_hide_field);
                } else {
                    editPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editPassword.setSelection(editPassword.getText().length());
                    btnShowPassword
                            .setImageResource(R.drawable.icon_eye_show_field);
                }
            }
        });
    }

    /**
     * Informs only. It can be closed with back, and OK simply closes it.
     */
    private void showNullWifiAlertDialog() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String prefix_txt = getResources().getString(R.string.sc_null_wifi);

        SpannableString ss1 = new SpannableString(prefix_txt);
        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, prefix_txt.length(), 0);
        ssb.append(ss1);

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(NewSetupCameraActivity.this, R.style.AlertDialogCustom))
                .setMessage(ss1)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        int dialogBtnColorLight = getResources().getColor(R.color.light_blue);
        Button positiveButton = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(dialogBtnColorLight);
            positiveButton.invalidate();
        }
        TextView mTextView = (TextView) alertDialog.findViewById(android.R.id.message);
        mTextView.setGravity(Gravity.CENTER);
    }

    /**
     * Handles one scan result per registration. It refreshes esarchResult, unregisters itself,
     * then acts according to mCurrentState.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(isFinishing())
                return;

            WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResult;
            // Cancelling the timer here stops the 20-second scan timeout as soon as any result
            // arrives.
            esarchResult.clear();
            if (animationCountDownTimer != null) {
                animationCountDownTimer.cancel();
                animationCountDownTimer = null;
            }

            scanResult = wifiService.getScanResults();

            // keep only 2.4 GHz networks
            for (int i = 0; i < scanResult.size(); i++) {
                // Keeps 2400–2500 MHz inclusive, so 2437 is kept and 5180 is dropped.
                if((scanResult.get(i).frequency) >= 2400  &&
                        (scanResult.get(i).frequency) <= 2500) {
                    SSID_Info info = new SSID_Info(scanResult.get(i).SSID, scanResult.get(i).capabilities);
                    esarchResult.add(info);
                }
            }

            if(registerWifi == true) {
                registerWifi = false;
                unregisterReceiver(wifiReciever);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Closes the waiting dialog from scanWifiAp; it is null on the camera-scan
                    // path.
                    if (dialogScanning != null) {
                        dialogScanning.dismiss();
                        dialogScanning = null;
                    }

                    // In step 1, exactly one camera SSID is used automatically. Several open a
                    // picker with showDuplicated set. None leads to a rescan or to giving up.
                    if (mCurrentState == SETUP_CHECK_WIFI_ENABLE) {
                        for (int i = 0; i < esarchResult.size(); i++ ) {
                            if (isCameraAp(esarchResult.get(i).SSID)) {
                                wifiSsidArray.add(esarchResult.get(i).SSID);
                            }
                        }

                        if (wifiSsidArray.size() == 1) {
                            setCameraSsid(wifiSsidArray.get(0));
                            Message message = handler.obtainMessage();
                            message.what = SETUP_CONNECT_CAMERA_SSID;
                            handler.sendMessage(message);
                        } else if(wifiSsidArray.size() > 1) {
                            showDuplicated = true;
                            showSearchResult();
                        }else {
                            // When the retries run out, a debug-style list of every SSID is shown
                            // if nShowMessageCount is at least 10; otherwise case 6 is shown.
                            if (mTrying >= SCAN_CAMERA_TRYING) {
                                if( MainActivity.nShowMessageCount >= 10 ) {
                                    wifiSsidArray.clear();
                                    for (int i = 0; i < esarchResult.size(); i++ ) {
                                        wifiSsidArray.add(esarchResult.get(i).SSID);
                                    }
                                    showDuplicated = true;
                                    showSearchResult();
                                } else {
                                    showCanNotFindCameraAlertDialog(6);
                                }
                            } else {
                                // Each rescan re-enters step 1, which starts a fresh 20-second
                                // timer and a new scan.
                                if (animationCountDownTimer != null) {
                                    animationCountDownTimer.cancel();
                                    animationCountDownTimer = null;
                                }
                                mTrying++;
                                Message message = handler.obtainMessage();
                                message.what = SETUP_CHECK_WIFI_ENABLE;
                                handler.sendMessage(message);
                            }
                        }
                    } else {
                        // In other states the scan was started by scanWifiAp for the home network,
                        // so only non-camera SSIDs are listed.
                        for (int i = 0; i < esarchResult.size(); i++) {
                            if (!isCameraAp(esarchResult.get(i).SSID)) {
                                wifiSsidArray.add(esarchResult.get(i).SSID);
                            }
                        }
                        showSearchResult();
                    }
                }
            });
        }
    }

    /**
     * Shows a waiting dialog that cannot be cancelled; the receiver dismisses it when results
     * arrive.
     */
    private void scanWifiAp() {

        if(isFinishing())
            return;

        dialogScanning = new DlgWaitSetAdv(this, 100, R.string.tips_scanning, null );
        dialogScanning.setCancelable(false);
        dialogScanning.show();

        WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The receiver registered before is unregistered here, before wifiReciever is replaced.
        if(registerWifi == true) {
            unregisterReceiver(wifiReciever);
            registerWifi =  false;
        }
        wifiReciever = new WifiScanReceiver();

        registerWifi = true;
        registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiSsidArray.clear();
        wifiService.startScan();
    }

    private void scanWifiApAndCamera() {

        // No waiting dialog on this path; the step 1 animation serves as the timeout.
        dialogScanning = null;

        if(isFinishing())
            return;

        WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(registerWifi == true) {
            unregisterReceiver(wifiReciever);
            registerWifi = false;
        }
        wifiReciever = new WifiScanReceiver();

        registerWifi = true;
        registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiSsidArray.clear();
        wifiService.startScan();
    }

    /**
     * The adapter is bound directly to wifiSsidArray, and the text color is forced to black so
     * entries show on the white list background.
     */
    private void showSearchResult() {
        LinearLayout linearLayout = new LinearLayout(new ContextThemeWrapper(NewSetupCameraActivity.this,
                R.style.CustomListView));
        linearLayout.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(this);
        listView.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(2);
        listView.setFadingEdgeLength(1);

        listView.setAdapter(new ArrayAdapter<String>(NewSetupCameraActivity.this,
                android.R.layout.simple_list_item_1, wifiSsidArray) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view
                        .findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                return view;
            }
        });

        linearLayout.addView(listView);

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                NewSetupCameraActivity.this, R.style.ListDialogCustom))
                .setView(linearLayout)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();

        // Cancel closes the list without changing the state or showDuplicated.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // With showDuplicated set, the pick becomes the camera SSID and starts step 2.
                // Otherwise a different pick fills the network field and clears the password.
                String selectedSsid = wifiSsidArray.get(position);

                if(showDuplicated) {
                    showDuplicated = false;
                    setCameraSsid(selectedSsid);
                    Message message = handler.obtainMessage();
                    message.what = SETUP_CONNECT_CAMERA_SSID;
                    handler.sendMessage(message);
                }
                else if (!selectedSsid.equals(editNetwork.getText().toString())) {
                    editNetwork.setText(selectedSsid);
                    editPassword.setText("");
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Runs on the worker thread. It finds the camera's UID and sends it the home SSID and
     * password.
     */
    private boolean sendHttpCmd() {

        byte[] cameraResult = new byte[1024];
        String home_ssid = getStrHomeWifi();
        String home_pwd = getStrWifiPassword();
        st_LanSearchInfo[] Camera_Result = Camera.SearchLAN(cameraResult, 1024);
        int k = 0;
        // The LAN search is called up to four times: the first call plus three retries, each
        // followed by a one-second sleep.
        while (Camera_Result == null) {
            if (k >= 3)
                break;
            Camera_Result = Camera.SearchLAN(cameraResult, 1024);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            k++;
        }

        if (Camera_Result == null) {

            // camera not found on the LAN: build the UID from the camera SSID suffix.
            String tempCameraSsid = getCameraSsid();
            // getCameraSsid() must be non-null and at least six characters long, because this line
            // is outside the try.
            this.UID = tempCameraSsid.substring(tempCameraSsid.length() - 6);

            try {
                // Parses the six characters as hex. Non-hex text throws, is logged, and leaves UID
                // as the raw six characters. For example, ABCDEF is 11259375, which is at least
                // 786432, so the first prefix is used.
                int tmpUID = Integer.decode("0x" + UID);
                if (tmpUID >= (786432)) {             // tmpUID > 0xbffff
                    UID = "000C43" + UID;
                } else {
                    UID = "60F281" + UID;
                }

                int checusum = 0;
                // Adds the six byte pairs of the 12-character ID and keeps the low byte. For
                // 000C43ABCDEF: 0+12+67+171+205+239 = 694, and 694 & 255 = 182, giving the suffix
                // B6.
                for (int i = 0; i < 12; i += 2) {
                    String temp = "0x" + UID.substring(i, i + 2);
                    try {
                        int tempp = Integer.decode(temp);
                        checusum += tempp;
                    } catch (Exception e) {
                        Log.e("MainActivity: ", e.getMessage());
                    }
                }
                checusum &= 255;
                String mySuffix = String.format("%02X", checusum);
                UID = UID + mySuffix + "@p2p.example";
            } catch (Exception e) {
                Log.e("MainActivity: ", e.getMessage());
            }
        } else if (Camera_Result != null) {
            if (Camera_Result.length > 0) {
                this.UID = Camera_Result[0].UID;
            }
        }

        int length = 35;
        if(Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
            length = 31;
        }

        int result = -1;
        // The request is sent only for a UID of the expected length, retrying up to three times
        // until the result is non-negative. The SSID and password bytes use the platform default
        // charset.
        if (this.UID.length() == length) {           // check UID length
            setCameraUID(this.UID);
            byte[] setWifiReq = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(
                    home_ssid.getBytes(), home_pwd.getBytes(), (byte) 0, (byte) 0);
            int k2 = 0;
            int ioType[] = new int[1];
            byte[] cameraResult2 = new byte[1024];
            while (result < 0) {
                if (k2 >= 3)
                    break;
                // 834: set Wi-Fi request
                result = AVAPIsWrapper.avSendIOCtrlByUID(this.UID, "setupuser", "YOUR_CAMERA_PASSWORD", 834,
                        setWifiReq, setWifiReq.length, ioType, cameraResult2, cameraResult2.length);
                k2++;
            }
        }

        Log.i("NewSetupCameraActivity", "sendHttpCmd = " + result);
        // This always returns true, whatever the LAN search or send result. threadCheckSetupCamera
        // therefore always goes on to SETUP_CONNECT_SPECIFIED_WIFI.
        return true;
    }

    /**
     * Opens the failure screen with request code 10. Its answer comes back through
     * onActivityResult.
     */
    public void setupFail(int errorCode) {

        synchronized (this) {
            Log.i("NewSetupCameraActivity", "setupFail");
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(NewSetupCameraActivity.this, SetupCameraFailActivity.class);
                intent.putExtra("errorCode", errorCode);
                startActivityForResult(intent, 10);
            }
        });
    }

    /**
     * Looks for a camera with the same UID, ignoring case. A new camera is refused with an alert
     * when eight are already listed; in that case it returns without finishing.
     */
    public void setupComplete() {

        isConnectSuccess = true;
        boolean bSameUid = false;
        MyCamera aLreadycamera;
        Iterator<MyCamera> cameraIterator = MainActivity.CameraList.iterator();
        while (cameraIterator.hasNext()) {
            aLreadycamera = cameraIterator.next();
            if (this.UID.equalsIgnoreCase(aLreadycamera.getUID())) {
                bSameUid = true;
                break;
            }
        }
        Bundle bundle = new Bundle();
        if (bSameUid == false) {
            if (MainActivity.CameraList.size() >= 8) {
                MainActivity.showAlert(NewSetupCameraActivity.this, getText(R.string.tips_warning), getText(R.string.tips_camera_full), getText(R.string.ok));
                return;
            }
            DatabaseManager dbManager = new DatabaseManager(this);
            long id = dbManager.addDevice(getString(R.string.Default_Camera_Name),
                    UID, "", "", getString(R.string.app_peer_def_acc), getString(R.string.app_peer_def_pwd), 1, 0);

            bundle.putLong("db_id", id);
            bundle.putString("dev_nickname", "Camera");
            bundle.putString("dev_uid", this.UID);
            bundle.putString("dev_name", "");
            bundle.putString("dev_pwd", "");
            bundle.putString("view_acc", getString(R.string.app_peer_def_acc));
            bundle.putString("view_pwd", getString(R.string.app_peer_def_pwd));
            bundle.putInt("video_quality", 0);
            bundle.putInt("camera_channel", 0);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent();
            bundle.putString("dev_uid", this.UID);
            intent.putExtras(bundle);
            // Result code 3 tells the caller that this UID was already listed; only dev_uid is
            // returned.
            setResult(3, intent);
        }

        finish();
    }

    /**
     * Handles the failure screen. RESULT_CANCELED is passed to this activity's caller,
     * RESULT_FIRST_USER restarts the wizard, and any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                setResult(resultCode, data);
                finish();
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                startRunSetup();
            }
        }
    }

    /**
     * Built like the network dialog, but it replaces whatever dialog alertDialog holds and uses
     * the same 19/24 screen height.
     */
    public void showChangeSecurityCodeAlertDialog() {
        View mylayoutView = LayoutInflater.from(this).inflate(R.layout.dialog_sc_resetpwd, null);

        if(this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }

        this.alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(NewSetupCameraActivity.this, R.style.AlertDialogCustom))
                .setView(mylayoutView)
                .create();

        findChangeSecurityCodeAlertDialogView(mylayoutView);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();

        // change height after get content view
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alertDialog.getWindow().getAttributes());
        int height = DisplayInformation.getHeightPixels(NewSetupCameraActivity.this);
        height = height * 19 / 24;
        params.height = height;

        alertDialog.getWindow().setAttributes(params);
    }

    private void findChangeSecurityCodeAlertDialogView(View layoutView) {
        final EditText edtNewPassword = (EditText) layoutView.findViewById(R.id.edtNewPassword);
        edtNewPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    edtNewPassword.setHint(R.string.sc_network_hint);
                } else {
                    edtNewPassword.setHint("");
                }
            }
        });

        final EditText edtConfirmPassword = (EditText) layoutView.findViewById(R.id.edtConfirmPassword);
        edtConfirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    edtConfirmPassword.setHint(R.string.sc_password_hint);
                } else {
                    edtConfirmPassword.setHint("");
                }
            }
        });

        ImageButton btnSave = (ImageButton) layoutView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPwd = edtNewPassword.getText().toString();
                String confirmPwd = edtConfirmPassword.getText().toString();

                // Checks run in order: both fields filled, not the default code, then both fields
                // equal ignoring case, so abcD and ABCd pass.
                if (newPwd.length() == 0 || confirmPwd.length() == 0) {
                    Alert.showToast(NewSetupCameraActivity.this, getText(R.string.tips_all_field_can_not_empty).toString());
                    return;
                }

                if (newPwd.equalsIgnoreCase(DEFAULT_PWD)) {
                    Alert.showToast(NewSetupCameraActivity.this, getText(R.string.tips_fail_set_password).toString());
                    return;
                }

                if (!newPwd.equalsIgnoreCase(confirmPwd)) {
                    Alert.showToast(NewSetupCameraActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString());
                    return;
                }

                synchronized (NewSetupCameraActivity.this) {
                }
            }
        });

        final ImageButton btnShowNewPassword = (ImageButton) layoutView.findViewById(R.id.btnShowNewPassword);
        btnShowNewPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("SetupWizard", "InputType: " + edtNewPassword.getInputType());
                if (edtNewPassword.getInputType() == (android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    edtNewPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    edtNewPassword.setSelection(edtNewPassword.getText().length());
                    btnShowNewPassword.setImageResource(R.drawable.icon_eye_hide_field);
                } else {
                    edtNewPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edtNewPassword.setSelection(edtNewPassword.getText().length());
                    btnShowNewPassword.setImageResource(R.drawable.icon_eye_show_field);
                }
            }
        });

        final ImageButton btnShowConfirmPassword = (ImageButton) layoutView.findViewById(R.id.btnShowConfirmPassword);
        btnShowConfirmPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("SetupWizard", "InputType: " + edtConfirmPassword.getInputType());
                if (edtConfirmPassword.getInputType() == (android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    edtConfirmPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    edtConfirmPassword.setSelection(edtConfirmPassword.getText().length());
                    btnShowConfirmPassword.setImageResource(R.drawable.icon_eye_hide_field);
                } else {
                    edtConfirmPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edtConfirmPassword.setSelection(edtConfirmPassword.getText().length());
                    btnShowConfirmPassword.setImageResource(R.drawable.icon_eye_show_field);
                }
            }
        });
    }

    private static boolean isConnectedViaWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Strips every quote from the current SSID, so "\"Home\"" becomes Home. A null WifiInfo gives
     * null.
     */
    public static String getConnectedSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID().replaceAll("\"", "");
        }
        return null;
    }

    /**
     * Returns only by posting to handler: step 5 after 500 ms when sendHttpCmd returns true, step
     * 8 otherwise. Each path first cancels the router animation.
     */
    class threadCheckSetupCamera extends Thread {

        public threadCheckSetupCamera() {
        }

        public void run() {
            if (!sendHttpCmd()) {
                if(animationCountDownTimer != null) {
                    animationCountDownTimer.cancel();
                    animationCountDownTimer = null;
                }

                Message message = handler.obtainMessage();
                message.what = SETUP_FAIL;
                handler.sendMessageDelayed(message, 500);
            } else {
                if(animationCountDownTimer != null) {
                    animationCountDownTimer.cancel();
                    animationCountDownTimer = null;
                }

                Message message = handler.obtainMessage();
                message.what = SETUP_CONNECT_SPECIFIED_WIFI;
                handler.sendMessageDelayed(message, 500);
            }
        }
    }

}
