/*
 * Hands Wi-Fi credentials to a camera by showing them as a QR code, then waits for the camera to
 * announce itself on the network. A dialog collects the network name and password; the name can be
 * typed, taken from the connected network, or picked from a scan of 2.4 GHz networks that leaves
 * out camera access points. The Next button sends GENERATE_QRCODE to the handler, which encodes
 * the pair on a worker thread and answers with SHOW_QRCODE. Showing the code starts a 120-second
 * timer and a UDP listener: a timeout shows a failure image, while a JSON reply carrying uid and
 * password shows success and, five seconds later, setupComplete stores the camera and returns a
 * result. Stages pass data through fields (bitmap, UID, Password, the dialogs) rather than through
 * message payloads.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import com.bronci.jalacam.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.drabelix.easyicam.DatabaseManager;
import com.drabelix.easyicam.MainActivity;
import com.drabelix.easyicam.MyCamera;
import com.drabelix.utility.DisplayInformation;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.utility.OnlineUdpReciever;
import com.drabelix.utility.WiFiAdmin;
import com.drabelix.widget.BubbleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results: RESULT_CANCELED from the back button, RESULT_OK with the new camera's details, or code
 * 3 with only dev_uid when the camera is already listed.
 */
public class QRCodeActivity extends AppCompatActivity {

    private static final String TAG = "QRCodeActivity";

    private BubbleButton imgBtnBack = null;
    private AlertDialog alertDialog = null;
    private AlertDialog wifiAlertDialog = null;
    private EditText editNetwork, editPassword;
    private ImageButton btnShowPassword = null;
    /**
     * SSIDs shown in the scan-result list; the list adapter reads this same list, so clearing or
     * filling it changes what the dialog shows.
     */
    private ArrayList<String> wifiSsidArray = new ArrayList<String>();
    private DlgWaitSetAdv dialogScanning;

    private WifiScanReceiver wifiReciever;
    /**
     * Written by WifiScanReceiver and read on the UI thread, hence the synchronized wrapper.
     */
    private List<SSID_Info> esarchResult = Collections.synchronizedList(new Vector<SSID_Info>());

    private ImageView qrCodeImageView;
    private Bitmap bitmap;
    /**
     * Holds the generated QR image; the worker thread writes it and the SHOW_QRCODE handler reads
     * it after the message arrives.
     */
    private Thread thread;
    private String EditTextValue;
    /**
     * Requested side length in pixels for the encoded matrix.
     */
    public static final int QRcodeWidth = 500;
    private Timer multicastTimer = null;
    private OnlineUdpReciever onlineUdpReciever = null;
    private String onlineMessage = null;

    /**
     * Filled from the camera's UDP announcement and used by setupComplete; both stay empty until a
     * message parses.
     */
    private String UID = "";
    private String Password = "";

    private static final int GENERATE_QRCODE = 1;
    private static final int SHOW_QRCODE = 2;

    private static final int MSG_MULTICAST_TIMEOUT = 3;
    /**
     * 120000 ms = 2 minutes from showing the QR code until the failure image replaces it.
     */
    private static final int TIMER_MULTICAST_TIMEOUT = 120000; // 120 sec
    private static final int MSG_ONLINE_RECEIVED = 4;

    /**
     * Set once a QR code has been shown, so onResume stops reopening the network dialog.
     */
    private boolean bQRCodeGenerated = false;
    /**
     * Guards MSG_ONLINE_RECEIVED so that repeated announcements schedule setupComplete only once.
     */
    private boolean bComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        imgBtnBack = (BubbleButton) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The animation is started before finish(); the activity closes with
                // RESULT_CANCELED and an empty intent.
                imgBtnBack.setAAnimationttibute(1.0, 0.2, 5.0);
                imgBtnBack.doAniMation(arg0);
                Intent it = new Intent();
                setResult(RESULT_CANCELED, it);
                finish();
            }
        });

        qrCodeImageView = (ImageView) findViewById(R.id.qrCodeImageView);
        button = (Button) findViewById(R.id.button);
        // Lets the user reopen the network dialog and produce a new code after one is shown.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showEnterWifiAlertDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the network dialog on every resume until a code has been generated;
        // showEnterWifiAlertDialog dismisses any earlier dialog first, so dialogs don't stack.
        if (bQRCodeGenerated == false)
            showEnterWifiAlertDialog();
    }

    /**
     * Returns null when the writer rejects its arguments, and lets a WriterException reach the
     * caller.
     */
    Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            // The format expression resolves to the QR_CODE constant, since enum constants are
            // static fields reached through the type.
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.DATA_MATRIX.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException Illegalargumentexception) {

            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        // Walks the matrix row by row into a flat array: with width 500, module (x=3, y=2) lands
        // at index 2*500+3 = 1003.
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {

                // Set modules become black and unset ones white, using the app's color resources.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black) : getResources().getColor(R.color.white);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        // Uses a fixed row stride of 500, the QRcodeWidth value, when copying the pixel array into
        // the bitmap.
        bitmap.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * A network counts as a camera access point when its SSID starts with the camera_prefix string
     * resource; null gives false.
     */
    public boolean isCameraAp(String ssid) {
        String CAMERA_PREFIX = getString(R.string.camera_prefix);
        if (ssid == null)
            return false;
        if (ssid.startsWith(CAMERA_PREFIX)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getConnectedSsid(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo != null) {
            // WifiInfo reports SSIDs in double quotes, so "\"Home\"" becomes Home before it is
            // used as the network name.
            return wifiInfo.getSSID().replaceAll("\"", "");
        } else {
            return null;
        }
    }

    /**
     * Shown when Next is pressed with an empty network name; OK only closes it and leaves the
     * network dialog open.
     */
    private void showNullWifiAlertDialog() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String nullWifiNetwork = this.getResources().getString(R.string.sc_null_wifi);
        SpannableString message = new SpannableString(nullWifiNetwork);
        message.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message.length(), 0);
        sb.append(message);

        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        return;
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        final int textColor = getResources().getColor(R.color.light_blue);
        final Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(textColor);
            positive.invalidate();
        }
        // Centering is applied after show(), since the message view is looked up only once the
        // dialog is shown.
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Opens a blocking wait dialog and registers a one-shot receiver for scan results;
     * WifiScanReceiver dismisses the dialog and unregisters itself when results arrive.
     */
    private void scanWifiAp() {
        dialogScanning = new DlgWaitSetAdv(this, 100, R.string.tips_scanning, null);
        dialogScanning.setCancelable(false);
        dialogScanning.show();


        WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiReciever = new WifiScanReceiver();
        this.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Cleared here so the receiver's results replace, not add to, the SSIDs listed from the
        // previous scan.
        wifiSsidArray.clear();
        mainWifi.startScan();
    }

    private void showEnterWifiAlertDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View viewEnterWifi = li.inflate(R.layout.activity_sc_select_wifi_network, null);

        if (wifiAlertDialog != null) {
            wifiAlertDialog.dismiss();
            wifiAlertDialog = null;
        }

        // The view must be inflated and wired before create() so the field and button listeners
        // exist when the dialog shows.
        wifiAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setView(viewEnterWifi).create();
        findEnterWifiAlertDialogView(viewEnterWifi);
        wifiAlertDialog.setCanceledOnTouchOutside(false);
        wifiAlertDialog.setCancelable(false);
        wifiAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiAlertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(wifiAlertDialog.getWindow().getAttributes());
        // Sets the dialog height to 19/24 of the screen height; on a 1920-pixel screen that is
        // 1520 pixels.
        lp.height = DisplayInformation.getHeightPixels(this) * 19 / 24;
        wifiAlertDialog.getWindow().setAttributes(lp);
    }

    private void findEnterWifiAlertDialogView(View viewEnterWifi) {
        editNetwork = (EditText) viewEnterWifi.findViewById(R.id.editNetwork);
        editNetwork.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the hint only while the field lacks focus and blanks it while the user
                // types.
                if (hasFocus == false) {
                    editNetwork.setHint(R.string.sc_network_hint);
                } else {
                    editNetwork.setHint("");
                }
            }
        });

        wifiSsidArray.clear();

        // Rebuilds the SSID list from the most recent scan, dropping camera access points, so it
        // is ready before any new scan.
        for (int i = 0; i < esarchResult.size(); i++) {
            if (!isCameraAp(esarchResult.get(i).SSID))
                wifiSsidArray.add(esarchResult.get(i).SSID);
        }

        String connectedSsid = getConnectedSsid(this);
        // The system reports "<unknown ssid>" when not connected or without location permission.
        if (!"<unknown ssid>".equals(connectedSsid))
            editNetwork.setText(connectedSsid);

        editPassword = (EditText) viewEnterWifi.findViewById(R.id.editPassword);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    editPassword.setHint(R.string.sc_password_hint);
                } else {
                    editPassword.setHint("");
                }
            }
        });

        Button btnSelectNetwork = (Button) viewEnterWifi.findViewById(R.id.btnNext);
        btnSelectNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String strNetwork = editNetwork.getText().toString();
                if (strNetwork.length() == 0) {
                    showNullWifiAlertDialog();
                } else {
                    // The handler runs GENERATE_QRCODE later on the main thread; the dismissed
                    // dialog's EditText objects still hold the text that the worker thread reads.
                    Message msg = handler.obtainMessage();
                    msg.what = GENERATE_QRCODE;
                    handler.sendMessage(msg);

                    wifiAlertDialog.dismiss();
                    wifiAlertDialog = null;
                }
            }
        });

        ImageButton btnScanWifi = (ImageButton) viewEnterWifi.findViewById(R.id.btnSearchWifi);
        btnScanWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                scanWifiAp();
            }
        });

        btnShowPassword = (ImageButton) viewEnterWifi.findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Switches between hidden and visible password input by comparing the exact input
                // type, then puts the cursor back at the end and swaps the eye icon to match.
                if (editPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editPassword.setSelection(editPassword.getText().length());
                    btnShowPassword.setImageResource(R.drawable.icon_eye_hide_field);
                } else {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editPassword.setSelection(editPassword.getText().length());
                    btnShowPassword.setImageResource(R.drawable.icon_eye_show_field);
                }
            }
        });
    }

    /**
     * Lists wifiSsidArray in a white list with black dividers inside a dialog; tapping an entry
     * fills the network field.
     */
    private void showSearchResult() {

        LinearLayout linearLayout = new LinearLayout(new ContextThemeWrapper(this, R.style.CustomListView));
        linearLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));


        final ListView listView = new ListView(this);
        listView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(2);
        listView.setFadingEdgeLength(1);

        // Forces black item text so entries stay readable on the white background regardless of
        // theme.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wifiSsidArray) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(Color.BLACK);
                return view;
            }
        };

        listView.setAdapter(adapter);
        linearLayout.addView(listView);
        // Stored in the shared alertDialog field, which the item-click listener dismisses.
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ListDialogCustom)).setView(linearLayout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();


        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                String network = wifiSsidArray.get(position);
                editNetwork.setText(network);
                // Clears the password because a different network was chosen.
                editPassword.setText("");
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Runs once per scan: it unregisters itself after the first results and then hands off to the
     * UI thread to show the list.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            esarchResult.clear();
            List<ScanResult> wifiList = mainWifi.getScanResults();
            for (int i = 0; i < wifiList.size(); i++) {

                // keep only 2.4 GHz networks
                int freq = wifiList.get(i).frequency;
                // Keeps 2.4 GHz channels only: 2437 MHz passes, 5180 MHz is dropped.
                if ((freq >= 2400) && (freq <= 2500)) {

                    String SSID = wifiList.get(i).SSID;
                    String subc = wifiList.get(i).capabilities;
                    SSID_Info info = new SSID_Info(SSID, subc);
                    esarchResult.add(info);
                }
            }
            unregisterReceiver(wifiReciever);

            // Dialog and list updates must happen on the UI thread, so they are posted here after
            // the scan list is built.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (dialogScanning != null) {
                        dialogScanning.dismiss();
                        dialogScanning = null;
                    }

                    // Adds non-camera SSIDs to the list that scanWifiAp cleared before starting
                    // the scan.
                    for (int i = 0; i < esarchResult.size(); i++) {
                        if (!isCameraAp(esarchResult.get(i).SSID))
                            wifiSsidArray.add(esarchResult.get(i).SSID);
                    }
                    showSearchResult();
                }
            });
        }
    }

    /**
     * One scan entry: the network name and the capabilities string the scan reported for it.
     */
    private class SSID_Info {
        public String SSID;
        public String Capibility;

        public SSID_Info(String SSID, String Capibility) {
            this.SSID = SSID;
            this.Capibility = Capibility;
        }
    }

    /**
     * Set in onCreate; its click reopens the network dialog.
     */
    private Button button;

    /**
     * Created without an explicit Looper, so it handles messages on the thread that constructs the
     * activity and drives every stage of the flow.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case GENERATE_QRCODE:
                    dialogScanning = new DlgWaitSetAdv(QRCodeActivity.this, 100, R.string.tips_scanning, null);
                    dialogScanning.setCancelable(false);
                    dialogScanning.show();

                    // Stops any listener left from an earlier code so it can't report while a new
                    // code is being made.
                    if (onlineUdpReciever != null) {
                        onlineUdpReciever.stop();
                    }
                    onlineUdpReciever = null;

                    new Thread() {
                        @Override
                        public void run() {

                            String network = editNetwork.getText().toString();
                            String passwrod = editPassword.getText().toString();
                            new WiFiAdmin(QRCodeActivity.this).getWifiIPAdressString();
                            // The QR payload is the network, the literal ;#; separator, then the
                            // password: Home and abc encode as "Home;#;abc".
                            String inputValue = String.format("%s;#;%s", network, passwrod);
                            try {
                                // If encoding throws WriterException, the field keeps its earlier
                                // value and SHOW_QRCODE still follows.
                                bitmap = TextToImageEncode(inputValue);
                            } catch (WriterException e) {
                                e.printStackTrace();
                            }
                            Message message = handler.obtainMessage();
                            message.what = SHOW_QRCODE;
                            handler.sendMessage(message);
                        }
                    }.start();

                    break;

                case SHOW_QRCODE:
                    qrCodeImageView.setImageBitmap(bitmap);
                    if (dialogScanning != null) {
                        dialogScanning.dismiss();
                        dialogScanning = null;
                    }

                    // Cancels the timer from an earlier code so only the latest code's two-minute
                    // window can raise the timeout.
                    if (multicastTimer != null) {
                        multicastTimer.cancel();
                    }
                    multicastTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = handler.obtainMessage();
                            message.what = MSG_MULTICAST_TIMEOUT;
                            handler.sendMessage(message);
                        }
                    };
                    multicastTimer.schedule(task, TIMER_MULTICAST_TIMEOUT);

                    if (onlineUdpReciever != null) {
                        onlineUdpReciever.stop();
                    }
                    onlineUdpReciever = null;
                    // Starts listening for the camera's announcement only after the code is on
                    // screen.
                    recieveOnlineMessage();

                    bQRCodeGenerated = true;
                    break;

                case MSG_MULTICAST_TIMEOUT:
                    if (onlineUdpReciever != null) {
                        onlineUdpReciever.stop();
                    }
                    onlineUdpReciever = null;

                    // Replaces the QR code with the failure image; the user can make a new code
                    // with the button.
                    qrCodeImageView.setImageResource(R.drawable.icv_add_cam_failed);

                    Log.d(TAG, "MSG_MULTICAST_TIMEOUT");
                    break;

                case MSG_ONLINE_RECEIVED:
                    if (bComplete == true)
                        return;
                    bComplete = true;

                    if (onlineUdpReciever != null) {
                        onlineUdpReciever.stop();
                    }
                    onlineUdpReciever = null;
                    qrCodeImageView.setImageResource(R.drawable.icv_add_cam_ok);
                    // Waits 5000 ms so the success image stays visible before setupComplete closes
                    // the activity.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setupComplete();
                        }
                    }, 5000);
                    Log.d(TAG, "MSG_ONLINE_RECEIVED");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Finishes with result code 3 when a listed camera has the received UID, ignoring case;
     * otherwise adds the camera to the database and returns its details with RESULT_OK.
     */
    public void setupComplete() {
        boolean bExist = false;
        String showUid;

        Iterator iter = MainActivity.CameraList.iterator();
        while (iter.hasNext()) {
            MyCamera c = (MyCamera) iter.next();
            showUid = UID;
            if (showUid != null && showUid.equalsIgnoreCase(c.getUID())) {
                bExist = true;
                break;
            }
        }

        Bundle bData = new Bundle();

        if (bExist == false) {
            int num = MainActivity.CameraList.size();
            // With 8 or more cameras listed, it shows a warning and returns without finish(),
            // leaving the activity open.
            if (num >= 8) {
                MainActivity.showAlert(QRCodeActivity.this,
                        getText(R.string.tips_warning),
                        getText(R.string.tips_camera_full),
                        getText(R.string.ok));
                return;
            }

            DatabaseManager databaseManager = new DatabaseManager(QRCodeActivity.this);
            // The database entry and the returned bundle use the default viewer account and the
            // password from the announcement; dev_pwd stays empty.
            long retId = databaseManager.addDevice(getString(R.string.Default_Camera_Name),
                    UID,
                    "",
                    "",
                    getString(R.string.app_peer_def_acc),
                    Password,
                    1,
                    0);
            bData.putLong("db_id", retId);
            bData.putString("dev_nickname", "Camera");
            bData.putString("dev_uid", UID);
            bData.putString("dev_name", "");
            bData.putString("dev_pwd", "");
            bData.putString("view_acc", getString(R.string.app_peer_def_acc));
            bData.putString("view_pwd", Password);
            bData.putInt("video_quality", 0);
            bData.putInt("camera_channel", 0);

            Intent it = new Intent();
            it.putExtras(bData);
            setResult(RESULT_OK, it);
        } else {
            Intent it = new Intent();
            bData.putString("dev_uid", UID);
            it.putExtras(bData);
            setResult(3, it);
        }

        finish();
    }

    /**
     * Each announcement must be JSON with uid and password fields; a message lacking either throws
     * JSONException, which is printed, and the listener keeps waiting.
     */
    public void recieveOnlineMessage() {
        onlineUdpReciever = new OnlineUdpReciever(new OnlineUdpReciever.onOnlineUdpRecievedListener() {

            @Override
            public void onOnlineUdpReceived(String message) {
                Log.d(TAG, "message Received");

                try {
                    JSONObject jsonObj = new JSONObject(message);
                    UID = jsonObj.getString("uid");
                    Password = jsonObj.getString("password");

                    // UID and Password are set before the message is sent, so the handler and
                    // setupComplete see the received values.
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ONLINE_RECEIVED;
                    handler.sendMessage(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        onlineUdpReciever.start();
    }
}
