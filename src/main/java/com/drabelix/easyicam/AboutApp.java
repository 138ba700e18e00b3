/*
 * Shows an about screen with the app version name and code, the AV API version, and a line joining
 * the stored registration UID with a push token. The registration data and token are read once in
 * onCreate. Taps on the version and logo texts add to a counter shared through MainActivity. When
 * that counter has reached ten at creation time, the UID line stays visible and is copied to the
 * clipboard. Certain package configurations hide the API and UID rows.
 */
package com.drabelix.easyicam;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.AppPreference;
import com.norvevia.common.AppStorage;
import com.norvevia.common.c2c.C2CAccount;
import com.drabelix.widget.BubbleButton;
import com.drabelix.wrapper.AVAPIsWrapper;

import java.io.File;

public class AboutApp extends Activity{
	private BubbleButton imgBtnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app);
		
		String app_name = "";
		// Both keep their defaults, an empty name and code 0, if the package lookup fails, which
		// gives a version label of "-0".
		int versionCode=0;
		try {
			app_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
			versionCode=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		
		SharedPreferences sharedPreferences = getSharedPreferences(Constants.getSoftwareVersion(this),
				Context.MODE_PRIVATE);
		String strApiVersion = sharedPreferences.getString("udid", "");
		
		int nVersion = 0;
		try {
			nVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("About", "get build fail");
		}
		
		C2CAccount c2cAccount = null;
		File c2cDataFile = AppStorage.getC2CRegisterDataFile(this, this.getString(R.string.app_suffix), 27574887);
		try {
			c2cAccount = AppStorage.readC2CRegisterData(c2cDataFile);
		} catch (AppStorage.AppStorageException e) {
			
		}
		
		// The saved server index picks which token to show. If the token array is null or has no
		// entry at that index, the token stays empty, so the UID line ends in "-".
		int index = AppPreference.readServerListIndex(this);
		String gcm_token = "";
		String[] gcmTokens = AppPreference.readGcmTokens(this);
		if(gcmTokens !=null && 
				gcmTokens.length > index)
			gcm_token = AppPreference.readGcmTokens(this)[index];
		
		TextView txt = (TextView)findViewById(R.id.txtVersion);
		txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The counter is static on MainActivity, so taps here and on the logo text add up
				// across screens. The toast appears on every tap from the tenth on, but the extra
				// rows only change the next time onCreate runs.
				MainActivity.nShowMessageCount++;
				if(MainActivity.nShowMessageCount >= 10)
				{
					Toast.makeText(AboutApp.this, "Engineer Mode", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		final TextView txtIOTCApis,txtAvapis,textView;
		ImageView ima;
		txtIOTCApis = (TextView)findViewById(R.id.txtIOTCAPIs);
		txtAvapis = (TextView)findViewById(R.id.txtAVAPIs);
		
		textView = (TextView)findViewById(R.id.txtLogo);
		ima = (ImageView)findViewById(R.id.imageLogo);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.nShowMessageCount++;
				if(MainActivity.nShowMessageCount >= 10)
				{
					Toast.makeText(AboutApp.this, "Engineer Mode", Toast.LENGTH_SHORT).show();
				}
			}
		});
		imgBtnBack = (BubbleButton) findViewById(R.id.imgBtnBack);
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imgBtnBack.setAAnimationttibute(1.0, 0.2, 5.0);
				imgBtnBack.doAniMation(v); 
				finish();
			}
		});
		
		// For versionName "2.1" and versionCode 15 this gives "2.1-15".
		app_name = app_name + "-" + versionCode;
		// registration data may be missing when reading it failed
		String strUID = c2cAccount != null ? c2cAccount.getUid() : "";
		strUID = strUID + "-" + gcm_token;
		
		txt.setText(app_name);
		txtIOTCApis.setText(getIOTCAPis());
		txtAvapis.setText(getAVAPis());
		
		txt = (TextView)findViewById(R.id.txtMobileUUID);
		txt.setText(strUID);
		
		TextView cap = (TextView)findViewById(R.id.iotapiStr);
		TextView cap1 = (TextView)findViewById(R.id.avapiStr);
		// At this point txt refers to the UID row, so these package names hide it together with
		// both API rows and their captions.
		if(Constants.getSoftwareVersion(this).equals("com.drabelix.icareviewer") || 
				Constants.getSoftwareVersion(this).equals("com.drabelix.spheraduo") || 
				Constants.getSoftwareVersion(this).equals("com.drabelix.luvionconnect") || 
				Constants.getSoftwareVersion(this).equals("com.drabelix.carecamera") || 
				Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby")|| 
				Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")|| 
				Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20"))
		{
			txtIOTCApis.setVisibility(View.GONE);
			txtAvapis.setVisibility(View.GONE);
			txt.setVisibility(View.GONE);
			cap.setVisibility(View.GONE);
			cap1.setVisibility(View.GONE);
		}
		
		// This runs after the hiding above, so in engineer mode the UID row is shown again even
		// for those packages. Its text is also put on the clipboard each time the screen is
		// created.
		if (MainActivity.nShowMessageCount >= 10)
		{
			txt.setVisibility(View.VISIBLE);
			
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		    ClipData clip = ClipData.newPlainText("label", strUID);
		    cm.setPrimaryClip(clip);
		}
	}

	
	private String getIOTCAPis() {
		return "";
	}

	private String getAVAPis() {
		byte[] avVersion = new byte[4];
		
		int int_value = AVAPIsWrapper.avGetAVApiVer();
		
		StringBuffer ret = new StringBuffer();
		
        avVersion[3] = (byte) int_value;
        avVersion[2] = (byte) (int_value >>> 8);
        avVersion[1] = (byte) (int_value >>> 16);
        avVersion[0] = (byte) (int_value >>> 24);
		
		return ret.append(avVersion[0] & 0xFF).append('.').append(avVersion[1] & 0xFF).append('.').append(avVersion[2] & 0xFF).append('.').append(avVersion[3] & 0xFF).toString();
	}
}
