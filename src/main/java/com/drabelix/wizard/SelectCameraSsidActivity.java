/*
 * Lets the user choose the camera's Wi-Fi network name by sending them to the system Wi-Fi
 * settings and reading back the SSID the phone is connected to when they return. onCreate sets the
 * layout and a custom action bar, then findView wires the SSID field and the search button to open
 * Wi-Fi settings with request code 0, and wires the next button to check the field. When settings
 * close, onActivityResult asks WifiManager for the current connection and writes its SSID into
 * editCameraSsid, the same field the next button reads. An empty field makes the next button show
 * a styled alert through showAlertDialog.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bronci.jalacam.R;

public class SelectCameraSsidActivity extends Activity{
	
	/*********************
	 * View 物件
	 **********************/
	private EditText editCameraSsid;
	
	/*********************
	 * true 時隱藏 ActionBar
	 **********************/
	private boolean alcStyle = false;

	/*
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// alcStyle starts false, so the layout branch runs; findView must come after
		// setContentView because its lookups by id search the content that was set.
		if(alcStyle){
			getActionBar().hide();
		}else{
			// 指定要顯示哪一個畫面
			setContentView(R.layout.activity_sc_select_camera_ssid);
			// 設定自定義 ActionBar
			createActionBar();
		}
		// 取得所有 view 的 component
		findView();
	}
	
	private void createActionBar(){
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflated without a parent because setCustomView below supplies the layout params that
		// fill the bar.
		View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);
		// 返回鍵 button
		ImageButton imgBtnBack = (ImageButton)mCustomView.findViewById(R.id.imgBtnBack);
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action bar arrow takes the same path as the hardware back key.
				onBackPressed();
			}
		});
		// ActionBar 中央的title
		TextView textTitle = (TextView)mCustomView.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);
		// 設定整個 title
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	/*
	 * 取得所有 view 的 component
	 */
	private void findView(){
		// 被點之後會出發去setting的選擇ssid的輸入文字
		editCameraSsid = (EditText)findViewById(R.id.editCameraSsid);
		// Tapping the field opens Wi-Fi settings instead of typing, and request code 0 is the
		// value onActivityResult checks for.
		editCameraSsid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivityForResult(intent, 0);
			}
		});
		// 下一頁的按鈕
		ImageButton buttonNext = (ImageButton)findViewById(R.id.btnNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cameraSsid = editCameraSsid.getText().toString();
				// Only the empty case is handled here, and it shows the sensor-missing message.
				if(cameraSsid.length() == 0){
					showAlertDialog(R.string.sc_null_sensor);
				}
			}
			private boolean specialForVerifyYaleDdv(String strYaleSsid) {
				boolean findYaleDdv = false;
				return findYaleDdv;
			}
		});
		// 設定搜尋wifi的按鈕
		ImageButton btnSearchSsid = (ImageButton)findViewById(R.id.btnSearchSsid);
		// Uses the same request code 0 as the field, so both launchers return through
		// onActivityResult.
		btnSearchSsid.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)  
					{  
						Intent intent=new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(intent, 0);
					}  
		});
	}
	
	/* 
	 * 圖形化出一個警告訊息視窗
	 */
	private void showAlertDialog(int messageId){
		SpannableStringBuilder message = new SpannableStringBuilder();
		String originalMesage = getResources().getString(messageId);
		// The black span runs from index 0 to the full string length, so the whole message is
		// recolored.
		SpannableString msg = new SpannableString(originalMesage);  
        //設定字體顏色
        msg.setSpan(new ForegroundColorSpan(Color.BLACK), 0, originalMesage.length(), 0);
        message.append(msg);
        // set style
        Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogCustom);
        // Build the OK dialog
        AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                    public void onClick(DialogInterface dialog, int id) {
                     }
                })
                .create();
        // Touching outside does not dismiss the dialog, so the user must press OK or back.
        alertDialog.setCanceledOnTouchOutside(false);
        // The button and message views exist only after show(), so the color and gravity changes
        // must follow it.
        alertDialog.show();
        //change button's color
        int buttonColor = getResources().getColor(R.color.light_blue);
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Guards against getButton returning null when no positive button view is present.
        if(button != null){
	        button.setTextColor(buttonColor);
	        button.invalidate();
        }
        //center text
        TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
        // android.R.id.message is the framework TextView that holds the dialog message.
        tv.setGravity(Gravity.CENTER);
   	}
	
	/*
	 * 當startActivityForResult呼叫之後，這是接收工具覺Activity回來時觸發的方法
	 * 在此是為了取得目前手機所連到的wifi資訊
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both launchers use request code 0, so either one leads here.
		if (requestCode == 0) { 
			// The result code is ignored, and the connection is read from the system however the
			// user left settings.
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager.isWifiEnabled() == true){
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo != null){
					// getSSID wraps readable names in double quotes; for example "MyCam" with
					// quotes becomes MyCam, and every quote in the string is removed.
					String ssid = wifiInfo.getSSID().replaceAll("\"","");
					// The system reports "<unknown ssid>" when not connected or without location permission.
					if(!"<unknown ssid>".equals(ssid)){
						// If the SSID is unknown, the field keeps whatever it held before.
						editCameraSsid.setText(ssid);
					}
				}
			}
		} 
	} 
}
