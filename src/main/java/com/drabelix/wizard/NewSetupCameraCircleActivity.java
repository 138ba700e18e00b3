/*
 * Runs a step-by-step Android setup that moves a camera onto the phone's home Wi-Fi. A Handler
 * created with the activity drives the steps by their Message.what codes and records the current
 * one in mCurrentState. The steps are: check Wi-Fi, scan for the camera's access point, join it,
 * ask for the home network and password, find the camera on the LAN and send it those credentials,
 * then show success. Scan results are shared through esarchResult and wifiSsidArray, which
 * WifiScanReceiver fills and the connect, prefill and list-dialog code reads. On success the Next
 * button stores the camera in the database and returns its details to the caller; failures open
 * SetupCameraFailActivity or a dialog that finishes the screen.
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
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.jalacam.utils.WiFiCapability;
import com.drabelix.IOTC.AVIOCTRLDEFs;
import com.drabelix.IOTC.Camera;
import com.drabelix.IOTC.st_LanSearchInfo;
import com.drabelix.easyicam.DatabaseManager;
import com.drabelix.utility.Alert;
import com.drabelix.utility.CircleView;
import com.drabelix.utility.CircleViewAnimation;
import com.drabelix.utility.DisplayInformation;
import com.drabelix.utility.DlgWaitSetAdv;
import com.drabelix.utility.WifiInformation;
import com.drabelix.wrapper.AVAPIsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class NewSetupCameraCircleActivity extends Activity{
	/**
	 * Step codes sent as Message.what to handler; the handler stores each code in mCurrentState
	 * before acting, so the scan receiver and the list dialog can tell which step asked for a
	 * scan.
	 */
	private static final int SETUP_CHECK_WIFI_ENABLE = 1;
	private static final int SETUP_CONNECT_CAMERA_SSID = 2;
	private static final int SETUP_ENTER_WIFI_SSID_PASSWORD = 3;
	private static final int SETUP_SEND_HTTP_COMMAND = 4;
	private static final int SETUP_CONNECT_SPECIFIED_WIFI = 5;
	private static final int SETUP_P2P_CONNECT = 6;
	private static final int SETUP_SUCCESS = 7;
	/**
	 * A new security code equal to this value, compared ignoring case, is rejected by the save
	 * button in the change-code dialog.
	 */
	private static final String DEFAULT_PWD = "123456";
    private CircleViewAnimation circleViewAnimation;
    private CircleView circleView;
    private TextView textDesc;
    private TextView textNext;
    private TextView textWait;
    /**
     * Created and registered anew for each scan by scanWifiAp or scanWifiApAndCamera, and
     * unregistered by itself after the first results arrive.
     */
    private WifiScanReceiver wifiReciever;
    private boolean isConnectSuccess = false;
    private boolean isAuthFail = false;
    /**
     * Backs the list dialog's adapter directly; it is cleared before each scan and filled by
     * WifiScanReceiver with camera SSIDs during the check step, or with the other SSIDs otherwise.
     */
    private ArrayList<String> wifiSsidArray = new ArrayList<String>();
    private ImageButton btnOk = null;
    private ImageButton imgBtnBack = null;
    private ImageButton btnShowPassword=null;
    private AlertDialog alertDialog = null;
    private AlertDialog wifiAlertDialog = null;
    private String newPassword=null;
    private EditText editNetwork;
    private EditText editPassword;
    /**
     * Home network name, first read from the current connection and later replaced by what the
     * user types; it is set to "" when the name is not in the latest 2.4 GHz scan.
     */
    private String honeWifiSSID=null;
    private String cameraWifiSSID=null;
    private String honeWifiPassword=null;
    /**
     * Set by sendHttpCmd to the UID of the first camera found on the LAN, and saved by
     * goToNextActivity.
     */
    private String cameraUID=null;
    /**
     * Shown only for scans started from the search button; scanWifiApAndCamera sets it to null, so
     * the receiver has nothing to dismiss.
     */
    private DlgWaitSetAdv dialogScanning;
    private int mCurrentState = SETUP_CHECK_WIFI_ENABLE;

    /**
     * Holds one scan entry: its SSID and the raw capability string from ScanResult, such as
     * "[WPA2-PSK-CCMP][ESS]", which connectToWifi2 parses to choose the security settings.
     */
    private class SSID_Info {
    	public String SSID;
    	public String Capibility;
    	
    	public SSID_Info(String ssid, String capibility) {
    		SSID = ssid;
    		Capibility = capibility;
    	}
    }
    /**
     * Synchronized list of the 2.4 GHz entries from the latest scan; WifiScanReceiver clears and
     * refills it, and connectToWifi2 and the network dialog search it by SSID, ignoring case.
     */
    private List<SSID_Info> esarchResult = Collections.synchronizedList(new Vector<SSID_Info>());
    private boolean alcStyle = false;
    /**
     * Runs each setup step on the thread that created the activity; a step moves on by posting the
     * next code, often delayed so that the short closing animation can play first.
     */
    private Handler handler = new Handler(){
    			@Override
    				  public void handleMessage(Message msg){
    				  // Recorded first, so a scan that finishes during this step is handled in
    				  // this step's context.
    				  mCurrentState = msg.what;
    				  switch(msg.what){
    				  case SETUP_CHECK_WIFI_ENABLE:
    					  // Each step builds a new CircleViewAnimation and restarts it; its
    					  // duration in milliseconds matches how long the step expects to wait.
    					  circleViewAnimation = new CircleViewAnimation(circleView,72);
    					  circleViewAnimation.setDuration(1000);
    					  circleView.startAnimation(circleViewAnimation);
    					  // If Wi-Fi is on, the current connection is taken as the home network
    					  // before scanning; otherwise the user is asked to turn Wi-Fi on, and the
    					  // state receiver restarts this step.
    					  if(checkWifiEnabled() == true){
    						  	String ssid =((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    						  	  // WifiInfo.getSSID wraps names that decode as UTF-8 in double
    						  	  // quotes, so "\"Home\"" is stored as Home.
    						  	  if(ssid.charAt(0) == '"' && ssid.charAt(ssid.length()-1) == '"')
    						  	  {
    						  		ssid = ssid.substring(1, ssid.length() - 1);
    						  	  }
                                  setStrHomeWifi(ssid);
                                  // The scan result decides the next step through
                                  // WifiScanReceiver, because mCurrentState is still the check
                                  // step when it arrives.
                                  scanWifiApAndCamera();
    					 }
    					 else
    					 {
    						 circleView.clearAnimation();
    						 showCheckWifiEnableAlertDialog();
    					 }
    					  break;
    					  
    				  case SETUP_CONNECT_CAMERA_SSID:
    					circleView.clearAnimation();
   					    circleViewAnimation = new CircleViewAnimation(circleView, 144);
   					    circleViewAnimation.setDuration(5000);
   					    circleView.startAnimation(circleViewAnimation);
    					
    				    // When the phone is already on the camera network, the connect is skipped
    				    // and the network dialog step follows one second later.
    				    if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraCircleActivity.this, getCameraSsid()))
    				    {
    				    	circleView.clearAnimation();
    						  circleViewAnimation = new CircleViewAnimation(circleView, 144);
    						  circleViewAnimation.setDuration(1000);
    						  circleView.startAnimation(circleViewAnimation);
    						  Message msg1 = handler.obtainMessage();
    						  msg1.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
    						  handler.sendMessageDelayed(msg1, 1000);
    				    }
    				    else
    				    {
    				    	circleView.clearAnimation();
   						    circleViewAnimation = new CircleViewAnimation(circleView, 144);
   						    circleViewAnimation.setDuration(20000);
   						    circleView.startAnimation(circleViewAnimation);
   						    // Joins the camera network with the password from resources. The
   						    // 20-second timer checks once a second and, if it runs out, shows the
   						    // cannot-find-camera dialog, whose OK finishes the activity.
   						    connectToWifi2(getCameraSsid(), getCameraWifiPassword(), new CountDownTimer(20000, 1000){

    			  				  public void onFinish(){
    			  					  showCanNotFindCameraAlertDialog();
    			  				  }

									@Override
									public void onTick(long arg0) {
										if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraCircleActivity.this, getCameraSsid()))
					    				  {
											// Cancelling stops further ticks and keeps onFinish
											// from showing the failure dialog after the connection
											// has already succeeded.
											this.cancel();
					    					  circleView.clearAnimation();
					  						  circleViewAnimation = new CircleViewAnimation(circleView, 144);
					  						  circleViewAnimation.setDuration(500);
					  						  circleView.startAnimation(circleViewAnimation);
					  						  Message msg1 = handler.obtainMessage();
					  						  msg1.what = SETUP_ENTER_WIFI_SSID_PASSWORD;
					  						  handler.sendMessageDelayed(msg1, 500);
					    				  }
										
									}
    			  				  }, true);
    				    }
    					  break;
    					  
    				  case SETUP_ENTER_WIFI_SSID_PASSWORD:
    					  showEnterWifiAlertDialog();
    					  break;
    				  case SETUP_SEND_HTTP_COMMAND:
    					  circleView.clearAnimation();
    					  circleViewAnimation = new CircleViewAnimation(circleView,60);
    					  circleViewAnimation.setDuration(5000);
    					  circleView.startAnimation(circleViewAnimation);
    					  // sendHttpCmd returns false when no camera answered the LAN search.
    					  if(sendHttpCmd())
    					  {
    						  // A camera was found and sent the credentials, so the animation
    						  // finishes and the success step is posted 500 ms later.
    						  circleView.clearAnimation();
       					  	  circleViewAnimation = new CircleViewAnimation(circleView, 60);
       					  	  circleViewAnimation.setDuration(500);
       					  	  circleView.startAnimation(circleViewAnimation);
    						  Message msg1 = handler.obtainMessage();
    						  msg1.what = SETUP_SUCCESS;
    						  handler.sendMessageDelayed(msg1, 500);
    					  }
    					  else
    					  {
    						  // Error code 1 is passed to SetupCameraFailActivity; this activity
    						  // stays open underneath it.
    						  setupFail(1);
    					  }
    					  break;
    				  // Waits for the phone to be back on the home network; unlike the camera
    				  // step, a timeout here leads to setupFail with code 2 rather than to a
    				  // dialog.
    				  case SETUP_CONNECT_SPECIFIED_WIFI:
    					  if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraCircleActivity.this, getStrHomeWifi()))
    					  {
    						  circleView.clearAnimation();
   					  		  circleViewAnimation = new CircleViewAnimation(circleView, 60, 180);
   					  		  circleViewAnimation.setDuration(500);
   					  		  circleView.startAnimation(circleViewAnimation);
    						  
    						  Message msg1 = handler.obtainMessage();
    						  msg1.what = SETUP_P2P_CONNECT;
    						  handler.sendMessageDelayed(msg1, 500);
    					  }
    					  else
    					  {
    						  circleView.clearAnimation();
   					  		  circleViewAnimation = new CircleViewAnimation(circleView, 60, 180);
   					  		  circleViewAnimation.setDuration(45000);
   					  		  circleView.startAnimation(circleViewAnimation);

   					  		// Polls once a second for 45 seconds; connectToWifi2 starts the timer
   					  		// only when the home SSID is in the latest scan results.
   					  		connectToWifi2(getStrHomeWifi(), getStrWifiPassword(), new CountDownTimer(45000, 1000)
    			  			 {
    			  				 // Set once the home network is seen, so a tick or finish that
    			  				 // still arrives returns without posting a second step or
    			  				 // reporting a failure.
    			  				 boolean cancelled = false;
    			  				 public void onFinish(){
    			  					 if( cancelled )
    			  					 {
    			  						 this.cancel();
    			  						 return;
    			  					 }
    			  					 setupFail(2);
    			  				 }

								@Override
								public void onTick(long millisUntilFinished) {
									if( cancelled )
		  					 		{
		  						 		this.cancel();
		  						 		return; 
		  					 		}
									if(WifiInformation.isConnectedToSpecificSsid(NewSetupCameraCircleActivity.this, getStrHomeWifi()))
					    				  {
										  cancelled = true;
										  this.cancel();
					    				  
					    				  circleView.clearAnimation();
					  					  circleViewAnimation = new CircleViewAnimation(circleView, 180);
					  					  circleViewAnimation.setDuration(500);
					  					  circleView.startAnimation(circleViewAnimation);
					    				  
					    				  Message msg1 = handler.obtainMessage();
					    				  msg1.what = SETUP_P2P_CONNECT;
					    				  handler.sendMessageDelayed(msg1, 500);
					    			  }
									
								}
    			  			 }, false);    					  
    					  }
    					  break;
    				  // Only forwards to the success step after 500 ms.
    				  case SETUP_P2P_CONNECT:
    					  
    					  Message msg3 = handler.obtainMessage();
						  msg3.what = SETUP_SUCCESS;
						  handler.sendMessageDelayed(msg3, 500);
    					  break;
    				  case SETUP_SUCCESS:
    					  // setupComplete shows the Next button; the device is saved only when the
    					  // user presses it.
    					  setupComplete();
    					  break;
    				  default:
    					  break;
    				  }   				  
    			 }
    		};
    		
    
        /**
         * Builds the action bar and finds the views before startRunSetup, because the first step
         * already animates circleView.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_sc_setup_camera_new_circle);
            createActionBar();
			findView();
            startRunSetup();
        }
        
        /**
         * Registered only when the user confirms the turn-on-Wi-Fi dialog; it reacts to the
         * broadcast that reports the new adapter state.
         */
        private BroadcastReceiver wifiStateChangedReceiver = new BroadcastReceiver() {
    		public void onReceive(Context context, Intent intent) {

  				// "wifi_state" is the key of WifiManager.EXTRA_WIFI_STATE; intermediate states
  				// such as enabling fall through to default and are ignored.
  				int state = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);

  				switch( state ){
  				case WifiManager.WIFI_STATE_ENABLED:
    				// Unregistering on the first enabled state keeps later Wi-Fi toggles from
    				// restarting the setup.
    				unregisterReceiver(wifiStateChangedReceiver);
    				
    				Message msg = handler.obtainMessage();
  				  	msg.what = SETUP_CHECK_WIFI_ENABLE;
    				// Runs the Wi-Fi check step again so the home SSID is read and the camera scan
    				// starts, filling esarchResult and cameraWifiSSID.
    				handler.sendMessage(msg);
       				break;
      		
  				default:
  					break;
  				}
    		}
    };

        /**
         * Reads a "data" byte array from each message's bundle without keeping it.
         */
        private Handler p2pHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                Bundle data = msg.getData();
                if(data != null){
                    data.getByteArray("data");
                }
            }
        };
        
		/**
		 * Replaces the action bar with a custom title view; the back button is made invisible, so
		 * it keeps its space in the layout but cannot be seen.
		 */
		private void createActionBar(){
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            final View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
            imgBtnBack = (ImageButton) customView.findViewById(R.id.imgBtnBack);
            imgBtnBack.setVisibility(View.INVISIBLE);
            TextView textTitle = (TextView) customView.findViewById(R.id.textTitle);
            textTitle.setText(R.string.sc_title_sensor);
            actionBar.setCustomView(customView,new ActionBar.LayoutParams(
                                                    ActionBar.LayoutParams.MATCH_PARENT,
                                                    ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
		}
		
		private void findView() {
			// Next stays hidden until setupComplete makes it visible after a successful setup.
			btnOk = (ImageButton) findViewById(R.id.btnNext);
			btnOk.setVisibility(View.GONE);
			btnOk.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					goToNextActivity();
				}
			});
			
			circleView = (CircleView) findViewById(R.id.circleView);
			
			// alcStyle starts false, so these grey background and blue circle colors apply unless
			// it is changed before this call.
			if(!alcStyle)
			{
				circleView.setBackgroundColor(0xFFDBDBDB);
				circleView.setColor(0xFF004985);
			}
			circleView.setStrokeWidth(60);
			textDesc = (TextView) findViewById(R.id.textDest);
			textWait = (TextView) findViewById(R.id.textWait);
			
		}
		
		/**
		 * Stores the configured camera and returns its details to the caller with RESULT_OK; the
		 * same values go to the database and into the result bundle, under keys such as "dev_uid"
		 * and "db_id".
		 */
		private void goToNextActivity() {
			String cameraUID = null;
			// Set by sendHttpCmd from the first camera that answered the LAN search.
			cameraUID = getCameraUID();
			
			// addDevice returns the new row id, which the caller receives as "db_id".
			DatabaseManager dbMgr = new DatabaseManager(NewSetupCameraCircleActivity.this);
			long new_item_id = dbMgr.addDevice(		"New Camera", 
					                                cameraUID,
								  	 				"",			//user
								  					"",			//password
								  					getString(R.string.app_peer_def_acc ),	// view_acc
								  					"12345678",	// view_pwd
								  					0,			// video_quality
								  					0			// camera_channel
								 					);
			
			Toast.makeText(
					this,
					getText(R.string.tips_add_camera_ok).toString(),
					Toast.LENGTH_SHORT ).show();
			
			//send back camera information
			Bundle data = new Bundle();
			data.putLong("db_id",new_item_id);
			data.putString("dev_nickname","New Camera");
			data.putString("dev_uid", cameraUID);
			data.putString("dev_name", "");
			data.putString("dev_pwd", "");
			data.putString("view_acc", getString(R.string.app_peer_def_acc));
			data.putString("view_pwd", "12345678");
			data.putInt("video_quality", 0);
			data.putInt("camera_channel", 0);
            Intent mIntent = new Intent();
            mIntent.putExtras(data);
			setResult(RESULT_OK, mIntent);
			
            finish();
		}
		
		@Override
        public void onResume() {
            super.onResume();
        }
		
		public String getCameraSsid(){
			return this.cameraWifiSSID;
		}
        
        public void setCameraSsid(String cameraWifiSSID){
        	this.cameraWifiSSID = cameraWifiSSID;
        }
		public String getStrHomeWifi() {
			return honeWifiSSID;
		}

		public void setStrHomeWifi(String honeWifiSSID) {
			this.honeWifiSSID = honeWifiSSID;
		}

		public String getStrWifiPassword() {
			return honeWifiPassword;
		}

		public void setStrWifiPassword(String honeWifiPassword) {
			this.honeWifiPassword = honeWifiPassword;
		}
        
        /**
         * Read from string resources on each call; used as the key when joining the camera's
         * access point.
         */
        public String getCameraWifiPassword(){
        	String password = null;
        	password = getString(R.string.camera_password);
        	return password;
        }
        
		public String getCameraUID() {
			return cameraUID;
		}

		public void setCameraUID(String cameraUID) {
			this.cameraUID = cameraUID;
		}

      	/**
      	 * A name counts as the camera's access point when it starts with the camera_prefix string,
      	 * compared case-sensitively; a null name gives false.
      	 */
      	public boolean isCameraAp(String ssid){
    		boolean isCameraAp = false;
    		String cameraPrefix = getString(R.string.camera_prefix);
    		if(ssid != null && ssid.startsWith(cameraPrefix)){
    			isCameraAp = true;
    		}
    		return isCameraAp;
    	}
        
        
        /**
         * Resets the circle to its starting angle and starts from the Wi-Fi check step; this is
         * also called when the fail screen returns result code 1.
         */
        private void startRunSetup(){        	
        	circleView.setAngle(5);
        	Message msg = handler.obtainMessage();
        	msg.what = SETUP_CHECK_WIFI_ENABLE;
	
        	handler.sendMessage(msg);
        }

        /**
         * Returns false both when Wi-Fi is off and when the Wi-Fi service is unavailable.
         */
        private boolean checkWifiEnabled(){
    		boolean isEnabled = false;
    		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		if( wifi != null ){
    			if( wifi.isWifiEnabled() ){
    				isEnabled = true;
    			}
    		}
    		return isEnabled;
    	}
    	
    	/**
    	 * The dialog cannot be cancelled, so OK is the only way forward.
    	 */
    	private void showCheckWifiEnableAlertDialog(){

           SpannableStringBuilder ssb = new SpannableStringBuilder();

           String message1 = getResources().getString(R.string.sc_turn_on_wifi);
           SpannableString ss1 = new SpannableString(message1); 
           ss1.setSpan(new ForegroundColorSpan(Color.BLACK),0, message1.length(),0); 
           ssb.append(ss1);  

           
           alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
           .setMessage(ss1)
            .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);							
						// The receiver is registered before setWifiEnabled, so the enabled
						// broadcast cannot arrive before anything is listening for it.
						registerReceiver(wifiStateChangedReceiver, new IntentFilter(   
												WifiManager.WIFI_STATE_CHANGED_ACTION) );
						wifi.setWifiEnabled(true);
    	
						//show scanning logo
						circleViewAnimation.setDuration(20000);
						circleView.startAnimation(circleViewAnimation);
						
						dialog.cancel();
                    }
                }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
                int color = getResources().getColor(R.color.light_blue);
                Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if(btn != null){
                	btn.setTextColor(color);
                	btn.invalidate();
                }
                // Centers the message text, reached through the built-in message view id.
                TextView text = (TextView)alertDialog.findViewById(android.R.id.message);
                text.setGravity(Gravity.CENTER);
    	 }
    	
    	/**
    	 * Wraps a value in double quotes, the form WifiConfiguration expects for SSIDs and text
    	 * keys; "Cam" becomes "\"Cam\"".
    	 */
    	private String quotes( String s ){
    		return "\"" + s + "\"";
    	}
    	
    	
    	/**
    	 * Connects to a saved or new network by raising its priority above every saved network.
    	 * Unlike connectToWifi2, it enables the network without disabling the others, and it
    	 * starts waitTimer afterwards.
    	 */
    	private void connectToWifi(String ssid, String password, CountDownTimer waitTimer, boolean connectToCameraAp){
    		
    		 WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		 WifiManager mWifiManager = wifi;
    		
    		 int netId;
    		 WifiConfiguration wifiConf = getWifiConfiguration(ssid);
    		 
    		 if(wifiConf==null)
    		 {
    			 WifiConfiguration configuration = new WifiConfiguration();
      			 configuration.SSID = String.format("\"%s\"", ssid);
      			 configuration.preSharedKey = String.format("\"%s\"", password);
      			 // Set to one more than the highest saved priority, so with priorities 3 and 7
      			 // saved the new network gets 8.
      			 configuration.priority = getMaxWifiPriority() + 1;
	   			 netId = mWifiManager.addNetwork(configuration);
    		 }
    		 else
    		 {
    			 wifiConf.priority = getMaxWifiPriority() + 1;
    			 netId = mWifiManager.updateNetwork(wifiConf);
    		 }
    		 
   		 
    		// enableNetwork runs only when setWifiEnabled reports success; reconnect runs either
    		// way.
    		if(mWifiManager.setWifiEnabled(true)) {
	   			/* Enable the added network */
	   			List< WifiConfiguration > configs = mWifiManager.getConfiguredNetworks();
	        	for( WifiConfiguration config : configs ) {
	        		if(config.networkId == netId) {
	        			mWifiManager.enableNetwork(config.networkId, false);
	        		}
	       		}
    		}
    		mWifiManager.reconnect();
    		
    		// Wait connect to wifi
    		if( waitTimer != null ){
        		waitTimer.start();
    		}
    	}
    	
    	
    	/**
    	 * Connects using settings built from the network's scanned security type. The SSID must
    	 * appear in esarchResult; otherwise the method returns before the timer starts, and no
    	 * tick or finish callback runs.
    	 */
    	private void connectToWifi2(String ssid, String password, CountDownTimer waitTimer, boolean connectToCameraAp){
    		
    		 WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		 WifiManager mWifiManager = wifi;
    		
    		 int netId;
    		
    		 int i=0;
    		 // Case-insensitive search; i ends at the first match, or at the list size when
    		 // nothing matches.
    		 for(i=0;i<esarchResult.size();i++)
    		 {
    			 if(esarchResult.get(i).SSID.equalsIgnoreCase(ssid))
    			 {
    				 break;
    			 }
    		 }	 
    		 

    		 if(i>=esarchResult.size())//SSID not found in the scan results
    		 {
       		 	return;
    		 }
    		 
    		 // The capability string decides the authorization type, and that type decides which
    		 // settings searchSSIDAndConnectAction builds.
    		 WiFiCapability cap = WiFiCapability.parseWiFiCapabilities(esarchResult.get(i).Capibility);
    		 int auth_type=cap.getAuthorizationType();
       		 WifiConfiguration wifiConf = searchSSIDAndConnectAction(ssid, password, auth_type);
    		 netId = addNetwork(mWifiManager, wifiConf);
    		 // If the new configuration could not be added, a saved configuration with the same
    		 // name is reused by its network id, or a plain pre-shared-key configuration is added
    		 // instead.
    		 if( netId < 0 )
     		{
    			 wifiConf = getWifiConfiguration(ssid);
    		    
    			 if(wifiConf==null)
    			 {
    				 WifiConfiguration configuration = new WifiConfiguration();
      			 	 configuration.SSID = String.format("\"%s\"", ssid);
      			 	 configuration.preSharedKey = String.format("\"%s\"", password);
      			 	 configuration.priority = getMaxWifiPriority() + 1;
      			 	netId = mWifiManager.addNetwork(configuration);
    			 }
    			 else
    			 {
    				wifiConf.priority = getMaxWifiPriority() + 1;
    				netId = wifiConf.networkId;
    			 }
    		 
     		}
    		 
    			// Disconnects first, then calls enableNetwork with true, which disables the other
    			// saved networks so the phone joins this one, then reconnects.
    			mWifiManager.disconnect();
	        			mWifiManager.enableNetwork(netId, true);
	       	mWifiManager.reconnect();
    		
    		// Wait connect to wifi
    		if( waitTimer != null ){
        		waitTimer.start();
    		}
    	}
    	
    	/**
    	 * Returns the network id from addNetwork, or -1 if both attempts fail. The second attempt
    	 * strips every double quote from the SSID, so "\"Cam\"" is retried as Cam, and this
    	 * changes the configuration that was passed in.
    	 */
    	private int addNetwork(WifiManager wfm,WifiConfiguration wifiConfig)
    	{
    		int netId=-1;
    		netId = wfm.addNetwork( wifiConfig );
    		if( netId == -1 )
    		{
    			wifiConfig.SSID = wifiConfig.SSID.replaceAll("\"", "");
    			netId = wfm.addNetwork( wifiConfig );
    		}
    		return netId;
    	}
    	
    	/**
    	 * Returns the first saved configuration whose SSID, with quotes removed, equals ssid
    	 * exactly; returns null when none matches or when the saved list is null.
    	 */
    	private WifiConfiguration getWifiConfiguration(String ssid)   	
    	{
   			WifiConfiguration wifiConfigResult = null;
   			WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
   			WifiManager mWifiManager = wifi;
    		List< WifiConfiguration > configuredNetworks = mWifiManager.getConfiguredNetworks();
			if (configuredNetworks != null) {
				for (int i = 0; i < configuredNetworks.size(); i++) {
						WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
						String configSSID = wifiConfiguration.SSID.replaceAll("\"", "");
						if (configSSID.equals(ssid) ) {
							wifiConfigResult = wifiConfiguration;
							break;
						}
				}
			}
    		return wifiConfigResult;
    	}
    	
    	
    	/**
    	 * Starts at 0, so the result is never negative; with no saved networks, a new network gets
    	 * priority 1.
    	 */
    	private int getMaxWifiPriority(){
    		int maxPriority = 0;
    		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		WifiManager mWifiManager = wifi;
    		List<WifiConfiguration>configuredNetworks = mWifiManager.getConfiguredNetworks();
    		if(configuredNetworks != null){
    			for(int i=0; i<configuredNetworks.size(); i++){
    				WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
    				int priority = wifiConfiguration.priority;
    				if(maxPriority < priority){
    					maxPriority = priority;
    				}
    			}
    		}
    		return maxPriority;
    	}
    	
    	
    	/**
    	 * Shown when no camera network is found or the camera connection times out; OK finishes
    	 * the activity.
    	 */
    	private void showCanNotFindCameraAlertDialog(){

            SpannableStringBuilder ssb = new SpannableStringBuilder();

            String message1 = getResources().getString(R.string.sc_can_not_find_camera);
            SpannableString ss1 = new SpannableString(message1); 
            ss1.setSpan(new ForegroundColorSpan(Color.BLACK),0, message1.length(),0); 
            ssb.append(ss1);  

            
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
            .setMessage(ss1)
             .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                    	finish();
                     }
                 }).create();
                 alertDialog.setCanceledOnTouchOutside(false);
                 alertDialog.setCancelable(false);
                 alertDialog.show();
                 int color = getResources().getColor(R.color.light_blue);
                 Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                 if(btn != null){
                 	btn.setTextColor(color);
                 	btn.invalidate();
                 }
                 TextView text = (TextView)alertDialog.findViewById(android.R.id.message);
                 text.setGravity(Gravity.CENTER);
     	 }
    	
    	/**
    	 * Any previous network dialog is dismissed first, so wifiAlertDialog refers to at most one
    	 * dialog.
    	 */
    	private void showEnterWifiAlertDialog(){
        	View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_sc_select_wifi_network, null);
            
            if(wifiAlertDialog != null){
            	wifiAlertDialog.dismiss();
            	wifiAlertDialog = null;
            }
            wifiAlertDialog = new AlertDialog
            .Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
            .setView(dialogView)
            .create();

            findEnterWifiAlertDialogView(dialogView);
            wifiAlertDialog.setCanceledOnTouchOutside(false);
            wifiAlertDialog.setCancelable(false);
            wifiAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Window attributes are changed after show, once the window exists.
            wifiAlertDialog.show();
            
     	
    		
    		// height
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();  
            windowParams.copyFrom( wifiAlertDialog.getWindow().getAttributes() );
            // The height is 19/24 of the screen, multiplied before dividing so that integer
            // division loses little: 1920 px gives 36480 / 24 = 1520 px.
            windowParams.height = ( DisplayInformation.getHeightPixels(this) *19 / 24 );   
            wifiAlertDialog.getWindow().setAttributes(windowParams); 
     	}
    	
    	/**
    	 * Wires up the network dialog: the prefill, the focus hints, and the Next, search and
    	 * show-password buttons.
    	 */
    	private void findEnterWifiAlertDialogView(View view){
    		editNetwork = (EditText) view.findViewById(R.id.editNetwork);
    		// The hint is cleared while the field has focus and restored when it loses focus.
    		editNetwork.setOnFocusChangeListener(new View.OnFocusChangeListener(){
    			public void onFocusChange(View view, boolean focus){
    				if(!focus){
    					editNetwork.setHint(R.string.sc_network_hint);
    				} else {
    					editNetwork.setHint("");
    				}
    			}
    		});
    		
    		// The field is prefilled only when the home SSID appears in the latest 2.4 GHz scan,
    		// matched ignoring case; otherwise the home SSID is set to "" and the field stays
    		// empty.
    		int i=0;
    		for(i=0;i<esarchResult.size();i++)
   			 {
   			 	if(esarchResult.get(i).SSID.equalsIgnoreCase(getStrHomeWifi()))
   			 	{
   			 		break;
   			 	}
   			 }	 
    		 

    		 if(i<esarchResult.size())
    		 {//Wifi available
    			 editNetwork.setText(getStrHomeWifi());
    		 }
    		 else
    		 {//SSID not found in the scan results
    			 setStrHomeWifi("");
    		 }
    
    		editPassword = (EditText) view.findViewById(R.id.editPassword);
    		editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
    			public void onFocusChange(View view, boolean focus){
    				if(!focus){
    					editPassword.setHint(R.string.sc_password_hint);
    				} else {
    					editPassword.setHint("");
    				}
    			}
    		});
    		
        	ImageButton btnNext = (ImageButton) view.findViewById(R.id.btnNext);
        	btnNext.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String content = editNetwork.getText().toString();
					// Only the network name must be non-empty; an empty password is stored as "".
					if(content.length() == 0){
						showNullWifiAlertDialog();
					} else {
						setStrHomeWifi(editNetwork.getText().toString());
						setStrWifiPassword(editPassword.getText().toString());
		                // The dialog is dismissed and its reference cleared before the next step
		                // is posted; sendHttpCmd runs 500 ms later.
		                wifiAlertDialog.dismiss();
		                wifiAlertDialog = null;
						circleView.clearAnimation();
						circleViewAnimation = new CircleViewAnimation(circleView, 30);
						circleViewAnimation.setDuration(500);
						circleView.startAnimation(circleViewAnimation);
						
						Message msg = handler.obtainMessage();
  					  	msg.what = SETUP_SEND_HTTP_COMMAND;
  					  	handler.sendMessageDelayed(msg, 500);

					}
				}
        	});
        	
        	ImageButton btnSearchWifi = (ImageButton) view.findViewById(R.id.btnSearchWifi);
        	btnSearchWifi.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// mCurrentState is the network-entry step here, so the receiver lists the
					// non-camera networks, and picking one fills the network field.
					scanWifiAp();
				}
        	});
        	
        	
			btnShowPassword = (ImageButton) view.findViewById(R.id.btnShowPassword);
			btnShowPassword.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Toggles between hidden and visible password input; the cursor is moved to
					// the end so it does not jump to the start when the input type changes.
					if (editPassword.getInputType() == 129){//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
						editPassword.setInputType(145);//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						editPassword.setSelection(editPassword.getText().length());
						btnShowPassword.setImageResource(R.drawable.icon_eye_hide_field);
					}else{  
						editPassword.setInputType(129);
						editPassword.setSelection(editPassword.getText().length());
						btnShowPassword.setImageResource(R.drawable.icon_eye_show_field);
					}
				}
        	});
    	}

    	/**
    	 * The back key can cancel this dialog but a touch outside cannot; OK only closes it.
    	 */
    	private void showNullWifiAlertDialog(){

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String message1 = getResources().getString(R.string.sc_null_wifi);
            SpannableString ss1 = new SpannableString(message1); 
            ss1.setSpan(new ForegroundColorSpan(Color.BLACK),0, message1.length(),0); 
            ssb.append(ss1);  
            
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
            .setMessage(ss1)
             .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
     	            public void onClick(DialogInterface dialog, int whichButton) {
     	            }
                 }).create();
                 alertDialog.setCanceledOnTouchOutside(false);
                 alertDialog.show();
                 int color = getResources().getColor(R.color.light_blue);
                 Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                 if(btn != null){
                 	btn.setTextColor(color);
                 	btn.invalidate();
                 }
                 TextView text = (TextView)alertDialog.findViewById(android.R.id.message);
                 text.setGravity(Gravity.CENTER);
     	 }
    	
    	
    	/**
    	 * Starts a scan for the network list, with a non-cancelable scanning dialog that the
    	 * receiver dismisses.
    	 */
    	private void scanWifiAp()
        {
            dialogScanning= new DlgWaitSetAdv(this, 100, R.string.tips_scanning, null );
            dialogScanning.setCancelable( false );
            dialogScanning.show();
			
            WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager mWifiManager = wifi;
            
            wifiReciever = new WifiScanReceiver();
            registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));  
            wifiSsidArray.clear();
            mWifiManager.startScan();
    	}
    	
    	/**
    	 * Runs the same scan without the waiting dialog, for the check step; the receiver then
    	 * looks for camera networks.
    	 */
    	private void scanWifiApAndCamera(){
            dialogScanning = null;
			
            WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager mWifiManager = wifi;
            
            wifiReciever = new WifiScanReceiver();
            registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));  
            wifiSsidArray.clear();
            mWifiManager.startScan();
        }
        

        /**
         * Handles one scan-results broadcast, then unregisters itself.
         */
        private class WifiScanReceiver extends BroadcastReceiver {

            public void onReceive(Context c, Intent intent) {
	        	int i = 0;
	        	WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	            WifiManager mWifiManager = wifi;
				esarchResult.clear();
	        	List<ScanResult> results = mWifiManager.getScanResults();
 				for(i =0; i<results.size();i++)
 				{
 					// Frequencies are in MHz, so only networks between 2400 and 2500, the 2.4 GHz
 					// band, are kept; 5 GHz networks are dropped.
 					if( results.get(i).frequency >= 2400 && results.get(i).frequency <= 2500 )
 					{
 	 					String ssid = results.get(i).SSID;
 	 					String capibility=results.get(i).capabilities;	
 	 					SSID_Info info = new SSID_Info(ssid, capibility);
 	 					esarchResult.add(info);
 					}

 				}
 				
 				// Unregistered after the first result, so each scan call yields one update.
 				unregisterReceiver(wifiReciever);
 				
	        	runOnUiThread( new Runnable() {
						public void run() {
							if( dialogScanning != null) {
				         		dialogScanning.dismiss();
				         		dialogScanning = null;
				         	}
							
							// The check step collects only camera networks; every other step
							// collects the remaining networks for the network list.
							if(mCurrentState == SETUP_CHECK_WIFI_ENABLE){
								for(int i = 0; i<esarchResult.size(); i++){
									
									String ssid = esarchResult.get(i).SSID;
									if(isCameraAp(ssid)){
										wifiSsidArray.add(esarchResult.get(i).SSID);
									}
								}
	   							
								// Exactly one camera entry moves straight on. Scan results hold
								// one entry per access point, so a name broadcast by two access
								// points appears twice and leads to the list instead.
								if(wifiSsidArray.size() == 1){
	   								setCameraSsid(wifiSsidArray.get(0));
	   								Message msg = handler.obtainMessage();
	   								msg.what = SETUP_CONNECT_CAMERA_SSID;
	   								handler.sendMessage(msg);
	   							} else if(wifiSsidArray.size() > 1){
	   								// Picking an item sets cameraWifiSSID and moves on to the
	   								// camera step.
	   								showSearchResult();
	   							} else {
	   								// No camera network is in range.
	   								showCanNotFindCameraAlertDialog();
	   							}
	   						} else {
								for(int i = 0; i<esarchResult.size(); i++){
									String ssid = esarchResult.get(i).SSID;
									if(!isCameraAp(ssid)){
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
         * Builds a white list of wifiSsidArray with black dividers; what a pick does depends on
         * mCurrentState.
         */
        private void showSearchResult() {
   			LinearLayout dialogView = new LinearLayout(new ContextThemeWrapper(this, R.style.CustomListView));
   			dialogView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
   			
   			ListView listView = new ListView(this);
   			listView.setLayoutParams(new ActionBar.LayoutParams(
   														ActionBar.LayoutParams.MATCH_PARENT, 
   														ActionBar.LayoutParams.WRAP_CONTENT));
   			listView.setBackgroundColor(Color.WHITE);
			Drawable d = new ColorDrawable(Color.BLACK);
			listView.setDivider(d);
			listView.setDividerHeight(2);
			listView.setFadingEdgeLength(1);
			
       	 	ArrayAdapter<String> adapter = new ArrayAdapter<String>(
       	 														this, 
       	 														android.R.layout.simple_list_item_1, 
       	 														wifiSsidArray) {
       	 		
       	 			// Forces black item text on the white background.
       	 			public View getView(int position, View convertView, ViewGroup parent) {
       	 		 
       	 				// Get the current item from ListView
       	 				View view = super.getView(position,convertView,parent);
       			   
       	 					// Set the item text color
       	 					TextView tv = (TextView) view.findViewById(android.R.id.text1);
       	 					tv.setTextColor(Color.BLACK);

       	 				return view;
       	 			}
       	 		};
       	 	listView.setAdapter(adapter);
			dialogView.addView(listView);
						
			alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ListDialogCustom))
				.setView(dialogView)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	   		           public void onClick(DialogInterface dialog, int whichButton) {
	   		        	   dialog.dismiss();
	   		           }
	   		        }).create();
  			alertDialog.setCanceledOnTouchOutside(false);
  			alertDialog.show();
  			// The listener is set after show; in the check step a pick sets the camera SSID and
  			// starts the camera step.
  			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  				public void onItemClick(AdapterView<?> parent, final View viewClicked, int position, long id) {
  					if(mCurrentState == SETUP_CHECK_WIFI_ENABLE){
  						setCameraSsid(wifiSsidArray.get(position));
  						alertDialog.dismiss();
  						handler.sendEmptyMessage(SETUP_CONNECT_CAMERA_SSID);
  						return;
  					}
  					String prevSsid = editNetwork.getText().toString();
  					String edtSsid = wifiSsidArray.get(position);
  					// The password is cleared only when a different network is picked, so picking
  					// the same one again keeps it.
  					if( !edtSsid.equals(prevSsid) ){
  						editNetwork.setText(edtSsid);
  						editPassword.setText("");
  					}
  					alertDialog.dismiss();
  				}
  			});
   		}
    	
		/**
		 * Finds the first camera on the LAN and sends it the home SSID and password. Returns
		 * false when no camera was found.
		 */
		private boolean sendHttpCmd() {
			// Camera.SearchLAN fills lanip, up to 1024 bytes; only the first result is used, even
			// when several cameras answer.
			String cameraUID;
			boolean result = false; 
			
			byte[] lanip = new byte[1024];
			String ssid = getStrHomeWifi();
			String pwd = getStrWifiPassword();

			st_LanSearchInfo[] searchResults = Camera.SearchLAN(lanip, 1024);
			if(searchResults != null && searchResults.length > 0){
				String foundUID = searchResults[0].UID;
				cameraUID=foundUID;
				setCameraUID(cameraUID);
				
				// Builds the request payload from the bytes of the home SSID and password in the
				// platform's default charset.
				byte[] destinationDataRef1 = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pwd.getBytes(), (byte)0, (byte)0);
				int[] serviceType1 = new int[1];
				byte[] buf1 = new byte[1024];

				AVAPIsWrapper.avSendIOCtrlByUID(foundUID, "camuser", "YOUR_CAMERA_PASSWORD", 834//set wifi request
						, destinationDataRef1, destinationDataRef1.length, serviceType1, buf1, buf1.length);
				// The result becomes true once the request is sent, whatever avSendIOCtrlByUID
				// returns.
				result = true;
			}

 			Log.i("NewSetupCameraActivity", "sendHttpCmd");
 			return result;
		}
		
		/**
		 * Opens SetupCameraFailActivity with errorCode as an extra: 1 when no camera answered the
		 * LAN search, 2 when the home network was not rejoined in time.
		 */
		public void setupFail(int errorCode){
			synchronized(this)
			{
 				Log.i("NewSetupCameraActivity", "setupFail");
			}
			runOnUiThread( new Runnable() 
						{
							public void run() {
								Intent intent = new Intent();
								intent.setClass(NewSetupCameraCircleActivity.this, SetupCameraFailActivity.class);
								intent.putExtra("errorCode", errorCode);
								startActivity(intent);
 							}
					});
		}
		
		/**
		 * Marks success, then on the UI thread shows Next and the success text and hides the
		 * waiting text.
		 */
		public void setupComplete(){			
			isConnectSuccess = true;
			runOnUiThread( new Runnable() {
					public void run() {
						btnOk.setVisibility(View.VISIBLE);
						textDesc.setText(R.string.sc_setup_success);
						textWait.setVisibility(View.INVISIBLE);
					}
			});
		}	
		
		/**
		 * For request code 10, result 0 (RESULT_CANCELED) is passed on to this activity's caller
		 * and the activity finishes; result 1 (RESULT_FIRST_USER) restarts setup from the Wi-Fi
		 * check.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data )
		{
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode ==10)
			{
				if(resultCode==0)
				{
					setResult(resultCode, data);
					finish();
				}
				else if(resultCode==1)
				{
					startRunSetup();
				}
			}
		}
		
	    /**
	     * Shows the change-security-code dialog, replacing any dialog held in alertDialog, at the
	     * same 19/24 screen height as the network dialog.
	     */
	    public void showChangeSecurityCodeAlertDialog(){
	    	View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sc_resetpwd, null);
	        if(alertDialog != null){
	        	alertDialog.dismiss();
	        	alertDialog = null;
	        }
	        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
	        .setView(dialogView)
	        .create();

	        findChangeSecurityCodeAlertDialogView(dialogView);
	        alertDialog.setCanceledOnTouchOutside(false);
	        alertDialog.setCancelable(false);
	        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        alertDialog.show();
	        
	        // height
	        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();  
	        windowParams.copyFrom( alertDialog.getWindow().getAttributes() );
	        windowParams.height = ( DisplayInformation.getHeightPixels(this) *19 / 24 );   
	        alertDialog.getWindow().setAttributes(windowParams); 
	    }
	    
		/**
		 * Wires up the two code fields and their show/hide buttons, using the same focus-hint
		 * behavior as the network dialog.
		 */
		private void findChangeSecurityCodeAlertDialogView(View view){

			final EditText edtNewPassword = (EditText) view.findViewById(R.id.edtNewPassword);
			edtNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				public void onFocusChange(View view, boolean focus){
					if(!focus){
						edtNewPassword.setHint(R.string.sc_network_hint);
					} else {
						edtNewPassword.setHint("");
					}
				}
			});
			
			final EditText edtConfirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);
			edtConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				public void onFocusChange(View view, boolean focus){
					if(!focus){
						edtConfirmPassword.setHint(R.string.sc_password_hint);
					} else {
						edtConfirmPassword.setHint("");
					}
				}
			});
			
	    	//btnSave
			ImageButton btnSave = (ImageButton) view.findViewById(R.id.btnSave);
			// Rejects empty fields, a new code equal to DEFAULT_PWD ignoring case, and a
			// confirmation that differs ignoring case, each with its own toast.
			btnSave.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Validate
					String newPwd = edtNewPassword.getText().toString();
					String confirmPwd = edtConfirmPassword.getText().toString();
					if(newPwd.length() == 0 || confirmPwd.length() == 0){
						Alert.showToast( NewSetupCameraCircleActivity.this, getText(R.string.tips_all_field_can_not_empty).toString());
						return;
					}else if (newPwd.equalsIgnoreCase(DEFAULT_PWD)){
						Alert.showToast( NewSetupCameraCircleActivity.this, getText(R.string.tips_fail_set_password).toString());
						return;
					}else if(!newPwd.equalsIgnoreCase(confirmPwd)){
						Alert.showToast( NewSetupCameraCircleActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString());
						return;
					}
					synchronized(NewSetupCameraCircleActivity.this)
					{
					}
				}
			});
			
	    	//btnShowNewPassword
			final ImageButton btnShowNewPassword = (ImageButton) view.findViewById(R.id.btnShowNewPassword);
			btnShowNewPassword.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Logs the current input type before switching it.
					Log.v("hsc", "InputType: " + edtNewPassword.getInputType());
					if (edtNewPassword.getInputType() == 129){//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
						edtNewPassword.setInputType(145);//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						edtNewPassword.setSelection( edtNewPassword.getText().length() );
						btnShowNewPassword.setImageResource(R.drawable.icon_eye_hide_field);
					}else{  
						edtNewPassword.setInputType(129);//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
						edtNewPassword.setSelection( edtNewPassword.getText().length() );
						btnShowNewPassword.setImageResource(R.drawable.icon_eye_show_field);
					}
				}
			});
	    	//btnShowConfirmPassword
			final ImageButton btnShowConfirmPassword = (ImageButton) view.findViewById(R.id.btnShowConfirmPassword);
			btnShowConfirmPassword.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Log.v("hsc", "InputType: " + edtConfirmPassword.getInputType());
					if (edtConfirmPassword.getInputType() == 129){//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
						edtConfirmPassword.setInputType(145);//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						edtConfirmPassword.setSelection( edtConfirmPassword.getText().length() );
						btnShowConfirmPassword.setImageResource(R.drawable.icon_eye_hide_field);
					}else{  
						edtConfirmPassword.setInputType(129);//TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
						edtConfirmPassword.setSelection( edtConfirmPassword.getText().length() );
						btnShowConfirmPassword.setImageResource(R.drawable.icon_eye_show_field);
					}
				}
			});
		}
		
		/**
		 * Builds a WifiConfiguration for ssid from authType. Type 1 puts the quoted password in
		 * WEP key slot 0 with no key management. Types 2 and 3 use WPA_PSK with the password as
		 * the pre-shared key. 0 and any other value build an open network that ignores the
		 * password.
		 */
		private WifiConfiguration searchSSIDAndConnectAction(String ssid, String password, int authType)
		{
			WifiConfiguration   currentWifiConfigurationInfo = new WifiConfiguration();
			// The SSID is quoted, as WifiConfiguration expects for a text name.
			currentWifiConfigurationInfo.SSID = quotes(ssid);
			switch( authType )
			{
			case 1:
                currentWifiConfigurationInfo.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                currentWifiConfigurationInfo.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                currentWifiConfigurationInfo.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                currentWifiConfigurationInfo.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                currentWifiConfigurationInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                currentWifiConfigurationInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                
        		currentWifiConfigurationInfo.wepKeys[0] = quotes(password);
        		
        		currentWifiConfigurationInfo.wepTxKeyIndex = 0;
        		
        		currentWifiConfigurationInfo.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        		currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

				break;
			case 2:
			case 3:
				currentWifiConfigurationInfo.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				currentWifiConfigurationInfo.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        		currentWifiConfigurationInfo.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        		
        		currentWifiConfigurationInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        		currentWifiConfigurationInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        		
        		currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        		currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        		currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        		currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

				currentWifiConfigurationInfo.preSharedKey = quotes( password );
				break;
			case 0:
			default:
				currentWifiConfigurationInfo.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				currentWifiConfigurationInfo.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                currentWifiConfigurationInfo.allowedAuthAlgorithms.clear();
        		currentWifiConfigurationInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        		currentWifiConfigurationInfo.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        		
                currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                currentWifiConfigurationInfo.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                
        		currentWifiConfigurationInfo.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
			}
			return currentWifiConfigurationInfo;
		}

		/**
		 * The empty body keeps the back key from closing this screen while setup runs.
		 */
		@Override
        public void onBackPressed(){
    	}
		
}
