/*
 * Shows a full-screen splash with the app version, decrypts an embedded Base64 AES record and
 * splits it into comma-separated fields, and asks for external storage write permission on each
 * resume. After SPLASH_DISPLAY_TIME ms a runnable on the main thread copies a raw video resource
 * to external storage, repeating every 100 ms until createTempFile reports a complete copy through
 * bCreateFile. It then deletes that file, brings MainActivity forward and finishes. The static
 * isFirstLaunch flag is shared by every instance in the process.
 */
package com.drabelix.easyicam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bronci.jalacam.R;
import com.drabelix.utility.AESEncryptDecrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SplashScreenActivity extends AppCompatActivity {

	/**
	 * Request code passed to requestPermissions in onResume and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_STORAGE = 17;
	/**
	 * Set only by createTempFile, and only after the whole resource has been copied; while it
	 * stays false the delayed runnable keeps posting itself again.
	 */
	private boolean bCreateFile = false;
	/**
	 * Static, so it keeps its value across instances in one process; the end of the first onCreate
	 * clears it.
	 */
	private static boolean isFirstLaunch = true;
	/**
	 * Delay before the first copy attempt and the switch to MainActivity.
	 */
	private static final int SPLASH_DISPLAY_TIME = 3000;// in ms
	private ArrayList<String> inFiles = new ArrayList<String>();

	public SplashScreenActivity() {
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
		// The view looked up later through R.id.splash comes from this layout, so the lookups must
		// follow this call.
		setContentView(R.layout.splash);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// These defaults stay if the package lookup fails, giving a version text of "-0".
		int versionCode = 0;
		String versionName = "";
		try
		{
			versionName = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
			versionCode = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		// Any failure while registering the provider or decrypting is only printed, so the splash
		// still continues.
		try{
			// AESEncryptDecrypt is given the BouncyCastle provider under the name "SC" here, so
			// this must run before main2 decrypts.
			AESEncryptDecrypt.setProvider(new BouncyCastleProvider(), "SC");
			main2();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Two package variants use the uCareBabySplash view and all others use Splash; the cast
		// must match the view class in the layout, or a ClassCastException is thrown.
		if (Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby")) {
			uCareBabySplash splash = (uCareBabySplash) findViewById(R.id.splash);
			if (splash != null) {
				splash.setPackage(Constants.getSoftwareVersion(this));
				// Version text is name and code joined by a dash, e.g. name "1.2" and code 15 give
				// "1.2-15".
				splash.setVersion( versionName + "-" + versionCode );
				if (isFirstLaunch)
				{
				}
			}
		}
		else if (Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny")) {
			uCareBabySplash splash = (uCareBabySplash) findViewById(R.id.splash);
			if (splash != null) {
				splash.setPackage(Constants.getSoftwareVersion(this));
				splash.setVersion( versionName + "-" + versionCode );
				if (isFirstLaunch)
				{
				}
			}
		}
		else {
			Splash splash = (Splash) findViewById(R.id.splash);
			if (splash != null)
			{
				splash.setVersion( versionName + "-" + versionCode );
				if (isFirstLaunch)
				{
				}
			}
		}
		// The Handler is created on the main thread, so the runnable, and every repost of it, runs
		// on the main looper.
		Handler handler = new Handler();
		// after SPLASH_DISPLAY_TIME ms write the temp video, then start the home activity and close the splash activity
		handler.postDelayed(new Runnable() {
			public void run() {
				// Runs on the main thread: createTempFile is retried every 100 ms until a full
				// copy succeeds, by posting this runnable again so the UI is not blocked while
				// the write keeps failing, for example while storage permission is not granted.
				if(!bCreateFile){
					createTempFile();
					if(!bCreateFile){
						new Handler().postDelayed(this, 100);
						return;
					}
				}

				// This is the same path that createTempFile writes to.
				String PATH = Environment
						.getExternalStorageDirectory() + "/video_640_480.mp4";
				File file = new File(PATH);
				file.delete();
				Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);

				// REORDER_TO_FRONT brings an existing MainActivity in the task to the front
				// instead of stacking a new one.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				SplashScreenActivity.this.startActivity(mainIntent);
				SplashScreenActivity.this.finish();
				// Called right after startActivity and finish so these animations replace the
				// default transition.
				SplashScreenActivity.this.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
			}
		}, SPLASH_DISPLAY_TIME);
		// Cleared after the runnable is posted, so any later onCreate in this process sees false.
		isFirstLaunch = false;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runtime permission requests exist from API 23; on older versions the permission is
		// granted at install.
		if (Build.VERSION.SDK_INT >=23) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (Build.VERSION.SDK_INT >= 23) {
			switch(requestCode)
			{
				case PERMISSION_REQUEST_STORAGE: {
					// An empty grantResults array, which occurs when the request is interrupted,
					// is treated as denied.
					boolean permissionGranted = (grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED) ==  PackageManager.PERMISSION_GRANTED;
					if (permissionGranted)
					{
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Decodes the Base64 text, decrypts it with AES in ECB mode with PKCS5 padding using the
	 * keyword's characters as the key, reads it as UTF-8 and splits it on commas. Fields 0, 1, 7,
	 * 8 and 9 are required; with fewer than ten fields, or no ':' in field 1, an
	 * ArrayIndexOutOfBoundsException reaches the catch in onCreate.
	 */
	public void main2() throws Exception {
		// Base64 of the AES-encrypted configuration record
		String encodedPlainText = "mJ5iDBgn0bfp8Hd7cA2n/zyqMhsxy+Rmcagcu5A2T7vbhrqmodJ99yGlS3QF53KKf9aeuUIqcyv1zMv36xIwVjET30/mUopyUt2/GjIguTzn/LiSeE8WomI/7NAVlDkYBcHs0+FBLv3pC3oHj89jlbvjeP1BlnBAk6piRgvJEahM0DVPB/kexw+wNIppM66cx0VRtBa1Zpc6c2xv+ID7Xm++0SLCfnTC6sS6HXAzMYy38Alv+VIePYzZyPOXNI+o";

		byte[] encodedPlainBytes = Base64.decode(encodedPlainText.getBytes(), Base64.DEFAULT);

		// the encrypted input
		ByteArrayInputStream plainInputStream = new ByteArrayInputStream(encodedPlainBytes);

		String keyword = "YOUR_AES_KEY";
		// The Key
		char[] key = keyword.toCharArray(); // secret key used for the decryption

		// ---------------------------------------------------------
		// AES decryption
		// ---------------------------------------------------------
		ByteArrayOutputStream clearTextOutputStream = new ByteArrayOutputStream(10 * 1024); // receives the decrypted text
		// Decrypted bytes are written into clearTextOutputStream, which grows beyond its 10 KB
		// starting capacity if needed.
		AESEncryptDecrypt.aesDecrypt(plainInputStream, key, null, AESEncryptDecrypt.AESCipherType.AES_CIPHER_ECB_PKCS5PADDING, clearTextOutputStream);

		String decipheredText;
		try {
			decipheredText = new String(clearTextOutputStream.toByteArray(), "UTF-8");

			String[] targetID = decipheredText.split(",");


			String imei = targetID[7];
			String mac = targetID[8];
			String deviceID = targetID[0];
			// Field 1 holds two parts separated by ':', e.g. "cam:phone" gives name "cam" and
			// phoneName "phone".
			String[] cameraName = targetID[1].split(":");
			String name = cameraName[0];
			String phoneName = cameraName[1];
			String encryptedUID = targetID[9];

			String ver = "";
			// Trailing fields 10 to 12 are optional and stay empty strings when the record is
			// shorter.
			if (targetID.length > 10) {
				ver = targetID[10];
			}

			String serial = "";
			if (targetID.length > 11) {
				serial = targetID[11];
			}

			String controllerGID = "";
			if (targetID.length > 12) {
				controllerGID = targetID[12];
			}
		} catch (UnsupportedEncodingException e) {
			Log.e( SplashScreenActivity.class.getName(), e.getMessage(), e );
			return;
		}
	}
	/**
	 * Copies the raw resource in 1 KB chunks to the root of external storage. bCreateFile becomes
	 * true only when the loop reaches end of stream without an IOException; a
	 * FileNotFoundException, for example while write permission is missing, leaves it false so the
	 * caller retries.
	 */
	private void createTempFile()
	{
		String PATH = Environment
				.getExternalStorageDirectory() + "/video_640_480.mp4";

		InputStream inputStream = getResources().openRawResource(R.raw.video_640_480);
		FileOutputStream fileOutputStream;

		try {
			fileOutputStream= new FileOutputStream(PATH);
			byte buf[]=new byte[1024];
			int len;
			try {
				// read returns -1 at end of stream, which ends the loop.
				while((len=inputStream.read(buf))>0){
					fileOutputStream.write(buf,0,len);
				}
				bCreateFile = true;
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				// Each close has its own try, so a failure closing the input still lets the output
				// be closed.
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();

		}
	}
}
