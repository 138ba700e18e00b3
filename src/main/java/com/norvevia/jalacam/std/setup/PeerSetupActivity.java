/*
 * Shows the settings menu for one camera peer and reflects its current BatteryCamParam values in
 * each row. The peer and the parameters arrive as intent extras. With parameters, a
 * PeerSetupController is created; without them, every row is disabled and greyed on each refresh.
 * Most rows open a sub-screen with startActivityForResult, passing the peer and current
 * parameters, and onActivityResult takes the edited copy back, hands it to the controller and
 * redraws. The IR and flip rows instead post the toggled value through the controller and re-read
 * its parameters. A Wi-Fi reset is confirmed by a dialog and then sent as a command with its own
 * progress and error dialogs.
 */
package com.norvevia.jalacam.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.common.Peer;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;
import com.norvevia.common.c2c.WiFiResetCommand;

import java.util.Random;

@SuppressWarnings("deprecation")
public class PeerSetupActivity extends Activity {

	private final static String TAG = PeerSetupActivity.class.getSimpleName();
	/**
	 * Request code shared by every sub-screen that returns edited parameters; onActivityResult
	 * handles them all the same way.
	 */
	private final int RESULT_UPDATE_PARAM= 7000;
	/**
	 * Current parameter copy, passed to each sub-screen and replaced by what those screens or the
	 * controller hand back; null when the intent carried none.
	 */
	private BatteryCamParam mParam;
	private boolean mParamDisable;
	private Peer mPeer;
	/**
	 * Created only when the intent carries parameters, so it is null whenever mParam started out
	 * null.
	 */
	private PeerSetupController mController;
	// views
	private RelativeLayout mBtnIR;
	private RelativeLayout mBtnFlip;
	private TextView mTextCamRecord;
	private TextView mTextBatteryLife;
	private TextView mTextPir;
	private TextView mTextPowerLine;

	public void onCameraInfoButtonClick(View view){
		startActivity(new Intent(this, CameraInfoActivity.class).putExtra("peer", (Parcelable)mPeer));
		// The transition has to be set straight after startActivity for the slide animation to
		// apply to this switch.
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onLocalMediaButtonClick(View view){
		startActivity(new Intent(this, LocalMediaActivity.class).putExtra("peer", (Parcelable)mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onWiFiSetupButtonClick(View view) {
		startActivity(new Intent(this, com.norvevia.jalacam.std.wifisetup.SmartEZLocalWiFiSelectActivity.class).putExtra("peer", (Parcelable)mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onWiFiResetButtonClick(View view) {
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.WiFi_Reset)
			.setMessage(R.string.Sure_to_reset_WiFi_configuration)
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// The reset command is built and sent only after OK; Cancel just closes the
					// dialog.
					new WiFiReset(PeerSetupActivity.this).send();
				}
			})
			.setNegativeButton(R.string.Cancel, null)
			.show();
	}
	public void onCameraStorageButtonClick(View view){
		startActivity(new Intent(this, CameraStorageActivity.class).putExtra("peer", (Parcelable)mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onCameraRecordButtonClick(View view){
		// The sub-screen gets the current parameters and, on RESULT_OK, returns its edited copy
		// under the same key, which onActivityResult picks up.
		startActivityForResult(new Intent(this, CameraRecordActivity.class)
			.putExtra("peer", (Parcelable)mPeer)
			.putExtra("bcam.param", mParam),
			RESULT_UPDATE_PARAM);
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onBatteryButtonClick(View view){
		startActivityForResult(new Intent(this, BatteryActivity.class)
			.putExtra("peer", (Parcelable)mPeer)
			.putExtra("bcam.param", mParam),
			RESULT_UPDATE_PARAM);

		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onAwakeButtonClick(View view){
		startActivityForResult(new Intent(this, AwakeActivity.class)
			.putExtra("peer", (Parcelable)mPeer)
			.putExtra("bcam.param", mParam), 
			RESULT_UPDATE_PARAM);
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onIRButtonClick(View view){
		// The requested value is the inverse of the switch's current selected state; this method
		// itself changes no view.
		View vState= findViewById(R.id.peer_setup_sw_ir);
		mController.postIREnabled(view, !vState.isSelected());
	}
	/**
	 * Marks the switch and refreshes mParam from the controller, so the next sub-screen opened
	 * starts from the value just set.
	 */
	public void onIRButtonResult(View view, boolean b){
		view.setSelected(b);
		mParam= mController.getBatteryCamParam();
	}
	public void onPIRButtonClick(View view){
		startActivityForResult(new Intent(this, PirActivity.class)
				.putExtra("peer", (Parcelable)mPeer)
				.putExtra("bcam.param", mParam),
				RESULT_UPDATE_PARAM);
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onFlipButtonClick(View view){
		View vState= findViewById(R.id.peer_setup_sw_flip);
		// Same pattern as IR: the inverse of the current selection is posted, and
		// onFlipButtonResult updates the view and mParam.
		mController.postFlipEnabled(view, !vState.isSelected());
	}
	public void onFlipButtonResult(View view, boolean b){
		view.setSelected(b);
		mParam= mController.getBatteryCamParam();
	}
	public void onTimezoneButtonClick(View view){
		startActivityForResult(new Intent(this, TimezoneActivity.class)
				.putExtra("peer", (Parcelable)mPeer)
				.putExtra("bcam.param", mParam),
				RESULT_UPDATE_PARAM);
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onPowerLineButtonClick(View view){
		startActivityForResult(new Intent(this, PowerLineActivity.class)
				.putExtra("peer", (Parcelable)mPeer)
				.putExtra("bcam.param", mParam),
				RESULT_UPDATE_PARAM);
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	public void onBackButtonClick(View view){
		// finish comes first; the left-slide animation set right after it replaces the default
		// exit transition.
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	@Override
	public void onBackPressed()
	{
		// The default back handling finishes the activity, so the same left-slide animation as the
		// back button follows it.
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	};
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// A cancelled sub-screen leaves mParam and the controller unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (RESULT_UPDATE_PARAM == requestCode) {
			// The returned copy replaces the local one and reaches the controller before the rows
			// are redrawn, so later IR and flip toggles work on the new values.
			mParam= data.getParcelableExtra("bcam.param");
			mController.updateBatteryCamParam(mParam);
			updateUi();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.std_peer_setup);

		mBtnIR= (RelativeLayout)findViewById(R.id.peer_setup_btn_ir);
		mBtnFlip= (RelativeLayout)findViewById(R.id.peer_setup_btn_flip);
		mTextCamRecord= (TextView)findViewById(R.id.peer_setup_tv_cam_record_state);
		mTextBatteryLife= (TextView)findViewById(R.id.peer_setup_tv_battery_state);
		mTextPir= (TextView)findViewById(R.id.peer_setup_tv_pir_state);
		mTextPowerLine= (TextView)findViewById(R.id.peer_setup_tv_powerline_state);
		
		mPeer= getIntent().getParcelableExtra("peer");

		mParam= getIntent().getParcelableExtra("bcam.param");
		// Without parameters there is no controller, and each update method below disables its
		// row.
		if (null == mParam) {
			mParamDisable= true;
		} else {
			mController= new PeerSetupController(this, mPeer, mParam);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs after onCreate and again each time a sub-screen closes, so the rows always reflect
		// the latest mParam.
		updateUi();
	}
	
	/**
	 * Each row method returns early when mParam exists and its checked field is not -99; otherwise
	 * it disables the row and greys its icon and labels.
	 */
	public void updateUi()
	{
		updateCamStorage();
		updateCamRecordUi();
		updateBatteryLifeUi();
		updateAwakeUi();
		updatePIRUi();
		updateTimeZoneUi();
		updatePowerLineUi();
		updateIRUi();
		updateFlipUi();
	}
	
	public void updateCamStorage()
	{
		// This row shows no state text, so it only ever returns early or greys itself; the check
		// uses the SD-record flag.
		if ((null != mParam) && (-99 != mParam.isSDRecordEnabled())) {
			return;
		}
		
		final View vCamStorageBtn= findViewById(R.id.peer_setup_btn_cam_storage);
		vCamStorageBtn.setEnabled(false);

		final ImageView vCamStorageIcon= (ImageView)findViewById(R.id.peer_setup_ic_cam_storage);
		applyGreyFilter(vCamStorageIcon);
		
		final ImageView vCamStorageArrow= (ImageView)findViewById(R.id.peer_setup_ic_cam_storage_arrow);
		applyGreyFilter(vCamStorageArrow);
		
		final TextView vCamStorageText= (TextView)findViewById(R.id.peer_setup_tv_cam_storage);
		applyGreyFilter(vCamStorageText);
	}
	
	public void updateCamRecordUi()
	{
		// Availability is judged by the record duration, but the label comes from the enabled
		// flag: 1 shows On, any other value Off.
		if ((null != mParam) && (-99 != mParam.getSDRecordDuration())) {
			mTextCamRecord.setText((mParam.isSDRecordEnabled() == 1) ? "On":"Off");
			return;
		}
		
		final View vCamRecordBtn= findViewById(R.id.peer_setup_btn_cam_record);
		vCamRecordBtn.setEnabled(false);

		final ImageView vCamRecordIcon= (ImageView)findViewById(R.id.peer_setup_ic_cam_record);
		applyGreyFilter(vCamRecordIcon);
		
		final ImageView vCamRecordArrow= (ImageView)findViewById(R.id.peer_setup_ic_cam_record_arrow);
		applyGreyFilter(vCamRecordArrow);
		
		final TextView vCamRecordText= (TextView)findViewById(R.id.peer_setup_tv_cam_record);
		applyGreyFilter(vCamRecordText);

		final TextView vCamRecordTextState= (TextView)findViewById(R.id.peer_setup_tv_cam_record_state);
		applyGreyFilter(vCamRecordTextState);
	}
	
	public void updateBatteryLifeUi()
	{
		if ((null != mParam) && (-99 != mParam.getBatteryLife())) {
			// Shows the raw number followed by a percent sign; for example, 85 becomes 85%.
			mTextBatteryLife.setText(mParam.getBatteryLife() + "%");
			return;
		}
		
		final View vBatteryLifeBtn= findViewById(R.id.peer_setup_btn_battery_life);
		vBatteryLifeBtn.setEnabled(false);

		final ImageView vBatteryLifeIcon= (ImageView)findViewById(R.id.peer_setup_ic_battery);
		applyGreyFilter(vBatteryLifeIcon);
		
		final ImageView vBatteryLifeArrow= (ImageView)findViewById(R.id.peer_setup_ic_battery_arrow);
		applyGreyFilter(vBatteryLifeArrow);

		final TextView vBatteryLifeText= (TextView)findViewById(R.id.peer_setup_tv_battery);
		applyGreyFilter(vBatteryLifeText);

		final TextView vBatteryLifeTextState= (TextView)findViewById(R.id.peer_setup_tv_battery_state);
		applyGreyFilter(vBatteryLifeTextState);
	}
	
	public void updateAwakeUi()
	{
		if ((null != mParam) && (-99 != mParam.getAwakeDuration())) {
			return;
		}
		
		final View vAwakeBtn= findViewById(R.id.peer_setup_btn_awake);
		vAwakeBtn.setEnabled(false);

		final ImageView vAwakeIcon= (ImageView)findViewById(R.id.peer_setup_ic_awake);
		applyGreyFilter(vAwakeIcon);
		
		final ImageView vAwakeArrow= (ImageView)findViewById(R.id.peer_setup_ic_awake_arrow);
		applyGreyFilter(vAwakeArrow);
		
		final TextView vAwakeText= (TextView)findViewById(R.id.peer_setup_tv_awake);
		applyGreyFilter(vAwakeText);
	}
	
	public void updatePIRUi()
	{
		if ((null != mParam) && (-99 != mParam.getPirSensitivity())) {
			// Any nonzero sensitivity shows On; only 0 shows Off.
			mTextPir.setText((mParam.getPirSensitivity() != 0) ? "On":"Off");
			return;
		}
		
		final View vPIRBtn= findViewById(R.id.peer_setup_btn_pir);
		vPIRBtn.setEnabled(false);

		final ImageView vPIRIcon= (ImageView)findViewById(R.id.peer_setup_ic_pir);
		applyGreyFilter(vPIRIcon);
		
		final ImageView vPIRArrow= (ImageView)findViewById(R.id.peer_setup_ic_pir_arrow);
		applyGreyFilter(vPIRArrow);
		
		final TextView vPIRText= (TextView)findViewById(R.id.peer_setup_tv_pir);
		applyGreyFilter(vPIRText);

		final TextView vPIRTestState= (TextView)findViewById(R.id.peer_setup_tv_pir_state);
		applyGreyFilter(vPIRTestState);
	}
	
	public void updateTimeZoneUi()
	{
		if ((null != mParam) && (-99 != mParam.getTimeZone())) {
			return;
		}
		
		final View vTimeZoneBtn= findViewById(R.id.peer_setup_btn_timezone);
		vTimeZoneBtn.setEnabled(false);

		final ImageView vTimeZoneIcon= (ImageView)findViewById(R.id.peer_setup_ic_timezone);
		applyGreyFilter(vTimeZoneIcon);
		
		final ImageView vTimeZoneArrow= (ImageView)findViewById(R.id.peer_setup_ic_timezone_arrow);
		applyGreyFilter(vTimeZoneArrow);
		
		final TextView vTimeZoneText= (TextView)findViewById(R.id.peer_setup_tv_timezone);
		applyGreyFilter(vTimeZoneText);
	}
	
	public void updatePowerLineUi()
	{
		if ((null != mParam) && (-99 != mParam.getPowerLine())) {
			// Only the value 1 maps to 50Hz; every other available value, 0 included, shows 60Hz.
			mTextPowerLine.setText((mParam.getPowerLine() != 1) ? "60Hz":"50Hz");
			return;
		}
		
		final View vPowerLineBtn= findViewById(R.id.peer_setup_btn_powerline);
		vPowerLineBtn.setEnabled(false);

		final ImageView vPowerLineIcon= (ImageView)findViewById(R.id.peer_setup_ic_powerline);
		applyGreyFilter(vPowerLineIcon);
		
		final ImageView vPowerLineArrow= (ImageView)findViewById(R.id.peer_setup_ic_powerline_arrow);
		applyGreyFilter(vPowerLineArrow);
		
		final TextView vPowerLineText= (TextView)findViewById(R.id.peer_setup_tv_powerline);
		applyGreyFilter(vPowerLineText);

		final TextView vPowerLineTextState= (TextView)findViewById(R.id.peer_setup_tv_powerline_state);
		applyGreyFilter(vPowerLineTextState);
	}
	
	public void updateIRUi()
	{
		if ((null != mParam) && (-99 != mParam.getNightVision())) {
			// IR is selected for any nonzero night-vision value, while flip below is selected only
			// for exactly 1.
			mBtnIR.setSelected(mParam.getNightVision() != 0);
			return;
		}
		
		// IR and flip rows have no arrow or state label, so only the button, icon and title are
		// changed.
		mBtnIR.setEnabled(false);
		
		final ImageView vIRIcon= (ImageView)findViewById(R.id.peer_setup_ic_ir);
		applyGreyFilter(vIRIcon);
		
		final TextView vIRText= (TextView)findViewById(R.id.peer_setup_tv_ir);
		applyGreyFilter(vIRText);
	}
	
	public void updateFlipUi()
	{
		if ((null != mParam) && (-99 != mParam.isFlipMirrorEnabled())) {
			mBtnFlip.setSelected(mParam.isFlipMirrorEnabled() == 1);
			return;
		}
		
		mBtnFlip.setEnabled(false);
		
		final ImageView vFlipIcon= (ImageView)findViewById(R.id.peer_setup_ic_flip);
		applyGreyFilter(vFlipIcon);
		
		final TextView vFlipText= (TextView)findViewById(R.id.peer_setup_tv_flip);
		applyGreyFilter(vFlipText);
	}
	
	private void applyGreyFilter(ImageView iv){

		// SRC_IN keeps the icon's alpha and paints its visible pixels in opaque mid-grey.
		iv.setColorFilter(0xFF808080, PorterDuff.Mode.SRC_IN);
	}
	private void applyGreyFilter(TextView tv){
		tv.setTextColor(0xFF808080);
	}
	
	/**
	 * Wraps one Wi-Fi reset command for the current peer together with its progress dialog; the
	 * same object is reused when the user taps Retry.
	 */
	private class WiFiReset extends WiFiResetCommand implements DialogInterface.OnCancelListener
	{
		private ProgressDialog mProgressDialog;
		private boolean mFlag= false;
		
		
		
		public WiFiReset(Context context)
		{
			// The first argument is a random value from 0 to 999, drawn once per object, so a
			// retry reuses it.
			super(new Random().nextInt(1000), 0, PeerSetupActivity.this.mPeer);
			
			mProgressDialog= new ProgressDialog(context);
			// Back presses and outside taps do not close the dialog; it closes through the dismiss
			// calls below or an explicit cancel.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(this);
			mProgressDialog.setMessage(getString(R.string.SettingDot3));
		}

		@Override
		protected void onCommandSuccess( WiFiResetCommand aWiFiResetCommand )
		{
			// Once the dialog has been cancelled, results are dropped with no toast or dialog.
			if (mFlag) {
				return;
			}
			
			mProgressDialog.dismiss();
			
			Toast.makeText(PeerSetupActivity.this, "Reset OK", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onCommandFail( int aErr )
		{
			if (mFlag) {
				return;
			}
			
			mProgressDialog.dismiss();
			
			String msgErr = String.valueOf(aErr);
			// Codes -8002 to -8006 are replaced by a string resource; any other code is shown as
			// its number, so -1 gives the Reset_Fail text followed by (-1).
			switch(aErr) {
                case -8002:
                    msgErr= getString(R.string.Unauthorized);
                    break;
                case -8003:
                    msgErr= getString(R.string.Forbidden);
                    break;
                case -8004:
                    msgErr= getString(R.string.Remote_Busy);
                    break;
                case -8005:
                    msgErr= getString(R.string.Remote_Unreached);
                    break;
                case -8006:
                    msgErr= getString(R.string.Remote_No_Response);
                    break;
            }
            
            new AlertDialog.Builder(PeerSetupActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Reset_Fail) + " (" + msgErr + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Retry sends this same command object again and shows the progress dialog
                        // once more.
                        send();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
		}
		
		public void send()
		{
			// The dialog is shown before sending and stays up until a result callback or a refused
			// send dismisses it.
			mProgressDialog.show();
			
			boolean rc= C2CCommander.getInstance().send(this);
			// When the commander refuses the command, the dialog is closed here and the failure is
			// only logged; no error dialog appears.
			if (!rc) {
				Log.e(PeerSetupActivity.TAG, "send WiFi reset command fail");
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onCancel( DialogInterface dialog )
		{
			// Marks the command so that any later success or failure callback is ignored.
			mFlag= true;
		}
	}
}
