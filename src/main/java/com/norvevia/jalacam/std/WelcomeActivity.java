/*
 * Splash screen that starts MainService and, after a configured wait, opens HomeActivity; if the
 * service is already running it goes there at once. WaitThread sleeps in the background; onDestroy
 * interrupts it, which stops it from opening HomeActivity, and stops the service while the thread
 * reference is still set.
 */
package com.norvevia.jalacam.std;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bronci.jalacam.R;
import com.norvevia.common.AppUtils;

public class WelcomeActivity extends Activity {
  
  private WaitThread mWaitThread;
  
  
  private void startEntranceActivity() {
    // Finishing here keeps the back button on the home screen from returning to the splash.
    startActivity(new Intent(this, HomeActivity.class));
    finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if(AppUtils.isServiceRunning(this, MainService.class)) {
      startEntranceActivity();
      finish();
      return;
    }
    
    View view = new View(this);
    view.setBackgroundResource(R.drawable.bg_welcome);
    setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    
    Intent intent = new Intent(this, MainService.class);
    startService(intent);
    
    // The resource is a count of seconds: WaitThread multiplies by 1000, so a value of 3 sleeps
    // 3000 ms.
    int timeout = getResources().getInteger(R.integer.WelcomeWaitTime);
    mWaitThread = new WaitThread(timeout);
    mWaitThread.start();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // run sets mWaitThread to null when it ends, so after a normal wait the service keeps running;
    // it is stopped only when the activity is destroyed while the reference is still set.
    if(mWaitThread != null) {
      mWaitThread.interrupt();
      
      Intent intent = new Intent(this, MainService.class);
      stopService(intent);
    }
  }
  
  
  private class WaitThread extends Thread {
    private boolean mStop;
    /**
     * The default of 2 is always replaced by the constructor's argument.
     */
    private int mWaitTimeInSec = 2;
    
    
    public WaitThread(int timeout) {
      mWaitTimeInSec = timeout;
    }
    
    @Override
    public void run() {
      try {
        sleep(mWaitTimeInSec * 1000);
      } catch (InterruptedException ex) {
        mStop = true;
      }
      
      if(!mStop) {
        // Called from this background thread, not the main thread.
        startEntranceActivity();
      }
      mWaitThread = null;
    }
  }
  
}
