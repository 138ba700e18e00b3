/*
 * Runs the first step of an add-camera wizard: the user is asked to power on the camera and is
 * shown an LED picture, and a second step shows a blinking green LED image before a Wi-Fi or
 * QR-code activity is opened. The wizard step is kept in wizardStep. The Back and Next click
 * handlers change the layout weights and images for each step. A background Runnable started in
 * onResume posts a message once per second to a Handler on the main thread, which swaps the LED
 * image. onPause stops that loop. When the child activity returns RESULT_OK or result code 3, that
 * result is passed to this activity's caller and this activity finishes.
 */
package com.drabelix.wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bronci.jalacam.R;
import com.drabelix.easyicam.Constants;
import com.drabelix.widget.BubbleButton;

public class ICVWizardPoweronCameraActivity extends AppCompatActivity {

    private BubbleButton imgBtnBack = null, imgBtnNext = null;
    private Button btnNext = null;
    private ImageButton btnAddByUID = null;
    private ImageView imgCameraLed, imgPowerImg;
    private LinearLayout layer0, layer1, layer2, layer3;
    /**
     * Loop flag for clockThread. It is written on the main thread by onPause and read by the
     * background thread on each pass.
     */
    private boolean start_clock_thread = true;
    /**
     * Holds 1 or 2. The click handlers and the blink loop both read it to decide which images to
     * show.
     */
    private int wizardStep;
    /**
     * Flipped on every pass of the blink loop, so the on and off images alternate each second.
     */
    private boolean flashOn = true;
    /**
     * Values for Message.what that are sent from clockThread and matched in the handler's switch.
     * A message left with what equal to 0 matches no case and changes nothing.
     */
    private final static int FLASH_ORANGE_ON = 1;
    private final static int FLASH_ORANGE_OFF = 2;
    private final static int FLASH_GREEN_ON = 3;
    private final static int FLASH_GREEN_OFF = 4;
    /**
     * Read from the launching Intent. 1 leads on to ICVWizardGotoWifiActivity, 0 leads on to
     * QRCodeActivity, and any other value makes Next do nothing in step 2.
     */
    private int method = 1; //1=WiFi, 0=QRCode

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The caller must pass extras, because getExtras() is dereferenced directly. If the
        // "method" key is absent, getInt returns 0, which selects the QR-code path.
        method = bundle.getInt("method");

        setContentView(R.layout.icv_wizard_poweron_camera);

        imgBtnBack = findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                imgBtnBack.setAAnimationttibute(1.0, 0.2, 5);
                imgBtnBack.doAniMation(arg0);
                // In step 2, Back returns to the step-1 layout instead of leaving. In step 1, Back
                // cancels the whole wizard.
                if (wizardStep == 2) {
                    wizardStep = 1;

                    LinearLayout.LayoutParams layer1_param = (LinearLayout.LayoutParams)
                            layer1.getLayoutParams(); //取得 layout 的參數
                    layer1_param.weight = (float) 1.5;
                    layer1.setLayoutParams(layer1_param); //將內容回傳給 layout

                    LinearLayout.LayoutParams layer3_param = (LinearLayout.LayoutParams)
                            layer3.getLayoutParams();
                    layer3_param.weight = (float) 1.5;
                    layer3.setLayoutParams(layer3_param);

                    imgPowerImg.setImageResource(R.drawable.icv_power_on_camera);

                    // The three package names compared here take the variant that has an extra
                    // layer2 panel, an orange LED picture and a step background. Every other build
                    // shows a plain wait image and hides layer2.
                    if (Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.alectobabycam20")) {
                        imgCameraLed.setImageResource(R.drawable.addcam_step01_03_light);
                        layer2.setVisibility(View.VISIBLE);
                        layer0.setBackgroundResource(R.drawable.step_backround);

                    } else {
                        imgCameraLed.setImageResource(R.drawable.icv_wait_30_seconds);
                        layer2.setVisibility(View.GONE);
                    }
                    if (Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.alectobabycam20"))
                        layer0.setBackgroundResource(R.drawable.step_backround);
                } else {
                    Intent intent = new Intent();
                    // Sends RESULT_CANCELED with an empty Intent so the launching activity can
                    // tell that the wizard was abandoned.
                    setResult(RESULT_CANCELED, intent); //設定回傳值
                    finish();
                }

            }

        });
        imgBtnNext = findViewById(R.id.imgBtnNext);
        imgBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                imgBtnNext.setAAnimationttibute(1.0, 0.2, 5);
                imgBtnNext.doAniMation(arg0);
                // Step 2 launches the next activity with request code 10, which onActivityResult
                // matches. Step 1 only advances the screen to step 2.
                if (wizardStep == 2) {

                    if (method == 1) {
                        Intent intent = new Intent();
                        intent.setClass(ICVWizardPoweronCameraActivity.this, ICVWizardGotoWifiActivity.class);
                        //設定所要指定的下一個介面
                        startActivityForResult(intent, 10);
                        //呼叫下一個介面，利用intent送出，並以startActivityForResult送出
                    } else if (method == 0) {
                        Intent intent = new Intent();
                        intent.setClass(ICVWizardPoweronCameraActivity.this, QRCodeActivity.class);
                        //設定所要指定的下一個介面
                        startActivityForResult(intent, 10);
                        //呼叫下一個介面，利用intent送出，並以startActivityForResult送出
                    }


                } else {
                    // Moving to step 2 also changes what clockThread posts. From its next pass it
                    // sends the green on and off codes instead of the orange one.
                    wizardStep = 2;

                    LinearLayout.LayoutParams layer1_param = (LinearLayout.LayoutParams)
                            layer1.getLayoutParams(); //取得 layout 的參數
                    layer1_param.weight = (float) 1.5;
                    layer1.setLayoutParams(layer1_param); //將內容回傳給 layout

                    LinearLayout.LayoutParams layer3_param = (LinearLayout.LayoutParams)
                            layer3.getLayoutParams();
                    layer3_param.weight = (float) 1.5;
                    layer3.setLayoutParams(layer3_param);

                    if (Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.alectobabycam20"))
                        layer0.setBackgroundResource(R.drawable.step_backround02);

                    // Hiding layer2 in step 2 lets its space be shared among the remaining
                    // weighted layers. Back in step 1 restores it for the listed builds.
                    layer2.setVisibility(View.GONE);

                    // Sets the green image at once, so the LED does not show a stale picture until
                    // the next blink message arrives up to one second later.
                    imgCameraLed.setImageResource(R.drawable.img_add_cam_step01_02_02_green);
                    imgPowerImg.setImageResource(R.drawable.img_pair_5s_step01_02_01);
                }
            }

        });

        imgCameraLed = findViewById(R.id.imgCameraLed);
        imgPowerImg = findViewById(R.id.imgPowerImg);
        layer1 = findViewById(R.id.layer1);
        layer2 = findViewById(R.id.layer2);
        layer3 = findViewById(R.id.layer3);

        // layer0 and btnNext are only looked up for the three listed builds. Every later use of
        // layer0 sits behind the same check.
        if (Constants.getSoftwareVersion(this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(this).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(this).equals("com.drabelix.alectobabycam20")) {
            layer0 = findViewById(R.id.layer0);
            btnNext = findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Forwards the click to imgBtnNext, so both buttons share one animation and
                    // one step logic.
                    imgBtnNext.performClick();
                }
            });
        }

        // Every launch starts on step 1. The step is not restored from savedInstanceState.
        wizardStep = 1;

        // Asks for fine location with request code 1 on each creation. The GPS check in
        // statusCheck runs separately on resume.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        // Forces full screen by adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN
        // after the content is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);          //可以根據多個請求代碼來作相應的操作
        // Only code 10 is handled, and both child activities are started with it.
        if (requestCode == 10) {
            // RESULT_OK and the custom code 3 are both passed upward along with the child's data.
            // For any other code, such as a cancel, the user stays on this screen.
            if (resultCode == RESULT_OK || resultCode == 3) {
                setResult(resultCode, data);            //設定回傳值
                finish();
            }
            //如果是取消的話，則不執行動作
        }
    }

    /**
     * Created on the main thread as a field initializer, so it is bound to the main looper. That
     * lets clockThread change imgCameraLed through it without touching views from its own thread.
     */
    private Handler handler = new Handler() {
        //handleMessage為Handler處理訊息的方法
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case FLASH_ORANGE_ON:
                    imgCameraLed.setImageResource(R.drawable.addcam_step01_03_light);
                    break;
                case FLASH_ORANGE_OFF:
                    imgCameraLed.setImageResource(R.drawable.addcam_step01_03);
                    break;
                case FLASH_GREEN_ON:
                    imgCameraLed.setImageResource(R.drawable.img_add_cam_step01_02_02_green);
                    break;
                case FLASH_GREEN_OFF:
                    imgCameraLed.setImageResource(R.drawable.img_add_cam_step01_02_03);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        // Clearing the flag ends the blink loop after its current sleep, up to about one second
        // later.
        super.onPause();
        // Stops the blinking thread
        start_clock_thread = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks GPS again on every resume, which includes returning from the location settings
        // screen opened by the dialog.
        statusCheck();
        // A new blink thread is started on each resume. It keeps running until the next onPause
        // clears the flag.
        new Thread(new clockThread()).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class clockThread implements Runnable {
        @Override
        public void run() {
            // Sets the flag back to true so that a thread started after an earlier pause can run.
            start_clock_thread = true;
            // Besides the flag, the loop also stops if its own thread is interrupted. The catch
            // below re-asserts that interrupt.
            while (!Thread.currentThread().isInterrupted() && start_clock_thread) {
                Message m = handler.obtainMessage();
                // device wizard flow step#1 UCareBaby on/off
                if (flashOn) {
                    // Example in step 2: a pass with flashOn set true posts FLASH_GREEN_ON, and
                    // the pass one second later posts FLASH_GREEN_OFF.
                    if (wizardStep == 2) {
                        m.what = FLASH_GREEN_ON;
                    }
                    // Outside the three listed builds, step 1 leaves what at 0, so the handler
                    // ignores the message and the static wait image stays.
                    if ((Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.alectobabycam20")) && wizardStep == 1) {
                        m.what = FLASH_ORANGE_ON; //UCareBaby powerlight
                    }
                } else {
                    if (wizardStep == 2) {
                        m.what = FLASH_GREEN_OFF;
                    }
                    if ((Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.ucarebaby") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(ICVWizardPoweronCameraActivity.this).equals("com.drabelix.alectobabycam20")) && wizardStep == 1) {
                        m.what = FLASH_ORANGE_ON; //UCareBaby powerlight
                    }
                }
                // The flip happens after the code is chosen, so the first pass after a start uses
                // whatever value flashOn held when the previous thread stopped.
                flashOn = !flashOn;
                // 將訊息發送到主線程的消息隊列
                handler.sendMessage(m);
                try {
                    // The one-second sleep sets the blink period: one image change per second, or
                    // a full on-off cycle every two seconds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status that the catch cleared, so the loop condition
                    // sees it and the thread ends.
                    Thread.currentThread().interrupt();
                }
            }
        }

    }

    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked. If network location is on but GPS is off, the dialog
        // still appears.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means Back or an outside tap cannot dismiss the dialog, so the user
        // has to choose one of the two buttons.
        builder.setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.tips_enable_gps))
                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the system location settings. When the user comes back, onResume
                        // runs statusCheck again, and the dialog returns if GPS is still off.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent();
                        // Declining GPS ends the wizard with the same cancel result that Back
                        // gives in step 1.
                        setResult(RESULT_CANCELED, intent);            //設定回傳值
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
