package com.drabelix.easyicam;

import android.app.Activity;

/**
 * The cloud firmware update of one camera (extras dev_uuid, dev_uid), offered when
 * MyCamera.versionOnServer is above MyCamera.version.
 */
public class UpdateApp extends Activity {
}
