/*
 * Collects a camera's nickname, UID and security code, checks them, saves the device through
 * DatabaseManager and hands its fields back to the calling activity as a RESULT_OK intent. The UID
 * can also come from two other sources. One is a barcode scan result delivered to
 * onActivityResult. The other is a LAN search, which runs Camera.SearchLAN on a worker thread,
 * stores the response in arrResp and posts SEARCH_END to a UI-thread handler that lists the
 * matches in a dialog. RegServer, loaded once in onCreate, is both the suffix appended after "@"
 * to saved UIDs and the filter applied to search results. Layout and validation rules branch on
 * whether Constants.getSoftwareVersion returns one of seven fixed identifiers.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.drabelix.IOTC.Camera;
import com.drabelix.IOTC.st_LanSearchInfo;
import com.drabelix.utility.DlgWaitSetAdv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends AppCompatActivity {
    private EditText edtName;
    private EditText edtUID;
    private EditText edtSecurityCode;
    private Button btnScan, btnSearch, btnOK, btnCancel;
    private LinearLayout funcButton;

    /**
     * Request code checked in onActivityResult; the scan result is read only when it matches and
     * the result code is RESULT_OK.
     */
    private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
    /**
     * Message code posted by NetworkControlTask when a search ends; handleMessage acts on no other
     * code.
     */
    private final int SEARCH_END = 1;
    private static final String ZXING_DOWNLOAD_URL = "http://push.iotcplatform.com/release/BarcodeScanner.apk";
    /**
     * The filter and receiver are registered in onCreate and unregistered in onDestroy, and the
     * two calls must stay paired, since unregistering a receiver that was never registered throws.
     */
    private IntentFilter filter;
    private ResultStateReceiver resultStateReceiver;
    /**
     * A new wait dialog is created for each search, and handleMessage dismisses whichever instance
     * this field holds, so a search must assign it before its thread starts.
     */
    private DlgWaitSetAdv loadingDialog = null;
    /**
     * Shared list of search matches, rebuilt in handleMessage and read by SearchResultListAdapter
     * and the row click listener using list positions as indices; NetworkControlTask also clears
     * it from its worker thread.
     */
    private List<SearchResult> searchList = new ArrayList<SearchResult>();
    /**
     * Raw LAN search response, written by the worker thread before it posts SEARCH_END and read in
     * handleMessage, which also handles it being null or empty.
     */
    private st_LanSearchInfo[] arrResp;
    /**
     * First entry of R.array.RegServerList, or an empty string when that array is empty; set once
     * in onCreate.
     */
    private String RegServer;

    private View.OnClickListener btnScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(this.getText(R.string.dialog_AddCamera));
        setContentView(R.layout.add_device);

        // The receiver only gets broadcasts whose action is this class's fully qualified name.
        filter = new IntentFilter();
        filter.addAction(AddDeviceActivity.class.getName());

        resultStateReceiver = new ResultStateReceiver();
        registerReceiver(resultStateReceiver, filter);

        edtUID = (EditText) findViewById(R.id.edtUID);
        edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
        edtName = (EditText) findViewById(R.id.edtNickName);

        btnScan = (Button) findViewById(R.id.btnScan);
        btnScan.setOnClickListener(btnScanClickListener);

        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(btnSearchOnClickListener);

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(btnCancelOnClickListener);

        funcButton = (LinearLayout) findViewById(R.id.funcButton);

        ScrollView mainScrollView = (ScrollView) findViewById(R.id.addDeviceScrollView);

        // Any Constants.getSoftwareVersion value outside these seven gets a prefilled default
        // security code; the seven listed values get an emptied code field and their own
        // background and button rules.
        if (!Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.icareviewer")
                && !Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.spheraduo")
                && !Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.luvionconnect")
                && !Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.carecamera")
                && !Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.ucarebaby")
                && !Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.mininanny")
                && !Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {

            edtSecurityCode.setText("12345678");
        } else {
            // For the listed values, the scan and search buttons and the funcButton row are hidden
            // while MainActivity.nShowMessageCount is below 10; at 10 or more they stay visible.
            if (MainActivity.nShowMessageCount < 10) {
                btnScan.setVisibility(View.GONE);
                btnSearch.setVisibility(View.GONE);
                funcButton.setVisibility(View.GONE);
            }
            // Three of the seven get a light blue background and the other four get black.
            if (Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.ucarebaby")
                    || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.mininanny")
                    || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
                mainScrollView.setBackgroundColor(Color.parseColor("#7BC8E4"));
            } else {
                mainScrollView.setBackgroundColor(Color.BLACK);
            }
            edtSecurityCode.setText("");
        }

        // Up navigation on the action bar is handled in onOptionsItemSelected as a cancel.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Keeps the soft keyboard closed when the form first appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Falling back to an empty string means later length checks and string concatenation never
        // meet null; with an empty RegServer, btnOK stores the UID without an "@" suffix.
        String[] arr = getResources().getStringArray(R.array.RegServerList);
        if (arr.length > 0)
            RegServer = arr[0];
        else
            RegServer = "";
    }

    /**
     * Takes a UID from a scan result. It reads the SCAN_RESULT string extra, writes it to the UID
     * field and then moves focus to the security code field so the user can type it next.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_GETUID_BY_SCAN_BARCODE && resultCode == RESULT_OK) {
            Bundle bundle2 = intent.getExtras();
            String res = bundle2.getString("SCAN_RESULT");
            String s = intent.getStringExtra("SCAN_RESULT");
            // Only results longer than 20 characters are filtered; shorter ones are kept as is,
            // lowercase included. Example: "AB12-CD34-EF56-GH78-IJ90" has 24 characters, so the
            // dashes are dropped, leaving "AB12CD34EF56GH78IJ90" (20).
            if (s.length() > 20) {
                // keep only upper-case letters and digits
                String invalid = "";
                for (int ii = 0; ii < s.length(); ii++) {
                    if (s.substring(ii, ii + 1).matches("[A-Z0-9]{1}")) {
                        invalid += s.substring(ii, ii + 1);
                    }
                }
                s = invalid;
            }
            edtUID.setText(s);
            edtSecurityCode.requestFocus();
        }
    }

    /**
     * One LAN search match shown in the list dialog: the UID without its "@" suffix and the device
     * IP as text.
     */
    private class SearchResult {
        public SearchResult(String sUID, String sIP, int sPort) {
            this.UID = sUID;
            this.IP = sIP;
        }

        public String UID;
        public String IP;
    }

    /**
     * Reads searchList directly, so each row shows whatever the list holds when the ListView asks;
     * the item id is simply the position.
     */
    private class SearchResultListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public SearchResultListAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        @Override
        public int getCount() {
            return searchList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return searchList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchResult obj = (SearchResult) getItem(position);

            ViewHolder holder;
            // Row recycling: a row is inflated and its two TextViews cached in a ViewHolder tag
            // only when convertView is null; reused rows take the cached holder and skip the
            // findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_device_result, null);
                holder = new ViewHolder();
                holder.uid = (TextView) convertView.findViewById(R.id.uid);
                holder.ip = (TextView) convertView.findViewById(R.id.ip);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.uid.setText(obj.UID);
            holder.ip.setText(obj.IP);

            return convertView;
        }

        public final class ViewHolder {
            public TextView uid;
            public TextView ip;
        }
    }

    /**
     * Starts a LAN search: the wait dialog is shown first and cannot be cancelled.
     * NetworkControlTask then runs on a new thread so the blocking search stays off the UI thread,
     * and the handler closes the dialog on SEARCH_END.
     */
    private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            loadingDialog = new DlgWaitSetAdv(AddDeviceActivity.this, 180000, R.string.tips_waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            AddDeviceActivity activity = AddDeviceActivity.this;
            NetworkControlTask task = new NetworkControlTask(activity);
            Thread thread = new Thread(task);
            thread.start();
        }
    };

    private class ResultStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String nickName = edtName.getText().toString();
            // Surrounding whitespace is trimmed from the UID and security code, while the nickname
            // is kept exactly as typed.
            String uid = edtUID.getText().toString().trim();
            String securityCode = edtSecurityCode.getText().toString().trim();
            if (nickName.length() == 0) {
                MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_camera_name), getText(R.string.ok));
                return;
            }
            if (uid.length() == 0) {
                if (Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.icareviewer")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.spheraduo")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.luvionconnect")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.carecamera")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.ucarebaby")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.mininanny")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
                    MainActivity.showAlert(AddDeviceActivity.this, "", getText(R.string.tips_dev_uid_pwd),
                            getText(R.string.ok));
                } else {
                    MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                            getText(R.string.tips_dev_uid), getText(R.string.ok));
                }
                return;
            } else {
                if (Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.icareviewer")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.spheraduo")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.luvionconnect")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.carecamera")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.ucarebaby")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.mininanny")
                        || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
                    // The listed builds need exactly 14 characters and the others exactly 20; the
                    // checksum below depends on the 14-character length for its substring calls.
                    if (uid.length() != 14) {
                        MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                getText(R.string.tips_dev_uid_character14), getText(R.string.ok));
                        return;
                    }
                } else {
                    if (uid.length() != 20) {
                        MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                getText(R.string.tips_dev_uid_character), getText(R.string.ok));
                        return;
                    }
                }
                if (securityCode.length() == 0) {
                    if (Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.icareviewer")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.spheraduo")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.luvionconnect")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.carecamera")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.ucarebaby")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.mininanny")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
                        MainActivity.showAlert(AddDeviceActivity.this, "", getText(R.string.tips_dev_uid_pwd),
                                getText(R.string.ok));
                    } else {
                        MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                getText(R.string.tips_dev_security_code), getText(R.string.ok));
                    }
                    return;
                } else {
                    // check uid: the last byte must equal the low byte of the sum of the first six
                    if (Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.icareviewer")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.spheraduo")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.luvionconnect")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.carecamera")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.ucarebaby")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.mininanny")
                            || Constants.getSoftwareVersion(AddDeviceActivity.this).equals("com.drabelix.alectobabycam20")) {
                        // Reads the first 12 characters as six hex byte pairs and sums them; the
                        // low byte of the sum must equal the final pair. Example: "01020304050615"
                        // sums 1+2+3+4+5+6 = 21 = 0x15, which matches the final "15". With
                        // "FFFFFF000000" the sum is 765 = 0x2FD, so the final pair must be "FD".
                        String strHex = "";
                        int sum = 0;
                        for (int ii = 0; ii < 12; ii = ii + 2) {
                            strHex = "0x" + uid.substring(ii, ii + 2);
                            int decode = 0;
                            try {
                                // A pair that is not valid hex throws, is logged and adds nothing
                                // to the sum.
                                decode = Integer.decode(strHex);
                                sum += decode;
                            } catch (Exception ex) {
                                Log.e("MainActivity: ", ex.getMessage());
                            }
                        }
                        int sum1 = 0;
                        strHex = "0x" + uid.substring(12, 14);

                        try {
                            sum1 = Integer.decode(strHex);
                        } catch (Exception ex) {
                            // A masked sum always lies in 0..255 and so never equals -1, which
                            // means an unreadable final pair always fails the check.
                            sum1 = -1;
                            Log.e("MainActivity: ", ex.getMessage());
                        }

                        if ((sum & 0x00ff) != sum1) {
                            MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                    getText(R.string.txtIllegalUID), getText(R.string.ok));
                            return;
                        }

                        // This duplicate check runs against MainActivity.DeviceList,
                        // case-insensitively, using uid plus "@" plus RegServer, before uid itself
                        // is given the suffix.
                        String fullUID = uid +  "@" + RegServer;
                        for (DeviceInformation devInfo : MainActivity.DeviceList) {
                            if (fullUID.equalsIgnoreCase(devInfo.UID)) {
                                MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                        getText(R.string.txtDuplicateUID), getText(R.string.ok));
                                return;
                            }
                        }
                    }

                    // From here on uid carries the suffix, so the CameraList comparison, the
                    // database row and the returned dev_uid all use the suffixed form.
                    if (RegServer.length() > 0) {
                        uid += "@" + RegServer;
                    }

                    boolean camera_found = false;
                    for (MyCamera camera2 : MainActivity.CameraList) {
                        if (uid.equalsIgnoreCase(camera2.getUID())) {
                            camera_found = true;
                            break;
                        }
                    }

                    if (camera_found == true) {
                        MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                getText(R.string.tips_add_camera_duplicated), getText(R.string.ok));
                        return;
                    }
                    // With 8 or more entries already in MainActivity.CameraList, the add is
                    // refused.
                    if (MainActivity.CameraList.size() >= 8) {
                        MainActivity.showAlert(AddDeviceActivity.this, getText(R.string.tips_warning),
                                getText(R.string.tips_camera_full), getText(R.string.ok));
                        return;
                    }
                }
            }

            // The row id returned by the insert is sent back as db_id. view_acc is the
            // app_peer_def_acc string and the security code is returned as view_pwd; device name
            // and password are stored and returned empty.
            long dbId = new DatabaseManager(AddDeviceActivity.this).addDevice(nickName, uid, "", "", getString(R.string.app_peer_def_acc), securityCode, 1, 0);
            Toast.makeText(AddDeviceActivity.this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();

            Bundle bundle = new Bundle();
            bundle.putLong("db_id", dbId);
            bundle.putString("dev_nickname", nickName);
            bundle.putString("dev_uid", uid);
            bundle.putString("dev_name", "");
            bundle.putString("dev_pwd", "");
            bundle.putString("view_acc", getString(R.string.app_peer_def_acc));
            bundle.putString("view_pwd", securityCode);
            bundle.putInt("video_quality", 0);
            bundle.putInt("camera_channel", 0);

            // The caller gets every device field in the result extras together with RESULT_OK, and
            // finish() returns control to it.
            Intent myIntent = new Intent();
            myIntent.putExtras(bundle);
            AddDeviceActivity.this.setResult(RESULT_OK, myIntent);
            finish();
        }
    };

    /**
     * Cancel goes through quit(false), the same path as the action bar's up button.
     */
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AddDeviceActivity.this.quit(false);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item cancels like the Cancel button; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                quit(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With reload false, sets RESULT_CANCELED with an empty intent and closes the activity.
     */
    private void quit(boolean reload) {
        if (reload == false) {
            Intent myIntent = new Intent();
            AddDeviceActivity.this.setResult(RESULT_CANCELED, myIntent);
            finish();
        }
    }

    private boolean isSDCardValid() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void startInstall(File tempApkFile) {
        Intent installIntent = new Intent();
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(tempApkFile), "application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    private void startDownload(String url) throws Exception {
        if (URLUtil.isNetworkUrl(url)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = conn.getInputStream();
            if (is == null) {
                return;
            }
            BufferedInputStream bis = new BufferedInputStream(is);
            File tempApkFile = File.createTempFile("BarcodeScanner", ".apk", Environment.getExternalStorageDirectory());
            FileOutputStream outstream = new FileOutputStream(tempApkFile);
            byte[] buffer = new byte[1024];

            while (true) {
                int count = bis.read(buffer);
                if (count <= 0) {
                    break;
                }
                outstream.write(buffer, 0, count);
            }
            try {
                outstream.flush();
                outstream.close();
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            startInstall(tempApkFile);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, which runs once per instance, so this single
        // call matches it.
        unregisterReceiver(resultStateReceiver);
    }

    /**
     * Runs on a worker thread. It clears searchList, performs the blocking Camera.SearchLAN with a
     * 1024-byte buffer, stores the result in arrResp and only then posts SEARCH_END, so the
     * handler always sees the new response.
     */
    private class NetworkControlTask implements Runnable {
        private Activity activity;

        public NetworkControlTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            byte[] searchBytes = new byte[1024];
            searchList.clear();

            arrResp = Camera.SearchLAN(searchBytes, searchBytes.length);

            Message msg = handler.obtainMessage();
            msg.what = SEARCH_END;
            handler.sendMessage(msg);
        }
    }

    /**
     * This handler is created as a field while the activity is built on the main thread, so it is
     * bound to that thread's looper; handleMessage therefore runs on the UI thread and may touch
     * views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == SEARCH_END) {
                loadingDialog.dismiss();

                // Builds the result dialog with a context themed by HoloAlertDialog and the
                // search_device layout, which holds the result list and a Refresh button.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AddDeviceActivity.this, R.style.HoloAlertDialog));
                final AlertDialog dlg = builder.create();
                dlg.setTitle(getText(R.string.dialog_LanSearch));
                dlg.setIcon(android.R.drawable.ic_menu_more);

                LayoutInflater inflater = dlg.getLayoutInflater();
                View layout = inflater.inflate(R.layout.search_device, null);
                dlg.setView(layout);
                ListView listView = (ListView) layout.findViewById(R.id.lstSearchResult);
                Button btnRefresh = (Button) layout.findViewById(R.id.btnRefresh);

                // Rebuilds searchList from arrResp, keeping only entries whose UID has a part
                // after "@" that equals RegServer, ignoring case, and storing the part before "@".
                // Example: with RegServer "srv", "ABCDEF@SRV" is listed as ABCDEF, while
                // "ABCDEF@other" and a UID with no "@" are dropped.
                searchList.clear();
                if (arrResp != null && arrResp.length > 0) {
                    for (st_LanSearchInfo r : arrResp) {
                        if (r.UID != null) {
                            String[] uid_result = r.UID.split("@");
                            if (uid_result.length >= 2) {
                                if (uid_result[1].equalsIgnoreCase(RegServer)) {
                                    // trim() removes leading and trailing characters up to U+0020,
                                    // NULs included, from the IP text.
                                    searchList.add(new SearchResult(uid_result[0], new String(r.IP).trim(), r.port));
                                }
                            }
                        }
                    }
                }
                listView.setAdapter(new SearchResultListAdapter(dlg.getLayoutInflater()));
                // Tapping a row copies that row's UID, without its suffix, into the UID field and
                // closes the dialog; the clicked position indexes searchList directly.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        SearchResult s = searchList.get(arg2);
                        edtUID.setText(s.UID);
                        dlg.dismiss();
                    }
                });

                // Refresh starts a new search the same way btnSearch does and closes this dialog;
                // a fresh dialog appears once that search posts SEARCH_END.
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        loadingDialog = new DlgWaitSetAdv(AddDeviceActivity.this, 180000, R.string.tips_waiting);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();

                        NetworkControlTask task = new NetworkControlTask(AddDeviceActivity.this);
                        Thread thread = new Thread(task);
                        thread.start();
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        }
    };
}
