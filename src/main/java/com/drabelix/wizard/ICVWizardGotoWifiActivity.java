/*
 * Asks the user to join the camera's own WiFi and detects that in onResume. Both settings buttons
 * open the system WiFi settings. When the user comes back, the connected SSID is matched against
 * the camera_prefix string. On a match, unless setup was cancelled, NewSetupCameraActivity starts
 * with request code 10 and gets the last non-camera SSID seen as its "wifiSSID" extra. A child
 * result of OK or 3 is passed to this screen's caller, which then finishes. Any other result for
 * code 10 sets setupCancelled, so returning while still on the camera network does not relaunch
 * setup at once. The flag clears when a settings button is pressed or a non-camera network is
 * seen.
 */
package com.drabelix.wizard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.drabelix.easyicam.Constants;
import com.drabelix.widget.BubbleButton;

/**
 * This class collects all components of the wizard screen that asks the user to connect to the camera WiFi
 * and implements component action.
 */
public class ICVWizardGotoWifiActivity extends AppCompatActivity {

	private BubbleButton imgBtnBack 		= null;
	private Button btnNext               = null;
    private Button btnNext2               = null;
    private TextView textDescription;
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_SETTING = 1;
    /**
     * Last SSID seen on resume that did not match the camera prefix. It starts empty, and becomes
     * empty without fine location permission or null when no connection info exists.
     */
    private String wifiSSID = "";
    /**
     * Set when setup comes back without success. It stops onResume from restarting setup while the
     * phone is still on the camera network.
     */
    private boolean setupCancelled = false;

    /*
     * this method onCreate is called when this object is created.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icv_wizard_goto_wifi);

		imgBtnBack = (BubbleButton)findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	imgBtnBack.setAAnimationttibute(1.0, 0.2, 5);
            	imgBtnBack.doAniMation(v);
                Intent returnIntent = new Intent();

                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        btnNext2 = (Button) findViewById(R.id.btnNext2);
        btnNext2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets the next resume launch setup again, even if the phone
                // never left the camera network.
                setupCancelled = false;
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });


        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupCancelled = false;
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // The camera_prefix string fills the placeholder in the gotowifi text, so the instructions
        // name the same prefix that isCameraAp matches.
        String descrString = String.format(getText(R.string.gotowifi).toString(), getString(R.string.camera_prefix));

        textDescription = (TextView)findViewById(R.id.textDescription);
        textDescription.setText(descrString);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // The software version string decides which of the two buttons is made visible; both have
        // the same action.
        if (Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera")  ||
                Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") ||
                Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo") ||
                Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect")) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext2.setVisibility(View.VISIBLE);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION:
                int grantResult = grantResults[0];
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10 && (resultCode == RESULT_OK  || resultCode == 3)) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == 10) {
            // Example: the user backs out of setup, RESULT_CANCELED arrives, and the flag turns
            // true. The next onResume still sees the camera SSID but does not relaunch.
            setupCancelled = true;
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // onResume runs on first show and after every return from WiFi settings or setup, so this
        // is where a new connection is noticed.
        String ssid = getConnectedSsid(this);
        if (isCameraAp(ssid) && !setupCancelled) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("wifiSSID", wifiSSID);
            intent.putExtras(bundle);
            intent.setClass(this, NewSetupCameraActivity.class);
            startActivityForResult(intent, 10);
        } else if (!isCameraAp(ssid)) {
            setupCancelled = false;
            wifiSSID = ssid;
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * This method gets connected WiFi SSID.
     *
     * @param context The context.
     * @return The WiFi SSID, an empty string without location permission.
     */
    public String getConnectedSsid(Context context) {
        // The permission check is made on this activity, while the WiFi manager below comes from
        // the passed context's application context.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // getSSID wraps UTF-8 names in double quotes, so the quotes are stripped before the
            // prefix match; "\"CAM_1\"" becomes CAM_1.
            return wifiInfo.getSSID().replaceAll("\"", "");
        }

        // Null when no connection info exists; isCameraAp treats null as not being the camera
        // network.
        return null;
    }

    /** 
     * This method checks if the connected WiFi is camera AP.
     *
     * @param ssid The SSID of the connected WiFi.
     * @return true if the connected WiFi is camera AP, false otherwise.
     */
    public boolean isCameraAp(String ssid) {
        String prefix = getString(R.string.camera_prefix);
        // Null is checked before startsWith, which is case sensitive, so the SSID must begin with
        // the prefix exactly.
        return ((ssid != null) && ssid.startsWith(prefix));
	}

}
