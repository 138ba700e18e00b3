/*
 * An alert dialog showing the loading layout, with an optional tip and title, that dismisses
 * itself after a set number of one-second ticks. The constructors start the countdown right away
 * by posting this Runnable to its handler. run then reposts itself until the count runs out, and
 * onStop cancels any pending tick.
 */
package com.drabelix.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bronci.jalacam.R;

public class DlgWaitSetAdv extends AlertDialog implements Runnable  {
	private int m_period_ms = 1000; // 1000ms
	/**
	 * Ticks left before the dialog dismisses itself; each constructor overwrites this default.
	 */
	protected int mCount = 30;
	protected int mTipsMsg = 0;
	protected TextView text_tip;
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that creates the dialog,
	 * so that thread needs a Looper.
	 */
	HandlerTask handler = new HandlerTask();
	private Context mcontext = null;
	
	public DlgWaitSetAdv(Context context,int count, Integer dialogTipsMsg) {
		super(context);
    	mcontext = context;
		mCount = count;
		mTipsMsg = dialogTipsMsg != null ? dialogTipsMsg : 0;
        LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.loading_dlgwait, null);
        
        setView(layout);
               
        if (dialogTipsMsg != null)
        {
    		text_tip = (TextView) layout.findViewById(R.id.text_tip);
    		// The Integer unboxes to a string resource id, so the text comes from resources.
    		text_tip.setText(dialogTipsMsg);
        }
            
		// The countdown starts when the dialog is built, not when it is shown.
		startTask( 1000 ) ;
    }
	
	public DlgWaitSetAdv(Context context,int count, Integer dialogTipsMsg,Integer dialogTitleMsg) {
		super(context);
    	mcontext = context;
		mCount = count;
		mTipsMsg = dialogTipsMsg != null ? dialogTipsMsg : 0;
        LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.loading_dlgwait, null);
        	 
        if (dialogTitleMsg != null)
        	setTitle(dialogTitleMsg);
        setView(layout);
               
        if (dialogTipsMsg != null)
        {
    		text_tip = (TextView) layout.findViewById(R.id.text_tip);
    		text_tip.setText(dialogTipsMsg);
        }
            
		startTask( 1000 ) ;
    }
	
	public DlgWaitSetAdv(Context context,int count, Integer dialogTipsMsg, boolean showProgress) {
		super(context);
    	mcontext = context;
		mCount = count;
		mTipsMsg = dialogTipsMsg != null ? dialogTipsMsg : 0;
        LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.loading_dlgwait, null);
        
        setView(layout);
               
        if (dialogTipsMsg != null)
        {
    		text_tip = (TextView) layout.findViewById(R.id.text_tip);
    		text_tip.setText(dialogTipsMsg);
        }
        
        // With showProgress false, only the text stays visible.
        if (!showProgress) {
        	ProgressBar progress_bar = (ProgressBar)layout.findViewById(R.id.progress_bar);
        	progress_bar.setVisibility(View.GONE);
        }
            
		startTask( 1000 ) ;
    }
	
	@Override
	protected void onStop()
	{
		stopTask();
		super.onStop();
	}
	
	public void run() {
		mCount--;
		// With a count of 3, the ticks bring it to 2, 1 and then 0, so the dialog dismisses about
		// 3000 ms after construction; a count of 0 or less dismisses on the first tick.
		if ( mCount <= 0 )
		{
			dismiss();
			return;
		}

		handler.postDelayed(this, m_period_ms);
	}
	
	protected void startTask( int period_ms )
	{
		m_period_ms = period_ms;
		handler.postDelayed(this,m_period_ms);
	}
	
	protected void stopTask( )
	{
		// Pending ticks are removed, and the count is set to 100, so a later startTask call counts
		// down from 100.
		mCount = 100;
		handler.removeCallbacks( this );
	}
	
    class HandlerTask extends Handler {
    }

}
