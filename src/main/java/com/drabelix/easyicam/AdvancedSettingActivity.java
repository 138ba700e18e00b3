package com.drabelix.easyicam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The advanced settings of one camera (extras dev_uuid, dev_uid). EditDeviceActivity reads the
 * result's extras (need_reconnect, change_password, new_password) before its result code, so a
 * result Intent is set from the start: leaving with nothing changed is RESULT_CANCELED.
 */
public class AdvancedSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent());
	}
}
