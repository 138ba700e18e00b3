/*
 * Hosts the home screen. Two toolbar buttons swap a peer-list fragment and an app-info fragment
 * into one container. The add and delete buttons route to Wi-Fi setup, manual entry or the delete
 * screen, depending on the peer count held by PeerManager. On creation it adds the list fragment
 * only on a fresh start, checks Google Play services, starts the token service when no tokens are
 * saved yet and requests camera, audio and storage permissions. Each resume starts MainService if
 * it is not running, and a confirmed back press stops MainService before finishing.
 */
package com.norvevia.jalacam.std;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norvevia.common.AppPreference;
import com.norvevia.common.AppUtils;
import com.norvevia.common.PeerManager;
import com.norvevia.gcm.GcmTokenObtainService;
import com.norvevia.jalacam.std.wifisetup.SmartEZLocalWiFiSelectActivity;

/**
 * The main activity of this Application.
 */
public class HomeActivity extends Activity {

	private static final String TAG = HomeActivity.class.getSimpleName();
	/**
	 * Request code handed to the Play services error dialog when the user can resolve the problem.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private ImageButton mListButton;
	private ImageButton mInfoButton;
	private Fragment mListFragment; // the fragment of "peer list view"
	private Fragment mInfoFragment; // the fragment of "app info view"

	/**
	 * Returns true only when Play services reports SUCCESS. On a resolvable error it shows the
	 * platform's resolution dialog; otherwise it only logs. Both failing cases return false, so
	 * onCreate skips token setup.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int result = api.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (api.isUserResolvableError(result)) {
				Dialog dialog = api.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST);
				dialog.show();
			}
			else {
				Log.i(TAG, "This device is not supported GCM.");
			}
			return false;
		}
		return true;
	}

	/**
	 * A callback of mListButton
	 */
	public void onListButtonClick(View v) {
		// The two tab buttons are kept mutually exclusive by hand: the clicked one is selected and
		// the other cleared.
		v.setSelected(true);
		mInfoButton.setSelected(false);
		// Flushes any queued commit first, such as the initial add from onCreate, so the replace
		// below acts on the fragment actually in the container.
		getFragmentManager().executePendingTransactions();
		getFragmentManager().beginTransaction().replace(R.id.home_container, mListFragment).commit();
	}

	/**
	 * A callback of mInfoButton
	 */
	public void onInfoButtonClick(View v) {
		v.setSelected(true);
		mListButton.setSelected(false);
		getFragmentManager().executePendingTransactions();
		getFragmentManager().beginTransaction().replace(R.id.home_container, mInfoFragment).commit();
	}

	/**
	 * A callback of the add button
	 */
	public void onAddButtonClick(View v) {
		PeerManager pm = PeerManager.getInstance(this);
		int n = pm.getPeerCount();
		// The menu is allowed while the count is at most 10. With 10 peers the dialog opens; with
		// 11 a toast is shown instead.
		if (n <= 10) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			// Positions index into the add_peer_items array: 0 opens Wi-Fi setup, 1 checks the
			// camera permission, and any other position opens manual entry.
			dialog.setItems(R.array.add_peer_items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (0 == which) {
						// Add smart EZ
						Intent intent1 = new Intent(HomeActivity.this, SmartEZLocalWiFiSelectActivity.class);
						startActivity(intent1);
						overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
					}
					else if (1 == which) {
						int permission = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA);
						// When the camera permission is not granted, the dialog's Setup button
						// opens the app's system details screen so the user can grant it.
						if (permission != PackageManager.PERMISSION_GRANTED) {
							new AlertDialog.Builder(HomeActivity.this).setMessage(R.string.Need_Camera_Permission).setCancelable(false).setPositiveButton(R.string.Setup, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.startInstalledAppDetailsActivity(HomeActivity.this);
								}
							}).setNegativeButton(R.string.Cancel, null).show();
						}
					}
					else {
						// Enter manually
						Intent intent3 = new Intent(HomeActivity.this, PeerConfigActivity.class);
						startActivity(intent3);
						overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
					}
				}
			});
			dialog.show();
		}
		else {
			Toast.makeText(HomeActivity.this, R.string.sentence_over_max_size, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A callback of the delete button
	 */
	public void onDeleteButtonClick(View v) {
		PeerManager pm = PeerManager.getInstance(this);
		int n = pm.getPeerCount();
		// Opens the delete screen only when at least one peer exists; with zero peers it shows a
		// toast.
		if (n != 0) {
			Intent intent2 = new Intent(HomeActivity.this, PeerListDeleteActivity.class);
			startActivity(intent2);
		}
		else {
			Toast.makeText(HomeActivity.this, R.string.sentence_not_any_profile, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		// The dialog is not cancelable, so the user must pick OK or Cancel. OK stops MainService
		// before finishing, so the background service ends with the confirmed quit.
		dialog.setTitle(R.string.Quit).setMessage(R.string.sentence_quit_msg).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent service = new Intent(HomeActivity.this, MainService.class);
	            stopService(service);
				finish();
			}
		}).setNegativeButton(R.string.Cancel, null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mListButton = (ImageButton) findViewById(R.id.home_btn_list);
		mInfoButton = (ImageButton) findViewById(R.id.home_btn_info);
		mListButton.setSelected(true);

		mListFragment = new PeerListFragment();
		mInfoFragment = new AppInfoFragment();
		// Adds the list fragment only on a fresh start. After recreation the fragment manager
		// restores its own fragments, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.home_container, mListFragment).commit();
		}

		// The token service starts only when Play services is usable and no tokens are stored yet,
		// so later launches skip it once tokens are saved.
		if (checkPlayServices() && (!AppPreference.isGcmTokensSaved(this))) {
			Intent intent = new Intent(this, GcmTokenObtainService.class);
			startService(intent);
		}

		String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// Asks for camera, audio and storage permissions together through AppUtils.
		AppUtils.checkPermission(this, 12345, permissions);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checks first so a resume does not send another start, because MainService's
		// onStartCommand registers again on every start.
		if (!AppUtils.isServiceRunning(this, MainService.class)) {
			Intent intent = new Intent(this, MainService.class);
			startService(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the fragment references; onCreate creates new instances next time.
		mListFragment = null;
		mInfoFragment = null;
	}

}
