/*
 * Shared base for the setup screens: it sets mContext, inflates the common empty_wifisetup layout
 * and looks up the title-bar back and exit buttons, title text and center icon for subclasses.
 * Subclasses change these through small setters and override backAction, which the hardware Back
 * key reaches through onKeyDown.
 */
package com.norvevia.jalacam.std.wifisetup;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bronci.jalacam.R;

public class SmartEZSetupBaseActivity extends FragmentActivity {

	public Activity mContext;
	public ImageView mBackBt;
	public Button mExitBt;
	public TextView mTitleTv;
	public ImageView mIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.empty_wifisetup);

		initialView();
	}

	/**
	 * Private, so subclass methods with this name do not replace it; the view fields are always
	 * looked up here, right after setContentView.
	 */
	private void initialView() {
		mBackBt = (ImageView) findViewById(R.id.empty_wifisetup_backBt);
		mExitBt = (Button) findViewById(R.id.empty_wifisetup_exitBt);
		mTitleTv = (TextView) findViewById(R.id.empty_wifisetup_TitleTv);
		mIcon = (ImageView) findViewById(R.id.empty_wifisetup_icon);

	}

	public void setTitleText(String title) {
		mTitleTv.setText(title);
	}

	/**
	 * Hiding uses INVISIBLE, so the button keeps its space in the title bar.
	 */
	public void enableTitleExitButton(boolean isEnable) {
		if (isEnable)
			mExitBt.setVisibility(View.VISIBLE);
		else
			mExitBt.setVisibility(View.INVISIBLE);
	}

	public void enableTitleBackButton(boolean isEnable) {
		if (isEnable)
			mBackBt.setVisibility(View.VISIBLE);
		else
			mBackBt.setVisibility(View.INVISIBLE);
	}
	
	public void setCenterImage(Drawable dw) {
		mIcon.setImageDrawable(dw);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; with the empty default backAction the key then does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The default does nothing; a subclass that wants Back to navigate must override it.
	 */
	public void backAction() {};
}
