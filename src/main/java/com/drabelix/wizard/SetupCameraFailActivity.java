/*
 * Shows the failure screen at the end of camera setup, puts the error code from the launching
 * intent in the title, and reports the user's choice back to the caller. Retry and the back key
 * both set result 1, quit sets result 0, and each then finishes the activity. The action bar's
 * back arrow is hidden, so retry, quit and the back key are the only ways out.
 */
package com.drabelix.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bronci.jalacam.R;

public class SetupCameraFailActivity extends Activity{
	
	private ImageButton btnRetry = null;
	private ImageButton btnQuit = null;
	
	/*********************
	 * true 時隱藏 ActionBar
	 **********************/
	private boolean alcStyle = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(alcStyle){
			getActionBar().hide();
		}else{
			// 指定要顯示哪一個畫面
			setContentView(R.layout.activity_sc_setup_camera_fail);
			// 設定自定義 ActionBar
			createActionBar();
		}
		findView();
		// errorcode顯示失敗代碼到title
		int errorcode = getIntent().getIntExtra("errorCode",-1);
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(getResources().getString(R.string.sc_setup_fail_title_1) + " " + errorcode);
	}
	
	private void createActionBar(){
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);
		
		// 設定 title bar 左邊返回鍵為消失狀態
		ImageButton btnBack = (ImageButton) mCustomView.findViewById(R.id.imgBtnBack);
		// INVISIBLE hides the arrow but keeps its space in the bar.
		btnBack.setVisibility(View.INVISIBLE);
		
		// ActionBar 中央的title
		TextView textTitle = (TextView)mCustomView.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);
		// 設定整個 title
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	private void findView() {
		// 重試
		btnRetry = (ImageButton)findViewById(R.id.btnRetry);
		// Forced visible here whatever the layout sets.
		btnRetry.setVisibility(View.VISIBLE);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry reuses onBackPressed so that it reports result 1.
				onBackPressed();
			}
		});
		
		// 離開
		btnQuit = (ImageButton)findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				// Result 0 with an empty intent tells the caller the user quit.
				setResult(0, intent);
				finish();
			}
		});
		
	}

	/**
	 * Without this override, back would finish with the default RESULT_CANCELED, which equals 0
	 * and would read like quit.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(1, intent);
		finish();
	}
}
