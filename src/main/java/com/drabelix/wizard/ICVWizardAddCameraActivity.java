/*
 * Shows the first wizard screen, which offers three ways to add a camera. Connect to router and QR
 * code both open ICVWizardPoweronCameraActivity with a "method" extra of 1 or 0, and add by UID
 * opens AddDeviceActivity. All three child screens use request code 10. When one returns RESULT_OK
 * or 3, this screen passes that code and data to its own caller and finishes, so the outcome
 * travels back up the wizard. The router path first asks for coarse location on Android M and
 * later, then continues in onRequestPermissionsResult. Back, or a denied permission, finishes with
 * RESULT_CANCELED.
 */
package com.drabelix.wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.bronci.jalacam.R;
import com.drabelix.easyicam.AddDeviceActivity;
import com.drabelix.easyicam.Constants;
import com.drabelix.widget.BubbleButton;

/**
 * This class collects all components of the wizard screen for adding a camera and implements component action.
 */
public class ICVWizardAddCameraActivity extends AppCompatActivity {
	
	private BubbleButton imgBtnBack 		= null;
	private BubbleButton btnConnectToRouter = null;
	private BubbleButton btnAddByUID 		= null;
	private BubbleButton btnQRCode          = null;

	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_SETTING = 1;

    /*
     * this method onCreate is called when this object is created.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches load the same layout, so the version check does not change the screen.
        if (Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
            setContentView(R.layout.icv_wizard_add_camera);
        }
        else {
            setContentView(R.layout.icv_wizard_add_camera);
        }

		imgBtnBack = (BubbleButton)findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	imgBtnBack.setAAnimationttibute(1.0, 0.2, 5);
            	imgBtnBack.doAniMation(v);
                Intent returnIntent = new Intent();

                // An empty intent is returned, so the caller gets a cancel result that carries no
                // data.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

		btnConnectToRouter = (BubbleButton)findViewById(R.id.btnConnectToRouter);
		btnConnectToRouter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnConnectToRouter.setAAnimationttibute(1.0, 0.2, 5);
				btnConnectToRouter.doAniMation(v);

                // Runtime permissions exist only from M on, so older devices skip the check. When
                // the permission is missing, the wizard waits here and carries on in
                // onRequestPermissionsResult instead of starting the next screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(ICVWizardAddCameraActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    ActivityCompat.requestPermissions(ICVWizardAddCameraActivity.this, permission,
                            PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }
                else
                {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Method 1 marks the router path for the power-on screen, while the QR button
					// sends 0.
					bundle.putInt("method", 1);

					intent.putExtras(bundle);

					intent.setClass(ICVWizardAddCameraActivity.this, ICVWizardPoweronCameraActivity.class);
					// Request code 10 is shared by all three child screens, so onActivityResult
					// handles their results alike.
					ICVWizardAddCameraActivity.this.startActivityForResult(intent, 10);
				}
			}
		});

		btnQRCode = (BubbleButton)findViewById(R.id.btnQRCode);
		btnQRCode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnQRCode.setAAnimationttibute(1.0, 0.2, 5);
				btnQRCode.doAniMation(v);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Method 0 tells the power-on screen that the user chose the QR code path.
				bundle.putInt("method", 0);

				intent.putExtras(bundle);

				intent.setClass(ICVWizardAddCameraActivity.this, ICVWizardPoweronCameraActivity.class);
				ICVWizardAddCameraActivity.this.startActivityForResult(intent, 10);
			}
		});

		btnAddByUID = (BubbleButton)findViewById(R.id.btnAddByUID);
		btnAddByUID.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnAddByUID.setAAnimationttibute(1.0, 0.2, 5);
				btnAddByUID.doAniMation(v);
				Intent intent = new Intent();

				// This path sends no method extra and goes straight to manual device entry.
				intent.setClass(ICVWizardAddCameraActivity.this, AddDeviceActivity.class);
				ICVWizardAddCameraActivity.this.startActivityForResult(intent, 10);

			}
		});

        // Goes fullscreen after the buttons are wired; clearing FORCE_NOT_FULLSCREEN stops that
        // flag from overriding the request.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION:
                // An empty grantResults array means the request was interrupted. It is treated
                // like a denial, which finishes this screen with RESULT_CANCELED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Uses the same extras as the router button's granted branch, so both ways
                    // into the power-on screen look the same to it.
                    bundle.putInt("method", 1);

                    intent.setClass(this, ICVWizardPoweronCameraActivity.class);
                    intent.putExtras(bundle);
                    this.startActivityForResult(intent, 10);
                } else {
                    Intent returnIntent = new Intent();

                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK and 3 are forwarded. Any other result, such as RESULT_CANCELED when the user
        // backs out of a child, leaves this screen open so another path can be picked.
        if (requestCode == 10 && (resultCode == RESULT_OK  || resultCode == 3)) {
            setResult(resultCode, data);
            finish();
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onStop() {
	    super.onStop();
	}

	/**
	 * This method checks if GPS is enabled. 
	 */
	public void statusCheck() {
	    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
	    // Only the GPS provider is checked, so network-based location being on does not count as
	    // enabled.
	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	        buildAlertMessageNoGps();
	    }
	}

	/**
	 * This method creates an alert popup if finds that the GPS is not enabled. 
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert); 
		builder.setTitle(getText(R.string.tips_warning));
		builder.setMessage("Your GPS seems to be disabled."
        + "  You must enable it and press back to return App");
		builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Opens the system location settings without finishing, so pressing back there
				// returns to this screen.
				startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
			}
	    });
		builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
		     	// Cancel ends this wizard screen with RESULT_CANCELED, the same way the back
		     	// button does.
		     	Intent returnIntent = new Intent();
	
	            setResult(RESULT_CANCELED, returnIntent);
	            finish();
			}
	    });
		
		builder.show();
	}
}
